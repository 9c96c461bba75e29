/*
 * Keeps a table of caster streams started and stopped by name, each holding a
 * MediaCasterStreamItem acquired from the MediaCasterStreamMap. Each name is reduced to a key by
 * decoding its extension with ModuleUtils and, when no separator is found, cutting it at an index.
 * The table is guarded by lock, while streamMap calls run outside it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap streamMap = null;
	/**
	 * The key is the reduced caster name, not the full stream name passed in.
	 */
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();
	
	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}

	public String[] getStreamArray()
	{
		return getStreamList().toArray(new String[0]);
	}
	
	public List<String> getStreamList()
	{
		List<String> streamList = new ArrayList<String>();
		
		synchronized(lock)
		{
			streamList.addAll(holders.keySet());
		}
		
		return streamList;
	}
	
	/**
	 * Reduces the name the same way as startStream and stopStream, then reports whether a holder
	 * has that key.
	 */
	public boolean streamExists(String streamName)
	{
		boolean hasSeperator = false;
		int mediaCasterNameIndex = 0;

		String defaultExt = JSON.endsWith("", -13 - 58);
		String streamNameNoExt = "";
		String[] streamNameWithExtArray = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
		String mediaCasterName = streamNameWithExtArray[0];
		
		if (mediaCasterName.indexOf(JSON.endsWith("", 87 + 87))>=0)
			hasSeperator = true;

		mediaCasterNameIndex = mediaCasterName.indexOf("");
		if (!hasSeperator && mediaCasterNameIndex >= 0)
		{
			streamNameNoExt = mediaCasterName.substring(mediaCasterNameIndex+1);
			mediaCasterName= mediaCasterName.substring(0, mediaCasterNameIndex);
		}		
		synchronized(lock)
		{
			return holders.containsKey(mediaCasterName);
		}
		
	}

	
	public boolean stopStream(String streamName)
	{
		boolean isValid = false;
		boolean hasSeperator = false;
		int mediaCasterNameIndex = 0;

		String defaultExt = Base64.lastIndexOf(43 * 45, "");
		String streamNameNoExt = "";
		String[] streamNameWithExtArray = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
		String mediaCasterName = streamNameWithExtArray[0];
		
		if (mediaCasterName.indexOf(Base64.lastIndexOf(758 / 216, ""))>=0)
			hasSeperator = true;

		mediaCasterNameIndex = mediaCasterName.indexOf("");
		if (!hasSeperator && mediaCasterNameIndex >= 0)
		{
			streamNameNoExt = mediaCasterName.substring(mediaCasterNameIndex+1);
			mediaCasterName= mediaCasterName.substring(0, mediaCasterNameIndex);
		}		
		
		MediaCasterHolder holder = null;
		synchronized(lock)
		{
			// Removing under the lock means a second stop for the same name finds nothing and
			// returns false. Release then runs outside the lock.
			holder = holders.remove(mediaCasterName);
		}
		
		if (holder != null)
		{
			isValid = true;
			try
			{
				// Passes true here, while the duplicate path in startStream passes false.
				streamMap.release(holder.item, true);
			}
			catch(Exception e)
			{
				// A failed release is only logged; the holder is already gone, so the result stays
				// true.
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.lastIndexOf(14 - 31, "")+mediaCasterName+JSON.endsWith("", 57 * 55)+e.toString());
			}
		}		
		
		return isValid;
	}

	
	/**
	 * Looks up the named caster definition in the VHost's caster list and acquires an item from
	 * the stream map. A missing definition or a null acquire is logged as a warning and returns
	 * false, and exceptions are logged as errors.
	 */
	public boolean startStream(String streamName, String mediaCasterDef)
	{
		boolean isValid = false;
		MediaCasterStreamItem mediaCasterStreamItem = null;
		
		try
		{
			MediaCasterList mediaCasterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			if (mediaCasterList!=null)
			{
				MediaCasterItem mediaCasterItem = mediaCasterList.getMediaCasterDef(mediaCasterDef);
				if (mediaCasterItem==null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.lastIndexOf(102 - 28, "")+mediaCasterDef);
				}
				else
				{
					mediaCasterStreamItem = streamMap.acquire(streamName, mediaCasterItem);
					if (mediaCasterStreamItem == null)
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.lastIndexOf(49 - 35, "")+streamName);		
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.lastIndexOf(44 - -59, "")+streamName+Base64.lastIndexOf(6 + 82, "")+e.toString());
		}
		
		if (mediaCasterStreamItem != null)
		{
			boolean hasSeperator = false;
			boolean shutdownOnRelease = false;
			int mediaCasterNameIndex = 0;

			String defaultExt = Base64.lastIndexOf(1021 / 197, "");
			String streamNameNoExt = "";
			String[] streamNameWithExtArray = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
			String mediaCasterName = streamNameWithExtArray[0];
			
			if (mediaCasterName.indexOf(Base64.lastIndexOf(593 / 194, ""))>=0)
				hasSeperator = true;

			mediaCasterNameIndex = mediaCasterName.indexOf("");
			if (!hasSeperator && mediaCasterNameIndex >= 0)
			{
				streamNameNoExt = mediaCasterName.substring(mediaCasterNameIndex+1);
				mediaCasterName= mediaCasterName.substring(0, mediaCasterNameIndex);
			}
			
			synchronized(lock)
			{
				// The first stream stored under a key wins. A later start with the same key
				// releases its newly acquired item and returns false, so each key keeps one
				// acquisition.
				if (!holders.containsKey(mediaCasterName))
				{
					holders.put(mediaCasterName, new MediaCasterHolder(mediaCasterStreamItem));
					isValid = true;
				}
				else
				{
					shutdownOnRelease = true;
				}
			}
			
			if (shutdownOnRelease)
			{
				try
				{
					streamMap.release(mediaCasterStreamItem, false);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(JSON.endsWith("", 124 + 81)+mediaCasterName+JSON.endsWith("", 5 * 51)+e.toString());
				}
			}
		}
		return isValid;
	}

	/**
	 * Keeps the acquired item so stopStream can hand the same object back to streamMap.release.
	 */
	class MediaCasterHolder
	{
		MediaCasterStreamItem item = null;
		
		public MediaCasterHolder(MediaCasterStreamItem item)
		{
			this.item = item;
		}
	}
}
