/*
 * Carries the options of one parse: a client id, an index buffer size, an index reader, and
 * whether audio and video tracks are read. It also holds two counters that the parse advances.
 * Nothing here checks the values it is given.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

// the settings of one parse of an MP4 file and the count of the index tables that read through the index reader
public class QTParseContext
{
	/**
	 * Stays -1 until a client id is set.
	 */
	private int clientId = -1;
	private int indexBufferSize = 0;
	private IRandomAccessReader indexFilePtr = null;
	/**
	 * Only ever goes up, since no decrement exists here, so it counts the incIndexRefCount calls.
	 */
	private int indexRefCount = 0;
	/**
	 * Both audio and video tracks are parsed unless a setter turns one off.
	 */
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private int trackIndex = 0;

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	public int getAndIncTrackIndex()
	{
		// Post-increment returns the index from before the step: the first call gives 0, the next
		// 1, and so on.
		return trackIndex++;
	}
}
