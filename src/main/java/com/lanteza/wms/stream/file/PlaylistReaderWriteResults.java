/*
 * Collects the outcome of one reader pass. PlaylistCursor resets it on reset and on enterReader,
 * and the reader then adds counts and timecodes.
 */
package com.lanteza.wms.stream.file;

// What one write of a media reader sent: packet counts, first and last timecode, bytes, and whether the file ended.
public class PlaylistReaderWriteResults
{
	private boolean hitEnd = false;
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	/**
	 * -1 means no timecode has been recorded since the last reset.
	 */
	private long firstTC = -1;
	private long lastTC = -1;
	private int totalSize = 0;

	public void reset()
	{
		hitEnd = false;
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		firstTC = -1;
		lastTC = -1;
		totalSize = 0;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		// The first timecode after a reset also becomes firstTC. Example: setLastTC(100) then
		// setLastTC(140) leaves firstTC at 100 and lastTC at 140.
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
}
