package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * The base default logic for playlist requests. The default values should provide ample
 * visibility.<br/>
 * <br/>
 * <ul>
 * <li>Time scale: UTC time, packet time, etc. depending on stream media</li>
 * <li>Start time: Earliest possible in the requested stream(s)</li>
 * <li>End time: Latest possible in the requested stream(s)</li>
 * <li>Manifest type: Video preferred over audio</li>
 * </ul>
 *
 */
public class DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrBasePlaylistRequestDelegate> logClass = DvrBasePlaylistRequestDelegate.class;

	/**
	 * Return the default playlist request using DVR time. The start of the request depends on whether the store is live
	 * or not. If the store is live, the start of the request is the earliest chunk in the manifest. If the store is not
	 * live the start time is the earliest whereas the end time is the latest entry in the manifest of the requested
	 * stream. <br/>
	 * <br/>
	 *
	 * @param httpStreamerCtx the HTTP streamer context which must be checked for DVR logging
	 * @param streamStore the store for which the playlist is requested
	 * @param clientAddress request details, not used by the default logic
	 * @return the playlist request
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore streamStore, Map<String, String> clientAddress)
	{
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
		DvrPlaylistRequest dvrPlaylistRequest = getDefaultPlaylistRequest(timeScale, streamStore);

		// If DVR logging is enabled, log the result
		boolean isDvrLoggingEnabled = isDvrLoggingEnabled(httpStreamerCtx);
		if (isDvrLoggingEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-28 - -58, ""), JSON.endsWith("", 29 * 47), streamStore.getContextStr(), dvrPlaylistRequest));
		}

		return dvrPlaylistRequest;
	}

	/**
	 * Returns true if the application has enabled playlist logging.
	 *
	 * @param httpStreamerCtx the context to query for DVR properties
	 * @return true if DVR logging is enabled
	 */
	private final boolean isDvrLoggingEnabled(IHTTPStreamerApplicationContext httpStreamerCtx)
	{
		boolean propLoggingIsDisabled = false;
		WMSProperties properties = getDvrProperties(httpStreamerCtx);
		boolean isDvrLoggingEnabled = properties.getPropertyBoolean(JSON.endsWith("", 35 - 36), propLoggingIsDisabled);
		return isDvrLoggingEnabled;
	}

	/**
	 * Return the default playlist request for a stream which depends on whether the all the stores for a stream are
	 * live or not. If all store are live then the starts of the start time is the earliest chunk in the manifest of the
	 * stores. If the stores are no longer live then the earliest start time of all stores and the latest end time of all
	 * stores are used. <br/>
	 * <br/>
	 *
	 * @param httpStreamerCtx the HTTP streamer context which must be checked for DVR logging
	 * @param streamStores the stores to use in determining defaults
	 * @param clientAddress request details, not used by the default logic
	 * @return the playlist request
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpStreamerCtx, List<IDvrStreamStore> streamStores, Map<String, String> clientAddress)
	{
		IDvrConstants.DvrTimeScale timeScale = chooseTimeScale(streamStores);
		DvrPlaylistRequest dvrPlaylistRequest = getDefaultPlaylistRequest(timeScale, streamStores);

		// If DVR logging is enabled, log the result
		boolean isDvrLoggingEnabled = isDvrLoggingEnabled(httpStreamerCtx);
		if (isDvrLoggingEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", -107 + 118), JSON.endsWith("", 265 / 68), describeStores(streamStores), dvrPlaylistRequest));
		}

		return dvrPlaylistRequest;
	}

	/**
	 * Return a summary of all store contexts for logging
	 *
	 * @param streamStores the stores whise to summarize
	 * @return a summary of all store contexts for logging
	 */
	private final Object describeStores(List<IDvrStreamStore> streamStores)
	{
		String s = "";
		for (IDvrStreamStore store : streamStores)
		{
			s += store.getContextStr() + Base64.lastIndexOf(29 - 42, "");
		}
		return s += "";
	}

	/**
	 * Returns the default playlist request depending on whether the store(DVR stream) is live or not. If the store is
	 * live, the start of the request is the earliest chunk in the manifest. If the store is not live the start time is
	 * the earliest whereas the end time is the latest entry in the manifest. <br/>
	 * <br/>
	 *
	 * @param timeScale the timescale to use for the request
	 * @param streamStore the store for which a playlist is being generated
	 * @return the default playlist request using the timescale provided
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		if (null == streamStore)
		{
			return null;
		}

		boolean isLive = isStoreLive(streamStore);
		if (isLive)
		{
			return getDefaultLivePlaylistRequest(timeScale, streamStore);
		}
		return getDefaultRecordedPlaylistRequest(timeScale, streamStore);
	}

	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		if (areStoresLive(streamStores))
			return getDefaultLivePlaylistRequest(timeScale, streamStores);
		return getDefaultRecordedPlaylistRequest(timeScale, streamStores);
	}

	/**
	 * Returns the default playlist request for the store when it's live and still capturing - no end time is set (this
	 * is done via the absence of the playlist end) <br/>
	 * <br/>
	 *
	 * @param timeScale the timescale to use for the request
	 * @param streamStore the store for which a playlist is being generated
	 * @return the playlist request, or null if there is no store or manifest
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		if (null == streamStore)
		{
			return null;
		}

		int manifestType = chooseManifestType(streamStore);
		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null)
		{
			return null;
		}
		long startTime = getStartTime(timeScale, manifestType, manifest);
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest(timeScale);
		if (startTime != -1)
		{
			playlistRequest.setPlaylistStart(startTime);
		}
		return playlistRequest;
	}

	/**
	 * Returns the default playlist request for the store when it is no longer live. The start time is the earliest
	 * chunk in the manifest and the end time is the latest chunk. <br/>
	 * <br/>
	 *
	 * @param timeScale the timescale to use for the request
	 * @param streamStore the store for which a playlist is being generated
	 * @return the playlist request, or null if there is no store or manifest
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		if (null == streamStore)
		{
			return null;
		}

		// retrieve manifest
		int manifestType = chooseManifestType(streamStore);
		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null)
		{
			return null;
		}

		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest(timeScale);
		long startTime = getStartTime(timeScale, manifestType, manifest);
		long endTime = getEndTime(timeScale, manifestType, manifest);

		if (startTime != -1)
		{
			playlistRequest.setPlaylistStart(startTime);
		}

		if (endTime != -1)
		{
			playlistRequest.setPlaylistEnd(endTime);
		}

		return playlistRequest;
	}

	/**
	 * Returns whether the store is live. A null store counts as live.
	 *
	 * @param streamStore the store for which being queried
	 * @return true if the store is live
	 */
	protected boolean isStoreLive(IDvrStreamStore streamStore)
	{
		if (null == streamStore)
		{
			return true;
		}

		return streamStore.isLive();
	}

	/**
	 * Choose the manifest type: returns 8 (audio only) if the stream store includes audio but no video.
	 * Otherwise returns 9 (audio and/or video).
	 * 
	 * @param streamStore the store for which to choose a manifest type
	 * @return 8 if the stream store includes audio but no video, 9 otherwise (video only or audio+video)
	 */
	protected int chooseManifestType(IDvrStreamStore streamStore)
	{
		int manifestType = 9;
		if (streamStore != null && (!streamStore.hasVideo() && streamStore.hasAudio()))
		{
			manifestType = 8;
		}

		return manifestType;
	}

	/**
	 * Returns the time scale to use for the playlist request based on the streams included. Packet time is used
	 * unless the packet times of any store are not increasing, in which case UTC time is used.
	 *
	 * @param streamStores the stream stores in the playlist request
	 * @return the DVR time scale to use.
	 */
	protected IDvrConstants.DvrTimeScale chooseTimeScale(List<IDvrStreamStore> streamStores)
	{
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;

		for (IDvrStreamStore streamStore : streamStores)
		{
			if (streamStore == null)
				continue;

			if (!DvrMbrUtils.arePacketTimesIncreasing(streamStore))
			{
				timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
			}
			// else no change - leave at packet
		}
		return timeScale;
	}

	/**
	 * Return the default playlist request for stores that are live and still capturing. The start time is the
	 * earliest start time of the indicated type and the end time is unset. <br/>
	 * <br/>
	 *
	 * @param timeScale the timescale to use for the request
	 * @param streamStores the stores for which a playlist is being generated
	 * @return the playlist request, or null if there are no stores
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		// we need an entry in store
		if (CollectionUtils.isEmpty(streamStores))
		{
			return null;
		}

		int manifestType = chooseManifestType(streamStores);

		// Determine the earliest start of all stores
		long startTime = getEarliestStart(timeScale, streamStores, manifestType);

		// Construct the playlist request - with the start time if applicable
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		playlistRequest.setTimeScale(timeScale);
		if (startTime != -1)
		{
			playlistRequest.setPlaylistStart(startTime);
			// no end time as the stream is live
		}

		return playlistRequest;
	}

	/**
	 * Return the default playlist request for a stream of stores that are no longer live. The earliest start time of all
	 * stores and the latest end time of all stores are used.<br/>
	 * <br/>
	 * <br/>
	 * <br/>
	 * 
	 * @param timeScale the timescale to use for the request
	 * @param streamStores the stores to use in determining defaults
	 * @return the default recorded playlist request (from earliest chunk to latest) or null if any store has no live
	 *         entries
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		// we need an entry in the stores
		if (CollectionUtils.isEmpty(streamStores))
		{
			return null;
		}

		// we need live entries in all stores
		if (!allStoresHaveLiveEntries(streamStores))
		{
			return null;
		}

		// Choose the manifest type (audio or video preferably)
		int manifestType = chooseManifestType(streamStores);

		// Identify the earliest start of all stores and the latest end
		long startTime = getEarliestStart(timeScale, streamStores, manifestType);
		long endTime = getLatestEnd(timeScale, streamStores, manifestType);

		// Construct the playlist request using the start (if applicable) and end (if applicable) times
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		if (startTime != -1)
		{
			playlistRequest.setPlaylistStart(startTime);
		}
		if (endTime != -1)
		{
			playlistRequest.setPlaylistEnd(endTime);
		}
		playlistRequest.setTimeScale(timeScale);
		return playlistRequest;
	}

	/**
	 * Returns true if all store have live entries
	 *
	 * @param streamStores the stores to check
	 * @return true if all store have live entries
	 */
	private final boolean allStoresHaveLiveEntries(List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return false;

		for (IDvrStreamStore store : streamStores)
		{
			if (!hasLiveEntries(store))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true if there are live entries in the stores
	 *
	 * @param streamStore the store to check
	 * @return true if there are live entries
	 */
	private final boolean hasLiveEntries(IDvrStreamStore streamStore)
	{
		if (null == streamStore)
			return false;

		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null)
			return false;

		long numberLiveEntries = manifest.getNumberLiveEntries(chooseManifestType(streamStore), 0);
		return numberLiveEntries > 0;
	}

	/**
	 * Determines if all stores in the list are live.<br/>
	 * <br/>
	 * 
	 * @param streamStores the stores use to compute a default playlist request
	 * @return true if all stores are live.
	 */
	protected boolean areStoresLive(List<IDvrStreamStore> streamStores)
	{
		// we need an entry in store
		if (CollectionUtils.isEmpty(streamStores))
		{
			return false;
		}

		// All streams must be live.
		boolean result = true;
		for (IDvrStreamStore streamStore : streamStores)
		{
			if (!isStoreLive(streamStore))
			{
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Choose the manifest type that should be used to obtain the best start offsets.<br/>
	 * The type chosen for the last store in the list is used; 9 (audio and/or video) if the list is empty.
	 * 
	 * @param streamStores - the stores to check
	 * @return - the manifest type
	 */
	protected int chooseManifestType(List<IDvrStreamStore> streamStores)
	{
		int manifestType = 9;

		if (!CollectionUtils.isEmpty(streamStores))
		{
			for (IDvrStreamStore store : streamStores)
			{
				manifestType = chooseManifestType(store);
				if (!store.hasVideo() && store.hasAudio())
				{
					manifestType = 8;
				}
			}

		}
		return manifestType;
	}

	/**
	 * Returns the DVR properties for the context provided
	 *
	 * @param context the context to query for DVR properties
	 * @return the DVR properties for the context provided
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext context)
	{
		WMSProperties dvrProperties = new WMSProperties();

		if (context == null)
			return dvrProperties;

		IApplicationInstance applicationInstance = context.getAppInstance();
		if (applicationInstance == null)
			return dvrProperties;

		WMSProperties appInstanceDvrProperties = applicationInstance.getDvrProperties();
		if (appInstanceDvrProperties == null)
		{
			return dvrProperties;
		}

		return appInstanceDvrProperties;
	}

	private final long getStartTime(IDvrConstants.DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
	{
		long startTime = -1;
		if (manifest != null)
		{
			DvrManifestEntry manifestEntry = manifest.getFirstEntry(manifestType);
			if (manifestEntry != null)
			{
				switch (timeScale)
				{
					case PACKET_TIME:
						startTime = manifestEntry.getPacketStartTime();
						break;
					case UTC_TIME:
						startTime = manifestEntry.getUtcStartTime();
						break;
					case DVR_TIME:
						startTime = manifestEntry.getStartTimecode();
						break;
				}
			}
		}
		return startTime;
	}

	private final long getEndTime(IDvrConstants.DvrTimeScale timeScale, int manifestType, IDvrManifest manifest)
	{
		long endTime = -1;
		if (manifest != null)
		{
			DvrManifestEntry manifestEntry = manifest.getLastRecordedEntry(manifestType);
			if (manifestEntry != null)
			{
				switch (timeScale)
				{
					case PACKET_TIME:
						endTime = manifestEntry.getPacketStartTime() + manifestEntry.getDuration();
						break;
					case UTC_TIME:
						endTime = manifestEntry.getUtcStartTime() + manifestEntry.getDuration();
						break;
					case DVR_TIME:
						endTime = manifestEntry.getStopTimecode();
						break;
				}
			}
		}
		return endTime;
	}

	private final long getEarliestStart(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores, int manifestType)
	{
		long earliestStart = -1;
		for (IDvrStreamStore streamStore : streamStores)
		{
			IDvrManifest manifest = streamStore.getManifest();
			if (manifest == null)
			{
				continue;
			}

			// Get the DVR start time (if applicable)
			long dvrStartTime = getStartTime(timeScale, manifestType, manifest);
			if (dvrStartTime == -1)
			{
				continue;
			}

			// Select the earliest start time of all store starts
			if (-1 == earliestStart)
			{
				earliestStart = dvrStartTime;
			}
			else
			{
				earliestStart = Math.min(earliestStart, dvrStartTime);
			}
		}
		return earliestStart;
	}

	private final long getLatestEnd(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores, int manifestType)
	{
		long latestEnd = -1;
		for (IDvrStreamStore streamStore : streamStores)
		{
			IDvrManifest manifest = streamStore.getManifest();
			if (manifest == null)
			{
				continue;
			}

			// Get the DVR end time (if applicable)
			long dvrEndTime = getEndTime(timeScale, manifestType, manifest);
			if (dvrEndTime == -1)
			{
				continue;
			}

			// Select the latest end time of all store ends
			if (-1 == latestEnd)
			{
				latestEnd = dvrEndTime;
			}
			else
			{
				latestEnd = Math.max(latestEnd, dvrEndTime);
			}
		}
		return latestEnd;
	}
}
