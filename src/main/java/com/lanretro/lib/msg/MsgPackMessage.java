package com.lanretro.lib.msg;

import com.lanretro.lib.util.MessagePack;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * MsgPackMessage is a DataMessage implementation for the msgpack binary data format.
 */
public class MsgPackMessage extends DataMessage {
    /**
     * The constant ContentType.
     */
    public static final String ContentType = "application/msgpack";

    /**
     * Instantiates a new Msg pack message.
     *
     * @param data the data
     */
    public MsgPackMessage(byte[] data) {
        // Equality and hashing come from DataMessage and compare only the bytes.
        super(data);
    }

    @Override
    public String contentType() {
        return ContentType;
    }

    /**
     * With meta message.
     *
     * @param data the data
     * @param meta the meta
     * @return the message
     */
    public static Message withMeta(byte[] data, Map<String, Object> meta) {
        // The metadata is fixed at creation by overriding metadata() in an anonymous subclass.
        return new MsgPackMessage(data) {
            @Override
            public final Map<String, Object> metadata() {
                return meta;
            }
        };
    }

    @Override
    public Object decode() throws CharacterCodingException {
        // The bytes are decoded on every call, and the result is not cached.
        return MessagePack.decode(bytes);
    }
}
