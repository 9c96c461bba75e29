/*
 * Adds overloads that pass in where the request came from, so an alias can depend on who asks.
 * Play aliases can take a client, an HTTP streamer session, an RTP session or a live stream
 * packetizer.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IMediaStreamNameAliasProvider2 extends IMediaStreamNameAliasProvider
{
	String resolvePlayAlias(IApplicationInstance appInstance, String name, IClient client);
	String resolvePlayAlias(IApplicationInstance appInstance, String name, IHTTPStreamerSession httpSession);
	String resolvePlayAlias(IApplicationInstance appInstance, String name, RTPSession rtpSession);
	String resolvePlayAlias(IApplicationInstance appInstance, String name, ILiveStreamPacketizer liveStreamPacketizer);
	/**
	 * Only the stream alias has an overload with a source, here a media caster, while play aliases
	 * have four.
	 */
	String resolveStreamAlias(IApplicationInstance appInstance, String name, IMediaCaster mediaCaster);
}
