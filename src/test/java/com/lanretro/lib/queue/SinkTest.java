/*
 * Drives the routing sinks into small queues and checks what each queue receives and how often it
 * is closed. BroadcastSink sends to every sink, MulticastSink to every guard that accepts,
 * DemuxerSink to the first guard that accepts, and FilterSink drops what its "when" expression
 * rejects. Control messages get their own checks. PrintSink writes data messages as JSON lines.
 */
package com.lanretro.lib.queue;

import static org.junit.jupiter.api.Assertions.*;

import com.lanretro.lib.msg.HeartbeatMessage;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.parser.PredicateBuilder;
import com.lanretro.lib.util.Predicates;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SinkTest {
    static final Message ONE = new SimpleMessage(Map.of("n", 1)), TWO = new SimpleMessage(Map.of("n", 2));

    /** A queue that counts its closes, like the service's QueueRef. */
    static class Q extends BlockingQueue<Message> {
        /**
         * Counts close calls; close is overridden, so the queue can still be drained afterwards.
         */
        int closed;

        Q() {
            super("q", 10);
        }

        @Override
        public void close() {
            closed++;
        }

        /**
         * Polls with a zero timeout until the queue is empty.
         */
        List<Message> drain() throws InterruptedException {
            List<Message> l = new ArrayList<>();
            for (Message m; (m = poll(0, TimeUnit.SECONDS)) != null;)
                l.add(m);
            return l;
        }
    }

    /**
     * A null expression gives an always-true guard.
     */
    static GuardedSink<Message> when(String exp, Sink<Message> next) {
        return new GuardedSink<>(exp == null ? Predicates.alwaysTrue() : PredicateBuilder.create(exp), next);
    }

    static void send(Sink<Message> sink, Message... msgs) throws InterruptedException {
        for (Message m : msgs)
            sink.put(m);
    }

    @Test
    void routing() throws Exception {
        Message hb = new HeartbeatMessage();
        Q a = new Q(), b = new Q(), c = new Q();

        // next: [a, unknown, b] - every message to every sink, a missing one skipped
        Sink<Message> broadcast = new BroadcastSink<>(Arrays.asList(a, null, b));
        send(broadcast, ONE, Message.Shutdown);
        assertTrue(broadcast.offer(TWO));
        broadcast.close();
        assertEquals(List.of(ONE, Message.Shutdown, TWO), a.drain());
        assertEquals(List.of(ONE, Message.Shutdown, TWO), b.drain());
        // Closing the broadcast closes each target once.
        assertEquals(1, a.closed);

        // cast: every guard that accepts; control messages pass every guard untested
        Sink<Message> cast = new MulticastSink<>(List.of(when("n == 1", a), when("n < 3", b), when(null, c)));
        // ONE passes all three guards; TWO fails n == 1, so a misses it.
        send(cast, ONE, TWO, hb, Message.Shutdown);
        cast.close();
        assertEquals(List.of(ONE, hb, Message.Shutdown), a.drain());
        assertEquals(List.of(ONE, TWO, hb, Message.Shutdown), b.drain());
        assertEquals(List.of(ONE, TWO, hb, Message.Shutdown), c.drain());
        // Closing the multicast reaches each guarded sink, raising a to 2.
        assertEquals(2, a.closed);
        assertEquals(1, c.closed);

        // demux: the first guard that accepts
        Sink<Message> demux = new DemuxerSink<>(List.of(when("n == 1", a), when("n < 3", b), when(null, c)));
        // ONE goes to a, TWO to b, and n = 3 falls through to c; Shutdown then reaches every
        // guard's sink.
        send(demux, ONE, TWO, new SimpleMessage(Map.of("n", 3)));
        assertTrue(demux.offer(Message.Shutdown, 1, TimeUnit.SECONDS));
        assertEquals(List.of(ONE, Message.Shutdown), a.drain());
        assertEquals(List.of(TWO, Message.Shutdown), b.drain());
        assertEquals(2, c.drain().size());

        // filters: {"when": ...}, or none at all
        Sink<Message> filter = FilterSink.create(new SimpleSettings(Map.of("when", "n != 1")), a);
        send(filter, ONE, TWO, hb, Message.Shutdown);
        // offer returns true even though ONE is dropped by the filter.
        assertTrue(filter.offer(ONE));
        filter.close();
        assertEquals(List.of(TWO, hb, Message.Shutdown), a.drain());
        // Closing the filter closes its target.
        assertEquals(3, a.closed);
        // Settings with no "when" key pass everything through.
        send(FilterSink.create(new SimpleSettings(Map.of()), b), ONE, TWO);
        assertEquals(List.of(ONE, TWO), b.drain());
    }

    @Test
    void printSinkToFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("out.txt");
        Sink<Message> sink = new PrintSink<>(file.toString());
        send(sink, new SimpleMessage(Map.of("name", "Zoë")), new HeartbeatMessage(), Message.Shutdown, TWO);
        sink.close();
        // Heartbeat and Shutdown are not written; only data messages appear, one JSON object per
        // line.
        assertEquals(List.of("{\"name\":\"Zoë\"}", "{\"n\":2}"), Files.readAllLines(file, StandardCharsets.UTF_8));
        new PrintSink<Message>(System.out).close();
        // Closing a sink built on System.out leaves that stream without an error.
        assertFalse(System.out.checkError());
    }
}
