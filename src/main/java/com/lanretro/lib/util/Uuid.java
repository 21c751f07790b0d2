package com.lanretro.lib.util;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

// uuid time based on 100ns intervals
public final class Uuid
{
    public final static long TimeBased     = 0x1000L;             // UUID TIME-based

    public final static long Variant2      = 0x8000000000000000L; // UUID variant bits

    private final static long NUM_100NS_INTERVALS_SINCE_UUID_EPOCH
            = 0x1b21dd213814000L; // UUID 100ns intervals between the UUID epoch and the Unix epoch

    public Uuid(String data)
    {
        this.uuid = UUID.fromString(data);
    }

    public Uuid(int db, int seq, long time)
    {
        this.uuid = create(db, seq, time);
    }

    public static long getTime(UUID uuid)
    {
        // timestamp() throws UnsupportedOperationException for a UUID that is not version 1.
        return (uuid.timestamp() - NUM_100NS_INTERVALS_SINCE_UUID_EPOCH) / 10000L; // 100ns intervals to milliseconds
    }

    public final long getTime()
    {
        return getTime(uuid);
    }

    public final int getClockSeq()
    {
        return uuid.clockSequence();
    }

    public final int getMachineId()
    {
        return (int) (uuid.node());
    }

    @Override
    public final boolean equals(Object obj)
    {
        return obj instanceof Uuid && uuid.equals(((Uuid) obj).uuid);
    }

    @Override
    public final String toString()
    {
        return uuid.toString();
    }

    @Override
    public int hashCode()
    {
        return uuid.hashCode();
    }

    private final UUID uuid;

    public static String makeObjectId(long time)
    {
        return create(time).toString();
    }

    private final static AtomicInteger counter = new AtomicInteger();

    public static UUID create()
    {
        return create(System.currentTimeMillis());
    }

    public static UUID create(long time)
    {
        // Masking keeps the counter non-negative, so widening it to long does not sign-extend over
        // the sequence bits.
        return create(counter.incrementAndGet() & 0x7FFFFFFF, (int) System.nanoTime(), time);

    }

    public static UUID create(int node, int seq, long time)
    {
        // Only the low 14 bits of seq survive the shift into the top of the low word; the variant
        // takes the two bits above them.
        return create(((long) seq << 48) | node, time);
    }

    private static UUID create(long lsb, long time)
    {
        // Converts milliseconds to 100 ns units since the UUID epoch, e.g. 1 ms after the Unix
        // epoch adds 10,000 to the offset.
        time = time * 10000L + NUM_100NS_INTERVALS_SINCE_UUID_EPOCH;
        long time_low = time & 0xFFFFFFFFL;
        long time_mid = time & 0xFFFF00000000L;
        long time_hi  = time & 0xFFF000000000000L;

        // Reorders the 60-bit count into version-1 layout: the low 32 bits first, then the middle
        // 16, then the version nibble and the top 12.
        return new UUID((time_low << 32) | (time_mid >> 16) | TimeBased | (time_hi >> 48), (lsb & 0x3FFFFFFFFFFFFFFFL) | Variant2);
    }
}
