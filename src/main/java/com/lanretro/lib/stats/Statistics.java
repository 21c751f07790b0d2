/*
 * Holds a named, growable list of counters together with the settings it was built from, and
 * exposes the counters for iteration. The string constants are key names for use by other code;
 * this class itself reads only "name" from the settings.
 */
package com.lanretro.lib.stats;

import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleSettings;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * This is a "bag" of counters belonging to the same "chart"
 */
public class Statistics implements Iterable<Counter> {
    public final static String Interval = "interval";
    public final static int DefaultInterval = 15;
    public final static String Counters = "counters";
    public final static String StartTime = "start_time";
    public final static String LastEventTime = "last_event_time";

    public final static String Stats = "stats";

    public final String name;

    /**
     * Copy-on-write list: iterators and forEach work on a snapshot, so add may run during an
     * iteration without a ConcurrentModificationException.
     */
    private final List<Counter> counters;
    private final Settings config;

    public Statistics(Settings config) {
        this.config = config;
        this.name = config.getString("name");
        this.counters = new CopyOnWriteArrayList<Counter>();
    }

    public Statistics(String name) {
        // Built from a name alone, the bag carries the shared empty settings in place of a config.
        this.config = SimpleSettings.empty;
        this.name = name;
        this.counters = new CopyOnWriteArrayList<Counter>();
    }

    public void add(Counter c) {
        counters.add(c);
    }

    @Override
    public Iterator<Counter> iterator() {
        return counters.iterator();
    }

    public boolean isEmpty() {
        return counters.isEmpty();
    }

    @Override
    public void forEach(Consumer<? super Counter> action) {
        counters.forEach(action);
    }

    public Settings config() {
        return config;
    }

    @Override
    public String toString() {
        return name;
    }
}
