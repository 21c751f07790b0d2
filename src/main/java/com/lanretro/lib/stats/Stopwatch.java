/*
 * Times intervals in wall-clock milliseconds and adds each one to the inherited integer counter;
 * start must be called before stop.
 */
package com.lanretro.lib.stats;

/**
 * Define a couter that records durations
 */
public class Stopwatch extends IntegerCounter {
    private long started;

    public Stopwatch(String name) {
        super(name);
    }

    public final void start() {
        started = System.currentTimeMillis();
    }

    public final int stop() {
        int dur = (int)(System.currentTimeMillis() - started);
        add(dur);
        return dur;
    }

    @Override 
    public int[] getAndReset(int count) {
        int total = getAndReset();
        return new int[] { total, average(count, total) };
    }

    private static int average(int count, int total) {
        // With total 300 and count 4 the result is {300, 75}; a count of 0 or 1 yields the total,
        // which avoids dividing by zero.
        return (count > 1) ? total/count : total;
    }
}
