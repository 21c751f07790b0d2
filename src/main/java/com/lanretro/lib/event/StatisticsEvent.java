/*
 * Static builders for diagnostic statistics maps. b(time) and b(start, end) give a throughput
 * event header with Info severity and local host fields, while the Counter overloads give a named
 * counter entry.
 */
package com.lanretro.lib.event;

import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.stats.Counter;
import com.lanretro.lib.util.Localhost;
import com.lanretro.lib.util.Maps;

import java.util.Map;

public final class StatisticsEvent extends SimpleMessage
{
  private StatisticsEvent()
  {
  }

  private static final String Rate = "rate";
  private static final String Total = "total";

  public static Maps.FMap<String, Object> b(final long startTime, final long endTime)
  {
    // Times here are raw epoch milliseconds, not the ISO text that Event stores.
    return b(startTime).p(EventSchema.DeviceEndTime, endTime);
  }

  public static Maps.FMap<String, Object> b(final long time)
  {
    return Maps.<String, Object>b().p(EventSchema.Version, "1.0")
        .p(EventSchema.CategoryId, EventSchema.DiagnosticCategory)
        .p(EventSchema.TypeId, EventSchema.StatsEventType)
        .p(EventSchema.Id, EventSchema.StatsThroughputId)
        .p(EventSchema.Severity, Severity.Info.value)
        .p(EventSchema.DeviceName, Localhost.hostname)
        .p(EventSchema.DeviceIP, Localhost.address)
        .p(EventSchema.DeviceTime, time);
  }

  public static Map<String, Object> b(final Counter counter, final int dur)
  {
    // getAndReset is called once; its first element becomes count and its second becomes rate.
    final int[] stats = counter.getAndReset(dur);

    return Maps.<String, Object>b().p("name", counter.name)
      .p(StatisticsEvent.Total, counter.total())
      .p(EventSchema.Count, stats[0])
      .p(StatisticsEvent.Rate, stats[1]);
  }

  public static Map<String, Object> b(final Counter counter)
  {
    final long total = counter.total();
    return Maps.<String, Object>b().p("name", counter.name)
      .p(StatisticsEvent.Total, total > 0L ? total : counter.value());
  }
}
