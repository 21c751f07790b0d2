/*
 * Routes each message through an ordered list of guarded sinks and gives it to each sink whose
 * guard accepts it. After each delivery it asks delivered() whether to stop. A subclass that
 * returns true turns fan-out into first-match routing; this is how DemuxerSink stops data at the
 * first match while still sending control messages to every sink.
 */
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

    /**
     * @return true when a message that a sink took goes to no further sink
     */
    protected boolean delivered(T msg) {
        // The default false means nothing stops early, so every accepting sink gets the message.
        return false;
    }

    @Override
    public void put(T msg) throws InterruptedException {
        for (GuardedSink<T> sink : sinks) {
            if (sink.accepts(msg)) {
                sink.put(msg);
                if (delivered(msg)) return;
            }
        }
    }

    @Override
    public boolean offer(T msg, long timeout, TimeUnit unit) throws InterruptedException {
        boolean all = true;
        for (GuardedSink<T> sink : sinks) {
            if (sink.accepts(msg)) {
                // &= keeps offering to later sinks after a refusal. The result is false only if a
                // sink that was tried refused, so a message that no guard accepts still returns
                // true.
                all &= sink.offer(msg, timeout, unit);
                if (delivered(msg)) break;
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
                if (delivered(msg)) break;
            }
        }
        return all;
    }

    @Override
    public void close() {
        // Every guarded sink is closed, including ones that never accepted a message;
        // GuardedSink.close passes the call on to its target.
        sinks.forEach(Sink::close);
    }

    @Override
    public String toString() {
        return sinks.toString();
    }
}
