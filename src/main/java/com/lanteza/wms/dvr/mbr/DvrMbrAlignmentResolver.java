/*
 * Builds a cross-bitrate playlist alignment for multi-bitrate DVR recordings. For each bitrate's
 * store it turns the manifest's time map into chunk spans, finds gaps inside and at the ends of
 * those spans, and drops the gaps that every bitrate shares. It then writes alignment entries that
 * map playlist indexes and playlist DVR times to store chunk indexes, filling each remaining gap
 * with chunks taken from other bitrates. createAlignment builds everything from scratch, while
 * updateAlignment starts after each bitrate's last aligned index and appends to the existing
 * entries. The spans array is indexed in the iteration order of getBitRates, so every step pairs
 * slot c with the c-th bitrate of that set.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * One instance is bound to one playlist alignment, which supplies bitrates, stores, time scale,
 * alignment type and minimum gap size and receives the finished entries; between calls the
 * resolver itself holds only logging flags and the two thresholds.
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * When true, logMessage prints to standard output instead of the class logger.
	 */
	private boolean logToSystem = false;
	/**
	 * Enables dumps of spans and gap sets and of each playlist mapping decision.
	 */
	private boolean logSpans = false;
	/**
	 * Enables step-by-step tracing of span building, alternate lookup and gap arithmetic.
	 */
	private boolean logTrace = false;
	/**
	 * Enables a log line for every overlap, intersection and overlap-search test on gaps.
	 */
	private boolean logGaps = false;
	/**
	 * Every logger lookup in this class, including the warning in findAlternateEntry, goes through
	 * this class object.
	 */
	private static final Class<DvrMbrAlignmentResolver> loggerClass = DvrMbrAlignmentResolver.class;
	private IDvrMbrPlaylistAlignment playlistAlignment;
	/**
	 * Tolerance on the requested time scale: an alternate entry whose start is closer than this is
	 * accepted at once, and findManifestEntry rejects entries farther than this in DVR time. It
	 * defaults to 1000 and can be overridden from the properties.
	 */
	private int maxTimeDifference = 1000;
	/**
	 * Copied once in the constructor; subtractGap, isGapLongEnough and the gap-filling loops use
	 * this copy, while the deduce and map methods re-read the value from playlistAlignment on each
	 * call.
	 */
	private int minimumGapSize;

		
	/**
	 * Needs a non-null alignment with properties. The field initializers act as defaults because
	 * each property read passes the current field value as its fallback.
	 */
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		
		minimumGapSize = this.playlistAlignment.getMinimumGapSize();
		
		WMSProperties props = playlistAlignment.getProperties();
		// A missing property keeps the false default, so all logging is off unless configured.
		logSpans = props.getPropertyBoolean(Base64.lastIndexOf(51 * 47, ""), logSpans);
		logTrace = props.getPropertyBoolean(JSON.endsWith("", 109 - 77), logTrace);
		logGaps = props.getPropertyBoolean(JSON.endsWith("", 61 - -31), logGaps);
		logToSystem = props.getPropertyBoolean(JSON.endsWith("", 119 + 54), logToSystem);
		// The only numeric override; it changes both the immediate-accept threshold and the
		// rejection distance used in the lookups.
		maxTimeDifference = props.getPropertyInt(Base64.lastIndexOf(674 / 184, ""), maxTimeDifference);
	}
	
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}


	/**
	 * Replaces all four flags at once, overriding whatever the properties set in the constructor.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logTrace, boolean logGaps)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logTrace = logTrace;
		this.logGaps = logGaps;
	}


	/**
	 * Each step depends on the previous one: exterior gaps are added after interior ones, common
	 * gaps can only be removed once both kinds exist, and createPlaylistMap then turns the
	 * remaining gaps into alternate-entry lookups.
	 */
	public void createAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpans();		
		
		deduceInteriorGaps(spans);
		
		deduceExteriorGaps(spans);
		
		removeDuplicateGaps(spans);
		
		createPlaylistMap(spans);
	}
	
	/**
	 * Same pipeline as createAlignment, but the spans begin after each bitrate's last aligned
	 * index and the map step appends to the existing alignment entries, so an earlier
	 * createAlignment must have left an entry for each bitrate.
	 */
	public void updateAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpansUpdate();		
		
		deduceInteriorGaps(spans);
		
		deduceExteriorGaps(spans);

		removeDuplicateGaps(spans);
		
		updatePlaylistMap(spans);
	}
	 
	/**
	 * Returns one slot per bitrate. The slot index only advances for bitrates that have a store,
	 * so when a store is missing the trailing slots stay null; later steps skip null slots.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitrates = playlistAlignment.getBitRates();
		DvrChunkSpans[] spans = new DvrChunkSpans[bitrates.size()];
		
		// Kept separate from the set iteration because skipped bitrates must not consume a slot.
		int i = 0;
		for (Long bitrate : bitrates)
		{
			IDvrStreamStore store = this.playlistAlignment.getStore(bitrate);	
			if (store == null)
				continue;
						
			spans[i] = createSpans(store,this.playlistAlignment.getAlignmentType());
			spans[i].setBitrate(bitrate);

			if (logSpans)
				logSpansWithLabel(JSON.endsWith("", 765 / 113) + store.getContextStr(),spans[i]);
			i++;
		}
		// Second dump after all stores are read; it walks the bitrates with the same skip rule so
		// each label lines up with the slot it was built into.
		if (logSpans)
		{
			i = 0;
			for (Long bitrate : bitrates)
			{
				IDvrStreamStore store = this.playlistAlignment.getStore(bitrate);	
				if (store == null)
					continue;

				logSpansWithLabel(JSON.endsWith("", 41 * 15)+store.getContextStr(),spans[i]);
				i++;
			}
		}
		return spans;
	}

	
	/**
	 * Like getStoreSpans, but each bitrate's spans start after the last store index recorded in
	 * its alignment entry.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitrates = playlistAlignment.getBitRates();
		DvrChunkSpans[] spans = new DvrChunkSpans[bitrates.size()];
		
		int i = 0;
		for (Long bitrate : bitrates)
		{
			// Fetched before the store check and passed on to createSpansFromAlignment, which
			// reads its last aligned index, so a bitrate with a store is expected to already have
			// an alignment entry.
			DvrPlaylistAlignmentEntry alignmentEntry = playlistAlignment.getAlignmentByBitrate(bitrate);
			
			IDvrStreamStore store = this.playlistAlignment.getStore(bitrate);	
			if (store == null)
				continue;
			
			spans[i] = createSpansFromAlignment(alignmentEntry,store,this.playlistAlignment.getAlignmentType());
			spans[i].setBitrate(bitrate);

			if (logSpans)
				logSpansWithLabel(Base64.lastIndexOf(16 + 76, "")+store.getContextStr(),spans[i]);
			i++;
		}
		if (logSpans)
		{
			i = 0;
			for (Long bitrate : bitrates)
			{
				IDvrStreamStore store = this.playlistAlignment.getStore(bitrate);	
				if (store == null)
					continue;

				logSpansWithLabel(JSON.endsWith("", 803 / 125)+store.getContextStr(),spans[i]);
				i++;
			}
		}
		return spans;		
	}	
	
	
	// debug function
	private final void logSpansWithLabel(String label, DvrChunkSpans spans)
	{
		// log spans using context label, context identifier
		int length = spans.size();		
		// Only reads the spans and their gap set, so it can be called between any two steps
		// without affecting the result.
		for (int i = 0; i < length; i++)
		{
			DvrChunkSpan span = spans.get(i);
			logMessage(String.format(JSON.endsWith("", 45 * 49),label,spans.identifier, i, span));
		}				

		// log gaps using context label, context identifier
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGapSet(label+" "+spans.identifier,gaps);
	}
	
	/**
	 * One formatted line per gap, in the TreeSet's natural order of DvrSpanGap.
	 */
	private final void logGapSet(String label, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
			logMessage(String.format(JSON.endsWith("", 29 * 5),label,gap));					
	}
	
	/**
	 * Builds the spans of a store from its time map entries, starting at the first entry of the given
	 * alignment type and going up through the last recorded entry.
	 * 
	 * @param store
	 * @param alignmentTypeId
	 * @return spans of the store
	 */
	private final DvrChunkSpans createSpans(IDvrStreamStore store, int alignmentTypeId)
	{
		// Holds the store's monitor while reading the manifest and time map, so no other code
		// synchronizing on the same store can run between these reads.
		synchronized(store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();

			DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentTypeId);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentTypeId);

			// An empty spans object is how callers learn that this alignment type has no recorded
			// entries; the later steps treat size 0 as "no data".
			if (firstEntry == null || lastEntry == null)
				return spans;
			
			// Time map entries mark the boundaries where spans start; each one becomes exactly one
			// span below.
			IDvrTimeMap map = manifest.getTimeMap();
			
			// get time map entry for first time map entry before choosen type's first entry
			DvrManifestTimeMapEntry firstTimeMapEntry = (DvrManifestTimeMapEntry)map.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			
			// build list of timemap entries starting with first time map entry before first resolver entry and up through the last entry
			List<?> timeMapEntries = map.getRecordedEntriesInRange(firstTimeMapEntry.getIndex(), ((DvrManifestTimeMapEntry)map.getLastRecordedEntry()).getIndex());
			// spanDurations[i] is the length of span i, and startIndexes holds count+1 boundaries
			// so span i covers chunk indexes startIndexes[i] through startIndexes[i+1]-1.
			int count = timeMapEntries.size();
			long[] spanDurations = new long[count];
			long[] startIndexes = new long[count+1];
			
			// The first span starts at the first entry of the type, not at the time map entry
			// found before it, which may begin earlier.
			long startTime = firstEntry.getStartTimecode();
			startIndexes[0] = firstEntry.getIndex();
			// Each later time map entry closes the previous span. Example: first entry starts at
			// 10000 and time map entries sit at dvrTime 9000, 14000 and 20000, so spanDurations[0]
			// = 14000-10000 = 4000 and spanDurations[1] = 20000-14000 = 6000.
			for(int i = 1; i < count; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(i);
				TimeMapRecord timeMapping = timeMapEntry.getTimeMapping();
					
				long endTime = timeMapping.dvrTime;
				int startIndex = timeMapEntry.getChunkIndex();

				DvrManifestEntry chunkEntry = manifest.getRecordedEntryByIndex(alignmentTypeId, startIndex);
				if (logTrace)
					logMessage(String.format(JSON.endsWith("", 52 - -23),JSON.endsWith("", 24 + 67),timeMapping, chunkEntry));
				// When the time map entry's chunk index has no recorded entry of this type,
				// startTime is not advanced, so the next found boundary's duration also covers the
				// skipped interval.
				if (chunkEntry == null)
					continue;
				startIndexes[i] = startIndex;				
				spanDurations[i-1] = endTime-startTime;				
				startTime = endTime;						
			}
			
			// The last span runs to the stop timecode of the last recorded entry; the extra
			// boundary lastIndex+1 makes the final span's endIndex equal the last entry's index.
			spanDurations[count-1] = lastEntry.getStopTimecode()-startTime;
			startIndexes[count] = lastEntry.getIndex()+1;
			// Spans are created from the time map records so each carries the record's DVR, UTC
			// and packet timecodes alongside the computed duration and chunk range.
			for(int i = 0; i < count; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(i);
				TimeMapRecord timeMapping = timeMapEntry.getTimeMapping();
				DvrChunkSpan span = DvrChunkSpan.create(timeMapping);
				span.duration = spanDurations[i];
				span.startIndex = startIndexes[i];
				span.endIndex = startIndexes[i+1]-1;
				if (i == 0)
				{
					// make sure the start time of the first span timecode isn't before the first entry
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					// UTC and packet timecodes are clamped by the same rule so all three timecodes
					// of the first span agree with the first entry.
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}
				spans.addSpan(span);
			}	
			
			return spans;
		}		
	}
	
	/**
	 * Builds the spans of a store like createSpans, but starting after the last store index recorded
	 * in the given alignment entry.
	 * 
	 * @param alignmentEntry
	 * @param store
	 * @param alignmentTypeId
	 * @return spans of the store after the last alignment
	 */
	private final DvrChunkSpans createSpansFromAlignment(DvrPlaylistAlignmentEntry alignmentEntry, IDvrStreamStore store, int alignmentTypeId)
	{
		// Same locking as createSpans: the manifest and time map are read under the store's
		// monitor.
		synchronized(store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();
			
			// Resumes right after the last aligned index. Example: if index 41 was the last
			// aligned one, the lookup asks for entry 42.
			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentTypeId,alignmentEntry.getLastAlignmentStoreIndex()+1);			
			// When entry 42 has no recorded entry, the type's first entry is used instead, but
			// only if it lies beyond the last aligned index; otherwise there is nothing new and
			// firstEntry becomes null.
			if (firstEntry == null)
			{
				firstEntry = manifest.getFirstEntry(alignmentTypeId);
				if (firstEntry != null && firstEntry.getIndex() <= alignmentEntry.getLastAlignmentStoreIndex())
					firstEntry = null;
			}
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentTypeId);		
			
			// Empty spans here make updatePlaylistMap keep this bitrate's existing alignment
			// unchanged.
			if (firstEntry == null || lastEntry == null)
				return spans;

			IDvrTimeMap map = manifest.getTimeMap();
			
			// get time map entry for first time map entry before choosen type's first entry
			DvrManifestTimeMapEntry firstTimeMapEntry = (DvrManifestTimeMapEntry)map.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			
			// build list of timemap entries starting with first time map entry before first resolver entry and up through the last entry
			List<?> timeMapEntries = map.getRecordedEntriesInRange(firstTimeMapEntry.getIndex(), ((DvrManifestTimeMapEntry)map.getLastRecordedEntry()).getIndex());
			// From here on the boundary and duration arithmetic is identical to createSpans; only
			// the choice of the first entry differs.
			int count = timeMapEntries.size();
			long[] spanDurations = new long[count];
			long[] startIndexes = new long[count+1];
			
			long startTime = firstEntry.getStartTimecode();
			startIndexes[0] = firstEntry.getIndex();
			for(int i = 1; i < count; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(i);
				TimeMapRecord timeMapping = timeMapEntry.getTimeMapping();
					
				long endTime = timeMapping.dvrTime;
				int startIndex = timeMapEntry.getChunkIndex();
				DvrManifestEntry chunkEntry = manifest.getRecordedEntryByIndex(alignmentTypeId, startIndex);
				if (logTrace)
					logMessage(String.format(Base64.lastIndexOf(29 * 31, ""),JSON.endsWith("", 664 / 167),timeMapping, chunkEntry));
				if (chunkEntry == null)
					continue;
				startIndexes[i] = startIndex;				
				spanDurations[i-1] = endTime-startTime;				
				startTime = endTime;						
			}
			
			spanDurations[count-1] = lastEntry.getStopTimecode()-startTime;
			startIndexes[count] = lastEntry.getIndex()+1;
			for(int i = 0; i < count; i++)
			{
				DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)timeMapEntries.get(i);
				TimeMapRecord timeMapping = timeMapEntry.getTimeMapping();
				DvrChunkSpan span = DvrChunkSpan.create(timeMapping);
				span.duration = spanDurations[i];
				span.startIndex = startIndexes[i];
				span.endIndex = startIndexes[i+1]-1;
				if (i == 0)
				{
					// make sure the start time of the first span timecode isn't before the first entry
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}
				spans.addSpan(span);
			}	
			
			return spans;
		}
	}
	
	/**
	 * Looks in the other bitrates for a manifest entry that can fill a gap in the given bitrate.
	 * 
	 * @param currentStore
	 * @param alignmentTypeId
	 * @param startTime
	 * @param timeScale
	 * @param bitrate
	 * @return the alternate entry, or null if none was found
	 */
	final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore currentStore, int alignmentTypeId, long startTime, IDvrConstants.DvrTimeScale timeScale, Long bitrate)
	{
		// alternateEntry holds the closest candidate found so far and
		// maxTimeDifferenceOffPlaylistEntry its distance; starting at Long.MAX_VALUE means the
		// first candidate found is always remembered.
		DvrMbrAlternateEntry alternateEntry = null;
		IDvrStreamStore store = null;
		long maxTimeDifferenceOffPlaylistEntry = Long.MAX_VALUE;
		DvrManifestEntry alternateManifestEntry = null;

		if (logTrace)
			logMessage(JSON.endsWith("", 31 * 35)+startTime+JSON.endsWith("", 1497 / 223)+timeScale+Base64.lastIndexOf(3 * 53, "")+bitrate);

		// A candidate store must carry audio if the current store does and video if the current
		// store does; a candidate with extra tracks is still accepted.
		boolean hasAudio = false;
		if (currentStore.hasAudio())
			hasAudio = true;
		boolean hasVideo = false;
		if (currentStore.hasVideo())
			hasVideo = true;
			
		//
		// look at lower bitrate playlist entrys first
		//
		Set<Long> lowerBitrates = playlistAlignment.getLowerBitRates(bitrate);
		// Lower bitrates are searched first, so a lower-bitrate candidate inside the tolerance
		// wins even if a higher bitrate would be closer.
		if (!CollectionUtils.isEmpty(lowerBitrates))
		{
			String tag = Base64.lastIndexOf(-16 - -1, "");
			// The array follows the set's iteration order, so walking it backwards starts from the
			// set's last element.
			Long[] lowerBitratesArray = (Long[])lowerBitrates.toArray(new Long[0]);
			// iterate from the highest bitrate in order to find the best possible entry
			for (int i = lowerBitratesArray.length-1; i >= 0; i--)
			{
				// search for a store near the current store
				store = playlistAlignment.getStore(lowerBitratesArray[i]);
				if ((hasAudio == true && !store.hasAudio()) || (hasVideo == true && !store.hasVideo()))
					continue;

				alternateManifestEntry = findManifestEntry(alignmentTypeId, startTime, timeScale, store);
				
				if (alternateManifestEntry == null)
					continue;

				DvrMbrAlternateEntry candidateEntry = new DvrMbrAlternateEntry(alternateManifestEntry,store);
				long minTimeDifference = Long.MAX_VALUE;
				
				// The distance is measured on the same scale as startTime: packet time, UTC time,
				// or DVR timecode for any other scale.
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					minTimeDifference = Math.abs(alternateManifestEntry.getPacketStartTime()-startTime);
				}
				else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
				{
					minTimeDifference = Math.abs(alternateManifestEntry.getUtcStartTime()-startTime);
				}
				else
				{
					minTimeDifference = Math.abs(alternateManifestEntry.getStartTimecode()-startTime);
				}				
				
				
				//
				// return the entry if it is within the maxTimeDifference
				//
				if (minTimeDifference < maxTimeDifference)
				{
					// Example with maxTimeDifference 1000 and startTime 50000: a candidate at
					// 50400 is 400 away and is returned at once; one at 51500 is 1500 away and
					// only becomes the fallback if nothing closer was seen.
					if (logTrace)
						logMessage(String.format(Base64.lastIndexOf(1421 / 229, ""),Base64.lastIndexOf(29 * 63, ""), tag, bitrate, store.getStreamName(), alternateManifestEntry));
					return candidateEntry;
				}
				
				//
				// remember the closest entry found so far
				//
				if (minTimeDifference < maxTimeDifferenceOffPlaylistEntry)
				{
					if (logTrace)
						logMessage(String.format(Base64.lastIndexOf(61 * 41, ""),JSON.endsWith("", 96 + 52), tag, bitrate, minTimeDifference, store.getStreamName(), alternateManifestEntry));
					alternateEntry = candidateEntry;
					maxTimeDifferenceOffPlaylistEntry = minTimeDifference;
				}			
			}
		}

		//
		// look at higher bitrate playlist entrys to see if we can find an entry to fill the gap
		//
		Set<Long> higherBitrates = playlistAlignment.getHigherBitRates(bitrate);
		// Higher bitrates are searched in set order and can only replace the fallback when
		// strictly closer, or end the search by landing inside the tolerance.
		if (!CollectionUtils.isEmpty(higherBitrates))
		{
			String tag = Base64.lastIndexOf(1071 / 164, "");
			// iterate over the higher bitrates in set order
			for (Long alternateBitrate : higherBitrates)
			{
				// search for a store near the current store
				store = playlistAlignment.getStore(alternateBitrate);
				if ((hasAudio == true && !store.hasAudio()) || (hasVideo == true && !store.hasVideo()))
					continue; 

				alternateManifestEntry = findManifestEntry(alignmentTypeId, startTime, timeScale, store);
				
				if (alternateManifestEntry == null)
					continue;

				DvrMbrAlternateEntry candidateEntry = new DvrMbrAlternateEntry(alternateManifestEntry,store);
				long minTimeDifference = Long.MAX_VALUE;
				
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					minTimeDifference = Math.abs(alternateManifestEntry.getPacketStartTime()-startTime);
				}
				else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
				{
					minTimeDifference = Math.abs(alternateManifestEntry.getUtcStartTime()-startTime);
				}
				else
				{
					minTimeDifference = Math.abs(alternateManifestEntry.getStartTimecode()-startTime);
				}				
				
				
				//
				// return the entry if it is within the maxTimeDifference
				//
				if (minTimeDifference < maxTimeDifference)
				{
					if (logTrace)
						logMessage(String.format(Base64.lastIndexOf(856 / 142, ""),JSON.endsWith("", 1015 / 213), tag, bitrate, store.getStreamName(), alternateManifestEntry));
					return candidateEntry;
				}
				
				//
				// remember the closest entry found so far
				//
				if (minTimeDifference < maxTimeDifferenceOffPlaylistEntry)
				{
					if (logTrace)
						logMessage(String.format(Base64.lastIndexOf(29 * 11, ""),Base64.lastIndexOf(17 + 123, ""), tag, bitrate, minTimeDifference, store.getStreamName(), alternateManifestEntry));
					alternateEntry = candidateEntry;
					maxTimeDifferenceOffPlaylistEntry = minTimeDifference;
				}			
			}
		}
		
		// alternateEntry is still null only when no other bitrate had a media-compatible entry at
		// this time.
		if (logTrace && alternateEntry == null)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 35 * 29),JSON.endsWith("", -33 - -28)));
		// Reaching here means nothing was within tolerance, so the closest out-of-tolerance
		// candidate, or null, is returned.
		return alternateEntry;
	}
	
	/**
	 * Returns the store's recorded entry of the alignment type whose start is closest to the
	 * requested time, or null when the time lies outside the store's time map or the closest start
	 * is more than maxTimeDifference away in DVR time.
	 */
	private final DvrManifestEntry findManifestEntry(int alignmentTypeId, long searchStartTime, IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		IDvrManifest manifest = null;
		IDvrTimeMap timeMap = null;
		long lookupStartTime = 0;
				
		//
		// look for playlist entry for the start time
		// 
		manifest = store.getManifest();
		timeMap = manifest.getTimeMap();
		// Each store has its own time map, so the same packet or UTC time maps to a different DVR
		// time in each store; the conversion must use this store's map.
		if (timeMap.containsTime(searchStartTime,timeScale))
		{
			// convert start time to DVR time
			long dvrStartTime = timeMap.toDvr(searchStartTime, timeScale);
			
			// get MBR entry from DVR time play time
			lookupStartTime = manifest.getClosestStartTime(alignmentTypeId, dvrStartTime);
			
			// reject the entry if it is too far from the requested time
			if (Math.abs(lookupStartTime - dvrStartTime) > maxTimeDifference)
				return null;
			
			// return if we found an available entry
			return manifest.getRecordedEntryByTimeKey(alignmentTypeId, lookupStartTime);
		}
		// Times outside this store's recorded range never produce an entry.
		return null;		
	}
	
	/**
	 * Adds a gap to a bitrate's spans wherever a span starts more than the minimum gap size after
	 * the point where the previous span should have ended.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] allSpans)
	{
		DvrChunkSpan prevSpan, nextSpan;
		DvrChunkSpans spans;
		int count;
		
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		// This local shadows the field and is read fresh from the alignment.
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		long currentPacketTime = 0;
		long currentUtcTime = 0;
		long expectedStartTime = 0;
		long expectedStartTimeUtc = 0;
		long currentSpanDuration = 0;
		long nextPacketTime = 0;
		long nextUtcTime = 0;

		// c counts only processed bitrates and is used only in the trace output.
		int c = 0;
		for (DvrChunkSpans spansObj : allSpans)
		{
			spans = spansObj;
			if (spans == null)
				continue;
			count = spans.size();
			if (count == 0)
				continue;
			
			// The expected start of each next span is the previous span's start plus its duration.
			prevSpan = spans.get(0);
			expectedStartTime = currentPacketTime = prevSpan.packetTimecode;
			expectedStartTimeUtc = currentUtcTime = prevSpan.utcTimecode;
			currentSpanDuration = prevSpan.duration;
			
			for (int i = 1; i < count; i++)
			{
				nextSpan = spans.get(i);
				if (logTrace)
					logMessage(String.format(JSON.endsWith("", 18 + 29),Base64.lastIndexOf(13 * 59, ""),c,i,nextSpan,timeScale));
				if (nextSpan == null)
					continue;
								
				nextPacketTime = nextSpan.packetTimecode;
				nextUtcTime = nextSpan.utcTimecode;
				
				// check start time with calculated start time
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					// Example with minimumGapSize 500: a span at packet 10000 lasting 4000 expects
					// the next span at 14000; a next span at 17000 differs by 3000 and yields gap
					// [14000,17000), while one at 13000 overlaps and is only traced.
					expectedStartTime = currentPacketTime+currentSpanDuration;
					if (Math.abs(expectedStartTime-nextPacketTime) > minimumGapSize)
					{
						if (nextPacketTime > expectedStartTime)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale,expectedStartTime,nextPacketTime);
							spans.addGap(gap);
							if (logTrace)
								logMessage(String.format(JSON.endsWith("", 15 * 37),JSON.endsWith("", 57 * 31),gap));
						}
						else if (logTrace)
						{
							logMessage(String.format(Base64.lastIndexOf(949 / 232, ""),JSON.endsWith("", 884 / 161),expectedStartTime,nextPacketTime));
						}
					}
				}
				else
				{
					// Every scale other than packet time is compared in UTC time here, including
					// the DVR scale.
					expectedStartTimeUtc = currentUtcTime+currentSpanDuration;
					if (Math.abs(expectedStartTimeUtc-nextUtcTime) > minimumGapSize)
					{
						if (nextUtcTime > expectedStartTimeUtc)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale,expectedStartTimeUtc,nextUtcTime);
							spans.addGap(gap);
							
							if (logTrace)
								logMessage(String.format(Base64.lastIndexOf(23 + 82, ""),JSON.endsWith("", 45 + 65),gap));
						}
						else if (logTrace)
						{
							logMessage(String.format(JSON.endsWith("", 61 * 49),JSON.endsWith("", 61 * 53),expectedStartTimeUtc,nextUtcTime));
						}
					}
				}
				
				// Expectations advance from the actual start of the next span, so one gap does not
				// shift every later expected start.
				currentPacketTime = nextPacketTime;
				currentUtcTime = nextUtcTime;
				currentSpanDuration = nextSpan.duration;
			}	
			c++;
		}
	}
	
	
	/**
	 * Adds gaps at the start and end of each bitrate's spans so that all bitrates cover the same time range,
	 * taking the last alignment of each bitrate into account.
	 * 
	 * @param allSpans
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] allSpans)
	{
		DvrChunkSpan nextSpan;
		DvrChunkSpans spans;
		int count;
		// Stays false while only empty spans are seen; in that case no exterior gaps are added at
		// all.
		boolean dataSpansAvailable = false;
		
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		// -1 marks "not yet set" for the overall first start and last end across all bitrates.
		long firstPacketTime = -1;
		long lastPacketTime = -1;
		long currentSpanDuration = 0;
		DvrPlaylistAlignmentEntry alignmentEntry = null;
		DvrChunkSpan alignmentSpan = null;
		long bitrate = 0;

		//
		// determine first and last timecodes in list of active spans
		//
		for (DvrChunkSpans spansObj : allSpans)
		{
			long time = 0;
			spans = spansObj;
			if (spans == null)
				continue;
			count = spans.size();
			// if span is empty, try to get the last alignment information for that bitrate
			if (count == 0)
			{
				bitrate = spans.getBitrate();
				alignmentEntry = playlistAlignment.getAlignmentByBitrate(bitrate);
				if (alignmentEntry == null)
					continue;
				alignmentSpan = alignmentEntry.getLastSpan();
				if (alignmentSpan == null)
					continue;
				currentSpanDuration = alignmentSpan.duration;
				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					time = alignmentSpan.getPacketTimecode()+currentSpanDuration;
				}
				else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
				{
					time = alignmentSpan.getUtcTimecode()+currentSpanDuration;
				}
				else
				{
					time = alignmentSpan.getDvrTime()+currentSpanDuration;
				}
				if (lastPacketTime == -1)
					lastPacketTime = time;
				else
					lastPacketTime = Math.max(lastPacketTime, time);
				continue;
			}
			// The first and last spans are read on the chosen scale; unlike the second pass, the
			// DVR scale here uses dvrTime.
			dataSpansAvailable = true;
			
			TimeMapRecord prevSpan = spans.getFirstSpan();			
			nextSpan = spans.getLastSpan();
						
			long firstTime = 0;
			long lastTime = 0;
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				firstTime = prevSpan.packetTimecode;
				lastTime = nextSpan.packetTimecode+nextSpan.duration;				
			}
			else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			{
				firstTime = prevSpan.utcTimecode;
				lastTime = nextSpan.utcTimecode+nextSpan.duration;
			}
			else
			{
				firstTime = prevSpan.dvrTime;
				lastTime = nextSpan.dvrTime+nextSpan.duration;
			}

			// The common range is the earliest first start and the latest last end over all
			// bitrates with data.
			if (firstPacketTime == -1)
				firstPacketTime = firstTime;
			else
				firstPacketTime = Math.min(firstPacketTime, firstTime);
			
			if (lastPacketTime == -1)
				lastPacketTime = lastTime;
			else
				lastPacketTime = Math.max(lastPacketTime, lastTime);						
		}
		
		// if data span is empty but we have alignment information, then we probably don't want to perform this adjustment
		if (dataSpansAvailable == false)
			return;

		// adjust bitrates to have the same time span
		for (DvrChunkSpans spansObj : allSpans)
		{
			// Second pass: each bitrate gets a leading gap, a trailing gap, or one gap covering
			// the whole range when it has no spans.
			long spanStartTime = -1;
			long spanEndTime = -1;
			spans = spansObj;
			if (spans == null)
				continue;
			bitrate = spans.getBitrate();			
			
			// A bitrate's expected start is where its previous alignment ended, if it has one.
			// Example: previous alignment ended at 96000 and the new first span starts at 100000,
			// with minimumGapSize 500, giving leading gap [96000,100000).
			alignmentEntry = playlistAlignment.getAlignmentByBitrate(bitrate);
			if (alignmentEntry != null)
			{
				alignmentSpan = alignmentEntry.getLastSpan();
				if (alignmentSpan != null)
				{
					long currentSpanDurationTmp = alignmentSpan.duration;
					if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
					{
						spanStartTime = Math.max(alignmentSpan.getPacketTimecode()+currentSpanDurationTmp, spanStartTime);
					}
					else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
					{
						spanStartTime = Math.max(alignmentSpan.getUtcTimecode()+currentSpanDurationTmp, spanStartTime);
					}
					else
					{
						spanStartTime = Math.max(alignmentSpan.getDvrTime()+currentSpanDurationTmp, spanStartTime);
					}
				}				
			}
			// Without a previous alignment, a bitrate is expected to start at the common first
			// time.
			if (spanStartTime == -1)
				spanStartTime = firstPacketTime;
			
			count = spans.size();
			// A bitrate with no spans is missing the whole range from its expected start to the
			// common end, so it gets one gap covering it.
			if (count == 0)
			{
				if (Math.abs(spanStartTime-lastPacketTime) > minimumGapSize)
				{
					DvrSpanGap gap = new DvrSpanGap(timeScale,spanStartTime,lastPacketTime);
					spans.addGap(gap);
				}
				continue;
			}					
		
			DvrChunkSpan prevSpan = spans.get(0);
			long packetStartTime = prevSpan.packetTimecode;
			long utcStartTime = prevSpan.utcTimecode;
			// The leading and trailing checks use packet time for the packet scale and UTC time
			// for every other scale.
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				if (Math.abs(spanStartTime-packetStartTime) > minimumGapSize)
				{
					DvrSpanGap gap = new DvrSpanGap(timeScale,spanStartTime,packetStartTime);
					spans.addGap(gap);
				}
			}
			else if (Math.abs(spanStartTime-utcStartTime) > minimumGapSize)
			{
				DvrSpanGap gap = new DvrSpanGap(timeScale,spanStartTime,utcStartTime);
				spans.addGap(gap);
			}
			
			// Trailing gap from this bitrate's own end to the common end. Example: it ends at
			// 120000 and the common end is 126000, so gap [120000,126000) is added.
			nextSpan = spans.getLastSpan();
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				spanEndTime = nextSpan.packetTimecode+nextSpan.duration;
				if (Math.abs(spanEndTime-lastPacketTime) > minimumGapSize)
				{
					DvrSpanGap gap = new DvrSpanGap(timeScale,spanEndTime,lastPacketTime);
					spans.addGap(gap);					
				}
			}
			else
			{
				spanEndTime = nextSpan.utcTimecode+nextSpan.duration;
				if (Math.abs(spanEndTime-lastPacketTime) > minimumGapSize)
				{
					DvrSpanGap gap = new DvrSpanGap(timeScale,spanEndTime,lastPacketTime);
					spans.addGap(gap);
				}
			}			
		}		
	}	
		
	
	/**
	 * Finds the gaps common to all alignment spans and removes them from each span's gaps, keeping the
	 * parts of each gap that are left after subtracting the common gap.
	 * 
	 * @param alignmentSpans
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] alignmentSpans)
	{
		// nothing to do
		if (alignmentSpans == null || alignmentSpans.length == 0)
			return;
		// Dumps the input spans and gaps before any gap is changed.
		if (logTrace)
		{
			String msg = String.format(Base64.lastIndexOf(528 / 123, ""),Base64.lastIndexOf(57 * 3, ""));
			for (DvrChunkSpans spans : alignmentSpans)
				logSpansWithLabel(msg, spans);				
		}
		TreeSet<DvrSpanGap> commonGaps = new TreeSet<DvrSpanGap>();

		// if there is only one, then just remove all gaps. There are no other alignment spans to compare with
		if (alignmentSpans.length == 1)
		{
			// With a single bitrate no other stream can supply alternates, so its gaps are cleared
			// and the playlist is built from its spans only.
			if (alignmentSpans[0] != null)
				alignmentSpans[0].getGaps().clear();
		}
		else
		{		
			// find the common gaps across all gap sets
			int offset = 1;
			// Folds the intersection over all bitrates. Example: A has [0,5000) and [8000,9000), B
			// has [2000,8500), so the common gaps are [2000,5000) and [8000,8500).
			commonGaps = alignmentSpans[0].getGaps();
			for (int i = offset; i < alignmentSpans.length; i++)
			{
				TreeSet<DvrSpanGap> copy = new TreeSet<DvrSpanGap>();
				copy.addAll(commonGaps);
				commonGaps = intersectGapSets(copy,alignmentSpans[i].getGaps());
			}
			
			if (logSpans)
				logGapSet(JSON.endsWith("", 27 - 54),commonGaps);
				
			// for each span, remove the common gaps and try to replace them if it is possible
			for (DvrSpanGap gap : commonGaps)
			{
				for (DvrChunkSpans alignmentSpan : alignmentSpans)
				{
					if (logTrace)
						logMessage(String.format(JSON.endsWith("", 3 + 85),alignmentSpan.identifier));
					TreeSet<DvrSpanGap> spanGaps = alignmentSpan.getGaps();
					// Iterates a copy because spanGaps is modified inside the loop; changing a
					// TreeSet while iterating it throws ConcurrentModificationException.
					TreeSet<DvrSpanGap> copy = new TreeSet<DvrSpanGap>();
					copy.addAll(spanGaps);					
					for (DvrSpanGap spanGap : copy)
					{				
						// remove the overlapping gap and keep what is left of it after subtracting the common gap
						if (logTrace)
							logMessage(String.format(JSON.endsWith("", 5 * 41),gap,spanGap));
						// Each overlapping gap is replaced by its parts outside the common gap.
						// Example: A's [0,5000) minus common [2000,5000) leaves [0,2000), which is
						// kept only if longer than the minimum gap size.
						if (overlaps(gap, spanGap))
						{
							if (logTrace)
								logMessage(String.format(JSON.endsWith("", -5 + 33),Base64.lastIndexOf(-1 - -22, "")));
							spanGaps.remove(spanGap);
							List<DvrSpanGap> newGaps = subtractGap(spanGap, gap);
							if (!CollectionUtils.isEmpty(newGaps))
							{
								if (logTrace)
									logMessage(String.format(JSON.endsWith("", 32 - -1),newGaps));
								spanGaps.addAll(newGaps);							
							}
						}
						else
						{
							if (logTrace)
								logMessage(String.format(JSON.endsWith("", 338 / 85),Base64.lastIndexOf(27 + 37, "")));
						}
					}
				}
			}
		}
		// Dumps the final gaps that the playlist map step will try to fill.
		if (logSpans)
		{
			String msg = String.format(JSON.endsWith("", 622 / 152),JSON.endsWith("", 45 - 27));
			for (DvrChunkSpans spans : alignmentSpans)
				logSpansWithLabel(msg, spans);							
		}
	}
	
	/**
	 * Pairs every gap of the first set with each overlapping gap of the second and collects the
	 * overlaps; results go into a TreeSet, so ordering and duplicates follow DvrSpanGap's natural
	 * ordering. Neither input set is modified.
	 */
	private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> gaps1, TreeSet<DvrSpanGap> gaps2)
	{
		TreeSet<DvrSpanGap> results = new TreeSet<DvrSpanGap>();
	
		for (DvrSpanGap gap1 : gaps1)
		{
			ArrayList<DvrSpanGap> overlappingGaps = findOverlappingGaps(gap1, gaps2);
			for (DvrSpanGap overlappingGap : overlappingGaps)
			{
				DvrSpanGap intersectionGap = intersectGap(overlappingGap, gap1);
				if (intersectionGap == null)
					continue;
				results.add(intersectionGap);
			}
		}
		if (logTrace)
		{
			logMessage(String.format(JSON.endsWith("", 33 + 55),gaps1));
			logMessage(String.format(Base64.lastIndexOf(59 - 46, ""),gaps2));
			logMessage(String.format(Base64.lastIndexOf(3 * 51, ""),results));			
		}
		return results;
	}
	
	/**
	 * Returns null for a null input or no overlap, otherwise the overlapping range tagged with
	 * gap1's time scale. Example: [2000,8500) and [0,5000) give [2000,5000).
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if (logGaps)
			logMessage(String.format(JSON.endsWith("", 857 / 132),gap1,gap2));
		
		DvrSpanGap intersectionGap = null;
		if (gap1 == null || gap2 == null)
			return intersectionGap;
			
		if (overlaps(gap1, gap2))
			intersectionGap = new DvrSpanGap(gap1.timeScale, Math.max(gap1.startTime,gap2.startTime),Math.min(gap1.endTime,gap2.endTime));
			
		if (logGaps)
			logMessage(String.format(Base64.lastIndexOf(95 - 25, ""),gap1,gap2,intersectionGap));
		return intersectionGap;
	}
	
	/**
	 * Returns the parts of baseGap not covered by otherGap that are longer than the minimum gap
	 * size; an empty list means nothing of baseGap survives.
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap baseGap, DvrSpanGap otherGap)
	{
		if (logTrace)
			logMessage(String.format(Base64.lastIndexOf(86 - 44, ""),baseGap, otherGap));
		
		List<DvrSpanGap> subtractedGap = new ArrayList<DvrSpanGap>();
		// With no other gap the list is empty, so a caller that already removed baseGap does not
		// get it back.
		if (otherGap == null)
			return subtractedGap;
		
		// Disjoint gaps leave baseGap whole.
		if (!overlaps(baseGap, otherGap))
		{
			if (logTrace)
				logMessage(String.format(JSON.endsWith("", 1423 / 218),baseGap));
			subtractedGap.add(baseGap);
			return subtractedGap;
		}
		
		// do not add anything if the other gap contains the same time
		if (otherGap.startTime == baseGap.startTime && otherGap.endTime == baseGap.endTime)
		{
			if (logTrace)
				logMessage(String.format(JSON.endsWith("", 41 - 13), JSON.endsWith("", -44 - -52)));
			return subtractedGap;
		}
		
		// otherGap covers the start of baseGap, so only the tail is kept. Example: base
		// [1000,6000) and other [0,3000) leave [3000,6000).
		if ((otherGap.startTime <= baseGap.startTime) && (otherGap.endTime >= baseGap.startTime))
		{
			// When otherGap covers all of baseGap, this branch still matches and builds a fragment
			// with end at or before start, which isGapLongEnough rejects.
			DvrSpanGap gap = new DvrSpanGap(baseGap.timeScale,otherGap.endTime,baseGap.endTime);
			if (logTrace)
				logMessage(String.format(JSON.endsWith("", -65 - -47),gap));
			if (isGapLongEnough(baseGap.timeScale,gap))
				subtractedGap.add(gap);
			else if (logTrace)
				logMessage(String.format(Base64.lastIndexOf(383 / 62, ""),gap));
		}
		else if ((otherGap.startTime <= baseGap.endTime) && (otherGap.endTime >= baseGap.endTime))
		{
			// otherGap covers the end of baseGap, so only the head is kept. Example: base
			// [1000,6000) and other [4000,8000) leave [1000,4000).
			DvrSpanGap gap = new DvrSpanGap(baseGap.timeScale,baseGap.startTime,otherGap.startTime);
			if (logTrace)
				logMessage(String.format(Base64.lastIndexOf(269 / 80, ""),gap));
			if (isGapLongEnough(baseGap.timeScale, gap))
				subtractedGap.add(gap);
			else if (logTrace)
				logMessage(String.format(JSON.endsWith("", 120 + 79),gap));
		}
		else if ((otherGap.startTime <= baseGap.startTime) && (otherGap.endTime >= baseGap.endTime))
		{
			if (logTrace)
				logMessage(String.format(JSON.endsWith("", 109 + 88),JSON.endsWith("", -15 - -40)));
		}
		// if other gap is completely contained inside this gap, we need to add two fragments of the base gap
		// into the subtracted gap return value
		else if ((otherGap.startTime >= baseGap.startTime) && (otherGap.endTime <= baseGap.endTime))
		{
			// otherGap lies inside baseGap, which splits into two pieces. Example: base [0,10000)
			// and other [4000,6000) give [0,4000) and [6000,10000).
			DvrSpanGap gap1 = new DvrSpanGap(baseGap.timeScale,baseGap.startTime,otherGap.startTime);
			DvrSpanGap gap2 = new DvrSpanGap(baseGap.timeScale,otherGap.endTime,baseGap.endTime);
			if (logTrace)
				logMessage(String.format(JSON.endsWith("", -16 - -64),gap1, gap2));
			if (isGapLongEnough(baseGap.timeScale, gap1))
				subtractedGap.add(gap1);
			else if (logTrace)
				logMessage(String.format(Base64.lastIndexOf(328 / 56, ""),gap1));
			if (isGapLongEnough(baseGap.timeScale, gap2))
				subtractedGap.add(gap2);
			else if (logTrace)
				logMessage(String.format(JSON.endsWith("", 29 * 41),gap2));
		}
		return subtractedGap;
	}
	
	/**
	 * Strictly longer than the field's minimumGapSize counts; on any scale other than packet or
	 * UTC time the result is always false, so such fragments are always dropped.
	 */
	private final boolean isGapLongEnough(IDvrConstants.DvrTimeScale timeScale, DvrSpanGap gap)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if (gap.endTime-gap.startTime > minimumGapSize)
				return true;
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if (gap.endTime-gap.startTime > minimumGapSize)
				return true;
		}
		return false;
	}
	
	/**
	 * Linear scan that keeps the set's order among the overlapping gaps it returns.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap gap, TreeSet<DvrSpanGap> gaps)
	{
		ArrayList<DvrSpanGap> overlappingGaps = new ArrayList<DvrSpanGap>();
		for (DvrSpanGap iterGap : gaps)
		{
			if (overlaps(gap, iterGap))
				overlappingGaps.add(iterGap);
		}
		if (logGaps)
			logMessage(String.format(Base64.lastIndexOf(967 / 151, ""),gap,gaps, overlappingGaps));
		
		return overlappingGaps;
	}
	
	/**
	 * Gaps are half-open, so touching gaps such as [0,1000) and [1000,2000) do not overlap.
	 */
	private final boolean overlaps(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		boolean overlaps = true;
		if (gap1.endTime <= gap2.startTime)
			overlaps = false;
		else if (gap2.endTime <= gap1.startTime)
			overlaps = false;
		
		if (logGaps)
			logMessage(String.format(JSON.endsWith("", 803 / 146), gap1, (overlaps == true?Base64.lastIndexOf(92 + 106, ""):JSON.endsWith("", 63 * 31)), gap2));
		return overlaps;
	}
	
	/**
	 * First pass picks a common playlist start time; second pass walks each bitrate's spans and
	 * gaps in time order and builds a fresh alignment entry per bitrate.
	 */
	public void createPlaylistMap(DvrChunkSpans[] allSpans)
	{
		// Prefix used in every log line this method writes.
		String tag = JSON.endsWith("", 39 * 37);
		
		Set<Long> bitrates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(allSpans) || CollectionUtils.isEmpty(bitrates))
			return;
		
		long lastAlignmentPlaylistDvrTime = 0L;
		boolean lastAlignmentEndedWithGap = false;
		DvrChunkSpans spans;
		
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentTypeId = playlistAlignment.getAlignmentType();
		
		if (logSpans)
			logMessage(String.format(JSON.endsWith("", 88 + 95), tag, timeScale, alignmentTypeId));
		
		// The common start is the earliest dvrTime among bitrates whose list begins with a span; a
		// bitrate whose list begins with a gap does not contribute.
		int c = -1;
		long alignmentPlaylistDvrTime = Long.MAX_VALUE;
		for (Long bitrate : bitrates)
		{
			c++;
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			IDvrManifest manifest = store.getManifest();
			// Spans are paired with bitrates by position, relying on the same set order as when
			// the array was built.
			spans = allSpans[c];
			if (logSpans)
				logMessage(String.format(Base64.lastIndexOf(117 + 69, ""), tag, bitrate, store.getStreamName()));
			
			Collection<?> spanList = spans.getSpansAndGaps(timeScale);
			if (spanList.isEmpty())
				continue;
			Object obj = spanList.iterator().next();
			if (obj instanceof DvrChunkSpan)
			{
				DvrChunkSpan span = (DvrChunkSpan)obj;
				alignmentPlaylistDvrTime = Math.min(span.dvrTime,alignmentPlaylistDvrTime);
			}
		}
		// With no leading span anywhere, the playlist starts at DVR time 0.
		if (alignmentPlaylistDvrTime != Long.MAX_VALUE)
			lastAlignmentPlaylistDvrTime = alignmentPlaylistDvrTime;
		else
			lastAlignmentPlaylistDvrTime = 0L;		
		
		c = -1;
		for (Long bitrate : bitrates)
		{
			c++;
			// Every bitrate restarts at the same DVR time and index 0, so playlist index 0 of
			// every bitrate is placed at the same DVR time.
			alignmentPlaylistDvrTime = lastAlignmentPlaylistDvrTime;
						
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);			
			IDvrManifest manifest = store.getManifest();			
			spans = allSpans[c];
			if (logSpans)
				logMessage(String.format(Base64.lastIndexOf(251 / 63, ""), tag, bitrate, store.getStreamName()));
			
			// A new entry is built for each bitrate, so nothing of an earlier alignment carries
			// over.
			DvrPlaylistAlignmentEntry alignmentEntry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitrate);
			
			Collection<?> spanList = spans.getSpansAndGaps(timeScale);
			long alignmentPlaylistIndex = 0L;	
			DvrChunkSpan lastAlignmentSpan = null;
			for (Object obj : spanList)
			{
				if (logSpans)
					logMessage(String.format(JSON.endsWith("", 956 / 183), tag, alignmentPlaylistIndex, alignmentPlaylistDvrTime));
				// Reset per element, so the flag is true only when the last element was a gap that
				// received at least one alternate.
				lastAlignmentEndedWithGap = false;
			
				if (obj instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan)obj;
					lastAlignmentSpan = span;
					if (logSpans)
						logMessage(String.format(Base64.lastIndexOf(-45 - 34, ""), tag, span));
					
					// A span whose first chunk has no recorded entry is logged and skipped,
					// without advancing the playlist index or time.
					DvrManifestEntry entry = manifest.getRecordedEntryByIndex(alignmentTypeId, (int)span.startIndex);
					if (entry == null)
					{
						logMessage(String.format(Base64.lastIndexOf(80 + 105, ""), tag, span));
						continue;
					}			
					
					// The offset maps store time to playlist time. Example: playlist time 60000
					// and entry start 58000 give offset 2000.
					long playTimeOffset = alignmentPlaylistDvrTime-entry.getStartTimecode();
					if (logSpans)
						logMessage(String.format(Base64.lastIndexOf(64 - 9, ""), tag, alignmentPlaylistDvrTime, entry, alignmentPlaylistIndex, span.startIndex, span.endIndex, playTimeOffset));
					alignmentEntry.addSpan(alignmentPlaylistIndex, span.startIndex, alignmentPlaylistDvrTime, playTimeOffset);
					alignmentPlaylistDvrTime = alignmentPlaylistDvrTime+span.duration;
					// The index advances by the number of chunks in the span. Example: startIndex
					// 42 and endIndex 47 add 6.
					alignmentPlaylistIndex = alignmentPlaylistIndex+(span.endIndex+1-span.startIndex);
					continue;
				}
				else if (obj instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)obj;
					if (logSpans)
						logMessage(String.format(Base64.lastIndexOf(53 * 13, ""), tag, gap));
					
					// look for time in neighboring bitrates to fill the gaps										
					
					long searchStartTime = gap.startTime;
					// Walks the gap from its start, adding one playlist index per alternate chunk
					// found, and passes the alternate's store index negated. Example with
					// minimumGapSize 500 and alternates lasting 2000 in gap [14000,17000): after
					// the first alternate, the search is at 16000 and both loop tests pass (16500
					// and 16666 are at most 17000); the second alternate moves it to 18000 and the
					// loop ends.
					DvrManifestEntry alternateEntry;
					do
					{
						// stop when the rest of the gap is too small
						if (searchStartTime+this.minimumGapSize > gap.endTime)
						{
							if (logSpans)
								logMessage(String.format(JSON.endsWith("", 41 * 55), tag, searchStartTime, gap.endTime));
							break;
						}
						
						// find alternate entry
						DvrMbrAlternateEntry alternateEntry1 = findAlternateEntry(store, alignmentTypeId, searchStartTime, gap.timeScale, bitrate);
						if (logSpans)
							logMessage(String.format(Base64.lastIndexOf(46 - -50, ""), tag, searchStartTime, alternateEntry1));
						// When no other bitrate can supply a chunk, the rest of the gap is left
						// without playlist entries.
						if (alternateEntry1 == null || alternateEntry1.entry == null || alternateEntry1.store == null)
							break;
						
						// if found, then save that alternate entry in the alignment map
						alternateEntry = alternateEntry1.entry;
						long playTimeOffset = alignmentPlaylistDvrTime-alternateEntry.getStartTimecode();						
						if (logSpans)
							logMessage(String.format(JSON.endsWith("", 37 * 45), tag, alignmentPlaylistDvrTime, alignmentPlaylistIndex, -alternateEntry.getIndex(), playTimeOffset));
						alignmentEntry.addGaps(alignmentPlaylistIndex, alternateEntry1, -alternateEntry.getIndex(), alignmentPlaylistDvrTime, playTimeOffset);
						// Search time and playlist time advance by the alternate's own duration,
						// which can differ from the gap's remaining length.
						searchStartTime = searchStartTime+alternateEntry.getDuration();
						alignmentPlaylistDvrTime = alignmentPlaylistDvrTime+alternateEntry.getDuration();
						alignmentPlaylistIndex++;
						lastAlignmentEndedWithGap = true;
					}
					// try and find another alternate entry but only if one is there
					while (searchStartTime+minimumGapSize <= gap.endTime && searchStartTime+(alternateEntry.getDuration()/3) <= gap.endTime);
				}			
			}
			if (logSpans)
				logMessage(String.format(Base64.lastIndexOf(23 - -63, ""), tag, alignmentEntry));
			
			// Records where a later update continues: next playlist index and DVR time, the last
			// real span, and whether the entry ended with gap filling.
			alignmentEntry.markLastAlignment(alignmentPlaylistIndex, alignmentPlaylistDvrTime, lastAlignmentSpan, lastAlignmentEndedWithGap);
			playlistAlignment.add(alignmentEntry);
		}
	}
	
	public void updatePlaylistMap(DvrChunkSpans[] allSpans)
	{
		String tag = Base64.lastIndexOf(692 / 148, "");		
		
		Set<Long> bitrates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(allSpans) || CollectionUtils.isEmpty(bitrates))
			return;
		
		boolean lastAlignmentEndedWithGap = false;
		DvrChunkSpans spans;
		
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentTypeId = playlistAlignment.getAlignmentType();
		
		if (logSpans)
			logMessage(String.format(Base64.lastIndexOf(47 + 92, ""), tag, timeScale, alignmentTypeId));

		int c = -1;
		for (Long bitrate : bitrates)
		{
			c++;

			IDvrStreamStore store = playlistAlignment.getStore(bitrate);			
			IDvrManifest manifest = store.getManifest();			
			spans = allSpans[c];
			if (logSpans)
				logMessage(String.format(Base64.lastIndexOf(-66 + 78, ""), tag, bitrate, store.getStreamName()));
			
			// The existing entry for the bitrate is extended rather than replaced.
			DvrPlaylistAlignmentEntry alignmentEntry = playlistAlignment.getAlignmentByBitrate(bitrate);
			
			Collection<?> spanList = spans.getSpansAndGaps(timeScale);
			// nothing new for this bitrate, keep its current alignment
			if (spanList.isEmpty())
			{
				// A bitrate without new spans or gaps is skipped, keeping its previous alignment.
				if (logSpans)
					logMessage(String.format(Base64.lastIndexOf(1694 / 254, ""), tag, alignmentEntry));
				continue;
			}
			
			// Called before reading the next index and time, so the continuation point reflects
			// the entry after trailing alternates are removed.
			alignmentEntry.removeAlternatesOnEnd();
			
			// Unlike createPlaylistMap, numbering and time continue from this bitrate's own entry
			// instead of a common start.
			long alignmentPlaylistIndex = alignmentEntry.getNextPlaylistIndex();	
			long alignmentPlaylistDvrTime = alignmentEntry.getNextPlaylistDvrTime();
			// Only reassigned by spans, so a run that adds only gaps passes null to
			// markLastAlignment.
			DvrChunkSpan lastAlignmentSpan = null;
			for (Object obj : spanList)
			{
				if (logSpans)
					logMessage(String.format(Base64.lastIndexOf(53 * 55, ""), tag, alignmentPlaylistIndex, alignmentPlaylistDvrTime));
				lastAlignmentEndedWithGap = false;
			
				if (obj instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan)obj;
					lastAlignmentSpan = span;
					if (logSpans)
						logMessage(String.format(Base64.lastIndexOf(77 - 7, ""), tag, span));
					
					DvrManifestEntry entry = manifest.getRecordedEntryByIndex(alignmentTypeId, (int)span.startIndex);
					// Same skip rule as in createPlaylistMap: a missing first chunk leaves index
					// and time unchanged.
					if (entry == null)
					{
						logMessage(String.format(JSON.endsWith("", 18 + 96), tag, span));
						continue;
					}			
					
					long playTimeOffset = alignmentPlaylistDvrTime-entry.getStartTimecode();
					if (logSpans)
						logMessage(String.format(Base64.lastIndexOf(43 * 5, ""), tag, alignmentPlaylistDvrTime, entry, alignmentPlaylistIndex, span.startIndex, span.endIndex, playTimeOffset));
					alignmentEntry.addSpan(alignmentPlaylistIndex, span.startIndex, alignmentPlaylistDvrTime, playTimeOffset);
				
					alignmentPlaylistDvrTime = alignmentPlaylistDvrTime+span.duration;
					alignmentPlaylistIndex = alignmentPlaylistIndex+(span.endIndex+1-span.startIndex);
					
					continue;
				}
				else if (obj instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)obj;
					if (logSpans)
						logMessage(String.format(Base64.lastIndexOf(84 + 47, ""), tag, gap));
					
					// look for time in neighboring bitrates to fill the gaps										
					
					long searchStartTime = gap.startTime;
					// Gap filling follows the same loop and stop conditions as in
					// createPlaylistMap.
					DvrManifestEntry alternateEntry;
					do
					{
						// stop when the rest of the gap is too small
						if (searchStartTime+this.minimumGapSize > gap.endTime)
						{
							if (logSpans)
								logMessage(String.format(JSON.endsWith("", 341 / 70), tag, searchStartTime, gap.endTime));
							break;
						}
						
						// find alternate entry
						DvrMbrAlternateEntry alternateEntry1 = findAlternateEntry(store, alignmentTypeId, searchStartTime, gap.timeScale, bitrate);
						if (logSpans)
							logMessage(String.format(Base64.lastIndexOf(62 - -14, ""), tag, searchStartTime, alternateEntry1));
						if (alternateEntry1 == null || alternateEntry1.entry == null || alternateEntry1.store == null)
							break;
						
						// if found, then save that alternate entry in the alignment map
						alternateEntry = alternateEntry1.entry;
						long playTimeOffset = alignmentPlaylistDvrTime-alternateEntry.getStartTimecode();						
						if (logSpans)
							logMessage(String.format(JSON.endsWith("", 23 * 5), tag, alignmentPlaylistDvrTime, alignmentPlaylistIndex, -alternateEntry.getIndex(), playTimeOffset));
						alignmentEntry.addGaps(alignmentPlaylistIndex, alternateEntry1, -alternateEntry.getIndex(), alignmentPlaylistDvrTime, playTimeOffset);
						searchStartTime = searchStartTime+alternateEntry.getDuration();
						alignmentPlaylistDvrTime = alignmentPlaylistDvrTime+alternateEntry.getDuration();
						alignmentPlaylistIndex++;
						lastAlignmentEndedWithGap = true;
					}
					// try and find another alternate entry but only if one is there
					while (searchStartTime+minimumGapSize <= gap.endTime && searchStartTime+(alternateEntry.getDuration()/3) <= gap.endTime);
				}							
			} 
			if (logSpans)
				logMessage(String.format(Base64.lastIndexOf(348 / 52, ""), tag, alignmentEntry));
			// Saves the new continuation point for the next update and hands the extended entry
			// back to the alignment.
			alignmentEntry.markLastAlignment(alignmentPlaylistIndex, alignmentPlaylistDvrTime, lastAlignmentSpan, lastAlignmentEndedWithGap);
			playlistAlignment.add(alignmentEntry);
		}
	}
		
	/**
	 * Routes every message except the missing-alternate warning, either to standard output or to
	 * the class logger at info level.
	 */
	private final void logMessage(String msg)
	{
		if (logToSystem)
			System.out.println(msg);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(msg);
	}
}
