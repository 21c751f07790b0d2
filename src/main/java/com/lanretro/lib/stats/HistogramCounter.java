package com.lanretro.lib.stats;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>Abstract {@link Counter} using histogram to compute statistics.</p>
 * <p>Aggregate function values are computed at two levels - first at a higher level for each bucket in a
 * histogram (i.e. has a single average value per bucket irrespective of internal distribution within the
 * bucket itself); second, the per bucket values are aggregated over all buckets.</p>
 * <p>Bucket size and count are inversely related to each other. Since bucket count must be fixed, values
 * accumulate in the outermost bucket (bucket number N-1) if the maximum value gets exceeded.</p>
 */
public abstract class HistogramCounter extends Counter
{
	/**
	 * bucketCount and dataCount are set only by allocateBuckets; every other method assumes a
	 * subclass constructor has called it.
	 */
	protected int bucketCount;
	protected final int maxValue;
	private AtomicInteger[] dataCount;

	/**
	 * Keyed by metric name, so a later metric with the same name replaces the earlier one.
	 */
	protected final Map<String, Metric> metrics = new HashMap<>();

	/**
	 * Create a new {@link HistogramCounter}.
	 * @param name name of counter
	 * @param max_value the maximum value represented by {@link HistogramCounter}
	 */
	public HistogramCounter(String name, int max_value)
	{
		super(name);
		this.maxValue = max_value;
	}

	/**
	 * <p>Allocate buckets.</p>
	 * <p>Child classes must call this method in order to define size of the data buckets. The bucket count
	 * should be based on maximum value and precision.</p>
	 * @param bucket_count the number of buckets to allocate
	 */
	public void allocateBuckets(int bucket_count)
	{
		// Calling again discards all recorded counts.
		this.bucketCount = bucket_count;
		this.dataCount = new AtomicInteger [bucketCount];
		for (int i = 0; i < bucketCount; i++)
			dataCount[i] = new AtomicInteger(0);
	}

	/**
	 * Register a {@link Metric} with this {@link HistogramCounter}.
	 * @param metric {@link Metric} to compute on this {@link HistogramCounter}
	 */
	public void addMetric(Metric metric)
	{
		metrics.put(metric.name, metric);
	}

	/**
	 * Register a nullary {@link Metric} with this {@link HistogramCounter}.
	 * @param function the {@link Metric.Function} representing the method to compute
	 * @see #addMetric(Metric.Function, int)
	 */
	public void addMetric(Metric.Function function)
	{
		addMetric(function, 0);
	}

	/**
	 * Register a {@link Metric} with this {@link HistogramCounter}.
	 * @param function the {@link Metric.Function} representing the method to compute
	 * @param argument the argument to {@link Metric}, e.g. the percentile
	 */
	public void addMetric(Metric.Function function, int argument)
	{
		addMetric(new Metric(function, argument));
	}

	/**
	 * Return the sum of all items in buckets and essentially representing the size of the histogram.
	 * @return the total number of observations
	 */
	@Override public int value()
	{
		// Buckets are read one at a time with no lock, so adds racing with this call may or may
		// not be included.
		return Arrays.stream(dataCount).mapToInt(AtomicInteger::get).sum();
	}

	/**
	 * Reset all buckets.
	 */
	@Override public void reset()
	{
		Arrays.stream(dataCount).forEach(x -> x.set(0));
	}

	/**
	 * Reset all buckets.
	 * @return the total number of observations just before the reset.
	 */
	@Override public int getAndReset()
	{
		// Each bucket is swapped to zero separately, so an add landing in an already cleared
		// bucket is kept for the next period rather than lost.
		return Arrays.stream(dataCount).mapToInt(x -> x.getAndSet(0)).sum();
	}

	/**
	 * Deliberately empty: a histogram needs a value to place, so only add records.
	 */
	@Override public void inc() { }

