package com.lanretro.lib.stats;

/**
 * {@link HistogramCounter} with exponential buckets computed from rational precision.
 */
@SuppressWarnings("WeakerAccess")
public class ExponentialHistogramCounter extends HistogramCounter
{
	// minimum bucket size also corresponds to the maximum precision
	private static final double MIN_BUCKET_SIZE = 1.0;

	private final double x0, epsilon, log1p_epsilon, minimumBucketSize;
	private final int minimumBucketCount;

	public ExponentialHistogramCounter(String name, int max_value, double precision,
		double minimum_bucket_size)
	{
		super(name, max_value);
		// Checked only when assertions are enabled; precision must be positive.
		assert precision > 0.0;
		this.epsilon = precision;
		this.log1p_epsilon = Math.log1p(epsilon);
		this.minimumBucketSize = minimum_bucket_size;
		// With precision 0.1 and size 1: 10 linear buckets and x0 = 10, so the last linear width
		// equals 0.1 * x0 and the two regions meet evenly. With max 1000: 10 + ceil(ln 100 / ln
		// 1.1) = 10 + 49 = 59 buckets.
		this.minimumBucketCount = (int)Math.ceil(MIN_BUCKET_SIZE / epsilon);
		this.x0 = minimumBucketSize * minimumBucketCount;

		// the first 'minimumBucketCount' buckets are of minimum size, the buckets from x0 up to the
		// maximum value grow by a factor of (1 + epsilon) each
		int bucket_count = minimumBucketCount + (int)Math.ceil(Math.log(maxValue / x0) / Math.log1p(
			epsilon));
		super.allocateBuckets(bucket_count);
	}

	public ExponentialHistogramCounter(String name, int max_value, double precision)
	{
		this(name, max_value, precision, MIN_BUCKET_SIZE);
	}

	/**
	 * Example with precision 0.1: x = 25 maps to 10 + (int)(ln 2.5 / ln 1.1) = 19, whose limits
	 * are 10 * 1.1^9 to 10 * 1.1^10, about 23.6 to 25.9.
	 */
	@Override protected int getBucketForValue(int x)
	{
		// inverse of the bucket limits below, clamped to the valid bucket range
		int y = x < x0
			? (int)(x / minimumBucketSize)
			: minimumBucketCount + (int)(Math.log(x / x0) / log1p_epsilon);
		// Negative values land in bucket 0 and values beyond the last limit land in the last
		// bucket.
		return y < 0 ? 0 : y > bucketCount - 1 ? bucketCount - 1 : y;
	}

	@Override protected double getBucketLowerLimit(int bucket)
	{
		return bucket < minimumBucketCount
			? bucket * minimumBucketSize
			: x0 * Math.pow(1.0 + epsilon, bucket - minimumBucketCount);
	}

	@Override protected double getBucketUpperLimit(int bucket)
	{
		return bucket < minimumBucketCount
			? (1 + bucket) * minimumBucketSize
			: x0 * Math.pow(1.0 + epsilon, 1 + bucket - minimumBucketCount);
	}
}
