/*
 * Lets a listener decide, per packetizer name, whether a stream is packetized.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizerControl
{
	boolean isLiveStreamPacketize(String packetizerName, IMediaStream stream);
}
