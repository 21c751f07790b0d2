/*
 * An empty control message that only records the wall-clock time of its construction; encode
 * returns a new zero-length array on each call, and decode and both metadata lookups return null.
 */
package com.lanretro.lib.msg;

import java.util.Map;

public final class HeartbeatMessage implements ControlMessage {
    private final long time = System.currentTimeMillis();

    public final long getTime() {
        return time;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public byte[] encode() {
        return new byte[0];
    }

    @Override
    public Object decode() {
        return null;
    }

    @Override
    public Map<String, Object> metadata() {
        return null;
    }

    @Override
    public final <T> T metadata(String name) {
        return null;
    }
}
