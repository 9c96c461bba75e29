/*
 * A splice time that is either given as a fixed value or decoded from a flag byte, plus four bytes
 * when set, into a 33-bit PTS.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

public class SpliceTime 
{
	boolean timeSpecified = false;
	boolean fixedValue = false;
	long pts = 0L;
	
	
	public SpliceTime(int value) 
	{
		timeSpecified = true;
		fixedValue = true;
		pts = value; 
	}
	
	public SpliceTime(ByteBuffer buffer) 
	{
		byte b = buffer.get();
		timeSpecified = ((b & 0x80) == 0x80);
		if (timeSpecified)
		{
			// For example, byte 0x81 followed by 0x00000001 gives pts 4294967297; when the top bit
			// is clear, only the flag byte is read and pts stays 0.
			pts = (long)(b & 0x01) << 32;
			pts |= buffer.getInt() & 0xFFFFFFFFL;
		}
	}
}
