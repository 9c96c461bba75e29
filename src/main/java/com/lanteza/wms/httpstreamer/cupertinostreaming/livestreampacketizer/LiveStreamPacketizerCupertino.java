/*
 * Turns a live media stream into rolling lists of segment chunks and the text playlists that
 * describe them. Packets go into a CupertinoPacketHandler. The handler calls back through
 * ICupertinoChunkWriter (startChunk, addToChunk, endChunk) to open a chunk, convert grouped audio,
 * video and data packets into transport-stream, ID3-tagged audio or data bytes, interleave them by
 * timecode, optionally encrypt them, and append them to the current video chunk and, for an
 * audio-only rendition, to a parallel audio chunk. Ending a chunk stores it in a map keyed by
 * chunk index, trims old chunks and rebuilds the playlist text. Each chunk start, end, appended
 * block, codec change and reset is also queued as a sequenced repeater item for readers. chunkLock
 * guards the chunk maps and repeater items, playlistLock the published strings, and encryptionLock
 * the key info and encryptors.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextUtils;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{		
	/**
	 * Stream mode codes stored in videoStreamMode, audioStreamMode and each chunk; they pick which
	 * packetizer conversion addToChunk calls and which file extension a playlist entry gets.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	public static final int STREAMMODE_AC3 = 4;
	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";
	public static final String STREAMMODE_AC3_FILEEXTENSION = "";
	
	/**
	 * Class-level defaults; each is copied into an instance field below and may be replaced by a
	 * property in init.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;
	/**
	 * Durations here are milliseconds: they are compared with differences of millisecond timecodes
	 * and divided by 1000 to get playlist seconds.
	 */
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int CHUNKDURATIONTOLERANCE = 500;
	public static final int PLAYSTARTTOLERANCE = 500;
	public static final int AUDIOGROUPCOUNT = 3;
	public static final int WAITFORCODECTIME = 8000;
	
	/**
	 * Working settings, seeded from the constants above and overwritten in init; the
	 * packet-handler related ones are pushed into packetHandler by configurePacketHandler.
	 */
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * isEmptyPlaylist reports the video playlist as empty until at least this many video chunks
	 * exist; values of 1 or less disable the check.
	 */
	private int minChunksBeforePlaylist = 1;
	/**
	 * trimVideoChunks keeps repeater items only for chunks whose id is at least the newest chunk
	 * id minus this count.
	 */
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	/**
	 * Passed to the packet handler; it is not used directly by this class.
	 */
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264BaselineProfile = false;
	private boolean audioOnlyRendition = false;
	/**
	 * Negative means no forced AAC profile; init only logs the setting when it is 0 or more.
	 */
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	
	/**
	 * Handed to the packet handler, together with packetSortTime and assumeStreamHasVideo below.
	 */
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private String encryptionKeyPrefix = null;
	private boolean encryptionEnabled = false;
	private String repeaterKey = null;
	private boolean playlistRelativeNames = true;
	private boolean logChunkSizes = false;
	private String titleStr = "";
	private boolean cacheable = false;
	private boolean enableDataEvents = true;
	private boolean assumeStreamHasVideo = false;
	private boolean packetizeAllStreamsAsTS = false;
	/**
	 * When true, each TS chunk start resets the packetizer counters before its TS header is
	 * written.
	 */
	private boolean onChunkStartResetCounter = false;
	/**
	 * When true, endChunkTS and endChunkAudioTS replace the sequential chunk index with one
	 * derived from the chunk's first timecode.
	 */
	private boolean indexChunksByTimecode = false;
	/**
	 * Last index produced by timecode indexing; -1 means there is no previous chunk to compare
	 * against for the jump check.
	 */
	private int lastVideoChunkIndex = -1;
	private int lastAudioChunkIndex = -1;
	
	/**
	 * Guards videoChunks, audioChunks, repeaterItems and the bitrate calculators; buildPlaylist
	 * and buildAudioPlaylist are called while it is held.
	 */
	private Object chunkLock = new Object();
	/**
	 * Sorted by chunk index, so firstKey is always the oldest stored chunk; the playlist builders
	 * and getChunkByFilename read from these maps.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Incremented once per startChunk; it becomes the new chunk's index, the encryptor sequence
	 * number and the fallback id for trimming.
	 */
	private int chunkCounter = 0;
	/**
	 * Counts of ended chunks, compared with maxChunkLogCount to limit per-chunk log lines;
	 * resetStream sets both back to 0.
	 */
	private int videoChunkEndCount = 0;
	private int audioChunkEndCount = 0;
	private int totalChunkEndCount = 0;
	
	/**
	 * Published video playlist text, read and replaced only under playlistLock; it keeps this
	 * initial value until the first buildPlaylist.
	 */
	String playlistStr = Base64.lastIndexOf(63 * 5, "");
	String codecsStr = null;
	String resolutionStr = null;
	String audioPlaylistStr = JSON.endsWith("", 1443 / 237);
	String audioCodecsStr = null;
	
	/**
	 * Separate from chunkLock so that readers of the playlist strings do not wait for chunk
	 * building.
	 */
	private Object playlistLock = new Object();
	
	/**
	 * The video packetizer produces the main chunk bytes; the audio packetizer is used only for
	 * the audio-only rendition, so each keeps its own counters and encryptor.
	 */
	private CupertinoTSPacketizer videoTSPacketizer = new CupertinoTSPacketizer();
	private CupertinoTSPacketizer audioTSPacketizer = new CupertinoTSPacketizer();
	/**
	 * Replaced with a fresh instance in internalResetStream, which drops all of its buffered
	 * state.
	 */
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	/**
	 * Monotonic sequence number given to each repeater item; getRepeaterItems relies on items
	 * being numbered consecutively in list order.
	 */
	private long repeaterSequence = 0;
	private List<CupertinoRepeaterHolder> repeaterItems = new ArrayList<CupertinoRepeaterHolder>();
	
	/**
	 * -1 until the first startChunk sets them.
	 */
	private int videoStreamMode = -1;
	private int audioStreamMode = -1;
	
	/**
	 * -1 means the codec is not known; sortTS skips interleaving while either id is -1.
	 */
	private int videoCodecId = -1;
    private int audioCodecId = -1;
    
	/**
	 * Chunks being filled; null between endChunk and the next startChunk, and appends made while
	 * null are dropped.
	 */
	private LiveStreamPacketizerCupertinoChunk currentVideoChunk = null;
	private LiveStreamPacketizerCupertinoChunk currentAudioChunk = null;
	/**
	 * Codec info of the previous ended chunk, compared with the current one to set the chunk's
	 * new-codec flag that buildPlaylist turns into a discontinuity marker.
	 */
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio lastAudioCodecInfo = null;
	private MediaCodecInfoAudio lastAudioOnlyCodecInfo = null;
	
	/**
	 * Guards encInfo, videoEncryptor and audioEncryptor.
	 */
	private Object encryptionLock = new Object();
	private CupertinoEncInfo encInfo = null;
	private ICupertinoEncryptor videoEncryptor = null;
	private ICupertinoEncryptor audioEncryptor = null;
	
	/**
	 * One-behind buffers used by encryptTS and encryptAudioTS so that the encryptor can be told
	 * which block is the last of a chunk.
	 */
	private CupertinoTSHolder pendingVideoHolder = null;
	private CupertinoTSHolder pendingAudioHolder = null;
    /**
     * Queues in which sortTS holds audio (type 8) and video (type 9) blocks until it can emit them
     * in timecode order.
     */
    private List<CupertinoTSHolder> audioHolders = new ArrayList<CupertinoTSHolder>();
    private List<CupertinoTSHolder> videoHolders = new ArrayList<CupertinoTSHolder>();
    
    /**
     * Rolling estimates over the last three stored chunks, read by getCalculatedBitrate and
     * getCalculatedAudioBitrate.
     */
    private BitrateCalculator videoBitrateCalculator = new BitrateCalculator();
    private BitrateCalculator audioBitrateCalculator = new BitrateCalculator();
    
    /**
     * Data frames written at the start (header) and end (footer) of every chunk while data events
     * are enabled; callers fill them through the getters, and the Audio pair is used for the
     * audio-only chunk.
     */
    private ID3Frames id3FramesHeader = new ID3Frames();
    private ID3Frames id3FramesFooter = new ID3Frames();
    private ID3Frames id3FramesHeaderAudio = new ID3Frames();
    private ID3Frames id3FramesFooterAudio = new ID3Frames();
    
    /**
     * Defaults to this object; configurePacketHandler passes it to the packet handler, which sends
     * its chunk callbacks there.
     */
    private ICupertinoChunkWriter chunkWriter = this;
    private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
    
    /**
     * Target-duration values for the playlists; they keep their largest seen value across rebuilds
     * and are reset to chunkDurationTarget when unset or above five times the target.
     */
    private long maxVideoChunkDuration = -1;
    private long maxAudioChunkDuration = -1;
    
    private IHTTPStreamerApplicationContext appContext = null;
    /**
     * Inserted into every chunk name in the playlists; init replaces it with a random suffix when
     * stream id prefixes are enabled.
     */
    private String streamIdPrefix = JSON.endsWith("", -44 - -28);
    
    private ILiveTimedTextProvider captionProvider = null;
    /**
     * Number of video chunks per subtitle chunk; it stays 1 in this class.
     */
    private int subtitleChunkMultiplier = 1;
    
	private boolean captionEnabled = false;
	/**
	 * Fallback caption language, the three-letter ISO code of the JVM default locale, used unless
	 * a property or rendition supplies one.
	 */
	protected String captionDefaultLanguages = Locale.getDefault().getISO3Language();
	protected String captionIngestType = JSON.endsWith("", 186 / 36);
	protected boolean captionUseStreamNameGroups = true;

    /**
     * Resolves the chunk duration target without a packetizer instance: it starts at
     * CHUNKDURATIONTARGET and passes the value so far as the fallback to four lookups, alternating
     * between the stream's packetizer definition and the application packetizer properties, so the
     * last key found wins.
     */
    public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
    {
		WMSProperties wmsProperties = appInstance.getLiveStreamPacketizerProperties();

		int result = CHUNKDURATIONTARGET;
		
		WMSProperties streamNameProperties = null;

		// The per-stream definition is optional; when none exists only the application-level
		// lookups apply.
		LiveStreamPacketizerItem packetizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (packetizerItem != null)
			streamNameProperties = packetizerItem.getProperties();
		
		if (streamNameProperties != null)
		{
			result = streamNameProperties.getPropertyInt(JSON.endsWith("", 48 - 8), result);
		}
		result = wmsProperties.getPropertyInt(JSON.endsWith("", 47 * 35), result);
		if (streamNameProperties != null)
		{
			result = streamNameProperties.getPropertyInt(Base64.lastIndexOf(639 / 145, ""), result);
		}
		
		result = wmsProperties.getPropertyInt(JSON.endsWith("", 125 + 23), result);

		return result;
    }      

	/**
	 * Reads every setting, configures the packet handler and both TS packetizers, logs the main
	 * values, sets up encryption and, when enabled, live captions. It must run before packets
	 * arrive, because configurePacketHandler and encInfo are prepared here.
	 */
	@Override
	public void init(String streamName, String packetizerId, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem) 
	{		
		super.init(streamName, packetizerId, appInstance, packetizerItem);
		// Fetched once and cast to HTTPStreamerApplicationContextCupertinoStreamer by the playlist
		// builders, which read the playlist version, codec string format and duration style from
		// it.
		appContext = appInstance.getHTTPStreamerApplicationContext(JSON.endsWith("", 40 + 86), true);
		
		WMSProperties wmsProperties = getProperties();
		WMSProperties appProperties = appInstance.getProperties();
		WMSProperties httpProviderProperties = appInstance.getHTTPStreamerProperties();
		WMSProperties textProps = appInstance.getTimedTextProperties();

		// Each setting is read in sequence with the current value passed as the fallback, so a
		// later key or a later property set (application or HTTP streamer properties) overrides an
		// earlier one, and the built-in default survives only if no key is set.
		titleStr = wmsProperties.getPropertyStr(Base64.lastIndexOf(1270 / 226, ""), titleStr);
		playlistRelativeNames = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(41 * 55, ""), playlistRelativeNames);
		playlistRelativeNames = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(676 / 156, ""), playlistRelativeNames);
		playlistRelativeNames = appProperties.getPropertyBoolean(Base64.lastIndexOf(703 / 118, ""), playlistRelativeNames);
		playlistRelativeNames = appProperties.getPropertyBoolean(JSON.endsWith("", 763 / 189), playlistRelativeNames);
		
		maxChunkCount = wmsProperties.getPropertyInt(JSON.endsWith("", 48 - -48), maxChunkCount);		
		maxChunkCount = wmsProperties.getPropertyInt(Base64.lastIndexOf(29 * 51, ""), maxChunkCount);		
		maxChunkLogCount = wmsProperties.getPropertyInt(Base64.lastIndexOf(99 + 59, ""), maxChunkLogCount);		
		maxChunkLogCount = wmsProperties.getPropertyInt(Base64.lastIndexOf(374 / 99, ""), maxChunkLogCount);
		playlistChunkCount = wmsProperties.getPropertyInt(JSON.endsWith("", -49 - -25), playlistChunkCount);
		playlistChunkCount = wmsProperties.getPropertyInt(JSON.endsWith("", 264 / 87), playlistChunkCount);
		minChunksBeforePlaylist = wmsProperties.getPropertyInt(Base64.lastIndexOf(78 - 34, ""), minChunksBeforePlaylist);
		repeaterChunkCount = wmsProperties.getPropertyInt(Base64.lastIndexOf(694 / 154, ""), repeaterChunkCount);
		repeaterChunkCount = wmsProperties.getPropertyInt(Base64.lastIndexOf(-32 + 94, ""), repeaterChunkCount);
		chunkDurationTarget = wmsProperties.getPropertyInt(JSON.endsWith("", -51 - -3), chunkDurationTarget);
		chunkDurationTarget = wmsProperties.getPropertyInt(Base64.lastIndexOf(19 * 23, ""), chunkDurationTarget);
		chunkDurationTolerance = wmsProperties.getPropertyInt(JSON.endsWith("", 1455 / 214), chunkDurationTolerance);
		chunkDurationTolerance = wmsProperties.getPropertyInt(JSON.endsWith("", 2 - -20), chunkDurationTolerance);
		waitForCodecTime = wmsProperties.getPropertyInt(JSON.endsWith("", 55 - -7), waitForCodecTime);
		waitForCodecTime = wmsProperties.getPropertyInt(Base64.lastIndexOf(37 - 31, ""), waitForCodecTime);
		maxSaveHolderSize = wmsProperties.getPropertyInt(JSON.endsWith("", 61 - 20), maxSaveHolderSize);
		maxSaveHolderSize = wmsProperties.getPropertyInt(Base64.lastIndexOf(410 / 112, ""), maxSaveHolderSize);
		maxChunkKeyCount = wmsProperties.getPropertyInt(JSON.endsWith("", 55 * 21), maxChunkKeyCount);
		maxChunkKeyCount = wmsProperties.getPropertyInt(JSON.endsWith("", 120 - 12), maxChunkKeyCount);
		chunkBreakOnPTS = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(56 - -43, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(5 * 39, ""), chunkBreakOnPTS);
		assumeStreamHasVideo = wmsProperties.getPropertyBoolean(JSON.endsWith("", -30 - -48), assumeStreamHasVideo);
		packetizeAllStreamsAsTS = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(7 * 13, ""), packetizeAllStreamsAsTS);
		packetSortTime = wmsProperties.getPropertyInt(Base64.lastIndexOf(63 - 15, ""), packetSortTime);
		packetSortTime = wmsProperties.getPropertyInt(JSON.endsWith("", 184 / 61), packetSortTime);
		forceH264BaselineProfile = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(37 * 55, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = wmsProperties.getPropertyBoolean(JSON.endsWith("", 15 - 31), forceH264BaselineProfile);
	    forceH264BaselineProfile = httpProviderProperties.getPropertyBoolean(Base64.lastIndexOf(856 / 174, ""), forceH264BaselineProfile);
	    forceH264BaselineProfile = httpProviderProperties.getPropertyBoolean(JSON.endsWith("", 7 + 97), forceH264BaselineProfile);
		audioOnlyRendition = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(59 * 19, ""), audioOnlyRendition);
	    audioOnlyRendition = httpProviderProperties.getPropertyBoolean(JSON.endsWith("", 1021 / 156), audioOnlyRendition);
		forceAACProfile = wmsProperties.getPropertyInt(Base64.lastIndexOf(-13 - -47, ""), forceAACProfile);
		forceAACProfile = wmsProperties.getPropertyInt(Base64.lastIndexOf(-22 - -54, ""), forceAACProfile);
		debugAACTimecodes = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(3 + 10, ""), debugAACTimecodes);
		debugAACTimecodes = wmsProperties.getPropertyBoolean(JSON.endsWith("", 41 * 15), debugAACTimecodes);
		debugMP3Timecodes = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(1021 / 223, ""), debugMP3Timecodes);
		debugMP3Timecodes = wmsProperties.getPropertyBoolean(JSON.endsWith("", 538 / 163), debugMP3Timecodes);
		logChunkSizes = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(40 + 117, ""), logChunkSizes);		
		cacheable = wmsProperties.getPropertyBoolean(JSON.endsWith("", 1084 / 212), cacheable);
		cacheable = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(47 * 43, ""), cacheable);
		audioGroupCount = wmsProperties.getPropertyInt(Base64.lastIndexOf(26 + 31, ""), audioGroupCount);
		audioGroupCount = wmsProperties.getPropertyInt(Base64.lastIndexOf(11 * 19, ""), audioGroupCount);
		
		// Encryption settings are read from packetizer properties first and then from application
		// properties, so application values take precedence.
		encryptionKeyPrefix = wmsProperties.getPropertyStr(Base64.lastIndexOf(373 / 67, ""), encryptionKeyPrefix);
		encryptionKeyPrefix = appProperties.getPropertyStr(Base64.lastIndexOf(199 / 41, ""), encryptionKeyPrefix);
		encryptionEnabled = wmsProperties.getPropertyBoolean(JSON.endsWith("", 254 / 67), encryptionEnabled);
		encryptionEnabled = appProperties.getPropertyBoolean(JSON.endsWith("", 578 / 135), encryptionEnabled);
		repeaterKey = wmsProperties.getPropertyStr(JSON.endsWith("", 27 * 53), repeaterKey);
		repeaterKey = appProperties.getPropertyStr(Base64.lastIndexOf(872 / 233, ""), repeaterKey);
		
		enableDataEvents = wmsProperties.getPropertyBoolean(JSON.endsWith("", 662 / 149), enableDataEvents);
		enableDataEvents = appProperties.getPropertyBoolean(Base64.lastIndexOf(43 * 13, ""), enableDataEvents);
		onChunkStartResetCounter = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(45 * 5, ""), onChunkStartResetCounter);
		onChunkStartResetCounter = appProperties.getPropertyBoolean(JSON.endsWith("", 63 * 23), onChunkStartResetCounter);
		indexChunksByTimecode = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(9 * 31, ""), indexChunksByTimecode);
		indexChunksByTimecode = appProperties.getPropertyBoolean(JSON.endsWith("", 123 + 56), indexChunksByTimecode);
		
	    // Four lookups, with the value so far passed as the fallback, decide whether a random
	    // stream id prefix is generated.
	    boolean createStreamIdPrefix = false;
		createStreamIdPrefix = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(19 * 25, ""), createStreamIdPrefix);
		createStreamIdPrefix = appProperties.getPropertyBoolean(JSON.endsWith("", 340 / 60), createStreamIdPrefix);
		createStreamIdPrefix = wmsProperties.getPropertyBoolean(JSON.endsWith("", -1 - 61), createStreamIdPrefix);
		createStreamIdPrefix = appProperties.getPropertyBoolean(Base64.lastIndexOf(217 / 49, ""), createStreamIdPrefix);
		
		if (createStreamIdPrefix)
        {
			// Appends eight random characters so that chunk names from one packetizer run differ
			// from those of another run of the same stream.
			streamIdPrefix = JSON.endsWith("", 59 + 4) + HTTPStreamerUtils.getRandomString(8);
        }
		
		// Must follow the property reads so that the handler receives the configured values rather
		// than the defaults.
		configurePacketHandler();
		// Both packetizers get identical profile and data-event settings; only their encryptors
		// and counters differ later.
		videoTSPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		videoTSPacketizer.setForceAACProfile(forceAACProfile);
		videoTSPacketizer.setEnableDataEvents(enableDataEvents);
		audioTSPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		audioTSPacketizer.setForceAACProfile(forceAACProfile);
		audioTSPacketizer.setEnableDataEvents(enableDataEvents);

		String streamNameStr = getContextStr(); 
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(99 + 67, "") + streamNameStr
		+ Base64.lastIndexOf(-30 - -48, "") + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(969 / 246, "") + streamNameStr
		+ JSON.endsWith("", 101 - 14) + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(615 / 189, "") + streamNameStr
		+ Base64.lastIndexOf(36 - -38, "") + audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 49 * 27) + streamNameStr
		+ JSON.endsWith("", 27 * 45) + playlistChunkCount);
		if (forceH264BaselineProfile)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(32 + 26, "") + streamNameStr
			+ Base64.lastIndexOf(317 / 66, ""));
		}
		if (forceAACProfile >= 0)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 589 / 129) + streamNameStr
			+ Base64.lastIndexOf(69 + 8, "") + AACUtils.profileObjectTypeToString(forceAACProfile));
		}
		if (createStreamIdPrefix)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(25 * 3, "") + streamNameStr
			+ Base64.lastIndexOf(13 * 61, "") + streamIdPrefix);
		}
		
        // Exactly one source of key info is tried: a module callback when encryptionEnabled is
        // set, otherwise an internally generated key when a key URL prefix is configured,
        // otherwise a per-application lookup.
        if (encryptionEnabled)
        {
        	// get enc key and url from module
    		CupertinoEncInfo tempEncInfo = new CupertinoEncInfo();
    		// The module fills tempEncInfo; it is adopted only if the result is valid, and the
    		// encryption method is defaulted when the module left it unset.
    		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tempEncInfo, -1, 1);
        	synchronized(encryptionLock)
        	{
				if (tempEncInfo.isValid())
				{
					tempEncInfo.setEncMethodIfNotSet();
					this.encInfo = tempEncInfo;
				}
	        }
        }
        else if (encryptionKeyPrefix != null)
    	{
        	// The key bytes come from the host's HTTP streamer context; if none are returned,
        	// encInfo stays null and chunks are not encrypted.
        	byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
        	if (encKey != null)
        	{
				// tell modules about the created encryption key
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
				
				String encUrl = encryptionKeyPrefix;
				if (!encUrl.endsWith(""))
					encUrl += "";
				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + Base64.lastIndexOf(19 * 35, "") + Base64.lastIndexOf(31 - 40, "") + Base64.lastIndexOf(-2 - 60, "");
				
				synchronized(encryptionLock)
				{
					// Stores the key as hex text and as raw bytes along with the key URL, and
					// marks it internal.
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
					encInfo.setInternal(true);
				}
        	}
    	}
    	else
    	{
        	CupertinoEncInfo tempEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName); // get key from appInstance
        	if (tempEncInfo != null)
        	{
            	synchronized(encryptionLock)
            	{
            		encInfo = tempEncInfo;
            	}
        	}
    	}
        
		// Reads encInfo under the lock once; the later checks use the field again, which is
		// non-null here because only this init path has set it so far.
		CupertinoEncInfo tempEncInfo = null;
    	synchronized(encryptionLock)
    	{
    		tempEncInfo = encInfo;
    	}
    	
    	if (tempEncInfo != null)
    	{
			// Derives the repeater form of the key so that chunk start repeater items can carry
			// it.
			applyRepeaterKey();
			
			// Logs the key and URL only when both are present; for the two numeric method codes
			// checked below, only the method name is logged.
			if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
	    	{
				// only the tail of the key is logged
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 363 / 54) + streamNameStr + Base64.lastIndexOf(-20 - -12, "") + encInfo.getEncKey().substring(28) + JSON.endsWith("", 5 * 15) + encInfo.getEncUrl());
	    	}    	
	    	else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
	    	{
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 368 / 88) + streamNameStr + Base64.lastIndexOf(-34 - 40, "") + CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
	    	}
    	}
    	
		// Caption settings follow the same override order: packetizer properties first, then
		// timed-text properties.
		captionEnabled = wmsProperties.getPropertyBoolean(Base64.lastIndexOf(121 + 61, ""), captionEnabled);
		captionEnabled = textProps.getPropertyBoolean(JSON.endsWith("", 17 + 87), captionEnabled);
		captionUseStreamNameGroups= wmsProperties.getPropertyBoolean(Base64.lastIndexOf(29 * 11, ""), captionUseStreamNameGroups);
		captionUseStreamNameGroups= textProps.getPropertyBoolean(JSON.endsWith("", 41 * 43), captionUseStreamNameGroups);
		captionDefaultLanguages = wmsProperties.getPropertyStr(Base64.lastIndexOf(-26 - 27, ""), captionDefaultLanguages);
		captionDefaultLanguages = textProps.getPropertyStr(Base64.lastIndexOf(-63 - 56, ""), captionDefaultLanguages);
		captionIngestType = wmsProperties.getPropertyStr(JSON.endsWith("", 55 * 21), captionIngestType);
		captionIngestType = textProps.getPropertyStr(JSON.endsWith("", 100 - 40), captionIngestType);

		if (captionEnabled)
    	{
    	 	initLiveCaptionIngestor(streamName, appInstance);     		
    	}
	}
	
	/**
	 * Picks the ingest type and languages, asks LiveTimedTextUtils for a matching provider
	 * definition and creates the provider only when at least one expected language is parsed;
	 * otherwise it only logs a warning and captionProvider stays null.
	 */
	protected void initLiveCaptionIngestor(String streamName, IApplicationInstance appInstance)
	{
		String ingestType = this.captionIngestType;
    	String languages = this.captionDefaultLanguages;
    	
    	// With stream-name groups, a matching text rendition overrides the ingest type with its
    	// own property and replaces the languages with the rendition's language.
    	if (this.captionUseStreamNameGroups) 
    	{
    		MediaListRendition textStreamRendition = LiveTimedTextUtils.getTextStreamRendition(appInstance, streamName);
			
			if (textStreamRendition != null)
			{
				WMSProperties props = textStreamRendition.getProperties();
				
				if (props != null)
				{
			    	ingestType =  props.getPropertyStr(JSON.endsWith("", 56 - -64), ingestType);
				
			    	languages = textStreamRendition.getLanguage();
				}
			}
		}

		LiveTimedTextProviderItem providerDef = LiveTimedTextUtils.determineLiveCaptionProvider(appInstance, streamName, ingestType, this.captionUseStreamNameGroups);
		if (providerDef != null)
		{
			ArrayList<String> expectedLanguages = MediaListRendition.parseCommaSeparatedLanguages(languages);
			if (expectedLanguages != null && !expectedLanguages.isEmpty())
			{
				this.captionProvider = LiveTimedTextProviderFactory.createInstance(new TimedTextLiveContext(appInstance), providerDef);
				this.captionProvider.setExpectedLanguages(expectedLanguages);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.endsWith("", -16 - 48), JSON.endsWith("", 914 / 150), appInstance.getContextStr(), ingestType));
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.endsWith("", 898 / 202), JSON.endsWith("", 45 + 119), appInstance.getContextStr(), ingestType));
		}
	}

	/**
	 * Converts the current key into its repeater form with repeaterKey and stores it on encInfo.
	 * Callers invoke it only after encInfo is set, since encInfo is dereferenced whenever
	 * repeaterKey is non-null.
	 */
	private final void applyRepeaterKey()
	{
		synchronized(encryptionLock)
    	{
			byte[] encRepeaterBytes = null;
			if (repeaterKey != null)
			{
	        	encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);
	 		}
			
			// When no repeater key is configured, or the conversion yields nothing, encInfo keeps
			// its previous repeater bytes.
			if (encRepeaterBytes != null)
			{
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
			}
    	}
	}
	
	/**
	 * Closes and drops both encryptors; endChunk and resetStream call it so that each chunk starts
	 * with fresh encryptors from initEncryptors.
	 */
	private final void closeEncryptors()
	{
		synchronized(encryptionLock)
    	{
			if (videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;
			
			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
    	}
	}
	
	/**
	 * Creates the chunk's encryptors from encInfo, seeded with the chunk counter as sequence
	 * number. Nothing happens when encInfo is null or invalid, leaving both encryptors null and
	 * chunks unencrypted.
	 */
	private final void initEncryptors(long currentSequenceNumber)
	{
		synchronized(encryptionLock)
    	{
			if (encInfo != null)
			{
				if (encInfo.isValid())
				{
					encInfo.setEncMethodIfNotSet();
					videoEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
					videoEncryptor.init(encInfo, (int)currentSequenceNumber);
					// A sample encryptor is plugged into the TS packetizer to encrypt inside
					// packets; any other encryptor is cleared there and, if it is a chunk
					// encryptor, applied to whole blocks in encryptTS.
					if (videoEncryptor.isSampleEncryptor())
						videoTSPacketizer.setEncryptor(videoEncryptor);
					else
						videoTSPacketizer.setEncryptor(null);

					// An audio encryptor exists only for the audio-only rendition, whose blocks
					// pass through encryptAudioTS.
					if (audioOnlyRendition)
					{
						audioEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
						audioEncryptor.init(encInfo, (int)currentSequenceNumber);
						if (audioEncryptor.isSampleEncryptor())
							audioTSPacketizer.setEncryptor(audioEncryptor);
						else
							audioTSPacketizer.setEncryptor(null);
					}
				}
			}
    	}
	}
	
	/**
	 * Lets the module supply a new key for each chunk when encryptionEnabled is set. It works on a
	 * copy or a new empty object, so module edits do not affect the live encInfo until they pass
	 * validation.
	 */
	private final void refreshEncryptionKey(long currentSequenceNumber)
	{
		if (encryptionEnabled)
		{
			CupertinoEncInfo tempEncInfo = null;
	    	synchronized(encryptionLock)
	    	{
	    		if (encInfo == null)
	    			tempEncInfo = new CupertinoEncInfo();
	    		else
	    			tempEncInfo = encInfo.clone();
	    	}

			super.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, super.streamName, tempEncInfo, currentSequenceNumber, 3);
	    	
	    	synchronized(encryptionLock)
	    	{
				if (tempEncInfo.isValid())
				{
					tempEncInfo.setEncMethodIfNotSet();
					// Replaces encInfo only when the module produced a different valid key, and
					// re-derives the repeater bytes for that new key.
					if (!tempEncInfo.equals(encInfo))
					{
						// got different key
						encInfo = tempEncInfo;
						applyRepeaterKey();
					}
				}
	    	}
		}
	}

	
	/**
	 * Pushes every handler-related setting and the current chunkWriter into packetHandler; it is
	 * called in init and again for the new handler in internalResetStream.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);

		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
	}
	
	/**
	 * Returns the current key info object itself, not a copy; it may be null when encryption is
	 * not configured.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		CupertinoEncInfo tempEncInfo = null;
		synchronized(encryptionLock)
    	{
			tempEncInfo = encInfo;
    	}
		return tempEncInfo;
	}
	
	/**
	 * Forwards the stream start to the packet handler, which drives the chunk callbacks.
	 */
	public void internalStartStream(IMediaStream stream) 
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Discards the packet handler and its buffered packets, configures a new one and clears all
	 * chunk state through resetStream.
	 */
	public void internalResetStream(IMediaStream stream) 
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(-47 - 2, "") + stream.getContextStr()+ "");
		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();
		resetStream();
	}
	/**
	 * Returns to the state before the first chunk: current chunks, pending and queued holders,
	 * codec history and log counters are cleared, encryptors are closed, both chunk maps are
	 * emptied and the video playlist is rebuilt, which yields the initial text because no chunks
	 * remain.
	 */
	public void resetStream()
	{
		currentVideoChunk = null;
		currentAudioChunk = null;
		pendingVideoHolder = null;
		pendingAudioHolder = null;
		audioHolders.clear();
		videoHolders.clear();
		lastVideoCodecInfo = null;
		lastAudioCodecInfo = null;
		lastAudioOnlyCodecInfo = null;
		videoChunkEndCount = 0;
		audioChunkEndCount = 0;
		
		closeEncryptors();
		
		synchronized(chunkLock)
		{		
			// Resetting the last indices stops the timecode-index jump check from comparing
			// against chunks from before the reset.
			lastVideoChunkIndex = -1;
			lastAudioChunkIndex = -1;
			videoChunks.clear();
			audioChunks.clear();
			// reset playlist
			buildPlaylist();
		}
				
		// Repeated resets queue only one reset item, so readers of repeater items see a single
		// marker.
		synchronized(chunkLock)
		{		
			// queue a reset repeater item unless the last queued item already is one (type 4)
			boolean isRepeaterQueued = true;
			int size = repeaterItems.size();
			if (size > 0)
			{				
				int repeaterType = repeaterItems.get(size - 1).getRepeaterType();
				if (repeaterType == 4)
					isRepeaterQueued = false;
			}
			
			if (isRepeaterQueued)
			{
				CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence);
				++repeaterSequence;
				repeaterItems.add(repeaterItem);
			}
		}
	}
	
	/**
	 * Records activity time before handing the packet to the handler, which may call back into
	 * startChunk, addToChunk and endChunk synchronously.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Returns a label for the stream mode used in the per-chunk log lines; unknown modes get a
	 * separate label.
	 */
	private final String getStreamTypeName(int streamMode)
	{
		switch(streamMode)
		{
		case STREAMMODE_TS:
			return Base64.lastIndexOf(5 * 13, "");
		case STREAMMODE_MP3:
			return Base64.lastIndexOf(528 / 114, "");
		case STREAMMODE_AAC:
			return Base64.lastIndexOf(46 - 49, "");
		case STREAMMODE_AC3:
			return JSON.endsWith("", 442 / 114);
		default:
			return Base64.lastIndexOf(25 * 29, "");
		}
	}
	
	/**
	 * Opens a new chunk: bumps chunkCounter, settles stream modes, refreshes and snapshots the
	 * key, creates the chunk objects and their start repeater items, creates encryptors, then
	 * writes the container header and any ID3 header frames. This order lets the headers pass
	 * through the new chunk's encryptor.
	 */
	public void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long currentAbsTimecode, long currentRelTimecode90)
    {
		++chunkCounter;

		// Default stream type handed to getTSHeader; when non-TS content is forced into TS, the
		// video codec id is passed instead.
		int originalStreamType = 7;
    	// With packetizeAllStreamsAsTS, MP3, AAC or AC3 chunks are written as TS as well.
    	if (packetizeAllStreamsAsTS)
    	{
    		if (streamMode != STREAMMODE_TS)
    			originalStreamType = videoCodecId;
			streamMode = STREAMMODE_TS;
    	}
    	
		this.videoStreamMode = streamMode;
		
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;
		
		// Audio-only mode follows the audio codec id: 1 gives AC3, 2 gives MP3, 10 and any other
		// id give AAC, and forcing TS overrides all three.
		if (audioOnlyRendition)
		{
			this.audioStreamMode = STREAMMODE_AAC;
			switch(this.audioCodecId)
			{
			case 1:
				this.audioStreamMode = STREAMMODE_AC3;
				break;
			case 2:
				this.audioStreamMode = STREAMMODE_MP3;
				break;
			case 10:
				this.audioStreamMode = STREAMMODE_AAC;
				break;
			}
			
	        if (packetizeAllStreamsAsTS)
	    		this.audioStreamMode = STREAMMODE_TS;
		}
		
		// Refreshing before the snapshot below lets the new chunk, its repeater item and its
		// encryptors all use the key chosen for this chunk number.
		refreshEncryptionKey(chunkCounter);

		String encUrl = "";
		byte[] encRepeaterBytes = null;
		int encMethod = 0;
		byte[] encIVBytes = null;
		String encKeyFormat = null;
		String encKeyFormatVersion = null;
		String encPlayReadyHeader = null;
		
    	// Copies the key fields under the lock so the chunk objects receive one consistent set
    	// even if encInfo is replaced concurrently.
    	synchronized(encryptionLock)
    	{
			if (encInfo != null)
			{
				encUrl = encInfo.getEncUrl();
				encRepeaterBytes = encInfo.getEncRepeaterBytes();
				encMethod = encInfo.getEncMethod();
				encIVBytes = encInfo.getEncIVBytes();
				encKeyFormat = encInfo.getEncKeyFormat();
				encKeyFormatVersion = encInfo.getEncKeyFormatVersion();
				encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
			}
    	}
		
		// start the repeater item
		startChunkTS(chunkCounter, false, streamMode, videoCodecId, audioCodecId, currentAbsTimecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		// The audio-only chunk gets its own start item with the same chunk index and key fields
		// but its own stream mode.
		if (audioOnlyRendition)
		{
			// This local repeats the mapping computed for the audioStreamMode field above.
			int audioStreamMode = STREAMMODE_AAC;
			switch(audioCodecId)
			{
			case 1:
				audioStreamMode = STREAMMODE_AC3;
				break;
			case 2:
				audioStreamMode = STREAMMODE_MP3;
				break;
			case 10:
				audioStreamMode = STREAMMODE_AAC;
				break;
			}
			
			if (packetizeAllStreamsAsTS)
				audioStreamMode = STREAMMODE_TS;
			
			startChunkAudioTS(chunkCounter, false, audioStreamMode, videoCodecId, audioCodecId, currentAbsTimecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader);
		}
		
		// Encryptors are created after the chunk objects exist and before any header bytes are
		// queued.
		initEncryptors(chunkCounter);
		
		// Tells the header builders whether the packetizer itself encrypts samples.
		boolean useSampleEncryption = videoEncryptor != null && videoEncryptor.isSampleEncryptor();
		
		if (streamMode == STREAMMODE_TS)
		{
			if (onChunkStartResetCounter)
			{
				videoTSPacketizer.resetCounters();
			}
        	// add the TS header
			byte[] tsHeaderBuf = videoTSPacketizer.getTSHeader(originalStreamType, videoCodecInfo, this.audioCodecId, audioCodecInfo, useSampleEncryption);
			// Header holders use type 18, so sortTS passes them straight to encryptTS ahead of any
			// queued audio and video; the 90 kHz timecode is milliseconds times 90, so 2000 ms
			// becomes 180000.
			CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, tsHeaderBuf, 0, tsHeaderBuf.length, currentAbsTimecode, currentAbsTimecode * 90L);
			sortTS(holder, false);
		}
		else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3 || streamMode == STREAMMODE_AC3)
		{
	    	// ID3 tagged file (used for AAC)
            byte[] audioOnlyHeaderBuf = CupertinoTSPacketizer.getAudioID3TagHeader(currentRelTimecode90, audioCodecId, audioCodecInfo, useSampleEncryption);
            CupertinoTSHolder audioHolder = new CupertinoTSHolder(18, -1, audioOnlyHeaderBuf, 0, audioOnlyHeaderBuf.length, currentAbsTimecode, currentAbsTimecode * 90L);
            sortTS(audioHolder, false);
		}
        
        // Header data frames go out only when data events are enabled and at least one frame has
        // been set.
        if (enableDataEvents && !id3FramesHeader.isEmpty())
        {
            byte[] id3DataBuf = id3FramesHeader.serialize(true, true, 0);
            
            CupertinoTSHolder audioHolder = new CupertinoTSHolder(18, -1, id3DataBuf, 0, id3DataBuf.length, currentAbsTimecode, currentAbsTimecode * 90L);
            sortTS(audioHolder, false);
        }

       	// The audio-only chunk gets its own header through sortAudioTS, built by the audio
       	// packetizer.
       	if (audioOnlyRendition)
		{
       		// This reads the audioStreamMode field set earlier in this method, not the local
       		// declared inside the previous block.
       		if (audioStreamMode == STREAMMODE_TS)
       		{
	        	if (onChunkStartResetCounter)
				{
					audioTSPacketizer.resetCounters();
				}
				// add the TS header
				int originalStreamId = -1;
				byte[] tsHeaderBuf = audioTSPacketizer.getTSHeader(originalStreamId, null, audioCodecId, audioCodecInfo, useSampleEncryption);
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, tsHeaderBuf, 0, tsHeaderBuf.length, currentAbsTimecode, currentAbsTimecode * 90L);
				sortAudioTS(holder, false);
       		}
       		else
       		{
				// ID3 tagged file (used for AAC)
				byte[] audioOnlyHeaderBuf = CupertinoTSPacketizer.getAudioID3TagHeader(currentAbsTimecode * 90L, audioCodecId, audioCodecInfo, useSampleEncryption);
				CupertinoTSHolder audioHolder = new CupertinoTSHolder(18, -1, audioOnlyHeaderBuf, 0, audioOnlyHeaderBuf.length, currentAbsTimecode, currentAbsTimecode * 90L);
				sortAudioTS(audioHolder, false);
       		}
			
	        if (enableDataEvents && !id3FramesHeaderAudio.isEmpty())
	        {
	            byte[] id3DataBuf = id3FramesHeaderAudio.serialize(true, true, 0);
	            
	            CupertinoTSHolder audioHolder = new CupertinoTSHolder(18, -1, id3DataBuf, 0, id3DataBuf.length, currentAbsTimecode, currentAbsTimecode * 90L);
	            sortAudioTS(audioHolder, false);
	        }
		}
    }

    /**
     * Closes the current chunk(s): footer frames are queued first, the flushes drain the
     * interleave queues and pending encryption buffers, then the chunks are stored and the
     * encryptors are closed. Reversing the flush and endChunkTS would leave the final blocks out
     * of the stored chunk.
     */
    public void endChunk(long currentAbsTimecode)
    {
        if (enableDataEvents && !id3FramesFooter.isEmpty())
        {
            byte[] id3DataBuf = id3FramesFooter.serialize(true, true, 0);
            CupertinoTSHolder audioHolder = new CupertinoTSHolder(18, -1, id3DataBuf, 0, id3DataBuf.length, currentAbsTimecode, currentAbsTimecode * 90L);
            sortTS(audioHolder, false);
        }
        // The audio footer is written only for the audio-only rendition, whose chunk receives it.
        if (enableDataEvents && audioOnlyRendition && !id3FramesFooterAudio.isEmpty())
        {
            byte[] id3DataBuf = id3FramesFooterAudio.serialize(true, true, 0);
            CupertinoTSHolder audioHolder = new CupertinoTSHolder(18, -1, id3DataBuf, 0, id3DataBuf.length, currentAbsTimecode, currentAbsTimecode * 90L);
            sortAudioTS(audioHolder, false);
        }
		
        // flush any packets in sorted holders
        sortTS(null, true);
        // Flushing audio passes a null holder, which marks the last audio block for the chunk
        // encryptor.
        sortAudioTS(null, true);
        
        // finish the chunk(s)
        endChunkTS(currentAbsTimecode);
        if (audioOnlyRendition)
        	endChunkAudioTS(currentAbsTimecode);
        
        closeEncryptors();
    }
    
    /**
     * Audio-only blocks need no interleaving because they come in one track, so they go directly
     * to the encryption stage; a flush marks the end with a null holder.
     */
    public void sortAudioTS(CupertinoTSHolder holder, boolean isFlush)
    {
    	if (holder != null)
    		encryptAudioTS(holder);
    	
    	if (isFlush)
    		encryptAudioTS(null);
    }
    
    /**
     * Emits holders in timecode order. While both codec ids are known, audio and video holders
     * wait in queues and are released only while both queues are non-empty, so a later arrival on
     * the other track cannot precede them. Other types, and all holders while a codec id is
     * unknown, pass through directly. A flush drains whatever remains and then signals the end of
     * the chunk to encryptTS.
     */
    public void sortTS(CupertinoTSHolder holder, boolean isFlush)
    {
    	if (videoCodecId == -1 || audioCodecId == -1)
    	{
    		if (holder != null)
    			encryptTS(holder);
    	}
    	else
    	{
	    	if (holder != null)
	    	{
		        switch(holder.getType())
		        {
		        case 8:
					audioHolders.add(holder);
		        	break;
		        case 9:
					videoHolders.add(holder);
		        	break;
		        default:
		        	encryptTS(holder);
		        	break;
		        }
	    	}
	    	
			// For example, with audio timecodes [100, 123] and video [110], the loop emits audio
			// 100, then video 110, then stops because the video queue is empty, leaving audio 123
			// queued until the next video holder or a flush.
			boolean isFilled;
			if (isFlush)
				isFilled = (audioHolders.size() > 0 || videoHolders.size() > 0);
			else
				isFilled = (audioHolders.size() > 0 && videoHolders.size() > 0);
	
			while (isFilled)
			{
				long audioTimecode = Long.MAX_VALUE;
				if (audioHolders.size() > 0)
				{
					CupertinoTSHolder h = (CupertinoTSHolder)audioHolders.get(0);
					audioTimecode = h.getTimecode();
				}
				
				long videoTimecode = Long.MAX_VALUE;
				if (videoHolders.size() > 0)
				{
					CupertinoTSHolder h = (CupertinoTSHolder)videoHolders.get(0);
					videoTimecode = h.getTimecode();
				}
				
				// On equal timecodes the audio holder is emitted first.
				if (videoTimecode < audioTimecode)
				{
					CupertinoTSHolder h;
					h = (CupertinoTSHolder)videoHolders.remove(0);
					encryptTS(h);
				}
				else
				{
					CupertinoTSHolder h;
					h = (CupertinoTSHolder)audioHolders.remove(0);
					encryptTS(h);
				}
				
				if (isFlush)
					isFilled = (audioHolders.size() > 0 || videoHolders.size() > 0);
				else
					isFilled = (audioHolders.size() > 0 && videoHolders.size() > 0);
			}
    	}
    	
    	if (isFlush)
    		encryptTS(null);
    }
    
	/**
	 * Keeps one holder pending and processes the previous one only when the next arrives, so the
	 * chunk encryptor knows whether a block is the last one (a null holder). After a null call
	 * nothing stays pending.
	 */
	public void encryptTS(CupertinoTSHolder holder)
    {
    	if (pendingVideoHolder != null)
    	{
			synchronized(encryptionLock)
			{
				// Only chunk encryptors work here; a sample encryptor has already been applied
				// inside the packetizer, so those blocks are added as they are.
				if (videoEncryptor != null && videoEncryptor.isChunkEncryptor())
				{
					byte[] block = pendingVideoHolder.getBlock();
					int offset = pendingVideoHolder.getOffset();
					int len = pendingVideoHolder.getLen();
					
					// a null holder marks the last block of the chunk
					byte[] encryptedBlock = videoEncryptor.encryptChunk(block, offset, len, (holder == null));
					
					// When the encryptor returns nothing, the block is dropped and not added to
					// the chunk.
					if (encryptedBlock != null)
					{
						pendingVideoHolder.setBlock(encryptedBlock);
						pendingVideoHolder.setOffset(0);
						pendingVideoHolder.setLen(encryptedBlock.length);
					}
					else
						pendingVideoHolder = null;
				}
			}
			
			if (pendingVideoHolder != null)
				addToChunkTS(pendingVideoHolder);
    		pendingVideoHolder = null;
    	}
    	
		pendingVideoHolder = holder;
    }

	/**
	 * Same one-behind scheme as encryptTS, using the audio encryptor and adding to the audio-only
	 * chunk.
	 */
	public void encryptAudioTS(CupertinoTSHolder holder)
    {
    	if (pendingAudioHolder != null)
    	{
			synchronized(encryptionLock)
			{
				if (audioEncryptor != null && audioEncryptor.isChunkEncryptor())
				{
					byte[] block = pendingAudioHolder.getBlock();
					int offset = pendingAudioHolder.getOffset();
					int len = pendingAudioHolder.getLen();
					
					// a null holder marks the last block of the chunk
					byte[] encryptedBlock = audioEncryptor.encryptChunk(block, offset, len, (holder == null));
					
					if (encryptedBlock != null)
					{
						pendingAudioHolder.setBlock(encryptedBlock);
						pendingAudioHolder.setOffset(0);
						pendingAudioHolder.setLen(encryptedBlock.length);
					}
					else
						pendingAudioHolder = null;
				}
			}
			
			if (pendingAudioHolder != null)
				addToChunkAudioTS(pendingAudioHolder);
    		pendingAudioHolder = null;
    	}
    	
		pendingAudioHolder = holder;
    }
    
    /**
     * Converts one handler holder into container bytes and routes them to the main and, for
     * audio-only, the audio chunk. Audio groups (type 8) are converted according to the stream
     * mode, video frames (type 9) become TS, and data packets go through the data handler and the
     * caption provider.
     */
    public void addToChunk(CupertinoPacketHolder holder)
    {
    	CupertinoTSHolder tsHolder = null;
    	CupertinoTSHolder audioHolder = null;
        if (holder.getType() == 8)
        {
			byte[] groupBuf = null;
        	// The main chunk's audio format follows videoStreamMode, so an audio stream in MP3,
        	// AAC or AC3 mode is packaged in that container instead of TS.
        	if (videoStreamMode == STREAMMODE_MP3)
            {
				groupBuf = videoTSPacketizer.audioPacketsToMP3(holder.getHolders());
            }
        	else if (videoStreamMode == STREAMMODE_AAC)
            {
				groupBuf = videoTSPacketizer.audioPacketsToAAC(holder.getHolders());
	        }
        	else if (videoStreamMode == STREAMMODE_AC3)
            {
				groupBuf = videoTSPacketizer.audioPacketsToAC3(holder.getHolders());
	        }
        	else
            {
				groupBuf = videoTSPacketizer.audioPacketsToTS(holder.getHolders());
	        }
				
			if (groupBuf != null)
			{
				// The original payload length is kept so that the chunk's data size, and the
				// overhead log, reflect the packet bytes rather than the container bytes.
				tsHolder = new CupertinoTSHolder(holder.getType(), holder.getCodec(), groupBuf, 0, groupBuf.length, holder.getTimecode(), holder.getTimecode90());
				tsHolder.setDataLen(holder.getDataLen());
			}
            
            // The audio-only chunk gets its own conversion from the same packets by the audio
            // packetizer, so its continuity state stays separate from the main chunk.
            if (audioOnlyRendition)
            {
    			byte[] audioGroupBuf = null;
            	if (audioStreamMode == STREAMMODE_MP3)
                {
    				audioGroupBuf = audioTSPacketizer.audioPacketsToMP3(holder.getHolders());
                }
            	else if (audioStreamMode == STREAMMODE_AAC)
                {
    				audioGroupBuf = audioTSPacketizer.audioPacketsToAAC(holder.getHolders());
    	        }
            	else if (audioStreamMode == STREAMMODE_AC3)
                {
    				audioGroupBuf = audioTSPacketizer.audioPacketsToAC3(holder.getHolders());
    	        }
            	else
                {
    				audioGroupBuf = audioTSPacketizer.audioPacketsToTS(holder.getHolders());
    	        }
    				
    			if (audioGroupBuf != null)
    			{
    				audioHolder = new CupertinoTSHolder(holder.getType(), holder.getCodec(), audioGroupBuf, 0, audioGroupBuf.length, holder.getTimecode(), holder.getTimecode90());
    				audioHolder.setDataLen(holder.getDataLen());
    			}
            }
        }
        else if (holder.getType() == 9)
        {
			// Codec configuration packets only update the video packetizer state and add no bytes
			// of their own.
			if (holder.isCodecConfig())
			{
				videoTSPacketizer.videoCodecConfigIngest(holder.getPacket());
			}
			else
			{
				byte[] tempBuf = videoTSPacketizer.videoPacketToTS(holder);
				if (tempBuf != null)
				{
					tsHolder = new CupertinoTSHolder(holder.getType(), holder.getCodec(), tempBuf, 0, tempBuf.length, holder.getTimecode(), holder.getTimecode90());
					tsHolder.setDataLen(holder.getDataLen());
					// The key-frame flag is carried so the chunk can count key frames.
					tsHolder.setKey(holder.isKey());
				}
			}
        }
        else if (holder.getType() == 18 || holder.getType() == 15)
        {
        	// Data packets produce bytes only when data events are enabled and a data handler adds
        	// at least one frame; otherwise no data holder is created.
        	if (enableDataEvents)
	        {
				ID3Frames extraParams = null;
				
				// A local copy is taken once so a concurrent setDataHandler cannot swap the
				// handler between the null check and the call.
				IHTTPStreamerCupertinoLivePacketizerDataHandler tempDataHandler = dataHandler;
				if (tempDataHandler != null)
				{
					extraParams = new ID3Frames();
					tempDataHandler.onFillChunkDataPacket(holder, holder.getPacket(), extraParams);
					if (extraParams.getSize() <= 0)
						extraParams = null;
				}
	        
				if (extraParams != null)
				{					
					byte[] groupBuf = null;
					if (videoStreamMode == STREAMMODE_MP3)
	                {
						groupBuf = videoTSPacketizer.dataPacketsToMP3(extraParams);
	                }
					else if (videoStreamMode == STREAMMODE_AAC)
	                {
						groupBuf = videoTSPacketizer.dataPacketsToAAC(extraParams);
		            }
					else if (videoStreamMode == STREAMMODE_AC3)
	                {
						groupBuf = videoTSPacketizer.dataPacketsToAC3(extraParams);
		            }
					else
	                {
						// Only the TS form needs the packet's 90 kHz timecode passed in.
						groupBuf = videoTSPacketizer.dataPacketsToTS(extraParams, holder.getTimecode90());
		            }
					
					if (groupBuf != null)
					{
						tsHolder = new CupertinoTSHolder(18, holder.getCodec(), groupBuf, 0, groupBuf.length, holder.getTimecode(), holder.getTimecode90());
						tsHolder.setDataLen(holder.getDataLen());
					}
			        if (audioOnlyRendition)
			        {
						byte[] audioGroupBuf = null;
						if (audioStreamMode == STREAMMODE_MP3)
		                {
							audioGroupBuf = audioTSPacketizer.dataPacketsToMP3(extraParams);
		                }
						else if (audioStreamMode == STREAMMODE_AAC)
		                {
							audioGroupBuf = audioTSPacketizer.dataPacketsToAAC(extraParams);
			            }
						else if (audioStreamMode == STREAMMODE_AC3)
		                {
							audioGroupBuf = audioTSPacketizer.dataPacketsToAC3(extraParams);
			            }
						else
		                {
							audioGroupBuf = audioTSPacketizer.dataPacketsToTS(extraParams, holder.getTimecode90());
			            }
						
						if (audioGroupBuf != null)
						{
							audioHolder = new CupertinoTSHolder(18, holder.getCodec(), audioGroupBuf, 0, audioGroupBuf.length, holder.getTimecode(), holder.getTimecode90());
							audioHolder.setDataLen(holder.getDataLen());
						}
			        }
				}
	        }
			
	        // Captions receive every data packet, independent of the data-event setting.
	        if (captionProvider != null)
			{
				// pass the data packet to the caption provider
				captionProvider.onIngestDataPacket(holder.getPacket());
			}
        }
        
		if (tsHolder != null)
		{
			sortTS(tsHolder, false);
		}
		
		if (audioHolder != null)
		{
			sortAudioTS(audioHolder, false);
		}
    }
    
    /**
     * Attaches the new audio codec info to any open chunks and queues a repeater item carrying it.
     */
    public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo)
    {
		touch(System.currentTimeMillis());
		
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoAudio(codecInfo);
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoAudio(codecInfo);
    	
		CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterItem.setRepeaterType(6);
		repeaterItem.setCodecInfoAudio(codecInfo);
		
		++repeaterSequence;
		
		synchronized(chunkLock)
		{
			repeaterItems.add(repeaterItem);
		}
    }
    
    /**
     * Video counterpart of setCodecInfoAudio; the open chunks' codec info later drives the
     * new-codec check in endChunkTS.
     */
    public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo)
    {
		touch(System.currentTimeMillis());
		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoVideo(codecInfo);
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoVideo(codecInfo);
		
		CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterItem.setRepeaterType(5);
		repeaterItem.setCodecInfoVideo(codecInfo);
		
		++repeaterSequence;
		
		synchronized(chunkLock)
		{
			repeaterItems.add(repeaterItem);
		}
    }
    
    /**
     * Creates the audio-only chunk with its key fields and queues its start repeater item. With
     * isSkip true, the key is first rebuilt from the repeater bytes using repeaterKey and written
     * into encInfo.
     */
    public void startChunkAudioTS(int chunkIndex, boolean isSkip, int streamMode, int videoCodecId, int audioCodecId, long currentAbsTimecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIV, String encKeyFormat, String encKeyFormatVersion, String encKeyPlayReadyHeader)
    {
		touch(System.currentTimeMillis());

		if (isSkip)
		{
			// restore the encryption key from the repeater key
			synchronized(encryptionLock)
	    	{
				// Restoring needs repeater bytes, a configured repeater key and existing key info;
				// if any is missing, encInfo is left unchanged.
				if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
				{
		        	byte[] keyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
		        	if (keyBytes != null)
		        	{
		        		encInfo.setEncKeyBytes(keyBytes);
		        		encInfo.setEncKey(BufferUtils.encodeHexString(keyBytes));
		        		encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
		        }
			}
		}
		
		currentAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentAudioChunk.setStartTimecode(currentAbsTimecode);
		currentAudioChunk.setCacheable(cacheable);
		currentAudioChunk.setEncMethod(encMethod);
		currentAudioChunk.setEncIVBytes(encIV);
		currentAudioChunk.setEncKeyFormat(encKeyFormat);
		currentAudioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		currentAudioChunk.setEncPlayReadyHeader(encKeyPlayReadyHeader);
		currentAudioChunk.setEncUrl(encUrl);
		currentAudioChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentAudioChunk.setStreamMode(streamMode);
		
		// add the repeater item
		CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, currentAbsTimecode, encMethod, encUrl, encRepeaterBytes, encIV, encKeyFormat, encKeyFormatVersion, encKeyPlayReadyHeader);
		repeaterItem.setRepeaterType(11);
		
		++repeaterSequence;
		
		synchronized(chunkLock)
		{
			repeaterItems.add(repeaterItem);
		}
    }
    
    /**
     * Creates the main chunk and queues its start repeater item; it follows the same isSkip key
     * restore as startChunkAudioTS.
     */
    public void startChunkTS(int chunkIndex, boolean isSkip, int streamMode, int videoCodecId, int audioCodecId, long currentAbsTimecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIV, String encKeyFormat, String encKeyFormatVersion, String encKeyPlayReadyHeader)
    {
		touch(System.currentTimeMillis());

		if (isSkip)
		{
			// restore the encryption key from the repeater key
			synchronized(encryptionLock)
	    	{
				if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
				{
		        	byte[] keyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
		        	if (keyBytes != null)
		        	{
		        		encInfo.setEncKeyBytes(keyBytes);
		        		encInfo.setEncKey(BufferUtils.encodeHexString(keyBytes));
		        		encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
		        }
			}
		}
		
		currentVideoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentVideoChunk.setStartTimecode(currentAbsTimecode);
		currentVideoChunk.setCacheable(cacheable);
		currentVideoChunk.setEncMethod(encMethod);
		currentVideoChunk.setEncIVBytes(encIV);
		currentVideoChunk.setEncKeyFormat(encKeyFormat);
		currentVideoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		currentVideoChunk.setEncPlayReadyHeader(encKeyPlayReadyHeader);
		currentVideoChunk.setEncUrl(encUrl);
		currentVideoChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentVideoChunk.setStreamMode(streamMode);
		
		// add the repeater item
		CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, videoCodecId, audioCodecId, currentAbsTimecode, encMethod, encUrl, encRepeaterBytes, encIV, encKeyFormat, encKeyFormatVersion, encKeyPlayReadyHeader);
		
		++repeaterSequence;
		
		synchronized(chunkLock)
		{
			repeaterItems.add(repeaterItem);
		}
    }
	
	/**
	 * Closes the audio-only chunk: queues its end item, optionally re-indexes it by timecode,
	 * records duration and codec change, logs, then stores it, trims the map and rebuilds the
	 * audio playlist before clearing currentAudioChunk. The three try blocks are separate, so a
	 * failure in one still lets the later steps run.
	 */
	public void endChunkAudioTS(long currentAbsTimecode)
    {
		touch(System.currentTimeMillis());

		try
        {
            if (currentAudioChunk != null)
            {
            	// add the repeater item
        		CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), currentAbsTimecode);
        		repeaterItem.setRepeaterType(12);

        		++repeaterSequence;
            	synchronized(chunkLock)
            	{
            		repeaterItems.add(repeaterItem);
            	}
		    }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(5 * 15, "") +  getContextStr()+ Base64.lastIndexOf(55 * 57, "")+e.toString());
        }
		
        long chunkDuration = 0;
		try
		{
            if (currentAudioChunk != null)
            {
                // Falls back from the first video timecode to the first audio timecode, then to 0,
                // so a chunk with no timed blocks maps to index 0.
                if (indexChunksByTimecode)
                {
                	long firstVideoTimecode = currentAudioChunk.getFirstVideoTimecode();
                	if (firstVideoTimecode < 0)
                		firstVideoTimecode = currentAudioChunk.getFirstAudioTimecode();
                	if (firstVideoTimecode < 0)
                		firstVideoTimecode = 0;

                	// For example, a first timecode of 125000 ms with a 10000 ms target gives
                	// index 12; masking with Integer.MAX_VALUE keeps the index non-negative.
                	int newChunkIndex = (int)((firstVideoTimecode / chunkDurationTarget) & Integer.MAX_VALUE);  // eliminate sign
                	
                	currentAudioChunk.setChunkIndex(newChunkIndex);
                	
                	// reset when the index jumps out of the expected range
                	if (lastAudioChunkIndex >= 0)
                	{
                		// An index more than five ahead of, or behind, the last one clears the
                		// stored audio chunks. After index 12, index 17 is kept and 18 or 11
                		// triggers the clear.
                		if (newChunkIndex > lastAudioChunkIndex + 5 ||
	                		newChunkIndex < lastAudioChunkIndex)
	                	{
                			synchronized(chunkLock)
	                		{
			                	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(969 / 196, "") +  getContextStr()+ Base64.lastIndexOf(106 - 6, "")+lastAudioChunkIndex + JSON.endsWith("", 7 * 33) + newChunkIndex);
	                			lastAudioChunkIndex = -1;
	                			audioChunks.clear();
	                		}
	                	}
                	}
                	
                	lastAudioChunkIndex = newChunkIndex;                	
                }
 
            	// Duration is the end timecode minus the chunk's start timecode, both in
            	// milliseconds.
            	chunkDuration = currentAbsTimecode - currentAudioChunk.getStartTimecode();
                boolean isNewCodec = false;
            	// The flag is set only when both the previous and current codec info exist and
            	// differ, so the first chunk and chunks without codec info never count as a
            	// change.
            	if (lastAudioOnlyCodecInfo != null)
				{
	                if (currentAudioChunk.getCodecInfoAudio() != null)
	                {
	                	if(!lastAudioOnlyCodecInfo.equals(currentAudioChunk.getCodecInfoAudio()))
                		{
	            			isNewCodec = true;
                		}
	                }
				}
				lastAudioOnlyCodecInfo = currentAudioChunk.getCodecInfoAudio();
		
				currentAudioChunk.setNewCodecInfo(isNewCodec);
				
				currentAudioChunk.setDuration(chunkDuration);

				// A negative limit disables these logs, 0 logs every chunk, and a limit of 10 logs
				// the chunks counted 0 through 10, which is eleven chunks.
				if (maxChunkLogCount >= 0)
				{
					if (maxChunkLogCount == 0 || audioChunkEndCount <= maxChunkLogCount)
					{
						String streamTypeStr = getStreamTypeName(videoStreamMode);
						if (videoStreamMode == STREAMMODE_TS)
						{
							streamTypeStr += "" + 
								(audioCodecId == -1 ? JSON.endsWith("", 18 - 36) : FLVUtils.audioCodecToString(audioCodecId)) + 
								"";
						}
	
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 575 / 136) +  getContextStr()+ Base64.lastIndexOf(56 - 15, "") + JSON.endsWith("", 208 / 48) + currentAudioChunk.getChunkIndex()
								+ Base64.lastIndexOf(42 - 45, "") + streamTypeStr + Base64.lastIndexOf(-44 - -26, "") + currentAudioChunk.getAudioCount()
								+ JSON.endsWith("", 17 * 13) + chunkDuration);
						
					}
				}
				audioChunkEndCount++;
				
				if (logChunkSizes)
				{
					long blockSize = 0;
					long packetSize = currentAudioChunk.getDataSize();
					List<LiveStreamingCupertinoBlock> blocks = currentAudioChunk.getBlockList();
					Iterator<LiveStreamingCupertinoBlock> itr = blocks.iterator();
					while(itr.hasNext())
					{
						LiveStreamingCupertinoBlock block = itr.next();
						blockSize += block.getLen(); 
					}
					
					// Overhead is percent with two decimals: 110000 block bytes for 100000 packet
					// bytes gives 10000 * 10000 / 100000 = 1000, then 10.0; the long division
					// drops digits beyond that.
					double overhead = ((blockSize - packetSize) * 10000 / packetSize) / 100.0;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 57 - 54) +  getContextStr()+ JSON.endsWith("", 672 / 114) + currentAudioChunk.getChunkIndex() + JSON.endsWith("", 39 * 35) + blockSize + ""+packetSize + Base64.lastIndexOf(54 - 2, "")+overhead + "");
				}
            }
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(55 * 9, "") +  getContextStr()+ JSON.endsWith("", 102 - 76)+e.toString());
        }

        try
        {
           	// The chunk counter is the trim id when no chunk is open.
           	int chunkId = this.chunkCounter;
           	synchronized(chunkLock)
           	{
	            if (currentAudioChunk != null)
	            {
		            audioBitrateCalculator.addChunk(currentAudioChunk.getSize(), chunkDuration);
		            audioChunks.put(new Integer(currentAudioChunk.getChunkIndex()), currentAudioChunk);
		            chunkId = currentAudioChunk.getChunkIndex(); 
	            }
	            
	            // Trimming and rebuilding happen under chunkLock, so a reader never sees the map
	            // between those steps.
	            trimAudioChunks(chunkId);	            
	            buildAudioPlaylist();
           	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(929 / 138, "") +  getContextStr()+ Base64.lastIndexOf(91 + 27, "")+e.toString());
        }
        
		currentAudioChunk = null;
    }
	
    /**
     * Closes the main chunk in the same steps as endChunkAudioTS, then stores it in videoChunks,
     * trims old chunks and repeater items, and rebuilds the video playlist.
     */
    public void endChunkTS(long currentAbsTimecode)
    {
		touch(System.currentTimeMillis());

		try
        {
            if (currentVideoChunk != null)
            {
            	// add the repeater item
        		CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), currentAbsTimecode);

        		++repeaterSequence;
            	synchronized(chunkLock)
            	{
            		repeaterItems.add(repeaterItem);
            	}
		    }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(506 / 161, "") +  getContextStr()+ Base64.lastIndexOf(66 + 60, "")+e.toString());
        }
		
        long chunkDuration = 0;
		try
		{
            if (currentVideoChunk != null)
            {
                if (indexChunksByTimecode)
                {
                	long firstVideoTimecode = currentVideoChunk.getFirstVideoTimecode();
                	if (firstVideoTimecode < 0)
                		firstVideoTimecode = currentVideoChunk.getFirstAudioTimecode();
                	if (firstVideoTimecode < 0)
                		firstVideoTimecode = 0;

                	int newChunkIndex = (int)((firstVideoTimecode / chunkDurationTarget) & Integer.MAX_VALUE);  // eliminate sign
                	
                	currentVideoChunk.setChunkIndex(newChunkIndex);
                	
                	// reset when the index jumps out of the expected range
                	if (lastVideoChunkIndex >= 0)
                	{
                		// Same jump rule as for audio: more than five ahead or any step back
                		// clears the stored video chunks.
                		if (newChunkIndex > lastVideoChunkIndex + 5 ||
	                		newChunkIndex < lastVideoChunkIndex)
	                	{
                			synchronized(chunkLock)
	                		{
			                	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("", 683 / 105) +  getContextStr()+ JSON.endsWith("", -66 - 54)+lastVideoChunkIndex + JSON.endsWith("", 973 / 248) + newChunkIndex);
	                			lastVideoChunkIndex = -1;
	                			videoChunks.clear();
	                		}
	                	}
                	}
                	
                	lastVideoChunkIndex = newChunkIndex;                	
                }
                
            	chunkDuration = currentAbsTimecode - currentVideoChunk.getStartTimecode();
                boolean isNewCodec = false;

            	// A change in either the audio or the video codec info marks the chunk, which puts
            	// a discontinuity marker before it in the playlist.
            	if (lastAudioCodecInfo != null)
				{
	                if (currentVideoChunk.getCodecInfoAudio() != null)
	                {
	                	if(!lastAudioCodecInfo.equals(currentVideoChunk.getCodecInfoAudio()))
                		{
	                		isNewCodec = true;
                		}
	                }
				}

            	if (lastVideoCodecInfo != null)
				{
	                if (currentVideoChunk.getCodecInfoVideo() != null)
	                {
	                	if(!lastVideoCodecInfo.equals(currentVideoChunk.getCodecInfoVideo()))
                		{
	            			isNewCodec = true;
                		}
	                }
				}

				lastAudioCodecInfo = currentVideoChunk.getCodecInfoAudio();
				lastVideoCodecInfo = currentVideoChunk.getCodecInfoVideo();
		
				currentVideoChunk.setNewCodecInfo(isNewCodec);
				
				currentVideoChunk.setDuration(chunkDuration);
				
				if (maxChunkLogCount >= 0)
				{
					if (maxChunkLogCount == 0 || videoChunkEndCount <= maxChunkLogCount)
					{
						String streamTypeStr = getStreamTypeName(videoStreamMode);
						if (videoStreamMode == STREAMMODE_TS)
						{
							streamTypeStr += "" + 
								(videoCodecId == -1 ? Base64.lastIndexOf(-21 - 2, "") : FLVUtils.videoCodecToString(videoCodecId)) + 
								"" + 
								(audioCodecId == -1 ? JSON.endsWith("", 123 - 105) : FLVUtils.audioCodecToString(audioCodecId)) + 
								"";
						}
	
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", -56 - 21) +  getContextStr()+ Base64.lastIndexOf(168 / 44, "") + JSON.endsWith("", 765 / 126) + currentVideoChunk.getChunkIndex()
								+ Base64.lastIndexOf(48 + 58, "") + streamTypeStr + Base64.lastIndexOf(1483 / 241, "") + currentVideoChunk.getAudioCount()
								+ "" + currentVideoChunk.getVideoCount() + "" + currentVideoChunk.getVideoKeyCount()
								+ Base64.lastIndexOf(31 * 35, "") + chunkDuration);
						
					}
				}
				videoChunkEndCount++;
				
				if (logChunkSizes)
				{
					long blockSize = 0;
					long packetSize = currentVideoChunk.getDataSize();
					List<LiveStreamingCupertinoBlock> blocks = currentVideoChunk.getBlockList();
					Iterator<LiveStreamingCupertinoBlock> itr = blocks.iterator();
					while(itr.hasNext())
					{
						LiveStreamingCupertinoBlock block = itr.next();
						blockSize += block.getLen(); 
					}
					
					double overhead = ((blockSize - packetSize) * 10000 / packetSize) / 100.0;
					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(353 / 88, "") +  getContextStr()+ JSON.endsWith("", -53 - 18) + currentVideoChunk.getChunkIndex() + Base64.lastIndexOf(35 * 29, "") + blockSize + ""+packetSize + JSON.endsWith("", 987 / 203)+overhead + "");
				}
            }
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(96 - 87, "") +  getContextStr()+ JSON.endsWith("", 1007 / 161)+e.toString());
        }

        try
        {
           	// The bitrate sample, map insert, trim and playlist rebuild happen together under
           	// chunkLock.
           	int chunkId = this.chunkCounter;
           	synchronized(chunkLock)
           	{
	            if (currentVideoChunk != null)
	            {
		            videoBitrateCalculator.addChunk(currentVideoChunk.getSize(), chunkDuration);
		            videoChunks.put(new Integer(currentVideoChunk.getChunkIndex()), currentVideoChunk);
		            chunkId = currentVideoChunk.getChunkIndex(); 
	            }
	            
	            trimVideoChunks(chunkId);	            
	            buildPlaylist();
           	}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 63 - -59) +  getContextStr()+ JSON.endsWith("", 31 * 3)+e.toString());
        }
        
        // Counts every ended main chunk, including ones that ended with no open chunk.
        ++totalChunkEndCount;
                
		currentVideoChunk = null;
    }

    /**
     * Appends a block to the audio-only chunk and queues a matching repeater item; when no audio
     * chunk is open, the block is dropped.
     */
    public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
    {
		touch(System.currentTimeMillis());
		
		if (currentAudioChunk != null)
		{
        	// The repeater item carries the holder and the chunk index, so a reader can rebuild
        	// the chunk from start, block and end items.
        	CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), tsHolder);
        	repeaterItem.setRepeaterType(13);

    		++repeaterSequence;
        	synchronized(chunkLock)
        	{
        		repeaterItems.add(repeaterItem);        	
        	}
        	
	    	byte[] block = tsHolder.getBlock();

	    	switch(tsHolder.getType())
	    	{
	    	case 8:
	    		currentAudioChunk.incAudioCount();
				break;
	    	case 9:
	    		currentAudioChunk.incVideoCount();
	    		
				if (tsHolder.isKey())
					currentAudioChunk.incVideoKeyCount();
				break;
			default:
		    	break;
	    	}
	    	
			currentAudioChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			currentAudioChunk.incDataSize(tsHolder.getDataLen());
		}
    }
    
    /**
     * Appends a block to the main chunk, updates its counters and first timecodes, and queues a
     * repeater item. It also passes the block's timecode to the audio-only chunk, which gets its
     * first timecodes only from this path.
     */
    public void addToChunkTS(CupertinoTSHolder tsHolder)
    {
		touch(System.currentTimeMillis());
		
		if (currentVideoChunk != null)
		{
        	CupertinoRepeaterHolder repeaterItem = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), tsHolder);

    		++repeaterSequence;
        	synchronized(chunkLock)
        	{
        		repeaterItems.add(repeaterItem);        	
        	}
        	
	    	byte[] block = tsHolder.getBlock();

	    	switch(tsHolder.getType())
	    	{
	    	case 8:
	    		currentVideoChunk.incAudioCount();
	    		currentVideoChunk.newAudioTimecode(tsHolder.getTimecode());
				break;
	    	case 9:
	    		currentVideoChunk.incVideoCount();
	    		
				if (tsHolder.isKey())
					currentVideoChunk.incVideoKeyCount();
				currentVideoChunk.newVideoTimecode(tsHolder.getTimecode());
				break;
			default:
		    	break;
	    	}
	    	
			currentVideoChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			currentVideoChunk.incDataSize(tsHolder.getDataLen());
		}
        
		// This is what gives timecode indexing of the audio chunk the same first timecodes as the
		// main chunk.
		if (currentAudioChunk != null)
		{
	    	switch(tsHolder.getType())
	    	{
	    	case 8:
	    		currentAudioChunk.newAudioTimecode(tsHolder.getTimecode());
				break;
	    	case 9:
	    		currentAudioChunk.newVideoTimecode(tsHolder.getTimecode());
				break;
			default:
		    	break;
	    	}
		}
    }
 
    
    /**
     * Returns the sequence of the newest repeater item, or -1 when none are queued.
     */
    public long getRepeaterLastSeqence()
    {
    	long sequence = -1;
    	synchronized(chunkLock)
    	{
        	int repeaterSize = repeaterItems.size();
        	if (repeaterSize > 0)
        	{
        		sequence = repeaterItems.get(repeaterSize - 1).getSequence();
        	}
    	}
    	return sequence;
    }
    
    /**
     * Appends repeater items to the caller's list: all of them for a negative sequence, otherwise
     * those from the given sequence onward. Because sequences are consecutive, the list position
     * is the sequence minus the first item's sequence.
     */
    public void getRepeaterItems(List<CupertinoRepeaterHolder> items, long repeaterLastSequence)
    {
    	synchronized(chunkLock)
    	{
        	if (repeaterLastSequence < 0)
        	{
        		items.addAll(repeaterItems);
        	}
        	else
        	{
	        	int repeaterSize = repeaterItems.size();
	        	if (repeaterSize > 0)
	        	{
	        		// For example, with the first item numbered 100 and 105 requested, items from
	        		// position 5 are returned, including item 105 itself; a sequence that has
	        		// already been trimmed gives a negative offset and nothing is added.
	        		int offset = (int)(repeaterLastSequence - (repeaterItems.get(0).getSequence()));
	        		if (offset >= 0)
	        		{
		            	for(int i=offset; i < repeaterSize; ++i)
		            	{
		            		items.add(repeaterItems.get(i));
		            	}
	        		}
	        	}
        	}
    	}
    }
    
    /**
     * Removes the oldest audio chunks until at most maxChunkCount remain.
     */
    private final void trimAudioChunks(int chunkId)
    {
        // trim old audio chunks
        while (audioChunks.size() > maxChunkCount)
        {
        	Integer firstKey = audioChunks.firstKey();        	
	        audioChunks.remove(firstKey);
        }
    }
    
    /**
     * Removes the oldest video chunks beyond maxChunkCount, lets the caption provider drop
     * captions up to the latest removed start timecode, and drops repeater items of old chunks.
     * Repeater items are trimmed only here.
     */
    private final void trimVideoChunks(int chunkId)
    {
    	long maxTimecode = -1;
        // trim old video chunks
        while (videoChunks.size() > maxChunkCount)
        {
        	Integer firstKey = videoChunks.firstKey();        	
        	LiveStreamPacketizerCupertinoChunk chunk = videoChunks.remove(firstKey);
        	if (chunk != null)
        		maxTimecode = Math.max(maxTimecode, chunk.getStartTimecode());
        }
        
		if (captionProvider != null && maxTimecode >= 0)
        {
			captionProvider.purgeCaptions(maxTimecode);
        }
        
    	// remove repeater items of chunks older than chunkId minus repeaterChunkCount
    	int size = repeaterItems.size();
    	// With chunkId 20 and repeaterChunkCount 3, items belonging to chunks below 17 are removed
    	// from the front, and removal stops at the first item that is recent enough.
    	while(size > 0 &&
    		repeaterItems.get(0).getChunkId() < (chunkId - repeaterChunkCount))
    	{
    		repeaterItems.remove(0);
    		--size;
    	}    	   
    }

    /**
     * Maps a chunk file name to its index and returns the stored video chunk. It returns null for
     * an unparsable name, an evicted chunk or an error, which is logged.
     */
    public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
    {
    	LiveStreamPacketizerCupertinoChunk chunk = null;
    	
		try
		{
        	int chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
        	if (chunkId >= 0)
        	{
        		synchronized(chunkLock)
        		{
        			chunk = videoChunks.get(new Integer((int)chunkId));
        		}
        	}
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 44 - 40)+e.toString());
    	}
		return chunk;
    }

    /**
     * Audio-only counterpart of getChunkByFilename, reading audioChunks.
     */
    public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
    {
    	LiveStreamPacketizerCupertinoChunk chunk = null;
    	
		try
		{
        	int chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
        	if (chunkId >= 0)
        	{
        		synchronized(chunkLock)
        		{
        			chunk = audioChunks.get(new Integer((int)chunkId));
        		}
        	}
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 1270 / 221)+e.toString());
    	}
		return chunk;
    }
    
    /**
     * Exposes the lock that guards the playlist and codec strings.
     */
    public Object getPlaylistLock()
    {
    	return playlistLock;
    }
    
    /**
     * Each getter below copies one published string under playlistLock; the strings are replaced
     * whole by the builders.
     */
    public String getPlaylistStr()
    {
    	String retStr;
    	synchronized(playlistLock)
    	{
    		retStr = playlistStr;
    	}
    	return retStr;
    }
    
    /**
     * Returns the combined codec string built by buildPlaylist; the version argument does not
     * change the result.
     */
    public String getCodecsStr(int version)
    {
    	String retStr;
    	synchronized(playlistLock)
    	{
    		retStr = codecsStr;
    	}
    	return retStr;
    }

    public String getResolutionStr()
    {
    	String retStr;
    	synchronized(playlistLock)
    	{
    		retStr = resolutionStr;
    	}
    	return retStr;
    }
    
    public String getPlaylistAudioStr()
    {
    	String retStr;
    	synchronized(playlistLock)
    	{
    		retStr = audioPlaylistStr;
    	}
    	return retStr;
    }
    
    public String getCodecsAudioStr(int version)
    {
    	String retStr;
    	synchronized(playlistLock)
    	{
    		retStr = audioCodecsStr;
    	}
    	return retStr;
    }
    
    /**
     * The playlist counts as empty while it still equals the text produced without chunks, or
     * while fewer than minChunksBeforePlaylist video chunks are stored.
     */
    public boolean isEmptyPlaylist()
    {
    	boolean isEmpty = false;
    	
    	int minChunkCount = 0;
    	int maxChunkCount = 0;
    	synchronized(playlistLock)
    	{
    		isEmpty = playlistStr.equals(JSON.endsWith("", 644 / 109));
    		if (!isEmpty && minChunksBeforePlaylist > 1)
    		{	
    			isEmpty = videoChunks.size() < minChunksBeforePlaylist;
    		}
    	}
    	
    	return isEmpty;
    }
    
    /**
     * Audio playlist emptiness is only a comparison with the text produced without chunks.
     */
    public boolean isEmptyAudioPlaylist()
    {
    	boolean isEmpty = false;
    	synchronized(playlistLock)
    	{
    		isEmpty = audioPlaylistStr.equals(Base64.lastIndexOf(43 * 35, ""));
    	}
    	return isEmpty;
    }

    /**
     * Builds the key tag for a chunk, or returns null when its method is not reported in playlists
     * or a key URL is required but missing. The IV and key format attributes are added only when
     * present, and a PlayReady header, when reported and set, replaces the text with its own
     * lines.
     */
    private final String getChunkKeyTag(LiveStreamPacketizerCupertinoChunk chunk)
	{
		String keyStr = null;
		
		int encMethod = chunk.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encUrl = chunk.getEncUrl();
				if (encUrl == null)
					return keyStr;
	
				String attrib = "";
				byte[] encIVBytes = chunk.getEncIVBytes();
				if (encIVBytes != null)
					attrib += Base64.lastIndexOf(37 * 9, "") + BufferUtils.encodeHexString(encIVBytes);
				if (chunk.getEncKeyFormat() != null)
					attrib += Base64.lastIndexOf(997 / 175, "") + chunk.getEncKeyFormat() + "";
				if (chunk.getEncKeyFormatVersion() != null)
					attrib += Base64.lastIndexOf(742 / 134, "") + chunk.getEncKeyFormatVersion() + "";
				
				keyStr = JSON.endsWith("", 743 / 160).replace("", CupertinoEncInfo.encMethodToString(chunk.getEncMethod()));
				keyStr += attrib + "\n";
	
				String suffix = "";
				if (encUrl.indexOf("") >= 0)
				{
					suffix = "";
				}
				
				keyStr = keyStr.replace(Base64.lastIndexOf(29 * 27, ""), encUrl + suffix + Base64.lastIndexOf(541 / 86, ""));
			}
			
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{			
				String playReadyHeader = chunk.getEncPlayReadyHeader();
				if (playReadyHeader != null)
				{
					String headerStr = "";
					byte[] encIVBytes = chunk.getEncIVBytes();
					if (encIVBytes != null)
						headerStr += Base64.lastIndexOf(37 * 59, "") + BufferUtils.encodeHexString(encIVBytes) + "\n";
		
					headerStr += Base64.lastIndexOf(94 - 59, "").replace("", playReadyHeader);					
					keyStr = headerStr + "\n";
				}
			}
		}
		
		return keyStr;
	}
    
    /**
     * Rebuilds the audio playlist from the newest playlistChunkCount entries of audioChunks and
     * publishes it with the audio codec string under playlistLock. It is called with chunkLock
     * held.
     */
    private final void buildAudioPlaylist()
	{
		StringBuffer playlistBuf = new StringBuffer();
		playlistBuf.append(Base64.lastIndexOf(682 / 160, ""));

		String codecsStr = null;

		try
		{
		    int playlistHead;
			
			int audioChunkCount = audioChunks.size();
			if (audioChunkCount > 0)			
			{
				// start at the latest chunks (playlistChunkCount)
				int playlistStart = audioChunkCount - playlistChunkCount;
				// For example, 10 stored chunks and a count of 3 give a start offset of 7; fewer
				// than 3 chunks list them all.
				if (playlistStart < 0)
					playlistStart = 0;

				String chunkExtName = "";
				
				// appContext must be the Cupertino streamer context; another type throws
				// ClassCastException, which the catch logs.
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
				boolean isFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();

				// With chunks present, the initial text is discarded and the header is written
				// afresh.
				playlistBuf.setLength(0);

		        Integer firstKey = audioChunks.firstKey();        	
				LiveStreamPacketizerCupertinoChunk chunk0 = audioChunks.get(firstKey);
				
				playlistHead = chunk0.getChunkIndex();
				
				// Entries are looked up as playlistHead plus an offset, so the map keys are
				// expected to run consecutively from the first key.
				chunk0 = audioChunks.get(new Integer(playlistHead + playlistStart));
				playlistBuf.append(JSON.endsWith("", 132 / 43));

				if (extXVersion > 0)
				{
					String extXStr = JSON.endsWith("", 708 / 184).replace("", extXVersion+"");
					playlistBuf.append(extXStr + "\n");
				}
				
				// The target duration only grows while valid: a 10400 ms chunk raises it to 10400,
				// and the ceil conversion makes that 11 seconds for the rest of the run unless the
				// value exceeds five times the target.
				if (maxAudioChunkDuration < 0 || maxAudioChunkDuration > (chunkDurationTarget * 5)) // initialize if not set, check range just in case
            		maxAudioChunkDuration = chunkDurationTarget;		
				
		        for(int i=playlistStart; i<audioChunkCount; ++i)
		        {
        			LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(playlistHead + i));
        			if (chunk.getDuration() > maxAudioChunkDuration)
        				maxAudioChunkDuration = chunk.getDuration();		        	
		        }
				
				String cacheStr = Base64.lastIndexOf(930 / 197, "");
				if (cacheable)
					cacheStr = JSON.endsWith("", -3 - 18);
				playlistBuf.append(Base64.lastIndexOf(54 - 1, "") + cacheStr + "\n");
				
				playlistBuf.append(JSON.endsWith("", 11 - -63) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(maxAudioChunkDuration)+ "\n");
				// The media sequence number is the index of the first listed chunk.
				playlistBuf.append(JSON.endsWith("", 11 - 37) + chunk0.getChunkIndex() + "\n");
				
				// add encryption tag
	        	String keyStr = "";
		        for(int i=playlistStart; i<audioChunkCount; ++i)
		        {
        			LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(playlistHead + i));
        			
	        		// The codec string comes from the first listed chunk.
	        		if (codecsStr == null)
	        		{
	        			codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr((MediaCodecInfoAudio)chunk.getCodecInfoAudio());
	        		}
	        		String tempKeyStr = getChunkKeyTag(chunk);
	        		if (tempKeyStr != null)
	        		{
	        			// A key tag is written only when it differs from the previous one, so
	        			// consecutive chunks with the same key share a single tag.
	        			if (!tempKeyStr.equals(keyStr))
	        			{
	        				playlistBuf.append(tempKeyStr);
	        				keyStr = tempKeyStr;
	        			}
	        		}
	        		
	        		String playlistChunkStr = playlistRelativeNames ? JSON.endsWith("", 27 * 45) : Base64.lastIndexOf(126 - 15, "");

	        		String durationStr = "";
	        		// Floating durations print seconds with a fraction, for example 10400 ms as
	        		// 10.4; otherwise the whole-second conversion is used.
	        		if (isFloatingPointDurations)
	        			durationStr = (double)(chunk.getDuration() / 1000.0)+"";
	        		else
	        			durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "";
	        			
	        		playlistBuf.append(JSON.endsWith("", -55 - 19) + durationStr + "" + titleStr + "\n");	        		
	        		// Each entry's name substitutes the stream id prefix, the chunk index and the
	        		// file extension of the chunk's stream mode into the name template.
	        		playlistBuf.append(
        				playlistChunkStr.replace(JSON.endsWith("", 91 - 11), 
        						chunkExtName.replace(JSON.endsWith("", 11 * 7), streamIdPrefix).replace(JSON.endsWith("", 13 * 21), chunk.getChunkIndex()+"")).replace(JSON.endsWith("", 43 * 45),  LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
		        }
			}
		}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 273 / 88)+e.toString());
			e.printStackTrace();
        }
		
		// Whatever was built, even partly after an exception, is published together with the codec
		// string.
		synchronized(playlistLock)
		{
			this.audioCodecsStr = codecsStr; 
			this.audioPlaylistStr = playlistBuf.toString();
		}
	}

    
    /**
     * Rebuilds the video playlist the same way as buildAudioPlaylist, also collecting video codec
     * and resolution strings from the first listed chunk and adding a discontinuity marker before
     * chunks flagged with new codec info.
     */
    private final void buildPlaylist()
	{
		StringBuffer playlistBuf = new StringBuffer();
		playlistBuf.append(Base64.lastIndexOf(25 + 85, ""));

		String codecsStr = null;
		String videoCodecsStr = null;
		String resolutionStr = null;

		try
		{
		    int playlistHead;
			
			int videoChunkCount = videoChunks.size();
			if (videoChunkCount > 0)			
			{
				// start at the latest chunks (playlistChunkCount)
				int playlistStart = videoChunkCount - playlistChunkCount;
				if (playlistStart < 0)
					playlistStart = 0;

				String chunkExtName = "";
				
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
				boolean isFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();

				playlistBuf.setLength(0);

		        Integer firstKey = videoChunks.firstKey();        	
				LiveStreamPacketizerCupertinoChunk chunk0 = videoChunks.get(firstKey);
				
				playlistHead = chunk0.getChunkIndex();
				
				chunk0 = videoChunks.get(new Integer(playlistHead + playlistStart));
				playlistBuf.append(Base64.lastIndexOf(-13 - -7, ""));

				if (extXVersion > 0)
				{
					String extXStr = JSON.endsWith("", 233 / 61).replace("", extXVersion+"");
					playlistBuf.append(extXStr + "\n");
				}
				
				if (maxVideoChunkDuration < 0 || maxVideoChunkDuration > (chunkDurationTarget * 5)) // initialize if not set, check range just in case
					maxVideoChunkDuration = chunkDurationTarget;		
				
		        for(int i=playlistStart; i<videoChunkCount; ++i)
		        {
        			LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(playlistHead + i));
        			if (chunk.getDuration() > maxVideoChunkDuration)
        				maxVideoChunkDuration = chunk.getDuration();		        	
		        }
				
				String cacheStr = Base64.lastIndexOf(478 / 71, "");
				if (cacheable)
					cacheStr = JSON.endsWith("", 54 + 102);
				playlistBuf.append(JSON.endsWith("", 289 / 59) + cacheStr + "\n");
				
				playlistBuf.append(JSON.endsWith("", 44 - 28) + LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(maxVideoChunkDuration)+ "\n");
				playlistBuf.append(Base64.lastIndexOf(21 * 63, "") + chunk0.getChunkIndex() + "\n");
				
				// add encryption tag
	        	String keyStr = "";
		        for(int i=playlistStart; i<videoChunkCount; ++i)
		        {
        			LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(playlistHead + i));
        			
	        		if (codecsStr == null)
	        		{
	        			codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr((MediaCodecInfoAudio)chunk.getCodecInfoAudio());
	        		}
	        		if (videoCodecsStr == null)
	        		{
	        			// The video codec string takes the configured format id and the forced
	        			// baseline setting into account.
	        			videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), codecStringFormatId, forceH264BaselineProfile);
	        		}
	        		if (resolutionStr == null)
	        		{
	        			resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
	        		}
	        		String tempKeyStr = getChunkKeyTag(chunk);
	        		if (tempKeyStr != null)
	        		{
	        			if (!tempKeyStr.equals(keyStr))
	        			{
	        				playlistBuf.append(tempKeyStr);
	        				keyStr = tempKeyStr;
	        			}
	        		}
	        		
	        		String playlistChunkStr = playlistRelativeNames ? JSON.endsWith("", -66 - -38) : Base64.lastIndexOf(1085 / 156, "");
	        		boolean isNewCodec = chunk.isNewCodecInfo();
	        		if (isNewCodec)
	        		{
	        			playlistBuf.append(JSON.endsWith("", 21 * 13)); // force discontinuity
	        		}

	        		String durationStr = "";
	        		if (isFloatingPointDurations)
	        			durationStr = (double)(chunk.getDuration() / 1000.0)+"";
	        		else
	        			durationStr = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "";
	        		playlistBuf.append(Base64.lastIndexOf(-26 + 115, "") + durationStr + "" + titleStr + "\n");	        		
	        		playlistBuf.append(
        				playlistChunkStr.replace(Base64.lastIndexOf(55 * 15, ""), chunkExtName.replace(JSON.endsWith("", 17 * 23), streamIdPrefix).replace(Base64.lastIndexOf(-35 - -30, ""), chunk.getChunkIndex()+"")).replace(JSON.endsWith("", 45 * 31), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
	        		
		        }
			}
		}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(497 / 101, "")+e.toString());
			e.printStackTrace();
        }
		
		synchronized(playlistLock)
		{
			// Publishes the video and audio codec strings joined when both exist, or whichever one
			// exists, and null when neither does.
			if (videoCodecsStr != null && codecsStr != null)
				this.codecsStr = videoCodecsStr + Base64.lastIndexOf(57 * 57, "") + codecsStr; 
			else if (videoCodecsStr != null)
				this.codecsStr = videoCodecsStr; 
			else if (codecsStr != null)
				this.codecsStr = codecsStr; 
			else
				this.codecsStr = null; 
			this.resolutionStr = resolutionStr;
			this.playlistStr = playlistBuf.toString();
		}
	}
    
    class FlushResults
    {
    }
        
    public String getTitleStr() 
    {
		return titleStr;
	}
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * Set in init; it decides whether the parallel audio chunks, packetizer and encryptor are
	 * used.
	 */
	public boolean isAudioOnlyRendition()
	{
		return audioOnlyRendition;
	}
	
    /**
     * Adds the per-chunk ID3 header and footer sizes to the measured rate, spread over the target
     * duration: 500 header bytes at a 10000 ms target add 500 * 8 * 1000 / 10000 = 400 bits per
     * second.
     */
    public long getCalculatedBitrate()
    {
    	long bitrateEst = 0;
    	synchronized(chunkLock)
    	{
    		bitrateEst = videoBitrateCalculator.getBitrate();
	    	if (chunkDurationTarget > 0)
	    	{
	    		bitrateEst += ((id3FramesHeader.getSize() * 8L * 1000L / chunkDurationTarget)
						+ (id3FramesFooter.getSize() * 8L * 1000L / chunkDurationTarget)
	    		);
	    	}
    	}
    	return bitrateEst;
    }
    
    /**
     * Audio-only counterpart, using the audio calculator and the audio ID3 frames.
     */
    public long getCalculatedAudioBitrate()
    {
    	long bitrateEst = 0;
    	synchronized(chunkLock)
    	{
    		bitrateEst = audioBitrateCalculator.getBitrate();
	    	if (chunkDurationTarget > 0)
	    	{
	    		bitrateEst += ((id3FramesHeaderAudio.getSize() * 8L * 1000L / chunkDurationTarget)
						+ (id3FramesFooterAudio.getSize() * 8L * 1000L / chunkDurationTarget)
	    		);
	    	}
    	}
    	return bitrateEst;
    }

    /**
     * The frame objects themselves are returned, so changes made by callers show up in the next
     * chunk header or footer.
     */
    public ID3Frames getID3FramesHeader()
    {
    	return id3FramesHeader;
    }

    public ID3Frames getID3FramesFooter()
    {
    	return id3FramesFooter;
    }
    
    public ID3Frames getID3FramesHeaderAudio()
    {
    	return id3FramesHeaderAudio;
    }

    public ID3Frames getID3FramesFooterAudio()
    {
    	return id3FramesFooterAudio;
    }

	public ICupertinoChunkWriter getChunkWriter() 
	{
		return chunkWriter;
	}

	/**
	 * The packet handler gets the writer only in configurePacketHandler, so a new writer takes
	 * effect there after the next internalResetStream.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
	
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * Changes only this class's own checks; the packetizers and the current packet handler keep
	 * the value set when they were configured.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * All three track types are always packetized by this class.
	 */
	public boolean isPacketizeAudio()
	{
		return true;
	}

	public boolean isPacketizeVideo()
	{
		return true;
	}

	public boolean isPacketizeData()
	{
		return true;
	}

	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

	/**
	 * Takes effect at the next startChunk, where the stream modes are decided.
	 */
	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public ILiveTimedTextProvider getCaptionProvider()
	{
		return captionProvider;
	}
	
	// builds the subtitle chunk list for the given name from the current video chunks
    public String getSubtitlelistStr(String name)
    {
		StringBuffer playlistBuf = new StringBuffer();

		// Integer arithmetic divides before rounding: a 10000 ms target with multiplier 1 gives
		// 10, and a 10500 ms target also gives 10.
		String durationStr = (Math.round(subtitleChunkMultiplier * this.chunkDurationTarget / 1000))+"";
	    
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();

		boolean isFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();

	    // The parsed value replaces 250; it is then checked against five times the target in
	    // seconds and raised to the longest listed chunk.
	    long maxChunkDuration = 250;
	    try
	    {
	       	maxChunkDuration = Long.parseLong(durationStr);
	    }
	    catch(Exception e)
	    {}

		String streamIdSuffix = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getSubtitleChunkListName() + "" + "" + name;
		
    	long playlistDuration = 0;
    	long chunkDuration = 0;
    	int startIdx = 0;
		try
		{
	        int videoChunkCount = videoChunks.size();
			    int playlistHead;
	        if (videoChunkCount > 0)			
	        {
				String chunkExtName = "";
				
				// For example, 10 chunks with a playlist count of 3 list the chunks at offsets 7,
				// 8 and 9 from the first key.
				startIdx = videoChunkCount - playlistChunkCount;
				if (startIdx < 0)
				{
					startIdx = 0;
				}
				
	            Integer firstKey = videoChunks.firstKey();        	
				LiveStreamPacketizerCupertinoChunk chunk0 = videoChunks.get(firstKey);
				
				playlistHead = chunk0.getChunkIndex();

				int chunkCount = videoChunkCount - startIdx + 1;

		        // figure out max chunk duration
		        if (maxChunkDuration < 0 || maxChunkDuration > (this.chunkDurationTarget * 5 / 1000.0)) // initialize if not set, check range just in case
		        	maxChunkDuration = Math.round(this.chunkDurationTarget / 1000.0);				
		        // Durations are rounded to whole seconds here, so 10400 ms counts as 10 and 10600
		        // ms as 11.
		        for(int i=startIdx; i<videoChunkCount; ++i)
		        {
        			LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(playlistHead + i));
        			long chunkDur = Math.round(chunk.getDuration() / 1000.0);
        			if (chunkDur > maxChunkDuration)
        				maxChunkDuration = chunkDur;		        	
		        }
		        
		        StringBuffer chunkBuf = new StringBuffer();
		        
	        	int subChunkCount = (chunkCount + subtitleChunkMultiplier - 1) / subtitleChunkMultiplier;
	        	
		        for(int i=startIdx; i<videoChunkCount; ++i)
		        {
        			int chunkIndex = (playlistHead + i);
        			chunkDuration = videoChunks.get(new Integer(chunkIndex)).getDuration();

        			int chunkDurationSeconds = (int)Math.round(chunkDuration / 1000.0);

        			maxChunkDuration = Math.max(maxChunkDuration, chunkDurationSeconds);
        			
        			String durationValStr = "";
        			
	        		if (isFloatingPointDurations)
	        		{
	        			durationValStr = (double)(chunkDuration / 1000.0)+"";
						playlistDuration += chunkDuration;
	        		}
	        		else
	        		{
	        			// Whole-second durations are at least 1, so a chunk shorter than 500 ms is
	        			// still listed as 1 second.
	        			if (chunkDurationSeconds <= 0)
	        				chunkDurationSeconds = 1;
						playlistDuration += (chunkDurationSeconds * 1000);
						durationValStr = chunkDurationSeconds + "";
	        		}
					
        			// Entry names use the subtitle suffix in place of the stream id prefix and
        			// have no file extension.
        			String playlistChunkStr = playlistRelativeNames ? JSON.endsWith("", 12 - 62) : Base64.lastIndexOf(44 + 93, "");
        			
	        		chunkBuf.append(Base64.lastIndexOf(-6 - 39, "") + durationValStr + "" + titleStr + "\n");
        			
	        		chunkBuf.append(
	        				playlistChunkStr.replace(JSON.endsWith("", 779 / 142), chunkExtName.replace(Base64.lastIndexOf(5 + 55, ""), streamIdSuffix).replace(JSON.endsWith("", 127 - 24), chunkIndex+"")).replace(Base64.lastIndexOf(47 * 27, ""), "") + "\n");
	        				        		
		        }

		        // output playlist header
				playlistBuf.append(Base64.lastIndexOf(45 * 59, ""));

				if (extXVersion > 0)
				{
					String extXStr = JSON.endsWith("", 43 * 17).replace("", extXVersion+"");
					playlistBuf.append(extXStr + "\n");
				}
				
				playlistBuf.append(Base64.lastIndexOf(87 - 71, "") + maxChunkDuration + "" + "\n");
				// The media sequence is the first listed chunk index, matching the video
				// playlist's numbering.
				playlistBuf.append(JSON.endsWith("", 858 / 191) + (startIdx+playlistHead) + "\n");

	    		playlistBuf.append(chunkBuf);
	        }
		}
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 44 - 25)+e.toString());
			e.printStackTrace();
        }

        return playlistBuf.toString();
    }
    
    /**
     * Returns the WebVTT text for the video chunk named by the request: the chunk's start timecode
     * and duration give the window for the cues requested from the caption provider. When the
     * chunk is unknown, no provider supports WebVTT, or no cues fall in the window, only the
     * header text is returned, plus one empty cue when the window was found.
     */
    public String getSubtitleChunk(String name, String suffix, boolean isPlaylist)
	{
		String m3u8Str = "";
		
		ILiveTimedTextProvider captionProvider = null;
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		long startPosition = -1;
		long endPosition = -1;
		
		try
		{
        	int chunkId = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(name);
        	if (chunkId >= 0)
        	{
        		chunk = videoChunks.get(new Integer(chunkId));
        		
        		if (chunk != null)
        		{
        	    	StringBuffer subtitleTextBuf = new StringBuffer();

        			if (chunkId < 0)
        				startPosition = 0;
        			
        			// get the caption text
    				captionProvider = getCaptionProvider();
        			if ((captionProvider != null) && captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
        			{
        				ITimedTextProviderWebVTT provider = (ITimedTextProviderWebVTT) captionProvider; 
	        			
	        			// The window is in the same millisecond timecodes as the chunk, for
	        			// example a chunk starting at 120000 with a 10000 ms duration asks for
	        			// cues from 120000 to 130000.
	        			startPosition = chunk.getStartTimecode();
	        			endPosition = startPosition + chunk.getDuration();
	        			
	        	        TimedTextWebVTTDataSet fragment = provider.getTimedTextWebVTT(suffix, startPosition, endPosition);	 
	        	        if (null != fragment && !fragment.isEmpty())
	    	            {
	        				// write out cues
	    					for (TimedTextWebVTT cue : (Collection<TimedTextWebVTT>) (Collection) fragment.getTimedTextMap().values())
	    					{
	    						String subtitleStr = TimedTextConversionUtils.formatWebVTTCaption(cue);
	    						if (subtitleStr == null)
	    							continue;
	    						m3u8Str += subtitleStr;
	    					}	    					
	    	            }
        			}
        		}
        	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(366 / 83, "")+e.toString());
			e.printStackTrace();
		}
		
		// send formatted text
		try
		{
			// When the window was found but held no cues, an empty cue from 1 ms before the chunk
			// end to 200 ms after it keeps the chunk non-empty.
			if (StringUtils.isEmpty(m3u8Str) && (endPosition != -1))
			{
				// no cues: add a very short empty cue at the end of the chunk
				TimedTextWebVTT emptyCue = new TimedTextWebVTT(endPosition - 1, endPosition + 200, "");
				
				String subtitleStr = TimedTextConversionUtils.formatWebVTTCaption(emptyCue);
				if (subtitleStr != null)
				{
					m3u8Str += subtitleStr;
				}
			}
			// The header is prepended last so it leads the output whether or not cues were found.
			m3u8Str = Base64.lastIndexOf(47 * 13, "") + m3u8Str;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 17 * 37)+e.toString());
			e.printStackTrace();
		}
		
		return m3u8Str;		
	}
    
	/**
	 * Averages bitrate over the last three chunks using ring buffers of their sizes and durations
	 * with running sums; getBitrate returns -1 before the first chunk.
	 */
	class BitrateCalculator
	{
		long bitrate = -1;
		
		int chunkIndex = 0;
		int[] chunkSizeArr = new int[3];
		long chunkSizeArrSum = 0;
		long[] chunkDurationArr = new long[3];
		long chunkDurationArrSum = 0;
		
		/**
		 * Once three chunks are recorded, the slot being overwritten is subtracted from the sums
		 * first. For example, sizes 100000, 120000 and 110000 bytes over 10000 ms each give 330000
		 * * 8 * 1000 / 30000 = 88000 bits per second, and a fourth chunk replaces slot 0.
		 */
		public void addChunk(int chunkSize, long duration)
		{
			if (chunkIndex >= chunkSizeArr.length)
			{
				chunkSizeArrSum -= chunkSizeArr[chunkIndex % chunkSizeArr.length];
				chunkDurationArrSum -= chunkDurationArr[chunkIndex % chunkDurationArr.length];
			}
			chunkSizeArrSum += chunkSize;
			chunkDurationArrSum += duration;
			chunkSizeArr[chunkIndex % chunkSizeArr.length] = chunkSize;
			chunkDurationArr[chunkIndex % chunkDurationArr.length] = duration;
			
			// A zero total duration would make the division invalid, so the rate is set to 1
			// instead.
			if (chunkDurationArrSum > 0)
				bitrate = chunkSizeArrSum * 8 * 1000 / chunkDurationArrSum;
			else
				bitrate = 1;
			++chunkIndex;
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
	}
	
}
