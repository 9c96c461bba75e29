/*
 * MINA IoHandler for one bound UDP address. It wraps each opened MINA session in an
 * RTPUDPTransportMinaSession, tracks these in a map, and forwards each received datagram with its
 * sender address to the IUDPMessageHandler. Once unbind sets the unbound flag, a session that
 * opens or still receives data is killed instead of reaching the handler. The map's monitor guards
 * both the map and the flag; the packet counters are atomic.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

// hands the datagrams of a MINA UDP acceptor/connector to a message handler
public class RTPUDPHandler extends IoHandlerAdapter
{
	private IUDPMessageHandler handler = null;
	private SocketAddress localAddress = null;
	private RTPContext rtpContext = null;
	private Map<IoSession, RTPUDPTransportMinaSession> sessions = new HashMap<IoSession, RTPUDPTransportMinaSession>();
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	private boolean unbound = false;

	public RTPUDPHandler(IUDPMessageHandler handler, SocketAddress localAddress, RTPContext rtpContext)
	{
		this.handler = handler;
		this.localAddress = localAddress;
		this.rtpContext = rtpContext;
	}

	public void sessionOpened(IoSession session)
	{
		RTPUDPTransportMinaSession minaSession = new RTPUDPTransportMinaSession();
		minaSession.init(session, this);
		synchronized(sessions)
		{
			// A session that opens after unbind is not registered, so the handler never hears of
			// it, not even when it closes.
			if (unbound)
				minaSession = null;
			else
				sessions.put(session, minaSession);
		}
		if (minaSession == null)
			killSession(session);
		else
			handler.sessionOpened(minaSession);
	}

	public void sessionClosed(IoSession session)
	{
		RTPUDPTransportMinaSession minaSession = null;
		synchronized(sessions)
		{
			minaSession = sessions.remove(session);
		}
		// Only registered sessions are reported closed, so the handler sees a close only for
		// sessions it saw open.
		if (minaSession != null)
			handler.sessionClosed(minaSession);
	}

	public void messageReceived(IoSession session, Object message)
	{
		boolean isUnbound = false;
		synchronized(sessions)
		{
			// Reading the flag under the map's lock makes unbind's update from another thread
			// visible here.
			isUnbound = unbound;
		}
		if (isUnbound)
		{
			killSession(session);
			return;
		}
		receivedPacketCount.incrementAndGet();
		handler.handleMessage(session.getRemoteAddress(), message);
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(localAddress + " " + cause.toString());
	}

	// sessions of an unbound port are closed later by the vhost's idle worker
	private void killSession(IoSession session)
	{
		// Without an RTP context the session is closed right away.
		if (rtpContext != null)
			rtpContext.getUDPTransportManager().killSession(session);
		else
			session.close();
	}

	public void unbind()
	{
		synchronized(sessions)
		{
			unbound = true;
		}
	}

	public SocketAddress getLocalAddress()
	{
		return localAddress;
	}

	public List<IoSession> getActiveSessions()
	{
		synchronized(sessions)
		{
			return new ArrayList<IoSession>(sessions.keySet());
		}
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}

	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}

	public void incSentPacketCount()
	{
		sentPacketCount.incrementAndGet();
	}
}
