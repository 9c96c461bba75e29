/*
 * Reads and writes the 6-byte header every WOWZ protocol message starts with; parse reads only the
 * id, while subclasses call parseHeader before reading their body and serializeHeader before
 * writing it, using HEADER_SIZE as the body offset.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.BufferUtils;

/**
 * A protocol message of the WOWZ framing starts with its id (2 bytes) and its length (4 bytes).
 */
public class WOWZProtocolMsgBase
{
	public static final int HEADER_SIZE = 6;

	public int msgId = WOWZUtils.PROTOCOL_MSG_UNKNOWN;

	public static WOWZProtocolMsgBase parse(byte[] buffer, int index, int length)
	{
		if (length < HEADER_SIZE)
			return null;
		WOWZProtocolMsgBase msg = new WOWZProtocolMsgBase();
		msg.msgId = BufferUtils.byteArrayToInt(buffer, index, 2);
		return msg;
	}

	protected static boolean parseHeader(WOWZProtocolMsgBase msg, int msgId, int size, byte[] buffer, int index, int length)
	{
		// The buffer must hold the whole message, since size counts the header, and the id must
		// match; the 4-byte length field itself is not checked.
		if (length < size || BufferUtils.byteArrayToInt(buffer, index, 2) != msgId)
			return false;
		msg.msgId = msgId;
		return true;
	}

	protected int serializeHeader(byte[] buffer, int index, int size)
	{
		BufferUtils.intToByteArray(msgId, buffer, index, 2);
		BufferUtils.intToByteArray(size, buffer, index + 2, 4);
		return HEADER_SIZE;
	}
}
