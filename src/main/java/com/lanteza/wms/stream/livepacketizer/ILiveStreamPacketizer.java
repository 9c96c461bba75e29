/*
 * Contract for a live-stream packetizer. init gives it the stream and packetizer names, the
 * application instance and its definition. It then receives the stream's start, its packets and
 * resets until shutdown. getAndSetStartStream swaps in a new start stream and returns the previous
 * one.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem);
	void startStream(IMediaStream stream);
	void handlePacket(IMediaStream stream, AMFPacket packet);
	void resetStream(IMediaStream stream);
	IMediaStream getAndSetStartStream(IMediaStream stream);
	void shutdown();
	WMSProperties getProperties();
	void setRepeaterEdge(boolean isRepeaterEdge);
	int getLiveStreamPacketizerId();
	void setLiveStreamPacketizerId(int id);
}
