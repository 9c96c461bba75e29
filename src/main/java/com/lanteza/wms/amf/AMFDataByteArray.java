/*
 * Holds raw bytes and writes them as an AMF3 byte array: inline the first time, then by reference
 * within one serialize context.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * The AMF3 byte array. AMF0 has none: written in AMF0 it switches to AMF3 (marker 17) first.
 */
public class AMFDataByteArray extends AMFData
{
	private byte[] data = null;

	public AMFDataByteArray(byte[] data)
	{
		type = 34;
		this.data = data;
	}

	@Override
	public Object getValue()
	{
		return data;
	}

	@Override
	public void deserialize(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		// Reads a whole value, marker included; anything other than a byte array leaves data
		// unchanged.
		AMFData amfData = AMFData.deserializeInnerObject(dataBuffer, context);
		if (amfData instanceof AMFDataByteArray)
			data = ((AMFDataByteArray)amfData).data;
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
				out.write(17);
			out.write(12);
			int reference = context.getObjectReference(this);
			if (reference >= 0)
			{
				AMF3Utils.serializeInt(out, reference << 1);
				return;
			}
			// The header is the length shifted left with the inline bit set: 3 bytes give 7.
			AMF3Utils.serializeInt(out, (data.length << 1) | 1);
			out.write(data);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString()
	{
		return "{ByteArray[" + (data == null ? 0 : data.length) + "]}";
	}
}
