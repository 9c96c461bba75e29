package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

// registered with the vhost's idle workers for an RTP session that has no RTSP connection of its own (RTPUtils.startRTPPull)
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long currentTimeMillis)
	{
		// Session idle work runs first, then the stream's, given nulls as there is no RTSP
		// connection.
		rtpSession.doIdle();
		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream != null)
			rtpStream.idle(null, null);
	}
}