	/**
	 * Add a data value to a bucket.
	 * @param x the value to add to the bucket directly
	 */
	@Override public void add(int x)
	{
		// getBucketForValue must return a value in [0, bucketCount) or the array access throws.
		int bucket = getBucketForValue(x);
		dataCount[bucket].incrementAndGet();
	}

	/**
	 * Compute the cumulative {@link #dataCount} at each index of the given array, i.e all buckets from
	 * {@code 0 <= j <= i} will be summed and stored in {@code arr[i]}.
	 * @param cumulativeCountArray the array receiving the cumulative counts of the {@link #dataCount} buckets.
	 */
	private void computeCumulativeCount(int[] cumulativeCountArray)
	{
		// The last entry is the total. Counts [2, 0, 3] give [2, 2, 5]. All metrics work on this
		// snapshot so they agree with each other.
		cumulativeCountArray[0] = dataCount[0].get();
		for (int i = 1; i < bucketCount; i++)
			cumulativeCountArray[i] = dataCount[i].get() + cumulativeCountArray[i - 1];
	}

	/**
	 * Compute the cumulative {@link #dataCount} and reset individual data count values at each index of the
	 * given array, i.e all buckets from {@code 0 <= j <= i} will be summed and stored in {@code arr[i]}.
	 * @param cumulativeCount the array receiving the cumulative counts of the {@link #dataCount} buckets.
	 */
	private void computeCumulativeCountAndReset(int[] cumulativeCount)
	{
		// Same as above, but each bucket is drained while it is read, so a snapshot and its reset
		// happen bucket by bucket.
		cumulativeCount[0] = dataCount[0].getAndSet(0);
		for (int i = 1; i < bucketCount; i++)
			cumulativeCount[i] = dataCount[i].getAndSet(0) + cumulativeCount[i - 1];
	}

	/**
	 * Return the value of a {@link Metric} given cumulativeCount.
	 * @param metric to dispatch
	 * @param cumulativeCount used with statistical functions to compute the {@link Metric}
	 */
	private int getMetric(Metric metric, int[] cumulativeCount)
	{
		switch (metric.function)
		{
			case COUNT:
				return count(cumulativeCount);
			case SUM:
				// The double sum is truncated to int.
				return (int)sum(cumulativeCount);
			case AVERAGE:
				return average(cumulativeCount);
			case MAXIMUM:
				return maximum(cumulativeCount);
			case MINIMUM:
				return minimum(cumulativeCount);
			case PERCENTILE:
				// The argument must already be within 0 to 100; only computePercentile clamps it.
				return percentile(metric.argument, cumulativeCount);
		}
		return 0;
	}

	/**
	 * <p>Each sub class {@link HistogramCounter} maintains its own rule on where to stores each observation.
	 * These rules can range from uniform linear buckets to exponentially growing buckets.</p>
	 *
	 * @param x the data value
	 * @return bucket number [0..bucketCount) where data value would be stored
	 */
	protected abstract int getBucketForValue(int x);

	/**
	 * <p>Return the lower limit for the bucket.</p>
	 * <p>Child classes must override this method and precompute the lower limits for the buckets or define
	 * a function that maps the bucket number to the lower limit.</p>
	 * @param bucket the bucket whose lower limit is desired
	 * @return lower limit to the bucket
	 */
	protected abstract double getBucketLowerLimit(int bucket);

	/**
	 * <p>Return the upper limit for the bucket.</p>
	 * <p>Child classes must override this method and precompute the upper limits for the buckets or define
	 * a function that maps the bucket number to the upper limit.</p>
	 * @param bucket the bucket whose upper limit is desired
	 * @return upper limit to the bucket
	 */
	protected abstract double getBucketUpperLimit(int bucket);

