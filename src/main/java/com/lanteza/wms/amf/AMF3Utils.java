/*
 * Encodes AMF3's 29-bit variable-length integers and reads AMF3 strings, inline or by index into
 * the deserialize context's string table.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * The variable length integer (U29) and the string encodings of AMF3.
 */
public class AMF3Utils
{
	static final Charset UTF8 = Charset.forName("UTF-8");

	public static int deserializeInt(ByteBuffer dataBuffer)
	{
		int value = 0;
		// Up to three bytes carry 7 bits each, the high bit meaning more follow; a fourth byte
		// takes all 8 bits. Example: 0x81 0x00 gives 1, then (1 << 7) | 0 = 128.
		for (int i = 0; i < 3; i++)
		{
			int b = dataBuffer.get() & 0xff;
			if ((b & 0x80) == 0)
				return (value << 7) | b;
			value = (value << 7) | (b & 0x7f);
		}
		return (value << 8) | (dataBuffer.get() & 0xff);
	}

	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Bits above 29 are dropped; 300 is written as 0x82 0x2C.
		value &= 0x1fffffff;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7f) | 0x80);
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else
		{
			out.write(((value >> 22) & 0x7f) | 0x80);
			out.write(((value >> 15) & 0x7f) | 0x80);
			out.write(((value >> 8) & 0x7f) | 0x80);
			out.write(value & 0xff);
		}
	}

	/**
	 * Reads a string or a reference to a string read before (the empty string is never referenced).
	 */
	public static String deserializeString(ByteBuffer dataBuffer, AMFDataContextDeserialize context)
	{
		int header = deserializeInt(dataBuffer);
		// Low bit clear: header >> 1 indexes the string table; set: it is the inline byte length.
		if ((header & 1) == 0)
			return context.getString(header >> 1);
		String value = AMFData.readUTF(dataBuffer, header >> 1);
		if (value.length() > 0)
			context.addString(value);
		return value;
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		// Header 1 is an inline string of length 0.
		out.write(1);
	}
}
