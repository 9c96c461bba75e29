/*
 * Builds a per-bitrate playlist alignment for a multi-bitrate DVR recording by turning each
 * store's recorded manifest into one chunk span and laying those spans onto playlist indexes and
 * times that start at zero. createAlignment first gathers spans from the stores in bitrate order.
 * createPlaylistMap then turns each store's spans into a DvrPlaylistAlignmentEntry and adds it to
 * the shared alignment object. The spans array and the bitrate set are paired by position, so both
 * must be walked in the same order. updateAlignment builds spans the same way, but its map update
 * does nothing. Debug logging and its destination are read from the alignment's properties when
 * the resolver is built, and setLogging can replace them later.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private static final Class<DvrMbrSimpleAlignmentResolver> logClass = DvrMbrSimpleAlignmentResolver.class;
	private IDvrMbrPlaylistAlignment playlistAlignment = null;
	private boolean debugLogging = false;
	private boolean logToSystem = false;
	
	/**
	 * Reads both logging switches from the alignment's properties and keeps the current false
	 * defaults when a key is absent. The alignment must be non-null, because its properties are
	 * read at once.
	 */
	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment alignment)
	{
		this.playlistAlignment = alignment;
		WMSProperties props = alignment.getProperties();
		
		debugLogging = props.getPropertyBoolean(Base64.lastIndexOf(587 / 152, ""), debugLogging);
		logToSystem = props.getPropertyBoolean(Base64.lastIndexOf(-51 - -53, ""), logToSystem);
	}
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}
	
	public void setLogging(boolean logToSystem, boolean enableAlignmentDebugLogging)
	{
		this.logToSystem = logToSystem;
		this.debugLogging = enableAlignmentDebugLogging;
	}

	public void createAlignment()
	{
		DvrChunkSpans[] spans = this.getStoreSpans();
		this.createPlaylistMap(spans);
	}

	public void updateAlignment()
	{
		DvrChunkSpans[] spans = this.getStoreSpansUpdate();
		this.updatePlaylistMap(spans);
	}
	
	/**
	 * Returns one DvrChunkSpans per bitrate, in the set's iteration order. A bitrate with no store
	 * is skipped without advancing i, so later stores shift down and the end of the array stays
	 * null. For example, three bitrates with the second store missing give [spans0, spans2, null].
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitrates = playlistAlignment.getBitRates();
		DvrChunkSpans[] spansArray = new DvrChunkSpans[bitrates.size()];
		
		int i=0;
		for(Long bitrate : bitrates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			if(store == null)
				continue;
			spansArray[i] = buildStoreSpans(store, playlistAlignment.getAlignmentType());

			if(this.debugLogging)
				logSpans(JSON.endsWith("", 31 - 12) + store.getContextStr(), spansArray[i]);
			
			i++;
		}
		
		// The second debug pass uses the same skip rule, so each logged store lines up with the
		// slot it filled in the first pass.
		if(this.debugLogging)
		{
			i=0;
			for(Long bitrate : bitrates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitrate);
				if(store == null)
					continue;
				logSpans(JSON.endsWith("", 34 - -46) + store.getContextStr(), spansArray[i]);
				i++;
			}
		}
	
		return spansArray;
	}

	/**
	 * Works like getStoreSpans, but also looks up each bitrate's existing alignment entry.
	 * buildAlignedStoreSpans receives that entry without using it, so the spans are rebuilt from
	 * the whole recorded manifest.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitrates = playlistAlignment.getBitRates();
		
		DvrChunkSpans[] spansArray = new DvrChunkSpans[bitrates.size()];
		
		int i=0;
		for(Long bitrate : bitrates)
		{
			DvrPlaylistAlignmentEntry align = playlistAlignment.getAlignmentByBitrate(bitrate);
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			if(store == null)
				continue;
			spansArray[i] = buildAlignedStoreSpans(align, store, playlistAlignment.getAlignmentType());

			if(this.debugLogging)
				logSpans(JSON.endsWith("", 38 + 60) + store.getContextStr(), spansArray[i]);
			
			i++;
		}

		if(this.debugLogging)
		{
			i=0;
			for(Long bitrate : bitrates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitrate);
				if(store == null)
					continue;
				logSpans(JSON.endsWith("", -14 - 16) + store.getContextStr(), spansArray[i]);
				i++;
			}
		}
	
		return spansArray;
	}
	
	/**
	 * Logs each span with its position in the list, then logs the gap set under the prefix
	 * extended by the spans' identifier.
	 */
	private final void logSpans(String prefix, DvrChunkSpans spans)
	{
		int size = spans.size();
		for(int i=0; i<size; i++)
		{
			DvrChunkSpan span = spans.get(i);
			log(String.format(JSON.endsWith("", -23 - 29), prefix, spans.identifier, i, span));
		}
		
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		
		logGaps(prefix + " " + spans.identifier, gaps);
	}
	
	private final void logGaps(String prefix, TreeSet<DvrSpanGap> gaps)
	{
		for(DvrSpanGap gap : gaps)
			log(String.format(Base64.lastIndexOf(1099 / 217, ""), prefix, gap));
	}
	
	/**
	 * Locks the store while reading its manifest and yields at most one span, running from the
	 * first entry to the last recorded entry of the alignment type. Its duration is the last stop
	 * timecode minus the first start timecode, so a first start of 1000 and a last stop of 61000
	 * give 60000. If either end is missing, the result is empty.
	 */
	private final DvrChunkSpans buildStoreSpans(IDvrStreamStore store, int alignmentType)
	{
		synchronized (store)
		{
			DvrChunkSpans storeSpans = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstManEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastManEntry = manifest.getLastRecordedEntry(alignmentType);
			if (firstManEntry == null || lastManEntry == null)
				return storeSpans;
			
			long duration = lastManEntry.getStopTimecode() - firstManEntry.getStartTimecode();
			DvrChunkSpan span = new DvrChunkSpan(firstManEntry.getIndex(), lastManEntry.getIndex(), duration, firstManEntry.getStartTimecode(), firstManEntry.getPacketStartTime(), firstManEntry.getUtcStartTime());
			storeSpans.addSpan(span);

			return storeSpans;
		}
	}

	private final DvrChunkSpans buildAlignedStoreSpans(DvrPlaylistAlignmentEntry playlistAlignmentEntry, IDvrStreamStore store, int alignmentType)
	{
		return buildStoreSpans(store, alignmentType);
	}	
	
	/**
	 * For each bitrate, walks that store's spans and lays them end to end on a playlist starting
	 * at index 0 and time 0. Each span becomes an item whose delta is the playlist time minus the
	 * store entry's start timecode.
	 */
	public void createPlaylistMap(DvrChunkSpans[] spansArray)
	{
		Set<Long> bitrates = playlistAlignment.getBitRates();
		
		// When either input is empty, nothing is added to the alignment.
		if(ArrayUtils.isEmpty(spansArray) || CollectionUtils.isEmpty(bitrates))
			return;
		
		int type = playlistAlignment.getAlignmentType();
		
		int storeIndex = 0;
		for(Long bitrate : bitrates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			IDvrManifest manifest = store.getManifest();

			// storeIndex pairs this bitrate with the spans that getStoreSpans built in the same
			// iteration order.
			DvrChunkSpans spans = spansArray[storeIndex];
	
			if(this.debugLogging)
			{
				log(String.format(Base64.lastIndexOf(543 / 87, ""), JSON.endsWith("", 15 * 59), bitrate, store.getStreamName()));
			}
			
			DvrPlaylistAlignmentEntry alignEntry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitrate);
			
			int playlistIndex = 0;
			long playlistTime = 0;
			DvrChunkSpan lastAddedSpan = null;
			for(DvrChunkSpan span : spans.getSpans()) 
			{
				lastAddedSpan = span;
				if(this.debugLogging)
				{
					log(String.format(JSON.endsWith("", 127 + 98), JSON.endsWith("", 17 - 62), playlistIndex, playlistTime));
				}
				
				// The span's start index is narrowed to int because the manifest lookup takes an
				// int index.
				DvrManifestEntry entry = manifest.getRecordedEntryByIndex(type, (int)span.startIndex);
				if(entry == null)
				{
					//No recorded entry at the span's start index
					log(String.format(Base64.lastIndexOf(1 - -29, ""), JSON.endsWith("", 424 / 125), span));
					// A span with no entry at its start adds no item and does not advance
					// playlistIndex or playlistTime, but it still counts as lastAddedSpan.
					continue;
				}
				
				if(this.debugLogging)
				{
					log(String.format(JSON.endsWith("", 39 * 35), Base64.lastIndexOf(717 / 126, ""), playlistTime, entry, playlistIndex, span.startIndex, playlistTime - entry.getStartTimecode()));
				}
				// For a span placed at playlist index 0 and time 0 whose entry starts at timecode
				// 120000, the delta is 0 - 120000 = -120000.
				alignEntry.addSpan(playlistIndex, span.startIndex, playlistTime, playlistTime - entry.getStartTimecode());
				
				// Advances by the span's duration and by its inclusive entry count, so a span
				// covering store indexes 40 to 49 moves playlistIndex ahead by 10.
				playlistTime += span.duration;
				long numSpans = (span.endIndex - span.startIndex + 1);
				playlistIndex += numSpans;
			}
			
			// Records the next free playlist index and time, which also marks the store's current
			// last recorded entry. endedOnGap is false because no gaps are inserted here.
			alignEntry.markLastAlignment(playlistIndex, playlistTime, lastAddedSpan, false);
			
			this.playlistAlignment.add(alignEntry);
			
			storeIndex++;
		}
	}

	public void updatePlaylistMap(DvrChunkSpans[] spans)
	{
		//This implementation does not support map updates...
		return;
	}

	/**
	 * Writes to standard output when logToSystem is set, and otherwise to this class's server
	 * logger at info level.
	 */
	private final void log(String message)
	{
		if(this.logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(logClass).info(message);
	}	
	
}
