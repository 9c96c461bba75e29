/*
 * Abstract base that holds one chunk's start and stop timecodes, position, encryption info and
 * creation date through plain accessors with no checks.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;

import java.util.Date;

public abstract class HTTPStreamerMPEGDashIndexItemBase implements IHTTPStreamerMPEGDashIndexItem
{
	/**
	 * The by-time lookups in HTTPStreamerMPEGDashIndexItem match this exactly against a target
	 * converted to milliseconds.
	 */
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * Read there as a 1-based chunk number; values below 1 are rejected, so the default 0 is never
	 * served.
	 */
	private int index = 0;
	/**
	 * Left null, the chunk is filled without an encryptor.
	 */
	private MPEGDashEncInfo encInfo = null;
	private Date creationDate = null;
	
	public long getStartTimecode() {
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode) {
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode() {
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode) {
		this.stopTimecode = stopTimecode;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	/**
	 * Associates encryption info with index item
	 * @param encInfo Encryption info
	 */
	public void setEncInfo(MPEGDashEncInfo encInfo) 
	{
		this.encInfo = encInfo;
	}
	
	/**
	 * @return Encryption info
	 */
	public MPEGDashEncInfo getEncInfo() 
	{
		return encInfo;
	}

	public void setCreationDate(Date date)
	{
		creationDate = date;
	}
	
	public Date getCreationDate()
	{
		return creationDate;
	}
}
