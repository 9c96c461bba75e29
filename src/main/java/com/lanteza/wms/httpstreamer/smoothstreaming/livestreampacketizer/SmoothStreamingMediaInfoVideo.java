/*
 * Plain mutable holder paired with the audio one: each getter returns what its setter last stored,
 * 0 or null until then. The newest fragment's instance is what SmoothStreamingFragments reports
 * for the track.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// What a Smooth Streaming manifest says of a video track.
public class SmoothStreamingMediaInfoVideo
{
	private int videoBitrate = 0;
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * Display size is kept apart from the coded width and height, so the two can differ.
	 */
	private int displayWidth = 0;
	private int displayHeight = 0;
	private String videoFourCC = null;
	private long videoTrackDuration = 0;
	/**
	 * Stored and returned as the same array object, so later changes by either side show through.
	 */
	private byte[] videoCodecPrivateData = null;

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public String getVideoFourCC()
	{
		return videoFourCC;
	}

	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}

	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}

	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}

	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}
}
