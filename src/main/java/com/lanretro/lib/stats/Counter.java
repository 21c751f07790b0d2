package com.lanretro.lib.stats;

/**
 * {@link Meter} with name.
 */
public abstract class Counter implements Meter
{
	/** the name of this counter */
	public final String name;

	/**
	 * Create a new counter.
	 * @param name the name of this counter
	 * @throws IllegalArgumentException if name is {@code null}
	 * @see #name
	 */
	public Counter(String name)
	{
		// The name is the sole identity used by hashCode, equals and toString.
		if (name == null)
			throw new IllegalArgumentException("Counter name must not be null");
		this.name = name;
	}

	/**
	 * Return the rate since last {@link #getAndReset()} given duration.
	 * @param dur the duration to divide value against to derive rate
	 * @return rate given duration
	 * @see #value()
	 */
	public int rate(int dur) { return rate(value(), dur); }

	/**
	 * Get {@link #value()} then {@link #reset()} and return the rate.
	 * @param dur the duration to divide value against to derive rate
	 * @return pair of result of {@link #value()} call before {@link #reset()} and rate given duration
	 * @see #getAndReset()
	 * @see #rate(int)
	 */
	public int[] getAndReset(int dur)
	{
		int c = getAndReset();
		// The rate uses the count captured before the reset. It is per second given dur in
		// milliseconds: 500 over 2000 gives 250, and dur <= 0 gives 0.
		return new int[] { c, rate(c, dur) };
	}

	/**
	 * Compute rate.
	 * @param count the count to divide duration against to derive rate
	 * @param dur the duration to divide count against to derive rate
	 * @return rate per second
	 * @see #rate(int)
	 */
	public static int rate(int count, int dur) { return dur > 0 ? (int)(1000L * count / dur) : 0; }

	@Override public final int hashCode() { return name.hashCode(); }

	/**
	 * Same name but a different concrete class is unequal, even though the hash matches.
	 */
	@Override public final boolean equals(Object obj)
	{
		return this == obj ||
			obj != null && getClass() == obj.getClass() && name.equals(((Counter)obj).name);
	}

	/** @return {@link #name} */
	@Override public final String toString() { return name; }
}
