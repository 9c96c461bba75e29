/*
 * Reads unsigned bit fields most-significant-bit first from a window of a byte array that starts
 * at offset and spans len bytes. A single bit cursor advances through the window and is bounded by
 * len times eight.
 */
package com.lanteza.util;

public class BitReaderFast implements IBitReader
{
	private byte[] data = null;
	private int offset = 0;
	private int length = 0;

	private int bitPosition = 0;   // next position to read
	private int bitLimit = 0;

	public BitReaderFast(byte[] data)
	{
		this.setData(data, 0, data.length);
	}

	public BitReaderFast(byte[] data, int len)
	{
		this.setData(data, 0, len);
	}

	public BitReaderFast(byte[] data, int off, int len)
	{
		this.setData(data, off, len);
	}

	private final void setData(byte[] data, int off, int len)
	{
		this.data = data;
		this.offset = off;
		this.length = len;

		// The limit is measured in bits, so 3 bytes give 24.
		this.bitLimit = len << 3;
	}

	public int remaining()
	{
		int rem = this.bitLimit - this.bitPosition;
		if (rem < 0)
			return 0;
		return rem;
	}

	public void skip(int count)
	{
		this.bitPosition += count;
		if (this.bitPosition > this.bitLimit)
			this.bitPosition = this.bitLimit;
	}

	public int getInt(int count)
	{
		return getInt(count, false);
	}

	public int peekInt(int count)
	{
		return getInt(count, true);
	}

	public int getInt(int count, boolean peek)
	{
		int i = 0;
		int mark = this.bitPosition;

		for (int c = 0; c < count; c++)
		{
			if (this.bitPosition >= this.bitLimit)
				break;
			// Bit position p selects byte offset + p/8 and shifts it right by 7 - p%8, so p = 10
			// takes the byte at offset+1, shifted right by 5. A read that hits the limit returns
			// only the bits gathered so far, not zero-padded.
			i = (i << 1) | ((this.data[this.offset + (this.bitPosition / 8)] >> (7 - (this.bitPosition % 8))) & 1);
			this.bitPosition++;
		}

		// Peek mode restores the cursor, leaving the next read to start at the same bit.
		if (peek)
			this.bitPosition = mark;

		return i;
	}

	public long getLong(int count)
	{
		return getLong(count, false);
	}

	public long peekLong(int count)
	{
		return getLong(count, true);
	}

	public long getLong(int count, boolean peek)
	{
		long n = 0;
		int mark = this.bitPosition;

		for (int c = 0; c < count; c++)
		{
			if (this.bitPosition >= this.bitLimit)
				break;
			n = (n << 1) | ((this.data[this.offset + (this.bitPosition / 8)] >> (7 - (this.bitPosition % 8))) & 1);
			this.bitPosition++;
		}

		if (peek)
			this.bitPosition = mark;

		return n;
	}
}
