/*
 * Exercises the stats counters: plain integer, averaging, maximum, histogram-based with metric
 * specs, and stopwatch. It also groups counters in a Statistics object that ForwarderStatistics
 * feeds. Counters accumulate through inc and add, and getAndReset hands back the current window
 * and clears it, while totals persist across resets.
 */
package com.lanretro.lib.stats;

import static org.junit.jupiter.api.Assertions.*;

import com.lanretro.lib.msg.SimpleSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StatsTest {

  @Test
  void counters() {
    IntegerCounter c = new IntegerCounter("c");
    c.inc();
    c.add(9);
    assertEquals(10, c.value());
    // With a period argument, getAndReset returns the value and its rate per second: 10 over 2000
    // ms gives 5.
    assertArrayEquals(new int[] {10, 5}, c.getAndReset(2000));
    c.add(5);
    c.add(-7); // floors at zero
    assertEquals(0, c.getAndReset());
    c.add(Integer.MAX_VALUE);
    c.getAndReset();
    // total() keeps summing across resets and is a long: 10, then 0, then Integer.MAX_VALUE add up
    // past int range without wrapping.
    assertEquals(10L + Integer.MAX_VALUE, c.total());

    AveragingCounter a = new AveragingCounter("a");
    a.inc();
    assertEquals(0, a.value());
    a.add(3);
    a.add(4);
    assertEquals(3, a.getAndReset());
    a.add(8);
    // After a reset the average starts over, so a single 8 averages to 8.
    assertEquals(8, a.value());

    MaximumCounter m = new MaximumCounter("m");
    // A maximum starts at 0, so -4 leaves it there; inc after 7 and 2 still reports 7.
    m.add(-4);
    assertEquals(0, m.value());
    m.add(7);
    m.add(2);
    m.inc();
    assertEquals(7, m.getAndReset());
    assertEquals(0, m.value());
    // A rate over a zero period yields 0 instead of dividing by zero.
    assertEquals(0, Counter.rate(5, 0));
  }

  @Test
  void histogramsWithMetrics() {
    HistogramCounter lin = new LinearHistogramCounter("lin", 100, 10);
    for (int i = 0; i < 100; i++) lin.add(i);
    lin.add(-5);
    lin.add(500); // both clamp into the outer buckets
    Metric p95 = Metric.makeFromSpec("p95");
    assertEquals(Metric.Function.PERCENTILE, p95.function);
    assertEquals("p95", p95.name);
    // The two clamped outliers make 102 samples, yet p95 and perc50 still land on 95 and 50.
    assertEquals(95, lin.computePercentile(p95.argument));
    assertEquals(50, lin.computePercentile(Metric.makeFromSpec("perc50").argument));
    // Minimum and maximum stay at 0 and 99 although -5 and 500 were added, because the clamped
    // samples count in the outer buckets.
    assertEquals(0, lin.computeMinimum());
    assertEquals(99, lin.computeMaximum());
    assertEquals(50, lin.computeAverage());
    assertEquals(102, lin.computeCount());
    // getAndReset on a histogram returns its sample count and empties it, after which average and
    // percentiles fall back to 0.
    assertEquals(102, lin.getAndReset());
    assertEquals(0, lin.value());
    assertEquals(0, lin.computeAverage());
    assertEquals(0, lin.computePercentile(50));

    HistogramCounter exp = new ExponentialHistogramCounter("exp", 1000, 0.1);
    for (int v : new int[] {1, 5, 25, 100, 900}) exp.add(v);
    assertEquals(1, exp.computeMinimum());
    assertEquals(25, exp.computePercentile(50));
    // The maximum is reported from inside 900's bucket rather than as 900 itself; percentiles 100
    // and 0 return the maximum and minimum.
    assertTrue(exp.computeMaximum() >= 900 && exp.computeMaximum() < 1000);
    assertEquals(exp.computeMaximum(), exp.computePercentile(100));
    assertEquals(1, exp.computePercentile(0));
    int avg = exp.computeAverage(); // 1031 / 5, each value taken as its bucket's middle
    assertTrue(avg > 190 && avg < 225, "" + avg);

    // Metric specs accept short and long spellings, and percentile specs normalise to a pN name;
    // p100 and an unknown word such as median give a null metric.
    assertEquals(Metric.Function.MINIMUM, Metric.makeFromSpec("min").function);
    assertEquals(Metric.Function.MAXIMUM, Metric.makeFromSpec("maximum").function);
    assertEquals(Metric.Function.AVERAGE, Metric.makeFromSpec("avg").function);
    assertEquals("p5", Metric.makeFromSpec("percent5").name);
    assertTrue(Metric.makeFromSpec("p100").isNull());
    assertTrue(Metric.makeFromSpec("median").isNull());
  }

  @Test
  void stopwatchStatisticsAndForwarder() throws InterruptedException {
    Stopwatch w = new Stopwatch("w");
    w.start();
    Thread.sleep(20);
    int d = w.stop();
    // stop returns the elapsed milliseconds; the bound of 15 rather than 20 tolerates coarse timer
    // granularity on the sleep.
    assertTrue(d >= 15, "" + d);
    w.add(d);
    // stop already recorded d in the window, so after add(d) the window value is 2d.
    assertArrayEquals(new int[] {2 * d, d}, w.getAndReset(2));

    Statistics stats = new Statistics(new SimpleSettings(Map.of("name", "fwd")));
    assertEquals("fwd", stats.name);
    assertTrue(stats.isEmpty());
    // The forwarder is built from stats.config(), and register adds its counters to stats, which
    // forEach then visits as Sent before Failed; successful() and successful(4) sum to 5.
    ForwarderStatistics fwd = new ForwarderStatistics(stats.config());
    fwd.register(stats);
    fwd.successful();
    fwd.successful(4);
    fwd.unsuccessful(2);
    List<String> seen = new ArrayList<>();
    stats.forEach(c -> seen.add(c + "=" + c.getAndReset()));
    assertEquals(List.of("Sent=5", "Failed=2"), seen);
  }
}
