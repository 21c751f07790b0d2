package com.lanretro.lib.util;

import java.util.Arrays;

/**
 * A digest made by BinaryKeyBuilder, usable as a map key: two keys are equal when their bytes are.
 */
public final class BinaryKey {
    private final byte[] bytes;

    BinaryKey(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BinaryKey && Arrays.equals(bytes, ((BinaryKey) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return Bytes.toHexString(bytes);
    }
}
