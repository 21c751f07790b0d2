package com.lanretro.lib.msg;

import java.util.Arrays;
import java.util.Map;

/**
 * DataMessage is an immutable Message implementation for primitive and standard byte-array data types.
 */
public abstract class DataMessage implements Message {
    /**
     * Stored and returned by encode() without copying. Changing the array afterwards changes
     * equals() and can leave a stale cached hash.
     */
    protected final byte[] bytes;
    private int hashCode;

    /**
     * Protected constructor performs bytes nullity check.
     *
     * @param bytes the message raw data in bytes
     * @throws NullPointerException when the input bytes is null
     */
    protected DataMessage(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException("'bytes' argument cannot be null");
        }
        this.bytes = bytes;
    }

    /**
     * @return the literal HTTP Content-Type value
     */
    public abstract String contentType();

    @Override
    public boolean isEmpty() {
        return bytes.length == 0;
    }

    @Override
    public byte[] encode() {
        return bytes;
    }

    @Override
    public Map<String, Object> metadata() {
        return null;
    }

    @Override
    public final <T> T metadata(String name) {
        final Map<String, Object> meta = metadata();
        // Null when the message has no metadata map at all.
        return meta != null ? Message.cast(meta.get(name)) : null;
    }

    @Override
    public boolean equals(Object o) {
        // Only the bytes are compared. Content type and metadata are ignored, so a JsonMessage and
        // a MsgPackMessage with equal bytes are equal.
        return this == o ||
                o instanceof DataMessage &&
                        Arrays.equals(bytes, ((DataMessage) o).bytes);
    }

    @Override
    public int hashCode() {
        // Computed once and cached. Zero means "not yet computed", so bytes whose hash is 0 are
        // rehashed on every call.
        int hashCode = this.hashCode;

        if (hashCode == 0) {
            this.hashCode = hashCode = Arrays.hashCode(bytes);
        }
        return hashCode;
    }
}
