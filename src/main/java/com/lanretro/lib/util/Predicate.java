/*
 * Single-method test on a value, usable as a lambda.
 */
package com.lanretro.lib.util;

@FunctionalInterface
public interface Predicate<T>
{
    boolean apply(final T value);
}
