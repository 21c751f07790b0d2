package com.lanretro.lib.util;

import java.util.Collection;

public final class Lists {

    private Lists() { }

    /**
     * @return true when the collection is null or has no elements
     */
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
