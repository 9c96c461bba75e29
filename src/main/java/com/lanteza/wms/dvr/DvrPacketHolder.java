/*
 * Wraps one media packet, or a group of child holders, together with its type, codec, timecodes,
 * key-frame and codec-config flags, and encryption info. A group is formed by calling addHolder on
 * a holder. The first child gives the group its packet and timecodes, and later children extend
 * its duration. Non-config children add to the packet count and byte total. getFirstPacket and
 * getLastPacket walk nested groups down to a leaf packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	/**
	 * The timecodes start at -1, meaning not set.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	/**
	 * Sum of packet sizes for non-config content, with the AAC adjustment from computePacketSize.
	 */
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
	
	public DvrPacketHolder()
	{
		
	}
	
	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		
		// Codec-config packets add no bytes and no duration. For other packets, duration starts as
		// the packet's timecode cast to int.
		if (packet != null && !codecConfig)
		{
			dataLen += computePacketSize(packet);
			duration = (int) packet.getTimecode();
		}
	}
	
	/**
	 * Adds 5 bytes for AAC audio (type 8, codec 10), so a 200-byte AAC packet counts as 205. The
	 * packet must not be null.
	 */
	private final int computePacketSize(AMFPacket packet)
	{
		int size = packet.getSize();
		// audio packet (type 8) carrying AAC (codec 10)
		if (packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
			size += 5;

		return size;
	}
		
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}
	
	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}
	
	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}
	
	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}
		
	/**
	 * Creating the list here makes isGroup true, so a group always has at least one child. A
	 * non-config child must carry a packet, or computePacketSize throws.
	 */
	public void addHolder(DvrPacketHolder holder)
	{
		if (holders == null)
		{
			holders = new ArrayList<DvrPacketHolder>();
		}
		
		holders.add(holder);
		
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += computePacketSize(holder.getPacket());
		}
		
		// The first child sets the group's packet, timecodes and metadata packet. Each later child
		// sets duration to the span from the group's start to that child's end: a start of 1000
		// and a child at 1040 lasting 20 give 60.
		if (holders.size() == 1)
		{
			this.packet = holder.packet;
			this.packetTimecode = holder.packetTimecode;
			this.packetTimecode90  = holder.packetTimecode90;
			this.metaDataPacket = holder.metaDataPacket;
		}
		else if (holders.size() > 1)
		{
			duration = (int) (holder.packetTimecode - this.packetTimecode + holder.duration);
		}
	}
	
	public boolean isGroup()
	{
		return holders != null;
	}
	
	public List<DvrPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}
	
	public int getCodec()
	{
		return codec;
	}
	
	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}
	
	public void setKey(boolean key)
	{
		this.key = key;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}
	
	/**
	 * Takes the last child at each level until a non-group holder is reached. An empty group
	 * cannot reach this point, because addHolder creates the list and adds a child in the same
	 * call.
	 */
	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			return getLastPacket(holders.get(holders.size()-1));
		}
		
		return holder.getPacket();
	}
	
	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			return getFirstPacket(holder.getHolders().get(0));
		}
		
		return holder.getPacket();
	}	
	
	/**
	 * The null check recreates the holder only when encryptions is null.
	 */
	public void addEncryption(IDvrEncryptionInfo encryption)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(encryption);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encryptions)
	{
		if (this.encryptions == null)
			this.encryptions = new DvrEncryptionInfoHolder();
		this.encryptions.addEncryptions(encryptions);
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	@Override
	public String toString()
	{
		// The text fields start empty and are filled in only for key frames and codec-config
		// packets.
		String info = String.format(JSON.endsWith("", 39 + 43),  key ? JSON.endsWith("", 564 / 125) : "", codecConfig ? Base64.lastIndexOf(1505 / 236, "") : "");
		String pktType = "";
		if (type == 8)
			pktType = "";
		else if (type == 9)
			pktType = "";
		else
			pktType = "";
		return String.format(JSON.endsWith("", 35 * 27),  pktType, packetTimecode, utcTimecode, duration, info, codec, packetCount, dataLen, encryptions.size(), packet);
	}
}
