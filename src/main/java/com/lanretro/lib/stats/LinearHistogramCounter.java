package com.lanretro.lib.stats;

/**
 * {@link HistogramCounter} with linear buckets.
 * <p>This counter is suitable for case where the observation range is almost known beforehand. Linear buckets
 * preserves precision throughout the known range as well. However, if the maximum value is not known its best
 * not to use this counter.</p>
 */
public class LinearHistogramCounter extends HistogramCounter
{
	private final double bucketSize;

	/**
	 * Create a new {@link LinearHistogramCounter}.
	 * @param name name of counter
	 * @param max_value the maximum value represented by the {@link LinearHistogramCounter}
	 * @param bucket_count the number of buckets to allocate
	 */
	public LinearHistogramCounter(String name, int max_value, int bucket_count)
	{
		super(name, max_value);
		// Count is clamped to 1..max_value so each bucket is at least one unit wide: max 100 with
		// 1000 requested gives 100 buckets.
		super.allocateBuckets(Math.max(1, Math.min(bucket_count, max_value)));
		// Uses the clamped count, not the requested one.
		this.bucketSize = (double)max_value / bucketCount;
	}

	@Override protected int getBucketForValue(int x)
	{
		int y = (int)(x / bucketSize);
		// With max 100 and 10 buckets, 57 goes to bucket 5; negatives go to 0, and 100 and above
		// go to bucket 9.
		return y <= 0 ? 0 : y >= bucketCount ? bucketCount - 1 : y;
	}

	@Override protected double getBucketLowerLimit(int bucket) { return bucketSize * bucket; }

	@Override protected double getBucketUpperLimit(int bucket) { return bucketSize * (bucket + 1); }
}
