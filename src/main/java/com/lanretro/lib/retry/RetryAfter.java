package com.lanretro.lib.retry;

import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Strings;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Parse the {@code Retry-After} header per RFC&nbsp;7231.
 */
public final class RetryAfter
{
	private static final Logger logger = LoggerFactory.getLogger(RetryAfter.class);
	private static final String RETRY_AFTER = "Retry-After";

	private RetryAfter() { }

	/**
	 * Digits only, so a leading sign never takes this branch and falls through to the date formats
	 * instead.
	 */
	private static final Pattern NUMERIC_PATTERN = Pattern.compile("^\\d+$");

	/**
	 * Two optional sections: the first reads RFC 1123 dates with an abbreviated day name, and the
	 * second reads RFC 850 dates with a full day name and two-digit year. Day and month names
	 * follow the default locale of ofPattern.
	 */
	private static final DateTimeFormatter RFC_1123_850_DATE_TIME = DateTimeFormatter.ofPattern(
		"[EEE, [ ]d MMM yyyy HH:mm:ss zzz]" + "[EEEE, [ ]d-MMM-yy HH:mm:ss zzz]");

	private static final DateTimeFormatter ASCTIME_DATE_TIME = DateTimeFormatter.ofPattern(
		"EEE MMM [ ]d HH:mm:ss yyyy");

	private static final ZoneId GMT = ZoneId.of("GMT");
	private static final long INVALID = -1;

	/**
	 * Whole seconds from now. A date 90 s ahead gives 90000; a date in the past is invalid; a date
	 * equal to now gives 0.
	 */
	private static long toPauseMillis(ZonedDateTime zdt)
	{
		long diffSeconds = zdt.toEpochSecond() - (System.currentTimeMillis() / 1000L);
		if (diffSeconds < 0)
		{
			if (logger.isDebugEnabled())
				logger.debug("{} is in the past: {}", RETRY_AFTER, zdt);
			return INVALID;
		}
		return diffSeconds * 1000L;
	}

	/**
	 * Parse a {@code Retry-After} header and return the number of milliseconds to pause. The header can be either
	 * delta-seconds, RFC 1123 or RFC 850 date, or asctime date. The asctime format is not supported if the
	 * environment's default locale is not likely English, since asctime format has English day of week and month.
	 * @param retryAfter the Retry-After header value
	 * @return the parsed pause in milliseconds, or {@code -1} if the header could not be parsed
	 */
	public static long parseAsPauseMillis(String retryAfter)
	{
		if (retryAfter == null || retryAfter.isEmpty())
			return INVALID;

		// delta-seconds: a digit string beyond int range fails parseInt and is reported as
		// invalid, not clamped.
		if (NUMERIC_PATTERN.matcher(retryAfter).matches())
		{
			int deltaSeconds;

			try
			{
				deltaSeconds = Integer.parseInt(retryAfter);
				if (deltaSeconds < 0)
				{
					if (logger.isDebugEnabled())
						logger.debug("{} is negative: {}", RETRY_AFTER, deltaSeconds);
					return INVALID;
				}
			}
			catch (NumberFormatException e)
			{
				logger.warn("Failed to parse {} header as delta-seconds: {}",
					RETRY_AFTER, Strings.doubleQuote(retryAfter), e);
				return INVALID;
			}
			// Widen before multiplying so 2147483647 s gives 2147483647000 ms instead of wrapping.
			return (long)deltaSeconds * 1000L;
		}

		// Formats are tried in order; each failure is logged at debug and falls through to the
		// next.
		try
		{
			ZonedDateTime zdt = ZonedDateTime.parse(retryAfter, RFC_1123_850_DATE_TIME);
			return toPauseMillis(zdt);
		}
		catch (DateTimeParseException e)
		{
			if (logger.isDebugEnabled())
				logger.debug("Failed to parse {} header as RFC 1123 or RFC 850 date: {} - {}",
					RETRY_AFTER, Strings.doubleQuote(retryAfter), Exceptions.details(e));
		}

		try
		{
			// asctime carries no zone, so it is parsed as local time and then pinned to GMT.
			LocalDateTime ldt = LocalDateTime.parse(retryAfter, ASCTIME_DATE_TIME);
			ZonedDateTime zdt = ZonedDateTime.of(ldt, GMT); // HTTP dates are always GMT
			return toPauseMillis(zdt);
		}
		catch (DateTimeParseException e)
		{
			if (logger.isDebugEnabled())
				logger.debug("Failed to parse {} header as asctime date: {} - {}",
					RETRY_AFTER, Strings.doubleQuote(retryAfter), Exceptions.details(e));
		}

		if (logger.isInfoEnabled())
			logger.info("Bad {} header: {}", RETRY_AFTER, Strings.doubleQuote(retryAfter));
		return INVALID;
	}
}
