/*
 * Keeps one process-wide registry that reference-counts multicast listener threads by group.
 * acquireAuthorizer hands out a new id on every call, and it creates and starts a listener only
 * for the first id of a group. releaseAuthorizer drops an id and shuts the listener down when its
 * group has no ids left. Both maps are changed only under mutex, while starting and stopping a
 * thread happen after the lock is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	public static Object staticLock = new Object();
	/**
	 * Created lazily by getInstance under staticLock, so concurrent first calls share one
	 * instance.
	 */
	public static SmoothStreamingMulticastAuthorizers instance = null;
	/**
	 * Ids start at 1 and are never reused, so a released id can never later name another group's
	 * listener.
	 */
	private long nextId = 1;
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	/**
	 * A group stays in this map exactly as long as its entry still holds at least one id.
	 */
	private Map<String, AuthorizerEntry> entriesByGroup = new HashMap<String, AuthorizerEntry>();
	private Object mutex = new Object();
	
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if(instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			return instance;
		}
	}

	public SmoothStreamingMulticastAuthorizer getAuthorizer(long authorizerId)
	{
		SmoothStreamingMulticastAuthorizer ret = null;
		Long key = new Long(authorizerId);
		synchronized(mutex)
		{
			AuthorizerEntry entry = entriesById.get(key);
			if(entry != null)
			{
				ret = entry.authorizer;
			}
		}
		
		return ret;
	}
	
	public boolean releaseAuthorizer(long authorizerId)
	{
		boolean ret = false;
		Long key = new Long(authorizerId);
		AuthorizerEntry entry = null;

		boolean done = false;
		synchronized(mutex)
		{
			// Unknown or already released ids are not found, so a repeated release returns false
			// and changes nothing. For example, two acquires for one group give ids 1 and 2;
			// releasing 1 keeps the thread running, and releasing 2 removes the group and stops
			// the thread.
			entry = entriesById.remove(key);
			if(entry != null)
			{
				ret = true;
				entry.ids.remove(key);
				if(entry.ids.size() <= 0)
				{
					entriesByGroup.remove(entry.group);
					done = true;
				}
			}
		}
		
		if(done)
		{
			// shutdown multicast
			try
			{
				entry.authorizer.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.endsWith("", 13*9) + e.toString());
			}
		}
		
		return ret;
	}
	
	public long acquireAuthorizer(String group)
	{
		return acquireAuthorizer(group, 0);
	}

	public long acquireAuthorizer(String group, int packetSize)
	{
		long ret = -1;
		boolean done = false;
		AuthorizerEntry entry = null;
		synchronized(mutex)
		{
			entry = entriesByGroup.get(group);
			if(entry == null)
			{
				entry = new AuthorizerEntry();
				entry.group = group;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(group);
				done = true;
				// The entry is registered before init runs, so a concurrent acquire for the same
				// group finds it and does not start a second thread.
				entriesByGroup.put(group, entry);
			}
			
			ret = nextId;
			Long key = new Long(nextId);
			entry.ids.add(key);
			entriesById.put(key, entry);
			nextId++;
		}
		
		// start multicast
		if(done)
		{
			try
			{
				entry.authorizer.init();
			}
			catch (Exception e)
			{
				// The id is still returned and registered even if start-up failed, so the caller
				// must still release it.
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.endsWith("", 10+100) + e.toString());
			}
		}
		
		return ret;
	}

	class AuthorizerEntry
	{
		Set<Long> ids = new HashSet<Long>();
		String group = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
}
