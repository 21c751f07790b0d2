/*
 * Checks how SimpleQuery reads a query map: version, time range, order, limit, fields, predicate
 * or filter, and timezone, with defaults and IllegalArgumentException for bad values. Times may be
 * epoch numbers, relative offsets or ISO text, and the timezone is taken from an explicit field or
 * from an ISO offset. transform converts between text expressions and the JSON condition form in
 * both directions, and Response wraps results as a message.
 */
package com.lanretro.lib.msg;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SimpleQueryTest {
    /**
     * Builds the map from alternating key and value arguments and always attaches metadata "x-h" =
     * "v".
     */
    private static SimpleQuery q(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return SimpleQuery.withMeta(m, Map.of("x-h", "v"));
    }

    @Test
    void queryFromJson() throws Exception {
        QueryMessage q = SimpleQuery.withMeta(new JsonMessage("{\"version\":2,\"start\":1000,\"end\":5000,"
                + "\"order\":\"desc\",\"limit\":10,\"fields\":[\"a\"],\"where\":\"a == 1\",\"uuid\":\"u\"}").toMap(), null);
        assertEquals(2, q.version());
        assertEquals(1000L, q.startTime());
        assertEquals(5000L, q.endTime());
        assertEquals(QueryMessage.Order.desc, q.order());
        assertEquals(10, q.limit());
        assertEquals(List.of("a"), q.fields());
        assertEquals("a == 1", q.predicate());
        assertEquals("u", q.uuid());
        // Numeric start and end carry no offset, so the timezone is 0.
        assertEquals(0, q.timezone());
    }

    @Test
    void versionOrderLimitFields() {
        SimpleQuery none = q();
        // An empty query defaults to version 1, ascending order, limit 0, and no fields or
        // predicate.
        assertEquals(1, none.version());
        assertEquals(QueryMessage.Order.asc, none.order());
        assertEquals(0, none.limit());
        assertNull(none.fields());
        assertNull(none.predicate());
        // Version may be numeric text; 3, non-numeric text and a boolean are rejected.
        assertEquals(2, q("version", "2").version());
        assertThrows(IllegalArgumentException.class, () -> q("version", 3).version());
        assertThrows(IllegalArgumentException.class, () -> q("version", "x").version());
        assertThrows(IllegalArgumentException.class, () -> q("version", true).version());
        // Order names are read case-blind.
        assertEquals(QueryMessage.Order.desc, q("order", "DESC").order());
        assertThrows(IllegalArgumentException.class, () -> q("order", "up").order());
        // fields must be a list; a bare string is rejected.
        assertThrows(IllegalArgumentException.class, () -> q("fields", "a").fields());
    }

    @Test
    void startEndAndTimezone() {
        long now = System.currentTimeMillis();
        SimpleQuery d = q();
        // The default window is the hour ending now, allowing 5000 ms of drift.
        assertEquals(3600000L, d.endTime() - d.startTime(), 5000);
        assertTrue(d.endTime() >= now);
        // Without a start, the start is end minus an hour: 7200000 - 3600000 = 3600000; an empty
        // start string acts the same.
        assertEquals(3600000L, q("end", 7200000).startTime());
        assertEquals(3600000L, q("end", 7200000, "start", "").startTime());
        // A negative number is an offset from now: -60000 gives now - 60000, "-2h" gives now -
        // 7200000, and "+1m" gives now + 60000.
        assertEquals(now - 60000, q("start", -60000).startTime(), 5000);
        assertEquals(now - 7200000, q("start", "-2h").startTime(), 5000);
        assertEquals(now + 60000, q("end", "+1m").endTime(), 5000);
        assertEquals(now, q("end", "").endTime(), 5000);
        // 02:00 at +02:00 is midnight UTC, which is 1577836800000.
        assertEquals(1577836800000L, q("start", "2020-01-01T02:00:00+02:00").startTime());
        assertThrows(IllegalArgumentException.class, () -> q("start", List.of()).startTime());
        assertThrows(IllegalArgumentException.class, () -> q("end", true).endTime());

        assertEquals(60, q("timezone", 60).timezone());
        // "+05:30" is 5 * 60 + 30 = 330 minutes; an ISO start or end lends its own offset, giving
        // 120 or -300.
        assertEquals(330, q("timezone", "+05:30").timezone());
        assertEquals(120, q("start", "2020-01-01T02:00:00+02:00").timezone());
        assertEquals(-300, q("end", "2020-01-01T02:00:00-05:00").timezone());
        assertEquals(0, q("start", "-2h").timezone());
        assertEquals(0, q("start", 5L).timezone());
        assertThrows(IllegalArgumentException.class, () -> q("start", List.of()).timezone());
    }

    @Test
    void predicateFilterTransformAndResponse() {
        // where may hold the JSON condition form, which is turned back into text with
        // double-quoted strings.
        assertEquals("a == \"x\"", q("where", "[\"a\", \"==\", \"x\"]").predicate());
        assertEquals("n > 3 and (not t in [\"a\", \"b\"])",
                q("filter", "{\"and\": [[\"n\", \">\", 3], {\"not\": [[\"t\", \"in\", [\"a\", \"b\"]]]}]}").filter());
        // An empty JSON object gives an empty predicate.
        assertEquals("", q("where", "{}").predicate());
        assertThrows(IllegalArgumentException.class, () -> q("where", "{bad").predicate());
        // A map value instead of text is rejected.
        assertThrows(IllegalArgumentException.class, () -> q("where", Map.of()).predicate());
        assertThrows(IllegalArgumentException.class, () -> q("filter", "[1, 2]").filter());

        // transform picks the direction from its input: text becomes JSON, and JSON becomes text
        // with single quotes turned into double quotes.
        String json = SimpleQuery.transform("a == 'x' and n > 3");
        assertEquals("{\"and\": [[\"a\",\"==\",\"x\"],[\"n\",\">\",3]]}", json);
        assertEquals("a == \"x\" and n > 3", SimpleQuery.transform(json));
        assertNull(SimpleQuery.transform("  "));
        assertThrows(IllegalArgumentException.class, () -> SimpleQuery.transform("a =="));
        assertThrows(IllegalArgumentException.class, () -> SimpleQuery.transform("[bad"));

        // start and end come back as longs under the result list.
        Message r = new SimpleQuery.Response(1, 2, List.of("r")).asMessage(Map.of("x-h", "v"));
        assertEquals(Map.of("start", 1L, "end", 2L, "result", List.of("r")), r.toMap());
        assertEquals("v", r.metadata("x-h"));
    }
}
