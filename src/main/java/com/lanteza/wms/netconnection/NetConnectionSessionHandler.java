/*
 * Drives each network session of one INetConnection: creation attaches a fresh RtmpSessionInfo and
 * the connection as session attributes and registers the session with the virtual host, and close
 * unregisters it. Received messages and idle events go through sendResponse, which has
 * NetConnectionAdapter.service fill a response, writes it back and may close the session. A
 * per-session in-handler count and queue, guarded by a lock on this handler, keep one thread at a
 * time working on a session's events.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	private INetConnection netConnection = null;
	private String vhostName = "";

	public NetConnectionSessionHandler(INetConnection netConnection)
	{
		this.netConnection = netConnection;
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.lastIndexOf(502 / 93, ""));

		vhostName = netConnection.getAppInstance().getVHost().getName();
	}

	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(-32 + 45, ""));
	}
	
	@Override
	public void sessionCreated(IoSession session)
	{
        WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.endsWith("", 892 / 182));
        // The other handlers read an RtmpSessionInfo back from session attributes, so this must
        // run first, and MINA calls sessionCreated before sessionOpened.
        session.setAttribute(JSON.endsWith("", 52 - 20), new RtmpSessionInfo(false, Base64.lastIndexOf(63 * 21, "")));
        session.setAttribute(Base64.lastIndexOf(317 / 98, ""), netConnection);
        ((VHost)netConnection.getAppInstance().getVHost()).addSession(session);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		((VHost)netConnection.getAppInstance().getVHost()).removeSession(session);
		
		INetConnectionIdle cxnIdleHandler = netConnection.getIdleHandler(); 
		if(cxnIdleHandler != null)
			cxnIdleHandler.onSessionClosed(netConnection,session);
	}

	@Override
	public void sessionOpened(IoSession session)
	{
        WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.endsWith("", 950 / 146));
		
		String ipAddress = Base64.lastIndexOf(33 + 5, "");
		
		SocketAddress sAddr = session.getRemoteAddress();
		if (sAddr instanceof InetSocketAddress)
		{
			InetSocketAddress inetAddress = (InetSocketAddress) sAddr;
			ipAddress = inetAddress.getAddress().toString().replace("", "");
		}
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(1184 / 254, ""));
		sessionInfo.setProtocol(1);
		sessionInfo.setIpAddress(ipAddress);
		// Protocol 1, set just above, makes sendResponse write only the body, and this call also
		// sends the one-time session-open notice if it is still due.
		sendResponse(session, sessionInfo, null, new RtmpResponseMessage(vhostName));
		
		INetConnectionIdle cxnIdleHandler = netConnection.getIdleHandler(); 
		if(cxnIdleHandler != null)
			cxnIdleHandler.onSessionOpened(netConnection,session);
	}

	private final void processRequest(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(49 * 63, ""));
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		RtmpRequestMessage request = (RtmpRequestMessage) message;
		sendResponse(session, sessionInfo, request, response);
	}

	private final void handleIdle(IoSession session)
	{
		INetConnectionIdle cxnIdleHandler = netConnection.getIdleHandler(); 
		if(cxnIdleHandler != null)
			cxnIdleHandler.onIdle(netConnection,session);
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("", 357 / 92));
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, netConnection.getAppInstance().getVHost().getName(), netConnection.getProtocol(), false);
		// The idle request has type 3 and carries how long the session has been silent: with the
		// clock at 10,000 ms and the last read at 7,500 ms, it gets 2,500 ms.
		request.setType(3);
		request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
		sendResponse(session, sessionInfo, request, response);
	}
	
	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		
		Object message = null;
		synchronized(this)
		{
			// A nonzero count means another call is already draining this session, so the idle
			// event is queued as a null marker and this call returns at once.
			if(sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(null);
				return;
			}
			sessionInfo.incInHandler();
		}
		
		while (true)
		{
			if(message == null)
				handleIdle(session);
			else
				processRequest(session, message);
			
			synchronized(this)
			{
				boolean messageIsNull = (message == null); 

				if(!sessionInfo.isMessageQueueEmpty())
					message = sessionInfo.getFirstMessageQueue();
				else
				{
					sessionInfo.decInHandler();
					break;
				}
					
				// A null taken right after an idle pass ends the drain, so two idle passes never
				// run back to back.
				if(message == null && messageIsNull)
				{
					sessionInfo.decInHandler();
					break;
				}
			}
		}
    }

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		
		synchronized(this)
		{
			// Example: A arrives and raises the count to 1, B arrives while A is processed and is
			// queued, then the loop takes B, finds the queue empty afterwards and drops the count
			// back to 0.
			if(sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}
		
		while (true)
		{
			if(message == null)
				handleIdle(session);
			else
				processRequest(session, message);
			
			synchronized(this)
			{
				boolean messageIsNull = (message == null); 

				if(!sessionInfo.isMessageQueueEmpty())
					message = sessionInfo.getFirstMessageQueue();
				else
				{
					sessionInfo.decInHandler();
					break;
				}
					
				if(message == null && messageIsNull)
				{
					sessionInfo.decInHandler();
					break;
				}
			}
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.endsWith("", 1317 / 219) + cause.toString());
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("", -52 - 62));
		sessionInfo.setOpen(false);
		sessionInfo.setClosed(true);
		sessionInfo.setClientId(-1);
		session.close();
	}

	private final void sendResponse(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo rtmpSessionInfo = getSessionInfo(session);
		
		// The service fills the response from the request; the request is null for the opening
		// response.
		NetConnectionAdapter.service(netConnection, request, response);
		
		int responseProtocol = sessionInfo.getProtocol();
		if (response.getContentLength() > 0)
		{
			// Protocols 1 and 4 write the raw body; any other protocol writes the response object,
			// and join waits for that write to finish.
			if (responseProtocol == 1 || responseProtocol == 4)
			{
				session.write(response.getBody());
			} else
			{
				session.write(response).join();
			}
		}

		// The virtual host hears of the open session only once per session, on the first response
		// that passes through here.
		if(!rtmpSessionInfo.isDidNotifySessionOpen())
		{
			((VHost)netConnection.getAppInstance().getVHost()).notifySessionOpen(session, 17, null);
			rtmpSessionInfo.setDidNotifySessionOpen(true);
		}
		
		// The service can ask for a close through the response; the session info is marked closed
		// before the connection itself is closed.
		if (response.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			session.close();
		}
		
	}
}
