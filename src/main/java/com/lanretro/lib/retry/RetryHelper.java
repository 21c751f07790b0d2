package com.lanretro.lib.retry;

import com.lanretro.lib.flex.FlexMap;

import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * <p>Provide {@link Builder} to construct {@link RetryHelper} to construct {@link Backoff}s for retry attempts with
 * exponential based {@link Backoff#nextPauseMillis() pause interval} and jitter.</p>
 */
public final class RetryHelper
{
	/** default for initial retry pause */
	public static final long DEFAULT_INITIAL_RETRY_PAUSE_MILLIS = 1000L;

	/** default for fast initial retry pause */
	public static final long DEFAULT_FAST_INITIAL_RETRY_PAUSE_MILLIS = 10L;

	/** default for maximum backoff */
	public static final int DEFAULT_MAX_BACKOFF = 5;

	/** default for fast maximum backoff */
	public static final int DEFAULT_FAST_MAX_BACKOFF = 10;

	/** default for jitter */
	public static final double DEFAULT_JITTER = 0.1;

	/** default for fast jitter */
	public static final double DEFAULT_FAST_JITTER = 1.0;

	/**
	 * any backoff greater than this is too long
	 * Since {@link Backoff#nextPauseMillis()} computes power-of-two of backoff using positive long,
	 * backoff anything 63 or greater could produce negative numbers and thus cause problem
	 */
	private static final int LARGEST_MAX_BACKOFF = 62;

	/**
	 * <p>Retry pause interval in milliseconds for the first retry {@link Backoff#nextPauseMillis()} call. Each subsequent {@link
	 * Backoff#nextPauseMillis()} interval will be double and adjusted by jitter.</p>
	 */
	private final long initialRetryPauseMillis;

	/**
	 * <p>Maximum number of time each {@link Backoff#nextPauseMillis()} call will be doubled.</p>
	 * <p>For instance, if maximum backoff is five, maximum pause interval will be 32 * initial pause interval
	 * (ignoring jitter).</p>
	 * <p>To avoid maximum pause interval from growing indefinitely, the maximum backoff should be set to a reasonable number.
	 * Any backoff less than 1 will not be double.</p>
	 */
	private final int maxBackoff;

	/**
	 * <p>How much to adjust computed pause interval as a percentage up to itself (e.g. 0.1 means reduce pause interval
	 * by 0.1 times itself) to avoid retries using same interval.</p>
	 */
	private final double jitter;

	/**
	 * maxBackoff has only an upper bound; zero or negative keeps every pause at the initial value,
	 * since backoff is never incremented.
	 */
	private RetryHelper(long initialRetryPauseMillis, int maxBackoff, double jitter)
	{
		if (initialRetryPauseMillis <= 0)
			throw new IllegalArgumentException(String.format(
				"initial retry pause millis %d must be greater than 0", initialRetryPauseMillis));

		// Bound on the shift count used by nextPauseMillis.
		if (maxBackoff > LARGEST_MAX_BACKOFF)
			throw new IllegalArgumentException(String.format(
				"max backoff %d is greater than maximum allowed of %d", maxBackoff, LARGEST_MAX_BACKOFF));

		// Inclusive range; 1.0 lets a pause be cut to nearly zero.
		if (jitter < 0.0 || jitter > 1.0)
			throw new IllegalArgumentException(String.format(
				"jitter must be between 0.0 and 1.0: %f", jitter));

		this.initialRetryPauseMillis = initialRetryPauseMillis;
		this.maxBackoff = maxBackoff;
		this.jitter = jitter;
	}

	/**
	 * Builder for {@link RetryHelper}.
	 */
	public static final class Builder
	{
		private Builder() { }

		/**
		 * Used unchanged when no settings method or setter is called.
		 */
		private long initialRetryPauseMillis = DEFAULT_INITIAL_RETRY_PAUSE_MILLIS;
		private int maxBackoff = DEFAULT_MAX_BACKOFF;
		private double jitter = DEFAULT_JITTER;

		/**
		 * Configure using standard settings, default to the default settings when they are not defined.
		 * This allows any number of Builder methods to be chained with this method.
		 * @param config the {@link FlexMap map} potentially containing the standard settings {@code
		 *     "retry_pause_millis"}, {@code "max_backoff"}, and {@code "retry_pause_jitter"}
		 * @return this builder
		 * @throws IllegalArgumentException if any of the parameters parsed from config map are invalid
		 * @see #standardSettings(Map) version with a raw {@link Map}
		 */
		public Builder standardSettings(FlexMap config)
		{
			Objects.requireNonNull(config, "config");
			// Overwrites all three fields, so call this before any individual setter whose value
			// must survive. The constructor still validates the result at build().
			this.initialRetryPauseMillis = config.getPositiveLong("retry_pause_millis", DEFAULT_INITIAL_RETRY_PAUSE_MILLIS);
			this.maxBackoff = config.getPositiveInteger("max_backoff", DEFAULT_MAX_BACKOFF);
			this.jitter = config.getPositiveDouble("retry_pause_jitter", DEFAULT_JITTER);
			return this;
		}

		/**
		 * @see #standardSettings(FlexMap)
		 */
		public Builder standardSettings(Map<String, Object> config)
		{
			return standardSettings(FlexMap.over(Objects.requireNonNull(config, "config")));
		}

		/**
		 * Configure using "fast" settings, default to the default settings when they are not defined.
		 * This allows any number of Builder methods to be chained with this method.
		 * @param config the {@link FlexMap map} potentially containing the fast settings {@code
		 *     "fast_retry_pause_millis"}, {@code "fast_max_backoff"}, and {@code "fast_retry_pause_jitter"}
		 * @return this builder
		 * @throws IllegalArgumentException if any of the parameters parsed from config map are invalid
		 * @see #fastSettings(Map) version with a raw {@link Map}
		 */
		public Builder fastSettings(FlexMap config)
		{
			Objects.requireNonNull(config, "config");
			// Fast defaults: 10 ms doubled up to 10 times gives at most 10240 ms, and jitter 1.0
			// can reduce any pause by up to its full amount.
			this.initialRetryPauseMillis = config.getPositiveLong("fast_retry_pause_millis", DEFAULT_FAST_INITIAL_RETRY_PAUSE_MILLIS);
			this.maxBackoff = config.getPositiveInteger("fast_max_backoff", DEFAULT_FAST_MAX_BACKOFF);
			this.jitter = config.getPositiveDouble("fast_retry_pause_jitter", DEFAULT_FAST_JITTER);
			return this;
		}

		/**
		 * @see #fastSettings(FlexMap)
		 */
		public Builder fastSettings(Map<String, Object> config)
		{
			return fastSettings(FlexMap.over(Objects.requireNonNull(config, "config")));
		}

		/**
		 * <p>Set the initial retry pause.</p>
		 * <p>Initial retry pause must be greater than 0 when building the {@link RetryHelper RetryHelper}.</p>
		 * @param retryPauseMillis new initial retry pause in milliseconds
		 * @return this builder
		 */
		public Builder retryPauseMillis(long retryPauseMillis)
		{
			// Setters do not validate; bad values surface as IllegalArgumentException from
			// build().
			this.initialRetryPauseMillis = retryPauseMillis;
			return this;
		}

		/**
		 * Set the maximum number of backoffs for this {@link RetryHelper RetryHelper}. Zero backoffs
		 * means there is no effect.
		 * @param maxBackoff maximum number of backoffs for this {@link RetryHelper RetryHelper}
		 * @return this builder
		 */
		public Builder maxBackoff(int maxBackoff)
		{
			this.maxBackoff = maxBackoff;
			return this;
		}

		/**
		 * <p>Set the jitter for this {@link RetryHelper RetryHelper}. Jitter should be between 0.0 to
		 * 1.0.</p>
		 * @param jitter how much can pause interval be adjusted
		 * @return this builder
		 */
		public Builder jitter(double jitter)
		{
			this.jitter = jitter;
			return this;
		}

		/**
		 * Build immutable {@link RetryHelper RetryHelper}.
		 * @return immutable {@link RetryHelper RetryHelper}
		 * @throws IllegalArgumentException if initial retry pause &le; 0
		 */
		public RetryHelper build()
		{
			return new RetryHelper(initialRetryPauseMillis, maxBackoff, jitter);
		}
	}

	/**
	 * Construct a {@link Builder} for a {@link RetryHelper RetryHelper}.
	 * @return a new {@link Builder} for a {@link RetryHelper RetryHelper}
	 */
	public static Builder builder()
	{
		return new Builder();
	}

	/**
	 * Backoff and provide next retry pause interval with jitter.
	 */
	public final class Backoff
	{
		/**
		 * Per-sequence state, read against the enclosing helper's settings; obtain a fresh one
		 * from newBackoff() for each retry sequence.
		 */
		private final Random rand = new Random();
		private int backoff = 0;

		private Backoff() { }

		/**
		 * <p>Return the next retry pause interval and adjust backoff and retry pause interval if backoff is less than max backoff.</p>
		 * <p>Note: can return a negative number for pause interval if the computed interval overflows.
		 * It is the caller's responsibility to handle the negative retry pause interval.</p>
		 * @return next retry pause interval
		 */
		public long nextPauseMillis()
		{
			// The shift uses the count before incrementing, so the first call returns the initial
			// pause. With 1000 ms and max 5: 1000, 2000, 4000, 8000, 16000, 32000, then 32000
			// forever.
			long multiple = 1L << backoff;

			if (backoff < maxBackoff)
				backoff++;

			if (jitter > 0.0)
			{
				// The product can overflow for a large initial pause and shift; the result is
				// returned as is.
				long pause = (initialRetryPauseMillis * multiple);
				// Subtracts a truncated random fraction in [0, jitter) of the pause. With 4000 ms
				// and 0.1 the result lies in 3601..4000.
				return pause - (long)(rand.nextDouble() * jitter * pause);
			}

			return initialRetryPauseMillis * multiple;
		}
	}

	/**
	 * Construct a {@link Backoff} with the settings of this {@link RetryHelper RetryHelper}.
	 * @return a new {@link Backoff} with the settings of this {@link RetryHelper RetryHelper}
	 */
	public Backoff newBackoff()
	{
		return new Backoff();
	}
}
