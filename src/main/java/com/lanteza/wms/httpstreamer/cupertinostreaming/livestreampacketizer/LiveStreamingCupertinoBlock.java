/*
 * Describes a slice of a byte array as a buffer, a start offset and a length, so the slice can be
 * passed around as an IPacketFragment.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;

public class LiveStreamingCupertinoBlock implements IPacketFragment
{
	byte[] buffer = null;
	int offset = 0;
	int len = 0;
	
	/**
	 * The array is kept by reference, not copied, and no value is checked, so offset plus len
	 * should stay within buffer.length.
	 */
	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;	
		this.len = len;	
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}
}
