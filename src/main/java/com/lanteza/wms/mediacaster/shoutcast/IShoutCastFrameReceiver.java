/*
 * Receives what a ShoutCast source yields: metadata and header maps, AAC codec config and frames
 * with their byte position, MP3 frames with their audio format, and a trim call.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

public interface IShoutCastFrameReceiver
{
	void onMetaData(Map<String, String> metaData);
	void onHeaderData(Map<String, String> headerData);
	void onCodecConfigAAC(AACFrame frame, byte[] data, long pos);
	void onFrameAAC(AACFrame frame, byte[] data, long pos);
	void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] packetHeader, byte[] tagType, byte[] frame);
	void onTrim();
}