	/**
	 * Given a data point index, return the bucket containing this data point. Data point index represents
	 * an imaginary ordering of all the data points based on their actual values. The data point index is
	 * within the range [1, total data count]. And, this method is called - for example - when finding the
	 * 95th percentile given the index of the data point representing the 95th percentile, e.g. assuming the
	 * total data count is 1000, the data point index will be 950 in order to compute the 95th percentile.
	 * @param index the data point index
	 * @param cumulativeCountArray the array containing the cumulative counts of the {@link #dataCount}
	 *     buckets.
	 * @return bucket number that contains the data point irrespective of the actual metric value.
	 */
	private int getBucketForIndex(int index, int[] cumulativeCountArray)
	{
		int total = cumulativeCountArray[bucketCount - 1];
		assert index > 0 && index <= total;
		// The cumulative count array has bucket count values, each representing the cumulative number
		// of data points from bucket 0 to i. If the result of binarySearch (bucket) is less than
		// zero, then the array does not contain the index, and the insertion point is the first
		// bucket whose cumulative count is greater than the index.
		int bucket;
		// Counts are non-decreasing, so binarySearch applies; with duplicates it may return any of
		// the equal entries, hence the walk back below.
		if ((bucket = Arrays.binarySearch(cumulativeCountArray, index)) < 0)
			bucket = - (bucket + 1);
		// In the case of equals values, e.g. a histogram with 5 buckets and cumulative array as
		// -> [ 7 13 18 18 20 ] and index = 18, what we really want is bucket 2 instead of bucket 3.
		for (; bucket > 0 && cumulativeCountArray[bucket] == cumulativeCountArray[bucket - 1]; bucket--);
		return bucket;
	}

	/**
	 * Return the minimum for data value bucket.
	 * @param bucket the bucket for which the minimum is desired
	 * @return minimum for bucket
	 */
	private int getBucketMinimumValue(int bucket)
	{
		assert bucket >= 0 && bucket < bucketCount;
		// get the beginning of the bucket and make sure it is at least zero
		double lower;
		// Ceil gives the smallest integer inside the bucket: a lower limit of 23.6 gives 24.
		if ((lower = getBucketLowerLimit(bucket)) < 0.0)
			lower = 0.0;
		return (int)Math.ceil(lower);
	}

	/**
	 * Return maximum for data value bucket.
	 * @param bucket the bucket for which maximum is desired
	 * @return maximum for bucket
	 */
	private int getBucketMaximumValue(int bucket)
	{
		assert bucket >= 0 && bucket < bucketCount;
		// get the end of the bucket and make sure it is at most maximum value
		double upper;
		// Upper limits are exclusive, so an integral limit belongs to the next bucket. With width
		// 10, bucket 0 has maximum 9; a limit of 25.9 gives 25. Clamping makes the last bucket end
		// at maxValue - 1.
		if ((upper = getBucketUpperLimit(bucket)) > maxValue)
			upper = maxValue;
		int max = (int)upper;
		return upper == max ? max - 1 : max;
	}

	/**
	 * Return average value for the data values that map to the current bucket.
	 * @param bucket the bucket for which the average is desired
	 * @return average for bucket
	 */
	private double getBucketAverageValue(int bucket)
	{
		assert bucket >= 0 && bucket < bucketCount;
		// since it is unknown what the distribution of data within each bucket is, the next best thing
		// we can do is assume that the values with a bucket are uniformly distributed between the bucket
		// minimum and maximum
		int minValue = getBucketMinimumValue(bucket);
		int maxValue = getBucketMaximumValue(bucket);
		assert minValue <= maxValue;
		// Integer midpoint: bucket 0 of width 10 gives 4.5.
		return 0.5 * (minValue + maxValue);
	}

	/**
	 * Return the total number of data points in one bucket.
	 * @param bucket the bucket for which the data count is desired
	 * @param cumulativeCount used with statistical functions to compute the {@link Metric}
	 * @return data count in bucket
	 */
	private int getBucketDataCount(int bucket, int[] cumulativeCount)
	{
		assert bucket >= 0 && bucket < bucketCount;
		return bucket > 0 ? cumulativeCount[bucket] - cumulativeCount[bucket - 1] : cumulativeCount[0];
	}

