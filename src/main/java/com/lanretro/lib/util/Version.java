/*
 * Reads the Implementation-Version from the manifest of a class's package, or null.
 */
package com.lanretro.lib.util;

public final class Version
{
    public static String version()
    {
        return version(Version.class);
    }

    public static <T> String version(Class<T> clazz)
    {
        return clazz.getPackage().getImplementationVersion();
    }
}
