package com.lanretro.lib.msg;

import java.util.Collection;
import java.util.Map;

/**
 * MutableSettings is a mutable Settings object.
 */
public interface MutableSettings extends Settings {

    /**
     * Put settings.
     *
     * @param key   the key.
     * @param value the value of the key.
     * @return the settings with object key value entry.
     */
    MutableSettings put(String key, Object value);

    /**
     * Put settings.
     *
     * @param key   the key.
     * @param value the boolean value of the key.
     * @return the settings with primitive key value entry.
     */
    MutableSettings put(String key, boolean value);

    /**
     * Put settings.
     *
     * @param key   the key.
     * @param value the int value of the key.
     * @return the settings with primitive key int value entry.
     */
    MutableSettings put(String key, int value);

    /**
     * Put settings.
     *
     * @param key   the key.
     * @param value the long value of the key.
     * @return the settings with primitive key long value entry.
     */
    MutableSettings put(String key, long value);

    /**
     * Put settings.
     *
     * @param key   the key.
     * @param value the double value of the key.
     * @return the settings with primitive key double value entry.
     */
    MutableSettings put(String key, double value);

    /**
     * Put settings.
     *
     * @param key   the key.
     * @param value the collection.
     * @return the settings with collection value entry.
     */
    MutableSettings put(String key, Collection<?> value);


    /**
     * Put settings.
     *
     * @param key   the key.
     * @param value the map value of the key.
     * @return the settings with map value entry.
     */
    MutableSettings put(String key, Map<String, ?> value);

    /**
     * Remove the key from settings.
     *
     * @param key the key.
     * @return the settings without the key.
     */
    MutableSettings remove(String key);
}
