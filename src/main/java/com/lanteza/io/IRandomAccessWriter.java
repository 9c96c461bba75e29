package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

// copies length bytes from the file pointer on into an output stream
public interface IRandomAccessWriter
{
	/**
	 * destBuffer receives the bytes from destOffset on.
	 */
	public int write(IFasterByteArrayOutputStream destBuffer, int destOffset, int length, int mediaChunkSequenceNumber, int mediaTotalDuration);
}
