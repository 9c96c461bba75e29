/*
 * Pairs an AMF packet with a UTC time. Every AMFPacket method shown forwards to the wrapped
 * packet, so the packet's state lives there and only the UTC value is held here. Extending
 * AMFPacket lets the pair go wherever a packet is expected.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket
{

	private AMFPacket	packet;
	/**
	 * This value is kept apart from the wrapped packet's timecodes and is never derived from them.
	 */
	private long		utc;

	public DvrAMFPacket(AMFPacket packet, long utc)
	{
		this.packet = packet;
		this.utc = utc;
	}

	/**
	 * The clone wraps a clone of the inner packet rather than sharing it, and keeps the same UTC
	 * value.
	 */
	public AMFPacket clone()
	{
		return new DvrAMFPacket(packet.clone(), utc);
	}

	public long getUtcTime()
	{
		return utc;
	}

	public void setUtcTime(long utc)
	{
		this.utc = utc;
	}

	/**
	 * Returns the inner packet itself, so changes made through it show through this wrapper.
	 */
	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getSize()
	{
		return packet.getSize();
	}

	public void setSize(int size)
	{
		packet.setSize(size);
	}

	public void truncatePacket(int size)
	{
		packet.truncatePacket(size);
	}

	public int getMissing()
	{
		return packet.getMissing();
	}

	public void setDataBuffer(ByteBuffer dataBuff)
	{
		packet.setDataBuffer(dataBuff);
	}

	public void setDataBuffer(byte[] data)
	{
		packet.setDataBuffer(data);
	}

	public int addData(byte[] data, int movedOff, int dataRemaining)
	{
		return packet.addData(data, movedOff, dataRemaining);
	}

	public int getType()
	{
		return packet.getType();
	}

	public void setType(int type)
	{
		packet.setType(type);
	}

	public int getSrc()
	{
		return packet.getSrc();
	}

	public void setSrc(int src)
	{
		packet.setSrc(src);
	}

	public long getTimecode()
	{
		return packet.getTimecode();
	}

	public void setTimecodes(long tc, long absTC)
	{
		packet.setTimecodes(tc, absTC);
	}

	public void setTimecode(long tc)
	{
		packet.setTimecode(tc);
	}

	public long getAbsTimecode()
	{
		return packet.getAbsTimecode();
	}

	public void setAbsTimecode(long absTC)
	{
		packet.setAbsTimecode(absTC);
	}

	public long getSeq()
	{
		return packet.getSeq();
	}

	public void setSeq(long seq)
	{
		packet.setSeq(seq);
	}

	public boolean isAudio()
	{
		return packet.isAudio();
	}

	public boolean isVideo()
	{
		return packet.isVideo();
	}

	public ByteBuffer getDataBuffer()
	{
		return packet.getDataBuffer();
	}

	public byte[] getData()
	{
		return packet.getData();
	}

	public int getFirstByte()
	{
		return packet.getFirstByte();
	}

	public int getSecondByte()
	{
		return packet.getSecondByte();
	}

	public int addDataEx(byte[] data, int movedOff, int dataRemaining, int moduleId)
	{
		return packet.addDataEx(data, movedOff, dataRemaining, moduleId);
	}

	public String toString()
	{
		// Formats size, type, source, sequence, absolute timecode, timecode and UTC, in that
		// order, with a fixed format string.
		return String.format(JSON.endsWith("", 11 - 7), packet.getSize(), packet.getType(), packet.getSrc(), packet.getSeq(), packet.getAbsTimecode(),
				packet.getTimecode(), utc);
	}

}
