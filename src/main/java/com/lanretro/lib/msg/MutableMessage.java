package com.lanretro.lib.msg;

import com.lanretro.lib.util.Maps;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * MutableMessage is a Message implementation supporting raw format Maps as data, which allows mutation and the public
 * put() method.
 */
public class MutableMessage extends SimpleMessage {
    /**
     * Constructor copying the given map.
     *
     * @param data to initialize the constructor
     */
    public MutableMessage(Map<String, Object> data) {
        // Copies the map, so later put() calls never touch the caller's map. LinkedHashMap keeps
        // insertion order.
        super(new LinkedHashMap<>(data));
    }

    /**
     * Creates a mutable message with default 8 capacity.
     *
     * @return the mutable message.
     */
    public static MutableMessage create() {
        // Creates an empty message that holds no metadata.
        return create(8);
    }

    /**
     * Creates a mutable message.
     *
     * @param initialCapacity the initial capacity
     * @return the mutable message.
     */
    public static MutableMessage create(int initialCapacity) {
        return new MutableMessage(new LinkedHashMap<>(initialCapacity));
    }

    /**
     * Create mutable message.
     *
     * @param data a {@link java.util.Map} object.
     * @return the mutable message.
     */
    public static MutableMessage create(Map<String, Object> data) {
        return new MutableMessage(data);
    }

    /**
     * Create mutable message.
     *
     * @param data the data
     * @param meta the metadata data
     * @return the mutable message.
     */
    public static MutableMessage create(Map<String, Object> data, Map<String, Object> meta) {
        // The metadata map is stored as given and is not copied, unlike the data.
        return new MutableMessage(data) {
            @Override
            public final Map<String, Object> metadata() {
                return meta;
            }
        };
    }

    /**
     * Put mutable message.
     *
     * @param name  the name of the message
     * @param value the value of the message
     * @return the mutable message
     */
    public MutableMessage put(String name, Object value) {
        // Writes into this message's own copy of the data and returns this so calls can be
        // chained.
        Maps.put(data, name, value);
        return this;
    }
}
