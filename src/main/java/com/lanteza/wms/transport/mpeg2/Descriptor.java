/*
 * Parses and writes descriptors. decodeDescriptor peeks at the tag and builds the matching
 * subclass, whose constructor reads the tag and length. It then hands the descriptor a slice
 * limited to that length and moves the outer buffer past the data. Subclasses override
 * decodeDescriptorData to parse fields, while this base class keeps the raw bytes.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.wms.ads.InsertionCueingSCTE35.CUEIdentifierDescriptor;
import com.lanteza.wms.ads.InsertionCueingSCTE35.StreamIdentifierDescriptor;

import java.nio.ByteBuffer;

// a descriptor (ISO/IEC 13818-1 2.6): tag, length and its data; the known tags decode their data into fields
public class Descriptor
{
	public int tag = -1;
	public int length = 0;
	public byte[] data = null;

	public Descriptor()
	{
	}

	// reads the tag and length; decodeDescriptor reads the data
	public Descriptor(ByteBuffer buffer)
	{
		tag = buffer.get() & 0xff;
		length = buffer.get() & 0xff;
	}

	public static Descriptor decodeDescriptor(ByteBuffer buffer)
	{
		// An absolute get peeks at the tag without moving the position, so the constructor still
		// reads it.
		int tag = buffer.get(buffer.position()) & 0xff;
		Descriptor descriptor = null;
		switch (tag)
		{
			case 0x02:
				descriptor = new VideoStreamDescriptor(buffer);
				break;
			case 0x05:
				descriptor = new RegistrationDescriptor(buffer);
				break;
			case 0x0a:
				descriptor = new LanguageDescriptor(buffer);
				break;
			case 0x52:
				descriptor = new StreamIdentifierDescriptor(buffer);
				break;
			case 0x8a:
				descriptor = new CUEIdentifierDescriptor(buffer);
				break;
			default:
				descriptor = new Descriptor(buffer);
				break;
		}

		// The length is capped at what remains. Example: a declared length of 10 with 6 bytes left
		// decodes 6 and leaves the buffer empty.
		int length = Math.min(descriptor.length, buffer.remaining());
		// The slice stops a subclass from reading into the next descriptor. Moving the outer
		// position here keeps the buffer aligned even when a subclass reads fewer bytes.
		ByteBuffer dataBuffer = buffer.slice();
		dataBuffer.limit(length);
		descriptor.decodeDescriptorData(dataBuffer);
		buffer.position(buffer.position() + length);
		return descriptor;
	}

	public void decodeDescriptorData(ByteBuffer buffer)
	{
		data = new byte[buffer.remaining()];
		buffer.get(data);
	}

	public void toBin(ByteBuffer buffer)
	{
		// The declared length is written even when data is shorter or null.
		buffer.put((byte)tag);
		buffer.put((byte)length);
		if (data != null)
			buffer.put(data);
	}

	public int binarySize()
	{
		// Two header bytes plus the declared length, not data.length.
		return 2 + length;
	}

	public String getShortClassName()
	{
		return this.getClass().getSimpleName();
	}

	@Override
	public String toString()
	{
		return getShortClassName() + " tag:0x" + Integer.toHexString(tag) + " length:" + length;
	}
}
