/*
 * Exercises the message types of the library: JSON, plain text, map-backed, mutable, MessagePack,
 * gzip-compressed JSON, batches, lists, events and statistics maps. Each case pairs decode and
 * encode with a metadata lookup, using the META map passed to the withMeta-style factories.
 * Batches are checked for in-place translation and deferred acknowledgement, and events for how
 * start and end times are read from several input forms.
 */
package com.lanretro.lib.msg;

import static org.junit.jupiter.api.Assertions.*;

import com.lanretro.lib.event.Event;
import com.lanretro.lib.event.StatisticsEvent;
import com.lanretro.lib.parser.JsonParseException;
import com.lanretro.lib.stats.IntegerCounter;
import com.lanretro.lib.util.MessagePack;
import com.lanretro.lib.util.Pair;
import com.lanretro.lib.util.TimeUtils;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.*;
import org.junit.jupiter.api.Test;

class MessagesTest {
    /**
     * Shared metadata; every message type built with it must answer "v" for "x-h".
     */
    private static final Map<String, Object> META = Map.of("x-h", "v");

    @Test
    void jsonMessageWithMetaDecodes() throws Exception {
        Message m = JsonMessage.withMeta("{\"a\":1,\"b\":\"é\"}", META);
        // Small JSON numbers decode to Integer, so they compare equal to the int literal 1.
        assertEquals(Map.of("a", 1, "b", "é"), m.decode());
        assertEquals("v", m.metadata("x-h"));
        assertEquals("d", m.metadata("none", "d"));
        // toMap wraps a top-level array under the key "data".
        assertEquals(Map.of("data", List.of(1, 2)), new JsonMessage("[1,2]").toMap());
        // toMap gives null on bad JSON, while decode throws JsonParseException.
        assertNull(new JsonMessage("{bad").toMap());
        assertThrows(JsonParseException.class, () -> new JsonMessage("{bad").decode());
        Message t = TextMessage.withMeta("héllo", META);
        assertEquals("héllo", t.decode());
        assertEquals("v", t.metadata("x-h"));
        assertEquals("text/plain", new TextMessage("").contentType());
        assertTrue(new TextMessage("").isEmpty());
    }

    @Test
    void simpleAndMutableMessages() throws Exception {
        Map<String, Object> data = new HashMap<>(Map.of("n", 5));
        data.put("z", null);
        Message m = SimpleMessage.withMeta(data, META);
        assertEquals(5, (int) m.get("n"));
        assertEquals("5", m.getString("n"));
        // A key present with a null value still falls back to the given default.
        assertEquals("d", m.getString("z", "d"));
        assertEquals(7, (int) m.get("z", 7));
        assertEquals("v", m.metadata("x-h"));
        // Built without metadata, a lookup gives null; the next line shows metadata does not stop
        // equality on the same data.
        assertNull(new SimpleMessage(data).metadata("x-h"));
        assertEquals(new SimpleMessage(data), m);
        // With a repeated key the later pair wins, so n is 5.
        assertEquals("{\"n\":5}", new String(SimpleMessage.create(new Pair<>("n", 4), new Pair<>("n", 5)).encode()));

        Message list = SimpleMessage.message(List.of(1), META);
        assertEquals(List.of(1), list.decode());
        assertEquals("[1]", new String(list.encode()));
        assertFalse(list.isEmpty());
        // Null data and null metadata give an empty message.
        assertTrue(SimpleMessage.message(null, null).isEmpty());
        assertEquals("v", SimpleMessage.message(Map.of("a", 1), META).metadata("x-h"));

        // create copies the data, so put("k") leaves the caller's map alone, and put("n", null)
        // leaves n at 5.
        MutableMessage mm = MutableMessage.create(data, META).put("k", 1).put("n", null);
        assertEquals(5, (int) mm.get("n"));
        assertEquals(1, (int) mm.get("k"));
        assertFalse(data.containsKey("k"));
        assertEquals("v", mm.metadata("x-h"));
        assertTrue(MutableMessage.create().put("a", 1).contains("a"));
    }

