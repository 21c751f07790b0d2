/*
 * Keeps the sum of samples in the inherited counter and a sample count beside it, both changed
 * under the samples lock, so value() returns their integer mean.
 */
package com.lanretro.lib.stats;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Averaging {@link Counter}.
 */
public class AveragingCounter extends IntegerCounter
{
	protected final AtomicInteger samples = new AtomicInteger();

	/** @see Counter#Counter(String) */
	public AveragingCounter(String name)
	{
		super(name);
	}

	@Override public void add(int sample)
	{
		synchronized(samples)
		{
			super.add(sample);
			samples.incrementAndGet();
		}
	}

	@Override public int value()
	{
		synchronized(samples)
		{
			int n = samples.get();
			// Integer division truncates: samples 3 and 4 sum to 7 and give 3; with no samples the
			// divisor becomes 1, so the result is 0.
			return super.value() / (n == 0 ? 1 : n);
		}
	}

	@Override public void reset()
	{
		synchronized(samples)
		{
			samples.set(0);
			super.reset();
		}
	}

	/**
	 * Left empty, so only add() records a sample.
	 */
	@Override public void inc() { }

	@Override public int getAndReset()
	{
		synchronized(samples)
		{
			int rc = value();
			reset();
			return rc;
		}
	}
}
