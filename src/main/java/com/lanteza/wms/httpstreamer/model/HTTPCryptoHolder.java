package com.lanteza.wms.httpstreamer.model;

// a media sample waiting to be encrypted: its timecode, type and bytes
public class HTTPCryptoHolder
{
	/**
	 * The buffer is kept by reference; the sample is buffer[offset, offset + len).
	 */
	public long ts = 0;
	public int type = 0;
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public HTTPCryptoHolder(long ts, int type, byte[] buffer, int offset, int len)
	{
		this.ts = ts;
		this.type = type;
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
