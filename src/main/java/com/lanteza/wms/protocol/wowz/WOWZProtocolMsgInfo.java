/*
 * Writes and reads the info report as a fixed 39-byte message; parse returns null when fewer bytes
 * are available or the id is not PROTOCOL_MSG_INFO, and serialize writes SIZE into the header's
 * length field and returns it so the caller can advance its offset.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.BufferUtils;

/**
 * Report of one direction of a WOWZ connection: report index, time, message count and bytes.
 */
public class WOWZProtocolMsgInfo extends WOWZProtocolMsgBase
{
	/**
	 * 39 = 6 header bytes + 1 direction byte + four 8-byte counters.
	 */
	public static final int SIZE = 39;

	public int direction = 0;
	public long index = 0;
	public long time = 0;
	public long count = 0;
	public long bytes = 0;

	public WOWZProtocolMsgInfo()
	{
		msgId = WOWZUtils.PROTOCOL_MSG_INFO;
	}

	public static WOWZProtocolMsgInfo parse(byte[] buffer, int offset, int length)
	{
		WOWZProtocolMsgInfo msg = new WOWZProtocolMsgInfo();
		if (!parseHeader(msg, WOWZUtils.PROTOCOL_MSG_INFO, SIZE, buffer, offset, length))
			return null;
		int i = offset + HEADER_SIZE;
		// Body offsets are direction 0, index 1, time 9, count 17 and bytes 25; direction is read
		// unsigned and written as its low 8 bits.
		msg.direction = buffer[i] & 0xff;
		msg.index = BufferUtils.byteArrayToLong(buffer, i + 1, 8);
		msg.time = BufferUtils.byteArrayToLong(buffer, i + 9, 8);
		msg.count = BufferUtils.byteArrayToLong(buffer, i + 17, 8);
		msg.bytes = BufferUtils.byteArrayToLong(buffer, i + 25, 8);
		return msg;
	}

	public int serialize(byte[] buffer, int offset)
	{
		int i = offset + serializeHeader(buffer, offset, SIZE);
		buffer[i] = (byte)direction;
		BufferUtils.longToByteArray(index, buffer, i + 1, 8);
		BufferUtils.longToByteArray(time, buffer, i + 9, 8);
		BufferUtils.longToByteArray(count, buffer, i + 17, 8);
		BufferUtils.longToByteArray(bytes, buffer, i + 25, 8);
		return SIZE;
	}
}
