package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

// Decodes the requests (RTMP, HTTP, RTSP, SIP) and encodes the responses of a server session.
public class RtmpServerProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	public RtmpServerProtocolCodecFactory()
	{
		// Registered by class, so the decoder and encoder need a public no-argument constructor.
		register(RtmpRequestDecoder.class);
		register(RtmpResponseEncoder.class);
	}
}
