package com.lanretro.lib.queue;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sends each message to every guarded sink whose guard accepts it.
 */
public class MulticastSink<T> implements Sink<T> {
    private final List<GuardedSink<T>> sinks;

    public MulticastSink(List<GuardedSink<T>> sinks) {
        this.sinks = sinks;
    }

    @Override
    public void put(T msg) throws InterruptedException {
        for (GuardedSink<T> sink : sinks) {
            if (sink.accepts(msg)) sink.put(msg);
        }
    }

    @Override
    public boolean offer(T msg, long timeout, TimeUnit unit) throws InterruptedException {
        boolean all = true;
        for (GuardedSink<T> sink : sinks) {
            if (sink.accepts(msg)) all &= sink.offer(msg, timeout, unit);
        }
        return all;
    }

    @Override
    public boolean offer(T msg) {
        boolean all = true;
        for (GuardedSink<T> sink : sinks) {
            if (sink.accepts(msg)) all &= sink.offer(msg);
        }
        return all;
    }

    @Override
    public void close() {
        sinks.forEach(Sink::close);
    }

    @Override
    public String toString() {
        return sinks.toString();
    }
}
