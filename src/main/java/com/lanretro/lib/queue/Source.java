package com.lanretro.lib.queue;

import java.util.concurrent.TimeUnit;

/**
 * The reading end of a queue.
 */
public interface Source<T> {

    /**
     * Blocks until a message is there.
     */
    T get() throws InterruptedException;

    /**
     * @return the next message, or null when none came within the time given
     */
    T poll(long timeout, TimeUnit unit) throws InterruptedException;

    /**
     * @return how many messages wait
     */
    int available();
}
