/*
 * Maps playlist positions and packet times between the recordings of several bitrates of one
 * stream, so that a request against one store can be answered from another store when its own
 * entry is missing. Each store's DvrPlaylistAlignmentEntry comes in through add and is kept both
 * by stream name and by bitrate, while recalculateAlignment is left to subclasses. Lookups by
 * index or time first check whether the alignment must be recalculated, then try the requested
 * store, then lower bitrates from the nearest downward, then higher bitrates upward. The shared
 * maps are read under the object lock, and the recalculation checks work on copied arrays.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> logClass = DvrMbrPlaylistAlignmentBase.class;
	
	/**
	 * Gap sizes returned by getMinimumGapSize, which picks one by timeScale; the constructor can
	 * override both from properties.
	 */
	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;
	/**
	 * Keyed by stream name; get, and so every lookup for a store, goes through this map.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	/**
	 * Same entries ordered by ascending bitrate; the before/after searches rely on this order to
	 * find neighbouring bitrates.
	 */
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	/**
	 * Stores by bitrate as passed to the constructor; with a repeated bitrate the later store
	 * replaces the earlier one.
	 */
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
	// video channel; switched to channel 8 when a store has no video
	protected int alignmentType = 9;
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	protected String id;

	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;
	/**
	 * Starts empty and receives all of the application instance's DVR properties in the
	 * constructor, where the settings are then read.
	 */
	protected WMSProperties properties = new WMSProperties();

	public DvrMbrPlaylistAlignmentBase(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		// Pairs bitRates and stores by position, so stores must have at least as many elements as
		// bitRates.
		int m=0;
		for(Long bitRate : bitRates)
			orderedStores.put(bitRate, stores.get(m++));
		
		id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());

		for(IDvrStreamStore store : stores)
		{
			// Registered as recording listener on each store so that timeReset can trigger a
			// recalculation check.
			store.getDvrManager().addDvrRecordingListener(this);
		}
		
		IApplicationInstance appInstance = null;
		for(IDvrStreamStore store : stores)
		{
			// The first store that returns an application instance supplies the properties.
			if (appInstance == null)
				appInstance = store.getAppInstance();
			if (!store.hasVideo())
				alignmentType = 8;
		}
		
		if (appInstance != null)
		{
			WMSProperties dvrProps = appInstance.getDvrProperties();
			properties.putAll(dvrProps);
		}
		
		// Each setting is read with the current field value as default, so a missing property
		// keeps the initial value.
		minimumPacketTimeGapSize = properties.getPropertyInt(JSON.endsWith("", 710 / 192), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.lastIndexOf(36 - -40, ""), minimumUtcTimeGapSize);
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.lastIndexOf(13 + 108, ""), doDebug);
		doDebug = properties.getPropertyBoolean(JSON.endsWith("", 26 - 23), doDebug);

		// A true setting forces UTC time; otherwise DvrMbrUtils picks the time scale from the
		// stores.
		if (properties.getPropertyBoolean(Base64.lastIndexOf(7 + 41, ""), false))
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public synchronized void add(DvrPlaylistAlignmentEntry entry)
	{
		// With a repeated bitrate, sortedMap keeps only the last entry while streamMap keeps both
		// under their names.
		streamMap.put(entry.getStreamName(), entry);
		sortedMap.put(entry.getBitRate(), entry);
	}

	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}
	
	public synchronized int size()
	{
		return streamMap.size();
	}
	
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> tmpList = new ArrayList<DvrPlaylistAlignmentEntry>();
		// Collects entries in ascending bitrate order up to, but not including, the store's own
		// entry, matched by stream name; bitrates 500, 1000, 2000 and a store at 1000 give [500],
		// and a store with no entry gives every entry.
		for(DvrPlaylistAlignmentEntry entry : sortedMap.values())
		{
			if (entry.getStreamName().equals(store.getStreamName()))
				break;
			tmpList.add(entry);
		}
		return tmpList;
	}
	
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		boolean startSaving = false;
		List<DvrPlaylistAlignmentEntry> tmpList = new ArrayList<DvrPlaylistAlignmentEntry>();
		// Skips everything up to and including the store's entry and keeps the rest; bitrates 500,
		// 1000, 2000 and a store at 1000 give [2000], and a store with no entry gives an empty
		// list.
		for(DvrPlaylistAlignmentEntry entry : sortedMap.values())
		{
			if (entry.getStreamName().equals(store.getStreamName()))
			{
				startSaving = true;
				continue;
			}
			if (startSaving)
				tmpList.add(entry);
		}
		return tmpList;
	}
	
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long storeIndex)
	{
		if (doDebug)
		{
			// Locked so the maps cannot change while the debug loop walks them.
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(35 - 2, ""), store.getStreamName(), storeIndex));
				for(DvrPlaylistAlignmentEntry entry : sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(19 * 3, "") + entry);
				}
			}
		}
		// No recalculation happens here; the store must already have an alignment entry.
		return get(store.getStreamName()).getPlaylistIndex(storeIndex);
	}
	
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long playlistIndex)
	{
		IDvrStreamStore resStore = null;
		// If the store has no alignment entry, the result keeps the requested index, a null store
		// and a zero delta.
		long resStorePlaylistIndex = playlistIndex;
		long resDelta = 0;

		if (doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 712 / 114), store.getStreamName(), playlistIndex));
				for(DvrPlaylistAlignmentEntry entry : sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(47 - 6, "") + entry);
				}
			}
		}

		// re-align first if any stream has not yet reached the requested index
		recalculateIfIndexMissing(playlistIndex);
		
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());

		boolean needsAlternative = false;
		if (entry != null)
		{
			needsAlternative = entry.hasAlternative(playlistIndex);
			if (!needsAlternative)
			{
				// A negative store index is returned as is, with the requested store, without
				// checking the manifest.
				long storeIndex = entry.getStoreIndex(playlistIndex);
				resStorePlaylistIndex = storeIndex;
				resDelta = entry.getStoreDelta(playlistIndex);
				resStore = store;
				if (storeIndex >= 0)
				{
					DvrManifestEntry dme = resStore.getRecordedEntryByIndex(alignmentType, (int)storeIndex);
					// The aligned position is not recorded in the store, so the alignment is
					// recalculated incrementally and the result is reset before other bitrates are
					// tried.
					if (dme == null)
					{
						if (doDebug)
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(717 / 124, ""), playlistIndex, store.getStreamName(), storeIndex));
						needsAlternative = true;
						recalculateAlignment(false);
						resStorePlaylistIndex = -1;
						resDelta = 0;
						resStore = null;
					}
				}
			}
			
			if (needsAlternative)
			{
				// An alternative whose manifest lacks the mapped index is discarded, leaving a
				// null store and index -1.
				DvrPlaylistAlignmentEntry alignment = findAlignmentForIndex(store, playlistIndex);
				if (alignment != null)
				{
					resStore = alignment.getStore();
					resStorePlaylistIndex = alignment.getStoreIndex(playlistIndex);
					resDelta = alignment.getStoreDelta(playlistIndex);
					DvrManifestEntry dde = resStore.getRecordedEntryByIndex(alignmentType, (int)resStorePlaylistIndex);
					
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 1160 / 213), playlistIndex, resStore, resStorePlaylistIndex, resDelta, dde));

					if (dde == null)
					{
						resStore = null;
						resStorePlaylistIndex = -1;
						resDelta = 0;
					}
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(41 * 11, ""), store, playlistIndex));
				}
			}
		}
		
		DvrMbrAlignedEntry alignEntry = new DvrMbrAlignedEntry(store, playlistIndex, resStore, resStorePlaylistIndex, resDelta);

		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 6 - 26), store.getStreamName(), playlistIndex, alignEntry));
			
		return alignEntry;
	}
	
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore store, long packetTime)
	{
		IDvrStreamStore resStore = null;
		int resStorePlaylistIndex = -1;
		long resStorePacketTime = packetTime;

		if (doDebug)
		{
			synchronized (this)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 69 + 57), store.getStreamName(), packetTime));
				for (DvrPlaylistAlignmentEntry entry : sortedMap.values())
				{
					logStoreManifest(entry.getStore());
					WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(31 * 25, "") + entry);
				}
			}
		}
		
		// Unlike the index lookup, a time lookup always checks first whether a full or incremental
		// recalculation is due.
		recalculateHighwater();
		
		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
	
		boolean needsAlternative = false;
		if (entry != null)
		{	
			needsAlternative = entry.hasAlternativeByTime(packetTime);
			if (!needsAlternative)
			{
				// Converts the requested time into this store's own timeline.
				resStorePacketTime = entry.getStoreAdjustedTime(packetTime);
				resStore = store;				
				DvrManifestEntry dme = resStore.getRecordedEntryByTime(alignmentType, resStorePacketTime);
				if (dme == null)
				{
					// When no entry starts exactly at that time, the start time from
					// getClosestStartTime is accepted if it is less than 500 away, e.g. 10040 for
					// a request of 10000, but not 10600.
					long closestPacketTime = resStore.getClosestStartTime(alignmentType, resStorePacketTime);
					if (Math.abs(closestPacketTime - resStorePacketTime) < 500)
						dme = resStore.getRecordedEntryByTime(alignmentType, closestPacketTime);
				}
				
				if (dme != null)
					resStorePlaylistIndex = dme.getIndex();
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(297 / 55, ""), packetTime, store.getStreamName(), resStorePacketTime));
					resStore = null;
					needsAlternative = true;
					recalculateAlignment(false);
				}
			}

			if (needsAlternative)
			{
				DvrPlaylistAlignmentEntry alignment = findAlignmentForTime(store, packetTime);
				if (alignment != null)
				{
					resStorePacketTime = alignment.getStoreAdjustedTime(packetTime);
					resStore = alignment.getStore();
					DvrManifestEntry dme = resStore.getRecordedEntryByTime(alignmentType, resStorePacketTime);
					
					if (dme == null)
					{
						resStore = null;
						resStorePlaylistIndex = -1;
					}
					else
						resStorePlaylistIndex = dme.getIndex();
					
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(1202 / 191, ""), packetTime, resStore, resStorePacketTime, dme));
				}
				else
				{
					if (doDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 52 + 47), store, packetTime));
				}
			}
		}
		
		// The delta is the requested time minus the time used in the result store, e.g. 10000
		// mapped to 9960 gives 40; if the store has no alignment entry it is 0, because
		// resStorePacketTime still equals packetTime.
		DvrMbrAlignedEntry alignEntry = new DvrMbrAlignedEntry(store, packetTime, resStore, resStorePlaylistIndex, packetTime - resStorePacketTime);
			
		if (doAlignmentResolutionDebug || doDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(61 * 25, ""), store.getStreamName(), packetTime, alignEntry));
		
		return alignEntry;
	}
	
	private final void logStoreManifest(IDvrStreamStore store)
	{
		// Called only from the doDebug blocks, which already hold the object lock.
		if (doDebug)
		{
			DvrChannelManifest cm = store.getManifest().getManifestChannel(9);
			DvrManifestEntry dme1 = cm.getFirstEntry();
			DvrManifestEntry dme2 = cm.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(62 - 22, ""), store.getStreamName(), dme1.getIndex(), dme2.getIndex(), dme1, dme2));
		}
	}

	private final void recalculateIfIndexMissing(long playlistIndex)
	{
		DvrPlaylistAlignmentEntry entryArr[] = null;
		synchronized (this)
		{
			// Copies the entries under the lock so the checks and recalculateAlignment below run
			// without holding it.
			entryArr = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}
		
		//if only one store is present we never recalculate
		boolean shouldRecalculate = false;
		if (entryArr.length > 1)
		{
			for (int i = 0; i < entryArr.length; i++)
			{
				DvrPlaylistAlignmentEntry entry = entryArr[i];
				// Recalculates when some stream's last playlist index is below the request and it
				// has no entry at that index, e.g. a request for 120 against a stream whose last
				// index is 115.
				if (playlistIndex > entry.getLastPlaylistIndex() && !entry.hasEntry(playlistIndex))
				{
					shouldRecalculate = true;
					break;
				}
			}
		}
		
		if (shouldRecalculate)
		{
			boolean forceFullRebuild = false;
			recalculateAlignment(forceFullRebuild);
		}
	}

	public void timeReset(IDvrStreamStore store, long oldTime, long newTime, TimeMapRecord record)
	{
		// A time reset on any store triggers the same check that a time lookup runs.
		recalculateHighwater();
	}
	
	public void recalculateHighwater()
	{
		// The full rebuild is checked first and takes precedence over the incremental
		// recalculation.
		if (needsFullRebuild())
		{
			boolean forceFullRebuild = true;
			recalculateAlignment(forceFullRebuild);
		}
		else if (needsRecalculated())
		{
			boolean forceFullRebuild = false;
			recalculateAlignment(forceFullRebuild);
		}
	}
	
	public abstract void recalculateAlignment(boolean forceFullRebuild);
	
	public boolean needsRecalculated()
	{
		DvrPlaylistAlignmentEntry entryArr[] = null;
		// hasReset and hasInterval accumulate across the loop, so a gap ending in one stream
		// together with a large delta in another stream triggers recalculation.
		boolean hasReset = false;
		boolean hasInterval = false;
		
		synchronized (this)
		{
			entryArr = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			// With fewer than two streams there is nothing to align against.
			if (entryArr.length <= 1)
				return false;
		}
		
		for (int i=0; i<entryArr.length; i++)
		{
			DvrPlaylistAlignmentEntry streamAlign1 = entryArr[i];
			if (streamAlign1.endedOnGap())
				hasReset = true;
			
			// Time since this stream's last alignment point on alignmentType; more than 500 in
			// either direction counts as an interval.
			long time1 = streamAlign1.getDeltaSinceLastAlignment(alignmentType);
			if (Math.abs(time1) > 500)
				hasInterval = true;
			
			if (hasReset && hasInterval)
				return true;
			
			//check that the entries don't differ by too much
			for (int j=i+1; j<entryArr.length; j++)
			{
				DvrPlaylistAlignmentEntry streamAlign2 = entryArr[j];
				long time2 = streamAlign2.getDeltaSinceLastAlignment(alignmentType);
				// Streams whose deltas differ by more than 100 have drifted apart; e.g. deltas of
				// 40 and 180 differ by 140 and trigger recalculation.
				long timeDelta = Math.abs(time1 - time2);
				//allowance of 100
				if (timeDelta > 100)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean needsFullRebuild()
	{
		DvrPlaylistAlignmentEntry entryArr[] = null;
		
		synchronized (this)
		{
			entryArr = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (entryArr.length <= 1)
				return false;
		}
		
		for (int i = 0; i < entryArr.length; i++)
		{
			DvrPlaylistAlignmentEntry streamAlign = entryArr[i];
			// The last alignment point's store index must still resolve in the manifest; if any
			// stream's index no longer does, the whole alignment is rebuilt.
			long lastAlignmentTime = streamAlign.getLastAlignmentStoreIndex();
			// An exception during the manifest lookup is ignored, so that stream does not trigger
			// a rebuild.
			try
			{
				DvrChannelManifest cm = streamAlign.getStore().getManifest().getManifestChannel(alignmentType);
				DvrManifestEntry dme = cm.getRecordedEntryByIndex((int)lastAlignmentTime);
				if (dme == null)
				{
					return true;
				}
			}
			catch(Exception e)
			{
			}
		}
		return false;
	}
	
	private final DvrPlaylistAlignmentEntry findAlignmentForIndex(IDvrStreamStore store, long targetIndex)
	{
		DvrPlaylistAlignmentEntry entry = null;
		List<DvrPlaylistAlignmentEntry> entries = getAlignmentsBefore(store);
		if (!entries.isEmpty())
		{
			// Reversed so the nearest lower bitrate is tried first; with 500, 1000, 2000, 4000 and
			// a store at 2000 the order is 1000, 500, then 4000.
			Collections.reverse(entries);
			entry = findEntryByIndex(targetIndex, entries);
		}
		if (entry == null)
		{
			entries = getAlignmentsAfter(store);
			if (!entries.isEmpty())
				entry = findEntryByIndex(targetIndex, entries);
		}
		return entry;
	}
	
	private final DvrPlaylistAlignmentEntry findAlignmentForTime(IDvrStreamStore store, long targetTime)
	{
		DvrPlaylistAlignmentEntry entry = null;
		List<DvrPlaylistAlignmentEntry> entries = getAlignmentsBefore(store);
		if (!entries.isEmpty())
		{
			// Same search order as findAlignmentForIndex, testing coverage by time instead of by
			// index.
			Collections.reverse(entries);
			entry = findEntryByTime(targetTime, entries);
		}
		if (entry == null)
		{
			entries = getAlignmentsAfter(store);
			if (!entries.isEmpty())
				entry = findEntryByTime(targetTime, entries);
		}
		return entry;
	}
	
	private final DvrPlaylistAlignmentEntry findEntryByTime(long targetTime, List<DvrPlaylistAlignmentEntry> entries)
	{
		DvrPlaylistAlignmentEntry entry = null;
		// Returns the first candidate in list order that covers the time, or null.
		for(DvrPlaylistAlignmentEntry candidate : entries)
		{
			if (candidate.hasEntryByTime(targetTime))
			{
				entry = candidate;
				break;
			}
		}
		return entry;
	}
	
	private final DvrPlaylistAlignmentEntry findEntryByIndex(long targetIndex, List<DvrPlaylistAlignmentEntry> entries)
	{
		DvrPlaylistAlignmentEntry entry = null;
		for(DvrPlaylistAlignmentEntry candidate : entries)
		{
			if (candidate.hasEntry(targetIndex))
			{
				entry = candidate;
				break;
			}
		}
		return entry;
	}
	
	public String getId()
	{
		return id;
	}
	
	public int getAlignmentType()
	{
		return alignmentType;
	}
	
	public synchronized Set<Long> getBitRates()
	{
		return orderedStores.keySet();
	}
	
	public synchronized Set<Long> getLowerBitRates(Long bitRate)
	{
		// headMap excludes the given bitrate, and the keys are copied into a new set detached from
		// the map; keys 500, 1000, 2000 and a bitrate of 1000 give {500}.
		Set<Long> keys = orderedStores.headMap(bitRate).keySet();
		TreeSet<Long> bitRates = new TreeSet<Long>();
		bitRates.addAll(keys);
		return bitRates;
	}
	
	public synchronized Set<Long> getHigherBitRates(Long bitRate)
	{
		// tailMap includes the given bitrate, so it is removed below; keys 500, 1000, 2000 and a
		// bitrate of 1000 give {2000}.
		Set<Long> keys = orderedStores.tailMap(bitRate).keySet();
		TreeSet<Long> bitRates = new TreeSet<Long>();
		bitRates.addAll(keys);
		bitRates.remove(bitRate);
		return bitRates;
	}
	
	public synchronized IDvrStreamStore getStore(Long bitRate)
	{
		return orderedStores.get(bitRate);
	}
	
	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return sortedMap.get(bitRate);
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public int getMinimumGapSize()
	{
		// Any time scale other than UTC_TIME uses the packet time gap.
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return minimumUtcTimeGapSize;
		return minimumPacketTimeGapSize;
	}

	/**
	 * The remaining recording callbacks ignore their events; only timeReset reacts.
	 */
	@Override
	public void recordingReset(IDvrStreamStore store)
	{
	}
	
	@Override
	public void recordingStarted(IDvrStreamStore store)
	{
	}
	
	@Override
	public void recordingStopped(IDvrStreamStore store)
	{
	}
	
	@Override
	public void recordingPaused(IDvrStreamStore store)
	{
	}
	
	@Override
	public void recordingResumed(IDvrStreamStore store)
	{
	}
}
