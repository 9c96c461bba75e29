/*
 * Supplies shared DVR playback logic for player adapters: choosing which versioned stream store to
 * serve, clamping and snapping start and end times to the manifest, deciding whether a playlist
 * has entries to show, estimating bitrate from chunk sizes, and building playlist request objects
 * through a configurable delegate. Its largest part turns manifest entries into shifted entries.
 * Without an alignment, each entry keeps its own times and index. With a multi-bitrate alignment,
 * the aligner items supply per-range time deltas, playlist index offsets and gap fills from
 * alternate stores. Debug switches are resolved on each call: a field default, then application
 * properties, then DVR properties. They steer the static logging helpers, which write either to
 * standard output or to the class logger, and track type 9 means video and 8 audio throughout.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	/**
	 * Logger category used by every logging helper in this class, including the static ones.
	 */
	private static final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;
	/**
	 * Resolved once when the class loads and passed as the first format argument of the warning
	 * that isPlaylistReady logs when a store has no manager.
	 */
	private static final Object storeLabel = Base64.lastIndexOf(33 * 27, "");
	
	/**
	 * These are only fallbacks: each is the starting value of the matching is...Debug method,
	 * which properties can then override either way.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugOnEmptyDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false; //for any Entries that could not be found in the store
	
	/**
	 * Resolves the general debug switch in three layers: field default, then the context's
	 * properties, then the application instance's DVR properties. Each getPropertyBoolean call
	 * takes the previous value as its default, so a later source wins only when it defines the
	 * key. A null context keeps the field value.
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean isDebugEnabled = this.debug;
		if (appContext != null)
		{
			WMSProperties props = appContext.getProperties();
			isDebugEnabled = props.getPropertyBoolean(JSON.endsWith("", 45 * 35), isDebugEnabled);
			
			IApplicationInstance appInstance = appContext.getAppInstance();
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			isDebugEnabled = dvrProperties.getPropertyBoolean(JSON.endsWith("", 82 - 51), isDebugEnabled);
		}
		return isDebugEnabled;
	}
	
	/**
	 * Same three-layer lookup as isDebug, starting from debugDvrShifted; the result turns on the
	 * per-entry logging inside the shifting code.
	 */
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean isDebugEnabled = this.debugDvrShifted;
		if (appContext != null)
		{
			WMSProperties props = appContext.getProperties();
			isDebugEnabled = props.getPropertyBoolean(Base64.lastIndexOf(76 - 10, ""), isDebugEnabled);
			
			IApplicationInstance appInstance = appContext.getAppInstance();
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			isDebugEnabled = dvrProperties.getPropertyBoolean(JSON.endsWith("", 118 + 63), isDebugEnabled);
		}
		return isDebugEnabled;
	}
	
	/**
	 * Same three-layer lookup, starting from debugOnEmptyDvrShifted.
	 */
	protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext appContext)
	{
		boolean isDebugEnabled = this.debugOnEmptyDvrShifted;
		if (appContext != null)
		{
			WMSProperties props = appContext.getProperties();
			isDebugEnabled = props.getPropertyBoolean(Base64.lastIndexOf(46 - -41, ""), isDebugEnabled);
			
			IApplicationInstance appInstance = appContext.getAppInstance();
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			isDebugEnabled = dvrProperties.getPropertyBoolean(Base64.lastIndexOf(480 / 84, ""), isDebugEnabled);
		}
		return isDebugEnabled;
	}
	
	/**
	 * Same three-layer lookup, starting from debugDvrDetailsOnRecordDNE; when true, a missing
	 * alternate record triggers full track and aligner dumps.
	 */
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext appContext)
	{
		boolean isDebugEnabled = this.debugDvrDetailsOnRecordDNE;
		if (appContext != null)
		{
			WMSProperties props = appContext.getProperties();
			isDebugEnabled = props.getPropertyBoolean(JSON.endsWith("", 53 * 29), isDebugEnabled);
			
			IApplicationInstance appInstance = appContext.getAppInstance();
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			isDebugEnabled = dvrProperties.getPropertyBoolean(Base64.lastIndexOf(61 - 19, ""), isDebugEnabled);
		}
		return isDebugEnabled;
	}
	
	/**
	 * Determines the target streaming stream version to be used for streaming.  The stream will be parsed
	 * to see if a version is requested and if that version exists the version will be used. If no version is 
	 * requested or the specified version does not exist the default streaming store is used, and failing that
	 * the highest available version.
	 * @param dvrStreamManager The DvrStreamManager to locate the stream on
	 * @param streamName The name of the stream as requested.
	 * @return The name of the determined stream store. If no dvrStreamManager is specified a null is returned. If no stream is 
	 * available a null is returned.
	 */
	@Override
	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, String streamName)
	{
		String versionedStreamName = null;
		IDvrStreamStore streamStore = null;
		if (dvrStreamManager != null)
		{
			int targetVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			// A result of -1 or less means the name carries no version, so only a versioned name
			// is looked up directly by its full name; the two fallbacks below also catch a
			// versioned name whose store is absent.
			if (targetVersion > -1)
				streamStore = dvrStreamManager.getStreamStore(streamName);
			
			if (streamStore == null)
				streamStore = dvrStreamManager.getDefaultStreamingStore();
			
			if (streamStore == null)
				streamStore = dvrStreamManager.getHighestVersionedStore();
			
			if (streamStore != null)
				versionedStreamName = streamStore.getStreamName();
		}
		return versionedStreamName;
	}

	/**
	 * Determines the start time offset for a stream. This will exclude purged time.  The start time will
	 * then be aligned using the video track, or the audio track if there is no video.
	 * @param startTime The requested start time.
	 * @param dvrStreamStore The IDvrStreamStore for this stream.
	 * @return The determined start time offset for this stream.
	 */
	protected long determineDvrStartTime(long startTime, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return startTime;
		// 9: video track, 8: audio track
		int trackType = 9;
		// Video stays the track unless the store has audio only; a store with neither still passes
		// 9 on to the store lookup.
		if (!dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio())
			trackType = 8;
		
		return determineDvrStartTime(trackType, startTime, dvrStreamStore);
	}
	
	/**
	 * Snaps the end time to the store's closest start time on the same track choice as
	 * determineDvrStartTime, without any storage-window clamp; a null store returns the time
	 * unchanged.
	 */
	protected long determineDvrEndTime(long endTime, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return endTime;
		
		int trackType = 9;
		if (!dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio())
			trackType = 8;
		
		return dvrStreamStore.getClosestStartTime(trackType, endTime);
	}
	
	/**
	 * Determines the start time offset for a stream. This will exclude purged time.  The start time will then be aligned
	 * to the closest start time in the given track.
	 * @param trackType The type of track being examined for presence of the target start time.
	 * @param startTime The requested start time.
	 * @param dvrStreamStore The IDvrStreamStore for this stream.
	 * @return The determined start time offset for this stream.
	 */
	protected long determineDvrStartTime(int trackType, long startTime, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return startTime;
		
		long determinedStartTime = startTime;
		
		int dvrWindowSec = dvrStreamStore.getDvrStorageWindowSeconds();
		// A window of 0 or less means no clamp. Otherwise a start earlier than the window start is
		// raised to it, with a negative window start clamped to 0. For example, currentTime
		// 200000000 and a 60 s window give 200000 - 60000 = 140000, so a requested 100000 becomes
		// 140000.
		if (dvrWindowSec > 0)
		{
			long currentTime = dvrStreamStore.getPurgeController().getCurrentTime();
			long dvrWindowStartTime = (currentTime / 1000) - (dvrWindowSec * 1000);
			if (dvrWindowStartTime < 0)
				dvrWindowStartTime = 0;
			
			if (determinedStartTime < dvrWindowStartTime)
				determinedStartTime = dvrWindowStartTime;
		}

		// The clamped value is then handed to the store's closest-start lookup on the chosen
		// track, so the result follows the store's entry boundaries rather than the raw request.
		determinedStartTime = dvrStreamStore.getClosestStartTime(trackType, determinedStartTime);
		return determinedStartTime;
	}

	@Override
	public boolean isPlaylistReady(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		// Not ready when the store is missing or not yet loaded, and below also when it has no
		// manager or no manifest.
		if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
			return false;
		
		IDvrStreamManager dvrStreamManager = dvrStreamStore.getDvrManager();
		if (dvrStreamManager == null)
		{
			WMSLogger wmsLogger = WMSLoggerFactory.getLogger(logClass);
			wmsLogger.warn(String.format(Base64.lastIndexOf(28 + 9, ""), storeLabel, dvrStreamStore));
			return false;
		}
		
		IDvrManifest dvrManifest = dvrStreamStore.getManifest();
		if (dvrManifest == null)
			return false;
		
		// A null request becomes a default one so the time-scale conversion always has input; a
		// null conversion result is likewise replaced, giving default start and end values.
		if (dvrPlaylistRequest == null)
			dvrPlaylistRequest = new DvrPlaylistRequest();

		DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest);
		if (convertedRequest == null)
			convertedRequest = new DvrPlaylistRequest();

		long requestStartTime = convertedRequest.getPlaylistStart();
		long requestStopTime = convertedRequest.getPlaylistEnd();
		
		// Audio is the default here and video wins when present, so any store with video is
		// measured on its video track.
		int trackType = 8;
		if (dvrStreamStore.hasVideo())
			trackType = 9;
			
		int entryCount = 0;
		//Live Stream
		if (dvrPlaylistRequest.isLiveRequest())
		{
			entryCount = dvrManifest.getNumberLiveEntries(trackType, requestStartTime);
		}
		//Closed Stream
		else
		{
			entryCount = dvrManifest.getNumberRecordedEntries(trackType, requestStartTime, requestStopTime);
		}

		// Ready means at least one entry on the chosen track falls in the requested range.
		if (entryCount > 0)
			return true;
			
		return false;
	}
	
	/**
	 * Determines if a playlist is ready by making a determination for each IDvrStreamStore in the supplied list.
	 * @param dvrStreamStoreList The stores to check.
	 * @param dvrPlaylistRequest The request applied to each store.
	 * @return true if the playlist is ready false otherwise.
	 */
	@Override
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStreamStoreList, DvrPlaylistRequest dvrPlaylistRequest)
	{
		// A null or empty list is not ready; otherwise every store must be ready, and the first
		// store that is not ends the check.
		if (CollectionUtils.isEmpty(dvrStreamStoreList))
			return false;
		
		for (IDvrStreamStore dvrStreamStore : dvrStreamStoreList)
		{
			if (!isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
				return false;
		}
		return true;
	}
	
	/**
	 * Duration is the last entry's stop minus the first entry's start, so the list must be in time
	 * order. For example, a first start of 1000 and a last stop of 7000 give 6000. A null list, or
	 * one with fewer than two entries, gives 0.
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> entries)
	{
		long duration = 0;
		if (entries != null)
		{
			int n = entries.size();
			if (n > 1)
			{
				DvrMbrShiftedEntry lastEntry = entries.get(n - 1);
				DvrMbrShiftedEntry firstEntry = entries.get(0);
				duration = lastEntry.stop - firstEntry.start;
			}
		}
		return duration;
	}
	
	/**
	 * Calculates the bitrate of up to 5 recorded entries starting at the given playlist start.
	 * @param dvrStreamStore
	 * @param trackType
	 * @param playlistStart
	 * @return The bitrate in bits per second.
	 */
	public int calcBitrate(IDvrStreamStore dvrStreamStore, int trackType, long playlistStart)
	{
	    int bitrate = 0;
		// The manifest is read without a null check, so dvrStreamStore must be non-null;
		// windowSize caps the query at five recorded entries from playlistStart.
		IDvrManifest dvrManifest = dvrStreamStore.getManifest();
		int windowSize = 5;
		
		List<DvrManifestEntry> entries = dvrManifest.getRecordedEntriesWithLimit(trackType, playlistStart, windowSize);
		bitrate = calcBitrate(entries);

		return bitrate;
	}

	/**
	 * Sums artifact byte sizes and durations of chunk entries only, then converts bytes to bits
	 * and multiplies by 1000, treating durations as milliseconds. Example: chunks totalling 750000
	 * bytes over 6000 ms give 6000000 * 1000 / 6000 = 1000000 bits per second. A null or empty
	 * list, a list with no chunks, or a total duration of 0 gives 0.
	 */
	public int calcBitrate(List<DvrManifestEntry> entries)
	{
        int bitrate = 0;
		if (entries != null && !entries.isEmpty())
		{
			long totalSize = 0;
			long totalDuration = 0;

			for (DvrManifestEntry dvrManifestEntry : entries)
			{
				// We only do chunk level entries since we need the byte sizes. 
				if (dvrManifestEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry dvrManifestChunkEntry = (DvrManifestChunkEntry) dvrManifestEntry;
					totalSize += dvrManifestChunkEntry.getDvrArtifact().size;
					totalDuration += dvrManifestChunkEntry.getDuration();
				}
			}

			if (totalDuration > 0)
			{
				long totalBits = totalSize * 8L;
				// Multiplying by 1000 before dividing keeps whole-millisecond precision; the long
				// result is then narrowed to int.
				bitrate = (int)(totalBits * 1000L / totalDuration);
			}
		}
		
		return bitrate;
	}

	/**
	 * Uses the video track when present, else audio; a null store, or one with neither track,
	 * yields null rather than an empty list.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest, boolean useFuzzyStartFind)
	{
		if (dvrStreamStore == null)
			return null;

		if (dvrStreamStore.hasVideo())
			return getEntries(9, dvrStreamStore, dvrPlaylistRequest, useFuzzyStartFind);
		if (dvrStreamStore.hasAudio())
			return getEntries(8, dvrStreamStore, dvrPlaylistRequest, useFuzzyStartFind);
		
		return null;
	}
	
	/**
	 * A null request returns live entries from time 0. Otherwise the request is first converted
	 * into the manifest's own time scale, and all later comparisons use the converted times.
	 */
	protected List<DvrManifestEntry> getEntries(int trackType, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest, boolean useFuzzyStartFind)
	{
		if (dvrStreamStore == null)
			return null;
		
		IDvrManifest dvrManifest = dvrStreamStore.getManifest();
		
		if (dvrPlaylistRequest == null)
			return dvrManifest.getLiveEntries(trackType, 0);
		
		// The live path needs both a live request and a store that is still live; a live request
		// on a finished store falls through to the recorded branches.
		boolean isLiveStream = dvrPlaylistRequest.isLiveRequest() && dvrStreamStore.isLive();
		DvrPlaylistRequest convertedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), dvrPlaylistRequest);
		long playlistStart = convertedRequest.getPlaylistStart();
		// Fuzzy finding widens the start through the manifest's expandStartTime, and for bounded
		// requests also the end through expandEndTime, so neighbouring entries on the boundaries
		// are included.
		if (useFuzzyStartFind)
			playlistStart = dvrManifest.expandStartTime(trackType, playlistStart);
		
		if (isLiveStream)
		{
			return dvrManifest.getLiveEntries(trackType, playlistStart);
		}
		else if (convertedRequest.hasSpecifiedEnd())
		{
			long playlistEnd = convertedRequest.getPlaylistEnd();
			if (useFuzzyStartFind)
				playlistEnd = dvrManifest.expandEndTime(trackType, playlistEnd);
			
			return dvrManifest.getRecordedEntries(trackType, playlistStart, playlistEnd);
		}
		else
		{
			return dvrManifest.getRecordedEntries(trackType, playlistStart);
		}
	}
	
	/**
	 * Never returns null: a missing context, instance or DVR property set each yield a new empty
	 * WMSProperties, so callers can read with defaults without checks.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpStreamerAppContext)
	{	WMSProperties wmsProps = new WMSProperties();
		
		if (httpStreamerAppContext == null)
			return wmsProps;
		
		IApplicationInstance applicationInstance = httpStreamerAppContext.getAppInstance();
		if (applicationInstance == null)
			return wmsProps;
		
		WMSProperties applicationDvrProperties = applicationInstance.getDvrProperties();
		if (applicationDvrProperties == null)
			return wmsProps;
		
		return applicationDvrProperties;
	}
	
	/**
	 * The caller should handle null return value appropriate.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore dvrStreamStore, Map<String, String> queryParams)
	{
		// Starts from the base delegate and a default request. A non-empty delegate name in the
		// DVR properties swaps in a delegate built by the factory. If the factory returns null,
		// the default request made here is returned unchanged.
		DvrBasePlaylistRequestDelegate dvrPlaylistRequestDelegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		
		WMSProperties dvrProperties = getDvrProperties(httpStreamerAppContext);
		String requestDelegateName = dvrProperties.getPropertyStr(JSON.endsWith("", 1402 / 219), "");
		if (!StringUtils.isEmpty(requestDelegateName))
			dvrPlaylistRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(requestDelegateName);
		
		if (dvrPlaylistRequestDelegate != null)
			dvrPlaylistRequest = dvrPlaylistRequestDelegate.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryParams);

		return dvrPlaylistRequest;
	}

	/**
	 * The caller should handle null return value appropriate.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpStreamerAppContext, List<IDvrStreamStore> dvrStreamStoreList, Map<String, String> queryParams)
	{
		// Same delegate selection as the single-store overload, but the chosen delegate receives
		// the whole store list.
		DvrBasePlaylistRequestDelegate dvrPlaylistRequestDelegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest();
		
		WMSProperties dvrProperties = getDvrProperties(httpStreamerAppContext);
		String requestDelegateName = dvrProperties.getPropertyStr(JSON.endsWith("", 121 - 9), "");
		
		if (!StringUtils.isEmpty(requestDelegateName))
			dvrPlaylistRequestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(requestDelegateName);
		
		if (dvrPlaylistRequestDelegate != null)
			dvrPlaylistRequest = dvrPlaylistRequestDelegate.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStoreList, queryParams);
		
		return dvrPlaylistRequest;
	}
	
	/**
	 * Returns the encryption delegate of the store's manager, or null when the store or its
	 * manager is missing.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore != null)
		{
			IDvrStreamManager dvrStreamManager = dvrStreamStore.getDvrManager();
			if (dvrStreamManager != null)
				return dvrStreamManager.getEncryptionDelegate();
		}
		return null;
	}
	
	/**
	 * Orders packets by ascending absolute timecode, returning the sign of the difference instead
	 * of casting it to int. As a non-static inner class, each instance needs an enclosing adapter.
	 */
	public final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		@Override
		public int compare(AMFPacket packet1, AMFPacket packet2)
		{
			final long thisPos = packet1.getAbsTimecode();
			final long thatPos = packet2.getAbsTimecode();
			long comp = (thisPos - thatPos);
			if (comp < 0)
				return -1;
			if (comp > 0)
				return 1;
			
			return 0;
		}
	}

	/**
	 * Resolves the two debug switches from the application context and always logs through the
	 * class logger rather than standard output.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest dvrRequest, IDvrMbrPlaylistAlignment alignment)
	{
		boolean isMbrShiftDebug = isMbrShiftDebug(appContext);
		boolean isDebugDetailRecordDne = isDebugDetailsOnRecordDNE(appContext);
		boolean isConsoleOutput = false;
		return DvrPlayerAdapterBase.dvrEntriesToShiftedEntries(isMbrShiftDebug, isDebugDetailRecordDne, isConsoleOutput, dvrStreamStore, dvrEntries, dvrRequest, alignment);
	}
	
	/**
	 * The first and last entries fix the track type and the store-index range, and the request
	 * supplies the time scale and start, defaulting to PACKET_TIME and 0. With an alignment, the
	 * work goes to the aligner-item overload. Without one, each entry is copied with its own times
	 * and index once both range filters pass. dvrEntries must be non-null; an empty list gives an
	 * empty result.
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean isMbrShiftDebug, boolean isDebugDetailRecordDne, boolean isConsoleOutput, IDvrStreamStore dvrStreamStore, List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest dvrRequest, IDvrMbrPlaylistAlignment alignment)
	{
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<>();
		
		// Fallback context text for log lines when no store is given.
		String storeContext = JSON.endsWith("", 45 - -2);
		if (dvrStreamStore != null)
			storeContext = dvrStreamStore.getContextStr();
		
		int dvrEntriesCount = dvrEntries.size();
		if (dvrEntriesCount > 0)
		{
			DvrManifestEntry entry = dvrEntries.get(0);
			// The track type comes from the first entry and the index range from the list ends, so
			// the list must hold one track in index order.
			int trackType = entry.type;
			int firstEntryIndex = entry.getIndex();
			int lastEntryIndex = dvrEntries.get(dvrEntriesCount - 1).getIndex();
			
			IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
			long startTime = 0;
			if (dvrRequest != null)
			{
				timeScale = dvrRequest.getTimeScale();
				startTime = dvrRequest.getPlaylistStart();
			}
			
			if (alignment != null)
			{
				//Refresh the alignment before looking up this store.
				alignment.recalculateHighwater();
				
				// The alignment is keyed by stream name, so dvrStreamStore must be non-null on
				// this path. A store missing from the alignment returns the empty list instead of
				// falling back to unaligned entries.
				DvrPlaylistAlignmentEntry alignmentItems = alignment.get(dvrStreamStore.getStreamName());
				List<DvrPlaylistAlignmentEntry.AlignerItem> alignItems = null;
				if (alignmentItems == null)
					return shiftedEntries;

				alignItems = alignmentItems.getStoreItems();
				return DvrPlayerAdapterBase.dvrEntriesToShiftedEntries(isMbrShiftDebug, isDebugDetailRecordDne, isConsoleOutput, dvrStreamStore, dvrRequest, storeContext, trackType, firstEntryIndex, lastEntryIndex, timeScale, startTime, alignItems);
			}

			//No alignment: entries keep their own times and indexes.
			for (int i = 0; i < dvrEntriesCount; ++i)
			{
				DvrManifestEntry dvrEntry = dvrEntries.get(i);
				if (dvrEntry == null)
					continue; //null entry sanity check.
				
				long shiftedStartTime = dvrEntry.getStartTimecode();
				
				// Unaligned entries are filtered on their own packet or UTC time and on their
				// start timecode, each against the same request start.
				if (!isEntryWithinTimeScaleRange(timeScale, startTime, dvrEntry))
					continue;
				
				if (!isWithinTimeScaleRange(timeScale, startTime, shiftedStartTime))
					continue;
				
				long shiftedStopTime = dvrEntry.getStopTimecode();
				long shiftedIndex = dvrEntry.getIndex();
				DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(dvrStreamStore, dvrEntry, shiftedIndex, shiftedStartTime, shiftedStopTime);
				shiftedEntries.add(shiftedEntry);
			}
		}
		return shiftedEntries;
	}

	/**
	 * Each aligner item maps a run of store indexes to playlist indexes with a time delta. An item
	 * with an alternate entry fills one gap from another store. The last item runs to
	 * lastEntryIndex. Any other item runs until the next item's playlist index. Shifted index is
	 * store index plus (playlistIndex - storeIndex), and shifted start is the entry's dvrStart
	 * plus delta.
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean isMbrShiftDebug, boolean isDebugDetailRecordDne, boolean isConsoleOutput, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrRequest, String storeContext, int trackType, int firstEntryIndex, int lastEntryIndex, IDvrConstants.DvrTimeScale timeScale, long startTime, List<DvrPlaylistAlignmentEntry.AlignerItem> alignItems)
	{
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<>();
		
		if (isMbrShiftDebug)
		{
			String debugContext = JSON.endsWith("", 9 + 12) + storeContext + "";
			logMessage(isConsoleOutput, String.format(JSON.endsWith("", 23 * 29), debugContext, startTime, timeScale, dvrRequest));
			logMessage(isConsoleOutput, String.format(JSON.endsWith("", 642 / 143), debugContext, firstEntryIndex, lastEntryIndex));
			logAlignerItems(isConsoleOutput, debugContext, alignItems);
		}
		
		// alignItems must be non-null; an empty list produces no entries.
		int alignItemsCount = alignItems.size();
		if (alignItemsCount > 0)
		{
			//Let's see what alignerItem can be skipped.
			int start = 0;
			
			// When the range starts after the first item's store index, scan backwards for the
			// last item whose store index is non-negative and below firstEntryIndex, and begin
			// there. For example, items at 0, 50 and 100 with firstEntryIndex 70 begin at the item
			// for 50. Negative store indexes are passed over, and index 0 stays the default.
			long first = alignItems.get(0).storeIndex;
			if (firstEntryIndex > first)
			{
				for (int i = alignItemsCount - 1; i > 0; --i)
				{
					DvrPlaylistAlignmentEntry.AlignerItem item = alignItems.get(i);
					if (item.storeIndex >= 0 && item.storeIndex < firstEntryIndex)
					{
						start = i;
						break;
					}
				}
			}
			
			if (isMbrShiftDebug)
				logMessage(isConsoleOutput, String.format(Base64.lastIndexOf(118 - 90, ""), storeContext, start, alignItemsCount));
			
			boolean isMaxDurationReached = false; //set once a store index passes lastEntryIndex; stops processing further items.
			
			for (int i = start; i < alignItemsCount && !isMaxDurationReached; ++i)
			{
				DvrPlaylistAlignmentEntry.AlignerItem item = alignItems.get(i);
				if (item.altEntry != null)
				{
					//This item is a gap entry. Apply the alternate's shift and playlistIndex, but only for 1 Entry.
					DvrMbrAlternateEntry altEntry = item.altEntry;
					// Gap items take their start from the item's own dvrStart, not from the entry
					// time plus a delta.
					long dvrStartTime = item.dvrStart;

					if (!isEntryWithinTimeScaleRange(timeScale, startTime, altEntry.entry))
						continue;
					
					if (!isWithinTimeScaleRange(timeScale, startTime, dvrStartTime))
						continue;
					
					// The entry is re-read from the alternate store by index on this store's track
					// type, so the shifted entry references the alternate store's record; its stop
					// is start plus that record's duration.
					DvrManifestEntry cloneEntry = altEntry.store.getRecordedEntryByIndex(trackType, altEntry.entry.getIndex());
					if (cloneEntry != null)
					{
						long dvrStopTime = dvrStartTime + cloneEntry.getDuration();
						DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(altEntry.store, cloneEntry, item.playlistIndex, dvrStartTime, dvrStopTime);
						if (isMbrShiftDebug)
							logShiftedEntry(isConsoleOutput, storeContext + Base64.lastIndexOf(-23 - 13, ""), shiftedEntry);

						shiftedEntries.add(shiftedEntry);
					}
					else
					{
						// A missing alternate record is logged even without shift debug; the dumps
						// of both tracks and all aligner items follow only when record-not-found
						// detail is on.
						logMessage(isConsoleOutput, String.format(Base64.lastIndexOf(3 * 59, ""), storeContext, trackType, altEntry));
						
						if (isDebugDetailRecordDne)
						{
							logMessage(isConsoleOutput, String.format(JSON.endsWith("", 35 - 31), storeContext, dvrRequest));
							logAlignmentFailureDetails(isConsoleOutput, alignItems, altEntry.store, altEntry.entry.getIndex());
						}
					}
				}
				else if (i == alignItemsCount - 1)
				{
					long shift = item.delta;

					long index = item.playlistIndex;
					long storeIndex = item.storeIndex;
					// iterCount is the store-to-playlist index offset. For example, playlistIndex
					// 120 and storeIndex 100 give 20, so store entry 105 becomes playlist index
					// 125.
					long iterCount = index - storeIndex;

					// The last item has no successor to bound it, so it starts at the larger of
					// its store index and firstEntryIndex and runs to lastEntryIndex; missing
					// indexes are skipped, not treated as an end.
					int startIndex = (int) Math.max(item.storeIndex, firstEntryIndex);
					int endIndex = lastEntryIndex;
					for (int k = startIndex; k <= endIndex; ++k)
					{
						DvrManifestEntry dvrEntry = dvrStreamStore.getRecordedEntryByIndex(trackType, k);
						if (dvrEntry == null)
							continue;

						long dvrStartTime = dvrEntry.dvrStart + shift;
						
						if (!isEntryWithinTimeScaleRange(timeScale, startTime, dvrEntry))
							continue;
						
						if (!isWithinTimeScaleRange(timeScale, startTime, dvrStartTime))
							continue;
						
						long dvrStopTime = dvrStartTime + dvrEntry.getDuration();
						long shiftedIndex = dvrEntry.getIndex() + iterCount;

						DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(dvrStreamStore, dvrEntry, shiftedIndex, dvrStartTime, dvrStopTime);
						if (isMbrShiftDebug)
							logShiftedEntry(isConsoleOutput, storeContext + Base64.lastIndexOf(21 - -57, ""), shiftedEntry);

						shiftedEntries.add(shiftedEntry);
					}
				}
				else
				{
					// A middle item's run length is the gap to the next item's playlist index. For
					// example, playlistIndex 20 and a next item at 50 give 30 store entries
					// starting at this item's storeIndex.
					DvrPlaylistAlignmentEntry.AlignerItem nextItem = alignItems.get(i + 1);
					long logisticStopIndex = nextItem.playlistIndex;
					long storeDuration = logisticStopIndex - item.playlistIndex;

					long shift = item.delta;
					
					long index = item.playlistIndex;
					long storeIndex = item.storeIndex;
					long iterCount = index - storeIndex;

					for (int k = 0; k < storeDuration; ++k)
					{
						// Each entry is wrapped separately, so an exception skips only that entry;
						// it is logged only when shift debug is on.
						try
						{
							long storeEntryIndex = item.storeIndex + k;
							// Entries before the range are skipped. The first store index past
							// lastEntryIndex sets isMaxDurationReached, which ends both this run
							// and the outer item loop.
							if (storeEntryIndex < firstEntryIndex)
								continue;
							
							if (storeEntryIndex > lastEntryIndex)
							{
								isMaxDurationReached = true;
								break;
							}
							
							DvrManifestEntry dvrEntry = dvrStreamStore.getRecordedEntryByIndex(trackType, (int) storeEntryIndex);
							
							if (dvrEntry == null)
								continue;

							long dvrStartTime = dvrEntry.dvrStart + shift;
							
							if (!isEntryWithinTimeScaleRange(timeScale, startTime, dvrEntry))
								continue;
							
							if (!isWithinTimeScaleRange(timeScale, startTime, dvrStartTime))
								continue;
							
							long dvrStopTime = dvrStartTime + dvrEntry.getDuration();		
							long shiftedIndex = dvrEntry.getIndex() + iterCount;

							DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(dvrStreamStore, dvrEntry, shiftedIndex, dvrStartTime, dvrStopTime);
							
							if (isMbrShiftDebug)
								logShiftedEntry(isConsoleOutput, storeContext + Base64.lastIndexOf(521 / 94, ""), shiftedEntry);

							shiftedEntries.add(shiftedEntry);
						}
						catch (Exception e)
						{
							if (isMbrShiftDebug)
								logMessage(isConsoleOutput, String.format(Base64.lastIndexOf(28 - -62, ""), storeContext, e.toString(), DebugUtils.stackTraceToString(e)));
						}
					}
				}
			}
			
		}
		
		// With shift debug on, the final list is logged, or a single line when it is empty.
		if (isMbrShiftDebug)
			logShiftedEntries(isConsoleOutput, storeContext, shiftedEntries);
		
		return shiftedEntries;
	}
	
	/**
	 * Drops empty messages, then writes to standard output when isConsoleOutput is set and
	 * otherwise at info level to the class logger.
	 */
	private static void logMessage(boolean isConsoleOutput, String message)
	{
		if (StringUtils.isEmpty(message))
			return;
		
		if (isConsoleOutput)
			System.out.println(message);
		else
		{
			WMSLogger wmsLogger = WMSLoggerFactory.getLogger(logClass);
			wmsLogger.info(message);
		}
	}
	
	/**
	 * Logs the store details and records, then repeats the shifting with debug output enabled.
	 * It's useful when the stream shifting / alignment fail.
	 * @param store - The store whose entries are shifted.
	 * @param storeItems - The entries to be shifted.
	 * @param dvrPlaylistRequest - The request used for the shifting.
	 * @param alignment - The alignment used for the shifting.
	 */
	protected void logDetailsWhenShiftingFails(IDvrStreamStore store, List<DvrManifestEntry> storeItems, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment alignment)
	{
		// Both debug switches are forced on regardless of properties, and the shifted list is
		// discarded; the call runs only for its log output.
		boolean isConsoleOutput = false;
		
		logStoreDetails(isConsoleOutput, store);
		logStoreRecords(isConsoleOutput, storeItems);
		boolean isMbrDebugCreatePlaylist = true;
		boolean isDebugDetailRecordDne = true;
		dvrEntriesToShiftedEntries(isMbrDebugCreatePlaylist, isDebugDetailRecordDne, isConsoleOutput, store, storeItems, dvrPlaylistRequest, alignment);
	}

	/**
	 * Logs the audio and video entries at the same store index, then the store's track details and
	 * every aligner item. Any exception is printed to standard error and not propagated, so a
	 * failing dump does not interrupt the caller.
	 */
	private static void logAlignmentFailureDetails(boolean isConsoleOutput, List<DvrPlaylistAlignmentEntry.AlignerItem> alignItems, IDvrStreamStore dvrStreamStore, int record)
	{
		try
		{
			WMSLogger wmsLogger = WMSLoggerFactory.getLogger(logClass);
			
			DvrManifestEntry audioEntry = dvrStreamStore.getRecordedEntryByIndex(8, record);
			DvrManifestEntry videoEntry = dvrStreamStore.getRecordedEntryByIndex(9, record);
			
			logMessage(isConsoleOutput, JSON.endsWith("", 78 - 50));
			logMessage(isConsoleOutput, String.format(Base64.lastIndexOf(75 + 82, ""), record, audioEntry));
			logMessage(isConsoleOutput, String.format(Base64.lastIndexOf(155 / 31, ""), record, videoEntry));
			
			logStoreDetails(isConsoleOutput, dvrStreamStore);
			logAlignerItems(isConsoleOutput, "", alignItems);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Logs track details for each track the store has, audio first; the store must be non-null.
	 */
	public static void logStoreDetails(boolean isConsoleOutput, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore.hasAudio())
			logStoreTrackDetails(isConsoleOutput, dvrStreamStore, 8);
		if (dvrStreamStore.hasVideo())
			logStoreTrackDetails(isConsoleOutput, dvrStreamStore, 9);
	}
	
	/**
	 * One log line per entry's manifest representation. Exceptions, including one from a null
	 * list, are printed and swallowed.
	 */
	public static void logStoreRecords(boolean isConsoleOutput, List<DvrManifestEntry> storeEntries)
	{
		try
		{
			for (DvrManifestEntry entry : storeEntries)
			{
				String rep = entry.getManifestRepresentation();
				logMessage(isConsoleOutput, rep);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Logs the index, start timecode, packet time and UTC time of the first and last entries, then
	 * scans all recorded entries for index holes. Any exception, such as from a missing first
	 * entry, is printed and swallowed.
	 */
	private static void logStoreTrackDetails(boolean isConsoleOutput, IDvrStreamStore dvrStreamStore, int trackType)
	{
		WMSLogger wmsLogger = WMSLoggerFactory.getLogger(logClass);
		try
		{
			DvrManifestEntry firstEntry = dvrStreamStore.getManifest().getFirstEntry(trackType);
			DvrManifestEntry lastEntry = dvrStreamStore.getManifest().getLastRecordedEntry(trackType);
			
			String streamName = dvrStreamStore.getStreamName();
			
			logMessage(isConsoleOutput, String.format(Base64.lastIndexOf(33 * 17, ""), streamName, trackType, firstEntry.getIndex(), lastEntry.getIndex()));
			logMessage(isConsoleOutput, String.format(Base64.lastIndexOf(21 + 124, ""), streamName, trackType, firstEntry.getStartTimecode(), lastEntry.getStartTimecode()));
			logMessage(isConsoleOutput, String.format(JSON.endsWith("", 47 * 25), streamName, trackType, firstEntry.getPacketStartTime(), lastEntry.getPacketStartTime()));
			logMessage(isConsoleOutput, String.format(Base64.lastIndexOf(88 + 97, ""), streamName, trackType, firstEntry.getUtcStartTime(), lastEntry.getUtcStartTime()));

			List<DvrManifestEntry> entries = dvrStreamStore.getManifest().getRecordedEntries(trackType);
			// A lastIndex of -1 marks that no entry has been seen yet, so the first entry is never
			// reported. Each jump where an index is not the previous one plus 1 is logged; for
			// example, 41 followed by 44 logs the pair 41 and 44.
			int lastIndex = -1;
			boolean isHoleDetected = false;
			for (DvrManifestEntry entry : entries)
			{
				int index = entry.getIndex();
				if (lastIndex != -1)
				{
					if (lastIndex + 1 != index)
					{
						isHoleDetected = true;
						logMessage(isConsoleOutput, String.format(Base64.lastIndexOf(884 / 208, ""), streamName, trackType, lastIndex, index));
					}
				}
				lastIndex = index;
			}
			if (!isHoleDetected)
				logMessage(isConsoleOutput, String.format(Base64.lastIndexOf(15 * 59, ""), streamName));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Logs one line per shifted entry, or one line carrying the context when the list is null or
	 * empty.
	 */
	private static void logShiftedEntries(boolean isConsoleOutput, String context, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		if (CollectionUtils.isEmpty(shiftedEntries))
			logMessage(isConsoleOutput, Base64.lastIndexOf(56 + 120, "") + context + JSON.endsWith("", 47 - -30));
		else
		{
			for (DvrMbrShiftedEntry entry : shiftedEntries)
				logMessage(isConsoleOutput, JSON.endsWith("", -65 - -43) + context + Base64.lastIndexOf(671 / 105, "") + entry);
		}
	}

	private static void logShiftedEntry(boolean isConsoleOutput, String context, DvrMbrShiftedEntry shiftedEntry)
	{
		logMessage(isConsoleOutput, JSON.endsWith("", 25 - -62) + context + JSON.endsWith("", 3 * 61) + shiftedEntry);
	}

	/**
	 * Numbers the aligner items from 0 in their log lines, each prefixed with the context.
	 */
	private static void logAlignerItems(boolean isConsoleOutput, String storeContext, List<DvrPlaylistAlignmentEntry.AlignerItem> alignItems)
	{
		WMSLogger wmsLogger = WMSLoggerFactory.getLogger(logClass);
		long index = 0;
		for (DvrPlaylistAlignmentEntry.AlignerItem item : alignItems)
		{
			logMessage(isConsoleOutput, storeContext + Base64.lastIndexOf(-13 - -2, "") + index + JSON.endsWith("", 114 + 79) + item);
			++index;
		}
	}

	private static boolean isWithinTimeScaleRange(IDvrConstants.DvrTimeScale timeScale, long startTime, long dvrTime)
	{
		// Rejects a DVR-time value more than 100 below startTime. For example, startTime 5000
		// accepts 4900 and above but rejects 4899.
		final int epsilon = 100;  //tolerance
		
		//Only DVR_TIME is checked; other time scales always pass.
		
		if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
		{
			if (dvrTime + epsilon < startTime)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Checks the entry's own packet time with a tolerance of 100 or its UTC time with a tolerance
	 * of 1000 against startTime; a null entry always fails. For example, a UTC startTime of 10000
	 * accepts utcTime 9000 but rejects 8999.
	 */
	private static boolean isEntryWithinTimeScaleRange(IDvrConstants.DvrTimeScale timeScale, long startTime, DvrManifestEntry entry)
	{
		final int epsilon = 100;  //tolerance
		
		if (entry == null)
			return false;

		//Only PACKET_TIME and UTC_TIME are checked; other time scales always pass.
		
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if (entry.packetTime + epsilon < startTime)
				return false;
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if (entry.utcTime + (epsilon * 10) < startTime)
				return false;
		}

		return true;
	}

	/**
	 * Looks up the session's alignment id in the shared alignment manager; a null session or
	 * missing DVR session info gives null without asking the manager.
	 */
	@Override
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession) 
	{
		if (httpSession == null)
			return null;
		
		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		if (dvrSessionInfo == null)
			return null;
		
		String alignmentId = dvrSessionInfo.getPlaylistAlignmentId();
		IDvrMbrPlaylistAlignment dvrAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(alignmentId);
		return dvrAlignment;
	}
	
	/**
	 * Parses the chunk bytes into an atom tree, picks a named top-level atom, and finds inside it
	 * the atom matching DvrChunkCreator's DVR header GUID before parsing it. Empty bytes, or
	 * either atom absent, give null; dvrChunk and its byte array must be non-null.
	 */
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk dvrChunk)
	{
		byte[] chunkBytes = dvrChunk.getBytes();
		
		if (chunkBytes.length <= 0)
			return null;
		
		AtomBytesToTree a2t = new AtomBytesToTree();
		IAtom topAtom = a2t.bytesToAtoms(chunkBytes).getAtom(Base64.lastIndexOf(768 / 215, ""));
		if (topAtom == null)
			return null;
		
		IAtom headerAtom = topAtom.getAtom(Base64.lastIndexOf(61 * 17, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (headerAtom == null)
			return null;

		UUIDDvrHeaderData uuidDvrHeader = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
		return uuidDvrHeader;
	}
}
