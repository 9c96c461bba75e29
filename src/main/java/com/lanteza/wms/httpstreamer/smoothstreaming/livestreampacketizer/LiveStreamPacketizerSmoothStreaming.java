/*
 * Builds a live Smooth Streaming presentation from one incoming media stream. Packets pass through
 * a SmoothStreamingPacketHandler, which calls back into the start, add, header and end fragment
 * methods. Those methods fill pending audio and video fragments keyed by start timecode, publish
 * each one into a finished fragment collection once its header arrives, and record every step as a
 * repeater holder in a per-track list that shares one sequence counter. Each publish or clear
 * calls updateISMCXML, which rebuilds the manifest text from the finished collections and caches
 * the whole text and its pieces under ismcXMLLock for the getters. init must run before packets
 * arrive, because it reads configuration, pushes limits into the fragment collections, sets up
 * optional PlayReady encryptors and initialises the packet handler.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Multiplies a millisecond value into the timecode units the fragments use. updateISMCXML
	 * multiplies the manifest target duration and the DVR window by it, and getPlaylistDuration
	 * divides by it to get milliseconds back. For example, 24000 ms becomes 240,000,000.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;

    /**
     * Finished fragments per track. The number passed to each collection is the same one that
     * track's repeater list and repeater holders carry as their type.
     */
    protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
    protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
    /**
     * In-progress fragments keyed by start timecode. An entry is created by start*Fragment, gets
     * frames from add*MediaPacket and a duration from end*Fragment, and leaves the map only when
     * set*Header removes it to publish it.
     */
    protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
    protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

    /**
     * Last complete manifest text. It is replaced only when updateISMCXML finds at least one
     * non-empty fragment collection.
     */
    protected String xmlISMC = JSON.endsWith("", 30 - 20);
    /**
     * Cached manifest pieces that the getters return. updateISMCXML writes them together inside
     * ismcXMLLock, through this-qualified assignments, because its locals use the same names.
     */
    protected String xmlSmoothStreamingMedia = "";
    protected boolean xmlIsVideo = false;
    protected String xmlStreamIndexVideo = "";
    protected String xmlQualityLevelVideo = "";
    protected String xmlSamplesVideo = "";
    protected boolean xmlIsAudio = false;
    protected String xmlStreamIndexAudio = "";
    protected String xmlQualityLevelAudio = "";
    protected String xmlSamplesAudio = "";
    protected boolean xmlIsData = false;
    protected String xmlData = "";
    protected boolean xmlIsProtection = false;
    protected String xmlProtection = "";
    
    /**
     * Guards the cached manifest fields. It is also handed to dataTracks and exposed through
     * getManifestLock.
     */
    protected Object ismcXMLLock = new Object();

    protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
    
    /**
     * Defaults that init may override from properties. The durations are in milliseconds, and the
     * manifest and repeater ones are scaled by MILLISTOSILVERLIGHT where timecodes are compared.
     */
    protected int readAheadSize = 2;
    protected int smoothStreamingMediaMajorVersion = 2;
    protected int smoothStreamingMediaMinorVersion = 1;
    protected int smoothBufferTargetDuration = 50000;
    protected int smoothMinimumVideoFragmentDuration = 0;
    protected int smoothBufferMinFragmentCount = 4;
    protected int smoothManifestTargetDuration = 24000;
    protected int smoothManifestMinFragmentCount = 4;
    protected int smoothRepeaterTargetDuration = 24000;
    protected int smoothRepeaterMinFragmentCount = 4;
    protected int smoothPlayReadyH264ClearSize = 5;
    protected int smoothFragmentTargetAudioDuration = 2000;
    protected int smoothFragmentMaximumAudioDuration = 20000;
    /**
     * Per-track fragment id counters, post-incremented at each fragment start, so the first id is
     * 0. The chunk log limit is compared against these ids.
     */
    protected long nextFragmentIdVideo = 0;
    protected long nextFragmentIdAudio = 0;
    /**
     * Chunk logging limit. A negative value disables the per-fragment info log, 0 logs every
     * fragment, and a positive value logs only fragment ids up to and including it.
     */
    protected int  maxChunkLogCount = 10;
    protected int packetSortTime = 0;
    protected boolean alignAudioWithVideo = false;

    /**
     * Shared by both repeater lists, repeaterSeq and the PlayReady key info and encryptors. This
     * makes adding a holder and bumping the sequence one atomic step across both tracks.
     */
    protected Object reapeaterItemsLock = new Object();
    /**
     * Incremented once for every holder added to either repeater list, whatever its repeater type.
     */
    protected long repeaterSeq = 0;
    protected SmoothStreamingRepeaterList repeaterListAudio = null;
    protected SmoothStreamingRepeaterList repeaterListVideo = null;
    
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	
    /**
     * Audio and video get separate encryptors, both initialised from the same key info by
     * setPlayReadKeyInfo.
     */
    protected PlayReadyKeyInfo playReadyKeyInfo = null;
    protected PlayReadyEncryptor playReadyEncryptorAudio = null;
    protected PlayReadyEncryptor playReadyEncryptorVideo = null;
    protected String contextStr = "";
    protected IHTTPStreamerApplicationContext appContext = null;
    
    /**
     * Data fragments have no pending map and no repeater list. addDataFragment publishes them
     * directly.
     */
    protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
    protected long nextFragmentIdData = 0;
    protected boolean xmlIsLiveData = false;

    protected boolean enableDataEvents = false;
    protected int dataEventFrequency = 2000;

    private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler =  null;
    private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler =  null;

    /**
     * Empty unless unique tags are enabled in init. It is inserted into the audio, video and data
     * stream index text of the manifest.
     */
    private String uniqueTag = "";
    
    /**
     * DVR window in seconds. The manifest header writes it as seconds times 1000 times
     * MILLISTOSILVERLIGHT, so 60 becomes 600,000,000.
     */
    private long dvrWindowSeconds = 0;

    /**
     * Lets callers hold the manifest lock across several getter calls, so they all read values
     * from the same rebuild.
     */
    public Object getManifestLock()
    {
    	return ismcXMLLock;
    }
    
    /**
     * Both repeater lists are built on reapeaterItemsLock so their changes and the shared sequence
     * counter stay consistent. The second argument matches the holder type each track uses.
     */
    public LiveStreamPacketizerSmoothStreaming()
    {
		super();

		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
    }

    @Override
    public void init(String inName, String inKey, IApplicationInstance inAppInstance, LiveStreamPacketizerItem iLiveStreamPacketizer)
    {
    	// Base initialisation runs first, so getProperties and the context string it relies on are
    	// available to the reads below.
    	super.init(inName, inKey, inAppInstance, iLiveStreamPacketizer);
    	
		// The second argument asks for a context to be returned. updateISMCXML later casts it to
		// the Smooth Streaming context, and only does so when it is not null.
		appContext = inAppInstance.getHTTPStreamerApplicationContext(JSON.endsWith("", 5 + 86), true);
    	
    	contextStr = inAppInstance.getContextStr()+""+inName;
    	
    	// props holds packetizer-level settings and appProperties holds application-level ones.
    	// Where a setting is read from both, the application read comes second with the packetizer
    	// value as its default, so it wins when present.
    	WMSProperties props = getProperties();
    	WMSProperties appProperties = inAppInstance.getProperties();

    	// Each read falls back to the field's current value, so a missing key keeps the default
    	// declared above.
    	readAheadSize = props.getPropertyInt(JSON.endsWith("", 35 * 53),readAheadSize);
    	smoothBufferTargetDuration = props.getPropertyInt(Base64.lastIndexOf(47 * 23, ""),smoothBufferTargetDuration);
    	smoothMinimumVideoFragmentDuration = props.getPropertyInt(Base64.lastIndexOf(-47 - 20, ""),smoothMinimumVideoFragmentDuration);
    	smoothManifestTargetDuration = props.getPropertyInt(JSON.endsWith("", 35 * 11),smoothManifestTargetDuration);
    	smoothRepeaterTargetDuration = props.getPropertyInt(JSON.endsWith("", -53 - 23),smoothRepeaterTargetDuration);
    	smoothBufferMinFragmentCount = props.getPropertyInt(JSON.endsWith("", 792 / 184),smoothBufferMinFragmentCount);
    	smoothManifestMinFragmentCount = props.getPropertyInt(JSON.endsWith("", 565 / 150),smoothManifestMinFragmentCount);
    	smoothRepeaterMinFragmentCount = props.getPropertyInt(JSON.endsWith("", 27 * 29),smoothRepeaterMinFragmentCount);
    	dvrWindowSeconds = props.getPropertyLong(JSON.endsWith("", 554 / 144),dvrWindowSeconds);

    	smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.lastIndexOf(879 / 212, ""),smoothPlayReadyH264ClearSize);

    	smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.lastIndexOf(11 * 29, ""),smoothFragmentTargetAudioDuration);
    	smoothFragmentMaximumAudioDuration = props.getPropertyInt(JSON.endsWith("", 107 / 35),smoothFragmentMaximumAudioDuration);

    	alignAudioWithVideo = props.getPropertyBoolean(Base64.lastIndexOf(63 * 23, ""),alignAudioWithVideo);
		
    	// Two keys are read in turn for the same setting. The second overrides the first only if
    	// it is present.
    	maxChunkLogCount = props.getPropertyInt(Base64.lastIndexOf(281 / 58, ""), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(JSON.endsWith("", -7 - 36), maxChunkLogCount);

    	packetSortTime = props.getPropertyInt(Base64.lastIndexOf(118 - 33, ""), packetSortTime);
    	packetSortTime = props.getPropertyInt(JSON.endsWith("", -36 - 41), packetSortTime);

    	enableDataEvents = props.getPropertyBoolean(Base64.lastIndexOf(56 - 29, ""), enableDataEvents);
    	enableDataEvents = appProperties.getPropertyBoolean(Base64.lastIndexOf(27 * 61, ""), enableDataEvents);

    	dataEventFrequency = props.getPropertyInt(JSON.endsWith("", 1387 / 236), dataEventFrequency);
    	dataEventFrequency = appProperties.getPropertyInt(Base64.lastIndexOf(1033 / 203, ""), dataEventFrequency);

    	// Copies the limits into all three collections before any fragment is added, so their
    	// trimming and range lookups see the configured values.
    	videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
    	videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
    	videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
    	videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
    	videoFragments.setContextStr(contextStr);
    	
    	audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
    	audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
    	audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
    	audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
    	audioFragments.setContextStr(contextStr);

    	dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
    	dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
    	dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
    	dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
    	dataFragments.setContextStr(contextStr);

    	// Versions written into the manifest header. The application-level keys are read last and
    	// override the packetizer-level ones.
    	smoothStreamingMediaMajorVersion = props.getPropertyInt(JSON.endsWith("", 47 * 57), smoothStreamingMediaMajorVersion);
    	smoothStreamingMediaMinorVersion = props.getPropertyInt(JSON.endsWith("", 1053 / 192), smoothStreamingMediaMinorVersion);

    	smoothStreamingMediaMajorVersion = appProperties.getPropertyInt(JSON.endsWith("", 39 * 15), smoothStreamingMediaMajorVersion);
    	smoothStreamingMediaMinorVersion = appProperties.getPropertyInt(JSON.endsWith("", 31 - 63), smoothStreamingMediaMinorVersion);
    	
    	// Four sources are read in order, each defaulting to the previous result, so the last one
    	// present decides.
    	boolean uniqueTags = false;
    	uniqueTags = props.getPropertyBoolean(JSON.endsWith("", 895 / 238), uniqueTags);
    	uniqueTags = appProperties.getPropertyBoolean(JSON.endsWith("", 593 / 109), uniqueTags);
    	uniqueTags = props.getPropertyBoolean(Base64.lastIndexOf(7 + 84, ""), uniqueTags);
    	uniqueTags = appProperties.getPropertyBoolean(JSON.endsWith("", 115 + 99), uniqueTags);
    	if(uniqueTags)
    	{
    		// The tag is a fixed prefix plus 8 random characters. It is chosen once per init, so
    		// it stays stable for the packetizer's life.
    		uniqueTag = Base64.lastIndexOf(15 * 17, "")+HTTPStreamerUtils.getRandomString(8)+"";
    	}

    	// Key info comes from the utilities, or starts blank if none is found. The module hook can
    	// then fill or change it.
    	PlayReadyKeyInfo encInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(inAppInstance, inName);
    	if(encInfo==null)
    		encInfo = new PlayReadyKeyInfo();
    			
    	inAppInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(inAppInstance, inName, encInfo);
    	
    	// Incomplete key info is discarded, so encryption is enabled only when the info is
    	// complete after the hook.
    	if(encInfo.isComplete() == false)
    		encInfo = null;

    	if(encInfo != null)
    	{
    		setPlayReadKeyInfo(encInfo);
    	}
    	
		// Runs last, after every setting and the key info are in place.
		packetHandler.init(this);
    }

    /**
     * Replaces the key info and builds fresh encryptors under the repeater lock. Passing null
     * clears both encryptors. The log line is written outside the lock and only for non-null info.
     */
    public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
    {
    	synchronized(reapeaterItemsLock)
    	{
    		this.playReadyKeyInfo = playReadyKeyInfo;
    		if(playReadyKeyInfo != null)
    		{
    			this.playReadyEncryptorAudio = new PlayReadyEncryptor();
    			this.playReadyEncryptorAudio.init(playReadyKeyInfo);
    			this.playReadyEncryptorVideo = new PlayReadyEncryptor();
    			this.playReadyEncryptorVideo.init(playReadyKeyInfo);
    		}
    		else
    		{
    			this.playReadyEncryptorAudio = null;
    			this.playReadyEncryptorVideo = null;
    		}
    	}
    	
    	if(playReadyKeyInfo != null)
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.endsWith("", 22 - -15)+contextStr+JSON.endsWith("", 38 - 24)+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+JSON.endsWith("", 10 + 117)+playReadyKeyInfo.getKeyIdAsString());
    }
    
    public PlayReadyKeyInfo getPlayReadKeyInfo()
    {
    	synchronized(reapeaterItemsLock)
    	{
    		return this.playReadyKeyInfo;
    	}
    }
    
    public void internalStartStream(IMediaStream stream)
    {
		packetHandler.startStream(stream);
    }
    
    /**
     * Discards the old handler and its state by building a new one. It then clears audio and
     * video, which rebuilds the manifest and queues a clear holder for each track. Data fragments
     * are left as they are.
     */
    public void internalResetStream(IMediaStream stream)
    {
    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(47 * 15, "")+stream.getContextStr()+"");
    	
    	packetHandler = new SmoothStreamingPacketHandler();
    	packetHandler.init(this);

		clearFragmentAudio();
		clearFragmentVideo();
    }
    
    public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
    {
    	// Wall-clock milliseconds, not the packet's timecode. The same value goes to touch and to
    	// the handler.
    	long curTimecode = System.currentTimeMillis(); 
    	touch(curTimecode);
    	packetHandler.handlePacket(curTimecode, stream, amfPacket);
    } 
    
    public long getRepeaterAudioLastSeqence()
	{
    	// Delegates to the audio list's own last sequence, which is separate from the shared
    	// repeaterSeq returned by getRepeaterLastSeqence.
    	return repeaterListAudio.getRepeaterLastSeqence();
    }
    
    public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> items, long requeaterLastSeqId)
	{
    	// Passes the caller's last seen sequence id through to the list, which fills items.
    	repeaterListAudio.getRepeaterItems(items, requeaterLastSeqId);
    }

    public long getRepeaterVideoLastSeqence()
	{
    	return repeaterListVideo.getRepeaterLastSeqence();
    }
    
	public long getRepeaterLastSeqence()
	{
		synchronized(reapeaterItemsLock)
		{
			return repeaterSeq;
		}
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> items, long requeaterLastSeqId)
	{
		repeaterListVideo.getRepeaterItems(items, requeaterLastSeqId);
	}
	
    /**
     * Adds the holder and bumps the shared sequence under one lock. Trimming by minimum count,
     * target duration and the earliest start timecode happens only when addSeq is true, and only
     * endFragmentAudio passes true.
     */
    private final void addRepeaterAudioHolder(SmoothStreamingRepeaterHolder srh, boolean addSeq)
    {
		synchronized(reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(srh);
			repeaterSeq++;
			if(addSeq)
			{
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getEarliestStartTimecode());	
			}
		}
    }
    
	/**
	 * Video twin of addRepeaterAudioHolder. It uses the same lock and the same shared sequence
	 * counter.
	 */
	private final void addRepeaterVideoHolder(SmoothStreamingRepeaterHolder srh, boolean addSeq)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(srh);
			repeaterSeq++;
			if(addSeq)
			{
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getEarliestStartTimecode());	
			}
		}
	}

	/**
	 * Publishes a pending fragment with stop timecode equal to start plus duration. Its bytes are
	 * the header data followed by each frame's fragments in arrival order. The collection is then
	 * trimmed against the earliest start timecode, and the manifest is rebuilt.
	 */
	private final void addPendingFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader smoothFragmentHeader, long earliestStartTimecode)
	{
    	SmoothStreamingFragment sf = new SmoothStreamingFragment();
    	sf.setStartTimecode(pendingFragment.startTime);
    	sf.setStopTimecode(pendingFragment.startTime+pendingFragment.duration);
    	sf.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
    	sf.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
    	sf.setDuration(pendingFragment.duration);
    	
    	PacketFragmentList fragmentList = sf.getFragmentList();
    	fragmentList.addPacketFragment(smoothFragmentHeader.getHeaderData());

    	// frames is reinterpreted as IMP4MediaPacket through a raw cast, which the compiler does
    	// not check. Each element must implement that interface, or the loop throws
    	// ClassCastException.
    	for(IMP4MediaPacket mp4MediaPacket : (List<IMP4MediaPacket>)(List)pendingFragment.frames)
    		fragmentList.addPacketFragments(mp4MediaPacket.getFragmentList());
    	
    	fragments.addFragment(sf.getStartTimecode(), sf);
    	
    	fragments.trim(earliestStartTimecode);
    	
    	updateISMCXML();
	}
    
    /**
     * Pending and finished audio are dropped before the rebuild. If all three collections are then
     * empty, updateISMCXML skips its body and the cached manifest keeps its previous content. A
     * type-5 holder is queued without trimming.
     */
    public void clearFragmentAudio()
    {
    	pendingAudioFragments.clear();
    	audioFragments.clear();
    	updateISMCXML();
    	
    	SmoothStreamingRepeaterHolder srh = new SmoothStreamingRepeaterHolder();
    	srh.setType(8);
    	srh.setRepeaterType(5);
    	addRepeaterAudioHolder(srh, false);
    }
    
	/**
	 * Registers a new pending audio fragment. A second start with the same timecode replaces the
	 * earlier pending entry in the map. A type-1 holder with the new id is queued.
	 */
	public void startFragmentAudio(long startTimecode)
	{
		SmoothStreamingPendingFragment pf = new SmoothStreamingPendingFragment();
		pf.startTime = startTimecode;
		pf.fragmentId = nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(startTimecode), pf);

		SmoothStreamingRepeaterHolder srh = new SmoothStreamingRepeaterHolder();
		srh.setFragmentId(pf.fragmentId);
    	srh.setType(8);
    	srh.setRepeaterType(1);
    	srh.setStartTime(startTimecode);
    	addRepeaterAudioHolder(srh, false);
	}
	
	/**
	 * Null packets are ignored. A packet whose start timecode has no pending fragment is logged
	 * and dropped, and no holder is queued. Otherwise a type-2 holder carrying the packet is
	 * queued.
	 */
	public void addFragmentAudioMediaPacket(long startTimecode, SmoothStreamingMediaPacket mp4MediaPacket)
	{
		if(mp4MediaPacket != null)
		{
			SmoothStreamingPendingFragment pf = pendingAudioFragments.get(new Long(startTimecode));
			if(pf != null)
			{
				pf.frames.add(mp4MediaPacket);
	
				SmoothStreamingRepeaterHolder srh = new SmoothStreamingRepeaterHolder();
				srh.setFragmentId(pf.fragmentId);
		    	srh.setType(8);
		    	srh.setRepeaterType(2);
		    	srh.setStartTime(startTimecode);
		    	srh.setMediaPacket(mp4MediaPacket);
				addRepeaterAudioHolder(srh, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(47 * 19, "")+getContextStr()+JSON.endsWith("", -50 - -31)+startTimecode);
			}
		}
	}
	
	/**
	 * Despite its name, this returns the smaller of the two tracks' last start timecodes, ignoring
	 * any that are not positive. Audio 500 and video 300 give 300. Audio 0 and video 300 give 300.
	 * Neither positive gives -1. Data fragments are not consulted.
	 */
	private final long getEarliestStartTimecode()
	{
		long lat = audioFragments.getLastStartTimecode();
		long lvt = videoFragments.getLastStartTimecode();
		if(lat > 0 && lvt > 0)
			return Math.min(lat, lvt);
		else if(lat > 0)
			return lat;
		else if(lvt > 0)
			return lvt;
		return -1;
	}
	
	public void setFragmentAudioHeader(long startTimecode, SmoothStreamingFragmentHeader smoothFragmentHeader, SmoothStreamingMediaInfoAudio mAudio)
	{	
		// Removing the entry is what ends the fragment's pending life. The published duration is
		// whatever pf.duration holds now, and only endFragmentAudio assigns it.
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTimecode));
		if(pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mAudio;
			addPendingFragment(audioFragments, pendingFragment, smoothFragmentHeader, getEarliestStartTimecode());
			
	    	SmoothStreamingRepeaterHolder srh = new SmoothStreamingRepeaterHolder();
	    	srh.setFragmentId(pendingFragment.fragmentId);
	    	srh.setType(8);
	    	srh.setRepeaterType(3);
	    	srh.setStartTime(startTimecode);
	    	srh.setFragmentHeader(smoothFragmentHeader);
	    	srh.setMediaInfoAudio(mAudio);
			addRepeaterAudioHolder(srh, false);
			
			// With the default limit of 10, fragment ids 0 through 10 are logged. The logged
			// duration is divided by 10000 to convert timecode units to milliseconds.
			if(maxChunkLogCount >= 0 && (maxChunkLogCount==0 || pendingFragment.fragmentId <= (long)maxChunkLogCount))
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(35 * 51, "")+getContextStr()+JSON.endsWith("", 38 - 42)+pendingFragment.fragmentId+Base64.lastIndexOf(332 / 90, "")+pendingFragment.frames.size()+JSON.endsWith("", 114 + 2)+pendingFragment.duration/10000L);
			}
		}
	}
	
	/**
	 * Sums the gaps between consecutive frame timecodes, plus the gap from the last frame to
	 * endTC. A negative gap is replaced by the last non-negative gap, or 0 if there was none. For
	 * frames 100, 140, 130 with endTC 200, the gaps are 40, then -10 replaced by 40, then 70, for
	 * a total of 150. No frames gives 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long endTC)
	{
		long dur = 0;
		long lastVal = -1;
		long tempDur = 0;
		for(IMP4MediaPacket mediaPacket : (List<IMP4MediaPacket>)(List)pendingFragment.frames)
		{
			if(lastVal >= 0)
			{
				long thisVal = mediaPacket.getTimecode();
				long lastDur = thisVal - lastVal;
				if(lastDur>=0)
					tempDur = lastDur;
				else	
					lastDur = tempDur;

				dur += lastDur;
				// Advances to the current timecode even after a negative gap, so the next gap is
				// measured from the backward value.
				lastVal = thisVal;
			}
			else
				lastVal = mediaPacket.getTimecode();
		}
		if(lastVal >=0)
		{
			long lastDur = endTC - lastVal;
			if(lastDur>=0)
				tempDur = lastDur;
			else	
				lastDur = tempDur;

			dur += lastDur;
		}
		
		return dur;
	}

	/**
	 * The duration is normally end minus start. A negative result, such as from timecodes moving
	 * backwards, is recomputed from the frames instead. The pending entry stays in the map until
	 * the header arrives. The type-4 holder is the only one queued with trimming enabled.
	 */
	public void endFragmentAudio(long startTimecode, long endTC)
	{
		SmoothStreamingPendingFragment pf = pendingAudioFragments.get(new Long(startTimecode));
		if(pf != null)
		{
			pf.duration = endTC - startTimecode;
			
			if(pf.duration < 0)
				pf.duration = recalculateDuration(pf, endTC);
			
			SmoothStreamingRepeaterHolder srh = new SmoothStreamingRepeaterHolder();
			srh.setFragmentId(pf.fragmentId);
	    	srh.setType(8);
	    	srh.setRepeaterType(4);
	    	srh.setStartTime(startTimecode);
	    	srh.setEndTime(endTC);
			addRepeaterAudioHolder(srh, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.endsWith("", 1470 / 252)+getContextStr()+Base64.lastIndexOf(1210 / 220, "")+startTimecode);
		}
	}

	/**
	 * Video twin of clearFragmentAudio, with the same empty-collection caveat about the rebuild.
	 */
	public void clearFragmentVideo()
	{
    	pendingVideoFragments.clear();
		videoFragments.clear();
	    updateISMCXML();

	    SmoothStreamingRepeaterHolder srh = new SmoothStreamingRepeaterHolder();
	    srh.setType(9);
	    srh.setRepeaterType(5);
	    addRepeaterVideoHolder(srh, false);
	}
	    
	/**
	 * Video twin of startFragmentAudio. A duplicate start timecode replaces the earlier pending
	 * entry.
	 */
	public void startFragmentVideo(long startTimecode)
	{
		SmoothStreamingPendingFragment pf = new SmoothStreamingPendingFragment();
		pf.startTime = startTimecode;
		pf.fragmentId = nextFragmentIdVideo++;
	    pendingVideoFragments.put(new Long(startTimecode), pf);
	
	    SmoothStreamingRepeaterHolder srh = new SmoothStreamingRepeaterHolder();
	    srh.setFragmentId(pf.fragmentId);
		srh.setType(9);
		srh.setRepeaterType(1);
		srh.setStartTime(startTimecode);
		addRepeaterVideoHolder(srh, false);
	}

	/**
	 * Video twin of addFragmentAudioMediaPacket. Packets for an unknown start timecode are logged
	 * and dropped.
	 */
	public void addFragmentVideoMediaPacket(long startTimecode, SmoothStreamingMediaPacket mp4MediaPacket)
	{
		if(mp4MediaPacket != null)
		{
		    SmoothStreamingPendingFragment pf = pendingVideoFragments.get(new Long(startTimecode));
		    if(pf != null)
		    {
			    pf.frames.add(mp4MediaPacket);
		
			    SmoothStreamingRepeaterHolder srh = new SmoothStreamingRepeaterHolder();
			    srh.setFragmentId(pf.fragmentId);
				srh.setType(9);
				srh.setRepeaterType(2);
				srh.setStartTime(startTimecode);
				srh.setMediaPacket(mp4MediaPacket);
				addRepeaterVideoHolder(srh, false);
		    }
		    else
		    {
		    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.endsWith("", 49 * 53)+getContextStr()+JSON.endsWith("", -6 - 27)+startTimecode);
		    }
		}
	}

	public void setFragmentVideoHeader(long startTimecode, SmoothStreamingFragmentHeader smoothFragmentHeader, SmoothStreamingMediaInfoVideo mVideoInfo)
	{
		// Publishes the pending video fragment with the duration set so far, then queues a type-3
		// holder carrying the header and media info.
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTimecode));
		if(pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mVideoInfo;
			addPendingFragment(videoFragments, pendingFragment, smoothFragmentHeader, getEarliestStartTimecode());

	    	SmoothStreamingRepeaterHolder srh = new SmoothStreamingRepeaterHolder();
	    	srh.setFragmentId(pendingFragment.fragmentId);
	    	srh.setType(9);
	    	srh.setRepeaterType(3);
	    	srh.setStartTime(startTimecode);
	    	srh.setFragmentHeader(smoothFragmentHeader);
	    	srh.setMediaInfoVideo(mVideoInfo);
			addRepeaterVideoHolder(srh, false);
			
			if(maxChunkLogCount >= 0 && (maxChunkLogCount==0 || pendingFragment.fragmentId <= (long)maxChunkLogCount))
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(43 + 88, "")+getContextStr()+Base64.lastIndexOf(1102 / 167, "")+pendingFragment.fragmentId+JSON.endsWith("", 789 / 119)+pendingFragment.frames.size()+JSON.endsWith("", 356 / 73)+pendingFragment.duration/10000L);
			}
		}
	}

	/**
	 * Video twin of endFragmentAudio, using the same negative-duration fallback and trimming the
	 * repeater list.
	 */
	public void endFragmentVideo(long startTimecode, long endTC)
	{
		SmoothStreamingPendingFragment pf = pendingVideoFragments.get(new Long(startTimecode));
	    if(pf != null)
	    {
	    	pf.duration = endTC - startTimecode;
			if(pf.duration < 0)
				pf.duration = recalculateDuration(pf, endTC);
			
		    SmoothStreamingRepeaterHolder srh = new SmoothStreamingRepeaterHolder();
		    srh.setFragmentId(pf.fragmentId);
			srh.setType(9);
			srh.setRepeaterType(4);
			srh.setStartTime(startTimecode);
			srh.setEndTime(endTC);
			addRepeaterVideoHolder(srh, true);
	    }
	    else
	    {
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf(60 - -17, "")+getContextStr()+Base64.lastIndexOf(-50 - 17, "")+startTimecode);
	    }
	}

	/**
	 * Rebuilds the whole manifest. It picks one timecode window shared by audio, video and data,
	 * renders each non-empty track's stream index, quality level and timeline within that window,
	 * then swaps all cached fields at once under ismcXMLLock. When all three collections are
	 * empty, nothing changes.
	 */
	public void updateISMCXML()
	{
		try
		{			
			StringBuffer smoothStreamingMedia = new StringBuffer();
			
			String xml = ""; 
	
			String xmlStreamIndexVideo = xml;
			String xmlQualityLevelVideo = xml;
			StringBuffer xmlSamplesVideo = new StringBuffer();
			
			String xmlStreamIndexAudio = xml;
			String xmlQualityLevelAudio = xml;
			StringBuffer xmlSamplesAudio = new StringBuffer();
	
			StringBuffer xmlData = new StringBuffer();
			StringBuffer xmlProtection = new StringBuffer();
	
			int videoFragmentCount = videoFragments.size();
			int audioFragmentCount = audioFragments.size();
			int dataFragmentCount = dataFragments.size();

			if(videoFragmentCount > 0 || audioFragmentCount > 0 || dataFragmentCount > 0)
			{
				// Index 0 is treated as the start, 1 as the end and 2 as a duration candidate. The
				// window length is the larger of the target duration in timecode units and each
				// track's candidate.
				long[] audioStartEndTimecode = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] videoStartEndTimecode = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
		
				long maxDuration = (smoothManifestTargetDuration * (long)MILLISTOSILVERLIGHT);
				if(audioStartEndTimecode != null)
					maxDuration = Math.max(maxDuration, audioStartEndTimecode[2]);
				if(videoStartEndTimecode != null)
					maxDuration = Math.max(maxDuration, videoStartEndTimecode[2]);
		
				long timecodeStart = -1;
				long timecodeEnd = -1;
				// With both tracks, an overlap of at least the window length ends the window at
				// the earlier end. For example, audio 100M–400M, video 120M–390M and a 240M window
				// give 150M–390M. A shorter positive overlap starts at the later start, shifted
				// back if it would pass the later end. No overlap anchors the window to the later
				// end.
				if(audioStartEndTimecode != null && videoStartEndTimecode != null)
				{
					long maxStartTimecode = Math.max(audioStartEndTimecode[0], videoStartEndTimecode[0]);
					long minEndTimecode = Math.min(audioStartEndTimecode[1], videoStartEndTimecode[1]);
					if((minEndTimecode-maxStartTimecode) >= maxDuration)
					{
						timecodeEnd = minEndTimecode;
						timecodeStart = timecodeEnd - maxDuration;
						// A window that would start before zero is shifted to 0..maxDuration
						// rather than shortened.
						if(timecodeStart < 0)
						{
							timecodeStart = 0;
							timecodeEnd = timecodeStart + maxDuration;
						}
					}
					else if((minEndTimecode-maxStartTimecode) > 0)
					{
						timecodeStart = maxStartTimecode;
						timecodeEnd = timecodeStart + maxDuration;
						if(timecodeEnd > Math.max(audioStartEndTimecode[1], videoStartEndTimecode[1]))
						{
							timecodeEnd = Math.max(audioStartEndTimecode[1], videoStartEndTimecode[1]);
							timecodeStart = timecodeEnd - maxDuration;
							if(timecodeStart < 0)
							{
								timecodeStart = 0;
								timecodeEnd = timecodeStart + maxDuration;
							}
						}					
					}
					else
					{
						timecodeEnd = Math.max(audioStartEndTimecode[1], videoStartEndTimecode[1]);
						timecodeStart = timecodeEnd - maxDuration;
						if(timecodeStart < 0)
						{
							timecodeStart = 0;
							timecodeEnd = timecodeStart + maxDuration;
						}
					}
				}
				else if(audioStartEndTimecode != null)
				{
					timecodeEnd = audioStartEndTimecode[1];
					timecodeStart = timecodeEnd - maxDuration;
					if(timecodeStart < 0)
					{
						timecodeStart = 0;
						timecodeEnd = timecodeStart + maxDuration;
					}
				}
				else if(videoStartEndTimecode != null)
				{
					timecodeEnd = videoStartEndTimecode[1];
					timecodeStart = timecodeEnd - maxDuration;
					if(timecodeStart < 0)
					{
						timecodeStart = 0;
						timecodeEnd = timecodeStart + maxDuration;
					}
				}
				
				// Header line built from the versions, the read-ahead size and the DVR window
				// converted to timecode units.
				smoothStreamingMedia.append(Base64.lastIndexOf(5 - -16, "")+smoothStreamingMediaMajorVersion+Base64.lastIndexOf(110 - 28, "")+smoothStreamingMediaMinorVersion+JSON.endsWith("", 59 * 5)+readAheadSize+Base64.lastIndexOf(764 / 201, "")+(dvrWindowSeconds * 1000L * MILLISTOSILVERLIGHT)+JSON.endsWith("", 10 - 56)+"\n");
		
				if(audioFragmentCount > 0)
				{
					// Holds the collection's lock so the media info and the timeline are read from
					// the same state of the collection.
					synchronized(audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mAudio = audioFragments.getMediaInfoAudio();
						
						xmlStreamIndexAudio = JSON.endsWith("", -39 - -32)+uniqueTag+Base64.lastIndexOf(1219 / 197, "")+JSON.endsWith("", -44 - 48)+Base64.lastIndexOf(760 / 209, "")+Base64.lastIndexOf(-53 - -2, "")+JSON.endsWith("", 103 + 54)+"\n";
	
						String xmlCodecData = "";							
						// Codec data is emitted as hex only when wave format bytes exist.
						// Otherwise that attribute is left out.
						if(mAudio.getAudioWaveFormatEx() != null)
						{
							xmlCodecData=JSON.endsWith("", -60 - -48)+BufferUtils.encodeHexString(mAudio.getAudioWaveFormatEx())+"";
						}
						
						String xml2 = mAudio.getAudioFourCC();
						xmlQualityLevelAudio = JSON.endsWith("", -56 - -57)+xml2+JSON.endsWith("", 61 * 13)+mAudio.getAudioSamplingRate()+Base64.lastIndexOf(15 + 108, "")+mAudio.getAudioChannels()+JSON.endsWith("", 45 * 27)+mAudio.getAudioBitsPerSample()+Base64.lastIndexOf(37 * 37, "")+mAudio.getAudioPacketSize()+Base64.lastIndexOf(39 + 117, "")+mAudio.getAudioTag()+""+xmlCodecData+JSON.endsWith("", 103 + 56)+"\n"; 
		
						// Each entry holds a start in t[0] and an end in t[1]. Only the last entry
						// gets an explicit duration, t[1]-t[0]. The earlier entries carry just
						// their start.
						List<long[]> timecodes = audioFragments.getTimeInfo(timecodeStart, timecodeEnd, smoothManifestMinFragmentCount);
								
						int i = 0;
						for(Iterator<long[]> ti = timecodes.iterator(); ti.hasNext(); )
						{
							long[] t = ti.next();
							String dur = "";
							i++;
							if(i==timecodes.size())
								dur = JSON.endsWith("", 19 + 86)+(t[1]-t[0])+"";
							xmlSamplesAudio.append(JSON.endsWith("", 33 * 39)+t[0]+""+dur+Base64.lastIndexOf(38 - 51, "")+"\n"); 
						}	
					}
				}
	
				if(videoFragmentCount > 0)
				{
					synchronized(videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mVideo = videoFragments.getMediaInfoVideo();
								
						xmlStreamIndexVideo = JSON.endsWith("", 41 * 27)+mVideo.getVideoWidth()+JSON.endsWith("", 944 / 186)+mVideo.getVideoHeight()+Base64.lastIndexOf(38 + 17, "")+mVideo.getDisplayWidth()+JSON.endsWith("", 6 + 4)+mVideo.getDisplayHeight()+JSON.endsWith("", 346 / 80)+uniqueTag+JSON.endsWith("", 31 * 41)+JSON.endsWith("", 1279 / 232)+JSON.endsWith("", 55 * 33)+JSON.endsWith("", -14 - -43)+JSON.endsWith("", 60 + 122)+"\n"; 
						
						String xmlCodecData = "";							
						if(mVideo.getVideoCodecPrivateData() != null)
						{
							xmlCodecData=JSON.endsWith("", 53 * 23)+BufferUtils.encodeHexString(mVideo.getVideoCodecPrivateData())+"";
						}
		
						String xml2 = mVideo.getVideoFourCC();
						// A FourCC matching one fixed value is replaced by the context's H264
						// codec id, but only when an application context was obtained in init.
						if(appContext != null && Base64.lastIndexOf(953 / 248, "").equals(xml2))
							xml2 = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
						xmlQualityLevelVideo = Base64.lastIndexOf(53 * 39, "")+xml2+Base64.lastIndexOf(86 + 99, "")+mVideo.getVideoWidth()+JSON.endsWith("", 628 / 176)+mVideo.getVideoHeight()+""+xmlCodecData+Base64.lastIndexOf(16 + 28, "")+"\n"; 
						
						// video timecodes
						List<long[]> timecodes = videoFragments.getTimeInfo(timecodeStart, timecodeEnd, smoothManifestMinFragmentCount);
								
						int i = 0;
						for(Iterator<long[]> ti = timecodes.iterator(); ti.hasNext(); )
						{
							long[] t = ti.next();
							i++;
							String dur = "";
							if(i==timecodes.size())
								dur = Base64.lastIndexOf(623 / 98, "")+(t[1]-t[0])+"";
							xmlSamplesVideo.append(Base64.lastIndexOf(36 - 7, "")+t[0]+""+dur+Base64.lastIndexOf(-29 - -5, "")+"\n"); 
						}	
					}
				}
				
				// Data track text is produced only when data fragments exist. It uses the same
				// window as audio and video.
				if(dataFragmentCount > 0)
				{
					appendDataTrackInfo(xmlData, timecodeStart, timecodeEnd, dataTrackHandler);
				}
				
				// The protection block is added whenever key info is set. Its system header is the
				// Base64 of the protection header bytes, or empty if there are none.
				if(playReadyKeyInfo != null)
				{
					String systemHeader = "";
					byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
					if(protectionHeaderBytes != null)
						systemHeader = Base64.encodeBytes(protectionHeaderBytes, 8);
					xmlProtection.append(Base64.lastIndexOf(298 / 96, ""));
					xmlProtection.append(JSON.endsWith("", 121 + 88)+systemHeader+Base64.lastIndexOf(500 / 149, "")+"\n");
					xmlProtection.append(JSON.endsWith("", 17 - 3));
				}
				
				StringBuffer ismc = new StringBuffer();
				// Every cached field is written inside one lock, so a getter or a holder of
				// getManifestLock sees one complete rebuild. The parts are appended in order:
				// header, audio, video, data, protection, closing.
				synchronized(ismcXMLLock)
				{
					ismc.append(JSON.endsWith("", 43 - 33));
					ismc.append(smoothStreamingMedia);
					xmlSmoothStreamingMedia = smoothStreamingMedia.toString();
					xmlIsAudio = audioFragmentCount > 0;
					if(xmlIsAudio)
					{
						ismc.append(xmlStreamIndexAudio);
						ismc.append(xmlQualityLevelAudio);
						ismc.append(xmlSamplesAudio);
						ismc.append(JSON.endsWith("", 51 - -33));
					}
					xmlIsVideo = videoFragmentCount > 0;
					if(xmlIsVideo)
					{
						// The fixed substring is removed only in the full manifest. The cached
						// xmlStreamIndexVideo keeps it.
						ismc.append(xmlStreamIndexVideo.toString().replace(Base64.lastIndexOf(15 * 27, ""), ""));
						ismc.append(xmlQualityLevelVideo);
						ismc.append(xmlSamplesVideo);
						ismc.append(JSON.endsWith("", 59 * 47));
					}
					
					this.xmlStreamIndexVideo = xmlStreamIndexVideo.toString();
					this.xmlQualityLevelVideo = xmlQualityLevelVideo.toString();
					this.xmlSamplesVideo = xmlSamplesVideo.toString();
					this.xmlStreamIndexAudio = xmlStreamIndexAudio.toString();
					this.xmlQualityLevelAudio = xmlQualityLevelAudio.toString();
					this.xmlSamplesAudio = xmlSamplesAudio.toString();
					
					// Both data flags follow whether data fragments exist, independent of whether
					// appendDataTrackInfo actually wrote anything.
					xmlIsData = xmlIsLiveData = dataFragmentCount > 0;
					if(xmlIsLiveData)
						ismc.append(xmlData);
					this.xmlData = xmlData.toString();
					
					xmlIsProtection = xmlProtection.length() > 0;
					if(xmlIsProtection)
						ismc.append(xmlProtection);
		
					this.xmlProtection = xmlProtection.toString();
					
					ismc.append(JSON.endsWith("", 21 + 61));
					
					xmlISMC = ismc.toString();
				}
				
			}	
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed. If one is thrown before the locked block, the
			// caches keep their previous values.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.endsWith("", 320 / 100)+e.toString());
			e.printStackTrace();
		}	
	}
	
	/**
	 * Returns 0 until a video fragment has supplied media info. The read happens under the
	 * collection's lock.
	 */
	public int getVideoBitrate()
	{
		int videoBitrate = 0;
		synchronized(videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mVideo = videoFragments.getMediaInfoVideo();
			if(mVideo!=null)
				videoBitrate = mVideo.getVideoBitrate();
		}
		return videoBitrate;
	}

	public int getAudioBitrate()
	{
		int audioBitrate = 0;
		synchronized(audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mAudio = audioFragments.getMediaInfoAudio();
			if(mAudio!=null)
				audioBitrate = mAudio.getAudioBitrate();
		}
		return audioBitrate;
	}
	
	/**
	 * Lookup by timecode is delegated to the collection. allowEqualTC is passed through unchanged.
	 */
	public PacketFragmentList getAudioPacket(long timecode, boolean allowEqualTC)
	{
		return audioFragments.getFragmentBytes(timecode, allowEqualTC);
	}

	/**
	 * Uses index 0 for the pdIndex argument of the three-argument form.
	 */
	public PacketFragmentList getVideoPacket(long timecode, boolean allowEqualTC)
	{
		return getVideoPacket(timecode, allowEqualTC, 0);
	}

	public PacketFragmentList getVideoPacket(long timecode, boolean allowEqualTC, int pdIndex)
	{
		return videoFragments.getFragmentBytes(timecode, allowEqualTC, pdIndex);
	}

	/**
	 * Each getter locks on its own, so two separate calls may return values from different
	 * rebuilds unless the caller holds getManifestLock around them.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}

	public boolean isXMLIsVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}
	
	public String getXMLStreamIndexVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}
	
	public boolean isXMLIsData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsData;
		}
	}
	
	public boolean isXMLIsProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}

	public String getXMLStreamIndexAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlProtection;
		}
	}

	public String getXMLISMC()
	{
		synchronized(ismcXMLLock)
		{
			return xmlISMC;
		}
	}

	/**
	 * Takes the longer track duration and converts it to milliseconds, so 300,000,000 becomes
	 * 30,000. Data fragments are not counted.
	 */
	public long getPlaylistDuration()
	{
		long duration = Math.max(videoFragments.getDuration(), audioFragments.getDuration());
		duration /= (long)LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT; 
		return duration;
	}

	/**
	 * A minimum of 0 always passes. Any other minimum is compared in milliseconds.
	 */
	public boolean testPlaylistDuration(long minimumDuration)
	{
		if(minimumDuration != 0)
		{
			long duration = getPlaylistDuration();
			if(duration < minimumDuration)
				return false;
		}
		return true;
	}

	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}
	
	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler = dataTrackHandler;
	}
	
	/**
	 * Data has no pending map or repeater list, so only the collection is cleared before the
	 * rebuild.
	 */
	public void clearFragmentData()
	{
		dataFragments.clear();
		updateISMCXML();
	}

	/**
	 * Publishes at once with the caller's duration and no frames, so the fragment bytes are the
	 * header alone. It is trimmed against the audio and video earliest start timecode. No repeater
	 * holder is queued.
	 */
	public void addDataFragment(long startTimecode, long duration, SmoothStreamingFragmentHeader smoothFragmentHeader)
	{
    	SmoothStreamingPendingFragment pf = new SmoothStreamingPendingFragment();
		pf.startTime = startTimecode;
		pf.duration = duration;
		pf.fragmentId = nextFragmentIdData++;
		
		addPendingFragment(dataFragments, pf, smoothFragmentHeader, getEarliestStartTimecode());
	}

	/**
	 * Appends nothing when the handler, its track info or its quality levels are missing. Empty
	 * type and bitrate fall back to fixed defaults. Name, subtype, language and FourCC attributes
	 * are formatted only when non-empty. Quality levels are indexed from 0.
	 */
	private final void appendDataTrackInfo(StringBuffer xmlData, long timecodeStart, long timecodeEnd, IHTTPStreamerSmoothLivePacketizerDataTrackHandler trackHandler)
	{
		try
		{
			if(trackHandler != null)
			{
				SmoothStreamingDataTrack trackInfo = trackHandler.getTrackInfo();
				if(trackInfo != null)
				{
					List<SmoothStreamingDataTrackQualityLevel> qualityLevels = trackInfo.getQualityLevels();
					if(CollectionUtils.isEmpty(qualityLevels) == false)
					{
						String type = trackInfo.getType();
						if(StringUtils.isEmpty(type))
							type = JSON.endsWith("", -32 - 23);
						
						String name = trackInfo.getName();
						String nameType = "";
						if(StringUtils.isEmpty(name) == false)
							nameType = String.format(JSON.endsWith("", -39 - 17), name);
						
						String subType = trackInfo.getSubType();
						String subTypeataType = "";
						if(StringUtils.isEmpty(subType) == false)
							subTypeataType = String.format(JSON.endsWith("", 208 / 64), subType);
						
						String language = trackInfo.getLanguage();
						String languageType = "";
						if(StringUtils.isEmpty(language) == false)
							languageType = String.format(Base64.lastIndexOf(723 / 178, ""), language);

						int qualityLevelCount = qualityLevels.size();
						
						xmlData.append(String.format(Base64.lastIndexOf(519 / 76, ""), type, subTypeataType, nameType, languageType, qualityLevelCount));
						xmlData.append("\n");
						
						xmlData.append(String.format(JSON.endsWith("", 964 / 249)+uniqueTag+Base64.lastIndexOf(11 * 17, ""), JSON.endsWith("", 3 * 3), Base64.lastIndexOf(-49 - -41, "")));
						xmlData.append("\n");

						int index = 0;
						for(SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevels)
						{
							String fourCC = qualityLevel.getFourCC();
							String fourCCType = "";
							if(StringUtils.isEmpty(fourCC) == false)
								fourCCType = String.format(JSON.endsWith("", 747 / 197), fourCC);
							
							String bitRate = qualityLevel.getBitrate();
							if(StringUtils.isEmpty(bitRate))
								bitRate = JSON.endsWith("", -35 - 11);
							
							xmlData.append(String.format(Base64.lastIndexOf(45 * 51, ""), index, bitRate, fourCCType));
							xmlData.append("\n");
							
							index++;
						}
		
						// Timeline built like the audio and video ones. Only the last entry
						// carries an explicit duration.
						List<long[]> timecodes = dataFragments.getTimeInfo(timecodeStart, timecodeEnd, smoothManifestMinFragmentCount);
								
						int i = 0;
						for(Iterator<long[]> ti = timecodes.iterator(); ti.hasNext(); )
						{
							long[] t = ti.next();
							String ds  = "";
							i++;
							
							if(i==timecodes.size())
								ds  = Base64.lastIndexOf(27 * 31, "")+(t[1]-t[0])+"";
							xmlData.append(JSON.endsWith("", 23 * 9)+t[0]+""+ds+Base64.lastIndexOf(-1 - -2, "")+"\n");
						}	
						
						xmlData.append(JSON.endsWith("", 316 / 67));
					}
				}
			}
		}
		catch(Exception e)
		{
			// An exception here can leave partly appended text in xmlData, which the caller still
			// places into the manifest.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the buffer of the first packet fragment only, because the loop returns on its first
	 * pass. It returns null when no fragment matches or the fragment list is empty.
	 */
	public byte[] getDataPacket(long timecode, boolean allowEqualTC)
	{
		if(dataFragments == null)
			return null;
		PacketFragmentList packetFragmentList = dataFragments.getFragmentBytes(timecode, allowEqualTC);
		if(packetFragmentList == null)
			return null;
        List<IPacketFragment> fragmentList = packetFragmentList.getFragments();
        if(CollectionUtils.isEmpty(fragmentList))
        	return null;
        
        for(IPacketFragment fragment : fragmentList)
        {
        	return fragment.getBuffer();
        }
        
        return null;
	}

}
