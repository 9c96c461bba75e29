/*
 * One cached caster stream entry that creates its IMediaCaster through MediaCasterFactory the
 * first time it is acquired or a player registers. It tracks players, a lock count and the
 * last-used time under its private lock object. doWatchdog uses these to shut an idle caster down
 * after the item's keepAliveTime; otherwise it defers to the caster's own watchdog. The
 * application instance is told about creation, player registration and removal, and destruction.
 * init must run before anything that may create the caster, since creation reads streamMap and
 * mediaCasterItem.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String 		mediaCasterId 				= "";
	private String 		streamExt					= JSON.endsWith("", 39 * 11);
	private String		liveStreamPacketizer		= null;
	private String		liveStreamRepeater			= null;
	private MediaCasterItem mediaCasterItem			= null;
	private MediaCasterStreamMap streamMap			= null;
	private IMediaCaster mediaCaster				= null;
	private boolean shutdownOnRelease 				= false;
	private boolean valid							= true;
	private List<IMediaStreamPlay> players			= new ArrayList<IMediaStreamPlay>();
	/**
	 * Raised by acquire and lowered by release; while it is not zero the idle shutdown in
	 * doWatchdog never fires.
	 */
	private int lockCount							= 0;
	/**
	 * Stays 0 until unregisterPlayer, acquireAndRelease or release sets it, and doWatchdog does
	 * not treat an item with 0 as idle.
	 */
	private long lastUsedTime						= 0;
	private Object lock								= new Object();
	private long uniqueId							= -1;
	
	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public Object getLock()
	{
		return lock;
	}
	
	public long getUniqueId()
	{
		return uniqueId;
	}

	
	public boolean isValid()
	{
		boolean ret = false;
		
		synchronized(lock)
		{
			ret = valid;
		}
		
		return ret;
	}
	
	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}
	
	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	
	public IMediaCaster getMediaCaster()
	{
		synchronized(lock)
		{
			return mediaCaster;
		}
	}
	
	/**
	 * Creation happens under the lock, so concurrent callers get a single caster. With false it
	 * only returns what exists, and callers treat null as no caster.
	 */
	private final IMediaCaster obtainMediaCaster(boolean createIfNoInit)
	{
		synchronized(lock)
		{
			if (mediaCaster == null && createIfNoInit)
			{
				mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
				((ApplicationInstance)(streamMap.getApplicationInstance())).notifyMediaCasterCreate((mediaCaster));
			}
			return mediaCaster;
		}
	}


	public void registerPlayer(IMediaStreamPlay stream)
	{
		IMediaCaster tmMediaCaster = obtainMediaCaster(true);
		if (tmMediaCaster==null)
			return;
		
		synchronized(lock)
		{
			// Duplicates are not stored, but the caster's registerPlayer below still runs on every
			// call.
			if (!players.contains(stream))
				players.add(stream);
		}
		
		// Called outside the item lock, so the caster's work does not hold it.
		tmMediaCaster.registerPlayer(stream);
		
		((ApplicationInstance)(streamMap.getApplicationInstance())).notifyMediaCasterRegisterPlayer((tmMediaCaster), (stream));		

	}
		
	public void unregisterPlayer(IMediaStreamPlay stream)
	{
		IMediaCaster tmMediaCaster = obtainMediaCaster(false);
		if (tmMediaCaster==null)
			return;
		
		synchronized(lock)
		{
			if (players.contains(stream))
				players.remove(stream);
			
			lastUsedTime = System.currentTimeMillis();
		}
		
		tmMediaCaster.unregisterPlayer(stream);
		
		((ApplicationInstance)(streamMap.getApplicationInstance())).notifyMediaCasterUnRegisterPlayer((tmMediaCaster), (stream));		
	}
	
	
	public boolean doWatchdog()
	{
		IMediaCaster tmMediaCaster = obtainMediaCaster(false);
		if (tmMediaCaster==null)
			return false;

		boolean aborted = false;
		long currentTime = System.currentTimeMillis();
		
		int keepAliveTime = mediaCasterItem.getKeepAliveTime();
		
		synchronized(lock)
		{
			// Idle means no locks, no players, a positive keep-alive, and a stamped last use older
			// than the keep-alive. With a 2000 ms keep-alive, last use at 10000 and now at 12500,
			// 2500 > 2000 triggers shutdown. valid is cleared inside the lock so isValid reports
			// false before shutdown runs.
			if (lockCount==0 && players.size()==0 && keepAliveTime>0 && lastUsedTime > 0 && currentTime-lastUsedTime>keepAliveTime)
			{
				aborted = true;
				valid = false;
			}
		}
		
		if (aborted)
			shutdown(false);
		else
			aborted = tmMediaCaster.doWatchdog();
		
		return aborted;
	}

	public void reset()
	{
		IMediaCaster tmMediaCaster = obtainMediaCaster(false);
		if (tmMediaCaster==null)
			return;

		tmMediaCaster.forceReset();
		return;
	}
	
	/**
	 * The item is marked invalid and its players are cleared first. An exception from the caster's
	 * shutdown is ignored so the destroy notification is still attempted.
	 */
	public void shutdown(boolean finalShutdown)
	{
		IMediaCaster tmMediaCaster = obtainMediaCaster(false);
		if (tmMediaCaster==null)
			return;

		synchronized(lock)
		{
			valid = false;
			players.clear();
		}
		
		try {
			tmMediaCaster.shutdown(finalShutdown);
		}
		catch(Exception e) {}
		
		try {
			((ApplicationInstance)(streamMap.getApplicationInstance())).notifyMediaCasterDestroy((tmMediaCaster));
		} catch (Exception ecreate)
		{
		}
		
		return;
	}
	
	
	public int getPlayerCount()
	{
		int ret = 0;
		
		synchronized(lock)
		{
			ret = players.size();
		}
		
		return ret;
	}
	

	public int getLockCount()
	{
		synchronized(lock)
		{
			return lockCount;
		}
	}
	
	
	/**
	 * Stamps the use time without raising lockCount and creates the caster if needed, so the
	 * watchdog may reclaim it once keepAliveTime has passed.
	 */
	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			lastUsedTime = System.currentTimeMillis();
		}
		
		obtainMediaCaster(true);
	}

	public void acquire()
	{
		synchronized(lock)
		{
			lockCount++;
		}
		
		obtainMediaCaster(true);
	}

	/**
	 * Must pair with an earlier acquire. The count has no floor, so an extra release makes it
	 * negative, and the lockCount==0 idle test then fails.
	 */
	public void release()
	{
		synchronized(lock)
		{
			lockCount--;
			lastUsedTime = System.currentTimeMillis();
		}
	}
	

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}	



	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}


	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}


	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}


	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}


	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}


	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
}
