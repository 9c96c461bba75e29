/*
 * Plain mutable holder with no checks: each getter returns what its setter last stored, 0 or null
 * until then. SmoothStreamingFragment and SmoothStreamingPendingFragment each hold one, and
 * SmoothStreamingFragments reports the newest fragment's as the track's.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// What a Smooth Streaming manifest says of an audio track.
public class SmoothStreamingMediaInfoAudio
{
	private int audioBitrate = 0;
	private int audioSamplingRate = 0;
	private int audioChannels = 0;
	private int audioBitsPerSample = 0;
	private int audioPacketSize = 0;
	/**
	 * String fields stay null until set, while numbers start at 0, so a 0 can mean either unset or
	 * zero.
	 */
	private String audioFourCC = null;
	private String audioTag = null;
	private long audioTrackDuration = 0;
	/**
	 * The array is stored and returned as the same object, so later changes by either side show
	 * through.
	 */
	private byte[] audioWaveFormatEx = null;

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}
}
