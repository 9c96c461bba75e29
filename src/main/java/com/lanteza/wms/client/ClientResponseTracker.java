package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks one response to a client as its bytes are written: total size, bytes still to write,
 * packets in flight, send and complete times, and what the players put in it to find out later
 * how far the client has got.
 */
public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * -1 means not set yet; the same holds for completeTime.
	 */
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	public synchronized long incTotalSize(int bytes)
	{
		// Both grow together, so getSent() = size - remaining. For example, three writes of 1000
		// and decRemaingSize(2500) give sent 2500 and remaining 500.
		size += bytes;
		remaining += bytes;
		return size;
	}

	public synchronized void decRemaingSize(long bytes)
	{
		remaining -= bytes;
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSent()
	{
		return size - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
