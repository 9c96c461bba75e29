/*
 * Builds DVR chunks from held packets for audio, video and data, each given its DVR start,
 * sequence number and duration, plus a chunk for one onMetadata packet at a packet timecode.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long dvrStart, int sequenceNumber, int chunkDuration, DvrPacketHolder holder);
	public DvrChunk createDvrVideoChunk(long dvrStart, int sequenceNumber, int chunkDuration, DvrPacketHolder holder);
	public DvrChunk createDvrDataChunk(long dvrStart, int sequenceNumber, int chunkDuration, DvrPacketHolder holder);
	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetTimecode, AMFPacket onMetadata);
}
