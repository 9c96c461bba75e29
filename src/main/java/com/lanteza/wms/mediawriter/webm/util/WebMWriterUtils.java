/*
 * Writes EBML elements into a WebMWriterOutputStream with every multibyte value most significant
 * byte first. pushGroupStart opens a master element with an 8-byte placeholder size.
 * popGroupStart, called on the same stream after the children are written, overwrites that size
 * with the byte count since. A shared SecureRandom also supplies random UIDs.
 */
package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

// EBML element writing: the id as it stands (its length marker included), the size as a variable length integer, then the data
public class WebMWriterUtils
{
	private static final SecureRandom random = new SecureRandom();

	public static void writeId(WebMWriterOutputStream wos, long id)
	{
		int len = 1;
		// Uses as many bytes as the highest nonzero byte needs, at least one: 0x1234 takes 2 bytes
		// and 0x42 one.
		while (len < 8 && (id >>> (8 * len)) != 0)
			len++;
		for (int i = len - 1; i >= 0; i--)
			wos.write((int)((id >>> (8 * i)) & 0xff));
	}

	public static byte[] encodeSize(long size, int len)
	{
		byte[] ret = new byte[len];
		// Sets the length marker bit just above the 7*len value bits. For size 5, one byte gives
		// 0x85, and eight bytes give 0x01, six zero bytes, then 0x05. The size must fit in 7*len
		// bits.
		long value = size | (1L << (7 * len));
		for (int i = len - 1; i >= 0; i--)
		{
			ret[i] = (byte)(value & 0xff);
			value >>>= 8;
		}
		return ret;
	}

	public static void writeSize(WebMWriterOutputStream wos, long size)
	{
		int len = 1;
		// Chooses the shortest length whose all-ones value is not reached, since all value bits
		// set reads back as an unknown size. So 126 fits one byte, and 127 takes two, 0x40 0x7F.
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		byte[] bytes = encodeSize(size, len);
		wos.write(bytes, 0, bytes.length);
	}

	// a master element header with the size given (0x00FFFFFFFFFFFFFF: unknown) in 8 bytes
	public static void writeGroupStart(WebMWriterOutputStream wos, long id, long size)
	{
		writeId(wos, id);
		// The size is written in a fixed 8 bytes, whatever its value.
		byte[] bytes = encodeSize(size, 8);
		wos.write(bytes, 0, bytes.length);
	}

	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream wos, long id)
	{
		writeId(wos, id);
		// The size field's position is kept so popGroupStart can overwrite it. The 8-byte
		// placeholder of 0 keeps the data start fixed however large the group grows.
		int sizePosition = wos.getPosition();
		byte[] bytes = encodeSize(0, 8);
		wos.write(bytes, 0, bytes.length);
		return new WebMWriterGroupItem(id, sizePosition, wos.getPosition());
	}

	public static void popGroupStart(WebMWriterOutputStream wos, WebMWriterGroupItem group)
	{
		// The size is the bytes written since the data began: after 300 bytes of children the
		// field becomes 0x01, five zero bytes, then 0x01 0x2C.
		wos.writeAt(group.getSizePosition(), encodeSize(wos.getPosition() - group.getDataPosition(), 8));
	}

	public static void writeUnsignedLong(WebMWriterOutputStream wos, long id, long value)
	{
		int len = 1;
		// The value uses the fewest bytes, at least one: 0 is written as a single zero byte and
		// 256 as 0x01 0x00.
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		writeId(wos, id);
		writeSize(wos, len);
		for (int i = len - 1; i >= 0; i--)
			wos.write((int)((value >>> (8 * i)) & 0xff));
	}

	public static void writeUnsignedInt(WebMWriterOutputStream wos, long id, int value)
	{
		// Masking treats the int as unsigned, so -1 is written as four 0xFF bytes rather than
		// eight.
		writeUnsignedLong(wos, id, value & 0xffffffffL);
	}

	public static void writeDouble(WebMWriterOutputStream wos, long id, double value)
	{
		long bits = Double.doubleToLongBits(value);
		writeId(wos, id);
		// The size is always 8, since the full double is written and there is no 4-byte float
		// form.
		writeSize(wos, 8);
		for (int i = 7; i >= 0; i--)
			wos.write((int)((bits >>> (8 * i)) & 0xff));
	}

	public static void writeBytes(WebMWriterOutputStream wos, long id, byte[] data)
	{
		writeId(wos, id);
		writeSize(wos, data.length);
		wos.write(data, 0, data.length);
	}

	public static void writeString(WebMWriterOutputStream wos, long id, String value)
	{
		try
		{
			writeBytes(wos, id, value.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			writeBytes(wos, id, value.getBytes());
		}
	}

	public static byte[] generateUUID()
	{
		// Defaults to an 8-byte UID.
		return generateUUID(8);
	}

	// random bytes for a segment or track UID, the first one never 0
	public static byte[] generateUUID(int len)
	{
		byte[] uuid = new byte[len];
		random.nextBytes(uuid);
		// Setting the low bit makes the first byte odd; the other bytes stay as drawn.
		uuid[0] |= 0x01;
		return uuid;
	}
}
