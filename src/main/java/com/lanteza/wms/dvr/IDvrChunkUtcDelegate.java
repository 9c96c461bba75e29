/*
 * Picks a chunk's UTC time from a default and from audio and video candidates, each with its AMF
 * time and packet.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore store);
	public long determineUtcTime(long defaultUtcTime, long audioUtcTime, long audioAmfUtcTime, AMFPacket audioPacket, long videoUtcTime, long videoAmfUtcTime, AMFPacket videoPacket);
}
