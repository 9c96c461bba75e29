package com.lanteza.wms.mediareader.webm.util;

// reads EBML data held in a byte array between a start and an end index
public class WebMRandomAccessReaderBuffer
{
	private byte[] buffer = null;
	private int start = 0;
	private int end = 0;
	private int position = 0;

	public WebMRandomAccessReaderBuffer(byte[] buffer, int start, int end)
	{
		this.buffer = buffer;
		this.start = start;
		// The end never passes the array, so reads stop at the array's end.
		this.end = Math.min(end, buffer.length);
		this.position = start;
	}

	// the position relative to the start
	public long getFilePointer()
	{
		return position - start;
	}

	public void seek(long pos)
	{
		// Positions past the end stop at the end.
		position = (int)Math.min(start + pos, end);
	}

	public long length()
	{
		return end - start;
	}

	public int read()
	{
		if (position >= end)
			throw new ArrayIndexOutOfBoundsException("end of data");
		return buffer[position++] & 0xff;
	}

	public byte[] read(int len)
	{
		if (len < 0 || position + len > end)
			throw new ArrayIndexOutOfBoundsException("end of data");
		byte[] ret = new byte[len];
		System.arraycopy(buffer, position, ret, 0, len);
		position += len;
		return ret;
	}

	// an EBML variable length integer: with its length marker for an element id, without it for a size
	public long readVInt(boolean keepMarker)
	{
		int first = read();
		int len = 1;
		// The count of leading zero bits plus one is the length: 0x42 gives 2, 0x81 gives 1. A
		// first byte of 0 has no marker and throws.
		while (len <= 8 && (first & (0x80 >> (len - 1))) == 0)
			len++;
		if (len > 8)
			throw new IllegalArgumentException("bad EBML integer");
		// For a size the marker is masked off: 0x42 0x10 reads as 0x0210.
		long value = keepMarker ? first : first & ((0x80 >> (len - 1)) - 1);
		boolean allOnes = value == (0x80 >> (len - 1)) - 1;
		for (int i = 1; i < len; i++)
		{
			int b = read();
			allOnes &= b == 0xff;
			value = (value << 8) | b;
		}
		// A size with all value bits set, such as 0xFF, is the unknown size and returns -1.
		return !keepMarker && allOnes ? -1 : value;
	}

	public long readUnsigned(int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | read();
		return value;
	}

	public double readFloat(int len)
	{
		long bits = readUnsigned(len);
		// Four bytes are a float; any other length is read as the bits of a double.
		return len == 4 ? Float.intBitsToFloat((int)bits) : Double.longBitsToDouble(bits);
	}
}
