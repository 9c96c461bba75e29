package com.lanteza.wms.dvr;

/**
 * Maps packet timecodes onto the linear DVR timeline: dvrTime + (packetTime - mapped packetTime).
 * Until a packet time is mapped, the next packet asked for is anchored at the current DVR time.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	/**
	 * -1 means no packet time is mapped yet; the next getDvrTime(packetTime) call anchors it.
	 */
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	public synchronized long getDvrTime(long packetTime)
	{
		if (this.packetTime < 0)
			this.packetTime = packetTime;
		// Example: DVR 10000 anchored at packet 50000 maps packet 50400 to 10400. A packet time
		// before the anchor gives a smaller DVR time.
		return this.dvrTime + (packetTime - this.packetTime);
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}
}
