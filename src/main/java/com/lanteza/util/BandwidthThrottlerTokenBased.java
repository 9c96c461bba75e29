package com.lanteza.util;

/**
 * Token-bucket-based bandwidth control. Extends Thread 
 */
public class BandwidthThrottlerTokenBased extends Thread implements IBandwidthThrottler
{
    /** 
     * Maximum allowable rate, if > 0. If == 0, throttling is not performed.
     */
    private long rate = 0;

    /** 
     * Maximum size of the bucket, > 0
     */
    private long maxBucketSize = 0;

    /** 
     * Bucket recharge interval in milliseconds, > 0
     */
    private int fillFrequency = 100;

    /** 
     * Current bucket size
     */
    private long bucketSize = 0;

    /** 
     * Running total of bytes that were imparted to subscribers
     */
    private long bytesAllocated = 0;

    private Object lock = new Object();

    /**
     * flag checked by the worker thread to check whether or not it should exit
     */
    private boolean quitRequested = false;

    /**
     * flag flagged by the worker thread when it is exiting
     */
    private boolean running = true;

    /** 
     * Duration in milliseconds over which rate statistics are measured
     */
    private long measureWindow = 2000;

    /**
     * Rate measurement state, one entry per measured index
     */
    private long[] windowStartBytes = new long[1];
    private long[] checkpointBytes = new long[1];
    private long[] windowStartTimes = {-1};
    private long[] checkpointTimes = {-1};

    private boolean enabled = false;

    public BandwidthThrottlerTokenBased()
    {
    }

    /**
     * Attempts to allocate bytes from the bucket
     * 
     * @param available The number of bytes to allocate
     * @return The number of bytes allocated
     */
    public long getByteAllocation(long available)
    {
        long allocated = available;

        synchronized (lock)
        {
            if (rate > 0)
            {
                // can't allocate more than the bucket size
                if (allocated > bucketSize)
                    allocated = bucketSize;

                bucketSize -= allocated;
                bytesAllocated += allocated;
            }
        }

        return allocated;
    }

    /**
     * @see com.lanteza.util.IBandwidthThrottler#isRunning()
     */
    public synchronized boolean isRunning()
    {
        return running;
    }

    /**
     * Asynchronously halts the worker thread. Subscribers should check IBandwidthThrottler.isRunning()
     */
    public synchronized void quit()
    {
        quitRequested = true;
    }

    /**
     * Adds tokens to the bucket
     * @param sleepTime Elapsed time since last recharge
     */
    private final void refillBucket(long sleepTime)
    {
        synchronized (lock)
        {
            // the throttler has been disabled
            if (rate <= 0)
                return;

            // increase the bucket size
            bucketSize += (rate * sleepTime) / 1000;

            // keep the bucket within limits
            if (bucketSize > maxBucketSize)
                bucketSize = maxBucketSize;
        }
    }

    /**
     * Thread worker method. Manages the state of the bucket and checks for termination
     */
    @Override
    public void run()
    {
        long prevTime, currTime;
        prevTime = -1;

        bucketSize = maxBucketSize;

        while (true)
        {
            // recharge the bucket according to the elapsed time since the last recharge
            try
            {
                currTime = System.currentTimeMillis();
                if (prevTime != -1)
                    refillBucket(currTime - prevTime);

                prevTime = currTime;
            }
            catch (Exception e)
            {
            }

            // wait until the next recharge
            try
            {
                Thread.sleep(fillFrequency);
            }
            catch (Exception e)
            {
            }

            // exit when requested by setting the quitRequested flag
            synchronized (this)
            {
                if (quitRequested)
                {
                    running = false;
                    break;
                }
            }
        }
    }

    /**
     * Computes the allocation rate in bytes per second for the given measurement index
     * 
     * @param index Measurement index
     * @param bytes Running total of allocated bytes
     * @return Rate in bytes per second
     */
    private final long computeRate(int index, long bytes)
    {
        long rate = 0;
        long now = System.currentTimeMillis();

        if (windowStartTimes[index] == -1)
        {
            // use the current time to start a new rate if a reference time hasn't been set
            windowStartTimes[index] = now;
            windowStartBytes[index] = bytes;
        }
        else
        {
            // calculate the current rate
            long elapsed = now - windowStartTimes[index];
            if (elapsed > 0)
                rate = Math.round(((bytes - windowStartBytes[index]) * 1000.0) / elapsed);

            // measure how long the stream has been running
            if (checkpointTimes[index] == -1)
            {
                // checkpoint a new time and byte count if enough time has elapsed
                if (now - windowStartTimes[index] > measureWindow)
                {
                    checkpointTimes[index] = now;
                    checkpointBytes[index] = bytes;
                }
            }
            else
            {
                // replace old start time data with checkpoint data after running a bit
                if (now - checkpointTimes[index] > measureWindow)
                {
                    windowStartTimes[index] = checkpointTimes[index];
                    windowStartBytes[index] = checkpointBytes[index];
                    checkpointTimes[index] = -1;
                    checkpointBytes[index] = 0;
                }
            }
        }
        return rate;
    }

    /**
     * @see com.lanteza.util.IBandwidthThrottler#getThroughput()
     */
    public double getThroughput()
    {
        long iThroughput = 0;
        synchronized (lock)
        {
        	iThroughput = computeRate(0, this.bytesAllocated);
        }
        return (double)iThroughput;
    }

    /**
     * Get the allocation rate
     * @return Bucket rate in bytes per second
     */
    public long getRate()
    {
        return rate;
    }

    /**
     * Set the allocation rate
     * @param rate Rate in bytes per second to set the bucket rate
     */
    public void setRate(long rate)
    {
        this.rate = rate;
    }

    /**
     * Get maximum bucket size in bytes
     * @return Maximum size in bytes
     */
    public long getMaxBucketSize()
    {
        return maxBucketSize;
    }

    /**
     * Set maximum bucket size
     * @param max Maximum bucket size in bytes
     */
    public void setMaxBucketSize(long max)
    {
        this.maxBucketSize = max;
    }

    /**
     * Accesses the current bucket size
     * @return Current bucket contents in bytes
     */
    public long getBucketSize()
    {
        return bucketSize;
    }

    /**
     * Accesses the current rate at which tokens are added to the bucket
     * @return Bucket recharge frequency in miliseconds. e.g. 100 = 10 recharges per second
     */
    public int getFillFrequency()
    {
        return fillFrequency;
    }

    /**
     * Sets the rate at which tokens are added to the bucket
     * @param fillFrequency Bucket recharge frequency in miliseconds. e.g. 100 = 10 recharges per second
     */
    public void setFillFrequency(int fillFrequency)
    {
        this.fillFrequency = fillFrequency;
    }
}
