package com.lanteza.io;

// the answer to a ranged HTTP read: buffer holds the response header (headerLength bytes) and then contentLength bytes of body
public class HTTPByteReaderResult
{
	/**
	 * The body starts at index headerLength of buffer.
	 */
	public byte[] buffer = null;
	public long contentLength = 0;
	public long headerLength = 0;
}
