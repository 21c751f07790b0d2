package com.lanretro.lib.queue;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sends each message to the first guarded sink whose guard accepts it; a message no guard accepts
 * is dropped. Control messages go to every sink.
 */
public class DemuxerSink<T> implements Sink<T> {
    private final List<GuardedSink<T>> sinks;

    public DemuxerSink(List<GuardedSink<T>> sinks) {
        this.sinks = sinks;
    }

    @Override
    public void put(T msg) throws InterruptedException {
        for (GuardedSink<T> sink : sinks) {
            if (sink.accepts(msg)) {
                sink.put(msg);
                if (!Sink.isControl(msg)) return;
            }
        }
    }

    @Override
    public boolean offer(T msg, long timeout, TimeUnit unit) throws InterruptedException {
        boolean all = true;
        for (GuardedSink<T> sink : sinks) {
            if (sink.accepts(msg)) {
                all &= sink.offer(msg, timeout, unit);
                if (!Sink.isControl(msg)) return all;
            }
        }
        return all;
    }

    @Override
    public boolean offer(T msg) {
        boolean all = true;
        for (GuardedSink<T> sink : sinks) {
            if (sink.accepts(msg)) {
                all &= sink.offer(msg);
                if (!Sink.isControl(msg)) return all;
            }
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
