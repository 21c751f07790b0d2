package com.lanretro.lib.stats;

/**
 * Interface representing methods to accumulate and report values.
 * @see Counter
 * @see Statistics
 */
public interface Meter
{
	/**
	 * Return the value of this meter. The value is the current cumulative count, or maximum, or etc.
	 * @return the value of this meter
	 * @see #total()
	 */
	public int value();

	/**
	 * Return the total accumulated value of this meter. By default, this is {@code 0}. This method should be
	 * overridden by derived classes when the value could overflow (and it is not cleared when reported) to
	 * result in significant loss of data.
	 * It is up to the {@link Reporter} to use {@link #total()} in place of {@link #value()} if they want
	 * to guarantee accuracy of value in presence of rollovers if some value is sampled not fast enough.
	 * @return the accumulated value of this meter
	 */
	public default long total() { return 0; }

	/** Reset this meter by clearing the accumulated values. */
	public void reset();

	/**
	 * Return {@link #value()} and then {@link #reset()} this meter.
	 * @return the value of this meter before {@link #reset()}
	 */
	public int getAndReset();

	/**
	 * Increment the count by one.
	 * This method should be overridden if the overhead associated with method call from {@link #add(int)}
	 * is significant when aggregated over the number of counts. For instance, this method can be
	 * implemented by defaulting to {@code add(1)} and recording the number of calls. At the end of each
	 * sampling interval, the value can be computed and the counter reset to zero.
	 * <br><br>
	 * Since the implementation details depend on the particular counter details, it is up to the actual
	 * counter implementation to provide implementation of this method as needed.
	 */
	public void inc();

	/**
	 * Add new sample.
	 * @param sample the new sample
	 */
	public void add(int sample);
}
