/*
 * Caps takeOne at a fixed number of calls per one-second window. When no tokens remain, refill
 * sleeps until the window ends and then restores the full count.
 */
package com.lanretro.lib.util;

public final class TokenBucket
{
    private final int capacity;

    private int available;

    private long nextRefill;


    public TokenBucket(int rate)
    {
        this.capacity   = rate;
        this.available  = rate;
        this.nextRefill = System.currentTimeMillis() + 1000;
    }

    public final boolean takeOne() throws InterruptedException
    {
        while (!tryTakeOne())
            refill();

        return true;
    }

    private boolean tryTakeOne()
    {
        if (available > 0)
        {
            --available;
            return true;
        }

        return false;
    }

    private void refill() throws InterruptedException
    {
        long now = System.currentTimeMillis();
        while (now < nextRefill)
        {
            Thread.sleep(nextRefill - now);
            now = System.currentTimeMillis();
        }

        // Tokens left unspent carry over, since refill runs only once they are gone. With rate 5,
        // the sixth call waits until one second after construction.
        available  = capacity;
        nextRefill = now + 1000;
    }
}
