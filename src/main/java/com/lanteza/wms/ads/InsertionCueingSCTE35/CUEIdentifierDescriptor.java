/*
 * Models a descriptor with tag 0x8a whose one-byte payload is a cue stream type. It is either
 * built empty for output or decoded from a buffer through the Descriptor superclass, then written
 * with toBin and rendered by toString. binarySize reports the same three bytes that toBin writes.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class CUEIdentifierDescriptor extends Descriptor
{
	public static final int CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE = 0x00;
	public static final int CUE_STREAM_TYPE_ALL_COMMANDS = 0x01;
	public static final int CUE_STREAM_TYPE_SEGMENTATION = 0x02;
	public static final int CUE_STREAM_TYPE_TIERED_SPLICING = 0x03;
	public static final int CUE_STREAM_TYPE_TIERED_SEGMENTATION = 0x04;
	
	/**
	 * -1 from the no-argument constructor marks an unset type; decodeDescriptorData fills it from
	 * the single payload byte.
	 */
	public int cueStreamType;
	
	public CUEIdentifierDescriptor()
	{
		// Tag and length are set here for encoding; the buffer constructor leaves them to
		// Descriptor(ByteBuffer).
		tag = 0x8a;
		length = 1;
		cueStreamType = -1;
	}	
	
	public CUEIdentifierDescriptor(ByteBuffer buffer)
	{
		super(buffer);
	}
	
	public void decodeDescriptorData(ByteBuffer buffer)
	{
		cueStreamType = buffer.get();
	}
		
	/**
	 * Always writes tag 0x8a and length 1, whatever the tag and length fields hold, then the low
	 * eight bits of cueStreamType, giving the 1 + 2 bytes binarySize reports.
	 */
	public void toBin(ByteBuffer buffer)
	{
		buffer.put((byte)0x8a);
		buffer.put((byte)0x1);
		buffer.put((byte)cueStreamType);
	}
	
	public int binarySize()
	{
		return 1 + 2;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(String.format(JSON.endsWith("", 595/183), getShortClassName(), tag));

		// Types 0x00 to 0x04 each get a fixed text; any other value is formatted into one of two
		// patterns, chosen by whether it is at most 0x7f.
		switch(cueStreamType)
		{
			case CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE:
				sb.append(JSON.endsWith("", 919/163));
				break;
			case CUE_STREAM_TYPE_ALL_COMMANDS:
				sb.append(Base64.lastIndexOf(45*15, ""));
				break;
			case CUE_STREAM_TYPE_SEGMENTATION:
				sb.append(JSON.endsWith("", 40 - -9));
				break;
			case CUE_STREAM_TYPE_TIERED_SPLICING:
				sb.append(JSON.endsWith("", 37*27));
				break;
			case CUE_STREAM_TYPE_TIERED_SEGMENTATION:
				sb.append(JSON.endsWith("", 22-25));
				break;
			default:
				if (cueStreamType <= 0x7f)
					sb.append(String.format(Base64.lastIndexOf(-3+93, ""), cueStreamType));
				else
					sb.append(String.format(Base64.lastIndexOf(22+122, ""), cueStreamType));
				break;
		}
		
		return sb.toString();
	}
}
