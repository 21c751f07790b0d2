/*
 * Builds a sink that forwards a message to the next sink only when it matches the predicate built
 * from the filter settings' "when" expression. The returned object is an anonymous GuardedSink
 * whose put and offer methods call accepts() before passing the message on. Shutdown and heartbeat
 * messages always get through, because accepts() lets control messages by untested.
 */
package com.lanretro.lib.queue;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.parser.PredicateBuilder;
import com.lanretro.lib.util.Predicates;

import java.util.concurrent.TimeUnit;

/**
 * Passes on only the messages that match the filter's "when" expression.
 */
public final class FilterSink {
    public static final String When = "when";

    private FilterSink() { }

    /**
     * A filter without "when" passes everything.
     */
    public static Sink<Message> create(Settings filter, Sink<Message> next) {
        final String exp = filter.getString(When);
        // A null next is turned into the drop-everything sink by the GuardedSink constructor.
        return new GuardedSink<Message>(exp != null ? PredicateBuilder.create(exp) : Predicates.alwaysTrue(), next) {
            @Override
            public void put(Message msg) throws InterruptedException {
                if (accepts(msg)) super.put(msg);
            }

            @Override
            public boolean offer(Message msg, long timeout, TimeUnit unit) throws InterruptedException {
                // A rejected message counts as handled and returns true, so a message that was
                // filtered out never looks like a full queue; only a matching message can produce
                // false.
                return !accepts(msg) || super.offer(msg, timeout, unit);
            }

            @Override
            public boolean offer(Message msg) {
                return !accepts(msg) || super.offer(msg);
            }
        };
    }
}
