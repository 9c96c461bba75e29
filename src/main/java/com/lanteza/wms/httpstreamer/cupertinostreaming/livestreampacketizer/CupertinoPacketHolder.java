package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;

import java.util.List;

public class CupertinoPacketHolder extends LiveStreamPacketizerPacketHolder
{
	/**
	 * Leaves every field at the superclass defaults.
	 */
	public CupertinoPacketHolder()
	{
	}

	// a media packet read from a file: its type, codec, key and config flags are read from the packet
	// when the chunker takes it, since the packet data may be filled after this holder is made
	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		super(packet, packet.getType(), -1, false, packet.getAbsTimecode(), timecode90);
	}

	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		super(packet, type, codec, codecConfig, timecode, timecode90);
	}

	/**
	 * The superclass list is cast unchecked, so it must hold only CupertinoPacketHolder objects or
	 * reading an element throws ClassCastException.
	 */
	public List<CupertinoPacketHolder> getHolders()
	{
		return (List<CupertinoPacketHolder>)(List)holders;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	/**
	 * The chunker adds its TS offset through this in place, so a holder already shifted once must
	 * not be filled again.
	 */
	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setType(int type)
	{
		this.type = type;
	}
}
