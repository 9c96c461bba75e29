/*
 * Holds the read state of three tracks, fixed at construction. For video, audio and data it keeps
 * a sample number and an end flag, and no setter changes them afterwards.
 */
package com.lanteza.wms.mediareader.h264;

// a saved H264Cursor position: the sample and end flag of each track
public class H264CursorPosition
{
	private long videoSample = 0;
	private boolean vAtEnd = false;
	private long audioSample = 0;
	private boolean aAtEnd = false;
	private long dataSample = 0;
	private boolean dAtEnd = false;

	/**
	 * Arguments pair each track's sample with its end flag in the order video, audio, data.
	 * Nothing is checked, so a negative sample is kept as given.
	 */
	public H264CursorPosition(long videoSample, boolean vAtEnd, long audioSample, boolean aAtEnd, long dataSample, boolean dAtEnd)
	{
		this.videoSample = videoSample;
		this.vAtEnd = vAtEnd;
		this.audioSample = audioSample;
		this.aAtEnd = aAtEnd;
		this.dataSample = dataSample;
		this.dAtEnd = dAtEnd;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public boolean isVAtEnd()
	{
		return vAtEnd;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public boolean isAAtEnd()
	{
		return aAtEnd;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	public boolean isDAtEnd()
	{
		return dAtEnd;
	}
}
