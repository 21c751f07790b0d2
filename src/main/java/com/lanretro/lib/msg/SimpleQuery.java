/*
 * Reads search parameters out of a map-backed message and converts raw values on demand: version,
 * order, limit and field lists are checked and coerced, time bounds become epoch milliseconds, and
 * where and filter clauses go to ConditionHelper. Malformed values are reported as
 * IllegalArgumentException rather than the underlying parse errors. The nested Response carries a
 * result with its time range and turns it back into a message. The string constants are the map
 * keys, and the integer constants are request and error codes.
 */
package com.lanretro.lib.msg;

import com.lanretro.lib.parser.ConditionHelper;
import com.lanretro.lib.parser.InvalidExpressionException;
import com.lanretro.lib.parser.JsonParseException;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.TimeUtils;

import java.text.ParseException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Query message backed by a simple map
 */
public class SimpleQuery extends SimpleMessage implements QueryMessage {


    /**
     * Holds a result together with the start and end times it covers.
     */
    public static class Response
    {
        public Response(long start, long end, Object data)
        {
           this.start = start;
           this.end = end;
           this.data = data;
        }

        public <T> T data()
        {
            return (T)data;
        }

        public final long start;
        public final long end;
        public final Object data;

        public Message asMessage(Map<String,Object> meta)
        {
           // The result map uses the same Start, End and SearchResult keys the query reads, with
           // the metadata attached through SimpleMessage.withMeta.
           return SimpleMessage.withMeta(Maps.<String, Object>b()
                   .p(SimpleQuery.Start, start)
                   .p(SimpleQuery.End, end)
                   .p(SimpleQuery.SearchResult, data), meta);
        }
    }

    public static final int ID_Event = 0;
    public static final int ID_Find = 1;
    public static final int ID_Count = 2;
    public static final int ID_Group = 3;
    public static final int ID_Distinct = 4;
    public static final int ID_CountUnique = 5;
    public static final int ID_CountGroups = 6;
    public static final int ID_TimeGroup = 7;
    public static final int ID_IndexedFields = 10;
    public static final int ID_CompileExp = 11;
    public static final int ID_ArchiveList = 12;


    public static final int ID_StableSearch = 20;
    public static final int ID_StableNext = 21;
    public static final int ID_StableClear = 22;

    public static final int ID_SimpleSearch = 30;

    public static final String Types = "types";

    public static final String Version = "version";

    public static final int Version2 = 2;

    // start time
    public static final String Start = "start";

    // end time
    public static final String End = "end";

    public static final String Timespan = "timespan";

    public static final String UUID = "uuid";

    // the search expression
    public static final String Clause = "where";

    public static final String Filter = "filter";

    public static final String From = "from";

    public static final String Translate = "translate";

    public static final String Limit = "limit";

    public static final String NextPage = "next";

    public static final String MaxSlice = "max_slice";

    public static final String SliceId = "slice_id";

    public static final String SliceField = "slice_field";

    public static final String Fields = "fields";

    public static final String Field = "field";

    // the time order of the result
    public static final String TimeOrder = "order";

    public static final String FlattenResult = "flatten";

    public static final String Partition = "partition";

    public static final String NumPartitions = "num_partitions";

    public static final String TimeGroupField = "time_field";

    public static final String TimeGroupInterval = "time_interval";

    public static final String TimeZone = "timezone";

    public static final String SearchResult = "result";
    public static final String SearchTotal = "total";
    public static final String GroupValueField = "value";
    public static final String GroupCountField = "count";

    public static SimpleQuery withMeta(Map<String,Object> data, Map<String,Object> meta)
    {
      return new SimpleQuery(data) {
        public final Map<String,Object> metadata() {
          return meta;
        }
      };
    }

    public static QueryMessage withMeta(Object data, Map<String,Object> meta)
    {
      return new SimpleQuery(data) {
        public final Map<String,Object> metadata() {
          return meta;
        }
      };
    }

    public SimpleQuery(Map<String,Object> data)
    {
      super(data);
    }

    public SimpleQuery(Object data)
    {
      super((Map)data);
    }

    @Override
    public int version()
    {
      // A missing version counts as 1, and anything outside 0 to Version2 is rejected, so 3 or -1
      // throws.
      return validate(version(get(Version)));
    }

    private static Integer validate(int version)
    {
      if (version < 0 || version > Version2)
        throw new IllegalArgumentException("Invalid version number: " + version);
      return version;
    }

    private static int version(Object v)
    {
      if (v == null) return 1;
      if (v instanceof Number) {
        // Fractional numbers are truncated, so 2.7 reads as version 2.
        return ((Number)v).intValue();
      } else if (v instanceof String) {
        try {
          return Integer.parseInt((String)v);
        } catch (NumberFormatException e) {
          throw new IllegalArgumentException("Invalid version string: " + v);
        }
      }
      throw new IllegalArgumentException("Invalid version: " + v);
    }
    @Override
    public String uuid()
    {
        return get(UUID);
    }

    @Override
    public Order order()
    {
       return order(DefaultTimeOrder);
    }

    @Override
    public Order order(Order order)
    {
      final String value = get(TimeOrder);
      // The stored name is lower-cased before Order.valueOf, and the given default applies only
      // when the key is absent.
      return value != null ? Order.valueOf(value.toLowerCase()) : order;
    }

    @Override
    public long startTime()
    {
      try {
        return getStartTime(get(Start));
      } catch (ParseException e) {
        throw new IllegalArgumentException("Invalid start time", e);
      }
    }