	/**
	 * Return the minimum value of all the data points that have been added to the class.
	 * @param cumulativeCount used with statistical functions to compute the {@link Metric}
	 * @return return minimum all data points added to this object
	 */
	private int minimum(int[] cumulativeCount)
	{
		// fall back on zero if there is no aggregate statistic to return
		if (cumulativeCount[bucketCount - 1] == 0)
			return 0;
		// the minimum is approximated by the minimum of the lowest non-empty bucket
		int bucket;
		// Terminates because the total was checked to be non-zero above.
		for (bucket = 0; cumulativeCount[bucket] == 0; bucket++);
		return getBucketMinimumValue(bucket);
	}

	/**
	 * Return the minimum value of all the data points that have been added to the {@link HistogramCounter}.
	 * @return return minimum of all data points added to this {@link HistogramCounter}
	 * @see #minimum(int[])
	 */
	public int computeMinimum()
	{
		int[] cumulativeCount = new int [bucketCount];
		computeCumulativeCount(cumulativeCount);
		return minimum(cumulativeCount);
	}

	/**
	 * Return the maximum value of all the data points that have been added to the class.
	 * @param cumulativeCount used with statistical functions to compute the {@link Metric}
	 * @return return maximum all data points added to this object
	 */
	private int maximum(int[] cumulativeCount)
	{
		// fall back on zero if there is no aggregate statistic to return
		if (cumulativeCount[bucketCount - 1] == 0)
			return 0;
		// the maximum is approximated by the maximum of the highest non-empty bucket
		int bucket;
		// Steps down past buckets that add nothing; stops at bucket 0 at the latest.
		for (bucket = bucketCount - 1; bucket > 0 && cumulativeCount[bucket] == cumulativeCount[
			bucket - 1]; bucket--);
		return getBucketMaximumValue(bucket);
	}

	/**
	 * Return the maximum value of all the data points that have been added to the {@link HistogramCounter}.
	 * @return return maximum of all data points added to this {@link HistogramCounter}
	 * @see #maximum(int[])
	 */
	public int computeMaximum()
	{
		int[] cumulativeCount = new int [bucketCount];
		computeCumulativeCount(cumulativeCount);
		return maximum(cumulativeCount);
	}

	/**
	 * Compute and return the average value of all the data points that have been added to the
	 * {@link HistogramCounter}.
	 * @return return average of all data points added to this {@link HistogramCounter}
	 */
	public int computeAverage()
	{
		int[] cumulativeCount = new int [bucketCount];
		computeCumulativeCount(cumulativeCount);
		return average(cumulativeCount);
	}

	private int average(int[] cumulativeCount)
	{
		// fall back on zero if there is no aggregate statistic to return
		int totalCount;
		if ((totalCount = cumulativeCount[bucketCount - 1]) == 0)
			return 0;
		// Rounds the approximate mean half up; callers get 0 for an empty histogram.
		return (int)Math.round(sum(cumulativeCount) / totalCount);
	}

	/**
	 * Compute and return the sum of all the data points that have been added to the {@link HistogramCounter}.
	 * @return return sum of all data points added to this {@link HistogramCounter}
	 * @see #sum(int[])
	 */
	public int computeSum()
	{
		int[] cumulativeCount = new int [bucketCount];
		computeCumulativeCount(cumulativeCount);
		return (int)sum(cumulativeCount);
	}

	/**
	 * Compute and return the sum of all the data points contained in all buckets.
	 * @param cumulativeCount used with statistical functions to compute the {@link Metric}
	 * @return approximate sum of all data points
	 */
	private double sum(int[] cumulativeCount)
	{
		// every data point is approximated by the average value of its bucket
		double sum = 0.0;
		// Every value in a bucket counts as the bucket midpoint, so the sum is exact only for
		// symmetric spreads within buckets.
		for (int bucket = 0; bucket < bucketCount; bucket++)
			sum += (getBucketAverageValue(bucket) * getBucketDataCount(bucket, cumulativeCount));
		return sum;
	}

