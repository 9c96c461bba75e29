/*
 * Forwards MINA session events for one RTSP connection to a single worker: open, close, incoming
 * data and idle. Exceptions are handled here by logging at debug level and closing the session.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter
{
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;

	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		this.worker = worker;
	}

	/**
	 * Nothing is done at creation; the worker first hears about the session when it is opened.
	 */
	@Override
	public void sessionCreated(IoSession session)
	{
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		worker.onOpen(session);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		worker.onClose(session);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		// The cast holds only while the session's filter chain delivers raw ByteBuffer messages;
		// any other message type throws ClassCastException here.
		worker.onMessage(session, (ByteBuffer) message);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		worker.onIdle(session);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable throwable)
	{
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(Base64.lastIndexOf(8 - 62, "") + throwable.toString());
		// Closing the session leads MINA to call sessionClosed, so the worker still receives
		// onClose after an error.
		session.close();
	}
}
