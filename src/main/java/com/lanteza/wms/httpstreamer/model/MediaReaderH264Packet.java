/*
 * Wraps an AMF packet read from an H.264 source together with an alternate timecode, a codec, a
 * data offset, a codec-config flag and sample numbers. The packet type and the main timecode are
 * read from the wrapped packet on each call rather than stored.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;

public class MediaReaderH264Packet
{
	private AMFPacket packet = null;
	private long timecodeAlt = 0;
	private int codec = -1;
	private int dataOffset = 0;
	private boolean codecConfig = false;
	private long sample = -1;
	private long sampleDesc = -1;

	public MediaReaderH264Packet()
	{
	}

	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, int codec, int dataOffset, boolean codecConfig)
	{
		this.packet = packet;
		this.timecodeAlt = timecodeAlt;
		this.codec = codec;
		this.dataOffset = dataOffset;
		this.codecConfig = codecConfig;
	}

	/**
	 * This constructor always clears codecConfig and records the sample and sample-description
	 * numbers, which the other constructors leave at -1.
	 */
	public MediaReaderH264Packet(AMFPacket packet, long timecodeAlt, int codec, int dataOffset, long sample, long sampleDesc)
	{
		this(packet, timecodeAlt, codec, dataOffset, false);
		this.sample = sample;
		this.sampleDesc = sampleDesc;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacket(AMFPacket packet)
	{
		this.packet = packet;
	}

	/**
	 * Needs a packet to be set, because the no-argument constructor leaves it null.
	 */
	public int getPacketType()
	{
		return packet.getType();
	}

	public long getTimecode()
	{
		// Returns the wrapped packet's absolute timecode, which is separate from timecodeAlt.
		return packet.getAbsTimecode();
	}

	public long getTimecodeAlt()
	{
		return timecodeAlt;
	}

	public void setTimecodeAlt(long timecodeAlt)
	{
		this.timecodeAlt = timecodeAlt;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getDataOffset()
	{
		return dataOffset;
	}

	public void setDataOffset(int dataOffset)
	{
		this.dataOffset = dataOffset;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public long getSample()
	{
		return sample;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}
}
