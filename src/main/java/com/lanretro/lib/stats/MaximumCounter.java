package com.lanretro.lib.stats;

/**
 * {@link Counter} of maximum value.
 */
public class MaximumCounter extends Counter
{
	/**
	 * the maximum value during a measurement period
	 * @see #value()
	 * @see #getAndReset()
	 */
	protected int value = 0;

	/** @see Counter#Counter(String) */
	public MaximumCounter(String name) { super(name); }

	/**
	 * value starts at 0 and only rises, so negative samples leave it at 0.
	 */
	@Override public synchronized int value() { return value & 0x7FFFFFFF; } // .. never negative

	@Override public synchronized int getAndReset() { int rc = value; value = 0; return rc; }

	/**
	 * Deliberately empty: a maximum needs a sample, so only add counts.
	 */
	@Override public void inc() { }

	/**
	 * Holds the largest sample since the last reset.
	 */
	@Override public synchronized void add(int sample) { if (sample > value) value = sample; }

	@Override public synchronized void reset() { value = 0; }
}
