/*
 * Checks the retry helper's backoff schedule under default, standard and fast settings, the
 * builder's rejection of out-of-range values, and how Retry-After values become pause
 * milliseconds. Each helper gets a fresh Backoff, which is drained step by step. Every step is
 * compared against a schedule computed by shifting the base pause left.
 */
package com.lanretro.lib.retry;

import static org.junit.jupiter.api.Assertions.*;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RetryTest {

  /** Each pause lies within jitter below base, base doubling maxBackoff times, then staying. */
  static void assertPauses(RetryHelper helper, long base, int maxBackoff, double jitter) {
    RetryHelper.Backoff backoff = helper.newBackoff();
    // Walks two steps past maxBackoff so the test also sees the pause stop growing; with base 100
    // and maxBackoff 2 the expected pauses are 100, 200, 400, 400, 400.
    for (int i = 0; i <= maxBackoff + 2; i++) {
      // The shift doubles the base once per step, capped at maxBackoff shifts, so with base 1000
      // and maxBackoff 5, step 7 expects 1000 << 5 = 32000.
      long expected = base << Math.min(i, maxBackoff);
      long pause = backoff.nextPauseMillis();
      // Jitter may only shorten a pause: with jitter 0.1 and expected 1000 any value from 900 to
      // 1000 passes; the pause > 0 check matters for jitter 1.0, where the lower bound reaches
      // zero.
      assertTrue(pause <= expected && pause >= expected - (long) (expected * jitter) && pause > 0, i + ": " + pause);
    }
  }

  @Test
  void backoffDoublesUpToMaxWithinJitter() {
    // An unconfigured builder and empty standard settings give the same defaults: a 1000 ms base,
    // five doublings and 10% jitter.
    assertPauses(RetryHelper.builder().build(), 1000, 5, 0.1);
    assertPauses(RetryHelper.builder().standardSettings(Map.of()).build(), 1000, 5, 0.1);
    // Fast settings default to a 10 ms base, ten doublings and jitter up to the whole pause.
    assertPauses(RetryHelper.builder().fastSettings(Map.of()).build(), 10, 10, 1.0);
    assertPauses(RetryHelper.builder().standardSettings(
        Map.of("retry_pause_millis", 100, "max_backoff", 2, "retry_pause_jitter", 0.0)).build(), 100, 2, 0);
    // Fast keys carry a fast_ prefix, a Long pause is accepted as well as an Integer, and a
    // maxBackoff of 0 keeps every pause at the base.
    assertPauses(RetryHelper.builder().fastSettings(
        Map.of("fast_retry_pause_millis", 5L, "fast_max_backoff", 0, "fast_retry_pause_jitter", 0.5)).build(), 5, 0, 0.5);
  }

  @Test
  void invalidSettingsRejected() {
    // The setters take these values without complaint and only build() rejects them: a zero pause,
    // 64 doublings, and jitter above 1 or below 0.
    for (RetryHelper.Builder b : new RetryHelper.Builder[] {RetryHelper.builder().retryPauseMillis(0),
        RetryHelper.builder().maxBackoff(64), RetryHelper.builder().jitter(1.01), RetryHelper.builder().jitter(-0.1)}) {
      assertThrows(IllegalArgumentException.class, b::build);
    }
    // Settings maps are checked at two points: a negative max_backoff or a non-numeric value fails
    // inside the settings call, while a zero pause from settings fails only at build().
    assertThrows(IllegalArgumentException.class, () -> RetryHelper.builder().standardSettings(Map.of("max_backoff", -1)));
    assertThrows(IllegalArgumentException.class, () -> RetryHelper.builder().fastSettings(Map.of("fast_retry_pause_millis", "x")));
    assertThrows(IllegalArgumentException.class, () -> RetryHelper.builder().standardSettings(Map.of("retry_pause_millis", 0)).build());
  }

  @Test
  void retryAfter() {
    // Plain digits are delta seconds, so 120 becomes 120000 ms and 0 stays 0.
    assertEquals(120_000, RetryAfter.parseAsPauseMillis("120"));
    assertEquals(0, RetryAfter.parseAsPauseMillis("0"));
    ZonedDateTime soon = ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(100);
    long rfc1123 = RetryAfter.parseAsPauseMillis(DateTimeFormatter.RFC_1123_DATE_TIME.format(soon));
    // The lower bound leaves room for the whole-second precision of the formatted date and for
    // time spent between formatting and parsing.
    assertTrue(rfc1123 > 80_000 && rfc1123 <= 100_000, "" + rfc1123);
    // The ppd pattern pads the day of month to two characters with a space, as the asctime layout
    // does.
    long asctime = RetryAfter.parseAsPauseMillis(DateTimeFormatter.ofPattern("EEE MMM ppd HH:mm:ss yyyy", Locale.ENGLISH).format(soon));
    assertTrue(asctime > 80_000 && asctime <= 100_000, "" + asctime);
    // Past dates in both layouts, a negative number, an oversized number, plain text, the empty
    // string and null all give -1 rather than throwing.
    for (String bad : new String[] {"Sun, 06 Nov 1994 08:49:37 GMT", "Sun Nov  6 08:49:37 1994", "-5", "99999999999", "soon", "", null}) {
      assertEquals(-1, RetryAfter.parseAsPauseMillis(bad), bad);
    }
  }
}