    @Test
    void binaryMessagesRoundTrip() throws Exception {
        Map<String, Object> src = new LinkedHashMap<>();
        src.put("s", "tëxt");
        src.put("i", 7);
        src.put("l", 1L << 40);
        src.put("d", 1.5);
        src.put("b", true);
        src.put("n", null);
        src.put("m", Map.of("k", "v"));
        src.put("a", List.of(1, "x"));
        // encode returns the buffer with its position at the end of the written bytes, so copying
        // up to position() trims the unused tail of the 256 bytes.
        ByteBuffer bb = MessagePack.encode(src, ByteBuffer.allocate(256));
        Message mp = MsgPackMessage.withMeta(Arrays.copyOf(bb.array(), bb.position()), META);
        Map<String, Object> out = (Map<String, Object>) mp.decode();
        // Arrays come back as Object[], not List, so the array entry is removed and compared on
        // its own before the maps are compared; 1L << 40 must stay a Long and 7 an Integer.
        assertArrayEquals(new Object[] {1, "x"}, (Object[]) out.remove("a"));
        src.remove("a");
        assertEquals(src, out);
        assertEquals("v", mp.metadata("x-h"));

        Message gz = CompressedJsonMessage.compress((Object) Map.of("a", List.of(1, 2)), META);
        // 0x1f is the first byte of the gzip header.
        assertEquals(0x1f, gz.encode()[0]);
        assertEquals(Map.of("a", List.of(1, 2)), gz.decode());
        assertEquals(Map.of("a", List.of(1, 2)), CompressedJsonMessage.withMeta(gz.encode(), null).decode());
        // toString reports the compressed length.
        assertEquals("gzip, size: " + gz.encode().length, gz.toString());
        assertEquals("v", gz.metadata("x-h"));
    }

    @Test
    void batchesAndLists() {
        int[] acks = {0};
        // ackFn is overridden to count acknowledgements; the one-slot array lets the lambda change
        // the count.
        MessageBatch b = new MessageBatch(List.of(Map.of("a", 1), Map.of("a", 2))) {
            @Override
            public AcknowledgementFunction ackFn() {
                return () -> acks[0]++;
            }
        };
        // Taken before translate, the deferred acknowledgement keeps the original size of 2 while
        // the batch shrinks to 1.
        MessageBatch.DeferredAcknowledgement d = b.deferredAcknowledgement();
        // translate swaps in the filtered content and returns the same batch.
        assertSame(b, b.translate(c -> c.stream().filter(x -> x.get("a").equals(2)).toList()));
        assertEquals(1, b.size());
        assertEquals("[{\"a\":2}]", new String(b.encode()));
        assertEquals(2, d.size());
        d.ack();
        assertEquals(1, acks[0]);
        assertEquals(Map.of(), b.metadata());

        MessageList l = new MessageList(List.of(new JsonMessage("{\"a\":1}"), SimpleMessage.message(List.of(2), null)));
        // The list encodes as a JSON array of each message's own encoding.
        assertEquals("[{\"a\":1},[2]]", new String(l.encode()));
        assertEquals(2, l.size());
        // A per-key metadata lookup is unsupported on a list.
        assertThrows(UnsupportedOperationException.class, () -> l.metadata("x"));
    }

    @Test
    void eventsAndStatistics() throws IOException {
        // Start and end are stored as ISO-8601 text under device_time and device_end_time, while
        // endTime still returns milliseconds.
        Event e = new Event(2, 3, 1000L, 2000L);
        assertEquals(TimeUtils.toIso8601String(1000L), e.get("device_time"));
        assertEquals(TimeUtils.toIso8601String(2000L), e.get("device_end_time"));
        assertEquals(2, (int) e.get("type_id"));
        assertEquals(2000L, e.endTime());
        assertEquals(1, e.put("x", 1).count());

        // time may be ISO text and end_time epoch milliseconds: 2020-01-01T00:00:00Z is
        // 1577836800000, and the end is one second later.
        Event f = Event.create("{\"time\":\"2020-01-01T00:00:00Z\",\"end_time\":1577836801000,\"count\":4}");
        assertEquals(1577836800000L, f.startTime());
        assertEquals(1577836801000L, f.endTime());
        assertEquals(4, f.count());
        Event g = Event.withMeta(Map.of("time", 1577836800000L), META);
        // Without end_time, the end equals the start.
        assertEquals(g.startTime(), g.endTime());
        assertEquals("v", g.metadata("x-h"));
        long now = System.currentTimeMillis();
        // An int time of 5 is not taken as a timestamp; the start falls back to the clock, so it
        // is at least now.
        assertTrue(new Event(Map.of("time", 5)).startTime() >= now);
        assertThrows(IOException.class, () -> Event.create("{"));

        // The two-long form keeps the raw longs and sets type_id 1001.
        Map<String, Object> s = StatisticsEvent.b(10L, 20L);
        assertEquals(20L, s.get("device_end_time"));
        assertEquals(10L, s.get("device_time"));
        assertEquals(1001, s.get("type_id"));
        IntegerCounter c = new IntegerCounter("in");
        c.add(500);
        // 500 counted over 2000 ms gives a rate of 500 / 2 s = 250.
        assertEquals(Map.of("name", "in", "total", 500L, "count", 500, "rate", 250), StatisticsEvent.b(c, 2000));
        c.add(3);
        // The one-argument form gives only name and total.
        assertEquals(Map.of("name", "in", "total", 500L), StatisticsEvent.b(c));
    }
}