	/**
	 * Compute and return the total number of data points that have been added to the
	 * {@link HistogramCounter}.
	 * @return return total count of all data points added to this {@link HistogramCounter}
	 */
	public int computeCount()
	{
		int[] cumulativeCount = new int [bucketCount];
		computeCumulativeCount(cumulativeCount);
		return cumulativeCount[bucketCount - 1];
	}

	private int count(int[] cumulativeCount)
	{
		return cumulativeCount[bucketCount - 1];
	}

	/**
	 * Return percentile value for all data points that have been added to this {@link HistogramCounter}.
	 * @param p requested percentile in the range 0 to 100
	 * @return percentile for all values added to this {@link HistogramCounter}
	 */
	public int computePercentile(double p)
	{
		int[] cumulativeCount = new int [bucketCount];
		computeCumulativeCount(cumulativeCount);
		// Clamps p so the range assert in percentile holds.
		return percentile(Math.min(100.0, Math.max(0.0, p)), cumulativeCount);
	}

	/**
	 * Return percentile value for all data points that have been added to this {@link HistogramCounter}.
	 * @param p requested percentile in the range 0 to 100
	 * @param cumulativeCount used with statistical functions to compute the {@link Metric}
	 * @return percentile for all values added to this {@link HistogramCounter}
	 */
	private int percentile(double p, int[] cumulativeCount)
	{
		assert p >= 0.0 && p <= 100.0;
		// fall back on zero if there is no aggregate statistic to return
		int totalCount;
		if ((totalCount = cumulativeCount[bucketCount - 1]) == 0)
			return 0;
		int minValue = minimum(cumulativeCount);
		int maxValue = maximum(cumulativeCount);
		// 1-based rank plus 0.5 for rounding. Total 1000 and p 95 give 950.5, so k = 950 and f =
		// 0.5. p 0 gives k = 0 and p 100 gives k = total.
		double index = (p * 0.01 * totalCount) + 0.5;

		// handle boundary cases when percentile is 0th or 100th
		int k;
		if ((k = (int)index) == 0)
			return minValue;
		if (k == totalCount)
			return maxValue;

		// find the smallest bucket with cumulative count not less than the required index
		int bucket = getBucketForIndex(k, cumulativeCount);
		int count = bucket > 0 ? cumulativeCount[bucket] - cumulativeCount[bucket - 1] : cumulativeCount
			[0];

		// the data points of this bucket are all approximated by the bucket average value; near the
		// bucket boundaries the result is interpolated towards the minimum, the maximum or the next
		// non-empty bucket average value
		double value = getBucketAverageValue(bucket);

		// range of data point indices [ix1, ix2] held by the current bucket
		int ix0 = bucket > 0 ? cumulativeCount[bucket - 1] : 0;
		// Ranks before this bucket are ix0, so its own ranks run from ix1 to ix2.
		int ix1 = ix0 + 1;
		int ix2 = ix0 + count;
		assert k >= ix1 && k <= ix2;

		// next non-empty bucket, or the maximum value if there is none
		int bucket2;
		for (bucket2 = bucket + 1; bucket2 < bucketCount && cumulativeCount[bucket2]
			== cumulativeCount[bucket2 - 1]; bucket2++);
		double value2 = bucket2 < bucketCount ? getBucketAverageValue(bucket2) : maxValue;

		// compute the fractional index, i.e. some fraction between index and (index + 1)
		double f = index - k;

		// boundary cases interpolate between neighboring values
		if (k >= ix1 && k == ix2 - 1 && ix2 == totalCount)
			return (int)Math.round(value + f * (maxValue - value));
		// Last rank of the bucket: interpolate toward the next non-empty bucket's midpoint, or the
		// maximum if there is none.
		if (k == ix2)
			return (int)Math.round(value + f * (value2 - value));
		// First rank overall: interpolate up from the minimum.
		if (k == 1 && ix1 == 1)
			return (int)Math.round(minValue + f * (value - minValue));

		// otherwise the bucket average value
		return (int)Math.round(value);
	}
}
