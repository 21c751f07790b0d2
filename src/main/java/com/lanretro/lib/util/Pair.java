package com.lanretro.lib.util;

/**
 * Two values held together, such as a rule's field name and the rule.
 */
public final class Pair<A, B> {
    public final A name;
    public final B value;

    public Pair(A name, B value) {
        this.name = name;
        this.value = value;
    }
}
