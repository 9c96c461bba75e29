package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;

// A live receiver that keeps no packets: it only counts the bytes of each packet so the stream knows when a packet is complete.
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public int getAudioMissing(int bufferSize)
	{
		// Example: a packet of 1000 bytes with 600 counted gives 400 still missing.
		return bufferSize - audioLevel;
	}

	public int getVideoMissing(int bufferSize)
	{
		return bufferSize - videoLevel;
	}

	public int getDataMissing(int bufferSize)
	{
		return bufferSize - dataLevel;
	}

	public void addAudioData(byte[] data, int offset, int size, int bufferSize, long timecode)
	{
		audioLevel += size;
		// Once a packet's bytes are all counted, the level restarts at 0. Bytes beyond the packet
		// size are not carried over. Example: 900 counted plus 200 against 1000 gives 0, not 100.
		if (audioLevel >= bufferSize)
			audioLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int size, int bufferSize, long timecode)
	{
		videoLevel += size;
		if (videoLevel >= bufferSize)
			videoLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int size, int bufferSize, long timecode)
	{
		dataLevel += size;
		if (dataLevel >= bufferSize)
			dataLevel = 0;
	}

	public void resetTimecodes()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	// nothing is kept, so there is nothing to trim
	public void trim()
	{
	}

	public void close()
	{
		// close only clears the counts; the stream reference is kept.
		resetTimecodes();
	}
}
