/*
 * Writes each data message to an SLF4J logger at info level and never blocks or refuses: both
 * offer forms go through put and always return true. Control messages are skipped, and close has
 * nothing to release.
 */
package com.lanretro.lib.queue;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Logs each message at info.
 */
public class LoggingSink<T> implements Sink<T> {
    private final Logger logger;

    public LoggingSink(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void put(T msg) {
        if (!Sink.isControl(msg)) {
            // The "{}" placeholder leaves msg.toString() to the logger, which runs it only when
            // info is enabled.
            logger.info("{}", msg);
        }
    }

    @Override
    public boolean offer(T msg, long timeout, TimeUnit unit) {
        put(msg);
        return true;
    }

    @Override
    public boolean offer(T msg) {
        put(msg);
        return true;
    }

    @Override
    public void close() {
    }
}
