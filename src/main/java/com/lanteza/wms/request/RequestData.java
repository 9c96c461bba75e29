package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Bytes read from a client, waiting for the client's worker.
 */
public class RequestData
{
	/**
	 * Only len bytes from offset belong to this read.
	 */
	public ByteBuffer buffer = null;
	public int offset = 0;
	public int len = 0;
	public List outMessages = null;

	public RequestData(ByteBuffer buffer, int offset, int len, List outMessages)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
		this.outMessages = outMessages;
	}
}
