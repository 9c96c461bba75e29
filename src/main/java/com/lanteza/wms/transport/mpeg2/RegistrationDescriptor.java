package com.lanteza.wms.transport.mpeg2;

import java.nio.ByteBuffer;

// registration descriptor (tag 5): the 32 bit format identifier, e.g. 0x43554549 "CUEI" for SCTE-35
public class RegistrationDescriptor extends Descriptor
{
	public int formatIdentifier = -1;
	public byte[] additionalInfo = null;

	public RegistrationDescriptor(ByteBuffer buffer)
	{
		super(buffer);
	}

	public void decodeDescriptorData(ByteBuffer buffer)
	{
		// Fewer than 4 bytes leave formatIdentifier at -1. Any bytes after it go to
		// additionalInfo, which may be empty.
		if (buffer.remaining() >= 4)
			formatIdentifier = buffer.getInt();
		additionalInfo = new byte[buffer.remaining()];
		buffer.get(additionalInfo);
	}
}
