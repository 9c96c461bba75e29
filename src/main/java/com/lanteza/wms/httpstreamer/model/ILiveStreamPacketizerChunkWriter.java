/*
 * Declares the writer a live packetizer fills. A chunk is opened by startChunk with a chunk type,
 * codec ids and a timecode, filled with addToChunk for each packet holder, and closed by endChunk
 * at a timecode. The writer also receives codec info and reports which media types and codecs it
 * accepts.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ILiveStreamPacketizerChunkWriter
{
	void startChunk(int chunkType, int videoCodecId, int audioCodecId, long timecode);

	void endChunk(long timecode);

	void addToChunk(LiveStreamPacketizerPacketHolder packetHolder);

	void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	boolean isPacketizeAudio();

	boolean isPacketizeVideo();

	boolean isPacketizeData();

	boolean isValidAudioCodec(int audioCodec);

	boolean isValidVideoCodec(int videoCodec);
}
