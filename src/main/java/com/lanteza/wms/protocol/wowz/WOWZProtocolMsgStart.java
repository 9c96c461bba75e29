/*
 * Writes and reads the start message as a fixed 22-byte block; parse returns null when fewer than
 * 22 bytes are available or the id is not PROTOCOL_MSG_START, and serialize needs 22 bytes of room
 * from index and returns SIZE.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.BufferUtils;

/**
 * Sent first on a WOWZ connection: how often each side reports what it sent and received.
 */
public class WOWZProtocolMsgStart extends WOWZProtocolMsgBase
{
	/**
	 * 22 = 6 header bytes + four 4-byte intervals.
	 */
	public static final int SIZE = 22;

	public int sendMsgInterval = 0;
	public int sendTimeInterval = 0;
	public int recvMsgInterval = 0;
	public int recvTimeInterval = 0;

	public WOWZProtocolMsgStart()
	{
		msgId = WOWZUtils.PROTOCOL_MSG_START;
	}

	public static WOWZProtocolMsgStart parse(byte[] buffer, int index, int length)
	{
		WOWZProtocolMsgStart msg = new WOWZProtocolMsgStart();
		if (!parseHeader(msg, WOWZUtils.PROTOCOL_MSG_START, SIZE, buffer, index, length))
			return null;
		int i = index + HEADER_SIZE;
		// The four intervals sit at body offsets 0, 4, 8 and 12 in the same order in parse and
		// serialize, so reordering one side alone breaks the exchange.
		msg.sendMsgInterval = BufferUtils.byteArrayToInt(buffer, i, 4);
		msg.sendTimeInterval = BufferUtils.byteArrayToInt(buffer, i + 4, 4);
		msg.recvMsgInterval = BufferUtils.byteArrayToInt(buffer, i + 8, 4);
		msg.recvTimeInterval = BufferUtils.byteArrayToInt(buffer, i + 12, 4);
		return msg;
	}

	public int serialize(byte[] buffer, int index)
	{
		int i = index + serializeHeader(buffer, index, SIZE);
		BufferUtils.intToByteArray(sendMsgInterval, buffer, i, 4);
		BufferUtils.intToByteArray(sendTimeInterval, buffer, i + 4, 4);
		BufferUtils.intToByteArray(recvMsgInterval, buffer, i + 8, 4);
		BufferUtils.intToByteArray(recvTimeInterval, buffer, i + 12, 4);
		return SIZE;
	}
}
