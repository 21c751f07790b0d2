package com.lanretro.lib.util;

/**
 * A function taking two arguments of types A and B and returning a C
 */
@FunctionalInterface
public interface F2<A,B,C> {
    /**
     * A single abstract method, so a lambda or method reference can implement it.
     */
    public C apply(A arg1, B arg2);
}
