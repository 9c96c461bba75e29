/*
 * Static helpers that decide how the stores of a multi-bitrate recording are compared in time and
 * which store starts first. chooseAlignmentTimeScale checks each store's time map for strictly
 * increasing packet timecodes. getEarliestStore ranks stores by the start of their earliest audio
 * or video entry under a given time scale. Throughout, -1 means no usable time.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{
	/**
	 * Starts with packet time and switches to UTC time if any non-null store's packet timecodes
	 * fail to increase. One such store is enough, and null stores are ignored.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> storeList)
	{
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		for(IDvrStreamStore store : storeList)
		{
			if(store == null)
				continue;
			
			boolean isIncreasing = arePacketTimesIncreasing(store);
			if(!isIncreasing)
				timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		
		return timeScale;
	}
	
	/**
	 * Stores with no usable start (-1) are skipped. Because the comparison is strict, a tie keeps
	 * the store that comes first in the list. Returns null when no store qualifies.
	 */
	public static IDvrStreamStore getEarliestStore(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> storeList)
	{
		long earliest = -1;
		IDvrStreamStore earliestStore = null;
		
		for(IDvrStreamStore store : storeList)
		{
			if(store == null)
				continue;
			
			long additional = getEarliestStartTime(timeScale, store);
			if(additional == -1)
				continue;
			
			if(earliestStore == null || additional < earliest)
			{
				earliest = additional;
				earliestStore = store;
			}
		}
		
		return earliestStore;
	}
	
	public static long getEarliestStartTime(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		DvrManifestEntry firstEntry = getEarliestEntry(timeScale, store);
		if(firstEntry == null)
			return -1;
		
		return getTimeScaleStart(timeScale, firstEntry);
	}
	
	/**
	 * Compares the first audio entry (type 8) with the first video entry (type 9) and keeps the
	 * one with the smaller start under the chosen scale. Video wins only if strictly earlier, so
	 * equal starts return the audio entry. For example, audio at 5000 and video at 4800 return the
	 * video entry.
	 */
	public static DvrManifestEntry getEarliestEntry(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		DvrManifestEntry earliest = null;
		long eLowestModtimeSeconds = -1;
		
		if(store == null)
			return null;
		
		IDvrManifest manifest = store.getManifest();
		if(manifest == null)
			return null;
		
		if(manifest.hasAudio())
		{
			// audio entries
			DvrManifestEntry entry = manifest.getFirstEntry(8);
			if (entry != null)
			{
				long modtimeSeconds = getTimeScaleStart(timeScale, entry);
				if(modtimeSeconds != -1)
				{
					eLowestModtimeSeconds = modtimeSeconds;
					earliest = entry;
				}
			}
		}
		if(manifest.hasVideo())
		{
			// video entries
			DvrManifestEntry entry = manifest.getFirstEntry(9);
			if (entry != null)
			{
				long modtimeSeconds = getTimeScaleStart(timeScale, entry);
				if(modtimeSeconds != -1)
				{
					if (earliest == null || modtimeSeconds < eLowestModtimeSeconds)
					{
						eLowestModtimeSeconds = modtimeSeconds;
						earliest = entry;
					}
				}
			}
		}

		return earliest;
	}

	/**
	 * Picks the start field that matches the time scale. An unhandled scale yields -1, so callers
	 * treat it like a missing entry.
	 */
	private static long getTimeScaleStart(IDvrConstants.DvrTimeScale timeScale, DvrManifestEntry entry)
	{
		if (entry == null)
			return -1;
		
		switch(timeScale)
		{
			case DVR_TIME:
				return entry.getStartTimecode();
			case UTC_TIME:
				return entry.getUtcStartTime();
			case PACKET_TIME:
				return entry.getPacketStartTime();
			default:
				return -1;
		}
	}	
	
	/**
	 * A missing store, manifest or time map counts as increasing, so it never forces UTC time.
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		if(store == null)
			return true;
		
		IDvrManifest manifest = store.getManifest();
		if(manifest == null)
			return true;
		
		IDvrTimeMap timemap = manifest.getTimeMap();
		
		return isTimeMapIncreasing(timemap);
	}
	
	private static boolean isTimeMapIncreasing(IDvrTimeMap timemap)
	{
		if(timemap == null)
			return true;
		
		List<TimeMapRecord> records = timemap.getTimeMap();
		if(CollectionUtils.isEmpty(records))
			return true;
		
		if(records.size() < 2)
			return true;
		
		long lastTimecode = records.get(0).packetTimecode;
		
		// Each record must be strictly greater than the one before it, so timecodes 0, 100, 100
		// fail at the third record.
		for(int i=1; i<records.size(); i++)
		{
			TimeMapRecord record = records.get(i);
			
			if(record.packetTimecode <= lastTimecode)
				return false;
			
			lastTimecode = record.packetTimecode;
		}
		
		return true;
	}	
}
