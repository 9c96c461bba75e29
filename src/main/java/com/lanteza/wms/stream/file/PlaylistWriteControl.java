package com.lanteza.wms.stream.file;

// How far and what a media reader may write: the timecode to stop at, the video frame filter and the audio switches.
public class PlaylistWriteControl
{
	private long maxTC = 0;
	/**
	 * A mask of 7 has the low three bits set, so frame types 1 to 3 all pass.
	 */
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private boolean writeGeneratedKeyFrameSendSeekFrame = false;
	private int chunkSize = 128;

	public void reset()
	{
		// videoFilter, audioFilter and chunkSize survive reset; only these per-node values go
		// back.
		maxTC = 0;
		skipAudio = false;
		writeGeneratedKeyFrameSendSeekFrame = false;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	// tests whether the frame type of the video byte is allowed by the filter mask
	public boolean testVideoFrame(int frameType)
	{
		// Example: a byte of 0x27 gives type 2 and tests bit 1; 0x17 gives type 1 and tests bit 0.
		// A type of 0 shifts by -1, which Java takes as 31, so it passes only if bit 31 of the
		// filter is set.
		int partialFrameType = (frameType & 0x30) >> 4;
		return (videoFilter & (1 << (partialFrameType - 1))) != 0;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public boolean isWriteGeneratedKeyFrameSendSeekFrame()
	{
		return writeGeneratedKeyFrameSendSeekFrame;
	}

	public void setWriteGeneratedKeyFrameSendSeekFrame(boolean writeGeneratedKeyFrameSendSeekFrame)
	{
		this.writeGeneratedKeyFrameSendSeekFrame = writeGeneratedKeyFrameSendSeekFrame;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}
}
