package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;

/**
 * A media packet of a DVR chunk: its MP4 sample and its 90kHz timecode.
 */
public class DvrMediaPacket
{
	private SmoothStreamingMediaPacket smoothMediaPacket;
	/**
	 * -1 until setTimecode90 is called; at 90kHz one second is 90000.
	 */
	private long timecode90 = -1;

	public DvrMediaPacket(SmoothStreamingMediaPacket smoothMediaPacket)
	{
		this.smoothMediaPacket = smoothMediaPacket;
	}

	public SmoothStreamingMediaPacket getSmoothMediaPacket()
	{
		return smoothMediaPacket;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	public long getTimecode90()
	{
		return timecode90;
	}
}
