/*
 * A descriptor with tag 0x52 whose one-byte payload is an unsigned component tag. It follows the
 * same build, decode, encode and size pattern as CUEIdentifierDescriptor.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class StreamIdentifierDescriptor extends Descriptor
{
	public int componentTag;
	
	public StreamIdentifierDescriptor()
	{
		tag = 0x052;
		length = 1;
		componentTag = -1;
	}
	
	public StreamIdentifierDescriptor(ByteBuffer buffer)
	{
		super(buffer);
	}
	
	public void decodeDescriptorData(ByteBuffer buffer)
	{
		// Masked to 0 to 255, so byte 0xC8 reads as 200 rather than -56.
		componentTag = buffer.get() & 0xff;
	}
	
	public void toBin(ByteBuffer buffer)
	{
		// Always writes tag 0x52 and length 1 before the component tag, the three bytes binarySize
		// reports.
		buffer.put((byte)0x052);
		buffer.put((byte)0x1);
		buffer.put((byte)componentTag);
	}
	
	public int binarySize()
	{
		return 1 + 2;
	}
	
	public String toString()
	{
		return String.format(Base64.lastIndexOf(20+25, ""), getShortClassName(), tag, componentTag);
	}
}
