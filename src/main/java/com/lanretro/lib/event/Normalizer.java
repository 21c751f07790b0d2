/*
 * Normalizes a raw event map in place. It derives a clock correction from the post and detection
 * headers, rewrites device times into corrected ISO-8601 time fields, and fills event_id from
 * type_id and id. addIsoTimes takes a millisecond delta of the kind getTimeDelta returns, and the
 * time readers fall back to the current time when a field will not decode.
 */
package com.lanretro.lib.event;

import com.lanretro.lib.util.TimeUtils;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Normalizer
{
  private static final Logger logger = LoggerFactory.getLogger(Normalizer.class);

  private Normalizer()
  {
  }

  public static final long getTimeDelta(final Map<String, Object> meta)
  {
    if (meta != null)
    {
      try
      {
        // Either header at zero or below yields no correction; for example, post 1000 and
        // detection 1500 give a delta of 500 ms.
        final long postTime = TimeUtils.decodeTime(meta.get(Headers.PostTime));
        if (postTime <= 0L) return 0L;
        final long detectionTime = TimeUtils.decodeTime(meta.get(Headers.DetectionTime));
        if (detectionTime <= 0L) return 0L;
        return (detectionTime - postTime);
      }
      catch (Exception ex)
      {
        // Any decode failure is logged and treated as no correction rather than thrown.
        logger.warn("unable to parse time headers", ex);
        return 0L;
      }
    }
    else
    {
      return 0L;
    }
  }

  public static Map<String, Object> addIsoTimes(final Map<String, Object> event, final long delta)
  {
    final Optional<ZonedDateTime> time = TimeUtils.decodeZonedTime(event.get(EventSchema.DeviceTime));

    if (time.isPresent())
    {
      final ZonedDateTime deviceTime = time.get();
      final ZonedDateTime etime = corrected(deviceTime, delta);

      // An existing timezone is kept; only a missing one is filled from the corrected time.
      if (!event.containsKey(EventSchema.TimeZone))
      {
        event.put(EventSchema.TimeZone, TimeUtils.timeZoneOffset(etime));
      }

      event.put(EventSchema.Time, TimeUtils.toIso8601String(etime));

      final Optional<ZonedDateTime> endTime = TimeUtils.decodeZonedTime(event.get(EventSchema.DeviceEndTime));
      // end_time is written only when device_end_time decodes, and it is shifted by the same
      // delta.
      endTime.ifPresent(deviceEndTime -> event.put(EventSchema.EndTime, TimeUtils.toIso8601String(corrected(deviceEndTime, delta))));

    }
    else
    {
      //no device time present
      event.put(EventSchema.Time, TimeUtils.currentIso8601Time());
      // Without a device time, both fields are overwritten, even an existing timezone, using the
      // current time and TimeUtils' no-argument offset.
      event.put(EventSchema.TimeZone, TimeUtils.timeZoneOffset());
    }

    return event;
  }

  public static final long getEventTime(final Map<String, Object> event)
  {
    return getTime(event, EventSchema.Time);
  }

  public static final long getTime(final Map<String, Object> event, final String time)
  {
    try
    {
      return TimeUtils.decodeTime(event.get(time));
    }
    catch (Exception ex)
    {
      logger.warn("invalid time: {}", event.get(time));
      return System.currentTimeMillis();
    }
  }

  public static final Map<String, Object> addEventId(final Map<String, Object> event)
  {
    if (!event.containsKey(EventSchema.EventId))
    {
      try
      {
        // fall back if type_id or id are missing
        final Object typeId = event.getOrDefault(EventSchema.TypeId, 0);
        final Object id = event.getOrDefault(EventSchema.Id, 0);
        event.put(EventSchema.EventId, eventId(((Number) typeId).intValue(), ((Number) id).intValue()));
      }
      catch (Exception ex)
      {
        logger.warn(String.format("Invalid event type_id=%s or id=%s", event.get(EventSchema.TypeId), event.get(EventSchema.Id)), ex);
        event.put(EventSchema.EventId, 0);  // set invalid event_id
      }
    }

    return event;
  }

  public static final int eventId(final int typeId, final int id)
  {
    // For example, type 2 with id 3 gives 2003.
    return (typeId * 1000 + id);
  }

  private static ZonedDateTime corrected(final ZonedDateTime time, final long diff)
  {
    // A zero delta returns the input unchanged.
    return (diff != 0L) ? time.plus(diff, ChronoUnit.MILLIS) : time;
  }
}
