/*
 * Wraps an event map in a SimpleMessage and caches its start and end times as epoch milliseconds.
 * The numeric constructors fill the map with type, id, ISO-8601 device times and the local host
 * name and address. The map constructor, used by create and both withMeta factories, reads the
 * times back from the "time" and "end_time" entries. put adds further fields in place and returns
 * the same event for chaining.
 */
package com.lanretro.lib.event;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.parser.JsonParseException;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.util.Localhost;
import com.lanretro.lib.util.TimeUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Event extends SimpleMessage
{
  private final long startTime, endTime;

  public Event(final int type, final int id)
  {
    // Start and end both default to the current clock reading.
    this(type, id, System.currentTimeMillis());
  }

  public Event(final int type, final int id, final long time)
  {
    this(type, id, time, time);
  }

  public Event(final int type, final int id, final long time, final long endTime)
  {
    // Sized for the six entries stored below.
    super(new HashMap<String, Object>(8));

    data.put(EventSchema.TypeId, type);
    data.put(EventSchema.Id, id);
    
    // Each field is assigned inside the call, so the cached millis and the stored text come from
    // the same value.
    data.put(EventSchema.DeviceTime, TimeUtils.toIso8601String(this.startTime = time));
    data.put(EventSchema.DeviceEndTime, TimeUtils.toIso8601String(this.endTime = endTime));
    data.put(EventSchema.DeviceName, Localhost.hostname);
    data.put(EventSchema.DeviceIP, Localhost.address);
  }

  public Event(final Map<String, Object> data)
  {
    super(data);
    // A Long is used as is, a String is parsed, and anything else, including a missing entry,
    // becomes the current time.
    this.startTime = getTime(get("time"));
    // A missing end_time falls back to the start time, not to the clock.
    this.endTime = getEndTime(get("end_time"), this.startTime);
  }

  public final Event put(final String name, final Object value)
  {
    data.put(name, value);
    return this;
  }

  public final long startTime()
  {
    return startTime;
  }

  public final long endTime()
  {
    return endTime;
  }

  public static Event create(final String msg) throws IOException
  {
    try
    {
      return new Event((Map<String, Object>) JsonParser.parse(msg));
    }
    catch (JsonParseException ex)
    {
      throw new IOException("Invalid JSON string: " + msg, ex);
    }
  }

  public static Event withMeta(final Message msg)
  {
    // The anonymous subclass asks msg for its metadata on each call rather than holding its own
    // map.
    return new Event(msg.toMap())
      {
        @Override
        public final Map<String, Object> metadata()
        {
          return msg.metadata();
        }
      };
  }

  public static Event withMeta(final Map<String, Object> event, final Map<String, Object> headers)
  {
    return new Event(event)
      {
        @Override
        public final Map<String, Object> metadata()
        {
          return headers;
        }
      };
  }

  private static long getTime(final Object value)
  {
    // Example: a string that parses to 0 or less, or an Integer such as 5, both yield
    // System.currentTimeMillis().
    return value instanceof Long ? (Long) value :
      ((value instanceof String) ? ensureNotZero(TimeUtils.parse((String) value)) : System.currentTimeMillis());
  }

  private static long ensureNotZero(final long value)
  {
    return (value > 0L) ? value : System.currentTimeMillis();
  }

  private static long getEndTime(final Object value, final long startTime)
  {
    return (value != null) ? getTime(value) : startTime;
  }

  public final int count()
  {
    // An absent count falls back to 1; a fractional number is truncated by intValue, so 2.7 counts
    // as 2.
    return this.<Number>get(EventSchema.Count, 1).intValue();
  }
}
