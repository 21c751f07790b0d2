/*
 * Covers the util package: binary keys, hex conversion, time intervals, nested map editing,
 * flattening and merging, MessagePack round trips, and compressed string coding. It also covers
 * time parsing and rounding, token-bucket pacing, time-based UUIDs, version and exception text,
 * and class path wildcard expansion. Each test builds its own inputs from scratch and checks
 * results by equality, so no state is shared between tests.
 */
package com.lanretro.lib.util;

import static org.junit.jupiter.api.Assertions.*;

import com.lanretro.lib.app.Application;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilitiesTest {

  @Test
  void binaryKeys() {
    Map<String, Object> m = Map.of("a", Map.of("b", 42), "s", "x");
    // Integer 42 and long 42 give equal keys, so numbers are keyed by value, not by boxed type.
    BinaryKey k = new BinaryKeyBuilder().add("x").add(42).add(null).add(true).add(1.5).add('c').key();
    assertEquals(k, new BinaryKeyBuilder().add("x").add(42L).add(null).add(true).add(1.5).add('c').key());
    // A string and a number with the same text differ, and part boundaries count: ab then c
    // differs from a then bc.
    assertNotEquals(new BinaryKeyBuilder().add("42").key(), new BinaryKeyBuilder().add(42).key());
    assertNotEquals(new BinaryKeyBuilder().add("ab").add("c").key(), new BinaryKeyBuilder().add("a").add("bc").key());
    // The map form looks up each dotted path in order, so a.b yields 42 and s yields x, matching
    // the explicit adds.
    assertEquals(new BinaryKeyBuilder().add(42).add("x").key(), new BinaryKeyBuilder().add(m, "a.b", "s").key());
    BinaryKeyBuilder reused = new BinaryKeyBuilder();
    // key() resets the builder, so the reused builder starts empty after producing its first key.
    reused.add("x").key();
    assertEquals(new BinaryKeyBuilder().add(1).key(), reused.add(1).key());
    assertEquals(64, k.toString().length());
  }

  @Test
  void bytesHex() {
    byte[] b = {0, (byte) 0xf3, 0x7f, -1};
    // Output is lower case with two digits per byte, and bytes are read unsigned, so -1 becomes
    // ff.
    assertEquals("00f37fff", Bytes.toHexString(b));
    assertArrayEquals(b, Bytes.fromHexString("00F37Fff"));
    // Input is case-insensitive, and an odd length reads as if padded with a leading zero: abc
    // gives 0a bc.
    assertArrayEquals(new byte[] {0x0a, (byte) 0xbc}, Bytes.fromHexString("abc"));
    // The offset and length form prints only bytes 1 and 2.
    assertEquals("f37f", Bytes.toHexString(b, 1, 2));
  }

  @Test
  void intervals() {
    Instant t = Instant.ofEpochSecond(100);
    Interval i = Interval.of(t, Duration.ofMillis(1900));
    // seconds() truncates, so 1900 ms gives 1.
    assertEquals(1, i.seconds());
    assertFalse(i.isEmpty());
    assertTrue(Interval.of(t, t).isEmpty());
    assertTrue(i.overlaps(Interval.of(t.plusSeconds(1), t.plusSeconds(5))));
    // Intervals are half-open: one starting exactly at i's end does not overlap it, though two
    // empty intervals at the same instant do.
    assertFalse(i.overlaps(Interval.of(i.end(), t.plusSeconds(5))));
    assertTrue(Interval.of(t, t).overlaps(Interval.of(t, t)));
    // An end before the start, a new start past the end, and a negative duration all throw
    // DateTimeException.
    assertThrows(DateTimeException.class, () -> Interval.of(t, t.minusMillis(1)));
    assertThrows(DateTimeException.class, () -> i.startWith(t.plusSeconds(2)));
    assertThrows(DateTimeException.class, () -> Interval.of(t, Duration.ofSeconds(-1)));
  }

  @Test
  void mapsNested() {
    Map<String, Object> m = new HashMap<>();
    // putNested creates any missing intermediate maps along the dotted path.
    Maps.putNested(m, "a.b.c", 1);
    Maps.putNested(m, "a.b.d", 2);
    Maps.putNested(m, "s", "x");
    assertNull(Maps.putNested(m, "s.t", 3)); // a scalar on the path blocks the write
    assertEquals(Map.of("a", Map.of("b", Map.of("c", 1, "d", 2)), "s", "x"), m);
    // The extra true argument lets the write replace the scalar at s with a new map holding t.
    Maps.putNested(m, "s.t", 3, true);
    assertEquals(3, Maps.getIn(m, "s", "t"));
    assertEquals(1, Maps.getNestedLenient(m, "a.b.c"));
    // The lenient getter returns null when a branch on the path is missing.
    assertNull(Maps.getNestedLenient(m, "a.x.c"));
    // removeNested returns the removed value and leaves the sibling c in place.
    assertEquals(2, Maps.removeNested(m, "a.b.d"));
    assertEquals(Map.of("c", 1), Maps.getIn(m, "a", "b"));

    Map<String, Object> m1 = Map.of("a", Map.of("x", 1, "y", 2), "b", 1, "c", 1);
    Map<String, Object> m2 = new HashMap<>(Map.of("a", Map.of("y", 3), "c", 2));
    m2.put("b", null);
    // merge overlays m2 on m1 key by key and descends into nested maps; a null in m2 deletes the
    // key, so b vanishes, a.x survives, and a.y and c take m2's values.
    assertEquals(Map.of("a", Map.of("x", 1, "y", 3), "c", 2), Maps.merge(m1, m2));
    // project keeps only the listed paths, skips paths that do not exist such as z, and rebuilds
    // the nesting.
    assertEquals(Map.of("a", Map.of("x", 1)), Maps.project(m1, "a.x", "z"));
    assertEquals(Map.of("a", Map.of("x", 1, "y", 2), "b", 1), Maps.project(m1, List.of("b", "a.x", "a.y")));
    // toLowerCase lowers keys through nested maps but not inside maps held in lists, so K stays
    // upper case.
    assertEquals(Map.of("id", 1, "sub", Map.of("key", List.of(Map.of("K", 2)))),
        Maps.toLowerCase(Map.of("ID", 1, "Sub", Map.of("KEY", List.of(Map.of("K", 2))))));
  }

  @Test
  void mapsFlattenUnflatten() {
    Map<String, Object> nested = new LinkedHashMap<>();
    nested.put("a", Map.of("b", 1));
    nested.put("c", List.of("x", "y"));
    nested.put("d", List.of(Map.of("e", 1), Map.of("f", 2)));
    nested.put("g", List.of(List.of(1, 2), List.of(3)));
    // flatten joins map keys with $ and marks list positions with [n], to any depth, including
    // lists of lists.
    Map<String, Object> flat = Maps.flatten(nested);
    assertEquals(Set.of("a$b", "c[0]", "c[1]", "d[0]$e", "d[1]$f", "g[0][0]", "g[0][1]", "g[1][0]"), flat.keySet());
    assertEquals(nested, Maps.unflatten(flat));
    // A separator argument replaces the default $.
    assertEquals(Map.of("a.b", 1), Maps.flatten(Map.of("a", Map.of("b", 1)), '.'));

    Map<String, Object> unordered = new LinkedHashMap<>();
    unordered.put("c[1]$x", 1);
    unordered.put("c[0]$x", 2);
    // unflatten places list items by their index, not by key order, so c[1], though listed first,
    // still ends up second.
    assertEquals(Map.of("c", List.of(Map.of("x", 2), Map.of("x", 1))), Maps.unflatten(unordered));
    unordered.put("g[0][10]$x", 1);
    unordered.put("g[0][0]$x", 2);
    unordered.put("g[0][0]$y", 3);
    List<?> g = (List<?>) ((List<?>) Maps.unflatten(unordered).get("g")).get(0);
    // Index 10 makes the inner list 11 long, with the merged x and y map at 0 and the x map at 10.
    assertEquals(List.of(11, Map.of("x", 2, "y", 3), Map.of("x", 1)), List.of(g.size(), g.get(0), g.get(10)));
    // A key that is both a leaf and the parent of another key is rejected.
    assertThrows(IllegalArgumentException.class, () -> Maps.unflatten(new LinkedHashMap<>(Map.of("a", 1, "a$b", 2))));
  }

  @Test
  void messagePackRoundTrip() throws Exception {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("s", "hé");
    m.put("long", "x".repeat(300));
    m.put("i", 1);
    m.put("l", 1L << 40);
    m.put("d", 1.5);
    m.put("t", true);
    m.put("n", null);
    m.put("list", List.of(1, "x"));
    m.put("map", Map.of("k", false));
    // A BigDecimal is written as its string, which is why the expected map swaps it for the text
    // 1.25 before comparing.
    m.put("big", new java.math.BigDecimal("1.25"));
    ByteBuffer bb = MessagePack.encode(m, ByteBuffer.allocate(1024));
    Map<?, ?> back = (Map<?, ?>) MessagePack.decode(Arrays.copyOf(bb.array(), bb.position()));
    // Lists decode as Object arrays, so the list is taken out and compared separately from the
    // map.
    Object[] list = (Object[]) back.remove("list");
    m.remove("list");
    m.put("big", "1.25");
    assertEquals(m, back);
    assertArrayEquals(new Object[] {1, "x"}, list);
    byte[] bin = (byte[]) MessagePack.decode(MessagePack.encode(new byte[] {1, 2}, ByteBuffer.allocate(8)).array());
    // Only the first two bytes of the decoded binary are compared.
    assertArrayEquals(new byte[] {1, 2}, Arrays.copyOf(bin, 2));
    // fixint codes from other encoders
    assertEquals(5, MessagePack.decode(new byte[] {5}));
    // Negative fixints run from 0xe0 to 0xff, so 0xff is -1 and 0xe0 is -32; 0xce is uint32, and
    // four ff bytes decode as the long 4294967295.
    assertEquals(-1, MessagePack.decode(new byte[] {(byte) 0xff}));
    assertEquals(-32, MessagePack.decode(new byte[] {(byte) 0xe0}));
    assertEquals(0xffffffffL, MessagePack.decode(new byte[] {(byte) 0xce, -1, -1, -1, -1}));
    // 0xdb introduces a str32 whose length prefix far exceeds the single byte that follows, so
    // decoding fails.
    assertThrows(RuntimeException.class, () -> MessagePack.decode(new byte[] {(byte) 0xdb, 0x7f, 0, 0, 0, 'a'}));
  }

  @Test
  void stringCoderRoundTrip() throws Exception {
    StringCoder coder = new StringCoder();
    // The inputs cover empty, short, long and multi-byte strings.
    for (String s : new String[] {"", "a", "hello world", "a".repeat(1000), "€", "日本語 ünïcode"}) {
      assertEquals(s, coder.decode(coder.encode(s)));
    }
    // the deflate data is whole, even for one byte
    byte[] one = Bytes.fromHexString(coder.encode("a"));
    java.util.zip.Inflater inflater = new java.util.zip.Inflater(true);
    // The first 4 bytes of the decoded hex are skipped and the rest is read as raw deflate without
    // a zlib header; finished() shows the stream ends with its final block.
    inflater.setInput(one, 4, one.length - 4);
    inflater.inflate(new byte[8]);
    assertTrue(inflater.finished());
  }

  @Test
  void timeUtils() {
    long t = 1234567890123L;
    String iso = TimeUtils.toIso8601String(t);
    // The ISO string keeps the milliseconds, and its offset is either Z or a signed hh:mm,
    // depending on the local zone.
    assertTrue(iso.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.123(Z|[+-]\\d\\d:\\d\\d)"), iso);
    assertEquals(t, TimeUtils.parse(iso));
    assertEquals(Instant.parse("2020-01-02T03:04:05Z").toEpochMilli(), TimeUtils.parse("2020-01-02T03:04:05Z"));
    assertEquals(Instant.parse("2020-01-02T02:04:05.123Z").toEpochMilli(), TimeUtils.parse("2020-01-02T03:04:05.123+01:00"));
    // A bare number is taken as epoch milliseconds, and a date-time with no offset is read in the
    // system zone.
    assertEquals(12345, TimeUtils.parse("12345"));
    assertEquals(LocalDateTime.parse("2024-02-29T12:34:56").atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), TimeUtils.parse("2024-02-29T12:34:56"));
    // The local string drops milliseconds, hence adding 123 back.
    assertEquals(t, TimeUtils.parse(TimeUtils.timeToLocalString(t)) + 123);
    assertEquals(t, TimeUtils.decodeTime(t));
    assertEquals(Instant.parse("2020-01-02T03:04:05Z"), TimeUtils.decodeZonedTime("2020-01-02T03:04:05Z").get().toInstant());
    assertTrue(TimeUtils.decodeZonedTime("garbage").isEmpty());

    long now = System.currentTimeMillis();
    // Relative times are offsets from now in hours, minutes, days or bare milliseconds; each
    // difference allows under 10 s between reading the clock and parsing.
    long plus = TimeUtils.parseRelativeTime("+2h") - now - 7_200_000;
    long minus = now - 90 * 60_000 - TimeUtils.parseRelativeTime("-90m");
    long days = TimeUtils.parseRelativeTime("-1d") - now + 86_400_000;
    long millis = TimeUtils.parseRelativeTime("+500") - now - 500;
    for (long d : new long[] {plus, -minus, days, millis}) assertTrue(d >= 0 && d < 10_000, "" + d);
    // A number without a sign is absolute, not relative, and an unsigned unit such as 1d is not
    // relative.
    assertEquals(12345, TimeUtils.parseRelativeTime("12345"));
    assertTrue(TimeUtils.isRelativeTime("-1d") && !TimeUtils.isRelativeTime("1d") && !TimeUtils.isRelativeTime(""));
    // round truncates toward zero to a multiple, so both signs drop 345.
    assertEquals(12000, TimeUtils.round(12345, 1000));
    assertEquals(-12000, TimeUtils.round(-12345, 1000));
    assertEquals("+05:30", TimeUtils.timeZoneToString(330));
    // An offset of 330 minutes prints as +05:30, and a zero offset gives null.
    assertNull(TimeUtils.timeZoneToString(0));
    assertEquals(1, TimeUtils.seconds(978307201000L));
  }

  @Test
  void tokenBucketPacesTakes() throws InterruptedException {
    long start = System.currentTimeMillis();
    TokenBucket bucket = new TokenBucket(2);
    bucket.takeOne();
    assertTrue(bucket.takeOne()); // the last token of the window
    bucket.takeOne(); // waits for the next one-second window
    // Timing starts before construction, so at least 1000 ms must pass whatever the phase of the
    // window.
    assertTrue(System.currentTimeMillis() - start >= 1000);
  }

  @Test
  void uuids() {
    // The constructor takes machine id, clock sequence and time; the getters and a parse of
    // toString restore each value.
    Uuid u = new Uuid(7, 5, 1234567890123L);
    assertEquals(1234567890123L, u.getTime());
    assertEquals(5, u.getClockSeq());
    assertEquals(7, u.getMachineId());
    assertEquals(u, new Uuid(u.toString()));
    UUID made = Uuid.create(42L);
    assertEquals(1, made.version());
    assertEquals(42L, Uuid.getTime(made));
    // Two creates with the same time differ, so something besides the time varies between them.
    assertNotEquals(made, Uuid.create(42L));
    UUID high = Uuid.create(3, -1, 42L);
    assertEquals(2, high.variant());
    // A clock sequence of -1 is masked to 14 bits, giving 0x3fff, and the variant stays 2.
    assertEquals(0x3fff, high.clockSequence());
  }

  @Test
  void userAgentVersionExceptions() {
    // The user agent is checked only when no Application instance is running.
    if (Application.instance() == null) assertEquals("SymLib", UserAgent.get());
    assertEquals("2.0.20", Version.version(org.slf4j.Logger.class));
    // Version returns null for a class with no version, such as this test class.
    assertNull(Version.version(UtilitiesTest.class));
    assertEquals("java.lang.RuntimeException: a, caused by java.io.IOException: null",
        Exceptions.details(new RuntimeException("a", new IOException())));
    assertNull(Exceptions.details(null));
  }

  @Test
  void classPathWildcards(@TempDir Path dir) throws IOException {
    for (String f : new String[] {"a.jar", "b.jar", "c.txt"}) java.nio.file.Files.createFile(dir.resolve(f));
    List<String> jars = new ArrayList<>(Files.getClassPath(dir + "/*.jar"));
    // The test does not rely on the expansion order, so the result is sorted before comparing.
    jars.sort(null);
    assertEquals(List.of(dir + "/a.jar", dir + "/b.jar"), jars);
    // In the list form each entry expands in turn, and a plain directory passes through unchanged.
    assertEquals(List.of(dir + "/c.txt", dir.toString()), Files.getClassPath(List.of(dir + "/c.*", dir.toString())));
    // A wildcard under a missing directory, or a null list, gives an empty list.
    assertEquals(List.of(), Files.getClassPath(dir + "/none/*.jar"));
    assertEquals(List.of(), Files.getClassPath((List<String>) null));
  }
}
