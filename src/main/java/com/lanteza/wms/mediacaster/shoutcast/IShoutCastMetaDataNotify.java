package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

/**
 * Listener told of header data, metadata, and the frequency, channel count and samples per frame
 * found for AAC or MP3 audio, each time with the ShoutCastReceiver as source.
 */
public interface IShoutCastMetaDataNotify
{
	void onHeaderData(ShoutCastReceiver shoutCastReceiver, Map<String, String> headerData);
	void onMetaData(ShoutCastReceiver shoutCastReceiver, Map<String, String> metaData);
	void onAACEncodeInfo(ShoutCastReceiver shoutCastReceiver, int frequency, int channels, int samplesPerFrame);
	void onMP3EncodeInfo(ShoutCastReceiver shoutCastReceiver, int frequency, int channels, int samplesPerFrame);
}
