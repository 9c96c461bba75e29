/*
 * Manages the recorded, versioned stores behind one live stream, on top of the live packetizer
 * base class. init merges properties from the app instance, packetizer definition and store
 * definition, then sets up encryption and checks or creates the storage file system. Stores are
 * kept in a version-keyed map, with one optional recording store and one default streaming store.
 * Recording calls and incoming chunks go to the recording store, and every state change is fanned
 * out to copied listener lists. The repeater calls update stores and queue sequenced
 * DvrRepeaterHolder items under `lock` for later pulls. The `this` monitor guards the store map
 * and recording state, `lock` guards the repeater queue and store resets, and `encLock` guards the
 * encryption info.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Subclasses only have to supply constructStreamStore. Media does not arrive through handlePacket
 * here; it comes through storeChunks and storeOnMetadata, and repeater data through the manifest
 * and state methods further down.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private static final Class<DvrStreamManagerBase> logClass = DvrStreamManagerBase.class;

	/**
	 * Both flags are read again from properties at the end of initProperties. debugMethods always
	 * falls back to false there, while debugRepeater keeps its current value as the default.
	 */
	protected boolean debugMethods = false;
	protected boolean debugRepeater = false;

	/**
	 * These are static, so one switch covers every manager in the process. They gate only the
	 * logging in the notify methods.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;

	/**
	 * recordingStore is only set when isRecorder is true, because setRecordingStreamStore refuses
	 * otherwise. streamingStore is the store reported to new repeater clients by
	 * getInitialRepeaterItems.
	 */
	protected IDvrStreamStore recordingStore = null;
	protected IDvrStreamStore streamingStore = null;
	
	// streams are stored by version
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();

	/**
	 * Each list is guarded by its own monitor. Notifications iterate over a copy, so a listener
	 * may add or remove listeners while it is being called.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
	
	/**
	 * These initial values are always overwritten in init: first from the application DVR context,
	 * and then by a property if one is set.
	 */
	protected String dvrStorageDirectory = JSON.endsWith("", -17 - -42);
	protected String archiveStrategy = JSON.endsWith("", 10 - 9);
	protected int dvrWindowSeconds = 0;

	/**
	 * Floor for the minimum available chunks; initProperties raises any configured value below 3
	 * back to 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;

	/**
	 * Each class-name field is replaced in initProperties with its property value, or with an
	 * empty string when the property is absent. dvrFileSystemClass goes to DvrFileSystemFactory in
	 * initStorage and deleteArchivedStore.
	 */
	protected String chunkReaderClass = Base64.lastIndexOf(81 + 57, "");
	protected String chunkWriterClass = Base64.lastIndexOf(55 * 23, "");
	protected String dvrFileSystemClass = JSON.endsWith("", -1 - 46);
	protected String manifestPersisterClass = JSON.endsWith("", 73 + 105);
	protected String manifestWriterClass = Base64.lastIndexOf(382 / 110, "");
	protected String manifestReaderClass = JSON.endsWith("", 41 * 61);
	protected String chunkMemoryCacheClass = Base64.lastIndexOf(89 - 61, "");
	protected String dvrRecordingsLoaderClass = Base64.lastIndexOf(-17 + 118, "");
	
	/**
	 * startRecording uses this to reuse an existing store and to prune old ones. Setting it to
	 * null through setStreamVersionHandler turns off removeStoresOnRecord.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	protected int nextVersion = 0;
	/**
	 * Separate from the `this` monitor. It serializes the repeater queue and
	 * recordingStore.reset() against one another.
	 */
	protected Object lock = new Object();
	/**
	 * Queue of repeater messages. Each message carries a sequence id from getNextRepeaterSequence
	 * and a chunk index; -1 is used when the message has no chunk position.
	 */
	private DvrRepeaterItemsHolder repeaterItemsHolder = new DvrRepeaterItemsHolder();
	
	/**
	 * Derived once in init from whether the app instance's recorder list is non-empty. Every
	 * recording operation checks it first.
	 */
	protected boolean isRecorder;

	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;
	
	protected String storeItemName;
	/**
	 * Stays false unless a store definition was found and its file system exists or could be
	 * created. loadArchivedStore refuses to load anything while this is false.
	 */
	protected boolean hasStorage;
	
	/**
	 * Passed to DvrManifestReader in loadArchivedStore; a property can override it.
	 */
	private boolean verifyArtifactExistenceOnLoad = true;

	// support for encryption
	protected Object encLock = new Object();

	/**
	 * storeChunks increments this before it rotates keys, so the first chunk stored gets id 1.
	 */
	protected int nextChunkId = 0;
	
	protected String dvrEncryptionRepeaterSharedSecret = null;
	/**
	 * rotateCupertinoEncryptionKeys only swaps this reference when the new info differs. Chunks
	 * with unchanged keys therefore share one instance.
	 */
	protected CupertinoEncInfo cupertinoEncInfo = null; // this holds the reference encInfo which will only be replaced if the data changes
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Default delegate. initProperties swaps it for a factory-built one only when a delegate class
	 * property is non-empty.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionInfoDelegate = new DvrBaseEncryptionInfoDelegate();
	// end support for encryption
	
	public DvrStreamManagerBase()
	{
		// Both values are in milliseconds and are used by checkTimeout: 300000 without updates,
		// and 60000 before the first update.
		streamTimeout = 5 * 60000;  // 5 minutes
		streamStartupTimeout = 1 * 60000; // 1 minute
	}
	
	/**
	 * Order matters here. The DVR properties are copied before super.init so the base packetizer
	 * already sees them. initProperties must run before initEncryption and initStorage, because
	 * both read fields it sets, such as cupertinoEncryptionAPIBased and dvrFileSystemClass.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(88 - 66, ""), JSON.endsWith("", 13 * 25), getContextStr(), streamName, packetizerName, appInstance, packItem));

		properties.putAll(appInstance.getDvrProperties());

		super.init(streamName, packetizerName, appInstance, packItem);

		IVHost vhost = appInstance.getVHost();
		DvrApplicationContext appCtx = appInstance.getDvrApplicationContext();

		// start with environment variables
		Map<String, String> environmentVariables = buildEnvironmentVariables();

		// directory that all dvr storage will be under
		String baseDir = appCtx.getStorageDir();
		// The storage directory defaults to the application context's directory, and a property
		// can override it. Placeholders are then expanded with the four vhost and application
		// values from buildEnvironmentVariables.
		this.dvrStorageDirectory = properties.getPropertyStr(Base64.lastIndexOf(21 - 39, ""), baseDir);
		this.dvrStorageDirectory = SystemUtils.expandEnvironmentVariables(this.dvrStorageDirectory, environmentVariables);

		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 24 + 77), Base64.lastIndexOf(907 / 230, ""), getContextStr(), dvrStorageDirectory));
		
		// The store name comes from the application DVR context. When it names no defined store,
		// only a warning is logged and dvrStoreItem stays null, which later makes initStorage
		// report no storage.
		this.storeItemName = appCtx.getStoreName();
		if (!StringUtils.isEmpty(storeItemName))
		{
			DvrStoreList storeList = vhost.getDvrStoreList();
			if (storeItemName != null)
			{
				dvrStoreItem = storeList.getDvrStoreDef(storeItemName);
				if (dvrStoreItem == null)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 686 / 105), Base64.lastIndexOf(13 * 63, ""), getContextStr(), storeItemName));
			}
		}
		
		// An empty or null recorder list makes this manager playback-only: startRecording,
		// stopRecording, pauseRecording and resumeRecording all return null.
		this.isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());		
		
		// if a type was specified then use that
		this.archiveStrategy = appCtx.getArchiveStrategy();
		// Same pattern as the storage directory: the context value becomes the default for the
		// property lookup. For example, a context window of 60 with no window property leaves
		// dvrWindowSeconds at 60.
		this.archiveStrategy = properties.getPropertyStr(Base64.lastIndexOf(55 * 9, ""), archiveStrategy);
		this.dvrWindowSeconds = appCtx.getWindowDuration();
		this.dvrWindowSeconds = properties.getPropertyInt(JSON.endsWith("", 13 * 5), dvrWindowSeconds);

		// get the pack item definition for this stream
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		
		// initProperties merges the packetizer and store properties, so it needs packItem and
		// dvrStoreItem, which are resolved just above.
		initProperties();
		
		initEncryption();

		initStorage();

		// Hands the repeater queue the logging context and the debugRepeater value read in
		// initProperties.
		if (repeaterItemsHolder != null)
		{
			repeaterItemsHolder.setLoggingContext(getContextStr());
			repeaterItemsHolder.setDebug(debugRepeater);
		}
	}

	/**
	 * Any existing storage will be used; on a recorder new storage will be created as needed. 
	 */
	protected void initStorage()
	{
		// Reset first, so a repeated call starts from "no storage" and only a positive check can
		// set the flag.
		hasStorage = false;
		
		if (dvrStoreItem == null)
			hasStorage = false;
		else
		{
			// NOTE: The appinstance identifies the namespace for the storage for all streams in the app instance;
			String appInstanceId = appInstance.getContextStr();
			String volumeId = this.dvrStorageDirectory;

			// The volume is the storage directory and the namespace is the app instance context
			// string, so all streams of one app instance share one file system root.
			IDvrFileSystem dfs = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, volumeId, appInstanceId);
			if (isRecorder)
			{
				// on the recorder we must create the fs if it doesn't already exist
				synchronized(appInstance)
				{
					// The existence check and the create step run under the app instance monitor.
					// Two recorders in the same instance therefore cannot both try to create the
					// file system.
					if (dfs.doesFileSystemExist())
						this.hasStorage = true;
					else
					{
						// The create result becomes hasStorage directly; a failure only logs a
						// warning with the base path, and init carries on.
						this.hasStorage = dfs.createFileSystem();
						if (!hasStorage)
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(53 - 41, ""), Base64.lastIndexOf(55 * 13, ""), getContextStr(), dfs.getBasePath()));
					}
				}
			}
			else
			{
				// otherwise the fs is not created here, only checked for
				this.hasStorage = dfs.doesFileSystemExist();
				// Non-recorders never create storage. Without an existing file system they run
				// with hasStorage false and only log.
				if (!hasStorage)
				{
					Level logLevel = isRecorder ? Level.ERROR : Level.WARN;
					WMSLoggerFactory.getLogger(logClass).log(logLevel, String.format(JSON.endsWith("", 12 + 124), JSON.endsWith("", 47 * 9), getContextStr(), dfs.getBasePath(), dvrStoreItem.getName()));
				}
			}
		}

		// Logged on every path, summarising store name, recorder flag and storage result.
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(36 - -34, ""), Base64.lastIndexOf(91 - 71, ""), getContextStr(), storeItemName, isRecorder, hasStorage));
	}

	/**
	 * Merge the packetizer, store and application properties and read the settings from them. 
	 */
	protected void initProperties()
	{
		// putAll runs in the order packetizer, then store, then app instance DVR properties, and
		// later keys overwrite earlier ones. If the packetizer sets a key to 10 and the app
		// instance sets it to 20, the result is 20.
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		// add the properties from the pack item definition
		if (packItem != null)
			properties.putAll(packItem.getProperties());

		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());
		
		properties.putAll(appInstance.getDvrProperties());

		logger.info(String.format(Base64.lastIndexOf(582 / 102, ""), JSON.endsWith("", 85 + 26), getContextStr(), properties));

		// Example: a configured value of 1 logs a warning and becomes 3; a value of 5 is kept as
		// 5.
		this.dvrMinimumAvailableChunks = properties.getPropertyInt(JSON.endsWith("", 577 / 105), 3);
		if (this.dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(JSON.endsWith("", 9 * 63), Base64.lastIndexOf(2 + 66, ""), getContextStr(), this.dvrMinimumAvailableChunks, 3));
			this.dvrMinimumAvailableChunks = 3;
		}
		
		// An empty property value keeps the default DvrBaseEncryptionInfoDelegate created in the
		// field initializer.
		String encryptionDelegateClass = properties.getPropertyStr(Base64.lastIndexOf(31 + 4, ""), "");
		if (!StringUtils.isEmpty(encryptionDelegateClass))
			encryptionInfoDelegate = DvrEncryptionInfoDelegateFactory.createInstance(encryptionDelegateClass);
		
		// The current field values act as defaults, so these three keep their null or false start
		// values unless a property is set.
		this.dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(Base64.lastIndexOf(5 * 49, ""), this.dvrEncryptionRepeaterSharedSecret);
		this.cupertinoEncryptionBaseURL = properties.getPropertyStr(JSON.endsWith("", 59 * 55), this.cupertinoEncryptionBaseURL);
		this.cupertinoEncryptionAPIBased = properties.getPropertyBoolean(JSON.endsWith("", 1530 / 230), this.cupertinoEncryptionAPIBased);		
		// These default to an empty string rather than to the field's initial value, so an absent
		// property always yields an empty class name.
		this.chunkReaderClass = properties.getPropertyStr(JSON.endsWith("", 27 * 9), "");
		this.chunkWriterClass = properties.getPropertyStr(Base64.lastIndexOf(1 + 39, ""), "");
		this.dvrFileSystemClass = properties.getPropertyStr(Base64.lastIndexOf(51 * 25, ""), "");
		this.manifestPersisterClass = properties.getPropertyStr(JSON.endsWith("", 47 * 47), "");
		this.manifestWriterClass = properties.getPropertyStr(JSON.endsWith("", 655 / 99), "");
		this.manifestReaderClass = properties.getPropertyStr(Base64.lastIndexOf(1237 / 228, ""), "");
		this.chunkMemoryCacheClass = properties.getPropertyStr(Base64.lastIndexOf(933 / 168, ""), "");
		this.dvrRecordingsLoaderClass = properties.getPropertyStr(Base64.lastIndexOf(52 - 43, ""), "");

		// Defaults to the current field value, which starts as true.
		this.verifyArtifactExistenceOnLoad = properties.getPropertyBoolean(JSON.endsWith("", 1489 / 215), this.verifyArtifactExistenceOnLoad);
		
		debugMethods = properties.getPropertyBoolean(Base64.lastIndexOf(45 * 21, ""), false);
		debugRepeater = properties.getPropertyBoolean(JSON.endsWith("", 47 + 15), debugRepeater);
	}
	
	/**
	 * Builds the placeholder map used to expand dvrStorageDirectory. It holds four entries: the
	 * vhost name, the vhost home path, the application name and the app instance name.
	 */
	private final Map<String, String> buildEnvironmentVariables()
	{
		IVHost vhost = appInstance.getVHost();

		Map<String, String> environmentVariables = new HashMap<String, String>();
		environmentVariables.put(JSON.endsWith("", 17 + 65), vhost.getName());
		environmentVariables.put(JSON.endsWith("", 9 * 47), vhost.getHomePath());
		environmentVariables.put(JSON.endsWith("", 73 + 84), appInstance.getApplication().getName());
		environmentVariables.put(Base64.lastIndexOf(89 + 52, ""), appInstance.getName());
		
		return environmentVariables;
	}
	
	public String getStreamBaseName()
	{
		return streamName;
	}

	public String getPacketizerName()
	{
		return packetizerName;
	}

	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}
	
	/**
	 * A non-recorder only logs a warning, and its recordingStore keeps whatever it held, which is
	 * always null because this is the only setter.
	 */
	public void setRecordingStreamStore(IDvrStreamStore store)
	{
		if (this.isRecorder)
			this.recordingStore = store;
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 773 / 126), Base64.lastIndexOf(47 * 25, ""), getContextStr()));
			
	}
	
	/**
	 * A null argument clears the default. removeStreamStore does this when the removed store was
	 * the default, and getInitialRepeaterItems then warns until a new default is set.
	 */
	public void setDefaultStreamingStore(IDvrStreamStore store)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 833 / 246), Base64.lastIndexOf(1223 / 186, ""), getContextStr(), store));
		
		this.streamingStore = store;
	}

	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(55 - 60, ""), JSON.endsWith("", 20 - 41), getContextStr(), streamingStore));
		
		return streamingStore;
	}
	
	
	/**
	 * Synchronized to avoid concurrent modification
	 */
	protected void addStreamStore(IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return;	
		
		String streamName = streamStore.getStreamName();
		
		// never have more than one stream for a given version
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 1367 / 235), Base64.lastIndexOf(93 + 29, ""), getContextStr(), version, streamName));
			return;
		}
		
		// ensure that the stream doesn't already exist
		if (streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(77 + 123, ""), Base64.lastIndexOf(52 - 56, ""), getContextStr(), streamName));
			return;
		}
		
		synchronized(streams)
		{
			streams.put(version, streamStore);
		}
	}

	/**
	 * Synchronized to avoid concurrent modification
	 */
	protected void removeStreamStore(IDvrStreamStore streamStore)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 18 + 14), JSON.endsWith("", -15 - 37), getContextStr(), streamStore));
		
		if (streamStore == null)
			return;
		
		String streamName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		synchronized(this)
		{
			if (streams.containsKey(version))
				streams.remove(version);
			else
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", -26 - -7), Base64.lastIndexOf(-63 - -26, ""), getContextStr(), streamName));
			
			// clear the recording store if it is the removed one
			boolean isRecordingStore = ((getRecordingStreamStore() != null) && streamName.equals(getRecordingStreamStore().getStreamName()));
			if (isRecordingStore)
				setRecordingStreamStore(null);
			
			// check the current default stream and null it out if needed
			boolean isStreamingStore = ((getDefaultStreamingStore() != null) && streamName.equals(getDefaultStreamingStore().getStreamName()));
			if (isStreamingStore)
			{
				setDefaultStreamingStore(null);
			}
		}
	}
	
	/**
	 * Returns a copy, so callers can iterate while stores are added or removed, for example in
	 * shutdown, where shutdownStore removes entries.
	 */
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		// use a new array in case the one managed by this class mutates
		return new ArrayList<IDvrStreamStore>(streams.values());
	}

	/**
	 * TreeMap keys are sorted, so lastKey is the highest version. For example, versions {0, 2, 5}
	 * give the store for 5.
	 */
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		if (this.streams == null || streams.isEmpty())
			return null;

		return streams.get(streams.lastKey());	
	}

	/**
	 * The -1 for an empty map makes generateNewStreamName produce version 0 for the first
	 * recording.
	 */
	public synchronized int getHighestVersion()
	{
		if (this.streams == null || streams.isEmpty())
			return -1;
		
		return streams.lastKey();
	}
	
	/**
	 * Locate a stream store by the version parsed from the versioned stream name
	 */
	public IDvrStreamStore getStreamStore(String streamName)
	{
		if (streamName == null)
			return null;
		
		synchronized(this)
		{
			touch();
			if (streams == null)
				return null;

			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			return streams.get(version);
		}
	}

	/**
	 * Picks the store in this order: the current recording store, then one the version handler
	 * chooses to reuse, then a new store with the next version. Once its startRecording succeeds,
	 * the store becomes both the recording and the default streaming store. Every other store is
	 * then offered to the version handler for deletion. The listener notification runs after the
	 * monitor is released.
	 */
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 567 / 139), JSON.endsWith("", 24 + 5), getContextStr(), this));

		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(57 + 102, ""), Base64.lastIndexOf(-34 - -52, ""), getContextStr()));
			return null;
		}
		
		if (isRecording())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(-30 - -6, ""), Base64.lastIndexOf(-14 - -31, ""), getContextStr()));
			return null;
		}
		
		IDvrStreamStore recordingStore = null;
		
		synchronized (this)
		{
			recordingStore = getRecordingStreamStore();
			if (recordingStore == null)
				recordingStore = getStreamVersionHandler().determineExistingStoreForRecording(this, this.streamName);
			
			// identify the next version of the stream
			if (recordingStore == null)
			{
				String versionedStreamName = generateNewStreamName();
				recordingStore = createStreamStore(versionedStreamName);
				if (recordingStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(14 - -62, ""), JSON.endsWith("", 430 / 108), getContextStr(), versionedStreamName));
					return null;
				}
			}
			
			// When the store refuses to start, the method returns null. A store created above
			// stays registered in the map in that case.
			if (!recordingStore.startRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(8 - -61, ""), JSON.endsWith("", -54 - 38), getContextStr(), recordingStore.getStreamName()));
				return null;
			}
			
			setRecordingStreamStore(recordingStore);
			setDefaultStreamingStore(recordingStore);

			// indicate if the store has encryption or not
			recordingStore.setHasEncryption(hasEncryption());

			if (streamVersionHandler != null)
			{
				// Works on a copy without the new recording store, so the active store can never
				// be deleted. deleteArchivedStore re-enters the `this` monitor through
				// removeStreamStore, which Java allows on the same thread.
				List<IDvrStreamStore> allStores = getStreamStores();

				// This will prevent the store being recorded from being considered
				allStores.remove(recordingStore);

				removeStoresOnRecord(allStores);
			}
		}
		
		notifyRecordingStarted(recordingStore);
		
		return recordingStore;
	}

	/**
	 * Deletes the given stores that the stream version handler determines should be removed. 
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> allStores)
	{
		if (streamVersionHandler == null)
			return;
		
		for (IDvrStreamStore store : allStores)
		{
			String streamName = store.getStreamName();
			
			if (streamVersionHandler.shouldDeleteArchivedStream(this, store))
				deleteArchivedStore(streamName);
		}
	}
	
	/**
	 * Example: with versions {0, 2} the new name uses version 3. With no stores it uses 0. The gap
	 * at 1 is never filled.
	 */
	private final String generateNewStreamName()
	{
		int highestVersion = getHighestVersion();
		
		// generate this newly minted version of the name
		String versionedStreamName = String.format(Base64.lastIndexOf(-16 - -11, ""), streamName, highestVersion + 1);
		
		return versionedStreamName;
	}
	
	/**
	 * Only the recording store is cleared. The default streaming store keeps pointing at the
	 * stopped store, so playback and repeater snapshots still see it.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-48 - -51, ""), Base64.lastIndexOf(906 / 152, ""), getContextStr(), this));

		IDvrStreamStore recordingStore = null;
		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(66 + 115, ""), Base64.lastIndexOf(21 * 33, ""), getContextStr()));
			return null;
		}

		synchronized (this)
		{
			recordingStore = getRecordingStreamStore();
			if (recordingStore == null)
				return null;
			
			// Returns null without notifying when the store exists but is not recording, so a
			// second stop is a logged no-op.
			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(100 - 46, ""), Base64.lastIndexOf(1 - -27, ""), getContextStr()));
				return null;
			}
			
			if (!recordingStore.stopRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(39 * 23, ""), Base64.lastIndexOf(8 - 30, ""), getContextStr(), recordingStore.getStreamName()));
				return null;
			}

			setRecordingStreamStore(null);
		}
		
		notifyRecordingStopped(recordingStore);
		
		return recordingStore;
	}
	
	
	/**
	 * The store stays set as the recording store. While it reports paused, storeChunks and
	 * storeOnMetadata return early without auto-starting.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(1580 / 241, ""), JSON.endsWith("", 83 + 105), getContextStr(), this));

		IDvrStreamStore recordingStore = null;
		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(197 / 52, ""), JSON.endsWith("", 32 - 57), getContextStr()));
			return null;
		}
		
		synchronized (this)
		{
			recordingStore = getRecordingStreamStore();
			if (recordingStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 1406 / 246), Base64.lastIndexOf(62 - -57, ""), getContextStr()));
				return null;
			}
			
			if (!recordingStore.pauseRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 51 * 55), JSON.endsWith("", 39 * 39), getContextStr(), recordingStore.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingPaused(recordingStore);
		
		return recordingStore;
	}

	/**
	 * Mirrors pauseRecording. Listeners are only told when the store accepts the resume.
	 */
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(86 + 100, ""), JSON.endsWith("", 101 + 97), getContextStr(), this));

		if (!this.isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 1294 / 243), JSON.endsWith("", 40 - 23), getContextStr()));
			return null;
		}
		
		IDvrStreamStore recordingStore = null;

		synchronized (this)
		{
			recordingStore = getRecordingStreamStore();
			if (recordingStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 1 + 117), JSON.endsWith("", 794 / 116), getContextStr()));
				return null;
			}
			
			if (!recordingStore.resumeRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(83 + 113, ""), Base64.lastIndexOf(-34 - -13, ""), getContextStr(), recordingStore.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingResumed(recordingStore);
		
		return recordingStore;
	}

	
	/**
	 * The canRecord, canPlay and encryption flags come from the passed holder. The entries come
	 * from the manifest that DvrManifestReader reads off the new store's file system. If that read
	 * fails, the store still stays registered and flagged, but with an empty manifest. Listeners
	 * hear about it only when a store was created.
	 */
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder manifestHolder)
	{
		IDvrStreamStore loadedStore = null;

		if (!this.hasStorage)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(487 / 102, ""), JSON.endsWith("", 30 - -30), getContextStr()));
			return loadedStore;
		}
		
		boolean canRecord = manifestHolder.getPropertyBoolean(JSON.endsWith("", 26 - 39), false);
		boolean canPlay = manifestHolder.getPropertyBoolean(Base64.lastIndexOf(-31 - 52, ""), false);
		boolean hasEncryption = manifestHolder.getPropertyBoolean(JSON.endsWith("", 25 - 19), false);
		
		synchronized(this)
		{
			loadedStore = createStreamStore(streamName);
			if (loadedStore == null)
				return loadedStore;
			
			// get the newly created manifest and replace its contents with that of the loaded manifest
			IDvrManifest dvrManifest = loadedStore.getManifest();
			// Refresh is turned off while the loaded entries are imported and turned back on at
			// the end, for DvrManifestBase manifests only.
			if (dvrManifest instanceof DvrManifestBase)
				((DvrManifestBase)dvrManifest).disableManifestRefresh(true);
			
			IDvrFileSystem fileSystem = loadedStore.getFileSystem();
			DvrManifestReader manifestReader = new DvrManifestReader(fileSystem, appInstance);
			manifestReader.setVerifyArtifactExistenceOnLoad(this.verifyArtifactExistenceOnLoad);

			boolean didLoad = manifestReader.loadManifestFromFileSystem();
			if (didLoad)
			{
				IDvrManifest loadedManifest = manifestReader.getManifest();
				DvrManifestHolder loadedManifestHolder = manifestReader.getMainManifestInfo();

				// import all the entries into this store
				dvrManifest.importManifest(loadedManifest, false);
				
				// the chunk group duration may be different
				int chunkGroupDuration = loadedManifestHolder.getPropertyInt(JSON.endsWith("", 99 - 90), 0);
				if (chunkGroupDuration > 0)
					loadedStore.getChunker().setChunkGroupDuration(chunkGroupDuration);
			}
			
			
			loadedStore.setCanRecord(canRecord);
			loadedStore.setCanPlay(canPlay);
			loadedStore.setHasEncryption(hasEncryption);

			if (dvrManifest != null && dvrManifest instanceof DvrManifestBase)
				((DvrManifestBase)dvrManifest).disableManifestRefresh(false);
		}
		
		if (loadedStore != null)
			notifyDvrStreamStoreLoaded(loadedStore);
		
		return loadedStore;
	}
	
	/**
	 * The in-memory store is removed first. The folder is then renamed out of the way and deleted
	 * on the vhost handler thread pool, so this call does not wait for the files. Any exception in
	 * the file part is logged and swallowed; by then the store is already gone from the map.
	 */
	public void deleteArchivedStore(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 6 + 46), JSON.endsWith("", 34 + 35), getContextStr(), streamName));
		
		// remove the store
		IDvrStreamStore store = getStreamStore(streamName);
		
		if (store != null)
			removeStreamStore(store);

		// Delete the stored data
		try
		{
			String appInstanceId = appInstance.getContextStr();
			IDvrFileSystem dfs = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), appInstanceId);
			
			// move the directory out of the way first, then delete it in the background
			String newName = determineUniqueDeleteFolderName(dfs, streamName);

			// keep the original name if nothing can be renamed
			if (dfs.rename(streamName, newName))
			{
				// will not wait for the file removal to complete
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 45 - 23), Base64.lastIndexOf(-52 - -38, ""), getContextStr(), streamName, newName));
			} else
			{
				// When the rename fails, the deleter works on the original folder name instead.
				newName = streamName;
			}
			
			// The deleting file system is rooted at the app instance namespace plus the separator
			// plus the chosen folder name, so the worker only sees the folder that is being
			// removed.
			IDvrFileSystem deleteFs = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), appInstanceId + IDvrFileSystem.separator + newName);
			
			// give the worker the file system at the new path
			DeleteArchivedStreamStoreRunnable deleter = new DeleteArchivedStreamStoreRunnable(this, store, deleteFs);
					
			// store may be null here when no in-memory store matched; the folder is still queued
			// for deletion.
			appInstance.getVHost().getHandlerThreadPool().execute(deleter);
		} catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(36 - 50, ""), Base64.lastIndexOf(60 - 48, ""), getContextStr()));
		}
	}

	/**
	 * First tries the original name with a fixed suffix. If that is taken, it appends a counter
	 * from 0 upward before a second suffix. Example: when the first candidate and the counter-0
	 * candidate both exist, the counter-1 name is returned.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem dfs, String originalFolderName)
	{
		String deleteName = originalFolderName + Base64.lastIndexOf(342 / 88, "");
		if (!dfs.exists(deleteName))
			return deleteName;
		
		int num = 0;
		while(true)
		{
			deleteName = originalFolderName + "" + num + Base64.lastIndexOf(19 * 55, "");
			if (!dfs.exists(deleteName))
				return deleteName;
			num++;
		}
	}
	

	/**
	 * Adds optional logging, then defers to the base packetizer's reset.
	 */
	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 18 + 91), Base64.lastIndexOf(57 * 5, ""), getContextStr(), stream));

		super.resetStream(stream);
	}
	
	/**
	 * The base class's reset hook leads to the no-argument resetStream, which resets the DVR
	 * recording store.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(11 - -50, "") + getContextStr() + "");

		resetStream();
	}

	/**
	 * Resets the current recording store, if any, and notifies the recording listeners.
	 */
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 23 - 29), JSON.endsWith("", 25 * 19), getContextStr()));
		
		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if (recordingStore != null)
		{
			synchronized(lock)
			{
				recordingStore.reset();
			}
		}
		
		notifyRecordingReset(recordingStore);
	}

	public boolean canRecord()
	{
		return this.isRecorder;
	}

	
	/**
	 * False for non-recorders and when no recording store is set; otherwise the store's own state
	 * decides. isRecordingPaused below follows the same rules.
	 */
	public boolean isRecording()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null)
			return false;
		return store.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore store = getRecordingStreamStore();
		if (store == null)
			return false;
		return store.isRecordingPaused();
	}

	
	/**
	 * Construction and registration happen under `this`. The create notification, store.init() and
	 * the init notification run after the monitor is released, in that order, so listeners see the
	 * store before and after its init. An exception from constructStreamStore is logged and the
	 * method returns null.
	 */
	protected IDvrStreamStore createStreamStore(String streamName)
	{
		IDvrStreamStore streamStore = null;
		
		synchronized(this)
		{
			try
			{
				streamStore = constructStreamStore(streamName);
			} catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 53 * 53), Base64.lastIndexOf(35 * 57, ""), getContextStr(), this.streamName, ex.toString()));
			}
			
			if (streamStore != null)
				addStreamStore(streamStore);
		}
		
		if (streamStore != null)
		{
			notifyDvrStreamStoreCreate(streamStore);
			streamStore.init();
			notifyDvrStreamStoreInit(streamStore);
			
			if (debugMethods)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", -61 - 51), Base64.lastIndexOf(7 - 54, ""), getContextStr(), streamStore));
		}
		return streamStore;
	}
	
	
	/**
	 * Subclasses build the concrete store for a versioned stream name. This method does not
	 * register it; createStreamStore does that.
	 */
	protected abstract IDvrStreamStore constructStreamStore(String streamName);

	/**
	 * The base packetizer shuts down first. The recording store is shut down before the rest. The
	 * loop runs over the copy from getStreamStores, so it can skip the recording store by identity
	 * while each shutdownStore removes entries from the map.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", -37 - -29), Base64.lastIndexOf(3 * 59, ""), getContextStr()));
		
		super.shutdown();
		
		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if (recordingStore != null)
			shutdownStore(recordingStore);
			
		List<IDvrStreamStore> allStores = getStreamStores();
		if (!allStores.isEmpty())
		{
			for (IDvrStreamStore store: allStores)
			{
				if (store != recordingStore)
					shutdownStore(store);					
			}
		}
	}
	
	/**
	 * Repeaters and repeater edges never time out here. Otherwise there are two windows. Before
	 * any stream update, the first call records a start time, and a later call more than 60000 ms
	 * after it times out; for example, a start at 1000 and a call at 61001 trigger it. After
	 * updates begin, a gap of more than 300000 ms since the last update triggers it.
	 */
	@Override
	protected void checkTimeout(long timeNow)
	{
		// repeaters and repeater edges do not time out here
		if (isRepeater)
			return;
		
		if (this.isRepeaterEdge)
			return;
		
			
		boolean doTimeout = false;
		synchronized (this.timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				// the first call to checkTimeout records the start time
				if (this.lastStreamStartTime == -1)
				{
					this.lastStreamStartTime = timeNow;
				}
				else if (timeNow - this.lastStreamStartTime > streamStartupTimeout)
				{
					doTimeout = true;
				}
			}
			else if (timeNow - lastStreamUpdate > streamTimeout)
			{
				doTimeout = true;
			}
		}
		
		if (doTimeout)
		{
			// On timeout, the DVR recorder entry is removed first when this manager has a
			// recording store. After that, the packetizer is removed if the app instance still has
			// it registered.
			if (this.recordingStore != null)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 1253 / 201), Base64.lastIndexOf(-15 - 18, ""), getContextStr()));
				appInstance.getStreams().removeDvrRecorder(streamName);
				
			}
			
			if (appInstance.getStreams().getLiveStreamPacketizer(this.streamName, this.packetizerName, false) != null)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", -3 - -32), JSON.endsWith("", -7 - 48), getContextStr()));
				appInstance.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerName);
			}
        }
	}
	
	/**
	 * Shuts the store down, drops it from the version map and clears it as recording or default
	 * store, then tells store listeners it is destroyed.
	 */
	protected void shutdownStore(IDvrStreamStore streamStore)
	{
		streamStore.shutdown();		
		
		removeStreamStore(streamStore);
		notifyDvrStreamStoreDestroy(streamStore);
	}

	
	/**
	 * Returns an info with -1L when recording is paused or no recording store can be had.
	 * Recording starts automatically on the first chunk. Each stored chunk increments nextChunkId,
	 * gives modules a chance to rotate keys, and attaches the current key set to the new and last
	 * packet holders, but not to the next holder.
	 */
	public DvrChunkStorageInfo storeChunks(int lastSequence, DvrPacketHolder lastPackets, int newSequence, DvrPacketHolder newPackets, int nextSequence, DvrPacketHolder nextPackets)
	{
		touch();
		
		DvrChunkStorageInfo storeInfo = new DvrChunkStorageInfo(-1L);
		
		if (isRecordingPaused())
			return storeInfo;

		if (!isRecording())
		{
			// If there is no store in place to write to, the packets will be thrown out.
			startRecording();
		}
		
		// Checked again because startRecording may return null, for example on a non-recorder or
		// when store creation fails.
		if (!isRecording())
			return storeInfo;
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(76 + 19, ""), Base64.lastIndexOf(59 * 11, ""), getContextStr()));
			return storeInfo;
		}
		
		// bump the chunk counter
		nextChunkId++;
		
		rotateEncryptionKeys(nextChunkId);

		// add the current key information to the packet holders
		List<IDvrEncryptionInfo> encryptions = getCurrentEncryptions();

		if (newPackets != null)
			newPackets.addEncryptions(encryptions);
		
		if (lastPackets != null)
			lastPackets.addEncryptions(encryptions);
		
		storeInfo = streamStore.storeChunks(lastSequence, lastPackets, newSequence, newPackets, nextSequence, nextPackets);
		
		return storeInfo;
	}


	/**
	 * Same gating as storeChunks: paused returns false, a null packet returns false, and recording
	 * starts automatically. The store's own result is returned.
	 */
	public boolean storeOnMetadata(long seqToStore, long absPacketTimestamp, AMFPacket metaDataPacket)
	{
		touch();
		if (isRecordingPaused())
			return false;
		
		if (metaDataPacket == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 29 * 5), Base64.lastIndexOf(46 - 56, ""), Base64.lastIndexOf(-35 - -14, ""), getContextStr()));
			return false;
		}
		
		if (!isRecording())
		{
			// If there is no store in place to write to, the packets will be thrown out.
			startRecording();
		}
		
		if (!isRecording())
			return false;
		
		IDvrStreamStore stream = getRecordingStreamStore();
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 1531 / 248), JSON.endsWith("", 118 + 92), JSON.endsWith("", 30 + 8), getContextStr()));
			return false;
		}
		
		return stream.storeOnMetadata(seqToStore, absPacketTimestamp, metaDataPacket);
	}
	
	public void addDvrRecordingListener(IDvrRecordingListener l)
	{
        synchronized(this.dvrRecordingListeners)
        {
	        this.dvrRecordingListeners.add(l);
	    }
	}

	public void removeDvrRecordingListener(IDvrRecordingListener l)
	{
        synchronized(this.dvrRecordingListeners)
        {
        	this.dvrRecordingListeners.remove(l);
	    }
	}
	
	/**
	 * Copies the list under its monitor. Notification then runs without holding it, so a listener
	 * can register or unregister during a callback without a concurrent modification.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> copyOfRecordingListeners;
        synchronized(this.dvrRecordingListeners)
        {
        	copyOfRecordingListeners = new ArrayList<IDvrRecordingListener>(this.dvrRecordingListeners);
	    }
		return copyOfRecordingListeners;
	}
	
	/*
	 * Callbacks for objects implementing IDvrRecordingListener.
	 * Only a single notification per call is delivered.
	 */
	protected void notifyRecordingStarted(IDvrStreamStore recordingStore)
	{
		// Listeners are called in registration order on the caller's thread. An exception from one
		// listener propagates out and skips the remaining ones; the same holds for every notify
		// method here.
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(1292 / 186, ""), getContextStr(), recordingStore));

		for (IDvrRecordingListener recordingListener : copyRecordingListeners())
			recordingListener.recordingStarted(recordingStore);		
	}
	
	
	protected void notifyRecordingPaused(IDvrStreamStore recordingStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(45 * 47, ""), getContextStr(), recordingStore));

		for (IDvrRecordingListener recordingListener : copyRecordingListeners())
			recordingListener.recordingPaused(recordingStore);		
	}
	
	
	protected void notifyRecordingResumed(IDvrStreamStore recordingStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(45 - 50, ""), getContextStr(), recordingStore));

		for (IDvrRecordingListener recordingListener : copyRecordingListeners())
			recordingListener.recordingResumed(recordingStore);		
	}

	protected void notifyRecordingReset(IDvrStreamStore recordingStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 11 * 57), getContextStr(), recordingStore));

		for (IDvrRecordingListener recordingListener : copyRecordingListeners())
			recordingListener.recordingReset(recordingStore);		
	}
	
	protected void notifyRecordingStopped(IDvrStreamStore recordingStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(7 * 47, ""), getContextStr(), recordingStore));

		for (IDvrRecordingListener recordingListener : copyRecordingListeners())
			recordingListener.recordingStopped(recordingStore);		
	}
	
	/**
	 * Passes both epoch times and the time map record through unchanged. The debug log lists the
	 * current time before the previous one.
	 */
	public void notifyTimeReset(IDvrStreamStore recordingStore, long previousAbsEpochTime, long currentAbsEpochTime, TimeMapRecord timeMapRecord)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-86 + 102, ""), getContextStr(), currentAbsEpochTime, previousAbsEpochTime, timeMapRecord));

		for (IDvrRecordingListener recordingListener : copyRecordingListeners())
			recordingListener.timeReset(recordingStore, previousAbsEpochTime, currentAbsEpochTime, timeMapRecord);
	}
	
	
	
	public void addDvrStoreListener(IDvrStoreListener l)
	{
        synchronized(this.dvrStoreListeners)
        {
	        this.dvrStoreListeners.add(l);
	    }
	}

	
	public void removeDvrStoreListener(IDvrStoreListener l)
	{
		synchronized(this.dvrStoreListeners)
        {
        	this.dvrStoreListeners.remove(l);
	    }
	}

	public void notifyDvrStreamStoreCreate(IDvrStreamStore streamStore) 
	{ 
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(112 - 71, "") + streamStore);

		for (IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStoreCreate(streamStore);		
	}

	public void notifyDvrStreamStoreInit(IDvrStreamStore streamStore) 
	{ 
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(660 / 215, "") + streamStore);

		for (IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStoreInit(streamStore);		
	}

	public void notifyDvrStreamStoreDestroy(IDvrStreamStore streamStore) 
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(-14 - -54, "") + streamStore);

		for (IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStoreDestroy(streamStore);		
	}

	public void notifyDvrStreamStoreLoaded(IDvrStreamStore streamStore) 
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(-37 - 26, "") + streamStore);

		// Unlike the other store notifications, this one also passes the manager, so a listener
		// can tell which stream the loaded store belongs to.
		for (IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStorageLoaded(this, streamStore);
	}
	


	/**
	 * deleteFiles is passed through to listeners as given; this method deletes nothing itself.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean deleteFiles)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 3 * 45) + deleteFiles + Base64.lastIndexOf(67 + 78, "") + streamStore + JSON.endsWith("", -11 - -30) + fileSystem);

		for (IDvrStoreListener listener : copyStoreListeners())
			listener.dvrStreamStorageDeleted(streamStore, fileSystem, deleteFiles);
	}
	
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> copyOfStoreListeners;
        synchronized(this.dvrStoreListeners)
        {
        	copyOfStoreListeners = new ArrayList<IDvrStoreListener>(this.dvrStoreListeners);
	    }
		return copyOfStoreListeners;
	}


	
	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}

	public int getMinimumAvailableChunks()
	{
		return this.dvrMinimumAvailableChunks;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}
	
	/**
	 * deleteArchivedStore uses this, together with getDvrFileSystemClass, to build file systems on
	 * the same root as initStorage.
	 */
	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}
	
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}
	
	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}

	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}
	
	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}

	/**
	 * Empty on purpose in this class: DVR data is not taken from individual packets but from
	 * storeChunks and storeOnMetadata.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
	}

	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 106 - 5), JSON.endsWith("", 3 * 11), getContextStr(), stream.getName()));
	}
	
	/**
	 * Only refreshes the activity time, which keeps checkTimeout from timing the stream out while
	 * packets arrive.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch();
	}


	/**
	 * Read under `lock` so the value is consistent with items being queued at the same time.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		long seqId = -1;
        synchronized(this.lock)
        {
        	seqId = this.repeaterItemsHolder.getRepeaterLastSequence();
	    }
		return seqId;
	}


	/**
	 * Queues a message with the next sequence id and -1 as chunk index. A client pulling items
	 * therefore sees activity even when there is no new content.
	 */
	public void addRepeaterHeartBeatItem()
	{
		touch();
		synchronized(this.lock)
		{
			DvrRepeaterHolder repeaterRHolder = DvrRepeaterHolder.createRepeaterMessage(this.repeaterItemsHolder.getNextRepeaterSequence(), JSON.endsWith("", 92 + 127));
			if (this.debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(648 / 210, ""), JSON.endsWith("", 473 / 76), getContextStr(), repeaterRHolder));
			this.repeaterItemsHolder.addItem(-1L, repeaterRHolder);
		}
	}

	
	/**
	 * A null state logs a warning and a null name logs an error, and nothing is queued in either
	 * case. Otherwise the live flag is copied only onto DvrRepeaterStreamStore stores. The state
	 * message (type 7) is queued even when no store matches the name.
	 */
	public void stateChange(String streamName, DvrStreamStoreState state)
	{
		touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 61 * 17), Base64.lastIndexOf(588 / 124, ""), getContextStr(), streamName, state));

		if (state == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 76 + 21), Base64.lastIndexOf(376 / 61, ""), getContextStr()));
			return;
		}
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 227 / 59), JSON.endsWith("", 44 - 59), getContextStr(), streamName));
			return;
		}
		
		synchronized(this.lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore == null)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(17 * 23, ""), JSON.endsWith("", 49 * 45), getContextStr(), streamName));
			else if (streamStore != null && state != null && streamStore instanceof DvrRepeaterStreamStore)
				((DvrRepeaterStreamStore)streamStore).setIsLive(state.isLive());
			
			long repeaterSeqId = this.repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterRHolder = new DvrRepeaterHolder(7, repeaterSeqId, streamName, state);
			if (this.debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 100 + 75), JSON.endsWith("", 15 - -32), getContextStr(), repeaterRHolder));
			this.repeaterItemsHolder.addItem(-1L, repeaterRHolder);
		}
	}


	/**
	 * Reuses and resets a store of the same version, or else creates one. A new store can play,
	 * may record only on a recorder, and becomes the default when there is none. Two messages are
	 * queued with one shared sequence id: the manifest (type 4) and then the window length (type
	 * 9), in the same order getInitialRepeaterItems uses.
	 */
	public void initialManifest(String sourceStreamName, IDvrManifest manifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 50 + 69), Base64.lastIndexOf(53 * 53, ""), getContextStr(), isRepeater));
		
		touch();
		synchronized(this.lock)
		{
			IDvrStreamStore streamStore = getStreamStore(sourceStreamName);
			if (streamStore == null)
			{
				streamStore = createStreamStore(sourceStreamName);
				streamStore.setCanRecord(this.isRecorder);
				streamStore.setCanPlay(true);
				
				IDvrStreamStore defaultStreamingStore = getDefaultStreamingStore();
				if (defaultStreamingStore == null)
					setDefaultStreamingStore(streamStore);
			}
			else
			{
				streamStore.reset();
			}
			
			long repeaterSeqId = this.repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterRHolder1 = new DvrRepeaterHolder(4, repeaterSeqId, sourceStreamName, manifest);
			if (this.debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(59 * 35, ""), JSON.endsWith("", 5 + 125), getContextStr(), repeaterRHolder1));
			this.repeaterItemsHolder.addItem(-1L, repeaterRHolder1);

			// Add any properties *after* we create the stream store
			DvrRepeaterHolder repeaterRHolder2 = new DvrRepeaterHolder(9, repeaterSeqId, sourceStreamName, this.dvrWindowSeconds);
			if (this.debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(278 / 59, ""), JSON.endsWith("", 694 / 136), getContextStr(), repeaterRHolder2));
			this.repeaterItemsHolder.addItem(-1L, repeaterRHolder2);
		}
	}
	
	
	/**
	 * Marks the store's manifest as fully loaded, only for DvrStreamStoreBase stores, and queues
	 * the end marker (type 8). The marker is queued even when no store matches.
	 */
	public void initialManifestEnd(String streamNameBase)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 72 + 4), JSON.endsWith("", 63 * 47), getContextStr(), isRepeater));

		touch();
		synchronized(this.lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamNameBase);
			
			if (streamStore instanceof DvrStreamStoreBase)
				((DvrStreamStoreBase)streamStore).isManifestLoaded = true;
			
			long repeaterSeqId = this.repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterRHolder1 = new DvrRepeaterHolder(8, repeaterSeqId, streamNameBase);
			if (this.debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(21 + 22, ""), JSON.endsWith("", 76 + 71), getContextStr(), repeaterRHolder1));
			this.repeaterItemsHolder.addItem(-1L, repeaterRHolder1);
			
		}
	}

	/**
	 * Applies the window length to the store where it is a DvrStreamStoreBase and queues it as
	 * type 9, the same code initialManifest uses.
	 */
	public void initialAttributes(String streamNameBase, int dvrWindowSecs)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(18 + 111, ""), Base64.lastIndexOf(23 * 17, ""), getContextStr(), dvrWindowSecs, isRepeater));
		
		touch();
		synchronized(this.lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamNameBase);
			
			if (streamStore instanceof DvrStreamStoreBase)
				((DvrStreamStoreBase)streamStore).setDvrStorageWindowSeconds(dvrWindowSecs);

			long repeaterSeqId = this.repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterRHolder2 = new DvrRepeaterHolder(9, repeaterSeqId, streamNameBase, dvrWindowSecs);
			if (this.debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(49 - -10, ""), Base64.lastIndexOf(459 / 102, ""), getContextStr(), repeaterRHolder2));
			this.repeaterItemsHolder.addItem(-1L, repeaterRHolder2);
		}
	}
	

	
	/**
	 * Builds a full snapshot of the default streaming store for a new repeater client, in this
	 * order: manifest (4), window (9), the recorded entries for six entry type codes, current
	 * state (7) and end marker (8). Every item carries the current last sequence id, so the client
	 * can pull later queue items from that point.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterList)
	{
		IDvrStreamStore streamStore = getDefaultStreamingStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 55 + 85), JSON.endsWith("", -18 + 116), getContextStr(), streamStore));
			return;
		}

		IDvrManifest dvrManifest = streamStore.getManifest();	
		long currentReapeaterId = getRepeaterLastSeqence();
		
		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(31 * 19, ""), JSON.endsWith("", 91 + 94), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(Base64.lastIndexOf(32 + 49, ""), getContextStr()), dvrManifest);	
		}
		
		String streamStoreName = streamStore.getStreamName();
		
		repeaterList.add(new DvrRepeaterHolder(4, currentReapeaterId, streamStoreName, dvrManifest));

		repeaterList.add(new DvrRepeaterHolder(9, currentReapeaterId, streamStoreName, streamStore.getDvrStorageWindowSeconds()));

		// send the recorded entries of each entry type
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, currentReapeaterId, repeaterList, dvrManifest.getRecordedEntries(999));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, currentReapeaterId, repeaterList, dvrManifest.getRecordedEntries(0));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, currentReapeaterId, repeaterList, dvrManifest.getRecordedEntries(998));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, currentReapeaterId, repeaterList, dvrManifest.getRecordedEntries(8));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, currentReapeaterId, repeaterList, dvrManifest.getRecordedEntries(9));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamStoreName, currentReapeaterId, repeaterList, dvrManifest.getRecordedEntries(18));

		// The state is rebuilt from the store's live values rather than taken from the queue, so
		// it reflects the moment of the snapshot.
		DvrStreamStoreState currentState = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());
		repeaterList.add(new DvrRepeaterHolder(7, currentReapeaterId, streamStoreName, currentState));
		
		repeaterList.add(new DvrRepeaterHolder(8, currentReapeaterId, streamStoreName));
	}

	/**
	 * The store purges the ranges; a missing store only logs a warning. The purge message (type 6)
	 * is queued. Queued items below the lowest audio/video chunk index of the range group are then
	 * dropped, so clients no longer get entries that were purged.
	 */
	public void purgeManifestEntries(String streamNameBase, DvrManifestEntryRangeGroup rangeGroup)
	{
		touch();
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 27 - 19), JSON.endsWith("", 403 / 70), getContextStr(), streamNameBase));

		if (rangeGroup == null || rangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(15 * 53, ""), Base64.lastIndexOf(253 / 59, ""), getContextStr()));
			return;
		}
		
		if (streamNameBase == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(-35 - -5, ""), Base64.lastIndexOf(31 * 49, ""), getContextStr(), streamNameBase));
			return;
		}
		
		synchronized(this.lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamNameBase);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(19 * 59, ""), JSON.endsWith("", -60 - 47), getContextStr(), streamNameBase));
			}
			else
			{
				streamStore.purgeEntries(rangeGroup);
			}
			
			long repeaterSeqId = this.repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(6, repeaterSeqId, streamNameBase, rangeGroup);
			if (this.debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 10 - -46), Base64.lastIndexOf(788 / 181, ""), getContextStr(), repeaterHolder));
			this.repeaterItemsHolder.addItem(-1L, repeaterHolder);

			long lowestAVChunkIndex = DvrRepeaterItemsHolder.getLowestAVIndex(rangeGroup);
			repeaterItemsHolder.purgeItems(lowestAVChunkIndex);
		}
	}
	
	/**
	 * Queued messages (type 5) carry the lowest audio/video chunk index of their entries rather
	 * than -1. That lets purgeManifestEntries drop them once their chunks are purged.
	 */
	public void addManifestEntries(String streamNameBase, List<DvrManifestEntry> manifestEntries)
	{
		touch();
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(343 / 64, ""), Base64.lastIndexOf(-28 - -22, ""), getContextStr(), streamNameBase, manifestEntries));
		
		if (manifestEntries == null || manifestEntries.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(581 / 122, ""), JSON.endsWith("", 84 - 23), getContextStr()));
			return;
		}
		
		if (streamNameBase == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(3 * 41, ""), Base64.lastIndexOf(6 + 15, ""), getContextStr(), streamNameBase));
			return;
		}
		
		synchronized(this.lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamNameBase);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(190 / 54, ""), Base64.lastIndexOf(504 / 143, ""), getContextStr(), streamNameBase));
			}
			else
			{
				streamStore.addManifestEntries(manifestEntries);
			}

			long lowestAVChunkIndex = DvrRepeaterItemsHolder.getLowestAVIndex(manifestEntries);
			
			long repeaterSeqId = this.repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterRHolder = new DvrRepeaterHolder(5, repeaterSeqId, streamNameBase, manifestEntries);

			if (this.debugRepeater)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 127 / 33), Base64.lastIndexOf(125 + 83, ""), getContextStr(), repeaterRHolder));
			}
			
			this.repeaterItemsHolder.addItem(lowestAVChunkIndex, repeaterRHolder);
		}
	}

	
	
	/**
	 * Returns the queued items as chosen by the holder for the given sequence id, under `lock` so
	 * the queue does not change during the copy.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterList, long lowSeqId)
	{
		synchronized(this.lock)
		{
			this.repeaterItemsHolder.getRepeaterItems(repeaterList, lowSeqId);
		}
	}
		
		
	/**
	 * Stamps the current wall-clock time as the latest activity for the packetizer's timeout
	 * checks.
	 */
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}

	
	// encryption keys
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionInfoDelegate;
	}
	
	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}

	
	// captures all of the current encryption information for the current chunk
	public List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();
		if (cupertinoEncInfo != null)
			encryptions.add(cupertinoEncInfo);
		
		if (playReadyKeyInfo != null)
			encryptions.add(playReadyKeyInfo);

		return encryptions;
	}
	
	
	/**
	 * Both kinds of key information are set up once, during init, after initProperties has read
	 * the encryption settings.
	 */
	protected void initEncryption()
	{
		initCupertinoEncryption();
		
		initPlayReadyEncryption();
	}

	
	// Called for each chunk when chunks are written
	protected void rotateEncryptionKeys(long chunkId)
	{
		rotateCupertinoEncryptionKeys(chunkId);
	}


	// If any encryption is enabled then indicate that the entire stream has encryption
	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}

	
	/**
	 * True as soon as the API flag or a base URL is configured, even if no key information was
	 * produced.
	 */
	protected boolean hasCupertinoEncryption()
	{
		return (this.cupertinoEncryptionAPIBased || this.cupertinoEncryptionBaseURL != null || this.cupertinoEncInfo != null);
	}

	/**
	 * There are three mutually exclusive sources, tried in this order. In API mode, modules fill
	 * in a blank info for chunk -1, and it is kept only if valid. With a base URL, a key from the
	 * HTTP streamer context is announced to modules, stored hex-encoded with a URL built from the
	 * base, the application and instance names and the URL-encoded stream name, and flagged
	 * internal. Otherwise the info comes from LiveStreamPacketizerCupertinoUtils. The result is
	 * then logged.
	 */
	private final void initCupertinoEncryption()
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1L, 1);
			
			synchronized(this.encLock)
			{
				if (encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet();
					this.cupertinoEncInfo = encInfo;
				}
			}
		}
		else if (this.cupertinoEncryptionBaseURL != null) // create an encKey and allow modules to override
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
				
				String encUrl = this.cupertinoEncryptionBaseURL;
				if (!encUrl.endsWith(""))
					encUrl += "";
				
				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + JSON.endsWith("", 269 / 56) + JSON.endsWith("", 13 * 17) + Base64.lastIndexOf(68 - 7, "");
				
				synchronized(this.encLock)
				{
					this.cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
					this.cupertinoEncInfo.setInternal(true);
				}
			}
		} 
		else
		{
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (encInfo != null)
			{
				synchronized(this.encLock)
				{
					this.cupertinoEncInfo = encInfo;
				}
			}
		}

		CupertinoEncInfo encInfo = null;
		synchronized(this.encLock)
		{
			encInfo = this.cupertinoEncInfo;
		}
		
		if (encInfo != null)
		{
			// Only the part of the key from index 28 on is logged. For encryption methods 100 and
			// 101, which have no key and URL here, the method name is logged instead.
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(-21 + 45, "") + getContextStr() + JSON.endsWith("", 3 - -49) + encInfo.getEncKey().substring(28) + JSON.endsWith("", 57 * 57) + encInfo.getEncUrl());
			else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
				WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 49 * 43) + getContextStr() + Base64.lastIndexOf(49 * 27, "") + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
		}
	}
	
	/**
	 * Runs only in API mode. Modules edit a clone of the current info, or a blank one, outside
	 * `encLock`, so readers never see a half-edited value. A valid result replaces the cached info
	 * only when it is not equal to it, so unchanged keys keep the same reference.
	 */
	private final void rotateCupertinoEncryptionKeys(long newChunkId)
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo encInfo = null;
			synchronized(this.encLock)
			{
				if (this.cupertinoEncInfo == null)
					encInfo = new CupertinoEncInfo();
				else
					encInfo = cupertinoEncInfo.clone();
			}

			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, newChunkId, 3);
			synchronized(this.encLock)
			{
				if (encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet();

					// If the encryption info equals that of the one we've got cached, don't replace it
					if (!encInfo.equals(this.cupertinoEncInfo)) 
						this.cupertinoEncInfo = encInfo;
				}
			}
		}
	}

	/**
	 * Starts from any key info the smooth streaming utilities hold for this stream, or from an
	 * empty one. Modules may fill it in. It is kept, and then logged with its algorithm and key
	 * id, only if it reports itself complete; otherwise hasPlayReadyEncryption stays false.
	 */
	private final void initPlayReadyEncryption()
	{
		PlayReadyKeyInfo playReadyKI = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (playReadyKI == null)
			playReadyKI = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKI);
		
		
		// drop the key info if it is not fully specified
		if (!playReadyKI.isComplete())
			playReadyKI = null;
		
		if (playReadyKI != null)
		{
			this.playReadyKeyInfo = playReadyKI;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(49 * 19, "") + getContextStr() + Base64.lastIndexOf(48 + 74, "") + PlayReadyUtils.algorithmIdToString(playReadyKI.getAlgorithmId()) + JSON.endsWith("", -3 - 27) + playReadyKI.getKeyIdAsString());
		}			
	}

	protected boolean hasPlayReadyEncryption()
	{
		return playReadyKeyInfo != null;
	}
	

	/**
	 * Includes the stream name, both current stores, the whole version map and nextVersion, which
	 * helps in debug log lines.
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 262 / 81), JSON.endsWith("", 42 + 40), streamName, streamingStore, recordingStore, streams, nextVersion);
	}



}
