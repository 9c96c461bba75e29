package com.lanteza.util;

// extends a counter of a few bits (an RTP or MPEG-TS timestamp) that wraps around to a value that goes on counting
public class RolloverLong
{
	private long mask = 0;
	private long half = 0;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		// bits must be 1 to 63. With 8 bits, mask is 255 and half is 128.
		this.mask = (1L << bits) - 1;
		this.half = 1L << (bits - 1);
	}

	// takes the next counter value; a jump back of more than half the range is a wrap forward and the other way round
	public void set(long counter)
	{
		counter &= mask;
		if (!isSet)
		{
			value = counter;
			isSet = true;
			return;
		}
		long next = (value & ~mask) | counter;
		// Value 250 then counter 5 gives 261, and value 261 then 250 goes back to 250. The next >
		// mask test keeps value 5 then 250 at 250, never below zero.
		if (next - value < -half)
			next += mask + 1;
		else if (next - value > half && next > mask)
			next -= mask + 1;
		value = next;
	}

	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public void setHighBits(long highBits)
	{
		value = (value & mask) | (highBits & ~mask);
	}

	public long get()
	{
		return value;
	}
}
