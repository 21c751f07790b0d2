/*
 * Wraps a fixed-capacity ArrayBlockingQueue so one object is both the Sink producers write to and
 * the Source consumers read from, in arrival order. Puts block while full and gets block while
 * empty; the name only serves as toString text.
 */
package com.lanretro.lib.queue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A bounded first-in first-out queue joining modules.
 */
public class BlockingQueue<T> implements Sink<T>, Source<T> {
    private final String name;
    private final ArrayBlockingQueue<T> queue;

    public BlockingQueue(String name, int capacity) {
        this.name = name;
        this.queue = new ArrayBlockingQueue<>(capacity);
    }

    /**
     * Sum of current size and free slots, which equals the constructor's capacity.
     */
    public int capacity() {
        return queue.size() + queue.remainingCapacity();
    }

    @Override
    public void put(T msg) throws InterruptedException {
        queue.put(msg);
    }

    @Override
    public boolean offer(T msg, long timeout, TimeUnit unit) throws InterruptedException {
        return queue.offer(msg, timeout, unit);
    }

    @Override
    public boolean offer(T msg) {
        return queue.offer(msg);
    }

    @Override
    public T get() throws InterruptedException {
        return queue.take();
    }

    @Override
    public T poll(long timeout, TimeUnit unit) throws InterruptedException {
        return queue.poll(timeout, unit);
    }

    @Override
    public int available() {
        return queue.size();
    }

    /**
     * Nothing is released, so queued messages remain readable.
     */
    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return name;
    }
}
