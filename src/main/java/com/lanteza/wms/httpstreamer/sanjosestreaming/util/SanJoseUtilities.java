package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class SanJoseUtilities
{
	// a string in a bootstrap box is written with a terminating zero
	public static int getABSTStringLength(String str)
	{
		// The count is in bytes of the platform default charset, plus one for the terminating
		// zero: "abc" gives 4, and null gives 1.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	// the packet as an FLV tag at the holder's timecode
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		// No packet or no data gives null, not an empty tag.
		if (packet == null || packet.getData() == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FLVUtils.writeChunk(out, ByteBuffer.wrap(packet.getData()), packet.getSize(), holder.getTimecode(), (byte)holder.getType());
		return out.toByteArray();
	}
}
