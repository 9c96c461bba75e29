/*
 * Holds one time-map point and converts it to and from a compact byte form: a version byte, three
 * 8-byte longs, then a 2-byte name length followed by the name bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;

/**
 * Maps a packet timecode (and its UTC time) to the linear DVR time at which a contiguous run of packets starts.
 */
public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	public long utcTimecode = 0;
	/**
	 * Optional; null means no name and is written as a zero name length.
	 */
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	/**
	 * Must match what serialize writes: 1 version byte, 24 bytes for the three longs, 2 length
	 * bytes and the name in the default charset; for example, name "cam1" gives 1+24+2+4 = 31
	 * bytes.
	 */
	public int getSerializeSize()
	{
		return 1 + 24 + 2 + (name == null ? 0 : name.getBytes().length);
	}

	/**
	 * The buffer must hold getSerializeSize() bytes from offset. The return value is the offset
	 * just past the record, so records can be written back to back.
	 */
	public int serialize(byte[] buffer, int offset)
	{
		buffer[offset++] = 1; // version
		BufferUtils.longToByteArray(dvrTime, buffer, offset, 8);
		offset += 8;
		BufferUtils.longToByteArray(packetTimecode, buffer, offset, 8);
		offset += 8;
		BufferUtils.longToByteArray(utcTimecode, buffer, offset, 8);
		offset += 8;
		byte[] nameBytes = name == null ? new byte[0] : name.getBytes();
		// The length takes 2 bytes, so a name can be at most 65535 encoded bytes.
		BufferUtils.intToByteArray(nameBytes.length, buffer, offset, 2);
		offset += 2;
		System.arraycopy(nameBytes, 0, buffer, offset, nameBytes.length);
		return offset + nameBytes.length;
	}

	public void deserialize(byte[] buffer, int offset, int len)
	{
		// Skips the version byte that serialize writes.
		offset++; // version
		dvrTime = BufferUtils.byteArrayToLong(buffer, offset, 8);
		offset += 8;
		packetTimecode = BufferUtils.byteArrayToLong(buffer, offset, 8);
		offset += 8;
		utcTimecode = BufferUtils.byteArrayToLong(buffer, offset, 8);
		offset += 8;
		int nameLen = BufferUtils.byteArrayToInt(buffer, offset, 2);
		offset += 2;
		// A zero length reads back as null, which is the value serialize writes zero name bytes
		// for.
		name = nameLen > 0 ? new String(buffer, offset, nameLen) : null;
	}

	@Override
	public String toString()
	{
		return "{dvrTime:" + dvrTime + " packetTime:" + packetTimecode + " utcTime:" + utcTimecode + (name == null ? "" : " name:" + name) + "}";
	}
}
