/*
 * Builds one holder from an AMF packet with its type, codec, timecodes and data length. A group
 * instead fills holders through addHolder: it takes its start timecodes from the first holder
 * added, sums the data lengths, and measures its duration from that start to the last added
 * holder's timecode.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

// a packet handed to a live packetizer's chunk writer, or a group of audio packets (addHolder)
public class LiveStreamPacketizerPacketHolder
{
	protected AMFPacket packet = null;
	protected int type = 0;
	/**
	 * A codec of -1 stays in place on a holder built with the no-argument constructor.
	 */
	protected int codec = -1;
	protected boolean codecConfig = false;
	protected long timecode = 0;
	protected long timecode90 = 0;
	protected long duration = 0;
	protected boolean key = false;
	protected int dataLen = 0;
	protected IMediaCodecInfo codecInfo = null;
	/**
	 * Stays empty for a single-packet holder.
	 */
	protected List<LiveStreamPacketizerPacketHolder> holders = new ArrayList<LiveStreamPacketizerPacketHolder>();

	public LiveStreamPacketizerPacketHolder()
	{
	}

	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		// Codec config packets count no data length, so they never add to a group's dataLen.
		if (packet != null && !codecConfig)
			this.dataLen = packet.getSize();
	}

	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		// With holders at timecodes 1000, 1023 and 1046, the group's timecode is 1000 and its
		// duration 46. After the first add the duration is 0.
		if (holders.size() == 0)
		{
			timecode = holder.timecode;
			timecode90 = holder.timecode90;
		}
		holders.add(holder);
		dataLen += holder.dataLen;
		duration = holder.timecode - timecode;
	}

	public int getPacketCount()
	{
		// Counts only grouped holders, so a single-packet holder reports 0.
		return holders.size();
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	/**
	 * Audio and video codec info share one field, so the last setter call wins.
	 */
	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
