/*
 * Sends each message to every sink in the list, in list order, with no guard test of any kind. The
 * list is stored by reference, so put, offer and close all walk the same sinks. An empty list
 * turns every call into a no-op, and both offer forms then return true.
 */
package com.lanretro.lib.queue;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sends every message to every sink; a null entry is skipped.
 */
public class BroadcastSink<T> implements Sink<T> {
    private final List<Sink<T>> sinks;

    public BroadcastSink(List<Sink<T>> sinks) {
        this.sinks = sinks;
    }

    @Override
    public void put(T msg) throws InterruptedException {
        // put blocks on each sink in turn, so one full sink holds back delivery to every sink
        // after it.
        for (Sink<T> sink : sinks) {
            if (sink != null) sink.put(msg);
        }
    }

    @Override
    public boolean offer(T msg, long timeout, TimeUnit unit) throws InterruptedException {
        boolean all = true;
        for (Sink<T> sink : sinks) {
            // The non-short-circuit &= still offers to later sinks after one refuses, so each sink
            // may wait its full timeout. For sinks that accept, refuse and accept, all three are
            // tried and the result is false.
            if (sink != null) all &= sink.offer(msg, timeout, unit);
        }
        return all;
    }

    @Override
    public boolean offer(T msg) {
        boolean all = true;
        for (Sink<T> sink : sinks) {
            if (sink != null) all &= sink.offer(msg);
        }
        return all;
    }

    @Override
    public void close() {
        for (Sink<T> sink : sinks) {
            if (sink != null) sink.close();
        }
    }

    @Override
    public String toString() {
        return sinks.toString();
    }
}
