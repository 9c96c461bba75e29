/*
 * Forwards the play, name, seek, pause and lifecycle calls unchanged to the ILivePlayer in player,
 * so that behavior lives in the player. init must come first: it stores the parent stream and
 * stream map and passes both to the player's own init.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

// The play side of a live stream: it hands each call to its live player, which a subclass sets before init.
public abstract class MediaStreamLivePlayAbstract implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	/**
	 * This must be non-null before init, or init throws NullPointerException at the player.init
	 * call.
	 */
	protected ILivePlayer player = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parent = stream;
		this.streams = streams;
		player.init(stream, streams);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	/**
	 * The two int play overloads, and the two boolean ones, differ only in whether a stream
	 * argument is handed to the player.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] status)
	{
		return player.play(stream, outputStream, audioObj, videoObj, dataObj, status);
	}

	public int play(OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] status)
	{
		return player.play(outputStream, audioObj, videoObj, dataObj, status);
	}

	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	public boolean play()
	{
		return player.play();
	}

	/**
	 * Arguments pass by position, so streamExt arrives as the player's altStreamName and ext as
	 * its streamType; switchName and stopName pass them the same way.
	 */
	public void setName(String name, String streamExt, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.setName(name, streamExt, ext, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String name, String streamExt, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, streamExt, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String streamExt, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.stopName(name, streamExt, ext, queryStr, playStart, playLen, playTransition);
	}

	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	public void reset(boolean restart)
	{
		player.reset(restart);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void seek(int time)
	{
		player.seek(time);
	}

	/**
	 * isPause and location arrive in the player's tc and absTC parameters; pauseRaw passes them
	 * the same way.
	 */
	public void pause(int isPause, long location)
	{
		player.pause(isPause, location);
	}

	public void pauseRaw(int isPause, long location)
	{
		player.pauseRaw(isPause, location);
	}

	public void shutdown()
	{
		player.shutdown();
	}

	/**
	 * Closing goes to the player's close, and the parent and stream map references stay set.
	 */
	public void close()
	{
		player.close();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	// the parent stream already holds the names; a plain live play has no repeater player to choose
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}
}
