package com.lanteza.wms.rtp.model;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

// counts what goes out on an RTSP connection into its RTP session's IO performance counter
public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession rtpSession = null;

	public RTPWriteListener(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	// the session has shut down: count nothing more
	public synchronized void unhook()
	{
		rtpSession = null;
	}

	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long byteCount)
	{
		if (rtpSession != null)
			rtpSession.getIOPerformanceCounter().incrementMessagesOut(byteCount, 0);
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if (rtpSession != null)
			rtpSession.getIOPerformanceCounter().incrementMessagesOut(0, 1);
	}

	public void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
	}

	public void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
	}
}
