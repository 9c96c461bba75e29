package com.lanteza.wms.dvr;

/**
 * Where and when the chunks of one storeChunks() call went; index is negative when nothing was stored.
 */
public class DvrChunkStorageInfo
{
	public long index = -1;
	public long aDvrStartTime = -1;
	public long vDvrStartTime = -1;
	public long dDvrStartTime = -1;
	public long aPacketTime = -1;
	public long vPacketTime = -1;
	public long dPacketTime = -1;
	public long aUtcTime = -1;
	public long vUtcTime = -1;
	public long dUtcTime = -1;

	public DvrChunkStorageInfo()
	{
	}

	public DvrChunkStorageInfo(long index)
	{
		this.index = index;
	}
}
