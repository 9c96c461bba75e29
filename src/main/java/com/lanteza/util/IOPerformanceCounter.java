/*
 * Keeps running totals under the object's lock, so updates and reads from several threads see
 * whole values. clone and addDifference let a caller take snapshots and fold the growth between
 * two of them into another counter. The four rate getters share one sampling step that recomputes
 * all of its rates together, at most once a second.
 */
package com.lanteza.util;

// counts the messages and bytes that go in and out (and are lost) and works out their rates per second
public class IOPerformanceCounter
{
	private long messagesInCount = 0;
	private long messagesInBytes = 0;
	private long messagesOutCount = 0;
	private long messagesOutBytes = 0;
	private long messagesLossCount = 0;
	private long messagesLossBytes = 0;
	private long fileInBytes = 0;

	/**
	 * Start of the current rate window; rateBase holds in count, in bytes, out count and out bytes
	 * at that moment, and rates holds the last per-second values in the same order.
	 */
	private long rateTime = System.currentTimeMillis();
	private long[] rateBase = new long[4];
	private double[] rates = new double[4];

	public synchronized IOPerformanceCounter clone()
	{
		// Only the totals are copied; the copy starts its own rate window with zero rates.
		IOPerformanceCounter ret = new IOPerformanceCounter();
		ret.messagesInCount = messagesInCount;
		ret.messagesInBytes = messagesInBytes;
		ret.messagesOutCount = messagesOutCount;
		ret.messagesOutBytes = messagesOutBytes;
		ret.messagesLossCount = messagesLossCount;
		ret.messagesLossBytes = messagesLossBytes;
		ret.fileInBytes = fileInBytes;
		return ret;
	}

	// adds what current counted more than last (last null: all that current counted)
	public synchronized void addDifference(IOPerformanceCounter current, IOPerformanceCounter last)
	{
		// A new counter is all zeros, so a null last adds current's totals in full; with current
		// in count 150 and last 100, 50 is added.
		IOPerformanceCounter base = last == null ? new IOPerformanceCounter() : last;
		messagesInCount += current.messagesInCount - base.messagesInCount;
		messagesInBytes += current.messagesInBytes - base.messagesInBytes;
		messagesOutCount += current.messagesOutCount - base.messagesOutCount;
		messagesOutBytes += current.messagesOutBytes - base.messagesOutBytes;
		messagesLossCount += current.messagesLossCount - base.messagesLossCount;
		messagesLossBytes += current.messagesLossBytes - base.messagesLossBytes;
		fileInBytes += current.fileInBytes - base.fileInBytes;
	}

	public long incrementMessagesIn(long bytes)
	{
		// Counts one message per call.
		return incrementMessagesIn(bytes, 1);
	}

	public synchronized long incrementMessagesIn(long bytes, long count)
	{
		// Returns the new byte total, not the count.
		messagesInCount += count;
		return messagesInBytes += bytes;
	}

	public long incrementMessagesOut(long bytes)
	{
		return incrementMessagesOut(bytes, 1);
	}

	public synchronized long incrementMessagesOut(long bytes, long count)
	{
		messagesOutCount += count;
		return messagesOutBytes += bytes;
	}

	public synchronized long incrementMessagesLoss(long bytes, long count)
	{
		messagesLossCount += count;
		return messagesLossBytes += bytes;
	}

	public synchronized long incrementFileIn(long bytes)
	{
		return fileInBytes += bytes;
	}

	public synchronized long getMessagesInCount()
	{
		return messagesInCount;
	}

	public synchronized long getMessagesInBytes()
	{
		return messagesInBytes;
	}

	public synchronized long getMessagesOutCount()
	{
		return messagesOutCount;
	}

	public synchronized long getMessagesOutBytes()
	{
		return messagesOutBytes;
	}

	public synchronized long getMessagesLossCount()
	{
		return messagesLossCount;
	}

	public synchronized long getMessagesLossBytes()
	{
		return messagesLossBytes;
	}

	public synchronized long getFileInBytes()
	{
		return fileInBytes;
	}

	// rates per second over the time since they were last worked out, at most once a second
	private synchronized double getRate(int index)
	{
		long now = System.currentTimeMillis();
		// Until a full second has passed, calls return the previous rates, so every rate is 0
		// during the first second after construction.
		if (now - rateTime >= 1000)
		{
			// Loss and file counts get no rate.
			long[] values = {messagesInCount, messagesInBytes, messagesOutCount, messagesOutBytes};
			for (int i = 0; i < values.length; i++)
			{
				// With out bytes going from 10000 to 40000 over 1500 ms, this gives 30000 * 1000 /
				// 1500 = 20000 bytes per second.
				rates[i] = (values[i] - rateBase[i]) * 1000.0 / (now - rateTime);
				rateBase[i] = values[i];
			}
			rateTime = now;
		}
		return rates[index];
	}

	public long getMessagesInCountRate()
	{
		// Rounded to the nearest whole message per second.
		return Math.round(getRate(0));
	}

	public double getMessagesInBytesRate()
	{
		return getRate(1);
	}

	public long getMessagesOutCountRate()
	{
		return Math.round(getRate(2));
	}

	public double getMessagesOutBytesRate()
	{
		return getRate(3);
	}
}
