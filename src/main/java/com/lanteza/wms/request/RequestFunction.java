/*
 * Collects one message's body across addData calls while the reader sets the header fields;
 * getData trims the buffer to the filled length, and getMessage decodes the body once and keeps
 * the result until more data arrives.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

/**
 * One message read from a client or a server: its header and its body, filled by addData.
 */
public class RequestFunction
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = new byte[0];
	private int filled = 0;
	private AMFDataList message = null;

	public void addData(byte[] buffer, int offset, int len)
	{
		if (data.length < filled + len)
		{
			// The buffer grows to at least the declared size, so a chunked body allocates once:
			// size 300 and a first chunk of 128 give a 300-byte array that later chunks fill.
			byte[] newData = new byte[Math.max(size, filled + len)];
			System.arraycopy(data, 0, newData, 0, filled);
			data = newData;
		}
		System.arraycopy(buffer, offset, data, filled, len);
		filled += len;
		// Drops the decoded message so the next getMessage decodes the longer body.
		message = null;
	}

	public boolean isPartial()
	{
		// A size of 0 never counts as partial.
		return filled < size;
	}

	public byte[] getData()
	{
		// After trimming, the next addData must allocate again.
		if (data.length != filled)
		{
			byte[] newData = new byte[filled];
			System.arraycopy(data, 0, newData, 0, filled);
			data = newData;
		}
		return data;
	}

	/**
	 * The body as AMF values; AMF3 commands (17) and AMF3 data (15) begin with one byte to skip.
	 */
	public AMFDataList getMessage()
	{
		if (message == null)
		{
			// The leading byte is skipped only when it is zero, so an AMF3 body without it decodes
			// from offset 0.
			int start = (type == 17 || type == 15) && filled > 0 && data[0] == 0 ? 1 : 0;
			message = new AMFDataList(data, start, filled - start);
		}
		return message;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
