/*
 * Caches Verimatrix keys by position id and fetches missing ones from the module's smooth or
 * cupertino key server. getKey checks the cache and, on a miss, makes a blocking request.
 * preFetchKey queues uncached resources and, through runIfNeeded, hands this runnable to the
 * thread pool; run then drains the queue using the module's ping timeout. trim evicts entries idle
 * longer than trimTimeout, and deactivate stops both the worker and trimming. The queue, the
 * cache, isRunning and active are all guarded by lock.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * Set when a worker is submitted and cleared by run on exit, so at most one worker drains the
	 * queue at a time.
	 */
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	/**
	 * Idle age before eviction in milliseconds: 10 * 60 * 1000 = 600000, which is ten minutes
	 * since lastAccessTime.
	 */
	protected int trimTimeout = 10 * 60 * 1000;
	
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	public VerimatrixResource getKey(long resourceId, long position, String streamName)
	{
		return getKey(resourceId, position, streamName, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);		
	}
	
	/**
	 * Returns null when the server is marked unavailable, when the reply is not a good key, or
	 * when the request throws. Unlike run, the request uses the per-type request timeout.
	 */
	public VerimatrixResource getKey(long resourceId, long position, String streamName, int resourceType)
	{
		VerimatrixResource resource = null;
		String positionId = VerimatrixResource.getPositionId(resourceId, position, streamName, resourceType);

		if (resource == null)
		{
			synchronized(lock)
			{
				// A hit does not refresh lastAccessTime; only preFetchKey or a new fetch sets it,
				// so trim ages entries from those times.
				resource = resourceList.get(positionId);
			}
			if (resource != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.lastIndexOf(17 * 43, "")+positionId);
		}

		if (resource == null)
		{
			try
			{
				if (module.isServerAvailable(resourceType))
				{
					VerimatrixKeyResponse res = null;
					if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						res = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.smoothRequestTimeout, module.smoothKeyServerSecure, resourceId, streamName, position,resourceType);
					else
						res = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.cupertinoRequestTimeout, module.cupertinoKeyServerSecure, resourceId, streamName, position, resourceType);

					if (res.isGoodKey())
					{
						resource = new VerimatrixResource(resourceId, position, streamName, resourceType);
						resource.key = res.key;
						resource.location = res.location;
						resource.locationBase = res.locationBase;
						resource.lastAccessTime = System.currentTimeMillis();
						// The key id and the two URL fields are kept only for smooth resources.
						if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						{
							resource.keyId = res.keyId;
							resource.laUrl = res.laurl;
							resource.lauUrl = res.lauurl;
						}
						
						// The request above runs outside the lock, so network time does not block
						// other callers; a later put for the same id replaces an earlier one.
						synchronized(lock)
						{
							resourceList.put(positionId, resource);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(JSON.endsWith("", 54 + 24)+e.toString());
			}
			
			if (resource != null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.endsWith("", 47 * 63)+positionId+Base64.lastIndexOf(53 * 53, "")+BufferUtils.encodeHexString(resource.key));
		}
		
		if (resource == null && module.debugLog)
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.endsWith("", 79 + 71)+positionId);
		
		return resource;
	}

	public void preFetchKey(long resourceId, long position, String streamName, int resourceType)
	{
		VerimatrixResource verimatrixResource = new VerimatrixResource(resourceId, position, streamName, resourceType);
		preFetchKey(verimatrixResource);
	}

	/**
	 * A cached entry is only touched, which keeps trim from evicting it. Otherwise the resource is
	 * queued unless an equal one (same id, position, stream name and type) is already waiting. A
	 * worker is then started if none is running.
	 */
	public void preFetchKey(VerimatrixResource verimatrixResource)
	{
		String positionId = verimatrixResource.getPositionId();
		long curTime = System.currentTimeMillis();
		synchronized(lock)
		{
			VerimatrixResource resource = resourceList.get(positionId);
			if (resource != null)
			{
				resource.lastAccessTime = curTime;			
			}
			else
			{
				if (!fetchQueue.contains(verimatrixResource))
					fetchQueue.add(verimatrixResource);
			}

			runIfNeeded();
		}
	}
	
	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}
	}
		
	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

	public boolean isRunning()
	{
		synchronized (lock)
		{
			return isRunning;
		}
	}

	/**
	 * Called with lock already held by preFetchKey; Java monitors are reentrant, so the nested
	 * synchronized does not block.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (active && !isRunning && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}

	public boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			return fetchQueue.size() > 0;
		}
	}
	
	public void deactivate()
	{
		synchronized (lock)
		{
			active = false;
		}
	}
	
	/**
	 * Copies the cache values under the lock, then rechecks each entry under a short lock of its
	 * own. With the default timeout, an entry last accessed 700000 ms ago is removed and one at
	 * 500000 ms is kept. It returns as soon as deactivate is seen.
	 */
	public void trim()
	{
		List<VerimatrixResource> theList = new ArrayList<VerimatrixResource>();
		synchronized(lock)
		{
			if (!active)
				return;
			theList.addAll(resourceList.values());
		}
		
		long curTime = System.currentTimeMillis();
		for(VerimatrixResource verimatrixResource : theList)
		{
			String positionId = verimatrixResource.getPositionId();
			boolean remove = false;
			synchronized(lock)
			{
				if ((curTime - verimatrixResource.lastAccessTime) > trimTimeout)
				{
					resourceList.remove(positionId);
					remove = true;
				}

				if (!active)
					return;
			}

			if (remove && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.endsWith("", 1290 / 188)+positionId);
		}
	}
	
	/**
	 * The first pass has no resource and only takes one from the queue; each later pass fetches
	 * the resource taken on the pass before. isRunning is cleared under the same lock that checks
	 * the queue, so a resource queued by preFetchKey is either picked up here or finds isRunning
	 * false and starts a new worker.
	 */
	public void run()
	{
		VerimatrixResource verimatrixResource = null;
		
		while(true)
		{
			try
			{
				if (verimatrixResource != null && module.isServerAvailable(verimatrixResource.resourceType))
				{
					VerimatrixKeyResponse res = null;
					
					if (verimatrixResource.resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						res = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.pingTimeout, module.smoothKeyServerSecure, verimatrixResource.resourceId, verimatrixResource.streamName, verimatrixResource.position, verimatrixResource.resourceType);
					else
						res = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.pingTimeout, module.cupertinoKeyServerSecure, verimatrixResource.resourceId, verimatrixResource.streamName, verimatrixResource.position, verimatrixResource.resourceType);

					// Only the key, location and access time are copied here, not locationBase or
					// the smooth-only fields that getKey stores.
					if (res.isGoodKey())
					{
						String positionId = verimatrixResource.getPositionId();
						verimatrixResource.key = res.key;
						verimatrixResource.location = res.location;
						verimatrixResource.lastAccessTime = System.currentTimeMillis();
						
						synchronized(lock)
						{
							resourceList.put(positionId, verimatrixResource);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(JSON.endsWith("", 644 / 189)+e.toString());
			}
				
			synchronized(lock)
			{
				if (active && fetchQueue.size() > 0)
					verimatrixResource = fetchQueue.remove(0);
				else
				{
					isRunning = false;
					return;
				}
			}
		}
	}
}
