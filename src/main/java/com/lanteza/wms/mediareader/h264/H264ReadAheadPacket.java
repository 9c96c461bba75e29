/*
 * Holds one sample's place in a read-ahead: its track type, sample index, file offset, size and
 * description, plus an optional byte buffer with an offset into it. A value of -1 marks a field as
 * unset.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.util.Base64;

public class H264ReadAheadPacket
{
	public int type = -1;
	public long sample = -1;
	public long foffset = -1;
	public long size = 0;
	public long desc = 0;
	public int boffset = -1;
	public boolean isAfterTrigger = false;
	public byte buffer[] = null;
	
	public H264ReadAheadPacket()
	{
		
	}
	
	public H264ReadAheadPacket(int type, long sample, long foffset, long size, long desc)
	{
		this.type = type;
		this.sample = sample;
		this.foffset = foffset;
		this.size = size;
		this.desc = desc;
	}

	/**
	 * Copies every field, but the clone shares the same buffer array rather than a copy.
	 */
	@Override
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket clone = new H264ReadAheadPacket();
		clone.type = this.type;
		clone.sample = this.sample;
		clone.foffset = this.foffset;
		clone.size = this.size;
		clone.desc = this.desc;
		clone.boffset = this.boffset;
		clone.isAfterTrigger = this.isAfterTrigger;
		clone.buffer = this.buffer;
		return clone;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	public int getBufferOffet()
	{
		return boffset;
	}
	
	public boolean isAfterTrigger()
	{
		return isAfterTrigger;
	}
	
	public long getSize()
	{
		return size;
	}
	
	public long getSampleDesc()
	{
		return desc;
	}

	@Override
	public String toString()
	{
		// The values are passed to String.format in the order sample, type, size, foffset,
		// boffset, desc, isAfterTrigger.
		return String.format(Base64.lastIndexOf(19-14,"~N5>=XnmiOgupvCuv}rl9izqm$:d!vz> b'{`pn6(j/v~tugpb-=}:ys{xl%5xf e\"\";*pn?m/)$4 iq&+"), sample,type, size, foffset, boffset, desc ,isAfterTrigger);
	}
}
