/*
 * Stores one play list entry. startTC and stopTC start at -1 and are filled in through their
 * setters, and getDuration uses them only once both are valid.
 */
package com.lanteza.wms.stream.file;

// One item of a play list: a file name with its play start, play length and the times that resolve them.
public class PlaylistNode
{
	private String name = null;
	private String streamExt = null;
	private String queryStr = "";
	private double playStart = 0;
	/**
	 * These are the defaults for a node from the no-argument constructor, which also leaves name
	 * and streamExt null.
	 */
	private double playLen = -1;
	private int playReset = 1;
	private long startTC = -1;
	private long stopTC = -1;
	private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
	}

	public PlaylistNode(String name, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		this.name = name;
		this.streamExt = streamExt;
		// A null query string becomes empty, so getQueryStr never returns null.
		this.queryStr = queryStr == null ? "" : queryStr;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playReset = playReset;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public boolean isStartTCValid()
	{
		return startTC >= 0;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		return stopTC >= 0;
	}

	// the length of the node once both ends are known, else 0
	public long getDuration()
	{
		// Example: startTC 2000 and stopTC 5000 give 3000; if either is still negative the result
		// is 0.
		return isStartTCValid() && isStopTCValid() ? stopTC - startTC : 0;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
