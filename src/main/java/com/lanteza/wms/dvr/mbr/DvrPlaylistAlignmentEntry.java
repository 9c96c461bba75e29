/*
 * Keeps one bitrate's mapping between the shared playlist numbering and its own store's entry
 * indexes and DVR times. Items are keyed by playlist index in a sorted map, and two side maps lead
 * from start time and from store index back to a playlist index. Lookups take the floor key and
 * extrapolate from that item, so each item covers every index up to the next item. Items carrying
 * an alternate entry mark playlist positions that this store fills with something else.
 * markLastAlignment records where the next build should continue and the store's last recorded
 * entry at that moment.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
	private String streamName;
	private IDvrStreamStore store;
	private long bitRate;
	/**
	 * Main map from playlist index to item. Its last key is the last aligned playlist index.
	 */
	final private TreeMap<Long, AlignerItem> items = new TreeMap<Long, AlignerItem>();
	/**
	 * Maps each item's playlist start time to its playlist index, for lookups by time.
	 */
	final private TreeMap<Long, Long> timeToPlaylistIndex = new TreeMap<Long, Long>(); 
	/**
	 * Filled only by addSpan, so items added by addGaps have no store-index mapping.
	 */
	final private TreeMap<Long, Long> storeToPlaylistIndex = new TreeMap<Long, Long>(); 
	
	private IDvrMbrPlaylistAlignment playlistAlignment = null;
	
	//dvr stop time of the last recorded entry when the alignment was last marked
	private long lastAlignmentTime = 0;
	
	//index of the last recorded store entry when the alignment was last marked
	private int lastAlignmentStoreIndex = 0;
	
	//Every alignment is going to have a next playlist index whether it is filled up or not;
	private long nextPlaylistIndex = 0;
	/**
	 * Playlist time that goes with nextPlaylistIndex.
	 */
	private long nextPlaylistDvrTime = 0;
	
	/**
	 * Keeps its old value when markLastAlignment is given null.
	 */
	private DvrChunkSpan lastSpan;
	
	private boolean endedOnGap = false;
	
	/**
	 * One alignment point. dvrStart is the playlist start time, and delta is what
	 * getStoreAdjustedTime subtracts from a playlist time to get the store's time.
	 */
	public class AlignerItem
	{
		public long playlistIndex;
		public long storeIndex;
		public long dvrStart;
		public long delta;
		public DvrMbrAlternateEntry altEntry;
		
		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}
		
		@Override
		public String toString()
		{
			if(this.altEntry == null)
				return String.format(Base64.lastIndexOf(23 + 116, ""), this.playlistIndex, this.storeIndex, this.dvrStart, this.delta);
			else
				return String.format(Base64.lastIndexOf(-34 - -51, ""), this.playlistIndex, this.dvrStart, this.delta, this.altEntry);
		}
	}
	
	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitRate)
	{
		this.playlistAlignment = alignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}
	
	public String getStreamName()
	{
		return this.streamName;
	}
	
	/**
	 * Returns a new list in ascending playlist-index order, so callers can walk it while the entry
	 * changes.
	 */
	public synchronized List<AlignerItem> getStoreItems()
	{
		List<AlignerItem> list = new ArrayList<AlignerItem>();
		list.addAll(this.items.values());
		return list;
	}
	
	public Long getBitRate()
	{
		return this.bitRate;
	}
	
	public IDvrStreamStore getStore()
	{
		return this.store;
	}
	
	public void setLastAlignmentTime(long lastAlignmentTimeParam)
	{
		this.lastAlignmentTime = lastAlignmentTimeParam;
	}
	
	/**
	 * Updates all three maps together. A later item at the same playlist index or start time
	 * replaces the earlier mapping. The store index is keyed by its absolute value.
	 */
	public synchronized void addSpan(final long playlistIndex, final long storeIndex, final long dvrStart, final long delta)
	{
		this.items.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, null));
		this.timeToPlaylistIndex.put(dvrStart, playlistIndex);
		this.storeToPlaylistIndex.put(Math.abs(storeIndex), playlistIndex);
	}
	
	/**
	 * Adds an alternate item under playlist index and time only, without a store-index mapping.
	 */
	public synchronized void addGaps(final long playlistIndex, DvrMbrAlternateEntry alternate, final long storeIndex, final long dvrStart, final long delta)
	{
		this.items.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, alternate));
		this.timeToPlaylistIndex.put(dvrStart, playlistIndex);
	}
	
	/**
	 * Removes the item from each map that an add wrote to. The store mapping is removed only for a
	 * non-negative store index.
	 */
	public synchronized void removeItem(AlignerItem item)
	{
		long playlistIndex = item.playlistIndex;
		long dvrStartTime = item.dvrStart;
		long storeIndex = item.storeIndex;
		
		this.items.remove(playlistIndex);
		this.timeToPlaylistIndex.remove(dvrStartTime);
		if (storeIndex >= 0)
			this.storeToPlaylistIndex.remove(storeIndex);
	}

	/**
	 * Strips trailing alternate items and rewinds the next index and time to the earliest item
	 * removed, so the next build can fill those positions again. It stops at the first regular
	 * item, or when the map is empty.
	 */
	public synchronized void removeAlternatesOnEnd()
	{
		while(!items.isEmpty())
		{
			Long key = items.lastKey();
			AlignerItem item = items.get(key);
			if(item == null || item.altEntry == null)
				return;
			
			this.nextPlaylistDvrTime = item.dvrStart;
			this.nextPlaylistIndex = item.playlistIndex;
			
			this.removeItem(item);
		}
	}
	
	/**
	 * Uses the item at or below the index, whereas hasAlternative needs an item at exactly that
	 * index.
	 */
	public boolean hasEntry(final long playlistIndex)
	{
		AlignerItem item = CollectionUtils.floorValue(items, playlistIndex);
		if(item == null)
			return false;
		
		return (item.altEntry == null);
	}
	
	public boolean hasAlternative(final long playlistIndex)
	{
		AlignerItem item = items.get(playlistIndex);
		if(item == null)
			return false;
		
		return (item.altEntry != null);
	}
	
	/**
	 * Finds the item in force at a DVR time by taking the greatest start time at or below it.
	 */
	public boolean hasEntryByTime(final long dvrTime)
	{
		Long index = CollectionUtils.floorKey(timeToPlaylistIndex, dvrTime);
		if(index == null)
			return false;
		
		index = this.timeToPlaylistIndex.get(index);
		if(index == null)
			return false;
		
		AlignerItem item = items.get(index);
		if(item == null)
			return false;
		
		return (item.altEntry == null);
	}
	
	public boolean hasAlternativeByTime(final long dvrTime)
	{
		Long index = CollectionUtils.floorKey(timeToPlaylistIndex, dvrTime);
		if(index == null)
			return false;
		
		index = this.timeToPlaylistIndex.get(index);
		if(index == null)
			return false;
		
		AlignerItem item = items.get(index);
		if(item == null)
			return false;
		
		return (item.altEntry != null);
	}
	
	/**
	 * Converts a playlist index to a store index using the offset of the nearest item at or below
	 * it. For example, an item at playlist 10 with store index 40 maps playlist 13 to 13 - (10 -
	 * 40) = 43. With no such item, the index is returned unchanged.
	 */
	public long getStoreIndex(final long playlistIndex)
	{
		 Long index = CollectionUtils.floorKey(this.items, playlistIndex);
		if(index == null)
			return playlistIndex;
		
		AlignerItem item = this.items.get(index);
		long realPlaylistIndex = playlistIndex - (index - item.storeIndex);
		
		return realPlaylistIndex;
	}
	
	/**
	 * Works the other way round: store index 43, with floor store key 40 mapped to playlist 10,
	 * gives 10 + 3 = 13. Returns -1 when no store index at or below has a mapping.
	 */
	public long getPlaylistIndex(final long storeIndex)
	{
		 Long index = CollectionUtils.floorKey(this.storeToPlaylistIndex, storeIndex);
		if(index == null)
			return -1;
		
		 Long pIndex = this.storeToPlaylistIndex.get(index);
		if(pIndex == null)
			return -1;
		
		long calculatedIndex = storeIndex - index;
		
		return pIndex + calculatedIndex;
	}
	
	
	/**
	 * With a delta of -120000, playlist time 5000 gives store time 125000. The time is returned
	 * unchanged when no item starts at or before it.
	 */
	public long getStoreAdjustedTime(final long dvrTime)
	{
		 Long index = CollectionUtils.floorKey(this.timeToPlaylistIndex, dvrTime);
		if(index == null)
			return dvrTime;
		
		 Long pIndex = this.timeToPlaylistIndex.get(index);
		if(pIndex == null)
			return dvrTime;
		
		AlignerItem item = this.items.get(pIndex);
		return dvrTime - item.delta;
	}
	
	/**
	 * Returns 0 when no item exists at or below the index.
	 */
	public long getStoreDelta(final long playlistIndex)
	{
		AlignerItem item = CollectionUtils.floorValue(this.items, playlistIndex);
		if(item == null)
			return 0;
		
		return item.delta;
	}
	
	/**
	 * Gives how far the store's DVR time at this index lies past the stop time recorded at the
	 * last mark.
	 */
	public long getDeltaSinceLastAlignment(int storeIndex)
	{
		IDvrManifest manifest = this.store.getManifest();
		long currentDvrTime = manifest.getDvrTime(storeIndex);
		return currentDvrTime - lastAlignmentTime; 
	}

	/**
	 * The stored time and store index change only when the manifest has a last recorded entry;
	 * otherwise the previous mark stays.
	 */
	public void markLastAlignment(long nextPlaylistIndexParam, long nextPlaylistDvrTimeParam, DvrChunkSpan lastSpanParam, boolean endedOnGapParam)
	{
		this.endedOnGap = endedOnGapParam;
		this.nextPlaylistIndex = nextPlaylistIndexParam;
		this.nextPlaylistDvrTime = nextPlaylistDvrTimeParam;
		IDvrManifest manifest = this.store.getManifest();
		DvrManifestEntry entry = manifest.getLastRecordedEntry(playlistAlignment.getAlignmentType());
		if(entry != null)
		{
			this.lastAlignmentTime = entry.getStopTimecode();
			this.lastAlignmentStoreIndex = entry.getIndex();
		}
		if (lastSpanParam != null)
			this.lastSpan = lastSpanParam;
	}
	
	public boolean endedOnGap()
	{
		return this.endedOnGap;
	}
	
	public DvrChunkSpan getLastSpan()
	{
		return this.lastSpan;
	}
	
	/**
	 * Returns -1 when there are no items.
	 */
	public long getLastPlaylistIndex()
	{
		if(this.items.isEmpty())
			return -1;
		return this.items.lastKey();
	}
	
	public int getLastAlignmentStoreIndex()
	{
		return this.lastAlignmentStoreIndex;
	}
	
	public long getNextPlaylistIndex()
	{

		return this.nextPlaylistIndex;
	}
	
	public long getNextPlaylistDvrTime()
	{
		return this.nextPlaylistDvrTime;
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return playlistAlignment.getTimeScale();
	}

	@Override
	public String toString()
	{
		// Lists the bitrate and stream name, then each item in playlist-index order.
		String temp = JSON.endsWith("", 1130 / 198) + this.bitRate + JSON.endsWith("", 23 - -2) + streamName + Base64.lastIndexOf(24 + 100, "");
		if(this.items != null && !this.items.isEmpty())
		{
			for(Long key : this.items.keySet())
				temp += String.format(JSON.endsWith("", 112 + 5), key, this.items.get(key));
		}
		return temp;
	}
}
