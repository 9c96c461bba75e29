package com.lanteza.wms.media.h264;

public class H264SEIMessage
{
	private int payloadType = 0;
	private byte[] payload = null;
	private int seiUnitID = -1;

	public H264SEIMessage(int payloadType, byte[] buffer, int offset, int len)
	{
		this.payloadType = payloadType;
		this.payload = new byte[len];
		System.arraycopy(buffer, offset, this.payload, 0, len);
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	public byte[] getPayloadBuffer()
	{
		return payload;
	}

	public int getPayloadOffset()
	{
		return 0;
	}

	public int getPayloadLen()
	{
		return payload.length;
	}

	public int getSEIUnitID()
	{
		return seiUnitID;
	}

	public void setSEIUnitID(int seiUnitID)
	{
		this.seiUnitID = seiUnitID;
	}
}
