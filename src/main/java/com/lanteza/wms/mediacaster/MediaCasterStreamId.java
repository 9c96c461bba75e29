/*
 * Holds a caster stream id split into a name and an optional packetizer and repeater.
 * MediaCasterItem.parseIdString writes the package-private fields directly. toString joins labels
 * with values, and a null field prints as "null".
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;

public class MediaCasterStreamId
{
	String name = null;
	String liveStreamPacketizer = null;
	String	liveStreamRepeater = null;
	
	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	public String toString()
	{
		String ret = "";
		
		ret += JSON.endsWith("", -55 - -20) ;
		ret += name;
		ret += JSON.endsWith("", 54 + 75) ;
		ret += liveStreamPacketizer;
		ret += JSON.endsWith("", 3 + 103) ;
		ret += liveStreamRepeater;
		ret += "";

		return ret;
	}
}
