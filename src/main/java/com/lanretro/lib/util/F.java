package com.lanretro.lib.util;

/**
 * A function taking one argument of type A and returning a B
 */
@FunctionalInterface
public interface F<A,B> {
    /**
     * A single abstract method, so a lambda or method reference can implement it.
     */
    public B apply(A arg);
}
