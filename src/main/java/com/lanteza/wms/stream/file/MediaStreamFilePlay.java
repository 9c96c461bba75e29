package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

// The play side of a stream that plays files: each play call adds a node to its play list, a PlaylistPlayer sends them.
public class MediaStreamFilePlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	/**
	 * The player built in init reads this same list, so nodes added by setName reach it without
	 * any copy.
	 */
	protected Playlist playlist = new Playlist();
	protected PlaylistPlayer player = null;
	/**
	 * Nothing in this class changes it, so a file play reports itself throttled unless a subclass
	 * sets it.
	 */
	protected boolean isThrottled = true;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		this.parent = stream;
		// Every method below except setName and getParent goes through player, which stays null
		// until init runs.
		this.player = new PlaylistPlayer(playlist, stream);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	// a reset of 1 or 3 starts a new play list, 0 or 2 appends to it
	public void setName(String name, String streamExt, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (playTransition == 1 || playTransition == 3)
			playlist.clear();
		playlist.add(new PlaylistNode(name, ext, queryStr, playStart, playLen, playTransition));
	}

	public void switchName(String name, String streamExt, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, streamExt, ext, queryStr, playStart, playLen, playTransition);
	}

	// the node of a play list is not stopped on its own: the player moves on at its end
	public void stopName(String name, String streamExt, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public int play(OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] status)
	{
		return player.play(parent, outputStream, audioObj, videoObj, dataObj, status);
	}

	public boolean play()
	{
		return player.play();
	}

	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	public void reset(boolean restart)
	{
		player.reset(restart);
	}

	// a file play does not follow a published stream
	public void resetNoLookup()
	{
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

	public void close()
	{
		// close does not shut the player down: it resets it with restart set, the same as
		// reset(true).
		player.reset(true);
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

	// files are not repeated from an origin
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}

	public boolean isThrottled()
	{
		return isThrottled;
	}
}
