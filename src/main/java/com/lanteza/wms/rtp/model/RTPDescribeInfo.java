/*
 * Holds four values with getters and setters; an SDP string that starts empty, and a type id,
 * timescale and channel count that start at zero.
 */
package com.lanteza.wms.rtp.model;

// what a packetizer adds to the SDP of a track
public class RTPDescribeInfo
{
	/**
	 * Starts empty rather than null, so it can be concatenated or printed without a check.
	 */
	private String sdpStr = "";
	private int sdpTypeId = 0;
	private int timescale = 0;
	private int channels = 0;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
