package com.lanteza.util;

// hands out at most rate bytes per second to those who send
public interface IBandwidthThrottler
{
	public long getByteAllocation(long available);

	public boolean isRunning();

	public void quit();

	public double getThroughput();

	public long getRate();

	public void setRate(long rate);
}
