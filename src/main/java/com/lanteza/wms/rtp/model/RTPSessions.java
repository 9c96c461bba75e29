/*
 * Keeps the RTP sessions of one virtual host keyed by session id, drawing ids from the server-wide
 * client id generator and handing them back when a session is removed. The session map and the
 * listener list are each guarded by their own monitor, and readers get copies. Create and destroy
 * events go first to the registered listeners, then to the application instance, then to its
 * module functions.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vhost = null;
	private List<IRTPSessionNotify> sessionNotifiers = new ArrayList<IRTPSessionNotify>();

	public RTPSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * The id is the generator's number as a decimal string, which releaseSessionId parses back.
	 */
	public String getNextSessionId()
	{
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}
	
	public List<String> getSessionIds()
	{
		List<String> ids = new ArrayList<String>();
		synchronized(sessions)
		{
			ids.addAll(sessions.keySet());
		}
		return ids;
	}
	
	/**
	 * An id that is not a non-negative integer releases nothing: "42" frees 42, while "abc" stays
	 * -1 and is skipped.
	 */
	public void releaseSessionId(String id)
	{
		int intId = -1;
		try{                      		intId = Integer.parseInt(id);  }
		catch(Exception e) {}
		if (intId >= 0)
				Server.getInstance().getClientIdGenerator().releaseId(intId);
	}

	public RTPSession getSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.get(sessionId);
		}
		return session;
	}

	/**
	 * The id is released even when nothing was stored under it, in which case null is returned.
	 */
	public RTPSession removeSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.remove(sessionId);
		}
		releaseSessionId(sessionId);
		return session;
	}

	public RTPSession removeSession(RTPSession session)
	{
		RTPSession retSession = null;
		synchronized(sessions)
		{
			retSession = sessions.remove(session.getSessionId());
		}
		releaseSessionId(session.getSessionId());
		return retSession;
	}

	/**
	 * A session already stored under the same id is replaced without notice.
	 */
	public RTPSession addSession(RTPSession session)
	{
		synchronized(sessions)
		{
			session.setVHost(vhost);
			sessions.put(session.getSessionId(), session);
		}
		return session;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public void addSessionListener(IRTPSessionNotify sessionNotifier)
	{
		synchronized(sessionNotifiers)
		{
			sessionNotifiers.add(sessionNotifier);
		}
	}
	
	public void removeSessionListener(IRTPSessionNotify sessionNotifier)
	{
		synchronized(sessionNotifiers)
		{
			sessionNotifiers.remove(sessionNotifier);
		}
	}

	/**
	 * Each step has its own try, so a failure in one, including a null appInstance, is logged and
	 * the later steps still run.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession session)
	{
		try{                      		notifySessionCreate(session);  }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.endsWith("",-30-(-20)) + e.toString());
		}
		try{                      		appInstance.notifyRTPSessionCreate(session);  }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.endsWith("",-31-(-53)) + e.toString());
		}
		try{                      		appInstance.getModFunctions().onRTPSessionCreate(session);  }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.lastIndexOf(88+89,"") + e.toString());
		}		
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession session)
	{
		try{                      		notifySessionDestroy(session);  }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.lastIndexOf(14-22,"") + e.toString());
		}
		try{                      		appInstance.notifyRTPSessionDestroy(session);  }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.lastIndexOf(59-(-23),"") + e.toString());
		}
		try{                      		appInstance.getModFunctions().onRTPSessionDestroy(session);  }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.lastIndexOf(891/219,"") + e.toString());
		}
	}

	
	/**
	 * Listeners are called on a copy taken under the lock, so they may add or remove listeners
	 * during the callback. An exception from one listener skips the rest and reaches the caller.
	 */
	public void notifySessionCreate(RTPSession session)
	{
		List<IRTPSessionNotify> notifiers = null;
		synchronized(sessionNotifiers)
		{
			notifiers = new ArrayList<IRTPSessionNotify>(sessionNotifiers);
		}
		
		for(IRTPSessionNotify notifier : notifiers)
		{
			notifier.onRTPSessionCreate(session);
		}
	}

	public void notifySessionDestroy(RTPSession session)
	{
		List<IRTPSessionNotify> notifiers = null;
		synchronized(sessionNotifiers)
		{
			notifiers = new ArrayList<IRTPSessionNotify>(sessionNotifiers);
		}
		
		for(IRTPSessionNotify notifier : notifiers)
		{
			notifier.onRTPSessionDestroy(session);
		}
	}

}
