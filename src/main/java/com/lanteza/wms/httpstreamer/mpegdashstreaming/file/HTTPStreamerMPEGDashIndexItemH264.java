package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

// A DASH segment of an H.264 file: beside its times, the first and last video sample it holds.
public class HTTPStreamerMPEGDashIndexItemH264 extends HTTPStreamerMPEGDashIndexItemBase
{
	/**
	 * Sample numbers, not timecodes; both stay 0 until set.
	 */
	private long startVideoSample = 0;
	private long lastVideoSample = 0;

	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}
}
