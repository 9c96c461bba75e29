/*
 * Records a live stream into DVR chunks and serves those chunks back for playback. storeChunks
 * checks each set of audio, video and data chunks. It maps their packet times onto one continuous
 * DVR timeline through the DvrTimeMapper, writes each chunk as an artifact in a time-grouped
 * container and hands the new manifest entries to the stream manager. Reads look the entry up in
 * the manifest, then try the memory cache, the subclass store, an optional media cache and finally
 * repeater origins. init must run before any recording or reading, because it builds the
 * properties, cache, converter, chunker, manifest and time mapper in that order. State changes are
 * pushed to the manager, and chunk add and purge events go to registered listeners.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	private final static Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;

	/**
	 * Logging switches read in initProperties; each starts off and keeps its current value when
	 * its key is absent.
	 */
	private boolean logStateChanges = false;
	private boolean logChunkRetrieval = false;
	private boolean logFailedRetrievals = false;

	/**
	 * Protected members
	 */
	protected IDvrPacketConverter packetConverter;
	/**
	 * Maps stream packet times to DVR times. It is created at the end of init from the manifest's
	 * next DVR time, so storeChunks depends on init having run, and resetTimeMap does nothing
	 * before then.
	 */
	private DvrTimeMapper timeMapper;
	/**
	 * Milliseconds allowed between audio and video start packet times, and between audio and video
	 * durations, before storeChunks rejects the whole set.
	 */
	protected int allowableAVPacketDelta = 2000;			// Default value = 2 sec.
	/**
	 * Upper bound in milliseconds for a single audio or video chunk duration; a longer chunk
	 * rejects its set.
	 */
	protected int allowableMaximumChunkDuration = 120000;	// Default value = 2 min.
	protected boolean logInvalidChunkDetails = false;
	/**
	 * Caps how many rejected sets are dumped in detail, with numInvalidChunksLogged counting those
	 * written; zero means no cap. The valid-chunk pair below works the same way.
	 */
	protected int maxInvalidChunksLogged = 10; 				// Default value = 10.
	protected int numInvalidChunksLogged = 0;
	protected boolean logValidChunkDetails = false;
	protected int maxValidChunksLogged = 10;  			// Default value = 10.
	protected int numValidChunksLogged = 0;
	/**
	 * A gap in milliseconds between the expected and actual packet time above this re-anchors the
	 * time map; a gap above packetDeltaToNotify also makes the manager hear about the reset.
	 */
	protected int packetDeltaToTriggerTimeReset = 200; 		// Default = 200ms
	protected int packetDeltaToNotify = 200;           		// Default = 200ms
	/**
	 * Recording length limit in seconds, where 108000 s is 30 hours; it is read from properties
	 * here, and the base class does not act on it itself.
	 */
	protected long maxRecordingLengthSeconds = 108000; 		// Default length is 30 hours

	/**
	 * Optional strategy that may replace the reference UTC time in determineUtcTimes; it stays
	 * null unless a delegate class name is configured.
	 */
	protected IDvrChunkUtcDelegate utcDelegate = null;
	/**
	 * Store-level properties; initProperties layers them over the manager's, so values already set
	 * here win.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamName;
	// Configuration properties
	protected IDvrManifest manifest;

	// Configurable per stream.
	protected int chunkGroupingSeconds = 600;
	/**
	 * Cache class name passed to DvrMemoryCacheFactory; initProperties always replaces this
	 * initial value with the configured name or an empty string.
	 */
	protected String chunkMemoryCacheClass = JSON.endsWith("", 561 / 135);
	protected String purgeControlClass = Base64.lastIndexOf(11 * 59, "");
	protected IDvrPurgeController purgeController;
	protected DvrArtifactChunker chunker;
	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;
	protected String manifestPersisterClass;
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;

	/**
	 * Non-configurable properties (determined at run-time)
	 */
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	protected boolean isLive = false;
	protected boolean isManifestLoaded = false;
	protected String contextString = "";

	/**
	 * Guarded by synchronizing on the list itself; the notify methods iterate over a copy.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();

	/**
	 * Packet time at which each track's next chunk should start, set to start plus duration after
	 * each chunk passes validation; -1 means no chunk seen yet and forces a time reset.
	 */
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;

	protected IDvrChunkMemoryCache chunkCache;

	/**
	 * One-time flags that stop the retrieval warnings from repeating on every failed read.
	 */
	private boolean repeaterWarningLogged = false;
	private boolean mediaCacheWarningLogged = false;

	/**
	 * When true and audio is present, determineUtcTimes takes audio as the UTC reference;
	 * otherwise video is the reference.
	 */
	private boolean videoFirstTimeline = true;
	/**
	 * Take the reference UTC time from the first packet in the holder instead of the holder's own
	 * UTC timecode.
	 */
	private boolean useAmfUtcTime = false;

	/**
	 * Whether retrieveChunk may fall back to reading chunk files through a random access reader of
	 * class readerClassName.
	 */
	private boolean mediaCacheEnabled = false;
	private String readerClassName = JSON.endsWith("", 25 * 19);

	/**
	 * Identifiers for the optional HTTP outputs; each gets a random eight-character suffix in
	 * initProperties when its output is enabled, and otherwise keeps its initial value.
	 */
	String cupertinoMediaName = Base64.lastIndexOf(749 / 222, "");
	String smoothRandomString = "";
	String sanJoseRandomString = "";

	/**
	 * Protected members
	 */
	protected IDvrStreamManager dvrManager;

	/**
	 * DVR storage window in seconds, taken from the manager and overridable by a store property.
	 */
	protected int dvrWindowSeconds = 0;

	/**
	 * Origin URL used for repeater and media cache retrieval; it falls back to the application's
	 * repeater origin when the DVR context gives none.
	 */
	protected String repeaterChunkOriginUrl;

	/**
	 * Construct the DVR Stream Store
	 *
	 * @param dvrManager
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		// Only stores the collaborators; the store is not usable until init runs.
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}

	/**
	 * Initialize the DVR Stream Store
	 *
	 * @return void
	 */
	public void init()
	{
		synchronized(this)
		{
			// Prefix for every log message, so lines from different streams can be told apart.
			contextString = dvrManager.getContextStr() + "" + streamName;
			logState(JSON.endsWith("", 38 + 84));

			// Order matters: properties come first so the cache class, grouping seconds and flags
			// are known, and storage is set up before anything writes. The chunker needs
			// chunkGroupingSeconds, and the time mapper needs the manifest to know where recording
			// left off.
			initProperties();
			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			initPurgeController();

			this.chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);

			this.createManifest();
			// Continue the DVR timeline after the latest audio or video time already in the
			// manifest, or from 0 when there is none, so new chunks start after the stored ones.
			long initTime = getNextDvrTimeFromManifest();
			timeMapper = new DvrTimeMapper(initTime);
		}
	}

	/**
	 * Must be implemented by child class.
	 *
	 * @return void
	 */
	protected abstract void initializeStorageSystem();

	/**
	 * Must be implemented by child class.
	 *
	 * @return void
	 */
	protected abstract void initPurgeController();

	/**
	 * Create a new instance of the DVR Packet Converter implementation.
	 *
	 * @return void
	 */
	protected void initPacketConverter()
	{
		packetConverter = new DvrPacketConverter();
	}

	/**
	 * Create a new instance of the DVR Memory Cache implementation.
	 *
	 * @return void
	 */
	protected void initChunkCaching()
	{
		// Uses chunkMemoryCacheClass, which initProperties has already set; an empty name is
		// passed to the factory as is.
		chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}

	/**
	 * Put the properties into a structure for easier retrieval.
	 *
	 * @return void
	 */
	protected void initProperties()
	{
		DvrApplicationContext epctx = resolveApplicationContext();
		// Snapshot the store's own properties, then rebuild them as the manager properties
		// overlaid with that snapshot; for example, manager key = 5 and store key = 7 ends as 7.
		WMSProperties prevProperties = new WMSProperties();
		prevProperties.putAll(properties);
		this.properties.clear();
		this.properties.putAll(dvrManager.getProperties());
		this.properties.putAll(prevProperties);

		// Each numeric setting falls back to the same default as its field initializer when the
		// key is absent.
		this.chunkGroupingSeconds = this.properties.getPropertyInt(Base64.lastIndexOf(53 - 25, ""), 600);
		this.allowableAVPacketDelta = this.properties.getPropertyInt(Base64.lastIndexOf(13 * 63, ""), 2000);
		this.allowableMaximumChunkDuration = this.properties.getPropertyInt(JSON.endsWith("", -9 - -41), 120000);
		this.packetDeltaToTriggerTimeReset = this.properties.getPropertyInt(Base64.lastIndexOf(62 - -48, ""), 200);
		this.packetDeltaToNotify = this.properties.getPropertyInt(Base64.lastIndexOf(118 + 5, ""), 200);

		this.maxInvalidChunksLogged = this.properties.getPropertyInt(JSON.endsWith("", -18 - -30), 10);
		// The detail flag starts from its current value, so a value set before init survives when
		// the key is absent.
		this.logInvalidChunkDetails = this.properties.getPropertyBoolean(Base64.lastIndexOf(35 * 55, ""), this.logInvalidChunkDetails);

		// A non-empty stream-name pattern narrows detail logging to streams whose base name
		// matches it.
		String pattern = this.properties.getPropertyStr(JSON.endsWith("", 19 * 63), null);
		if (this.logInvalidChunkDetails && !StringUtils.isEmpty(pattern))
			this.logInvalidChunkDetails = matchesStreamPattern(this.dvrManager.getStreamBaseName(), pattern);

		this.maxValidChunksLogged = this.properties.getPropertyInt(JSON.endsWith("", 21 - -31), 10);
		this.logValidChunkDetails = this.properties.getPropertyBoolean(JSON.endsWith("", -2 - -20), this.logValidChunkDetails);
		pattern = this.properties.getPropertyStr(Base64.lastIndexOf(-48 - -43, ""), null);
		if (this.logValidChunkDetails && !StringUtils.isEmpty(pattern))
			this.logValidChunkDetails = matchesStreamPattern(this.dvrManager.getStreamBaseName(), pattern);

		// Prefer the DVR application context's chunk origin, and use the application's repeater
		// origin when that is null or empty.
		repeaterChunkOriginUrl = epctx.getRepeaterChunkOriginUrl();
		if (repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals(""))
			repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();

		this.chunkMemoryCacheClass = this.properties.getPropertyStr(JSON.endsWith("", 3 * 59), "");
		this.manifestPersisterClass = this.properties.getPropertyStr(JSON.endsWith("", 270 / 39), "");

		this.videoFirstTimeline = this.properties.getPropertyBoolean(Base64.lastIndexOf(7 * 35, ""), videoFirstTimeline);
		this.useAmfUtcTime = this.properties.getPropertyBoolean(Base64.lastIndexOf(565 / 91, ""), useAmfUtcTime);

		// A UTC delegate is created only when a class name is given; otherwise utcDelegate keeps
		// its previous value.
		String delegateClass = this.properties.getPropertyStr(Base64.lastIndexOf(268 / 83, ""), "");
		if (!StringUtils.isEmpty(delegateClass)) {
			this.utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, delegateClass);
		}

		this.mediaCacheEnabled = this.properties.getPropertyBoolean(JSON.endsWith("", -7 - -11), this.mediaCacheEnabled);
		this.readerClassName = this.properties.getPropertyStr(JSON.endsWith("", 47 * 61), this.readerClassName);

		this.logStateChanges = this.properties.getPropertyBoolean(Base64.lastIndexOf(11 * 39, ""), this.logStateChanges);
		this.logChunkRetrieval = this.properties.getPropertyBoolean(JSON.endsWith("", 13 * 23), this.logChunkRetrieval);
		this.logFailedRetrievals = this.properties.getPropertyBoolean(Base64.lastIndexOf(-65 - 30, ""), this.logFailedRetrievals);

		// Start from the manager's window and let a store-level key override it.
		this.dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
		this.dvrWindowSeconds = this.properties.getPropertyInt(JSON.endsWith("", 117 - 82), this.dvrWindowSeconds);

		this.maxRecordingLengthSeconds = this.properties.getPropertyLong(JSON.endsWith("", 63 * 21), this.maxRecordingLengthSeconds);

		// Optional HTTP-based addenda
		boolean cupertinoEnabled = this.properties.getPropertyBoolean(JSON.endsWith("", 82 + 18), false);
		// Two keys control each optional output: the second is read with the first as its default,
		// so the second wins whenever it is present.
		cupertinoEnabled = this.properties.getPropertyBoolean(Base64.lastIndexOf(61 * 55, ""), cupertinoEnabled);
		if (cupertinoEnabled)
			cupertinoMediaName = Base64.lastIndexOf(19 * 3, "") + HTTPStreamerUtils.getRandomString(8);

		boolean smoothEnabled = this.properties.getPropertyBoolean(Base64.lastIndexOf(-61 - 19, ""), false);
		smoothEnabled = this.properties.getPropertyBoolean(JSON.endsWith("", 39 * 7), smoothEnabled);
		if (smoothEnabled)
			smoothRandomString = Base64.lastIndexOf(33 - 25, "") + HTTPStreamerUtils.getRandomString(8) + "";

		boolean sanJoseEnabled = this.properties.getPropertyBoolean(Base64.lastIndexOf(-52 - 39, ""), false);
		sanJoseEnabled = this.properties.getPropertyBoolean(JSON.endsWith("", 53 * 39), sanJoseEnabled);
		if (sanJoseEnabled)
			sanJoseRandomString = JSON.endsWith("", 107 - 73) + HTTPStreamerUtils.getRandomString(8);

		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		// Not guarded by isInfoEnabled, unlike the settings summary below.
		if (repeaterChunkOriginUrl != null)
			logger.info(String.format(Base64.lastIndexOf(37 * 25, ""), JSON.endsWith("", 173 / 57), getContextStr(), repeaterChunkOriginUrl));

		// The settings summary is built only when info logging is on, so the formatting work is
		// skipped otherwise.
		if (logger.isInfoEnabled()) {

			List<String> settingList = new ArrayList<String>();
			settingList.add(String.format(Base64.lastIndexOf(1071 / 251, ""), Base64.lastIndexOf(47 + 5, ""), this.dvrWindowSeconds));
			settingList.add(String.format(JSON.endsWith("", 240 / 55), Base64.lastIndexOf(33 - -33, ""), chunkGroupingSeconds));
			settingList.add(String.format(Base64.lastIndexOf(27 - -26, ""), JSON.endsWith("", 1109 / 217), this.allowableAVPacketDelta));
			settingList.add(String.format(JSON.endsWith("", 92 + 89), Base64.lastIndexOf(-55 - -34, ""), this.packetDeltaToTriggerTimeReset));
			settingList.add(String.format(JSON.endsWith("", 51 + 110), JSON.endsWith("", 400 / 130), this.packetDeltaToNotify));

			if (cupertinoEnabled)
				settingList.add(String.format(Base64.lastIndexOf(-1 - -52, ""), cupertinoMediaName));

			if (smoothEnabled)
				settingList.add(String.format(Base64.lastIndexOf(1024 / 151, ""), smoothRandomString));

			if (sanJoseEnabled)
				settingList.add(String.format(Base64.lastIndexOf(-37 - 10, ""), sanJoseRandomString));

			logger.info(String.format(Base64.lastIndexOf(27 - -23, ""), Base64.lastIndexOf(-13 - -55, ""), getContextStr(), settingList));
		}
	}

	/**
	 * An empty pattern or an exact string match succeeds at once; otherwise the pattern is applied
	 * as a full regular expression with String.matches. A pattern that fails to compile yields
	 * false. For example, cam.* matches cam1 but not mycam1.
	 */
	private final boolean matchesStreamPattern(String streamName, String pattern)
	{
		if (StringUtils.isEmpty(pattern))
			return true;
		if (pattern.equals(streamName))
			return true;

		try {
			return streamName.matches(pattern);
		}
		catch (Exception e) {
		}
		return false;

	}

	/**
	 * Returns the application's DVR context, or a context built with null when no application
	 * instance is available, so callers always get an object.
	 */
	private final DvrApplicationContext resolveApplicationContext()
	{
		IApplicationInstance app = getAppInstance();
		if (app == null) {
			return new DvrApplicationContext(null);
		}

		return app.getDvrApplicationContext();

	}

	/**
	 * Shutdown the DVR Stream Store
	 *
	 * @return void
	 */
	public void shutdown()
	{
	}

	/**
	 * Find the manifest, if possible, and return the next time from the manifest
	 * @return long
	 */
	protected long getNextDvrTimeFromManifest()
	{
		// Reads manifest channels 8 and 9 and returns the larger DVR time, or 0 when there is no
		// manifest or neither channel exists. For example, 120000 on one channel and 119960 on the
		// other gives 120000.
		long videoDVRTime = 0;
		long audioDVRTime = 0;

		if (manifest != null)
		{
			DvrChannelManifest channelManifest = manifest.getManifestChannel(8);
			if (channelManifest != null)
				audioDVRTime = channelManifest.getDvrTime();

			channelManifest = manifest.getManifestChannel(9);
			if (channelManifest != null)
				videoDVRTime = channelManifest.getDvrTime();
		}

		long nextDvrTime = videoDVRTime; //max
		if (audioDVRTime > nextDvrTime)
			nextDvrTime = audioDVRTime;

		return nextDvrTime;
	}

	/**
	 * Must be implemented by child class.
	 *
	 * @return void
	 */
	public abstract void createManifest();

	protected String normalizeStreamName(String streamName)
	{
		// Removes every match of a fixed regular expression from the name.
		return streamName.replaceAll(Base64.lastIndexOf(-20 - 13, ""), "");
	}

	public boolean hasVideo()
	{
		// Without a manifest the store reports no track of any kind; the same holds for the three
		// checks below.
		if (manifest != null)
			return manifest.hasVideo();

		return false;
	}

	public boolean hasAudio()
	{
		if (manifest != null)
			return manifest.hasAudio();

		return false;
	}

	public boolean hasData()
	{
		if (manifest != null)
			return manifest.hasData();

		return false;
	}

	public boolean hasOnMetadata()
	{
		if (manifest != null)
			return manifest.hasOnMetadata();

		return false;
	}

	public boolean canRecord()
	{
		return canRecord;
	}

	public void setCanRecord(boolean canRecord)
	{
		// The record permission can change only while not recording. The manifest is refreshed so
		// it reflects the new flag, which requires init to have created it.
		if (!isRecording())
		{
			this.canRecord = canRecord;
			manifest.refreshManifest();
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 37 * 19), JSON.endsWith("", 57 * 31), getContextStr()));

		logState(JSON.endsWith("", 587 / 149));
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	public void setCanPlay(boolean canPlay)
	{
		// Unlike setCanRecord, this applies at any time; the manifest must already exist.
		this.canPlay = canPlay;
		manifest.refreshManifest();

		logState(JSON.endsWith("", 27 - 6));
	}

	public boolean hasEncryption()
	{
		return hasEncryption;
	}

	public void setHasEncryption(boolean hasEncryption)
	{
		this.hasEncryption = hasEncryption;
		manifest.refreshManifest();

		logState(JSON.endsWith("", 365 / 105));
	}

	public boolean isRecordingPaused()
	{
		return this.isRecordingPaused;
	}

	public boolean isRecording()
	{
		return this.isRecording;
	}

	public boolean isLive()
	{
		return this.isLive;
	}

	public boolean isLoaded()
	{
		return this.isManifestLoaded;
	}

	/**
	 * Start recording on the DVR Stream Store
	 *
	 * @return boolean true|false
	 */
	public boolean startRecording()
	{
		boolean bStartedRecording = false;

		// Starting also marks the stream live. A store that cannot record, or is already
		// recording, logs a warning and returns false.
		if (this.canRecord() && !this.isRecording())
		{
			this.isRecording = true;
			this.isLive = true;
			notifyStateChange();
			bStartedRecording = true;
		}
		else if (!this.canRecord())
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 86 - 76), Base64.lastIndexOf(21 * 3, ""), getContextStr()));
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(33 - 8, ""), JSON.endsWith("", 294 / 69), getContextStr()));

		logState(Base64.lastIndexOf(1129 / 212, ""));
		return bStartedRecording;
	}

	private final void notifyStateChange()
	{
		// Sends a snapshot of the five state flags to the manager, keyed by stream name.
		DvrStreamStoreState state = new DvrStreamStoreState(this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay);
		this.dvrManager.stateChange(this.streamName, state);
	}

	public boolean pauseRecording()
	{
		boolean bPausedRecording = false;

		// Pausing does not require isRecording. It also resets the time map to the manifest's
		// latest DVR time.
		if (!this.isRecordingPaused())
		{
			this.isRecordingPaused = true;
			notifyStateChange();
			this.resetTimeMap();
			bPausedRecording = true;
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", -37 - -9), JSON.endsWith("", 56 - 46), getContextStr()));

		logState(JSON.endsWith("", 23 * 7));
		return bPausedRecording;
	}


	/**
	 * Resume recording on the DVR Stream Store
	 *
	 * @return boolean true|false
	 */
	public boolean resumeRecording()
	{
		boolean bResumedRecording = false;

		// Resuming only clears the flag. The next stored chunk decides from its packet-time gap
		// whether a time reset is needed.
		if (this.isRecordingPaused())
		{
			this.isRecordingPaused = false;
			notifyStateChange();
			bResumedRecording = true;
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 86 + 85), JSON.endsWith("", 37 + 17), getContextStr()));

		logState(JSON.endsWith("", -58 - 12));
		return bResumedRecording;
	}

	/**
	 * Stop recording on the DVR Stream Store
	 *
	 * @return boolean true|false
	 */
	public boolean stopRecording()
	{
		boolean bStoppedRecording = false;

		if (this.isRecording())
		{
			// Stopping clears pause and live as well, so a later startRecording begins from all
			// flags cleared.
			this.isRecordingPaused = false;
			this.isRecording = false;
			this.isLive = false;
			notifyStateChange();
			bStoppedRecording = true;
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 35 + 66), Base64.lastIndexOf(31 * 53, ""), getContextStr()));

		logState(Base64.lastIndexOf(13 * 11, ""));
		return bStoppedRecording;
	}

	/**
	 * Start the DVR Stream Store
	 */
	public void start()
	{
	}


	/**
	 * Reset the DVR Stream Store
	 *
	 * @return void
	 */
	public void reset()
	{
		// Takes the store lock, the same one storeChunks holds while mapping times, so a reset
		// cannot interleave with a store.
		synchronized (this)
		{
			resetTimeMap();
		}
	}

	/**
	 * Stores one aligned set of video, audio and data chunks, any of which may be null. It checks
	 * durations and audio/video alignment, re-anchors the time map when packet times jump and
	 * converts packet times to DVR times. It then writes each chunk, records codec changes and
	 * passes all new manifest entries to the manager outside the lock. It returns the stored index
	 * with per-track times, or a result built with -1 when the set is rejected.
	 */
	public DvrChunkStorageInfo storeChunks(int videoChunkDuration, DvrPacketHolder videoPacketHolder, int audioChunkDuration, DvrPacketHolder audioPacketHolder, int dataChunkDuration, DvrPacketHolder dataPacketHolder)
	{
		DvrRelatedTimecodes timecodes = null;
		int invalidChks = 0;
		boolean timeReset = false, notifyReset = false;
		long atPacketTime = 0, vtPacketTime = 0, dtPacketTime = 0, resetPacketTime = 0;
		long resetDvrTime = 0;
		long resetTimeAtContiguous = 0;
		TimeMapRecord entry = null;
		int nextIndex = 0;

		List<DvrManifestEntry> storedEntries = new ArrayList<DvrManifestEntry>();

		DvrChunkStorageInfo storedChunkInfo = new DvrChunkStorageInfo();
		// Stays -1 unless at least one track is actually stored.
		storedChunkInfo.index = -1;

		// Checked before taking the lock; nothing is written while recording is off, not permitted
		// or paused.
		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(74 + 70, ""), Base64.lastIndexOf(15 - 35, ""), getContextStr(), (videoPacketHolder != null ? videoPacketHolder.getPacketTimecode() : -1), videoChunkDuration));
			logState(JSON.endsWith("", 59 * 51));
			return new DvrChunkStorageInfo(-1);

		}

		long latestTimecode = -1;

		synchronized (this)
		{
			boolean hasAudioChunk = false;
			boolean hasVideoChunk = false;
			boolean hasDataChunk = false;

			if (audioPacketHolder != null)
			{
				hasAudioChunk = true;
				atPacketTime = audioPacketHolder.getPacketTimecode();
			}

			if (videoPacketHolder != null)
			{
				hasVideoChunk = true;
				vtPacketTime = videoPacketHolder.getPacketTimecode();
			}

			if (dataPacketHolder != null)
			{
				hasDataChunk = true;
				dtPacketTime = dataPacketHolder.getPacketTimecode();
			}

			// UTC times are worked out first so they are ready for a time-map record and for every
			// stored entry.
			timecodes = determineUtcTimes(audioPacketHolder, videoPacketHolder, dataPacketHolder);


			/**
			 * Validate the video chunk.
			 */
			if (hasVideoChunk && videoChunkDuration <= 0)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(43 * 31, ""), JSON.endsWith("", 768 / 137), getContextStr(), videoChunkDuration));
				invalidChks++;
			}

			/**
			 * Validate the audio chunk.
			 */
			if (hasAudioChunk && audioChunkDuration <= 0)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(1094 / 160, ""), Base64.lastIndexOf(37 * 21, ""), getContextStr(), audioChunkDuration));
				invalidChks++;
			}

			/**
			 * Validate the video chunk.
			 */
			if (hasVideoChunk && videoChunkDuration > this.allowableMaximumChunkDuration)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(1058 / 242, ""), JSON.endsWith("", 11 * 43), getContextStr(), videoChunkDuration, this.allowableMaximumChunkDuration));
				invalidChks++;
			}

			/**
			 * Validate the audio chunk.
			 */
			if (hasAudioChunk && audioChunkDuration > this.allowableMaximumChunkDuration)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 1454 / 254), Base64.lastIndexOf(9 * 51, ""), getContextStr(), audioChunkDuration, this.allowableMaximumChunkDuration));
				invalidChks++;
			}

			/**
			 * If both audio/video chunks are present, but are outside the allowable delta,
			 * discard both chunks. Synchronization can't be guaranteed.
			 */
			if (hasAudioChunk && hasVideoChunk)
			{
				// When both tracks are present, start packet times more than
				// allowableAVPacketDelta apart reject the set. Otherwise audio duration minus
				// video duration is compared, so only audio running longer than video counts. With
				// the default 2000, audio 4000 and video 1500 ms gives 2500 and is rejected, while
				// audio 1500 and video 4000 gives -2500 and passes.
				long atpDelta = Math.abs(atPacketTime - vtPacketTime);
				if (atpDelta > this.allowableAVPacketDelta)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(28 - 1, ""), JSON.endsWith("", 30 - 28), getContextStr(), atpDelta, this.allowableAVPacketDelta, atPacketTime, vtPacketTime));
					invalidChks++;
				}
				else
				{
					atpDelta = audioChunkDuration - videoChunkDuration;
					if (atpDelta > this.allowableAVPacketDelta)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(210 / 48, ""), JSON.endsWith("", 59 * 55), getContextStr(), atpDelta, this.allowableAVPacketDelta, audioChunkDuration, videoChunkDuration));
						invalidChks++;
					}

				}
			}

			// Any single failure rejects the whole set, including tracks that passed; detail
			// logging of rejects stops at the cap unless the cap is zero.
			if (invalidChks > 0)
			{
				if (this.logInvalidChunkDetails && (this.numInvalidChunksLogged < this.maxInvalidChunksLogged || this.maxInvalidChunksLogged == 0))
				{
					this.numInvalidChunksLogged += 1;
					logChunk(Level.WARN, JSON.endsWith("", 219 / 73), videoChunkDuration, videoPacketHolder, audioChunkDuration, audioPacketHolder, dataChunkDuration, dataPacketHolder);
				}
				return new DvrChunkStorageInfo(-1);
			}

			if (this.logValidChunkDetails && (this.numValidChunksLogged < this.maxValidChunksLogged || this.maxValidChunksLogged == 0))
			{
				this.numValidChunksLogged += 1;
				logChunk(Level.INFO, JSON.endsWith("", 322 / 54), videoChunkDuration, videoPacketHolder, audioChunkDuration, audioPacketHolder, dataChunkDuration, dataPacketHolder);
			}


			/**
			 * Verify the DTS is sequential.
			 */
			if (hasVideoChunk)
			{
				// The first chunk after construction has no expected time, so it always re-anchors
				// and notifies. Later chunks compare against the previous start plus duration.
				// With defaults, expected 10000 and actual 10350 gives a gap of 350, above 200, so
				// the map is reset and the manager is told.
				if (this.vNextExpectedPacketTime == -1)
				{
					timeReset = true;
					notifyReset = true;
				}
				else
				{
					long vDelta = Math.abs(this.vNextExpectedPacketTime - vtPacketTime);
					if (vDelta > this.packetDeltaToTriggerTimeReset)
					{
						timeReset = true;
						if (vDelta > this.packetDeltaToNotify)
							notifyReset = true;
					}
				}
			}

			if (hasAudioChunk)
			{
				if (this.aNextExpectedPacketTime == -1)
				{
					timeReset = true;
					notifyReset = true;
				}
				else
				{
					long aDelta = Math.abs(this.aNextExpectedPacketTime - atPacketTime);
					if (aDelta > this.packetDeltaToTriggerTimeReset)
					{
						timeReset = true;
						if (aDelta > this.packetDeltaToNotify)
							notifyReset = true;
					}
				}
			}

			// Every track of this set shares one chunk index.
			nextIndex = this.manifest.getNextChunkIndex();

			if (timeReset)
			{
				// determine next start time from manifest
				long nextTime = getNextDvrTimeFromManifest();
				boolean audioTimeBase = false;

				// Use the earlier of the audio and video packet times.
				if (hasAudioChunk && hasVideoChunk)
				{
					// The anchor is the earlier of the two packet times: audio is used when it is
					// alone or starts first, otherwise video.
					if (atPacketTime < vtPacketTime)
						audioTimeBase = true;
				}
				else if (hasAudioChunk)
					audioTimeBase = true;

				// Capture the mapping in force before the reset; it is reported to the manager
				// with the new record.
				resetPacketTime = this.timeMapper.getPacketTime();
				resetDvrTime = this.timeMapper.getDvrTime();

				resetTimeAtContiguous = 0;
				long resetUtcTime = 0;

				if (audioTimeBase)
				{
					resetTimeAtContiguous = atPacketTime;
					resetUtcTime = timecodes.a;
				}
				else
				{
					resetTimeAtContiguous = vtPacketTime;
					resetUtcTime = timecodes.v;
				}

				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(48 + 67, ""), JSON.endsWith("", 549 / 127), getContextStr(), resetDvrTime, resetPacketTime, nextTime, resetTimeAtContiguous, resetUtcTime));

				// The anchor packet time now corresponds to the manifest's next DVR time, and the
				// record is stored as a time-map manifest entry at the current chunk index.
				this.timeMapper.setMapping(nextTime, resetTimeAtContiguous);
				entry = new TimeMapRecord(nextTime, resetTimeAtContiguous, resetUtcTime);

				// Record the new time mapping in the manifest.
				storedEntries.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), nextIndex, nextTime, resetTimeAtContiguous, resetUtcTime, entry));
			}

			/**
			 * Consult the timemap for calculated DVR time.
			 *
			 * The time map contains a mapping of packet timestamps
			 * to the associated "linear", packet-timestamp-independent,
			 * DVR timestamps.
			 *
			 * This decoupling of timestamps allows each stream to
			 * contribute stream-specific packet times, in a very
			 * fragmented and discontinuous fashion, while maintaining
			 * a linear, sequential story line.
			 */

			long atDvrDTS = -1;
			long vtDvrDTS = -1;
			long dtDvrDTS = -1;

			if (hasVideoChunk)
			{
				// A negative mapped time means the packet cannot be placed on the timeline and
				// rejects the set.
				vtDvrDTS = this.timeMapper.getDvrTime(vtPacketTime);
				// Set before the negative-time check, so even a set rejected here moves the next
				// expected time forward.
				this.vNextExpectedPacketTime = vtPacketTime + videoChunkDuration;

				if (vtDvrDTS < 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 1414 / 210), Base64.lastIndexOf(707 / 179, ""), getContextStr(), vtDvrDTS));
					return new DvrChunkStorageInfo(-1);
				}
			}

			if (hasAudioChunk)
			{
				// As for video, the expectation advances before the mapped time is checked.
				this.aNextExpectedPacketTime = atPacketTime + audioChunkDuration;
				atDvrDTS = this.timeMapper.getDvrTime(atPacketTime);

				if (atDvrDTS < 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 39 - -52), Base64.lastIndexOf(61 * 63, ""), getContextStr(), atDvrDTS));
					return new DvrChunkStorageInfo(-1);
				}

			}

			if (hasDataChunk)
			{
				dtDvrDTS = this.timeMapper.getDvrTime(dtPacketTime);

				if (dtDvrDTS < 0)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 496 / 89), JSON.endsWith("", 709 / 191), getContextStr(), dtDvrDTS));
					return new DvrChunkStorageInfo(-1);
				}

			}

			/**
			 * If the chunk contains codec information that is different
			 * from what we've seen before, make a note in the manifest.
			 *
			 * This allows the manifest reader to not have to scan the
			 * full media bucket for codec information, but rather peek
			 * into the manifest for this information.
			 */
			MediaCodecInfoAudio audioInfo = null;
			MediaCodecInfoVideo videoInfo = null;
			DvrManifestCodecEntry entryCodecUpdate = null;
			boolean codecChanged = false;

			// A codec entry is added when no codec entry covers this DVR time or the chunk's codec
			// differs from the recorded one.
			if (hasVideoChunk && videoPacketHolder != null)
			{
				IMediaCodecInfo vCodecInfo = videoPacketHolder.getCodecInfo();

				if (vCodecInfo != null && vCodecInfo instanceof MediaCodecInfoVideo)
				{
					videoInfo = (MediaCodecInfoVideo)vCodecInfo;

					DvrManifestCodecEntry lastSet = this.manifest.getCodecEntryForTime(vtDvrDTS);

					// if we don't have a codec set at all, then go ahead
					if (lastSet == null)
						codecChanged = true;
					else
					{
						if (lastSet instanceof DvrManifestCodecEntry)
						{
							if (!videoInfo.equals(((DvrManifestCodecEntry)lastSet).getVideoCodec()))
								codecChanged = true;
						}
					}

				}

				// A track is written into the result only when its entry was created; a failed
				// store leaves the index untouched.
				DvrManifestEntry videoEntry = storeVideoChunk(nextIndex, vtDvrDTS, vtPacketTime, timecodes.v, videoChunkDuration, videoPacketHolder);
				if (videoEntry != null)
				{
					storedEntries.add(videoEntry);

					storedChunkInfo.index = nextIndex;
					storedChunkInfo.vDvrStartTime = vtDvrDTS;
					storedChunkInfo.vPacketTime = vtPacketTime;
					storedChunkInfo.vUtcTime = timecodes.v;

					// We need the largest start time from the stored chunks for the current time
					latestTimecode = maxStartTimecode(latestTimecode, videoEntry);
				}
			}

			if (hasAudioChunk && audioPacketHolder != null)
			{
				IMediaCodecInfo aCodecInfo = audioPacketHolder.getCodecInfo();

				if (aCodecInfo != null && aCodecInfo instanceof MediaCodecInfoAudio)
				{
					audioInfo = (MediaCodecInfoAudio)aCodecInfo;

					DvrManifestCodecEntry lastSet = this.manifest.getCodecEntryForTime(atDvrDTS);

					// if we don't have a codec set at all, then go ahead
					if (lastSet == null)
						codecChanged = true;
					else
					{
						if (lastSet instanceof DvrManifestCodecEntry)
						{
							if (!audioInfo.equals(((DvrManifestCodecEntry)lastSet).getAudioCodec()))
								codecChanged = true;
						}
					}

				}

				DvrManifestEntry audioEntry = storeAudioChunk(nextIndex, atDvrDTS, atPacketTime, timecodes.a, audioChunkDuration, audioPacketHolder);
				if (audioEntry != null)
				{
					storedEntries.add(audioEntry);

					storedChunkInfo.index = nextIndex;
					storedChunkInfo.aDvrStartTime = atDvrDTS;
					storedChunkInfo.aPacketTime = atPacketTime;
					storedChunkInfo.aUtcTime = timecodes.a;

					// We need the largest start time from the stored chunks for the current time
					latestTimecode = maxStartTimecode(latestTimecode, audioEntry);
				}
			}

			if (codecChanged)
			{
				// The codec entry starts at the earliest stored track time: video alone uses video
				// values, both tracks use the minimum of each, and audio alone uses audio values.
				long codecDvrDTS = vtDvrDTS;
				long codecPacketTimecode = vtPacketTime;
				long utcTime = timecodes.v;

				if (hasVideoChunk && hasAudioChunk)
				{
					codecDvrDTS = Math.min(atDvrDTS, vtDvrDTS);
					codecPacketTimecode = Math.min(atPacketTime, vtPacketTime);
					utcTime = Math.min(timecodes.a, timecodes.v);
				}
				else if (hasAudioChunk)
				{
					codecDvrDTS = atDvrDTS;
					codecPacketTimecode = atPacketTime;
					utcTime = timecodes.a;
				}

				entryCodecUpdate = new DvrManifestCodecEntry(this.manifest.getNextCodecIndex(), codecDvrDTS, codecPacketTimecode, utcTime, audioInfo, videoInfo);

				if (entryCodecUpdate != null)
					storedEntries.add(entryCodecUpdate);
			}

			// write data last.
			if (hasDataChunk)
			{
				// Override duration if data present.
				if (hasVideoChunk && videoChunkDuration > 0)
					dataChunkDuration = videoChunkDuration;
				else if (hasAudioChunk && audioChunkDuration > 0)
					dataChunkDuration = audioChunkDuration;

				// Data takes the video duration when positive, else the audio duration, so its
				// entry spans the same range as the media chunks; its own duration is kept only
				// when neither applies.
				DvrManifestEntry dataEntry = storeDataChunk(nextIndex, dtDvrDTS, dtPacketTime, timecodes.d, dataChunkDuration, dataPacketHolder);
				if (dataEntry != null)
				{
					storedEntries.add(dataEntry);

					storedChunkInfo.index = nextIndex;
					storedChunkInfo.dDvrStartTime = dtDvrDTS;
					storedChunkInfo.dPacketTime = dtPacketTime;
					storedChunkInfo.dUtcTime = timecodes.d;

					// We need the largest start time from the stored chunks for the current time
					latestTimecode = maxStartTimecode(latestTimecode, dataEntry);
				}
			}

			// Advances the purge controller to the latest stored start time; when nothing was
			// stored, this passes -1.
			changeCurrentTime(latestTimecode);
		}

		// Manifest entries and the reset notice go out after the lock is released.
		this.dvrManager.addManifestEntries(this.streamName, storedEntries);

		if (notifyReset)
			this.dvrManager.notifyTimeReset(this, resetDvrTime, resetPacketTime, entry);

		// Hook run after every set that passes the checks; the base version does nothing.
		stopIfMaximumRecordingReached();

		return storedChunkInfo;
	}

	/**
	 * Must be implemented by child class - default is do-nothing impl.
	 *
	 * @return void
	 */
	protected void stopIfMaximumRecordingReached()
	{
	}

	/**
	 * Chooses one reference UTC time and derives the others by packet-time offset. The reference
	 * is audio when audio exists and videoFirstTimeline is true, else video. useAmfUtcTime takes
	 * the first packet's time instead, and a delegate may replace the result. With audio as
	 * reference at UTC 1,000,000, audio packet 5000 and video packet 5040 give video UTC
	 * 1,000,040, and data at 4990 gives 999,990.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder at, DvrPacketHolder vt, DvrPacketHolder dt)
	{
		boolean hasAudioChunk = false, hasVideoChunk = false, hasDataChunk = false;
		long atUtctime = -1;
		long vtUtctime = -1;
		long atAmfUtcTime = -1;
		long vtAmfUtcTime = -1;
		long atPacketTime = 0, vtPacketTime = 0, dtPacketTime = 0;

		if (at != null)
		{
			hasAudioChunk = true;
			atPacketTime = at.getPacketTimecode();
			atUtctime = at.getUtcTimecode();
			atAmfUtcTime = getFirstPacketUtcTime(at);
		}

		if (vt != null)
		{
			hasVideoChunk = true;
			vtPacketTime = vt.getPacketTimecode();
			vtUtctime = vt.getUtcTimecode();
			vtAmfUtcTime = getFirstPacketUtcTime(vt);
		}

		if (dt != null)
		{
			hasDataChunk = true;
			dtPacketTime = dt.getPacketTimecode();
		}

		// Starts from the raw holder times with data at -1; the reference track and any present
		// derived tracks are overwritten below.
		DvrRelatedTimecodes timecodes = new DvrRelatedTimecodes(atUtctime, vtUtctime, -1);

		// default is audio.
		long utcTime = atUtctime;
		if (!hasAudioChunk || !videoFirstTimeline)
		{
			utcTime = vtUtctime;
			if(useAmfUtcTime)
				utcTime = vtAmfUtcTime;
		}
		else
		{
			// Favor audio for default reference.
			if(useAmfUtcTime)
				utcTime = atAmfUtcTime;
		}

		if(utcDelegate != null) {
			utcTime = utcDelegate.determineUtcTime(utcTime, atUtctime, atAmfUtcTime, hasAudioChunk ? DvrPacketHolder.getFirstPacket(at) : null, vtUtctime, vtAmfUtcTime, hasVideoChunk ? DvrPacketHolder.getFirstPacket(vt) : null);
		}

		// hasAudioChunk -> Favor audio for default reference.
		// ('hasAudioChunk' AND not(videoFirstTimeline)) -> reference is video.
		// So when ('hasAudioChunk' AND not(videoFirstTimeline)) is true,
		// we want to initialize vt times and ensure that audio is derived from video
		// or data.
		// Otherwise, audio is reference time and video/data time are derived from audio.
		if(hasAudioChunk && videoFirstTimeline)
		{
			timecodes.a = utcTime; // reference
			if (hasVideoChunk)
				timecodes.v = utcTime + (vtPacketTime - atPacketTime);
			if (hasDataChunk)
				timecodes.d = utcTime + (dtPacketTime - atPacketTime);
		}
		else
		{
			timecodes.v = utcTime; // reference
			if (hasAudioChunk)
				timecodes.a = utcTime + (atPacketTime - vtPacketTime);
			if (hasDataChunk)
				timecodes.d = utcTime + (dtPacketTime - vtPacketTime);
		}

		return timecodes;
	}

	/**
	 * Returns the UTC time carried by the holder's first packet, or -1 when there is none or it is
	 * not a DvrAMFPacket.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder at)
	{
		AMFPacket amfPacket = DvrPacketHolder.getFirstPacket(at);
		if(amfPacket == null || !(amfPacket instanceof DvrAMFPacket))
			return -1;

		return ((DvrAMFPacket)amfPacket).getUtcTime();
	}


	/**
	 * Prefixes the label with the context string and hands all three chunks to the debug dump.
	 */
	protected void logChunk(Level level, String label, int videoChunkDuration, DvrPacketHolder videoPacketHolder, int audioChunkDuration, DvrPacketHolder audioPacketHolder, int dataChunkDuration, DvrPacketHolder dataPacketHolder)
	{
		DvrDebugUtils.logChunk(WMSLoggerFactory.getLogger(logClass), level, String.format(JSON.endsWith("", 114 + 113), getContextStr(), label), videoChunkDuration, videoPacketHolder, audioChunkDuration, audioPacketHolder, dataChunkDuration, dataPacketHolder);
	}

	/**
	 * Stores a metadata packet at the manifest's current DVR time for channel 9, not at a mapped
	 * packet time. Returns false for a null packet, when recording is off, paused or not
	 * permitted, when that DVR time is negative, or when no chunk could be built. Otherwise the
	 * entry goes straight to the manager.
	 */
	public boolean storeOnMetadata(long timecode, long utcTime, AMFPacket packet)
	{
		if (packet == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(9 * 27, ""), JSON.endsWith("", 378 / 88), getContextStr(), timecode));
			return false;
		}

		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(80 + 64, ""), Base64.lastIndexOf(1312 / 193, ""), getContextStr(), packet.getAbsTimecode()));
			logState(Base64.lastIndexOf(9 * 23, ""));
			return false;

		}

		long packetTime = manifest.getDvrTime(9);
		if (packetTime < 0)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 31 * 31), JSON.endsWith("", 25 + 9), getContextStr(), packetTime));
			return false;

		}

		DvrChunk chunk = null;

		if (this.packetConverter != null)
			chunk = this.packetConverter.createDvrOnMetadataChunk(packetTime, timecode, packet);

		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(-46 - 4, ""), JSON.endsWith("", 63 * 39), getContextStr(), timecode));
			return false;
		}

		addOnMetadataChunk(packetTime, timecode, utcTime, chunk, packet);
		return true;
	}

	/**
	 * Builds an audio chunk through the packet converter, writes it via addChunk and copies the
	 * holder's encryptions onto the entry. Returns null, storing nothing, for a missing or empty
	 * holder or when no chunk could be built.
	 */
	protected DvrManifestEntry storeAudioChunk(int nextChunkIndex, long dvrTime, long audioPacketTimecode, long utcTime, int audioChunkDuration, DvrPacketHolder dataChunk)
	{
		DvrManifestChunkEntry entry = null;
		DvrChunk chunk = null;

		Base64.lastIndexOf(1434 / 224, "");

		if (dataChunk == null || dataChunk.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 652 / 101), Base64.lastIndexOf(-19 + 78, ""), Base64.lastIndexOf(338 / 51, ""), getContextStr(), audioChunkDuration));
			return null;
		}

		if (this.packetConverter != null)
			chunk = this.packetConverter.createDvrAudioChunk(dvrTime, nextChunkIndex, audioChunkDuration, dataChunk);

		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(37 * 13, ""), JSON.endsWith("", 2 - 40), Base64.lastIndexOf(-17 - 15, ""), getContextStr(), dvrTime, audioChunkDuration));
			return null;
		}

		entry = addChunk(dataChunk.getType(), dvrTime, audioPacketTimecode, utcTime, audioChunkDuration, nextChunkIndex, chunk);
		entry.setEncryptions(dataChunk.getEncryptions());

		return entry;
	}

	/**
	 * Same flow as storeAudioChunk, for video.
	 */
	protected DvrManifestEntry storeVideoChunk(int nextChunkIndex, long dvrTime, long vPacketTimecode, long utcTime, int videoChunkDuration, DvrPacketHolder dataChunk)
	{
		DvrManifestChunkEntry entry = null;
		DvrChunk chunk = null;

		Base64.lastIndexOf(57 - 48, "");

		if (dataChunk == null || dataChunk.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(36 - 58, ""), Base64.lastIndexOf(591 / 196, ""), Base64.lastIndexOf(31 * 31, ""), getContextStr(), videoChunkDuration));
			return null;
		}

		if (this.packetConverter != null)
			chunk = this.packetConverter.createDvrVideoChunk(dvrTime, nextChunkIndex, videoChunkDuration, dataChunk);

		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 460 / 70), Base64.lastIndexOf(16 + 117, ""), JSON.endsWith("", -41 - 54), getContextStr(), dvrTime, videoChunkDuration));
			return null;
		}

		entry = addChunk(dataChunk.getType(), dvrTime, vPacketTimecode, utcTime, videoChunkDuration, nextChunkIndex, chunk);
		entry.setEncryptions(dataChunk.getEncryptions());

		return entry;
	}

	/**
	 * Like storeAudioChunk, but also rejects a negative duration and copies no encryptions; a zero
	 * duration is accepted.
	 */
	protected DvrManifestEntry storeDataChunk(int nextChunkIndex, long dvrTime, long dPacketTimecode, long utcTime, int dChunkDuration, DvrPacketHolder dataChunk)
	{
		DvrChunk chunk = null;

		JSON.endsWith("", 8 + 95);

		if (dataChunk == null || dataChunk.getPacketCount() <= 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 848 / 197), JSON.endsWith("", 28 - 7), Base64.lastIndexOf(85 - 59, ""), getContextStr(), dChunkDuration));
			return null;
		}

		if (dChunkDuration < 0)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", -23 - 26), JSON.endsWith("", 53 * 49), JSON.endsWith("", 608 / 189), getContextStr(), dChunkDuration));
			return null;
		}

		if (this.packetConverter != null)
			chunk = this.packetConverter.createDvrDataChunk(dvrTime, nextChunkIndex, dChunkDuration, dataChunk);

		if (chunk == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", -58 - 14), JSON.endsWith("", -34 - 3), Base64.lastIndexOf(383 / 118, ""), getContextStr(), dvrTime, dChunkDuration));
			return null;
		}

		return addChunk(dataChunk.getType(), dvrTime, dPacketTimecode, utcTime, dChunkDuration, nextChunkIndex, chunk);
	}


	/**
	 * Writes a chunk and wraps it in a manifest chunk entry spanning dvrTime to dvrTime plus
	 * duration, so 60000 with 2000 gives 60000 to 62000. The entry is cached but not added to the
	 * manifest here; the caller collects it. Listeners are told before and after.
	 */
	protected DvrManifestChunkEntry addChunk(int chunkType, long dvrTime, long packetTimecode, long utcTime, int chunkDuration, int nextChunkIndex, DvrChunk chunk)
	{
		notifyPreChunkAdded(this);

		DvrChunkArtifact artifact = createChunkArtifact(chunkType, dvrTime, chunk);
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(chunkType, nextChunkIndex, dvrTime, dvrTime + chunkDuration, packetTimecode, utcTime, artifact);

		if (chunkCache != null)
			chunkCache.addToCache(entry, chunk);

		notifyPostChunkAdded(this);

		return entry;
	}

	/**
	 * Unlike addChunk, this sends the metadata entry to the manager immediately and leaves the
	 * memory cache alone; the artifact uses chunk type 0.
	 */
	protected void addOnMetadataChunk(long packetTimecode, long timecode, long utcTime, DvrChunk chunk, AMFPacket packet)
	{
		notifyPreChunkAdded(this);
		DvrChunkArtifact artifact = createChunkArtifact(0, packetTimecode, chunk);
		int nextIndex = this.manifest.getNextMetadataIndex();

		DvrManifestOnMetadataEntry entry = new DvrManifestOnMetadataEntry(nextIndex, packetTimecode, timecode, utcTime, artifact, packet.getData());

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(entry);
		dvrManager.addManifestEntries(this.streamName, entries);
		notifyPostChunkAdded(this);
	}

	/**
	 * Picks the container for this DVR time from the chunker and creates it when missing. It
	 * writes the chunk under a name built from the time, first deleting any existing file of that
	 * name so the new chunk replaces it. The size read back is stored as an int; null is returned
	 * only when the container cannot be created.
	 */
	protected DvrChunkArtifact createChunkArtifact(int chunkType, long dvrTimecode, DvrChunk chunk)
	{
		String containerName = this.chunker.determineChunkGroupIdentifier(dvrTimecode);
		if (!this.fileSystem.exists(containerName))
		{
			if (!this.fileSystem.createContainer(containerName))
			{
				String errMsg = String.format(Base64.lastIndexOf(-34 - -59, ""), Base64.lastIndexOf(63 * 39, ""), getContextStr(), containerName);
				WMSLoggerFactory.getLogger(logClass).error(errMsg);
				return null;
			}
		}

		String chunkFileName = buildChunkFileName(chunkType, dvrTimecode, chunk);

		String fullName = containerName + IDvrFileSystem.separator + chunkFileName;
		boolean bExists = this.fileSystem.exists(fullName);

		if (bExists)
		{
			boolean bDeleted = this.fileSystem.delete(fullName);
			if (!bDeleted)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(35 + 126, ""), getContextStr(), fullName));
		}

		try
		{
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), fullName, chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 278 / 82), Base64.lastIndexOf(49 * 31, ""), getContextStr(), fullName), e);
			fullName = null;
		}

		long size = this.fileSystem.getSize(fullName);

		DvrChunkArtifact artifact = new DvrChunkArtifact(containerName, chunkFileName, (int)size);
		return artifact;
	}

	// Builds the chunk file name from the DVR time split into hours, minutes, seconds and milliseconds.
	private final String buildChunkFileName(int chunkType, long dvrTimecode, DvrChunk chunk)
	{
		// Splits the DVR time into parts: 3,723,456 ms gives 1 hour, 2 minutes, 3 seconds and 456
		// ms. Taking the later remainders from the full time works because an hour is a whole
		// number of minutes and seconds.
		long msPerHour = (60 * 60 * 1000);
		long hours = dvrTimecode / msPerHour;
		long remainder = dvrTimecode % msPerHour;

		long msPerMinutes = (60 * 1000);
		long minutes = remainder / msPerMinutes;
		remainder = dvrTimecode % msPerMinutes;

		long msPerSeconds = 1000;
		long seconds = remainder / msPerSeconds;
		remainder = dvrTimecode % msPerSeconds;

		String fileNameFormat = Base64.lastIndexOf(940 / 146, "");
		// Chunk types 0, 8, 9 and 18 each select their own name format; any other type keeps the
		// default.
		switch(chunkType)
		{
		case 0:
			fileNameFormat = Base64.lastIndexOf(339 / 64, "");
			break;
		case 8:
			fileNameFormat = JSON.endsWith("", 335 / 54);
			break;
		case 9:
			fileNameFormat = Base64.lastIndexOf(87 + 63, "");
			break;
		case 18:
			fileNameFormat = Base64.lastIndexOf(9 + 82, "");
			break;
		default:
			break;

		}

		String result = String.format(fileNameFormat, hours, minutes, seconds, remainder);

		return result;
	}


	/**
	 * Retrieves the chunk of the given type (audio/ video/ data) that matches a requested timecode.
	 *
	 * @param dvrType
	 * @param time
	 * @return chunk matching the specified type and timecode.
	 */
	public DvrChunk getDvrChunkAtTime(int dvrType, long time)
	{
		DvrChunk chunk = null;
		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(436 / 72, ""), Base64.lastIndexOf(63 - -44, ""), getContextStr(), dvrType, time));
			return null;

		}

		synchronized (this)
		{
			// Exact time-key lookup; only chunk entries are loaded, and any other entry kind
			// leaves the result null.
			DvrManifestEntry chunkEntry = this.manifest.getRecordedEntryByTimeKey(dvrType, time);

			if (chunkEntry != null)
			{
				if (chunkEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry entry = (DvrManifestChunkEntry)chunkEntry;
					chunk = retrieveChunk(entry);
				}

			}

			if (this.logChunkRetrieval)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", -47 - -28), Base64.lastIndexOf(-66 - -48, ""), getContextStr(), dvrType, time, chunkEntry, chunk));
			}
		}

		return chunk;
	}

	/**
	 * Retrieves the chunk of the given type whose start time is closest to the requested time,
	 * if it lies within the threshold.
	 *
	 * @param dvrType
	 * @param time
	 * @param threshold
	 * @return
	 */
	public DvrChunk getDvrChunkNearTime(int dvrType, long time, long threshold)
	{
		DvrChunk chunk = null;
		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.endsWith("", 150 / 34), JSON.endsWith("", 77 + 83), getContextStr(), dvrType, time, threshold));
			return null;

		}

		synchronized (this)
		{
			// Uses the closest stored start time and accepts it within threshold on either side.
			// For example, time 10500 with start 10000 and threshold 1000 gives 500, so the chunk
			// at 10000 is loaded.
			long startTime = this.getClosestStartTime(dvrType, time);

			long chunkLength = Math.abs(time - startTime);

			if (chunkLength <= threshold)
			{
				DvrManifestEntry chunkEntry = this.manifest.getRecordedEntryByTimeKey(dvrType, startTime);

				if (chunkEntry != null)
				{
					if (chunkEntry instanceof DvrManifestChunkEntry)
					{
						DvrManifestChunkEntry entry = (DvrManifestChunkEntry)chunkEntry;
						chunk = retrieveChunk(entry);
					}

				}

				if (this.logChunkRetrieval)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 53 * 25), JSON.endsWith("", 1537 / 251), getContextStr(), dvrType, time, threshold, startTime, chunkEntry, chunk));
				}
			}
			else
			{
				if (this.logChunkRetrieval)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(23 - 56, ""), JSON.endsWith("", 11 * 55), getContextStr(), dvrType, time, threshold, startTime));

			}
		}

		return chunk;
	}

	/**
	 * Retrieves the chunk of the given type at the given manifest index.
	 *
	 * @param dvrType
	 * @param index
	 * @return
	 */
	public DvrChunk getDvrChunkByIndex(int dvrType, int index)
	{
		DvrChunk chunk = null;
		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.endsWith("", 126 + 1), JSON.endsWith("", 60 - 9), getContextStr(), dvrType, index));
			return null;

		}

		synchronized (this)
		{
			// Index lookup, resolved the same way as the time-based lookups.
			DvrManifestEntry chunkEntry = this.manifest.getRecordedEntryByIndex(dvrType, index);

			if (chunkEntry != null)
			{
				if (chunkEntry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry entry = (DvrManifestChunkEntry)chunkEntry;
					chunk = retrieveChunk(entry);
				}

			}

			if (this.logChunkRetrieval)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 3 * 25), Base64.lastIndexOf(103 + 105, ""), getContextStr(), dvrType, index, chunkEntry, chunk));
			}
		}

		return chunk;
	}

	/**
	 * Tries the memory cache, the subclass store, the media cache when enabled and then repeater
	 * origins, stopping at the first hit. Any hit, even one from memory, is written back to the
	 * memory cache. Returns null for a null entry or when every source fails, logging the failure
	 * when enabled.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry entry)
	{
		DvrChunk rawChunk = null;

		if (entry != null)
		{
			rawChunk = retrieveChunkFromMemoryCache(entry);

			if (this.logChunkRetrieval && rawChunk != null)
				logRetrieval(Base64.lastIndexOf(-47 - -41, ""), entry, rawChunk);

			if (rawChunk == null)
			{
				rawChunk = retrieveChunkFromDvrStore(entry);

				if (this.logChunkRetrieval && rawChunk != null)
					logRetrieval(Base64.lastIndexOf(36 + 76, ""), entry, rawChunk);
			}

			if (rawChunk == null && this.mediaCacheEnabled)
			{
				rawChunk = retrieveChunkFromMediaCache(entry);
				if (this.logChunkRetrieval && rawChunk != null)
					logRetrieval(Base64.lastIndexOf(125 + 80, ""), entry, rawChunk);
			}

			if (rawChunk == null)
			{
				rawChunk = retrieveChunkFromRepeater(entry);

				if (this.logChunkRetrieval && rawChunk != null)
					logRetrieval(Base64.lastIndexOf(216 / 63, ""), entry, rawChunk);
			}

			if (rawChunk != null)
				addChunkToMemoryCache(entry, rawChunk); // Ensure that the retrieved chunk is stored in memory cache.

			if (this.logFailedRetrievals && rawChunk == null)
				logFailedRetrieval(Base64.lastIndexOf(-19 - 3, ""), entry);
		}
		return rawChunk;
	}

	/**
	 * Null when the entry is null or no cache was created.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry entry)
	{
		// EARLY RETURN //
		if (entry == null)
			return null;

		DvrChunk result = null;
		if (chunkCache != null)
			result = chunkCache.retrieveRawChunk(entry);

		return result;
	}

	/**
	 * Adds the specified chunk to cache associated with the specified artifact.
	 *
	 * @param artifact
	 * @param chunk
	 */
	protected void addChunkToMemoryCache(DvrManifestChunkEntry artifact, DvrChunk chunk)
	{
		// Both arguments must be present; otherwise nothing is cached.
		if (artifact == null || chunk == null)
			return;

		if (this.chunkCache != null)
			this.chunkCache.addToCache(artifact, chunk);
	}


	/**
	 * Subclass hook that reads a chunk from the store's own storage; returning null lets
	 * retrieveChunk try the remaining sources.
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry);

	/**
	 * Asks each repeater origin in turn for the chunk by application, stream name, type and index
	 * through an HTTP chunk reader, returning the first that deserializes to a chunk. An origin
	 * that throws is logged and skipped, and its reader is always closed, with close errors
	 * ignored.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;

		LiveMediaStreamURL[] sourceUrls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(), streamName);

		// Bail out early if no chunk origin urls.
		if (sourceUrls == null || sourceUrls.length == 0)
		{
			// Both warnings here share repeaterWarningLogged, so at most one of them is logged per
			// store.
			if (!repeaterWarningLogged)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(34 - 17, ""), Base64.lastIndexOf(-19 - 2, ""), getContextStr()));
				repeaterWarningLogged = true;
			}

			return null;
		}

		for (LiveMediaStreamURL sourceStreamUrl : sourceUrls)
		{
			String rtmpUri = String.format(JSON.endsWith("", 13 * 13), sourceStreamUrl.getApplication(), streamName, entry.type, entry.index);
			String rtmpUrl = String.format(Base64.lastIndexOf(647 / 114, ""), sourceStreamUrl.getDomain(), sourceStreamUrl.getPort());
			String chunkOrigin = String.format(Base64.lastIndexOf(57 * 59, ""), rtmpUrl);
			HTTPDvrRawChunkReader chunkReader = new HTTPDvrRawChunkReader();
			try
			{
				chunkReader.init(chunkOrigin, rtmpUri);
				chunkReader.open();
				byte[] chunkBytes = chunkReader.read();
				chunk = deserializeChunk(chunkBytes);
				if (chunk != null)
					break;

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(25 * 33, ""), JSON.endsWith("", 62 + 52), getContextStr(), e.getMessage()));
			}
			finally
			{
				try
				{
					chunkReader.close();
				}
				catch (IOException e)
				{
				}

			}
		}

		// After every origin fails, list them once, each with part of its URL text removed.
		if ((chunk == null) && (!this.repeaterWarningLogged))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 90 + 21), JSON.endsWith("", 61 * 51), getContextStr()));

			for (LiveMediaStreamURL sourceStreamUrl : sourceUrls)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 29 * 45), Base64.lastIndexOf(13 * 23, ""), getContextStr(), sourceStreamUrl.toString().replace(JSON.endsWith("", 1076 / 197), "")));
			}

			this.repeaterWarningLogged = true;
		}

		return chunk;
	}

	/**
	 * For each origin, opens the chunk file through a random access reader of class
	 * readerClassName. The reader works on a disconnected media stream named from the origin's
	 * host, port and chunk path, and the file's bytes are read and deserialized. Origins without a
	 * reader are skipped, a missing file leaves the result null, and any exception is logged
	 * before the next origin is tried.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;

		// EARLY RETURN //
		if (!this.mediaCacheEnabled)
			return null;

		LiveMediaStreamURL[] mediaCacheUrls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(), streamName);

		// Bail out early if no chunk origin urls.
		if (mediaCacheUrls == null || mediaCacheUrls.length == 0)
		{
			if (!this.mediaCacheWarningLogged)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 179 / 51), JSON.endsWith("", 1496 / 244), getContextStr()));
				this.mediaCacheWarningLogged = true;
			}

			return null;
		}

		for (LiveMediaStreamURL sourceStreamUrl : mediaCacheUrls)
		{
			String sourceFilePath = String.format(Base64.lastIndexOf(61 - 48, ""), sourceStreamUrl.getApplication(), streamName, entry.type, entry.index);
			String rtmpUrl = String.format(Base64.lastIndexOf(8 - -2, ""), sourceStreamUrl.getDomain(), sourceStreamUrl.getPort());
			String.format(Base64.lastIndexOf(101 + 108, ""), rtmpUrl);

			try
			{
				IApplicationInstance appInstance = this.dvrManager.getApplicationInstance();

				String storageDir = appInstance.getStreamStoragePath();
				MediaStreamMap streamMap = appInstance.getStreams();
				String sourceStreamPrefix = JSON.endsWith("", 1155 / 199);
				String sourceStreamName = sourceStreamPrefix + "" + rtmpUrl + "" + sourceFilePath;
				String mediaName = null;
				String mediaExt = JSON.endsWith("", 57 * 31);
				String sEncryptionKey = "";

				// The disconnected stream is initialised with an empty property set and given the
				// composed name, so the reader factory has a stream to open the file against.
				IMediaStream sourceStream = new MediaStreamDisconnected();
				sourceStream.init(streamMap, 0, new WMSProperties());
				sourceStream.setName(sourceStreamName, mediaName, mediaExt, sEncryptionKey, 0, -1d, 1);

				IRandomAccessReader streamReader = null;

				streamReader = RandomAccessReaderFactory.createInstance(appInstance, this.readerClassName, storageDir, sourceStreamName, mediaExt, sourceStream);
				if (streamReader == null)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 113 - 20), Base64.lastIndexOf(182 / 39, ""), getContextStr(), this.readerClassName));
					continue;
				}

				if (streamReader.exists())
				{
					try
					{
						streamReader.open();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					// The buffer is sized from the reader's length cast to int, so the whole file
					// is read in one call.
					int nLength = (int)streamReader.length();
					byte[] byteBuf = new byte[nLength];
					streamReader.read(byteBuf, 0, nLength);

					try
					{
						streamReader.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					chunk = deserializeChunk(byteBuf);
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 25 * 51), JSON.endsWith("", -22 - -29), getContextStr(), e.getMessage()), e);
				chunk = null;
			}

			if (chunk != null)
				break;
		}

		// Same one-time listing as the repeater path, guarded by its own flag.
		if ((chunk == null) && (!this.mediaCacheWarningLogged))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(33 - 15, ""), Base64.lastIndexOf(-9 - 62, ""), getContextStr()));

			for (LiveMediaStreamURL sourceStreamUrl : mediaCacheUrls)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(288 / 62, ""), Base64.lastIndexOf(102 + 48, ""), getContextStr(), sourceStreamUrl.toString().replace(JSON.endsWith("", 11 + 38), "")));
			}

			this.mediaCacheWarningLogged = true;
		}

		return chunk;
	}

	/**
	 * Info line naming which source supplied the chunk.
	 */
	protected void logRetrieval(String retrievalType, DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(21 + 103, ""), Base64.lastIndexOf(9 * 57, ""), retrievalType, getContextStr(), entry.getType(), entry.getIndex(), entry, chunk));
	}


	/**
	 * Besides the failed entry, logs the first and latest recorded entries of the same type, so
	 * the requested index can be compared with what the manifest still holds.
	 */
	protected void logFailedRetrieval(String retrievalType, DvrManifestChunkEntry entry)
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 41 * 7), Base64.lastIndexOf(30 - 57, ""), retrievalType, getContextStr(), entry.getType(), entry.getIndex(), entry));

		IDvrManifest manifest = getManifest();

		if (manifest != null)
		{
			String firstEntryString = "";
			String latestEntryString = "";

			DvrManifestEntry firstEntry = manifest.getFirstEntry(entry.getType());
			if (firstEntry != null)
				firstEntryString = String.format(Base64.lastIndexOf(328 / 53, ""), firstEntry.getIndex(), firstEntry);

			DvrManifestEntry latestEntry = manifest.getLastRecordedEntry(entry.getType());
			if (latestEntry != null)
				latestEntryString = String.format(JSON.endsWith("", 63 * 41), latestEntry.getIndex(), latestEntry);

			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 27 - 30), Base64.lastIndexOf(100 + 16, ""), retrievalType, getContextStr(), firstEntryString, latestEntryString));
		}

	}


	/**
	 * Initializes the raw chunk from the binary representation.
	 *
	 * @param rawChunkBytes
	 */
	private final DvrChunk deserializeChunk(byte[] rawChunkBytes)
	{
		DvrChunk rawChunk = null;

		// Null or empty bytes give null; otherwise only the first block of the holder is used, and
		// an empty block list also gives null.
		if (rawChunkBytes != null && rawChunkBytes.length > 0)
		{
			DvrRawChunksHolder raw = new DvrRawChunksHolder();

			raw.deserialize(rawChunkBytes);
			List<DvrRawChunkBlock> rawChunks = raw.getBlockList();

			if (rawChunks.isEmpty() == false)
			{
				DvrRawChunkBlock chunkBlock = (DvrRawChunkBlock)rawChunks.get(0);
				rawChunk = chunkBlock.getChunk();
			}

		}

		return rawChunk;
	}

	/**
	 * Retrieves the DvrManifestEntry in a recorded state that matches the
	 * requested chunk index.
	 *
	 * @param index
	 * @return dvr manifest entry in a "recorded" state - wrapped by the
	 *         download state interface.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrManifestEntry entry = null;
		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.endsWith("", 51 * 33), JSON.endsWith("", 27 - 1), getContextStr(), type, index));
			return null;

		}

		// A missing entry is logged only at debug level, and the caller gets null.
		entry = manifest.getRecordedEntryByIndex(type, index);

		if (entry == null)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(-20 - 59, ""), JSON.endsWith("", 7 * 51), getContextStr(), type, index));

		return entry;
	}

	/**
	 * Retrieves the DvrManifestEntry in a recorded state that matches the
	 * requested time.
	 *
	 * @param time
	 * @return dvr manifest entry in a "recorded" state - wrapped by the
	 *         download state interface.
	 */
	public DvrManifestEntry getRecordedEntryByTime(int type, long time)
	{
		DvrManifestEntry entry = null;
		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(40 - 33, ""), JSON.endsWith("", 1021 / 227), getContextStr(), type, time));
			return null;

		}

		// Same lookup by exact time key; a miss is logged at debug level.
		entry = manifest.getRecordedEntryByTimeKey(type, time);

		if (entry == null)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(89 + 59, ""), JSON.endsWith("", 230 / 59), getContextStr(), type, time));

		return entry;
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int dvrType, long timecode, int limit)
	{
		List<DvrManifestEntry> entryList = null;
		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.endsWith("", 283 / 50), JSON.endsWith("", 605 / 145), getContextStr(), dvrType, timecode));
			return null;

		}

		// Held under the store lock, the same one storeChunks and purgeEntries use.
		synchronized (this)
		{
			entryList = this.manifest.getLiveEntriesWithLimit(dvrType, timecode, limit);
		}

		return entryList;
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int dvrType, long timecode, int limit)
	{

		List<DvrManifestEntry> entryList = null;
		if (this.manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.lastIndexOf(52 + 69, ""), Base64.lastIndexOf(58 + 98, ""), getContextStr(), dvrType, timecode));
			return null;

		}

		synchronized (this)
		{
			// Recorded-entry query under the same store lock.
			entryList = this.manifest.getRecordedEntriesWithLimit(dvrType, timecode, limit);
		}

		return entryList;
	}

	/**
	 * Resets the timecode mapper to the next DVR time from the manifest.
	 */
	protected void resetTimeMap()
	{
		// Does nothing before init has built the mapper.
		if (this.timeMapper == null)
			return;

		long nextTime = getNextDvrTimeFromManifest();

		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 31 * 63), Base64.lastIndexOf(21 - 34, ""), getContextStr(), nextTime));
		this.timeMapper.resetNextDvrTime(nextTime);
	}

	/**
	 * Delegates to the manifest, so it requires init to have created one.
	 */
	public long getClosestStartTime(int dvrType, long time)
	{
		return manifest.getClosestStartTime(dvrType, time);
	}

	/**
	 * Returns the larger of currentTime and the entry's start time; a null entry keeps
	 * currentTime.
	 */
	private final long maxStartTimecode(long currentTime, DvrManifestEntry entry)
	{
		if(entry == null)
			return currentTime;

		long entryTime = entry.getStartTimecode();
		if(entryTime > currentTime)
			return entryTime;

		return currentTime;
	}

	/**
	 * Moves the purge controller's current time forward only. With current 50000, a new value of
	 * 48000 is logged and ignored, while 52000 is set. Without a purge controller nothing happens.
	 */
	protected void changeCurrentTime(long dvrTime)
	{
		if (purgeController != null) {
			long currentTime = purgeController.getCurrentTime();

			if (dvrTime < currentTime)
			{

				String warn = String.format(Base64.lastIndexOf(72 + 55, ""), JSON.endsWith("", 908 / 134), getContextStr(), purgeController.getCurrentTime(), dvrTime);

				WMSLoggerFactory.getLogger(logClass).warn(warn);
				return;
			}

			purgeController.setCurrentDvrTime(dvrTime);
	    }
	}

	/**
	 * Removes the specified manifest entries from the manifest and dereference any underlying storage artifacts.
	 * @param entryRanges
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup entryRanges)
	{
		// EARLY RETURN //
		if (entryRanges == null || entryRanges.isEmpty())
			return;

		// Listeners hear about the purge before the lock is taken and after it is released. The
		// post notice carries the purged entries, or null when there is no manifest.
		this.notifyPreChunksPurged(this, entryRanges);

		List<DvrManifestEntry> entryList = null;
		synchronized (this)
		{
			if (this.manifest != null)
			{
				// The manifest returns the entries it removed, and the subclass then deletes their
				// stored artifacts.
				entryList = manifest.purgeEntries(entryRanges);
				removeArtifacts(entryList);
			}
		}

		this.notifyPostChunksPurged(this, entryRanges, entryList);
	}

	/**
	 * Subclass hook that deletes the stored artifacts behind purged entries.
	 */
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);


	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		// Locks the list itself, matching copyChunkListeners.
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.add(listener);
		}
	}

	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized (dvrChunkListeners)
		{
			dvrChunkListeners.remove(listener);
		}
	}

	/**
	 * Each notify method iterates over a copy, so a callback may add or remove listeners and the
	 * list lock is not held while listeners run; listeners receive this store.
	 */
	final void notifyPreChunkAdded(IDvrStreamStore owner)
	{
		List<IDvrStoreChunkListener> targetList = copyChunkListeners();

		for (IDvrStoreChunkListener listener : targetList)
		{
			listener.preChunkAdded(this);
		}
	}

	final void notifyPostChunkAdded(IDvrStreamStore owner)
	{
		List<IDvrStoreChunkListener> targetList = copyChunkListeners();

		for (IDvrStoreChunkListener listener : targetList)
		{
			listener.postChunkAdded(this);
		}
	}

	final void notifyPreChunksPurged(IDvrStreamStore owner, DvrManifestEntryRangeGroup entryRanges)
	{
		List<IDvrStoreChunkListener> targetList = copyChunkListeners();

		for (IDvrStoreChunkListener listener : targetList)
		{
			listener.preChunksPurged(this, entryRanges);
		}
	}

	final void notifyPostChunksPurged(IDvrStreamStore owner, DvrManifestEntryRangeGroup entryRanges, List<DvrManifestEntry> purgedList)
	{
		List<IDvrStoreChunkListener> targetList = copyChunkListeners();

		for (IDvrStoreChunkListener listener : targetList)
		{
			listener.postChunksPurged(this, entryRanges, purgedList);
		}
	}

	/**
	 * Copies the list under its lock; callers then iterate without holding it.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> targetList = null;
		synchronized (dvrChunkListeners)
		{
			targetList = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
		}

		return targetList;
	}

	/*
	 * GETTERS/SETTERS
	 */

	public String getStreamName()
	{
		return streamName;
	}

	public String getContextStr()
	{
		return contextString;
	}

	/**
	 * Null until init completes.
	 */
	public DvrTimeMapper getTimeMapper()
	{
		return timeMapper;
	}

	public IDvrPurgeController getPurgeController() {
		return purgeController;
	}

	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}

	public void setDvrStorageWindowSeconds(int windowSeconds)
	{
		this.dvrWindowSeconds = windowSeconds;
	}

	public IDvrChunker getChunker()
	{
		return chunker;
	}

	public IDvrFileSystem getFileSystem()
	{
		return fileSystem;
	}


	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return dvrManager.getApplicationInstance();
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public IDvrStreamManager getDvrManager() {
		return dvrManager;
	}

	/**
	 * Adds entries straight to the manifest, which must already exist.
	 */
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		this.manifest.addToManifest(entries);
	}

	public String getCupertinoMediaName()
	{
		return this.cupertinoMediaName;
	}

	public String getSmoothRandomString()
	{
		return this.smoothRandomString;
	}

	public String getSanJoseRandomString()
	{
		return this.sanJoseRandomString;
	}

	/**
	 * Logs the method name with all five state flags only when state-change logging is on.
	 */
	private final void logState(String methodName)
	{
		if (logStateChanges) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 91 - 39), getContextStr(), methodName, this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay));
		}
	}

	@Override
	public String toString()
	{
		// Includes the full property set, so the text can be long.
		return String.format(JSON.endsWith("", 54 - 14), Base64.lastIndexOf(355 / 115, ""), this.streamName, this.isManifestLoaded, this.canPlay, this.canRecord, this.hasEncryption, this.isRecording, this.isRecordingPaused, this.properties);
	}
}
