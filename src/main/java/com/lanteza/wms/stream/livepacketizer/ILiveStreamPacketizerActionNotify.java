/*
 * Listener callbacks fired when a packetizer is created or initialized for a stream name, and when
 * it is destroyed.
 */
package com.lanteza.wms.stream.livepacketizer;

public interface ILiveStreamPacketizerActionNotify
{
	void onLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName);
	void onLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName);
	void onLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer);
}
