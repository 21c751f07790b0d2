package com.lanretro.lib.queue;

import com.lanretro.lib.msg.HeartbeatMessage;
import com.lanretro.lib.msg.Message;

import java.util.concurrent.TimeUnit;

/**
 * The writing end of a queue or of a chain of queues.
 */
public interface Sink<T> {

    /**
     * Blocks until there is room for the message.
     */
    void put(T msg) throws InterruptedException;

    /**
     * @return false when there was no room within the time given
     */
    boolean offer(T msg, long timeout, TimeUnit unit) throws InterruptedException;

    /**
     * @return false when there is no room now
     */
    boolean offer(T msg);

    void close();

    /**
     * Shutdown and heartbeats steer the pipeline; they carry no data to route, filter or print.
     */
    static boolean isControl(Object msg) {
        return msg == Message.Shutdown || msg instanceof HeartbeatMessage;
    }

    /**
     * A sink that takes and drops everything.
     */
    @SuppressWarnings("unchecked")
    static <T> Sink<T> nullSink() {
        return (Sink<T>) NullSink;
    }

    Sink<?> NullSink = new Sink<Object>() {
        @Override
        public void put(Object msg) {
        }

        @Override
        public boolean offer(Object msg, long timeout, TimeUnit unit) {
            return true;
        }

        @Override
        public boolean offer(Object msg) {
            return true;
        }

        @Override
        public void close() {
        }

        @Override
        public String toString() {
            return "null";
        }
    };
}
