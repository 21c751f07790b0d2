package com.lanretro.lib.stats;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link Counter} with lock-free integer.
 */
public class IntegerCounter extends Counter
{
	/**
	 * the current cumulative value of this counter
	 * @see #value()
	 */
	protected final AtomicInteger value = new AtomicInteger();

	// long because value could overflow thus rolling over
	private transient long total;

	/** @see Counter#Counter(String) */
	public IntegerCounter(String name) { super(name); }

	@Override public int value() { return value.intValue(); }

	@Override public final long total() { return total; }

	@Override public int getAndReset()
	{
		int current = value.getAndSet(0);
		long acc = total + current;
		// Only getAndReset feeds total. If the long sum ever goes non-positive, it restarts from
		// the drained value; reset clears it outright.
		total = acc > 0 ? acc : current; // protect against overflow of the long
		return current;
	}

	/**
	 * On int overflow the count restarts at 0 rather than going negative.
	 */
	@Override public void inc() { value.getAndUpdate(n -> { int next = n + 1; return next > 0 ? next : 0; }); }

	@Override public void add(int delta)
	{
		// The result floors at 0: value 3 after add(-5) is 0.
		value.getAndUpdate(n -> { int next = n + delta; return next > 0 ? next : 0; });
	}

	@Override public void reset() { value.set(0); total = 0; }
}
