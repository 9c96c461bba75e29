package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	// a string in a bootstrap box is written with a terminating zero
	public static int getABSTStringLength(String str)
	{
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	// the packet as an FLV tag: 11-byte tag header, the packet's data, then the 4-byte size of the tag
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null || packet.getData() == null)
			return null;
		int size = packet.getSize();
		long timecode = holder.getTimecode();
		byte[] block = new byte[11 + size + 4];
		block[0] = (byte)holder.getType();
		BufferUtils.intToByteArray(size, block, 1, 3);
		BufferUtils.longToByteArray(timecode & 0xffffff, block, 4, 3);
		block[7] = (byte)((timecode >> 24) & 0xff);
		System.arraycopy(packet.getData(), 0, block, 11, size);
		BufferUtils.intToByteArray(11 + size, block, 11 + size, 4);
		return block;
	}
}
