/*
 * Holds one media segment: its payload fragments, together with its chunk number, start timecode,
 * duration, type, timescale and creation time.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.Date;

public class MPEGDashDashChunk 
{
	
	private PacketFragmentList fragments = new PacketFragmentList();
	private long chunkIndex = -1;
	private long timecode = 0;
	private long duration = 0;
	private int chunkType = 0;
	/**
	 * Defaults to 1000; changing it does not rescale the stored timecode or duration.
	 */
	private long timescale = 1000;
	/**
	 * Set when the object is built; no method changes it.
	 */
	private Date creationDate = new Date();
	
	public MPEGDashDashChunk(int chunkType, long chunkIndex)
	{
		this.chunkType = chunkType;
		this.chunkIndex = chunkIndex;
	}
	
	/**
	 * Leaves chunkIndex at -1 and chunkType at 0 until their setters are called.
	 */
	public MPEGDashDashChunk()
	{	
	}

	/**
	 * Returns the field itself, so callers add payload straight to this chunk's list.
	 */
	public PacketFragmentList getFragments() {
		return fragments;
	}

	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getChunkType() {
		return chunkType;
	}

	public void setChunkType(int chunkType) {
		this.chunkType = chunkType;
	}

	public long getTimescale() {
		return timescale;
	}

	public void setTimescale(long timescale) {
		this.timescale = timescale;
	}

	public long getChunkIndex() {
		return chunkIndex;
	}

	public void setChunkIndex(long chunkIndex) {
		this.chunkIndex = chunkIndex;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}
	
}
