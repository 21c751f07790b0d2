/*
 * Shared constant predicates handed out under any type parameter; the unchecked casts hold because
 * neither lambda reads its argument.
 */
package com.lanretro.lib.util;

public final class Predicates
{

    private Predicates() { }

    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> alwaysTrue()
    {
        return (Predicate<T>) AlwaysTrue;
    }

    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> alwaysFalse()
    {
        return (Predicate<T>) AlwaysFalse;
    }

    private static final Predicate<?> AlwaysTrue  = (v) -> true;
    private static final Predicate<?> AlwaysFalse = (v) -> false;
}
