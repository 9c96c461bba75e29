package com.lanteza.wms.dvr.impl;

import com.lanteza.util.PacketFragment;

/**
 * The MP4 header (moof and mdat header) written in front of the media data of a DVR chunk.
 */
public class DvrChunkHeader
{
	/**
	 * Null until setHeaderData is called.
	 */
	private PacketFragment headerData = null;

	public PacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
