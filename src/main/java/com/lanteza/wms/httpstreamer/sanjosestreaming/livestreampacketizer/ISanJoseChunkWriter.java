/*
 * Declares the writer an HDS packetizer fills. startChunk opens a chunk with a mode, sample rate,
 * channel count and timecode, addToChunk takes each packet holder, and endChunk closes the chunk
 * at a timecode. The writer also takes metadata and codec info, and reports which of audio, video
 * and data it packetizes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public void setMetaData(SanJosePacketHolder holderPackets);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public void startChunk(int mode, int sampleRate, int channels, long timecode);
	public void addToChunk(SanJosePacketHolder packetHolder);
	public void endChunk(long timecode);
}
