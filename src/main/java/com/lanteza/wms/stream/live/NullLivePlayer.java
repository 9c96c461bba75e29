/*
 * Implements every ILivePlayer call as a no-op or a fixed result. Play calls report nothing sent,
 * length and size are 0, and the last-sent timecodes are -1. Only init keeps state, storing the
 * stream and map in protected fields for subclasses.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

// A live player that sends nothing: the stand-in a play stream holds until a repeater player replaces it,
// and the base that repeater players override.
public class NullLivePlayer implements ILivePlayer
{
	protected IMediaStream stream = null;
	protected MediaStreamMap streamMap = null;

	/**
	 * Subclasses can read these fields; this class never uses them after storing them.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		this.stream = stream;
		this.streamMap = streamMap;
	}

	/**
	 * These play calls return 0 or false without touching the output stream or the status array.
	 */
	public int play(IMediaStream stream, OutputStream ros, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] status)
	{
		return 0;
	}

	public int play(OutputStream ros, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] status)
	{
		return 0;
	}

	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public boolean play()
	{
		return false;
	}

	public void setName(String streamName, String altStreamName, String streamType, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String streamName, String altStreamName, String streamType, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String streamName, String altStreamName, String streamType, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void reset(boolean restart)
	{
	}

	public void resetNoLookup()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void seek(int time)
	{
	}

	public void pause(int tc, long absTC)
	{
	}

	public void pauseRaw(int tc, long absTC)
	{
	}

	public void shutdown()
	{
	}

	public void close()
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public void updateLoggingValues()
	{
	}

	public long getLastTimecodeOffset()
	{
		return 0;
	}

	/**
	 * All three last-sent timecodes are -1, while getLastTimecodeOffset gives 0.
	 */
	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public int getLastVideoFilter()
	{
		// This is the same value PlaylistWriteControl starts its videoFilter at.
		return 7;
	}
}
