/*
 * Groups a collection of messages behind a read-only view and exposes iteration, size and JSON
 * encoding of the whole collection. Metadata is not supported, and both metadata methods throw.
 */
package com.lanretro.lib.msg;

import com.lanretro.lib.util.Json;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Pattern of multiple Messages that cannot be considered as an atomic whole.
 */
public class MessageList implements Message, Iterable<Message> {
    private final Collection<Message> col;


    /**
     * <p>Constructor for MessageList.</p>
     *
     * @param col a {@link java.util.Collection} object.
     */
    public MessageList(Collection<Message> col) {
        // The view blocks changes made through this list but still reflects later changes to the
        // collection passed in, because that collection is not copied.
        this.col = Collections.unmodifiableCollection(col);
    }

    public boolean isEmpty() {
        return col.isEmpty();
    }

    public int size() {
        return col.size();
    }

    public byte[] encode() {
        return Json.toBytes(col);
    }

    /**
     * Returns the same read-only view, so callers cannot add or remove messages through it.
     */
    public Collection<Message> decode() {
        return col;
    }

    /**
     * {@inheritDoc}
     */
    @Override public Map<String, Object> metadata() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override public <U> U metadata(String name) {
        throw new UnsupportedOperationException();
    }

    /** {@inheritDoc} */
    @Override
    public Iterator<Message> iterator() {
        return col.iterator();
    }

    /** {@inheritDoc} */
    @Override
    public void forEach(Consumer<? super Message> action) {
        col.forEach(action);
    }
}
