package com.lanteza.util;

// writes numbers bit by bit into a byte array, most significant bit first
public class BitWriter
{
	private byte[] data = null;
	private int bitPosition = 0;

	public BitWriter(byte[] data)
	{
		this.data = data;
	}

	// the low count bits of value
	public void putInt(int count, int value)
	{
		// Stops at the end of data and drops the rest; bits are set or cleared, so old contents
		// are overwritten.
		for (int c = count - 1; c >= 0 && (bitPosition >> 3) < data.length; c--)
		{
			int mask = 0x80 >> (bitPosition & 7);
			if (((value >> c) & 1) != 0)
				data[bitPosition >> 3] |= mask;
			else
				data[bitPosition >> 3] &= ~mask;
			bitPosition++;
		}
	}
}