    @Override
    public long endTime()
    {
      try {
        return getEndTime(get(End));
      } catch (ParseException e) {
        throw new IllegalArgumentException("Invalid end time", e);
      }
    }

    @Override
    public String predicate()
    {
      try {
        // The cast happens inside the try, so a non-string clause is also reported as an invalid
        // 'where' object.
        return ConditionHelper.expression((String)get(Clause));
      } catch (JsonParseException e) {
        throw new IllegalArgumentException("Invalid JSON query: " + get(Clause), e);
      } catch (Exception e) {
        throw new IllegalArgumentException("Invalid 'where' object: " + get(Clause), e);
      }
    }

    /**
     * Same handling as predicate(), but for the separate filter key.
     */
    public String filter()
    {
      try {
        return ConditionHelper.expression((String)get(Filter));
      } catch (JsonParseException e) {
        throw new IllegalArgumentException("Invalid JSON filter: " + get(Filter), e);
      } catch (Exception e) {
        throw new IllegalArgumentException("Invalid 'filter' object: " + get(Filter), e);
      }
    }

    @Override
    public int limit()
    {
      return get(Limit, 0);
    }

    @Override
    public int timezone()
    {
      Object tz = get(TimeZone);
      if (tz instanceof Integer) {
        // An Integer is taken to be in minutes already.
        return (Integer)tz;
      }
      if (tz instanceof String) {
        // Offset strings go through ZoneOffset.of, so "+05:30" gives 19800 seconds, returned as
        // 330 minutes.
        return ZoneOffset.of((String)tz).getTotalSeconds() / 60; // return in minutes
      }
      // With no explicit timezone the offset comes from the start value, or from the end value
      // when start is absent. Numbers and relative time strings give 0, absolute strings give
      // their own offset, and other types throw.
      Object time = getAnyTime();
      if (time != null) {
        if (!(time instanceof Number)) {
          if (time instanceof String) {
            final String str = (String)time;
            if (TimeUtils.isRelativeTime(str)) return 0;

            final Optional<ZonedDateTime> zt = TimeUtils.decodeZonedTime(time);
            return zt.map(TimeUtils::timeZoneOffset).orElse(0);

          } else {
            throw new IllegalArgumentException("invalid time query parameter: " + time);
          }
        }
      }
      return 0;
    }

    private Object getAnyTime()
    {
      Object time = get(Start);
      return time != null ? time : get(End);
    }

    @Override
    public List<String> fields()
    {
      Object value = get(Fields);
      if (value instanceof List) {
        // The stored list is returned as is, with no copy and no check of element types, and a
        // missing key gives null.
        return (List)value;
      } else if (value != null) {
        throw new IllegalArgumentException("fields: invalid data type: " + value);
      }
      return null;
    }

    private long getStartTime(Object arg) throws ParseException
    {
      if (arg instanceof Number) {
        // Non-negative numbers are absolute epoch milliseconds, and negative ones count back from
        // now through time().
        return time(((Number)arg).longValue());
      } else if (arg instanceof String) {
        // An empty or missing start falls back to an hour before the resolved end time, so
        // omitting both bounds gives the last hour.
        return ((String)arg).isEmpty() ? defaultStartTime() : TimeUtils.parseRelativeTime((String)arg);
      } else if (arg == null) {
        return defaultStartTime();
      } else {
        throw new ParseException("Invalid time value:" + arg, 0);
      }
    }

    private static long getEndTime(Object arg) throws ParseException
    {
      if (arg instanceof Number) {
        return time(((Number)arg).longValue());
      } else if (arg instanceof String) {
        return ((String)arg).isEmpty() ? defaultEndTime() : TimeUtils.parseRelativeTime((String)arg);
      } else if (arg == null) {
        return defaultEndTime();
      } else {
        throw new ParseException("Invalid time value:" + arg, 0);
      }
    }

    private long defaultStartTime() {
      // Calls endTime(), so the window is measured back from the query's own end rather than from
      // now.
      return endTime() - DefaultWindowSize;
    }

    private static long defaultEndTime()
    {
      return System.currentTimeMillis();
    }

    private static long time(long t) {
      // For example, -60000 resolves to one minute before the current time.
      return t >= 0 ? t : System.currentTimeMillis() + t;
    }

    public static String transform(String exp) {
        // Returns null for null or blank input. Otherwise the first non-blank character picks the
        // direction: '[' or '{' marks JSON, which fromJson turns into an expression, and anything
        // else is an expression that toJson turns into JSON.
        if (exp == null) return null;
        String s = exp.trim();
        if (s.isEmpty()) return null;
        final int ch = s.charAt(0);
        if (ch == '[' || ch == '{') {
          try {
            return ConditionHelper.fromJson(s);
          } catch (JsonParseException e) {
            throw new IllegalArgumentException("Invalid JSON query: " + s, e);
          }
        }
        // assume a simple expression
        try {
          return ConditionHelper.toJson(s);
        } catch (InvalidExpressionException e) {
          throw new IllegalArgumentException("Invalid query expression: " + s, e);
        }
    }

    // the default window size
    private static final long DefaultWindowSize = TimeUnit.HOURS.toMillis(1);

    /**
     * Each of these error groups counts from 1 on its own, so a code only has meaning together
     * with its group.
     */
    public final static int IllegalUUID = 1;
    public final static int IllegalSearchRequest = 2;
    public final static int IllegalSearchLimit = 3;

    public final static int IndexNotFound = 1;

    public final static int SearchFailure = 1;

}
