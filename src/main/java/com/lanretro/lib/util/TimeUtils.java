/*
 * Formats epoch milliseconds, Dates and java.time values as ISO 8601 text or as "MM/dd/yy
 * HH:mm:ss" text, with or without a zone name. It parses such text, or a relative offset like
 * "+2h", back into epoch milliseconds or a ZonedDateTime. Parsing takes the ISO path when index 10
 * holds 'T', otherwise a legacy format chosen by text length. Values without a zone are placed in
 * the system default zone. It also has zone-offset helpers, a seconds count from a fixed epoch,
 * rounding and comparison.
 */
package com.lanretro.lib.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class TimeUtils
{
    private TimeUtils() { }

    // ISO 8601 Date Formatting Variables
    private final static String     ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    /**
     * XXX prints the offset as "+02:00", or "Z" at zero; formatting a value without an offset,
     * such as a LocalDateTime, throws DateTimeException.
     */
    private final static DateTimeFormatter formatter    = DateTimeFormatter.ofPattern(ISO8601_DATE_FORMAT);
    /**
     * Index of the 'T' after the ten-character date part of ISO text.
     */
    private final static int        Iso8601Marker       = 10;

    public final static String currentIso8601Time()
    {
        return toIso8601String(OffsetDateTime.now());
    }

    public final static String currentUtcTime()
    {
        // Instant.toString gives ISO text in UTC ending in 'Z', with only as many fraction digits
        // as needed.
        return Instant.now().toString();
    }

    public final static String toIso8601String(Date time)
    {
        return toIso8601String(time.getTime());
    }

    public final static String toIso8601String(long time)
    {
        return toIso8601String(accessor(time));
    }

    public final static String toIso8601String(TemporalAccessor date)
    {
        return formatter.format(date);
    }

    private final static String        ZONED_FORMAT = "MM/dd/yy HH:mm:ss z";
    private final static DateTimeFormatter zoned_df = DateTimeFormatter.ofPattern(ZONED_FORMAT);

    private final static String        LOCAL_FORMAT = "MM/dd/yy HH:mm:ss";
    private final static DateTimeFormatter local_df = DateTimeFormatter.ofPattern(LOCAL_FORMAT);

    /**
     * 17, the length of local-format text; the legacy parsers use it to choose a format.
     */
    private final static int local_date_len         = LOCAL_FORMAT.length();

    public final static String currentTime()
    {
        return timeToString(ZonedDateTime.now());
    }

    public final static String timeToString(long time)
    {
        return zoned_df.format(accessor(time));
    }

    public final static String timeToString(Date time)
    {
        return timeToString(time.getTime());
    }

    public final static String timeToString(TemporalAccessor time)
    {
        return zoned_df.format(time);
    }

    public final static String timeToLocalString(long time)
    {
        return local_df.format(accessor(time));
    }

    public final static String timeToLocalString(Date time)
    {
        return timeToLocalString(time.getTime());
    }

    public final static long decodeTime(Object obj)
    {
        // Only a Long passes through; an Integer or any other type gives 0.
        if (obj instanceof Long)
            return (Long) obj;

        if (obj instanceof String)
            return parse((String) obj);

        return 0L;
    }

    public final static Optional<ZonedDateTime> decodeZonedTime(Object o)
    {
        if (o instanceof String)
        {
            try
            {
                // parseBest returns a ZonedDateTime when the text has an offset, otherwise a
                // LocalDateTime that withZone places in the system zone.
                return Optional.of(withZone(parseBest((String) o)));
            }
            catch (DateTimeParseException e)
            {
                try
                {
                    // Any failure in the legacy parse is swallowed and leads to an empty result.
                    return Optional.of(ZonedDateTime.from(parseLegacyZonedTime((String) o)));
                }
                catch (RuntimeException x) { }
            }
        }
        else
        if (o instanceof Long)
        {
            return Optional.of(ZonedDateTime.ofInstant(Instant.ofEpochMilli((Long) o), ZoneId.systemDefault()));
        }
        return Optional.empty();
    }

    public final static long parse(String value)
    {
        // The length test keeps charAt in range for short legacy texts.
        if (value.length() > Iso8601Marker && value.charAt(Iso8601Marker) == 'T')
        {
            return Instant.from(withZone(parseBest(value))).toEpochMilli();
        }
        else
            return parseLegacyTime(value);
    }

    public final static long parseRelativeTime(String arg)
    {
        // "+2h" gives now plus 7,200,000 ms and "-30m" gives now minus 1,800,000 ms; an empty
        // argument makes charAt throw.
        switch (arg.charAt(0))
        {
            case '+':
                return System.currentTimeMillis() + parseTimeUnits(arg.substring(1));

            case '-':
                return System.currentTimeMillis() - parseTimeUnits(arg.substring(1));

            default: return parse(arg);
        }
    }

    private final static TemporalAccessor parseBest(String text)
    {
        return DateTimeFormatter.ISO_DATE_TIME.parseBest(text, ZonedDateTime::from, LocalDateTime::from);
    }

    private final static ZonedDateTime withZone(TemporalAccessor dt)
    {
        if (dt instanceof ZonedDateTime)
            return (ZonedDateTime) dt;

        if (dt instanceof LocalDateTime)
            return ((LocalDateTime) dt).atZone(ZoneId.systemDefault());

        if (dt instanceof Instant)
            return ((Instant) dt).atZone(ZoneId.systemDefault());

        throw new IllegalArgumentException("not a date/time object: " + dt.getClass().getName());
    }

    private static long parseTimeUnits(String arg)
    {
        // Without a known suffix the whole text is milliseconds, so "+500" adds 500 ms; 'm' and
        // 'M' both mean minutes.
        switch (arg.charAt(arg.length() - 1))
        {
            case 'd':
            case 'D': return TimeUnit.DAYS.toMillis(parseLong(arg));

            case 'h':
            case 'H': return TimeUnit.HOURS.toMillis(parseLong(arg));

            case 'm':
            case 'M': return TimeUnit.MINUTES.toMillis(parseLong(arg));

            default: return Long.parseLong(arg);
        }
    }

    private static long parseLong(String arg)
    {
        return Long.parseLong(arg.substring(0, arg.length() - 1));
    }

    private final static TemporalAccessor parseLegacyZonedTime(String value)
    {
        int len = value.length();
        // Shorter than 17 characters is read as epoch milliseconds, e.g. "1000" is one second
        // after the epoch in the default zone.
        if (len < local_date_len)
            return Instant.ofEpochMilli(Long.parseLong(value)).atZone(ZoneId.systemDefault());

        if (len == local_date_len)
            return local_df.parse(value, LocalDateTime::from).atZone(ZoneId.systemDefault());

        return zoned_df.parse(value, ZonedDateTime::from);
    }

    private final static long parseLegacyTime(String value)
    {
        int len = value.length();
        if (len < local_date_len)
            return Long.parseLong(value);

        if (len == local_date_len)
            return Instant.from(local_df.parse(value, LocalDateTime::from).atZone(ZoneId.systemDefault())).toEpochMilli();

        return Instant.from(zoned_df.parse(value, ZonedDateTime::from)).toEpochMilli();
    }

    public static boolean isRelativeTime(String time)
    {
        if (!Strings.isEmpty(time))
            switch (time.charAt(0))
            {
                case '-':
                case '+': return true;
            }

        return false;
    }

    public static int timeZoneOffset(ZonedDateTime time)
    {
        // Minutes east of UTC, e.g. +05:30 gives 330.
        return time.getOffset().getTotalSeconds() / 60;
    }

    public static final int timeZoneOffset()
    {
        // getRawOffset leaves out daylight saving, so this is the zone's standard offset.
        return TimeZone.getDefault().getRawOffset() / (60 * 1000);
    }

    public final static String timeZoneToString(int tz)
    {
        // Zero gives null rather than "Z"; 90 gives "+01:30" and -300 gives "-05:00".
        return tz == 0 ? null : ZoneOffset.ofTotalSeconds(tz * 60).toString();
    }

    private final static int epoch = 978307200; // 2001-01-01T00:00:00 start

    public final static int seconds(long time)
    {
        // Seconds since the fixed epoch, e.g. epoch*1000+5000 gives 5; zero or negative input
        // gives 0.
        return time > 0 ? ((int) (time / 1000L - epoch)) : 0;
    }

    public final static long round(long time, int period)
    {
        // Integer division truncates toward zero: round(12345, 1000) is 12000 and round(-1500,
        // 1000) is -1000; a zero period throws ArithmeticException.
        return (time / period) * period;
    }

    public final static int compare(long date1, long date2)
    {
        return Long.compare(date1, date2);
    }

    public final static int compare(int date1, int date2)
    {
        return date1 - date2;
    }

    private final static TemporalAccessor accessor(long time)
    {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault());
    }
}
