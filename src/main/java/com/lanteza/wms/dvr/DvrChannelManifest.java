/*
 * Keeps an in-memory manifest of DVR entries indexed two ways, by integer index and by start
 * timecode, in two TreeMaps that each add and remove updates together under the object's monitor.
 * Entries arrive through addToManifest, which also moves dvrTime to the added entry's stop
 * timecode. purge later drops old entries below a lookback window and moves the live floor
 * (minIndex and dvrStartFloor). Queries return copied sorted slices: recorded views ignore the
 * floor, while live views start at it and, when playlist shortening is on, hide the newest
 * playlistTrimCount entries. serialize and deserialize write and read the settings, the floor and
 * the entries in one fixed binary order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
	private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class; 
	protected static final boolean debugManifest = false;

	/**
	 * How many indexes below the new live minimum purge keeps instead of removing; the constructor
	 * replaces the default.
	 */
	private int lookback = 10;
	/**
	 * Number of newest entries hidden from live views, applied only while supportsPlaylistShorter
	 * is true.
	 */
	private int playlistTrimCount = 2;

	
	/**
	 * Stop timecode of the most recently added entry, overwritten on every putEntry, so adding an
	 * older entry moves it back; setDvrTime can also set it.
	 */
	protected long dvrTime = 0L;
	protected int type;
	protected boolean supportsPlaylistShorter = false;
	
	/**
	 * Start timecode of the first live entry, set by purge; live time queries start no earlier
	 * than this key.
	 */
	private long dvrStartFloor = 0;
	/**
	 * Smallest live index, set by purge; getFirstIndex and getLiveIndexEntries start from it, so
	 * entries kept by the lookback window stay stored but out of live views.
	 */
	private int minIndex = 0;

				
	protected String contextStr = "";
	
	/**
	 * Keyed by start timecode; two entries with the same start timecode share one key here, so the
	 * later put replaces the earlier one while both can stay in indexMap.
	 */
	private final TreeMap<Long, DvrManifestEntry> timeIndexMap = new TreeMap<Long, DvrManifestEntry>();
	/**
	 * Keyed by entry index; getIndexMap exposes it only through a read-only wrapper.
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int lookback, int playlistTrimCount)
	{
		this.type = type;
		this.lookback = lookback;
		this.playlistTrimCount = playlistTrimCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
		
		if (!supportsPlaylistShorter)
			playlistTrimCount = 0;
	}
	
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	
	/**
	 * An entry whose index is already stored replaces the old one in indexMap, while a different
	 * old start timecode stays as a key in timeIndexMap.
	 */
	public void addToManifest(DvrManifestEntry entry)
	{
		long dvrStart = entry.getStartTimecode();		
		putEntry(entry.getIndex(), dvrStart, entry);
	}

	private final void putEntry(Integer index, Long startTimecode, DvrManifestEntry entry)
	{
		// Both maps and dvrTime change in one locked block, so no synchronized reader sees an
		// entry in one map but not the other.
		synchronized(this)
		{
			indexMap.put(index, entry);
			timeIndexMap.put(startTimecode, entry);
			dvrTime = entry.getStopTimecode();
		}
	}
	
	/**
	 * Treats startIndex as the last index no longer needed, makes the next stored index the live
	 * minimum, then removes everything from the oldest index up to the lookback bound and returns
	 * the removed entries in index order. On an empty map firstKey throws NoSuchElementException,
	 * which is logged, and an empty list is returned.
	 */
	public synchronized List<DvrManifestEntry> purge(int startIndex)
	{
		List<DvrManifestEntry> results = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange range = new DvrManifestEntryRange(type);
		
		try
		{
			Integer firstIndex = indexMap.firstKey();
			
			Integer higherIndex = TreeMapUtils.ceilingKey(indexMap, startIndex + 1);
			
			// No stored index above startIndex means nothing newer exists, so the floor is left as
			// it was and nothing is removed.
			if (higherIndex == null)
				return results;
			
			minIndex = higherIndex;
			
			DvrManifestEntry minEntry = indexMap.get(minIndex);
			if (minEntry == null)
				return results;
			
			// The floor moves even when the removal below is skipped, so live views advance right
			// away.
			dvrStartFloor = minEntry.dvrStart;
			
			// From the first key, go look back `lookback`
			// get a range of keys for removal
			int endPurgeIndex = Math.min(minIndex - lookback, startIndex); 

			// Example: oldest index 5, minIndex 12, lookback 10 gives an end of 2, below 5, so
			// nothing is removed.
			if (endPurgeIndex < firstIndex || endPurgeIndex < 0)
				return results;
			
			range = new DvrManifestEntryRange(type, firstIndex, endPurgeIndex);
			results = remove(range);
		}
		catch(Exception e)
		{
			// Logs the context string, type, startIndex and exception message, then returns
			// whatever list was built so far.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 12 + 40), Base64.lastIndexOf(-56 - -16, ""), contextStr, type, startIndex, e.getMessage()), e);
			e.printStackTrace();
		}
		
		return results;		
	}
	
	/**
	 * Removes every stored entry from the range's start to its end index, both inclusive, and
	 * returns them in index order; a null or empty range returns an empty list.
	 */
	public List<DvrManifestEntry>  remove(DvrManifestEntryRange range)
	{
		List<DvrManifestEntry> results = new ArrayList<DvrManifestEntry>();
		
		try
		{
			if (range == null || range.isEmpty())
				return results;
			
			synchronized(this)
			{
				// getIndexRange returns a copy, so removing from the real maps inside this loop
				// does not disturb the iteration.
				SortedMap<Integer,DvrManifestEntry> manifestRange = getIndexRange(range.getStartIndex(), range.getEndIndex());
				for (DvrManifestEntry entry : manifestRange.values())
				{
					results.add(entry);
					removeEntry(entry);
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 204 / 41), Base64.lastIndexOf(33 + 111, ""), contextStr, e.getMessage()), e);
		}
		
		return results;
	}

	/**
	 * Removes the entry under its own index and its own start timecode; a null entry is ignored.
	 */
	private final void removeEntry(DvrManifestEntry entry)
	{
		try
		{
			if (entry == null)
				return;
			else
			{
				synchronized(this)
				{
					int index = entry.getIndex();
					long dvrStart = entry.getStartTimecode();
					indexMap.remove(index);
					timeIndexMap.remove(dvrStart);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 5 - 35), JSON.endsWith("", -39 - 16), contextStr, entry, e.getMessage()), e);
		}
	}
	
	public boolean isEmpty()
	{
		// Reports on timeIndexMap alone, which stays non-empty exactly as long as indexMap does
		// when every add and remove goes through putEntry and removeEntry.
		return timeIndexMap.isEmpty();
	}
	
	public long getDvrTime()
	{
		return dvrTime;			
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}
	
	public int getLastRecordedIndex()
	{
		// An empty manifest returns 0, the same value as a manifest whose last index is 0.
		if (indexMap.isEmpty())
			return 0;
		return indexMap.lastKey();
	}
	
	/**
	 * Returns all recorded entries with index zero or above, in index order, ignoring the live
	 * floor; an error is logged and leaves the list empty.
	 */
	public List<DvrManifestEntry> getRecordedEntries() 
	{
		List<DvrManifestEntry> manifest = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{				
				Map<Integer,DvrManifestEntry> indexMap = getRecordedIndexMap();					
				manifest.addAll(indexMap.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(-51 - -11, ""), JSON.endsWith("", 57 * 43), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return manifest;
	}

	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex) 
	{
		List<DvrManifestEntry> manifest = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				Map<Integer,DvrManifestEntry> indexMap = getIndexRange(startIndex, endIndex);
				manifest.addAll(indexMap.values());							
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(35 - -60, ""), Base64.lastIndexOf(905 / 144, ""), contextStr, type, startIndex, endIndex, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return manifest;
	}
			
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		return Collections.unmodifiableMap(indexMap);
	}
	
	/**
	 * Matches only an exact start timecode; any other time returns null.
	 */
	public DvrManifestEntry getRecordedEntryByTimeKey(long dvrKey) 
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			entry = timeIndexMap.get(dvrKey);
		}
		return entry;
	}

	/**
	 * Returns the entry starting exactly at time, or else the one with the largest start below it.
	 * Example: starts 0, 2000, 4000 and time 3500 give the entry at 2000. When nothing starts at
	 * or before time, lastKey throws NoSuchElementException, which is swallowed, and null is
	 * returned.
	 */
	private final DvrManifestEntry findEntryAtOrBefore(long time)
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			try
			{
				entry = timeIndexMap.get(time);
				if (entry != null)
					return entry;
				
				Long startTimecode = timeIndexMap.headMap(time).lastKey();
				entry = timeIndexMap.get(startTimecode);
			}
			catch(Exception e)
			{
				
			}
		}
		return entry;
	}
	
	public DvrManifestEntry getRecordedEntryByIndex(int index) 
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			try
			{
				entry = indexMap.get(index);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(41 * 19, ""), Base64.lastIndexOf(21 - 3, ""), contextStr, type, index, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entry;
	}

	/**
	 * include decides whether an entry starting exactly at time counts. Example: starts 0, 2000,
	 * 4000 and time 4000 give the 4000 entry with include true and the 2000 entry with include
	 * false; null when nothing qualifies.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean include)
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			try
			{
	    		SortedMap<Long, DvrManifestEntry> manifest = getEntriesUpTo(time, include);
	    		
	    		if (!manifest.isEmpty())
	    			entry = manifest.get(manifest.lastKey());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(49 * 53, ""), Base64.lastIndexOf(32 - -31, ""), contextStr, type, time, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entry;
	}

	/**
	 * Every entry starting at or after startTime in time order, regardless of the live floor.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTime) 
	{
		List<DvrManifestEntry> manifest = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> timeMap = getRecordedTimeMapTail(startTime, true); 
				manifest.addAll(timeMap.values());
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 45 * 45), JSON.endsWith("", 63 * 15), contextStr, type, startTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return manifest;
	}

	/**
	 * Start time inclusive, end time exclusive, regardless of the live floor.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime) 
	{
		List<DvrManifestEntry> manifest = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> recordedTimeTail = getRecordedTimeSubMap(startTime, true, endTime, false);	
				manifest.addAll(recordedTimeTail.values());				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 35 - 12), JSON.endsWith("", 45 * 45), contextStr, type, startTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return manifest;
	}

	/**
	 * TreeMap.subMap covers start inclusive to end exclusive, and the flags then drop the start
	 * key or add the end key. A start after the end returns an empty map, because subMap would
	 * throw IllegalArgumentException.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTime, boolean startInclusive, long endTime, boolean endInclusive) 
	{
		SortedMap<Long, DvrManifestEntry> manifest = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				
				if (startTime <= endTime)
				{
					manifest.putAll(timeIndexMap.subMap(startTime, endTime));
					
					if (startInclusive == false && manifest.containsKey(startTime))
						manifest.remove(startTime);
						
					if (endInclusive == true)
					{
						DvrManifestEntry lastEntry = timeIndexMap.get(endTime);	
						if (lastEntry != null)
							manifest.put(endTime, lastEntry);
					}
				}	
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(485 / 90, ""), Base64.lastIndexOf(383 / 89, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}			
		}
				
		return manifest;
	}

	/**
	 * The result is a subList view of a freshly built list. A negative limit makes subList throw
	 * IndexOutOfBoundsException, which is logged, and an empty list is returned.
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime, int limit)
	{
		List<DvrManifestEntry> results = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{

				List<DvrManifestEntry> lst = getRecordedEntries(startTime);
				results = lst.subList(0, Math.min(lst.size(), limit));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 431 / 90), JSON.endsWith("", 7 * 27), contextStr, type, startTime, limit, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return results;
	}
	
	/**
	 * Span from the start of the first live entry to the stop of the newest stored entry. Example:
	 * after the purge traced above, the span starts at index 21 rather than 12, because
	 * getFirstIndex takes the larger of minIndex and firstKey. Returns -1 when empty.
	 */
	public long getRecordedDuration()
	{
		long result = -1;
		synchronized(this)
		{
			try
			{
				DvrManifestEntry recordedStart = getFirstEntry();
				DvrManifestEntry recordedEnd   = getLastRecordedEntry();	
				if (recordedStart != null && recordedEnd != null)
					result = recordedEnd.getStopTimecode() - recordedStart.getStartTimecode();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(39 * 15, ""), JSON.endsWith("", 39 * 35), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Like getRecordedDuration but ends at getLastLiveEntry, so it also returns -1 when the
	 * trimmed last index is not stored.
	 */
	public long getLiveDuration()
	{
		long result = -1L;
		synchronized(this)
		{
			try
			{
				DvrManifestEntry recordedStart = getFirstEntry();
				DvrManifestEntry liveEnd       = getLastLiveEntry();	
				if (recordedStart != null && liveEnd != null)
					result = liveEnd.getStopTimecode() - recordedStart.getStartTimecode();				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(35 - 10, ""), JSON.endsWith("", 39 - -38), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns the start timecode nearest to time, or time itself when empty. Example with starts
	 * 0, 2000, 4000: time 2900 is 1100 from 4000 and 900 from 2000, so the result is 2000, while
	 * time 3000 ties and gets 4000, since ties favour the later key.
	 */
	public long getClosestStartTime(long time)
	{
		long result = time;
		synchronized(this)
		{
			try
			{
				if (timeIndexMap.isEmpty())
					return time;
				
    			long keyAfter = timeIndexMap.lastKey();
    			try
    			{
	    			SortedMap<Long, DvrManifestEntry> tail = timeIndexMap.tailMap(time);
	    			// With no key at or above time, firstKey throws and the swallowed exception
	    			// leaves keyAfter at the last key.
	    			keyAfter = tail.firstKey();
    			}
    			catch(Exception e)
    			{}
    			
    			long keyBefore = timeIndexMap.firstKey();
    			try
    			{
	    			SortedMap<Long, DvrManifestEntry> head = timeIndexMap.headMap(time);
	    			// headMap excludes time itself; with nothing below it the swallowed exception
	    			// leaves keyBefore at the first key.
	    			keyBefore = head.lastKey();
    			}
    			catch(Exception e)
    			{}
    			
    			long diffAfter  = Math.abs(time - keyAfter);
    			long diffBefore = Math.abs(time - keyBefore);
    			
    			if (diffAfter == 0 || diffAfter <= diffBefore)
    				result = keyAfter;
    			else
    				result = keyBefore;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(17 + 114, ""), Base64.lastIndexOf(59 * 63, ""), contextStr, type, time, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Live entries run from minIndex upward, minus the newest playlistTrimCount entries when
	 * shortening is on.
	 */
	public List<DvrManifestEntry> getLiveEntries()
	{
		List<DvrManifestEntry> manifest = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> indexMap = getLiveIndexEntries(); 
				manifest.addAll(indexMap.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(33 * 29, ""), Base64.lastIndexOf(74 + 53, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return manifest;
	}

	/**
	 * Same as getLiveEntries but from the given index; a startIndex below minIndex is not raised
	 * to it.
	 */
	public List<DvrManifestEntry> getLiveTailEntries(int startIndex) 
	{
		List<DvrManifestEntry> manifest = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> indexMap = getLiveIndexTail(startIndex); 
				manifest.addAll(indexMap.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(79 + 114, ""), JSON.endsWith("", 34 - 31), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return manifest;
	}
	
	/**
	 * Counts entries from max(startTime, dvrStartFloor) onward after the playlist trim; both count
	 * methods on live entries share these range rules.
	 */
	public int getNumberLiveEntries(long startTime)
	{
		int result = 0;
		synchronized(this)
		{
			result = getLiveTimeTail(startTime, true).size();
		}
		return result;
	}
	
	public int getNumberLiveEntries(long startTime, long endTime)
	{
		int result = 0;		
		synchronized(this)
		{
			result = getLiveTimeRange(startTime, true, endTime, false).size();
		}
		return result;
	}
	
	/**
	 * Recorded counts ignore the floor and the trim, so they can exceed the live counts for the
	 * same times.
	 */
	public int getNumberRecordedEntries(long startTime)
	{
		int result = 0;		
		synchronized(this)
		{
			result = getRecordedTimeMapTail(startTime, true).size();
		}
		return result;
	}
	
	public int getNumberRecordedEntries(long startTime, long endTime)
	{
		int result = 0;		
		synchronized(this)
		{
			result = getRecordedTimeSubMap(startTime, true, endTime, false).size();
		}		
		return result;
	}

	public List<DvrManifestEntry> getLiveEntries(long startTime) 
	{
		List<DvrManifestEntry> manifest = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> liveTail = getLiveTimeTail(startTime, true);
				manifest.addAll(liveTail.values());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 502 / 95), Base64.lastIndexOf(61 - -34, ""), contextStr, type, startTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return manifest;
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime, int limit)
	{
		List<DvrManifestEntry> results = new ArrayList<DvrManifestEntry>();
		
		synchronized(this)
		{
			try
			{
				// getLiveEntries takes this same monitor again; Java locks are reentrant, so the
				// nested call does not block.
				List<DvrManifestEntry> lst = getLiveEntries(startTime);
				results = lst.subList(0, Math.min(lst.size(), limit));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 762 / 126), Base64.lastIndexOf(33 * 47, ""), contextStr, type, startTime, limit, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return results;
	}

	/**
	 * Throws NoSuchElementException when indexMap is empty, so callers check for emptiness first,
	 * as getFirstEntry does. Before any purge minIndex is 0, so the oldest stored key is used.
	 */
	public int getFirstIndex() 
	{ 
		return Math.max(minIndex, indexMap.firstKey()); 
	}
	
	public DvrManifestEntry getFirstEntry()
	{ 
		synchronized(this)
		{
			if (indexMap.isEmpty())
				return null;
			return indexMap.get(getFirstIndex());
		}
	}

	/**
	 * Steps back by index arithmetic rather than by stored keys: a last index of 30 with a trim
	 * count of 2 looks up 28, and returns null if 28 is not stored.
	 */
	public DvrManifestEntry getLastLiveEntry() 
	{
		synchronized(this)
		{
			if (indexMap.isEmpty())
				return null;

			int lastKey = indexMap.lastKey();
			if (supportsPlaylistShorter)
				lastKey -= playlistTrimCount;
			return indexMap.get(lastKey);
		}
	}
	
	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized(this)
		{
			if (indexMap.isEmpty())
				return null;
			
			return indexMap.get(indexMap.lastKey());
		}
	}

	/**
	 * Finds the indexes of the first and last live entries that start before time and have stopped
	 * before it; an empty range of this type is returned when there are none.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time)
	{
		SortedMap<Long, DvrManifestEntry> unRecordedTail = getEntriesBeforeLiveEdge(time);
		
		if (unRecordedTail.isEmpty())
		{
			return new DvrManifestEntryRange(type);
		}
			
		int startIndex = unRecordedTail.get(unRecordedTail.firstKey()).index;
		int endIndex = unRecordedTail.get(unRecordedTail.lastKey()).index;
		
		return new DvrManifestEntryRange(type, startIndex, endIndex);		
	}
	
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time, boolean omitEndChunk)
	{
		SortedMap<Long, DvrManifestEntry> unRecordedTail = getEntriesBeforeLiveEdge(time);
		
		// Dropping the newest chunk needs at least two entries, or the range would be left empty.
		if (unRecordedTail.isEmpty() || (omitEndChunk && unRecordedTail.size() < 2))
			return new DvrManifestEntryRange(type);
					
		if (omitEndChunk)
			unRecordedTail.remove(unRecordedTail.lastKey());
		
		int startIndex = unRecordedTail.get(unRecordedTail.firstKey()).index;
		int endIndex = unRecordedTail.get(unRecordedTail.lastKey()).index;
		
		return new DvrManifestEntryRange(type, startIndex, endIndex);		
	}
	
	
	/**
	 * Returns copies of all entries starting before stopTime, plus the one starting exactly at it
	 * when include is true.
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesUpTo(long stopTime, boolean include)
	{
		SortedMap<Long, DvrManifestEntry> results = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized(this)
		{			
			try
			{					
				// get all records up to but not including the stop time
				results.putAll(timeIndexMap.headMap(stopTime));	
		
				if (include == true)
				{
					DvrManifestEntry lastEntry = timeIndexMap.get(stopTime);
					if (lastEntry != null)
						results.put(stopTime, lastEntry);
				}													
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(1328 / 220, ""), Base64.lastIndexOf(175 / 50, ""), contextStr, type, stopTime, include, e.getMessage()), e);
				e.printStackTrace();
			}			
		}
		
		return results;
	}
	
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long startTime, boolean startInclusive)
	{
		SortedMap<Long, DvrManifestEntry> results = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized(this)
		{			
			try
			{					
				// tailMap includes startTime, so an exclusive start removes that key afterwards.
				results.putAll(timeIndexMap.tailMap(startTime));	

				if (startInclusive == false && results.containsKey(startTime))
					results.remove(startTime);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 49 * 29), Base64.lastIndexOf(213 / 41, ""), contextStr, type, startTime, startInclusive, e.getMessage()), e);
				e.printStackTrace();
			}			
		}
		
		return results;
	}

	/**
	 * subMap excludes endIndex, so the end entry is added separately and the range becomes
	 * inclusive. Example: 0 and 11 return indexes 0 to 11 if stored; a start greater than the end
	 * returns an empty map.
	 */
	private final SortedMap<Integer,DvrManifestEntry> getIndexRange(int startIndex, int endIndex)
	{		
		SortedMap<Integer,DvrManifestEntry> results = new TreeMap<Integer,DvrManifestEntry>();
		
		synchronized(this)
		{			
			try
			{				
				if (startIndex <= endIndex)
				{
					results.putAll(indexMap.subMap(startIndex, endIndex));
					
					DvrManifestEntry lastEntry = indexMap.get(endIndex);	
					if (lastEntry != null)
						results.put(endIndex, lastEntry);									
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(236 / 48, ""), Base64.lastIndexOf(-42 - 30, ""), contextStr, type, startIndex, endIndex, e.getMessage()), e);
				e.printStackTrace();
			}			
		}
				
		return results;	
	}
	
	protected SortedMap<Integer,DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer,DvrManifestEntry> results = new TreeMap<Integer,DvrManifestEntry>();
		synchronized(this)
		{			
			try
			{
				// tailMap(0) leaves out negative indexes from every recorded index listing.
				SortedMap<Integer, DvrManifestEntry> resultTail = indexMap.tailMap(0);
				results.putAll(resultTail);							
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(497 / 130, ""), JSON.endsWith("", 41 - -28), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}			
		}
		
		return results;		
	}
	
	/**
	 * Takes the live entries that start before dvrEndTimecode and drops the last one if it has not
	 * stopped before that time. Only the final entry is checked, so earlier entries are kept
	 * without testing their stop timecodes.
	 */
	private final SortedMap<Long,DvrManifestEntry> getEntriesBeforeLiveEdge(long dvrEndTimecode)
	{
		SortedMap<Long,DvrManifestEntry> results = null;
		synchronized(this)
		{
			results = getTimeRangeFromStart(dvrEndTimecode, false);
			try
			{
	    		if (!results.isEmpty())
	    		{
	    			long lastKey = results.lastKey();
		    		if (results.get(lastKey).getStopTimecode() >= dvrEndTimecode)
		    			results.remove(lastKey);
	    		}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 69 + 33), Base64.lastIndexOf(45 * 57, ""), contextStr, type, dvrEndTimecode, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return results;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveTimeTail(long dvrCurrentTimecode, boolean startInclusive) 
	{
		SortedMap<Long, DvrManifestEntry> results = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// Raising the start to dvrStartFloor keeps entries that purge moved below the
				// floor out of live tails.
				long startKey = Math.max(dvrStartFloor, dvrCurrentTimecode);
				results.putAll(timeIndexMap.tailMap(startKey));			
				if (startInclusive == false && results.containsKey(startKey))
					results.remove(startKey);
				
				if (supportsPlaylistShorter)
					trimPlaylistTail(results);				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 11 * 43), Base64.lastIndexOf(121 + 62, ""), contextStr, type, dvrCurrentTimecode, startInclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return results;
	}

	// entries from the live start floor up to the given end time
	private final SortedMap<Long, DvrManifestEntry> getTimeRangeFromStart(long endTime, boolean endInclusive)
	{
		// A floor above endTime leaves the map empty, because subMap would throw on a reversed
		// range.
		SortedMap<Long, DvrManifestEntry> results = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				if (dvrStartFloor <= endTime)
				{
					results.putAll(timeIndexMap.subMap(dvrStartFloor, endTime));
					
					if (endInclusive)
					{
						DvrManifestEntry lastEntry = timeIndexMap.get(endTime);
						if (lastEntry != null)
							results.put(endTime, lastEntry);
					}
				}
				
				if (supportsPlaylistShorter)
					trimPlaylistTail(results);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(31 * 27, ""), Base64.lastIndexOf(41 * 15, ""), contextStr, type, endTime, endInclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return results;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveTimeRange(long startTime, boolean startInclusive, long endTime, boolean endInclusive)
	{
		SortedMap<Long, DvrManifestEntry> results = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				// The start is raised to the floor, and subMap covers it inclusive to endTime
				// exclusive before the flags apply.
				long startKey = Math.max(dvrStartFloor, startTime);
				if (startKey <= endTime)
				{
					results.putAll(timeIndexMap.subMap(startKey, endTime));
					
					if (!startInclusive && results.containsKey(startTime))
						results.remove(startTime);
					
					if (endInclusive)
					{
						DvrManifestEntry lastEntry = timeIndexMap.get(endTime);
						if (lastEntry != null)
							results.put(endTime, lastEntry);
					}
				}
				
				if (supportsPlaylistShorter)
					trimPlaylistTail(results);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(33 * 53, ""), Base64.lastIndexOf(766 / 219, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return results;
	}

	/**
	 * Walks down from the highest stored index playlistTrimCount times and removes each visited
	 * entry's start timecode from timeMap if present. Example: trim count 2 and last index 30
	 * remove the starts of 30 and 29. An unstored index still uses up a step, and a range ending
	 * earlier loses nothing.
	 */
	private final void trimPlaylistTail(SortedMap<Long, DvrManifestEntry> timeMap)
	{
		if (CollectionUtils.isEmpty(indexMap))
			return;
		
		int maxIndex = indexMap.lastKey();
		for (int i=0; i<playlistTrimCount && !timeMap.isEmpty(); i++)
		{
			DvrManifestEntry entry = indexMap.get(maxIndex);
			if (entry != null)
			{
				long startTimecode = entry.dvrStart;
				boolean containsKey = timeMap.containsKey(startTimecode);
				if (containsKey)
				{
					DvrManifestEntry removed = timeMap.remove(startTimecode);	
				}
			}
			maxIndex--;
		}
	}
	
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexEntries()
	{
			// Uses minIndex as the start, so indexes kept only for lookback are left out.
			SortedMap<Integer, DvrManifestEntry> results = getLiveIndexTail(minIndex);			
			return results;
	}
	
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexTail(int startIndex) 
	{
			SortedMap<Integer, DvrManifestEntry> results = new TreeMap<Integer, DvrManifestEntry>();
			synchronized(this)
			{
				try
				{
					results.putAll(indexMap.tailMap(startIndex));			
					if (supportsPlaylistShorter)
					{
						// Drops the last keys of the copied tail itself, so the trim follows the
						// tail's own end rather than the stored indexes.
						for (int i=0; i<playlistTrimCount && !results.isEmpty(); i++)
							results.remove(results.lastKey());
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 121 - 40), JSON.endsWith("", 97 - 91), contextStr, type, e.getMessage()), e);
					e.printStackTrace();
				}
			}
			return results;
	}

	/**
	 * Writes a format byte of 1, then type, trim count, lookback, the shortening flag as one byte,
	 * minIndex, dvrStartFloor, an entry count, and for each entry its byte length followed by its
	 * bytes. omitEntries writes a count of 0 so deserialize reads no entries.
	 */
	public void serialize(DataOutputStream out, boolean omitEntries)
	{
		try
		{
			out.writeByte(1);
			out.writeInt(type);
			out.writeInt(playlistTrimCount);
			out.writeInt(lookback);
			out.writeByte(supportsPlaylistShorter ? 1 : 0);
			out.writeInt(minIndex);
			out.writeLong(dvrStartFloor);
			
			if (omitEntries)
			{
				out.writeInt(0);
				return;
			}
			
			// Entries come from getRecordedEntries, so negative indexes are not written.
			List<DvrManifestEntry> entries = getRecordedEntries();
			if (entries != null && !entries.isEmpty())
			{
				out.writeInt(entries.size());
				for (DvrManifestEntry entry : entries)
				{
					byte[] entryData = entry.serialize();
					out.writeInt(entryData.length);
					out.write(entryData);					
				}
			}
			else
			{
				out.writeInt(0);
			}
		}
		catch(Exception e)
		{
			// On failure the stream keeps whatever was already written and the error is only
			// logged.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 1266 / 215) + e.toString());
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Returns the bytes written so far even when serialize logged a failure.
	 */
	public byte[] serialize(boolean omitEntries)
	{
		byte[] data = null;
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytesOut);
		serialize(out, omitEntries);
		data = bytesOut.toByteArray();
		return data;
	}	

	public void deserialize(byte[] buff) 
	{
		deserialize(ByteBuffer.wrap(buff));
	}

	/**
	 * Reads fields in the order serialize writes them; ByteBuffer defaults to big-endian like
	 * DataOutputStream. Entries are added to any already stored and go through addToManifest, so
	 * dvrTime ends at the last entry's stop timecode. Settings are applied only after every entry
	 * is read, so a failure part way keeps the added entries but the old settings.
	 */
	public void deserialize(ByteBuffer in) 
	{
		try
		{		
			int version = in.get();
			
			int _type = in.getInt();
			int _playlistTrimCount = in.getInt();
			int _lookback = in.getInt();
			byte _supportsPlaylistShorter = in.get();
			int _minIndex = in.getInt();
			long _dvrStartFloor = in.getLong();
			
			int numEntries = in.getInt();
			for (int i=0; i<numEntries; i++)
			{
				int entrySize = in.getInt();
				DvrManifestEntry entry = null;
				// A length of zero or less carries no entry bytes, so the loop moves on to the
				// next length.
				if (entrySize <= 0)
					continue;
				
				byte[] entryData = new byte[entrySize];
				in.get(entryData, 0, entrySize);
				if (entryData.length > 0)				
				{
					entry = DvrManifestEntryFactory.deserialize(entryData);
					addToManifest(entry);
				}
			}
						
			type = _type;
			this.minIndex = _minIndex;
			this.dvrStartFloor = _dvrStartFloor;
			this.supportsPlaylistShorter = (_supportsPlaylistShorter != 0);
			playlistTrimCount = _playlistTrimCount;
			lookback = _lookback;
					
			return;
		}
		catch(Exception e)
		{
			// Logs the buffer capacity and position at the failure with the exception text.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(333 / 52, "")
					+ in.capacity()
					+ "" + in.position()
					+ JSON.endsWith("", -12 - 47) + e.toString());
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Moves startTime back to the start of the entry beginning at or before it. Example: starts 0,
	 * 2000, 4000 turn 3500 into 2000; a time before every entry is returned unchanged.
	 */
	public long expandStartTime(long startTime)
	{
		long updatedTime = startTime;
		
		synchronized(this)
		{
			DvrManifestEntry entry = findEntryAtOrBefore(startTime);
			if (entry != null)
				updatedTime = entry.getStartTimecode();
		}
			
		return updatedTime;
	}
	
	/**
	 * Returns the stop timecode of the entry starting at or before endTime. Example: if the entry
	 * starting at 2000 stops at 4000, then 3500 becomes 4000; a time before every entry is
	 * returned unchanged.
	 */
	public long expandEndTime(long endTime)
	{
		long updatedTime = endTime;
		
		synchronized(this)
		{
			DvrManifestEntry entry = findEntryAtOrBefore(endTime);
			if (entry != null)
				updatedTime = entry.getStopTimecode();
		}
			
		return updatedTime;
	}	
}
