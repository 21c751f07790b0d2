/*
 * Checks how Normalizer derives event times and ids and how Headers copies metadata into an event
 * map. The time delta is the DetectionTime header minus the PostTime header; addIsoTimes shifts
 * the event's times by that delta and writes them as ISO strings. addEventId fills "event_id", and
 * Headers.add maps header values onto event keys.
 */
package com.lanretro.lib.event;

import static org.junit.jupiter.api.Assertions.*;

import com.lanretro.lib.util.TimeUtils;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class NormalizerTest {
    @Test
    void normalizesEventWithHeaders() {
        // PostTime is 1000 ms and DetectionTime is 1500 ms, so the delta is 500; event times 5000
        // and 6000 become 5500 and 6500.
        Map<String, Object> meta = Map.of(Headers.PostTime, 1000L, Headers.DetectionTime, "1970-01-01T00:00:01.500Z",
                "x-epmp-customer-id", "c1");
        Event e = Event.withMeta(new Event(2, 3, 5000L, 6000L).toMap(), meta);
        Map<String, Object> m = Normalizer.addEventId(Normalizer.addIsoTimes(e.toMap(), Normalizer.getTimeDelta(e.metadata())));
        assertEquals(TimeUtils.toIso8601String(5500L), m.get("time"));
        assertEquals(TimeUtils.toIso8601String(6500L), m.get("end_time"));
        // The event's first two numbers, 2 and 3, give the id 2003 (2 × 1000 + 3).
        assertEquals(2003, m.get("event_id"));
        // Only headers present in the metadata are copied, so "customer" gets "c1" and no "domain"
        // key is added.
        Headers.add(m, e.metadata(), Map.of(Headers.CustomerId, "customer", Headers.Domain, "domain"));
        assertEquals("c1", m.get("customer"));
        assertFalse(m.containsKey("domain"));
        // With null metadata and a null mapping, the same map is returned unchanged.
        assertSame(m, Headers.add(m, null, null));
    }

    @Test
    void timeDeltaNeedsBothPositiveHeaders() {
        // A PostTime of 1000 ms and a DetectionTime of 750 give 750 − 1000 = −250. A missing
        // header, a value that is not positive, or one that cannot be parsed all yield 0.
        assertEquals(-250L, Normalizer.getTimeDelta(Map.of(Headers.PostTime, "1970-01-01T00:00:01Z", Headers.DetectionTime, 750L)));
        assertEquals(0L, Normalizer.getTimeDelta(null));
        assertEquals(0L, Normalizer.getTimeDelta(Map.of(Headers.DetectionTime, 750L)));
        assertEquals(0L, Normalizer.getTimeDelta(Map.of(Headers.PostTime, 750L, Headers.DetectionTime, 0L)));
        assertEquals(0L, Normalizer.getTimeDelta(Map.of(Headers.PostTime, 750L, Headers.DetectionTime, "bad")));
    }

    @Test
    void isoTimesAndEventIds() {
        // device_time carries the +02:00 offset, so "time" keeps that offset, gains the 500 ms
        // delta, and sets "timezone" to 120 minutes.
        Map<String, Object> ev = new HashMap<>(Map.of("device_time", "2020-01-01T00:00:00+02:00"));
        Normalizer.addIsoTimes(ev, 500L);
        assertEquals("2020-01-01T00:00:00.500+02:00", ev.get("time"));
        assertEquals(120, ev.get("timezone"));
        assertFalse(ev.containsKey("end_time"));
        // A timezone already in the map stays 120, even though the new device_time is in UTC.
        ev.put("device_time", "2020-01-01T00:00:00Z");
        assertEquals(120, Normalizer.addIsoTimes(ev, 0L).get("timezone"));
        assertEquals("2020-01-01T00:00:00.000Z", ev.get("time"));

        long now = System.currentTimeMillis();
        // With no device_time, "time" falls back to about now, and the local offset replaces the
        // existing "timezone".
        Map<String, Object> none = Normalizer.addIsoTimes(new HashMap<>(Map.of("timezone", 999)), 500L);
        assertEquals(TimeUtils.timeZoneOffset(), none.get("timezone"));
        assertEquals(now, TimeUtils.parse((String) none.get("time")), 5000);

        // "id" is used when "event_id" is absent; an existing "event_id" is kept; a non-numeric
        // "type_id" gives 0.
        assertEquals(7, Normalizer.addEventId(new HashMap<>(Map.of("id", 7))).get("event_id"));
        assertEquals(1, Normalizer.addEventId(new HashMap<>(Map.of("event_id", 1, "id", 7))).get("event_id"));
        assertEquals(0, Normalizer.addEventId(new HashMap<>(Map.of("type_id", "x", "id", 7))).get("event_id"));
    }
}
