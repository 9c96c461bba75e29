/*
 * Records a place in the media as a sample number on each of three tracks. Each setter changes one
 * track only, and isValid tells whether any track has a position.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

// the audio, video and data sample numbers of a position in an MP4 file; -1 means unset
public class H264StreamPosition implements IMediaReaderStreamPosition
{
	private long audioSample = -1;
	private long videoSample = -1;
	private long dataSample = -1;

	public H264StreamPosition()
	{
	}

	/**
	 * The arguments come in the order audio, video, data, which differs from the video, audio,
	 * data order of H264CursorPosition's constructor.
	 */
	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	public boolean isValid()
	{
		// True when at least one track is 0 or more. A default position, with all three at -1, is
		// invalid, but (-1, 5, -1) is valid because its video sample is set.
		return audioSample >= 0 || videoSample >= 0 || dataSample >= 0;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public void setAudioSample(long audioSample)
	{
		this.audioSample = audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public void setVideoSample(long videoSample)
	{
		this.videoSample = videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	public void setDataSample(long dataSample)
	{
		this.dataSample = dataSample;
	}
}
