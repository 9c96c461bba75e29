/*
 * Per-vhost HTTP streamer state: the session collection, a GUID that feeds per-stream encryption
 * keys, and idle-time housekeeping. init registers it with the vhost's idle workers. After that,
 * onIdle queues a single reusable worker on the handler thread pool at most once per idleInterval,
 * and the worker runs the sessions' timeout check. The queued flag, guarded by idleLock, stops a
 * second run from being queued while one is pending. shutdown unregisters it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify
{
	
	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	/**
	 * Minimum gap between timeout checks, in the same units as the elapsedTime passed to onIdle.
	 */
	private int idleInterval = 500;
	private long lastIdleTime = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object idleLock = new Object();
	private String guid = null;

	@NoMBean
	public void doWatchdog()
	{
		if (sessions != null)
			sessions.doWatchdog();
	}
	
	public HTTPStreamerContext(IVHost vhost)
	{
		this.vHost = vhost;
		sessions = new HTTPStreamerSessions(vhost);
		guid = UUID.randomUUID().toString();
	}
	
	/**
	 * A new GUID changes every key that getEncKey produces afterwards.
	 */
	public void regenerateGuid()
	{
		synchronized(guid)
		{
			this.guid = UUID.randomUUID().toString();
		}
	}

	public String getGuid()
	{
		synchronized(guid)
		{
			return this.guid;
		}
	}
	
	/**
	 * Hashes the GUID, application name, instance name and stream name concatenated together, and
	 * keeps the first 16 bytes. It returns null if the hash is null. The same inputs under the
	 * same GUID always give the same key.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String inStreamName)
	{
		byte[] encKey = null;
		byte[] inceKey = MD5DigestUtils.generateHashBytes(getGuid() + "" + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + inStreamName);
		if (inceKey != null)
		{
			encKey = new byte[16];
			System.arraycopy(inceKey, 0, encKey, 0, encKey.length);
		}

		return encKey;
	}
	
	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}

	public void onIdle(long elapsedTime)
	{
		// The first call always passes. lastIdleTime moves only when a run is actually queued, so
		// a call skipped because a run is pending is retried on the next idle tick.
		if  (lastIdleTime == -1 || elapsedTime - lastIdleTime >= idleInterval)
		{
			boolean doEnqueue = false;
			synchronized(idleLock)
			{
				if(!idleWorker.queued)
				{
					idleWorker.queued = true;
					idleWorker.idleTime = elapsedTime;
					doEnqueue = true;
				}
			}
			
			if (doEnqueue)
			{
				lastIdleTime = elapsedTime;
				vHost.getHandlerThreadPool().execute(idleWorker);
			}
		}
	}

	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);
	}
	
	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}

	class HTTPStreamerIdleWorker implements Runnable
	{
		boolean queued = false;
		long idleTime = -1;

		public HTTPStreamerIdleWorker()
		{
		}

		@Override
		public void run()
		{
			try
			{
				sessions.checkTimeout(idleTime);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(Base64.lastIndexOf(1367 / 244, "") + e.toString());
			}
			// Cleared after the check, even when the check threw, so the next onIdle can queue the
			// worker again.
			synchronized(idleLock)
			{
				queued = false;
			}
		}
	}

}
