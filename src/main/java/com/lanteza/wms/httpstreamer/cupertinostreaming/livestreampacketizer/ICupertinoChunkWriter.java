/*
 * Receives the output of a packetizer: a chunk start carrying the stream mode, codecs, codec info
 * and timecodes, then packet holders, then a chunk end. Codec info can also be pushed on its own.
 * Three boolean queries report on audio, video and data.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long currentAbsTimecode, long currentRelTimecode90);

	void endChunk(long currentAbsTimecode);

	void addToChunk(CupertinoPacketHolder holder);

	void setCodecInfoAudio(MediaCodecInfoAudio codecInfo);

	void setCodecInfoVideo(MediaCodecInfoVideo codecInfo);

	boolean isPacketizeAudio();

	boolean isPacketizeVideo();

	boolean isPacketizeData();
}
