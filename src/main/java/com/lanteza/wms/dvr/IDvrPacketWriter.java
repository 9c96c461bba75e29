/*
 * Takes a recording through startChunk, addToChunk and endChunk, given codec ids, durations and
 * DVR times. Codec info and onMetadata come through their own calls, and the canRecord methods
 * report which of audio, video and data it accepts.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public void startChunk(int durationMilliseconds, int vCodec, int aCodec, long dvrAudioTime, long dvrVideoTime);
	public void endChunk(long vDuration, long aDVRTime);
	public void addToChunk(DvrPacketHolder holder);
	public void sendOnMetadata(long vDtsTc, AMFPacket metaData);
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo);
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
}
