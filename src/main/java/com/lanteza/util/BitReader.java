package com.lanteza.util;

// a bit reader that also reads signed and Exp-Golomb coded numbers and tells how many bits it read
public class BitReader extends BitReaderFast
{
	private int bitLimit = 0;

	public BitReader(byte[] data)
	{
		this(data, 0, data.length);
	}

	public BitReader(byte[] data, int len)
	{
		this(data, 0, len);
	}

	public BitReader(byte[] data, int off, int len)
	{
		super(data, off, len);
		this.bitLimit = len << 3;
	}

	// bits read so far
	public int count()
	{
		return bitLimit - remaining();
	}

	public int getBit()
	{
		return getInt(1);
	}

	// a two's complement number of count bits
	public int getIntSigned(int count)
	{
		// Sign extension: 3 bits 101 give -3.
		return (getInt(count) << (32 - count)) >> (32 - count);
	}

	// an unsigned Exp-Golomb code, ue(v)
	public int readExpGolomb()
	{
		int zeros = 0;
		while (remaining() > 0 && getInt(1) == 0)
			zeros++;
		// Bits 00101: two zeros, then 01, so 3 + 1 = 4.
		return (1 << zeros) - 1 + getInt(zeros);
	}
}
