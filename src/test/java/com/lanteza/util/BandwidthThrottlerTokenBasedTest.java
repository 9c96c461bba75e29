/*
 * Checks the token bucket throttler: a full bucket caps one allocation, refills stay within the
 * set rate over a timed loop, and rate 0 passes everything through.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BandwidthThrottlerTokenBasedTest
{
	@Test
	public void handsOutNoMoreThanTheBucketHoldsAndRefillsAtTheRate() throws Exception
	{
		BandwidthThrottlerTokenBased throttler = new BandwidthThrottlerTokenBased();
		throttler.setRate(100000);
		throttler.setMaxBucketSize(5000);
		throttler.setFillFrequency(10);
		throttler.start();
		// Gives the fill thread time to fill the 5000 byte bucket.
		Thread.sleep(50);

		assertEquals(5000, throttler.getByteAllocation(8000));
		// Called straight after the first, the emptied bucket has nothing left.
		assertEquals(0, throttler.getByteAllocation(8000));

		// the first call starts the measuring window
		assertEquals(0.0, throttler.getThroughput(), 0.0);
		long got = 0;
		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < 300)
		{
			got += throttler.getByteAllocation(1000);
			Thread.sleep(5);
		}
		long elapsed = System.currentTimeMillis() - start;
		// The upper bound is the rate over the elapsed time plus 20 ms of slack. After 300 ms that
		// is 100000 × 320 / 1000 = 32000 bytes.
		assertTrue("refilled " + got, got > 0 && got <= 100000 * (elapsed + 20) / 1000);
		assertTrue("throughput " + throttler.getThroughput(), throttler.getThroughput() > 10000);

		throttler.quit();
		// Waits up to 1 second for the thread to stop before checking isRunning.
		throttler.join(1000);
		assertFalse(throttler.isRunning());
	}

	@Test
	public void rateZeroDoesNotThrottle()
	{
		BandwidthThrottlerTokenBased throttler = new BandwidthThrottlerTokenBased();
		// A new throttler has no rate set and hands back the full request.
		assertEquals(123456, throttler.getByteAllocation(123456));
	}
}
