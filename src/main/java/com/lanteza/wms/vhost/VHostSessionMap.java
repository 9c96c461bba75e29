/*
 * Tracks one virtual host's sessions, each wrapped in a holder that records the vhost, client,
 * protocol code and an idle checker. A session is first added; notifySessionOpen then picks a
 * checker from the protocol code and registers it with the vhost's idle workers, and removeSession
 * unregisters it. The statistics methods copy the session keys under this object's lock and read
 * each session's MINA write-queue counters outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself, and accessed only under this object's monitor.
	 */
	private Map<Object, VHostSessionHolder> holders = new HashMap<Object, VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public synchronized void addSession(Object session)
	{
		VHostSessionHolder holder = new VHostSessionHolder();
		// A session that is not a BaseIoSession throws here, before anything is stored.
		holder.session = (BaseIoSession) session;
		holder.vhost = vhost;
		holders.put(session, holder);
	}

	public synchronized void removeSession(Object session)
	{
		VHostSessionHolder holder = holders.remove(session);
		// A checker is unregistered only if notifySessionOpen registered one.
		if (holder != null && holder.idleNotify != null)
			vhost.getIdleWorkers().unregisterIdleClient(holder.idleNotify);
	}

	public synchronized void notifySessionOpen(Object session, int protocol, IClient client)
	{
		VHostSessionHolder holder = holders.get(session);
		// Sessions that were never added are ignored, and only the first open for a holder picks a
		// checker.
		if (holder != null && holder.idleNotify == null)
		{
			IIdleNotify idleNotify = null;

			// Codes with no case leave the checker null: the client and protocol are still
			// recorded, but nothing is registered.
			switch (protocol)
			{
				case 1:
				case 4:
					idleNotify = new VHostSessionIdleRTMP(holder);
					break;
				case 34:
				case 38:
					idleNotify = new VHostSessionIdleRTSP(holder);
					break;
				case 17:
					idleNotify = new VHostSessionIdleNetConnection(holder);
					break;
				case 16:
					idleNotify = new VHostSessionIdleMediaCaster(holder);
					break;
				case 37:
					idleNotify = new VHostSessionIdleHTTPStreamer(holder);
					break;
				case 3:
				case 32:
				case 33:
					idleNotify = new VHostSessionIdleHTTP(holder);
					break;
				case 40:
					idleNotify = new VHostSessionIdleSIP(holder);
					break;
				default:
					break;
			}
			synchronized(holder)
			{
				holder.client = (Client)client;
				holder.protocol = protocol;
				holder.idleNotify = idleNotify;
			}

			// Registration comes after the holder is filled in, so a checker run by the idle
			// workers finds the client and protocol already set.
			if (idleNotify != null)
				vhost.getIdleWorkers().registerIdleClient(idleNotify);
		}
	}

	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(holders.keySet());
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		long retVal = 0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			// Every key is treated as an IoSession; copying the keys lets the loop read counters
			// without holding this lock.
			sessions = new ArrayList(holders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : sessions)
			{
				int ss = session.getScheduledWriteBytes();
				// The result is the largest queued write byte count of any one session, or 0 when
				// there are none.
				if (ss > retVal)
					retVal = ss;
			}
		}

		return retVal;
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		int retVal = 0;
		long maxBytes = 0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(holders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : sessions)
			{
				int ss = session.getScheduledWriteBytes();
				// Strictly greater, so when sessions tie at the top, the first one met in the
				// map's iteration order wins; with 100, 300 and 300 bytes that is the first 300. A
				// winning session with no info yields id 0.
				if (ss > maxBytes)
				{
					RtmpSessionInfo info = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(3, ""));
					if (info != null)
						retVal = info.getClientId();
					else
						retVal = 0;
					maxBytes = ss;
				}
			}
		}

		return retVal;
	}

	public long getScheduledReadMaxSessionBytes()
	{
		long retVal = 0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(holders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : sessions)
			{
				long ss = session.getScheduledWriteBytes();
				if (ss > retVal)
					retVal = ss;
			}
		}

		return retVal;
	}

	public long getScheduledWriteSessions()
	{
		long ss = 0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(holders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : sessions)
			{
				// Counts sessions with at least one queued write, not the requests themselves.
				if (session.getScheduledWriteRequests() > 0)
					ss++;
			}
		}

		return ss;
	}

	public long getScheduledWriteRequests()
	{
		long ss = 0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(holders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : sessions)
			{
				// Sum of queued write requests over all sessions; 0 when there are none.
				ss += session.getScheduledWriteRequests();
			}
		}

		return ss;
	}

	public long getScheduledWriteBytes()
	{
		long ss = 0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(holders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : sessions)
			{
				ss += session.getScheduledWriteBytes();
			}
		}

		return ss;
	}

	public long getWaitingReadBytes()
	{
		long ss = 0;
		List<IoSession> sessions = null;
		synchronized(this)
		{
			sessions = new ArrayList(holders.keySet());
		}
		if (sessions != null)
		{
			for (IoSession session : sessions)
			{
				ss += session.getScheduledWriteBytes();
			}
		}

		return ss;
	}
}
