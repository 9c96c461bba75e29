/*
 * Keeps a virtual host's HTTP streaming sessions by session id, and maps HTTP origin ids to
 * session ids so that an origin id keeps one session id until its session is removed. Session ids
 * come from the server's client id generator and go back to it on removal. doWatchdog runs
 * checkTimeout with the current time. checkTimeout removes timed-out sessions and calls
 * shutdownLocked on each while it holds the shared lock, then, after releasing it, notifies the
 * application for each validated session and shuts each one down. Each of the two maps also uses
 * its own monitor.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private Map<String, String> httpOriginIds = new HashMap<String, String>();
	private IVHost vhost = null;
	/**
	 * checkTimeout holds this lock for its whole sweep, and getLock hands out the same object.
	 */
	private Object lock = new Object();

	public HTTPStreamerSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * The requested id is not consulted: each call draws a fresh id from the server's generator
	 * and turns it into a decimal string.
	 */
	public String getNextSessionId(String requestedSessionId)
	{
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}

	// an HTTP origin request context always maps to the same session id
	public String httpOriginIdToSessionId(String httpOriginId)
	{
		synchronized(httpOriginIds)
		{
			String sessionId = httpOriginIds.get(httpOriginId);
			// The first request for an origin id creates and records a session id, and later
			// requests return that same id.
			if (sessionId == null)
			{
				sessionId = getNextSessionId(null);
				httpOriginIds.put(httpOriginId, sessionId);
			}
			return sessionId;
		}
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		if (sessionId == null)
			return null;
		synchronized(sessions)
		{
			return sessions.get(sessionId);
		}
	}

	public void addSession(IHTTPStreamerSession httpSession)
	{
		synchronized(sessions)
		{
			sessions.put(httpSession.getSessionId(), httpSession);
		}
	}

	public IHTTPStreamerSession removeSession(IHTTPStreamerSession httpSession)
	{
		String sessionId = httpSession.getSessionId();
		// Stays null when the session was not registered.
		IHTTPStreamerSession ret = null;
		synchronized(sessions)
		{
			ret = sessions.remove(sessionId);
		}
		synchronized(httpOriginIds)
		{
			// Drops an origin-id entry that maps to this session id, so the origin gets a new id
			// on its next request.
			httpOriginIds.values().remove(sessionId);
		}
		// A non-numeric id, or a failure in the generator, is swallowed, so the method still
		// returns the removed map entry.
		try
		{
			Server.getInstance().getClientIdGenerator().releaseId(Integer.parseInt(sessionId));
		}
		catch (Exception e)
		{
		}
		return ret;
	}

	public void notifySessionCreate(IHTTPStreamerSession httpSession)
	{
		WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).debug("HTTPStreamerSessions.notifySessionCreate: " + httpSession.getSessionId());
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// Each of the up to three listeners runs in its own try block, so one that throws does not
		// stop the rest, and its error is only logged.
		try
		{
			appInstance.notifyHTTPSessionDestroy(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.notifySessionDestroy: " + e.toString());
		}
		try
		{
			appInstance.getModFunctions().onHTTPSessionDestroy(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.notifySessionDestroy: " + e.toString());
		}
		if (httpSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify)httpSession).notifyHTTPSessionDestroy(appInstance, httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.notifySessionDestroy: " + e.toString());
			}
		}
	}

	// shuts down every session that timed out
	public void checkTimeout(long now)
	{
		List<IHTTPStreamerSession> expired = new ArrayList<IHTTPStreamerSession>();
		List<IHTTPStreamerSession> validated = new ArrayList<IHTTPStreamerSession>();
		synchronized(lock)
		{
			// Copies the sessions under their monitor so that removeSession can change the map
			// while this loop runs.
			List<IHTTPStreamerSession> all = new ArrayList<IHTTPStreamerSession>();
			synchronized(sessions)
			{
				all.addAll(sessions.values());
			}
			for (IHTTPStreamerSession httpSession : all)
			{
				if (httpSession.isTimeout(now))
				{
					removeSession(httpSession);
					// Only sessions that were validated when they expired get a destroy
					// notification below.
					if (httpSession.isValidated())
						validated.add(httpSession);
					httpSession.shutdownLocked();
					expired.add(httpSession);
				}
			}
		}

		// Notification and the full shutdown run after the lock is released.
		for (IHTTPStreamerSession httpSession : expired)
		{
			IApplicationInstance appInstance = httpSession.getAppInstance();
			// A session with no application instance gets no notification but is still shut down.
			if (appInstance != null && validated.contains(httpSession))
				notifySessionDestroy(appInstance, httpSession);
			try
			{
				// A failing shutdown is logged and does not stop the remaining sessions.
				httpSession.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.checkTimeout[" + httpSession.getSessionId() + "]: " + e.toString());
			}
		}
	}

	public void doWatchdog()
	{
		checkTimeout(System.currentTimeMillis());
	}
}
