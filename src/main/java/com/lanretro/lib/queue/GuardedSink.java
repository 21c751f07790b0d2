/*
 * Pairs a predicate with a target sink. accepts() answers whether a message is meant for this
 * sink, while put, offer, close and toString pass straight to the target without testing. Callers
 * such as MulticastSink and the FilterSink subclass must call accepts() themselves before
 * delivering.
 */
package com.lanretro.lib.queue;

import com.lanretro.lib.util.Predicate;

import java.util.concurrent.TimeUnit;

/**
 * A sink with a guard: accepts() tells whether a message is for it. Control messages pass every
 * guard untested.
 */
public class GuardedSink<T> implements Sink<T> {
    private final Predicate<T> guard;
    private final Sink<T> sink;

    public GuardedSink(Predicate<T> guard, Sink<T> sink) {
        this.guard = guard;
        // A null target becomes the shared null sink, so the forwarding methods need no null check
        // and anything sent here is dropped.
        this.sink = sink != null ? sink : Sink.nullSink();
    }

    public boolean accepts(T msg) {
        // The control check comes first, so the guard never has to handle shutdown or heartbeat
        // messages.
        return Sink.isControl(msg) || guard.apply(msg);
    }

    @Override
    public void put(T msg) throws InterruptedException {
        sink.put(msg);
    }

    @Override
    public boolean offer(T msg, long timeout, TimeUnit unit) throws InterruptedException {
        return sink.offer(msg, timeout, unit);
    }

    @Override
    public boolean offer(T msg) {
        return sink.offer(msg);
    }

    @Override
    public void close() {
        sink.close();
    }

    @Override
    public String toString() {
        return sink.toString();
    }
}
