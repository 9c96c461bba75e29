/*
 * Keeps the per-stream state of an RTP/RTSP session: a set of RTPTrack objects keyed by track id,
 * the server media stream they feed or read from, an optional file reader for on-demand playback,
 * and settings taken from application and RTP properties. describe builds the session description
 * and creates one track per codec (or one combined MPEG-TS track) from the newest audio and video
 * packets. createStream makes a clientless media stream and, for non-live content, opens a media
 * reader. play and record both go through startPlayback, which starts publishing or playing and
 * computes RTP-Info. idle drives playback and closes sessions whose touch count has stopped
 * moving, and shutdown tears all of this down. Most mutable state is guarded by streamLock, the
 * touch counters by touchLock, and repeater stream acquisition by the repeaterStreamNames monitor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * One RTP stream inside an RTPSession. getVHost and getAppInstance resolve through the session set
 * with setSession, so the session and the app and instance names must be set before most methods
 * can find the application instance. Fields guarded by streamLock are read through synchronized
 * getters, while plain configuration flags are read without a lock.
 */
public class RTPStream
{
	/**
	 * Flag used to indicate that a setting should be added to the session params section of an sdp.
	 */
	public final static int SDPLOCATION_STREAM = 0;
	/**
	 * Flag used to indicate that a setting applies to the audio stream.
	 */
	public final static int SDPLOCATION_AUDIO = 1;
	/**
	 * Flag used to indicate that a setting applies to the video stream.
	 */
	public final static int SDPLOCATION_VIDEO = 2;

	/**
	 * Not playing or publishing.  
	 */
	public final static int MODE_UNKNOWN = 0;
	/**
	 * Playing 
	 */
	public final static int MODE_PLAY = 1;
	/**
	 * Publishing  
	 */
	public final static int MODE_PUBLISH = 2;
	
	/**
	 * When this is the method of A/V Sync we don't sync audio and video.
	 */
	public final static int AVSYNCMETHODS_UNKNOWN = 0;
	/**
	 * When this is the method of A/V Sync, the sender report is used to sync
	 * the audio and video. This is the default.
	 */
	public final static int AVSYNCMETHODS_SENDERREPORT = 1;
	/**
	 * When this is the method of A/V Sync, the system time of the server 
	 * is used for the audio and video time stamps.
	 */
	public final static int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	/**
	 * When this is the method of A/V Sync, the RTP timecodes are used to sync the streams.
	 */
	public final static int AVSYNCMETHODS_RTPTIMECODE = 3;
	
	/**
	 * RTSP V=0 value 
	 */
	public final static String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	/**
	 * RTSP o= value 
	 */
	public final static String STREAMINFO_SESSIONPORIGIN = "";
	/**
	 * RTSP s= value 
	 */
	public final static String STREAMINFO_SESSIONNAME = "";
	/**
	 * RTSP i= value 
	 */
	public final static String STREAMINFO_SESSIONINFORMATION = "";
	/**
	 * RTSP u= value 
	 */
	public final static String STREAMINFO_SESSIONURI = "uri";
	/**
	 * RTSP e= value 
	 */
	public final static String STREAMINFO_SESSIONEMAILADDRESS = "";
	/**
	 * RTSP p= value 
	 */
	public final static String STREAMINFO_SESSIONPHONENUMBER = "";
	/**
	 * RTSP c= value 
	 */
	public final static String STREAMINFO_SESSIONCONNECTIONDATA = "";
	/**
	 * RTSP b= value 
	 */
	public final static String STREAMINFO_SESSIONBANDWIDTH = "";
	/**
	 * RTSP t= value 
	 */
	public final static String STREAMINFO_SESSIONTIMING = "";
	/**
	 * RTSP r= value 
	 */
	public final static String STREAMINFO_SESSIONREPEATTIMES = "";
	/**
	 * RTSP z= value 
	 */
	public final static String STREAMINFO_SESSIONTIMEZONES = "";
	public final static String STREAMINFO_SESSIONATTRIBUTES = "";

	/**
	 * A map of the RTPTrack declared on this stream.
	 */
	private Map<String, RTPTrack> tracksByName = new HashMap<String, RTPTrack>();
	/**
	 * A map of the RTPTrack declared on this stream through addTrackInternal.
	 */
	private Map<String, RTPTrack> internalTracksByName = new HashMap<String, RTPTrack>();
	/**
	 * Maps an SDP track id to an internal track id. It is filled by addTrackId and read by
	 * getTrackId, and it is separate from tracksByName, so clearTracks and shutdown leave it
	 * untouched.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	/**
	 * The owning session. getVHost, and through it getAppInstance, read it, so while it is null
	 * getAppInstance returns null and every method that needs the application instance takes its
	 * early-exit path.
	 */
	private RTPSession session = null;
	private RTPContext rtpContext = null;

	/**
	 * The server media stream made by createStream and set back to null by shutdown. It is guarded
	 * by streamLock, and startPlayback also synchronizes on the stream object itself while
	 * starting it.
	 */
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Main monitor of this object. createStream passes it to the RTPPlayer, so the player and this
	 * stream serialize on the same lock. Because Java monitors are reentrant, a caller holding it
	 * can still call the synchronized helpers here.
	 */
	private Object streamLock = new Object();	
	private boolean resyncAudioVideoOnSR = false;
	/**
	 * Name/value pairs copied into the stream-info object of the metadata packet; entries with
	 * null values are skipped there.
	 */
	private Map<String, String> streamInfos = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	
	/**
	 * Ids of tracks that have already triggered a metadata send in checkSendMetadata. Clearing it
	 * with resetSentMetadataFlag makes the next packet on each track send metadata again.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();

	/**
	 * When non-null this overrides the application instance's stream type in getMediaCasterType,
	 * createStream and initProperties.
	 */
	private String streamType = null;
	private String host = null;
	private String outHost = null;

	/**
	 * getAppInstance looks up the application only when appName and appInstanceName are both
	 * non-null; setAppName and setAppInstanceName replace these initial values.
	 */
	private String appName = Base64.lastIndexOf(57 * 7, "");
	private String appInstanceName = JSON.endsWith("", 25 * 35);
	/**
	 * Name used to look up the live stream in describe, getRTPInfo, switchSetupToMPEGTS and
	 * isPublishStreamReady, and used as the publish or play name in startPlayback.
	 * lockRepeaterStreams may overwrite it with a mapped name.
	 */
	private String streamName = JSON.endsWith("", 65 + 78);
	private String streamNameLogging = JSON.endsWith("", 1171 / 220);
	private String streamExt = JSON.endsWith("", 24 - -57);
	/**
	 * Query string handed to the media stream when publishing or playing starts.
	 */
	private String streamQueryStr = "";
	
	/**
	 * This indicates which interface to bind to when binding the RTSP socket.
	 */
	private String rtspBindIpAddress = null;

	/**
	 * Connection IP address used when describing the stream.
	 */
	private String rtspConnectionIpAddress = JSON.endsWith("", 236 / 38);

	/**
	 * Address type for the address specified by rtspConnectionIpAddress.
	 */
	private String rtspConnectionAddressType = Base64.lastIndexOf(998 / 159, "");

	/**
	 * Origin IP address used when describing the stream.
	 */
	private String rtspOriginIpAddress = Base64.lastIndexOf(753 / 143, "");

	/**
	 * Address type for the address specified by rtspOriginIpAddress.
	 */
	private String rtspOriginAddressType = Base64.lastIndexOf(59 * 33, "");
	
	/**
	 * Read and written only under streamLock through its accessors; applyContext can overwrite it
	 * from the configured context.
	 */
	private boolean rtspAlwaysUseSDPPorts = false;

	
	/**
	 * A unique ID when describing the stream to the player for the session
	 * portion of the sdp.
	 */
	private long streamSessionId = -1;
	/**
	 * The session version when describing the session to the player. 
	 */
	private long streamSessionVersion = -1;
	/**
	 * Plain value with a getter and setter; nothing else in this class reads it.
	 */
	private String streamSessionIp = null;

	/**
	 * Plain flag with a getter and setter; it is not consulted anywhere else in this class.
	 */
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;

	/**
	 * Created lazily by getUDPTransport and unbound in shutdown, which then sets it back to null
	 * so a later call builds a new one.
	 */
	private IUDPTransport udpTransport = null;

	/**
	 * createStream overwrites this default from the application instance, and startPlayback
	 * switches it to the system clock on the first start of a stream that has at most one track.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	/**
	 * Copied from the application instance in createStream, in milliseconds going by the 10000
	 * default; only exposed through accessors here.
	 */
	private int maxRTCPWaitTime = 10000;
	
	/**
	 * The MPEG-TS identifiers and bitrates stay at -1 until a setter assigns them; this class only
	 * stores them.
	 */
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;

	/**
	 * This flag is true if this is a RTSP session.
	 */
	private boolean rtsp = false;
	/**
	 * This flag is true if this is a RTSP Pull session.
	 */
	private boolean rtspPull = false;
	/**
	 * This flag indicates if this stream is setup for playing or recording.
	 */
	private int mode = MODE_UNKNOWN;
	/**
	 * The transport mode as set by the player.
	 */
	private String transportMode = null;
	/**
	 * Base wall clock time used to normalize NTP timecodes.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	/**
	 * The first timecode seen by getNormalizedNTPTimecode.
	 */
	private long normalizedTimecodeBase = -1;
	/**
	 * Its contents are never read here; the list serves as the monitor that serializes
	 * lockRepeaterStreams and unlockRepeaterStreams.
	 */
	private List<String> repeaterStreamNames = new ArrayList<String>();
	/**
	 * Media caster items acquired by lockRepeaterStreams; unlockRepeaterStreams calls release on
	 * each of them.
	 */
	private List<MediaCasterStreamItem> mediaCasterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set before any early return in lockRepeaterStreams, so even a call that finds no media
	 * caster type counts as having locked.
	 */
	private boolean repeaterStreamsLocked = false;
	/**
	 * Makes initProperties run its body once: it is checked before and again inside streamLock,
	 * and set only after the whole load succeeds.
	 */
	private boolean propertiesLoaded = false;
	/**
	 * Milliseconds after which isPublishStreamReady reports ready whatever packets have arrived; a
	 * value of zero or less turns that shortcut off.
	 */
	private int streamReadyTimeout = 10000;
	/**
	 * Fully qualified class name that createMetadataProvider loads and instantiates; when null,
	 * getMetadataPacket builds the metadata instead.
	 */
	private String rtpMetadataProviderPath = null;
	/**
	 * Decided on every describe call from its verbose argument, any RTP destination and
	 * forceMPEGTSOut; it picks between one combined track and one track per codec.
	 */
	private boolean mpegtsOut = false;
	
	/**
	 * Default for mpegtsOut when describe is called with verbose 0 and no RTP destination
	 * overrides it.
	 */
	private boolean forceMPEGTSOut = false;

	
	/**
	 * Loaded from the stream context by applyContext; this class only stores and exposes it.
	 */
	private boolean forceRTSPInterleaved = false;
	
	/**
	 * Whether isPublishStreamReady must see an audio packet (and, below, a video packet) before it
	 * reports ready. lockRepeaterStreams reloads both from media caster settings.
	 */
	private boolean waitForAudio = true;
	private boolean waitForVideo = true;
	/**
	 * Template for the session name line of the description; expandSessionName fills in its
	 * variables and falls back to the stream name when it is null.
	 */
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	
	/**
	 * Extra raw lines for the description, each tagged with the SDP location where describe
	 * inserts it.
	 */
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	
	/**
	 * Guarded by streamLock in its accessors; applyContext can override it from the context.
	 */
	private boolean sendSDESEvents = true;
	/**
	 * Next interleaved channel number to hand out; getAutoAllocateInterleavePorts returns it and
	 * then adds 2.
	 */
	private int autoInterleavePortCounter = 0;
	
	/**
	 * One extra description line: sdpLocation is one of the SDPLOCATION_ constants and decides
	 * whether describe writes text in the session part, after the audio media section or after the
	 * video or MPEG-TS media section.
	 */
	class RTSPExtraLine
	{
		String text = null;
		int sdpLocation = 0;
		
		public RTSPExtraLine(int sdpLocation, String text)
		{
			this.sdpLocation = sdpLocation;
			this.text = text;
		}
	}
	
	/**
	 * True for live content: describe, getRTPInfo and isPublishStreamReady then look up a live
	 * stream by name instead of using mediaReader. initProperties sets it from the stream type
	 * definition when that definition has the matching key.
	 */
	private boolean live = false;
	/**
	 * File reader for on-demand playback, opened by createStream only when enableRTSPVOD is set
	 * and the stream is not live; closed and cleared by shutdown.
	 */
	private IMediaReader mediaReader = null;
	private boolean enableRTSPVOD = true;
	/**
	 * Milliseconds without a touch after which idle closes the connection; idle skips the check
	 * when it is zero or less.
	 */
	private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = false;
	private boolean rtpIgnoreSPropParameterSets = false;
	
	/**
	 * Only stored here; applyContext may replace it from the context.
	 */
	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * Incremented by touch on activity. isTimeout compares it with lastTouchCount and
	 * lastTouchTime, and all three are guarded by touchLock rather than streamLock, so touching
	 * never waits on streamLock.
	 */
	private long touchCount = 0;
	private Object touchLock = new Object();
	private long lastTouchCount = -1;
	private long lastTouchTime = -1;
	
	/**
	 * Starts true, is cleared by startPlayback and set again by pause.
	 */
	private boolean paused = true;
	
	/**
	 * Set by startPlayback when play or record is called again on an already started stream for a
	 * reason other than a seek.
	 */
	private boolean resetPlayStream = false;
	/**
	 * Becomes true at the end of the first successful startPlayback; later calls then skip
	 * starting the stream again and skip registering the session.
	 */
	private boolean streamStarted = false;
	
	/**
	 * Millisecond timecode where VOD playback begins after positioning the reader; 0 means the
	 * start of the file.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	/**
	 * Requested play end in milliseconds, kept only when it lies within 2 ms of the reader's
	 * duration, otherwise 0.
	 */
	private long vodPlayLen = 0;
	
	/**
	 * When set, describe takes addresses, ports and TTL from it for multicast and lets it force
	 * the output mode, startPlayback skips reader positioning and RTP-Info, and idle does not
	 * drive the player.
	 */
	private RTPDestination rtpDestination = null;
	
	private String sdpLang = JSON.endsWith("", 806 / 215);
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	private boolean blockUDPOut = false;
	
	/**
	 * Per-stream settings that initProperties applies after the application-level ones, so its
	 * entries take precedence.
	 */
	private RTPStreamContext rtpStreamContext = null;
	
	/**
	 * Result of getRTPInfo: the formatted RTP-Info value plus the sequence numbers of the audio
	 * and video packets it was based on; -1 means no such packet was found.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		long audioPacketSeq = -1;
		long videoPacketSeq = -1;
	}
	
	/**
	 * This is the main constructor for building a RTPStream.
	 */
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		// Only the context and id are set here; tracks, session and properties arrive later
		// through addTrack, setSession and the first getAppInstance call.
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}
	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	/**
	 * Exposed so callers can hold the lock across several calls; the methods below that
	 * synchronize on it still work for such a caller because monitors are reentrant.
	 */
	public Object getStreamLock()
	{
		return streamLock;
	}
	/**
	 * Adds a track to this stream.
	 * 
	 * Synchronized by streamLock
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			// The back reference is set before the track becomes visible in the map. Tracks are
			// keyed by their id, so adding a second track with the same id replaces the first.
			track.setStream(this);
			tracksByName.put(track.getTrackId(), track);
		}
	}

	/**
	 * This removes a track. 
	 */
	public RTPTrack removeTrack(String trackName)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			// Only tracksByName is touched; a track with the same id in the internal map stays
			// there.
			track = tracksByName.remove(trackName);
		}
		return track;
	}

	/**
	 * Adds a track to the internal track map.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized(streamLock)
		{
			// Internal tracks take precedence over tracksByName only when getMetadataPacket builds
			// metadata; every other lookup here uses tracksByName.
			track.setStream(this);
			internalTracksByName.put(track.getTrackId(), track);
		}
	}
	
	/**
	 * Removes a track from the internal track map.
	 */
	public RTPTrack removeTrackInternal(String trackName)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = internalTracksByName.remove(trackName);
		}
		return track;
	}

	/**
	 * Removes all tracks declared on this stream.
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			// Only the public track map is cleared; the internal tracks and the SDP id mapping are
			// left as they are.
			tracksByName.clear();
		}
	}

	/**
	 * Increases the count tracking the number of bytes delivered on a stream.
	 */
	public void incrementMediaInBytes(long inbytes)
	{
		synchronized(streamLock)
		{
			// Before createStream or after shutdown there is no stream, and the byte count is
			// dropped.
			if (stream != null)
				stream.incrementMediaInBytes(inbytes);
		}
	}

	/**
	 * Attempts to get a track, by recognizing if the track's id is the suffix at the end of the
	 * given trackId or equal to it ignoring case.
	 */
	public RTPTrack sloppyGetTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			// Matches either when the given id ends with a track's id (case-sensitive) or equals
			// it ignoring case. For example, "stream/trackID=1" matches a track with id
			// "trackID=1". The first match in HashMap iteration order wins, so overlapping
			// suffixes give no fixed result; a null trackId throws.
			for (RTPTrack t : tracksByName.values())
			{
				if (trackId.endsWith(t.getTrackId()))
				{
					track = t;
				}
				else if (trackId.equalsIgnoreCase(t.getTrackId()))
				{
					track = t;
				}

				if (track != null)
				{
					break;
				}
			}
		}
		return track;
	}

	/**
	 * Returns an RTPTrack based on the trackid
	 */
	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			// Exact, case-sensitive lookup by id; use sloppyGetTrack when the caller has a longer
			// control path.
			track = tracksByName.get(trackId);
		}
		return track;
	}

	/**
	 * Defines a map of SDP track id to trackid.
	 */
	public void addTrackId(String sdpTrackId, String trackId)
	{
		synchronized(streamLock)
		{
			// A repeated SDP id replaces the earlier mapping.
			trackIds.put(sdpTrackId, trackId);
		}
	}

	public String getTrackId(String sdpTrackId)
	{
		String trackId = null;
		synchronized(streamLock)
		{
			trackId = trackIds.get(sdpTrackId);
		}
		return trackId;
	}

	public List<String> getTrackNames()
	{
		// Returns a new list copied under the lock, so callers can iterate it while tracks change.
		List<String> trackNames = new ArrayList<String>();
		synchronized(streamLock)
		{
			trackNames.addAll(tracksByName.keySet());
		}
		return trackNames;
	}

	public RTPSession getSession()
	{
		return session;
	}
	public void setSession(RTPSession session)
	{
		this.session = session;
	}
	public String getStreamId()
	{
		return streamId;
	}
	public IMediaStream getStream() 
	{
		IMediaStream stream = null;
		synchronized(streamLock)
		{
			stream = this.stream;
		}
		return stream;
	}
	public RTPTrack getAudioTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			// Returns the first audio track in HashMap iteration order, or null when there is
			// none; getVideoTrack and getStreamTrack work the same way for their kinds.
			for (RTPTrack t : tracksByName.values())
			{
				if (t.isAudio())
				{
					track = t;
					break;
				}
			}
		}

		return track;
	}
	public RTPTrack getVideoTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for (RTPTrack t : tracksByName.values())
			{
				if (t.isVideo())
				{
					track = t;
					break;
				}
			}
		}
		return track;
	}
	public RTPTrack getStreamTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			// The stream track is the combined track that describe and switchSetupToMPEGTS create
			// for MPEG-TS output; while one exists, getRTPInfo returns an empty result.
			for (RTPTrack t : tracksByName.values())
			{
				if (t.isStreamTrack())
				{
					track = t;
					break;
				}
			}
		}
		return track;
	}

	/**
	 * Stores a stream info value; these are included in the metadata packet.
	 * Synchronized by streamLock
	 */
	public void addStreamInfo(String name, String value)
	{
		synchronized(streamLock)
		{
			// A null value is stored, but getMetadataPacket skips it.
			streamInfos.put(name, value);
		}
	}
	public String getStreamInfo(String name)
	{
		String value = null;
		synchronized(streamLock)
		{
			value = streamInfos.get(name);
		}
		return value;
	}
	public void addStreamAttribute(String name, String value)
	{
		synchronized (streamLock)
		{
			// Attributes end up as a nested object inside the stream-info object of the metadata
			// packet.
			streamAttributes.put(name, value);
		}
	}
	public IVHost getVHost()
	{
		IVHost vhost = null;
		RTPSession session = null;
		synchronized (streamLock)
		{
			// Only the session reference is read under the lock; the vhost call happens outside
			// it.
			session = this.session;
		}
		if (session != null)
			vhost = session.getVHost();
		return vhost;
	}
	public String getHost()
	{
		return host;
	}
	public void setHost(String host)
	{
		this.host = host;
	}
	/**
	 * This checks to see if the media stream has been created.
	 */
	public boolean streamExists()
	{
		// Unsynchronized read; it turns false again after shutdown clears the stream.
		return stream != null;
	}
	public boolean isPublishStreamReady()
	{
		boolean ready = false;

		// Without a media caster type the stream counts as ready at once; the checks below apply
		// only to media caster (repeater) streams.
		String mediaCasterType = getMediaCasterType();
		if (mediaCasterType == null)
		{
			ready = true;
		}
		else
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			{
				// Non-live content is ready as soon as an application instance is found.
				boolean isLive = isLive();
				
				if (!isLive)
				{
					ready = true;
				}
				else
				{
					IMediaStream stream = null;
					if (isLive)
					{
						// A live stream must already exist under the stream name, otherwise the
						// result stays false.
						stream = appInstance.getStreams().getStream(getStreamName());
						if (stream == null)
							return ready;
					}
					else
					{
						if (mediaReader == null)
							return ready;
					}
					
					// The elapsed-time shortcut wins first. For example, with a 10000 ms timeout
					// and a stream elapsed time of 12000 ms the result is true even if no packet
					// has arrived; at 8000 ms the packet checks below decide.
					if (streamReadyTimeout > 0 && stream.getElapsedTime().getTime() > streamReadyTimeout)
						ready = true;
					else if (stream.isPublishStreamReady(waitForAudio, waitForVideo))
					{
						AMFPacket audiopkt = null;
						AMFPacket videopkt = null;
						// Slot 0 holds the newest usable audio packet and slot 1 the newest usable
						// video packet; a missing one blocks readiness only when the matching
						// waitFor flag is set.
						AMFPacket []packetsByType = getLastPacketsByType(stream);
						audiopkt = packetsByType[0];
						videopkt = packetsByType[1];
	
						// if waiting for an audio packet and one has not been received keep waiting..
						if (!(waitForAudio && audiopkt == null))
						{
							// if waiting for a video packet and one has not been received keep waiting..
							if (!(waitForVideo && videopkt == null))
								// all conditions are met so we're good to go.
								ready = true;
						}
					}
				}
			}
		}

		return ready;
	}

	public void lockRepeaterStreams(List<String> streamNames)
	{
		synchronized(repeaterStreamNames)
		{
			// Only the first call does any work; the flag is set before the media caster checks,
			// so a call that returns early still blocks later calls.
			if (repeaterStreamsLocked)
				return;
			repeaterStreamsLocked = true;

			String mediaCasterType = getMediaCasterType();
			if (mediaCasterType == null)
				return;
			
			IApplicationInstance appInstance = getAppInstance();
			// getMediaCasterType returned non-null, which requires an application instance, so one
			// is expected here.
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

			MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
			// Start-on-demand is read from the media caster definition and defaults to false,
			// including when that definition is missing.
			boolean startOnDemand = mediaCasterItem != null && mediaCasterItem.getProperties().getPropertyBoolean(JSON.endsWith("", 998 / 160), false);
			
			if (mediaCasterItem == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class);
				logger.warn(JSON.endsWith("", 20 - -47) + mediaCasterType);
				return;
			}
			
			// Each flag is read first from the media caster definition, then from the
			// application's media caster properties, which therefore take precedence; the current
			// value is the final default.
			waitForAudio = mediaCasterItem.getProperties().getPropertyBoolean(JSON.endsWith("", 43 - 41), waitForAudio);
			waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.lastIndexOf(20 - -43, ""), waitForAudio);
			
			waitForVideo = mediaCasterItem.getProperties().getPropertyBoolean(JSON.endsWith("", 39 * 49), waitForVideo);
			waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.lastIndexOf(62 - 30, ""), waitForVideo);			
			
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			// The whole acquire loop runs under the write lock of the media caster stream map and
			// is released in finally, so an exception in acquire cannot leave the map locked.
			lock.writeLock().lock();		
			try 
			{
				for (String streamName : streamNames)
				{
					if (startOnDemand)
					{
						// With start-on-demand each name is mapped first and stored as the stream
						// name, so when several names are given the last mapped one becomes this
						// stream's name.
						streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
						setStreamName(streamName);
					}
					
					// A null result is not recorded, so unlockRepeaterStreams releases only items
					// that were actually acquired.
					MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.acquire(streamName, mediaCasterItem);
					if (mediaCasterStreamItem != null)
						mediaCasterStreamItems.add(mediaCasterStreamItem);
				}
			} 
			catch (Exception e) 
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class);
				logger.error(Base64.lastIndexOf(455 / 134, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			// Logging happens after the map lock is released so the lock is held only for
			// acquisition.
			for (String streamName : streamNames)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class);
				logger.info(Base64.lastIndexOf(54 - -44, "") + streamName);
			}
		}
	}
	
	public void unlockRepeaterStreams()
	{
		synchronized(repeaterStreamNames)
		{
			// Nothing is released unless a lock was taken and at least one item was acquired.
			if (!repeaterStreamsLocked || mediaCasterStreamItems.size() <= 0)
				return;

			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return;
			
			List<String> streamNames = new ArrayList<String>();
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			// Releases run under the map's write lock, matching the acquisition in
			// lockRepeaterStreams; the media caster ids are collected so they can be logged after
			// unlocking.
			lock.writeLock().lock();		
			try 
			{
				MediaCasterStreamItem mediaCasterStreamItem = null;
				for (MediaCasterStreamItem aMediaCasterStreamItem : mediaCasterStreamItems)
				{
					mediaCasterStreamItem = aMediaCasterStreamItem;
					if (mediaCasterStreamItem == null)
						continue;
					mediaCasterStreamItem.release();
					streamNames.add(mediaCasterStreamItem.getMediaCasterId());
				}				
			} 
			catch (Exception e) 
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class);
				logger.error(JSON.endsWith("", -39 - 27) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			for (String streamName : streamNames)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class);
				logger.info(Base64.lastIndexOf(100 - 47, "") + streamName);
			}
		}
	}
	
	public String getMediaCasterType()
	{
		String mediaCasterType = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return null;
		
		String streamType = getStreamType();
		// The stream's own type takes precedence over the application instance's type.
		if (streamType == null)
			streamType = appInstance.getStreamType();
        IVHost vhost = appInstance.getVHost();
        StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
		    // The media caster type is resolved in two steps: the stream type definition gives a
		    // default, and the application's stream properties can override it. With no stream
		    // type definition the result stays null.
		    String mediacasterTypePath = streamItem.getProperties().getPropertyStr(Base64.lastIndexOf(1439 / 225, ""),mediaCasterType);
	        mediaCasterType = appInstance.getStreamProperties().getPropertyStr(JSON.endsWith("", 317 / 83),mediacasterTypePath);
		}
		return mediaCasterType;
	}

	final private IMediaReader createMediaReader(IApplicationInstance appInstance,
			IMediaStream stream, String fileName, String fileExt, boolean open)
	{
		IMediaReader mediaReader = null;
		
        try
		{
		 	IVHost vhost = appInstance.getVHost();
		 	
    		// The reader implementation is picked by file extension; a null factory result is
    		// returned as is.
    		mediaReader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), fileExt);
    		
    		if (mediaReader != null)
    		{
    			String filePath = appInstance.getStreamStoragePath();
    			
    			// The reader is initialized with the application's storage path and opened only
    			// when open is true; exceptions are logged and whatever reader was created by then
    			// is returned.
    			mediaReader.init(appInstance, stream, fileExt, filePath, fileName);
    			if (open)
    				mediaReader.open(filePath, fileName);
    		}
		}
        catch (Exception e)
		{
	        WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
	        logger.error(Base64.lastIndexOf(1205 / 193, "") + e.toString());
		}
		
		return mediaReader;
	}	

	public boolean createStream(RTPRequestStatus rs)
	{
		boolean didCreateStream = false;
		
		try
		{
			synchronized(streamLock)
			{
				// A stream is created only once; when one exists the method returns false without
				// touching it.
				if (stream == null)
				{
					// getAppInstance also runs initProperties, so live and enableRTSPVOD are
					// loaded before they are read further down.
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						// A/V sync method and RTCP wait time are reset from the application
						// instance each time a stream is created, replacing earlier values.
						this.setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						this.setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
						
						MediaStreamMap streams = appInstance.getStreams();
						
						int streamIndex = streams.getNextStreamIndex();
						
		            	String streamType = this.getStreamType();
		            	if (streamType == null)
		            		streamType = appInstance.getStreamType();
		            	// Anything not in publish mode, including mode unknown, gets a fixed
		            	// stream type in place of the configured one.
		            	if (!isModePublish())
		            		streamType = Base64.lastIndexOf(-22 + 126, "");		            
						
						stream = streams.getStreamClientless(streamIndex, streamType);					
						if (stream != null)
						{
							// The media stream gets a back reference to this object, and the RTP
							// player shares streamLock so its work and this object's are
							// serialized.
							stream.setRTPStream(this);
							
							RTPPlayer player = this.getRTPPlayer();
							if (player != null)
								player.setLock(streamLock);
							
					    	appInstance.getModFunctions();
		        			// The global log values are set just before the log call so that the
		        			// entry carries the vhost, application and instance names.
		        			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 45 * 55),appInstance.getVHost().getName());
		        			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-25 - -58, ""), appInstance.getApplication().getName());
		        			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(25 + 117, ""), appInstance.getName());
			            	WMSLoggerFactory.getLogger(null).info(null, stream, JSON.endsWith("", 753 / 215), "", 200,JSON.endsWith("", 245 / 49)+streamType+Base64.lastIndexOf(68 - 58, "")+streamIndex);
					            
							// A VOD reader is opened only for non-live content when RTSP VOD is
							// enabled.
							if (enableRTSPVOD && !isLive())
							{
								mediaReader = createMediaReader(appInstance, stream, this.getStreamName(), this.getStreamExt(), true);
							}
							
							didCreateStream = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
	        WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
	        logger.error(Base64.lastIndexOf(1172 / 228, "") + e.toString());
	        e.printStackTrace();
		}
		
		return didCreateStream;
	}

	public void shutdown(RTPRequestStatus rs) 
	{
		// Repeater streams are released first, outside streamLock, since that method takes its own
		// monitor and the map lock.
		unlockRepeaterStreams();
		try
		{
			synchronized(streamLock)
			{
				// tell all the tracks to clean up
				List<RTPTrack> mtracks = new ArrayList<RTPTrack>();
				// Fields are copied to locals so the cleanup below works on one consistent
				// snapshot, even though the fields are cleared at the end.
				mtracks.addAll(tracksByName.values());
				IMediaReader mr = mediaReader;
				IMediaStream ms = stream;
				IUDPTransport mt = udpTransport;
				IApplicationInstance appInstance = getAppInstance();

				// Context string naming the reader, stream, transport and instance, added to every
				// error logged during shutdown.
				String ctx = JSON.endsWith("", 865 / 192) + mr + JSON.endsWith("", 31 * 53) + ms + Base64.lastIndexOf(35 * 41, "") + mt + Base64.lastIndexOf(96 + 40, "") + appInstance + "";

				// Each cleanup step has its own try block, so one failing track or resource does
				// not skip the steps after it.
				for(RTPTrack track : mtracks)
				{
					try
					{
						track.shutdown(rs);
					}
					catch (Exception e)
					{
				        WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
				        logger.error(JSON.endsWith("", 633 / 103) + ctx + JSON.endsWith("", 7 * 11) + e.toString());
					}
				}

				if (mr != null)
				{
					try
					{
						mr.close();
					}
					catch (Exception e)
					{
				        WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
				        logger.error(JSON.endsWith("", 57 * 55) + ctx + JSON.endsWith("", 20 - 61) + e.toString());						
					}
				}
				
				if (ms != null)
				{
					try
					{
		            	if (appInstance != null)
		            	{
		        			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 23 * 23),appInstance.getVHost().getName());
		        			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 110 - 77), appInstance.getApplication().getName());
		        			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 15 * 59), appInstance.getName());							
		            	}
						if (ms.isPlay())
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, ms, JSON.endsWith("", 35 * 29), "", 200, ms.getName());
						}
						else
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, ms, JSON.endsWith("", -49 - 31), "", 200, ms.getName());
						}
					}
					catch (Exception e)
					{
				        WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
				        logger.error(Base64.lastIndexOf(14 - 3, "") + ctx + Base64.lastIndexOf(62 - -38, "") + e.toString());
					}
					try
					{
						// The stream is closed before it is removed from the play streams or the
						// stream map.
						ms.close();

						if (!ms.isPlay())
						{
							ms.publish();
							ms.stopPublishing();
						}
						else
						{
							if (appInstance != null)
								appInstance.removePlayStreamByName(ms);
						}
						
						if (ms.isPlay())
						{
							// The flag is cleared before notifying, so the play-stop event is sent
							// at most once per started play; startPlayback sets it again on the
							// next play.
							if (ms.isSendPlayStopLogEvent())
							{
		    					ms.setSendPlayStopLogEvent(false);
		    					ms.notifyActionStop();
							}
						}
						else
						{
    						ms.notifyActionUnPublish(ms.getName(), ms.isRecord(), ms.isAppend());
						}
					}
					catch (Exception e)
					{
						// The log shows the first stack frame of the root cause when there is one,
						// else of the exception itself.
						Throwable cause = e.getCause();
						if (cause == null)
							cause = e;
						
						String exStr = Base64.lastIndexOf(94 - 75, "");
						
						StackTraceElement[] stackElems = cause.getStackTrace();
						if (stackElems != null && stackElems.length > 0)
						{
							StackTraceElement stackElem = stackElems[0];
							exStr = stackElem.getClassName()+""+stackElem.getMethodName()+""+stackElem.getFileName()+""+stackElem.getLineNumber()+"";
						}						
						
				        WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
				        logger.error(JSON.endsWith("", 111 + 5) + ctx + ""+ exStr + JSON.endsWith("", -24 - 40) + e.toString());
					}
					try
					{
						// The stream is removed from the application's stream map by its src,
						// after close and the notifications have run.
						if (appInstance != null)
							appInstance.getStreams().removeStream(ms.getSrc());
					}
					catch (Exception e)
					{
				        WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
				        logger.error(JSON.endsWith("", 17 * 11) + ctx + JSON.endsWith("", 23 * 19) + e.toString());
					}
				}
				if (mt != null)
				{
					try
					{
						mt.unbindAll();
					}
					catch (Exception e)
					{
				        WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
				        logger.error(JSON.endsWith("", 77 + 125) + ctx + JSON.endsWith("", 2 + 84) + e.toString());
					}
				}

				// Clearing these lets streamExists report false and lets a later createStream
				// build a fresh stream.
				mediaReader = null;
				stream = null;
				udpTransport = null;
				this.tracksByName.clear();						
			}
		}
		catch (Exception e)
		{
	        WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
	        logger.error(Base64.lastIndexOf(19 * 7, "") + e.toString());
		}
	}
	
	public void initProperties(IApplicationInstance appInstance) 
	{
		IVHost vhost = appInstance.getVHost();
		
		if (appInstance == null || (propertiesLoaded == true))
			return;
		
		try
		{
			synchronized(streamLock)
			{
				// Checked again under the lock so that two threads entering together load the
				// properties only once.
				if (propertiesLoaded == true)
					return;				
				
				// Application-level RTSP settings are copied into a fresh context and then loaded
				// from the application's RTP properties.
				RTPStreamContext settings = new RTPStreamContext();
				
				settings.rtspBindIpAddress.set(appInstance.getRTSPBindIpAddress());
				settings.rtspConnectionIpAddress.set(appInstance.getRTSPConnectionIpAddress());
				settings.rtspConnectionAddressType.set(appInstance.getRTSPConnectionAddressType());
				settings.rtspOriginIpAddress.set(appInstance.getRTSPOriginIpAddress());
				settings.rtspOriginAddressType.set(appInstance.getRTSPOriginAddressType());
				settings.rtspMaximumPendingWriteBytes.set(appInstance.getRTSPMaximumPendingWriteBytes());
				settings.rtspSessionTimeout.set(appInstance.getRTSPSessionTimeout());
				settings.loadSettings(appInstance.getRTPProperties());
	
				// Application settings are applied first and the per-stream context second, so
				// per-stream values win where both are set.
				applyContext(settings);
				RTPStreamContext streamSettings = this.getRTPStreamContext();
				applyContext(streamSettings);
	
	            String streamType = this.getStreamType();
	            if (streamType == null)
	            	streamType = appInstance.getStreamType();
	            
	            StreamItem streamItem = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
	            if (streamItem != null)
	            {
	            	WMSProperties si = streamItem.getProperties();
	            	// live changes only when the stream type definition contains the key;
	            	// otherwise the current value stays.
	            	if (si.containsKey(Base64.lastIndexOf(548 / 81, "")))
		            {
		            	live = si.getPropertyBoolean(JSON.endsWith("", 104 - 38), live);
		            }
	            }
				
				// Set only after everything above succeeded; an exception leaves it false so the
				// next getAppInstance tries again.
				propertiesLoaded = true;
			}
		}
		catch (Exception e)
		{
	        WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
	        logger.error(JSON.endsWith("", 43 * 61) + e.toString());
	        e.printStackTrace();
		}
	}
	
	final private void applyContext(RTPStreamContext rtpContext)
	{
		// A null context leaves every field unchanged, which is the normal case when no per-stream
		// context was set.
		if (rtpContext == null)
			return;
		
		// Each field is rewritten with get() of the matching context entry, given the field's
		// current value as the argument; the setter for the bind address also turns an empty
		// string into null.
		setRTSPBindIpAddress(rtpContext.rtspBindIpAddress.get(this.getRTSPBindIpAddress()));
		setRTSPConnectionIpAddress(rtpContext.rtspConnectionIpAddress.get(this.getRTSPConnectionIpAddress()));
		setRTSPConnectionAddressType(rtpContext.rtspConnectionAddressType.get(this.getRTSPConnectionAddressType()));
		setRTSPOriginIpAddress(rtpContext.rtspOriginIpAddress.get(this.getRTSPOriginIpAddress()));
		setRTSPOriginAddressType(rtpContext.rtspOriginAddressType.get(this.getRTSPOriginAddressType()));

		this.setRTSPMaximumPendingWriteBytes(rtpContext.rtspMaximumPendingWriteBytes.get(this.getRTSPMaximumPendingWriteBytes()));
		this.setRTSPSessionTimeout(rtpContext.rtspSessionTimeout.get(this.getRTSPSessionTimeout()));
		
		this.streamReadyTimeout = rtpContext.streamReadyTimeout.get(this.streamReadyTimeout);
		this.rtpMetadataProviderPath = rtpContext.rtpMetadataProviderPath.get(this.rtpMetadataProviderPath);
		this.forceMPEGTSOut = rtpContext.isForceMPEGTSOut.get(this.forceMPEGTSOut);
		this.forceRTSPInterleaved = rtpContext.isForceRTSPInterleaved.get(this.forceRTSPInterleaved);
		this.udpManagedDeliveryDelay = rtpContext.udpManagedDeliveryDelay.get(this.udpManagedDeliveryDelay);
		this.udpManagedDeliveryCount = rtpContext.udpManagedDeliveryCount.get(this.udpManagedDeliveryCount);
		
		this.rtspSessionName = rtpContext.rtspSessionName.get(this.rtspSessionName);
		this.rtspSessionDescription = rtpContext.rtspSessionDescription.get(this.rtspSessionDescription);
		this.sendSDESEvents = rtpContext.sendSDESEvents.get(this.sendSDESEvents);
		this.enableRTSPVOD = rtpContext.enableRTSPVOD.get(this.enableRTSPVOD);
		
		this.rtspAlwaysUseSDPPorts = rtpContext.rtspAlwaysUseSDPPorts.get(this.rtspAlwaysUseSDPPorts);
		this.rtpIgnoreProfileLevelId = rtpContext.rtpIgnoreProfileLevelId.get(this.rtpIgnoreProfileLevelId);
		this.rtpIgnoreSPropParameterSets = rtpContext.rtpIgnoreSPropParameterSets.get(this.rtpIgnoreSPropParameterSets);
		this.resyncAudioVideoOnSR = rtpContext.resyncAudioVideoOnSR.get(this.resyncAudioVideoOnSR);
		this.blockUDPOut = rtpContext.blockUDPOut.get(this.blockUDPOut);
	}
	
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		IVHost vhost = this.getVHost();
		// Returns null while there is no session, vhost, application name or instance name.
		if (vhost != null && appName != null && appInstanceName != null)
		{
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			// The lookup holds the vhost's application write lock, which is taken on every call,
			// and is released in finally.
			applicationLock.writeLock().lock();
			try
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
					appInstance = application.getAppInstance(appInstanceName);
				else
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(RTPStream.class);
					logger.warn(JSON.endsWith("", 445 / 139) + appName + Base64.lastIndexOf(17 * 59, ""));
				}
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPStream.class);
				logger.error(Base64.lastIndexOf(150 / 45, "") + e.toString());								
			}
			finally
			{			
				applicationLock.writeLock().unlock();
			}
		}		
		
		// initProperties runs on every successful lookup but does real work only once, because of
		// propertiesLoaded.
		if (appInstance != null)
			initProperties(appInstance);
		
		return appInstance;
	}
	
	public boolean isPaused()
	{
		boolean isPaused = false;
		synchronized(streamLock)
		{		
			isPaused = paused;
		}
		return isPaused;
	}
	
	public double getDuration()
	{
		double duration = -1;
		synchronized(streamLock)
		{	
			if (mediaReader != null)
			{
				long d = mediaReader.getDuration();
				// The reader's duration is in milliseconds and is converted to seconds: 90500
				// gives 90.5. Without a reader, or with a non-positive duration, the result is -1.
				if (d > 0)
				{
					duration = (double)(d / 1000.0);
				}				
			}
		}	
		return duration;
	}
	
	public boolean isResetPlayStream()
	{
		boolean isResetPlayStream = false;
		synchronized(streamLock)
		{
			isResetPlayStream = resetPlayStream;
		}
		return isResetPlayStream;
	}
	
	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}
	
	final private RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		// Dereferences stream without a check, so it is only called when a stream exists; only a
		// MediaStreamRTPPlay exposes an internal RTP player, and any other player gives null.
		IMediaStreamPlay streamPlay = stream.getPlayer();
		if (streamPlay != null && streamPlay instanceof MediaStreamRTPPlay)
		{
			rtpPlayer = ((MediaStreamRTPPlay)streamPlay).getInternalPlayer();
		}
		return rtpPlayer;
	}
	
	final private RTPStreamPlayResult startPlayback(RTPRequestStatus rs, int startMode, double start, double end)
	{
		RTPStreamPlayResult result = new RTPStreamPlayResult();
		
		// The requested range goes into the result first and may be replaced below by the
		// session's stored range or by a seek position.
		result.setRangeStart(start);
		result.setRangeStop(end);
		
		// Without a media stream, which createStream provides, nothing is started and only the
		// range is returned.
		if (stream == null)
			return result;
		
		try
		{
			String rtpInfoStr = null;
			RTPInfo rtpInfo = null;
			synchronized(streamLock)
			{
				if (mode == MODE_UNKNOWN)
				{
					// The mode is fixed by the first play or record call; later calls keep it, so
					// a record after a play still runs in play mode.
					mode = startMode;
				}
				
				// figure out if this was a stop due to seek
				boolean didSeek = false;
				
				// play(rs) and record(rs) pass -1, so a range-less request on non-live content is
				// handled as the continuation of a seek rather than a new start.
				if (start < 0 && !isLive())
					didSeek = true;
				
				paused = false;
				
				// A repeated start on a stream that is already running flags a reset of the play
				// stream, except on the seek path.
				if (streamStarted && !didSeek)
					resetPlayStream = true;
				
				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();
				RTPSession session = this.getSession();
				
				// Without a range the session's last stored range is reported back; with one, the
				// range is stored in the session for later range-less calls.
				if (start < 0)
				{
					result.setRangeStart(session.getRTSPPlayRangeStart());
					result.setRangeStop(session.getRTSPPlayRangeStop());
				}
				else
				{
					session.setRTSPPlayRangeStart(start);
					session.setRTSPPlayRangeStop(end);
				}
				
				boolean isRecord = false;				
				boolean isAppend = stream.isAppend();
				
				String name = null;
				
				if (mode == MODE_PLAY)
				{
					if (rtpDestination == null)
					{
						// position the VOD reader at the requested start
						if (!isLive() && !didSeek)
						{
							// The play length and start are reset before positioning, so a failed
							// or missing seek plays from 0 with no length.
							vodPlayLen = 0;
							vodStartTimeTC = 0;
							
							IMediaReader mediaReader = getMediaReader();
							if (mediaReader != null)
							{
								if (start >= 0)
								{
									// Seconds are converted to milliseconds: start 12.5 gives a
									// seek timecode of 12500.
									long seekTC = Math.round(start * 1000.0);

									long end1 = Math.round(end * 1000.0);
									
									// The end is kept only when it lies within 2 ms of the
									// reader's duration. With a duration of 60000 and end 60.001,
									// end1 is 60001, the difference is 1, and vodPlayLen becomes
									// 60001; an end of 30.0 leaves it at 0.
									if (end1 > 0 && Math.abs(mediaReader.getDuration() - end1) <= 2)
										vodPlayLen = end1;
									
									if (seekTC > 0)
									{
										// A seek that yields no result rewinds the reader so
										// playback starts at 0.
										PlaylistSeekResult seekResult = mediaReader.seek(seekTC, 3);
										if (seekResult == null)
										{
											vodStartTimeTC = 0;
											mediaReader.rewind();
										}
										else
										{

											long seekTime = 0;
											switch(1)
											{
												case 1:
													// A valid video stream position is preferred, so
													// playback starts on the video position found by the
													// seek; otherwise the general position and timecode
													// are used. The chosen timecode becomes
													// vodStartTimeTC.
													boolean hasVideo = seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid();
													if (hasVideo)
													{
														seekTime = seekResult.getResultVideoTimecode();
														mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
														break;
													}
													seekTime = seekResult.getResultTimecode();
													mediaReader.setStreamPosition(seekResult.getStreamPos());
													break;
												case 3:
													seekTime = seekResult.getResultTimecode();
													mediaReader.setStreamPosition(seekResult.getStreamPos());
													break;
												case 4:
													seekTime = seekResult.getResultTimecode();
													mediaReader.setStreamPosition(seekResult.getStreamPos());
													break;
											}
											vodStartTimeTC = seekTime;
										}
									}
									else
									{
										vodStartTimeTC = 0;
										mediaReader.rewind();
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							}
							// The last VOD timecode starts at the start point.
							vodLastTimeTC = vodStartTimeTC;
						}	
						
						// next RTP sequence numbers of the player
						int videoPacketSeq = 1;
						int audioPacketSeq = 1;
						
						// The player's next audio and video sequence numbers go into RTP-Info;
						// without a player both default to 1.
						RTPPlayer player = getRTPPlayer();
						if (player != null)
						{
							videoPacketSeq = player.getNextVideoSequence();
							audioPacketSeq = player.getNextAudioSequence();
						}

						// format the rtpInfo
						if (didSeek)
						{
							// find the timecode of the first queued audio or video packet
							long timecode = -1;
							// Queued VOD packets are peeked in growing windows of 1000 ms, 2000 ms
							// and so on up to 8000 ms, until an audio or video packet is found;
							// its absolute timecode marks where playback resumes.
							for(int i=0;i<8;i++)
							{
								int millis = 1000 + (i * 1000); 
								List<AMFPacket> packets = (List<AMFPacket>)(List)player.peekVODPackets(this, millis);
								for(AMFPacket packet : packets)
								{
									int type = packet.getType();
									// 8 = audio, 9 = video
									if (type == 8 || type == 9)
									{
										timecode = packet.getAbsTimecode();
										break;
									}
								}
								if (timecode >= 0)
									break;
							}
		
							if (timecode >= 0)
							{
								// The resume timecode is reported as the range start in seconds,
								// used as the RTP-Info time and passed to the player to reset its
								// throttling.
								result.setRangeStart(timecode / 1000.0);
								rtpInfoStr = this.formatRTPInfo(timecode, videoPacketSeq, audioPacketSeq);							
								player.resetVODThrottling(timecode);
							}
						}
						else
						{
							// On a normal start RTP-Info comes from the newest packets, and the
							// packet sequence numbers found are applied to the player further
							// down.
							rtpInfo = getRTPInfo(start, videoPacketSeq, audioPacketSeq);
							if (rtpInfo != null)
								rtpInfoStr = rtpInfo.rtpInfo;
						}			
						
						result.setRTPInfo(rtpInfoStr);
					}
				}	

				// The stream object itself is locked while it is started, in addition to
				// streamLock; the start happens only on the first call.
				synchronized(stream)
				{
					if (!streamStarted)
					{
						// Publish start: the stream is opened with record off and its current
						// append flag, named, announced to the stream map and then set publishing.
						if (this.isModePublish())
						{
							stream.setOpen(true);
							stream.setRecord(isRecord);
							stream.setAppend(isAppend);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
							
							streams.notifyPlayPublish(stream);

							stream.startPublishing();						
						}
				        else
				        {	
				        	// Play start: the stream is opened and named, and its player is reset,
				        	// interrupted and restarted so that it begins from the positioned
				        	// reader.
				        	stream.setOpen(true);
				        	stream.setPlay(true);
				        	stream.setName(streamName, name, streamExt, streamQueryStr, 0.0D, -1D, 1);
				        	stream.setIsPlaying(true);
				        	IMediaStreamPlay streamPlay = stream.getPlayer();
							if (streamPlay != null)
							{
								streamPlay.reset(true);
								streamPlay.interruptPlay();
								streamPlay.startPlay();	
							}	
				        }	
					}

					// Global log values are set so that the publish or play events below carry the
					// vhost, application and instance names.
					WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 159 / 41),appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(13 * 11, ""), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(34 - 13, ""), appInstance.getName());
					
			        if (isModePublish())
			        {
			        	this.getSession().updateLoggingValues();
			        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(-4 - -42, ""), "", 200, streamName);
			        	if (isRecord)
			        	{
			        		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", -35 - 6), "", 200, streamName);
			        	}
			        	this.getSession().clearLoggingValues();
			        	stream.notifyActionPublish(streamName, isRecord, isAppend);
			        }
			        else
			        {	
			        	// not restarting the stream, but seeking
			        	boolean justForSeek = streamStarted && !isLive();
			        	
			        	this.getSession().updateLoggingValues();
			        	
			        	if (didSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 43 - -57), "", 200, streamName);
						else if (justForSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.lastIndexOf(9 * 51, ""), "", 200, streamName);
						else
			        		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 1015 / 153), "", 200, streamName);
			        	
			        	this.getSession().clearLoggingValues();
			        	stream.setSendPlayStopLogEvent(true);
			        	// The session is registered for play only on the first start, so repeated
			        	// play requests do not register it twice.
			        	if (session != null && streamStarted == false)
			        	{
				        	appInstance.registerPlayRTPSession(session);
			        	}			        	
			        	if (justForSeek)
			        		stream.notifyActionSeek(vodStartTimeTC);
			        	else
			        		stream.notifyActionPlay(streamName, 0.0D, -1D, 1);
			        }
				}

				IMediaStream pstream = this.getStream();
				// rtpInfo is only set on the non-seek play path; the packet sequence numbers it
				// found become the player's target audio and video sequences, and -1 values are
				// skipped.
				if (rtpInfo != null && pstream != null)
				{
					IMediaStreamPlay pplay = pstream.getPlayer();
					if (pplay != null && pplay instanceof MediaStreamRTPPlay)
					{
						if (rtpInfo.audioPacketSeq >= 0)
						{
							((MediaStreamRTPPlay)pplay).setRTPTargetAudioPacketSeq(rtpInfo.audioPacketSeq);
						}
						if (rtpInfo.videoPacketSeq >= 0)
						{
							((MediaStreamRTPPlay)pplay).setRTPTargetVideoPacketSeq(rtpInfo.videoPacketSeq);
						}
						
					}
				}
				
				if (tracksByName.size() <= 1)
				{
					// This runs before streamStarted is set, so it applies only to the first start
					// of a stream that has zero or one track.
					if (!streamStarted)
					{
						// with at most one track use the system clock for A/V sync
						this.setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
					}
				}
				// Set at the end of the locked section, so calls that fail before this point leave
				// the stream marked as not started.
				streamStarted = true;
			}	
		}
		catch (Exception e)
		{
	        // Errors are logged and the partly filled result is still returned rather than thrown.
	        WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
	        logger.error(JSON.endsWith("", 102 + 21) + e.toString());
	        e.printStackTrace();
		}
		
		return result;
	}
	
	public RTPStreamPlayResult record(RTPRequestStatus rs)
	{
		// -1 for start and end means no range; startPlayback then reuses the session's stored
		// range.
		return record(rs, -1, -1);
	}
	
	public RTPStreamPlayResult record(RTPRequestStatus rs, double start, double end)
	{
		return startPlayback(rs, MODE_PUBLISH, start, end);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus rs)
	{
		return play(rs, -1, -1);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus rs, double start, double end)
	{
		return startPlayback(rs, MODE_PLAY, start, end);
	}
	
	/**
	 * Attaches all tracks of this stream to the given WMS session.
	 */
	public void attachToWMSSession(RtmpSessionInfo shared)
	{
		synchronized(streamLock)
		{
			// Runs under streamLock, so tracks cannot be added or removed while they are attached;
			// detach works the same way.
			for(RTPTrack track : tracksByName.values())
			{
				track.attachToWMSSession(shared);
			}
		}
	}
	public void detachFromWMSSession(RtmpSessionInfo shared)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track : tracksByName.values())
			{
				track.detachFromWMSSession(shared);
			}
		}
	}
	public void pause(RTPRequestStatus rs)
	{
		try
		{
			synchronized(streamLock)
			{
				// Paused is set before the tracks are paused, so isPaused reports true even if a
				// track fails.
				paused = true;
				IMediaStream stream = this.getStream();
				if (stream != null)
	        		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 11 + 102), "", 200, streamName);

				// Tracks are paused in HashMap order, and the loop stops at the first track that
				// marks the request status as bad, leaving the rest unpaused.
				for(RTPTrack track : tracksByName.values())
				{
					track.pause(rs);
					if (!rs.isGood())
						break;
				}
			}
		}
		catch (Exception e)
		{
	        WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
	        logger.error(Base64.lastIndexOf(122 + 12, "") + e.toString());
	        e.printStackTrace();
		}
	}
	public void announce(RTPRequestStatus rs)
	{
		// Unlike pause this does not take streamLock; it also stops at the first track that marks
		// the status as bad.
		for(RTPTrack track : tracksByName.values())
		{
			track.announce(rs);
			if (!rs.isGood())
				break;
		}
	}
	
	/**
	 * Indicates if audio and video are resynced based on the sender reports.
	 */
	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	/**
	 * Turns resyncing of audio and video on sender reports on or off.
	 */
	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds the metadata packet to send out on the stream
	 */
	public byte[] getMetadataPacket()
	{
		byte[] packetData = null;
		try
		{
			// create the metadata for the stream
			AMFDataMixedArray mixedArray = new AMFDataMixedArray();
	
			IMediaStream pstream = this.getStream();
	
			// Defaults used when no stream exists: id 10 is the audio codec that gets AAC config
			// decoding below, and 7 is the video codec default.
			int audioCodec = 10;
			int videoCodec = 7;
			if (pstream != null)
			{
				audioCodec = pstream.getPublishAudioCodecId();
				videoCodec = pstream.getPublishVideoCodecId();
			}
			
			AMFDataArray tracks = new AMFDataArray();

			// Internal tracks, when there are any, replace the public tracks entirely in the
			// metadata.
			Collection<RTPTrack> ltracks = internalTracksByName.size() > 0 ? internalTracksByName.values() : tracksByName.values();
			for(RTPTrack track : ltracks)
			{
				AMFDataObj trackObj = new AMFDataObj();
	
				trackObj.put(Base64.lastIndexOf(29 * 9, ""), new AMFDataItem(track.getTimescale()));
				trackObj.put(JSON.endsWith("", 533 / 116), new AMFDataItem(Base64.lastIndexOf(71 + 67, "")));
				
				AMFDataArray tsamples = new AMFDataArray();
				
				AMFDataObj tsample = new AMFDataObj();
				tsample.put(Base64.lastIndexOf(18 - 17, ""), new AMFDataItem(track.getSampleType()));
				tsamples.add(tsample);
				
				trackObj.put(Base64.lastIndexOf(17 - 3, ""), tsamples);
				
				// Bitrate goes into the metadata divided by 1024 with integer division: 128000
				// gives 125.
				int bitRate = track.getBitrate();
				
				byte[] codecConfig = track.getCodecConfig();
				
				if (track.isAudio())
				{
					trackObj.put(JSON.endsWith("", 7 * 25), "");
	
					// The track's channel count and timescale are the defaults; a decodable AAC
					// config replaces both.
					int channel = track.getChannelCount();
					int sampleRate = track.getTimescale();
					
					if (codecConfig != null)
					{
						trackObj.put(JSON.endsWith("", 811 / 129), BufferUtils.encodeHexString(codecConfig));
						
					    // AAC config decoding happens only when the stream's audio codec id is 10;
					    // for other codecs the config is still stored as hex but not parsed.
					    if (audioCodec == 10)
					    {
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (aacFrame != null)
							{
								trackObj.put(Base64.lastIndexOf(48 + 31, ""), aacFrame.toString());
								channel = aacFrame.getChannels();
								sampleRate = aacFrame.getSampleRate();
							} 
					    }	
					}
					
					String audioCodecString = FLVUtils.audioCodecToMetaDataString(audioCodec);
	
					mixedArray.put(JSON.endsWith("", 110 + 95), new AMFDataItem(channel));
					mixedArray.put(Base64.lastIndexOf(-36 - -38, ""), new AMFDataItem(sampleRate));
					mixedArray.put(JSON.endsWith("", -46 - 6), new AMFDataItem(audioCodecString));
					if (bitRate > 0)
					{
						mixedArray.put(Base64.lastIndexOf(-63 - 8, ""), new AMFDataItem(bitRate / 1024));					
					}
				}
				
				if (track.isVideo())
				{
					trackObj.put(JSON.endsWith("", 61 - 21), "");
					// metadata: width, height, frame size, display size, framesPerSecond
					int width = track.getDisplayWidth();
					int height = track.getDisplayHeight();
					
					// Frame and display sizes start from the track values and are replaced from
					// the parsed codec config only when both width and height are non-positive.
					int frameWidth = track.getFrameWidth();
					int frameHeight = track.getFrameHeight();
					
					int displayWidth = track.getDisplayWidth();
					int displayHeight = track.getDisplayHeight();
					double framesPerSecond = 0;
	
					if (codecConfig != null)
					{
						// The config is split as AVC configuration whatever the codec id; a null
						// result just leaves out the profile and parameter-set fields.
						H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (parts != null)
						{
							String profileId = parts.getProfileLevelIdStr();
							String sprops = parts.getSpropParameterSetsStr();
							
							trackObj.put(JSON.endsWith("", 124 - 30), profileId);
							trackObj.put(Base64.lastIndexOf(1330 / 228, ""), sprops);					
						}
						
						ICodecConfigInfoVideo codecConfigInfoVideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodec, codecConfig);
						if (codecConfigInfoVideo != null)
						{
							trackObj.put(Base64.lastIndexOf(-64 - -6, ""), codecConfigInfoVideo.toString());
							
							if (width <= 0 && height <= 0)
							{								
								width = codecConfigInfoVideo.getDisplayWidth();
								height = codecConfigInfoVideo.getDisplayHeight();
								
								frameWidth = codecConfigInfoVideo.getFrameWidth();
								frameHeight = codecConfigInfoVideo.getFrameHeight();
	
								displayWidth = codecConfigInfoVideo.getDisplayWidth();
								displayHeight = codecConfigInfoVideo.getDisplayHeight();
							}
							
							// The frame rate is taken from the codec config whenever it parses,
							// even when the track already supplied a size.
							framesPerSecond = codecConfigInfoVideo.getFrameRate();
						}
					}
					
					String videoCodecString = FLVUtils.videoCodecToMetaDataString(videoCodec);
	
					mixedArray.put(JSON.endsWith("", 3 * 3), new AMFDataItem(videoCodecString));
					
					// Size fields are written only when both dimensions are positive, and the
					// frame rate only when it is positive.
					if (width > 0 && height > 0)
					{
						mixedArray.put(Base64.lastIndexOf(17 * 47, ""), new AMFDataItem(width));
						mixedArray.put(Base64.lastIndexOf(11 * 57, ""), new AMFDataItem(height));
						
						mixedArray.put(Base64.lastIndexOf(753 / 226, ""), new AMFDataItem(frameWidth));
						mixedArray.put(JSON.endsWith("", 1214 / 238), new AMFDataItem(frameHeight));
						
						mixedArray.put(Base64.lastIndexOf(14 - -60, ""), new AMFDataItem(displayWidth));
						mixedArray.put(JSON.endsWith("", 896 / 133), new AMFDataItem(displayHeight));
					}
					if (framesPerSecond > 0)
						mixedArray.put(Base64.lastIndexOf(13 * 3, ""), new AMFDataItem(framesPerSecond));
					if (bitRate > 0)
						mixedArray.put(Base64.lastIndexOf(433 / 71, ""), new AMFDataItem(bitRate / 1024));
				}
				tracks.add(trackObj);
			}
			
			mixedArray.put(JSON.endsWith("", 114 - 103), tracks);
			
			AMFDataObj sinfo = new AMFDataObj();
			// Stream info entries with null values are skipped, and the attributes are nested as
			// one object inside the stream info object.
			Iterator<String> iterator = streamInfos.keySet().iterator();
			while(iterator.hasNext())
			{
				String key = iterator.next();
				String value = streamInfos.get(key);
				if (value == null)
					continue;
				sinfo.put(key, new AMFDataItem(value));
			}
			
			AMFDataObj sattrs = new AMFDataObj();
			iterator = streamAttributes.keySet().iterator();
			while(iterator.hasNext())
			{
				String key = iterator.next();
				String value = streamAttributes.get(key);
				if (value == null)
					continue;
				sattrs.put(key, new AMFDataItem(value));
			}
			
			sinfo.put(JSON.endsWith("", 11 * 47), sattrs);
			
			mixedArray.put(JSON.endsWith("", 1266 / 207), sinfo);
			
				
			AMFDataList dataList = new AMFDataList();
			// The data list holds a name item followed by the mixed array; on any exception the
			// method returns null and no packet is sent.
			dataList.add(new AMFDataItem(JSON.endsWith("", 33 * 33)));
			dataList.add(mixedArray);
			
			packetData = dataList.serialize();
		}
		catch (Exception e)
		{
	        WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
	        logger.error(JSON.endsWith("", 25 - -36) + e.toString());
	        e.printStackTrace();
		}
		return packetData;
	}
	
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider metadataProvider = null;
		
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance != null)
		{
    		// Without a configured class name the result is null and sendMetadata falls back to
    		// getMetadataPacket.
    		if (rtpMetadataProviderPath != null)
    		{
       			try
    			{
   					Class<?> objclass = Class.forName(rtpMetadataProviderPath);
    				if (objclass != null)
    				{
    					// A new provider instance is created by reflection on every call, so
    					// providers keep no state between metadata sends; any failure is logged
    					// and yields null.
    					metadataProvider = (IRTPMetadataProvider)objclass.newInstance();
    					if (metadataProvider == null)
    					{
    						WMSLogger logger = WMSLoggerFactory.getLogger(RTPStream.class);
    						logger.warn(Base64.lastIndexOf(-49 - 11, "") + rtpMetadataProviderPath);
    					}
    				}
    				else
    				{
    					WMSLogger logger = WMSLoggerFactory.getLogger(RTPStream.class);
						logger.warn(JSON.endsWith("", 116 - 81) + rtpMetadataProviderPath);
    				}
    			}
    			catch (Exception e)
    			{
    				WMSLogger logger = WMSLoggerFactory.getLogger(RTPStream.class);
    				logger.error(JSON.endsWith("", 17 - -41) + e.toString());
    			}
    		}
		}
		
		return metadataProvider;
	}
	
	/**
	 * Sends the metadata packet on the stream. The packet comes from the configured
	 * metadata provider, or from getMetadataPacket if there is none.
	 */
	private final void sendMetadata(long timecode)
	{
		try
		{
			// create the metadata for the stream
			byte[] packetData = null;
	
			IRTPMetadataProvider metadataProvider = this.createMetadataProvider();
			if (metadataProvider != null)
			{
				// A provider that returns null means no metadata is sent this time.
				packetData = metadataProvider.getMetadataPacket(this);
			}
			else
			{
				packetData = this.getMetadataPacket();
			}

			if (packetData != null)
			{
				// The packet is written to the stream as one data packet of type 18 at the given
				// timecode: type, timecode and size are set, the packet is started, then the bytes
				// are added.
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(packetData.length);
				stream.startDataPacket();
				stream.addDataData(packetData, 0, packetData.length);
			}
		}
		catch (Exception e)
		{
	        WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
	        logger.error(JSON.endsWith("", -8 - -4) + e.toString());
	        e.printStackTrace();
		}
	}
	
	/**
	 * This resets the record of tracks for which the metadata was already sent, so
	 * that the metadata will get sent out again.
	 */
	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			this.sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Sends the metadata once per track in a thread safe way.
	 */
	public void checkSendMetadata(long timecode, RTPTrack track)
	{
		synchronized(streamLock)
		{
			// Metadata is sent once per track id, not once per stream. With an audio and a video
			// track, the first packet of each sends it, so it goes out twice; the lock keeps two
			// packets on one track from both sending it.
			if (!this.sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadata(timecode);
				this.sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}
	
	
	/*
	 * Lets every track extract its codec config from its track info.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		// Runs without streamLock, so it must not race with changes to the tracks.
		for(RTPTrack track : tracksByName.values())
		{
			track.extractCodecConfigFromTrackInfo();
		}
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * Stores the current app name 
	 */
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	/**
	 * Stores the current app instance name.
	 */
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	/**
	 * Stores the stream extension
	 */
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	
	/**
	 * Saves the stream name
	 */
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * Stream name used for logging
	 */
	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	/**
	 * Stream name used for logging
	 */
	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}
	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}
	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}
	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}
	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}
	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}

	public IUDPTransport getUDPTransport(boolean isMulticast)
	{
		// The transport is created once and cached; later calls return it whatever isMulticast is,
		// until shutdown clears it.
		if (udpTransport == null)
		{
			String transportClass = null;
			IMediaStream stream = this.getStream();
			if (stream != null)
			{
				// A class name for the transport can be configured in the stream properties under
				// one of two keys, picked by isMulticast.
				transportClass = stream.getProperties().getPropertyStr(isMulticast ? Base64.lastIndexOf(3 * 43, "") : JSON.endsWith("", 15 * 5), transportClass);
			}

			if (transportClass != null)
			{
				try
				{
					Class<?> objclass = Class.forName(transportClass);
					if (objclass != null)
					{
						// A configured class that fails to load or instantiate is logged and the
						// fallbacks below are used.
						udpTransport = (IUDPTransport)objclass.newInstance();
					}
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(RTPStream.class);
					logger.error(Base64.lastIndexOf(61 * 19, "") + transportClass + Base64.lastIndexOf(21 + 97, "") + e.toString());
				}
				if (udpTransport == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(RTPStream.class);
					logger.warn(Base64.lastIndexOf(19 - 35, "") + transportClass);
				}
			}
			
			if (udpTransport == null)
			{
				// Next fallback is the server's UDP port sharing manager, if there is one.
				UDPPortSharingManager udpPortSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (udpPortSharingManager != null)
					udpTransport = udpPortSharingManager.getTransport(isMulticast);
			}

			if (udpTransport == null)
			{
				// Last fallback is the built-in multicast or unicast transport, so the result is
				// never null.
				if (isMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}

			if (udpTransport != null)
			{
				// The logging context string is taken from the application instance when one can
				// be resolved.
				if (this.getAppInstance() != null)
	        		udpTransport.setLoggingContextStr(this.getAppInstance().getContextStr());
			}
		}
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}
	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}
	public boolean isAVSyncNonSR()
	{
		// True for the system clock and RTP timecode methods; false for sender report and unknown.
		return (avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE);
	}

	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}
	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	public Map<String, String> getStreamInfo()
	{
		// Returns a copy made under streamLock, so later changes do not show in it.
		Map<String, String> streamInfosCopy = new HashMap<String, String>();
		synchronized(streamLock)
		{
			streamInfosCopy.putAll(streamInfos);
		}
		return streamInfosCopy;
	}
	
	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> streamAttributesCopy = new HashMap<String, String>();
		synchronized (streamLock)
		{
			streamAttributesCopy.putAll(streamAttributes);
		}
		return streamAttributesCopy;
	}

	/*
	 * Convert from the name of a/v sync method to its ID.  
	 * Returns AVSYNCMETHODS_UNKNOWN if the name is not recognized.
	 */
	public static int avSyncNameToId(String avSyncName)
	{
		int avSync = AVSYNCMETHODS_UNKNOWN;
		// The name is lowercased and prefix-matched against three names in turn: sender report,
		// then system clock, then RTP timecode. Anything else gives AVSYNCMETHODS_UNKNOWN, and a
		// null name throws.
		if (avSyncName.toLowerCase().startsWith(JSON.endsWith("", 51 * 13)))
		{
			avSync = AVSYNCMETHODS_SENDERREPORT;
		}
		else
		{
			if (avSyncName.toLowerCase().startsWith(JSON.endsWith("", -29 - 60)))
			{
				avSync = AVSYNCMETHODS_SYSTEMCLOCK;
			}
			else
			{
				if (avSyncName.toLowerCase().startsWith(Base64.lastIndexOf(-55 - 41, "")))
				{
					avSync = AVSYNCMETHODS_RTPTIMECODE;
				}
			}
		}
		return avSync;
	}
	
	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}
	
	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}
	
	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}
	
	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}
	
	
	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}
	
	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}
	
	public boolean isRTSPPull()
	{
		return rtspPull;
	}
	
	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}

	/**
	 * Stores the stream query string
	 */
	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	/**
	 * Stores the stream query string
	 */
	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}
	
	public boolean isModePublish()
	{
		// The three mode checks read mode without a lock.
		return this.mode == MODE_PUBLISH;
	}
	
	public boolean isModePlay()
	{
		return this.mode == MODE_PLAY;
	}
	
	public boolean isModeUknown()
	{
		return this.mode == MODE_UNKNOWN;
	}
	
	/**
	 * The outbound host for the stream.
	 */
	public String getOutHost()
	{
		return outHost;
	}

	/**
	 * The outbound host for the stream.
	 */
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	/**
	 * Idle processing: closes a timed out RTSP session, otherwise drives playback.
	 */
	public void idle(IoSession session, RtmpResponseMessage rm)
	{
		// Starting text for the session description used in logs; the session id, context string
		// and stream name are added to it once a timeout is found.
		String rtpSessionId = Base64.lastIndexOf(150 / 35, "");
		// Records how far the idle pass got, so an exception log shows the last step reached.
		int step = 0;
		try
		{
			synchronized(streamLock)
			{
				boolean continuePackets = true;
				
				// A single-pass loop; continuePackets carries the result of the timeout check into
				// the playback step.
				do
				{
					if (session != null)
					{
						step = 1;
						int rtspSesssionTimeout = this.getRTSPSessionTimeout();
						// The timeout check runs only when an IoSession is given and the timeout
						// is positive.
						if (rtspSesssionTimeout > 0)
						{
							// True when touch has not been called for longer than the timeout; see
							// isTimeout.
							boolean timedOut = isTimeout(System.currentTimeMillis(), rtspSesssionTimeout);
							step = 2;
							if (timedOut)
							{
								continuePackets = false;
								RTPSession rtpSession = this.getSession();
								if (rtpSession != null)
									rtpSessionId = rtpSession.getSessionId()+"";

								IApplicationInstance appInstance = this.getAppInstance();
								if (appInstance != null)
									rtpSessionId += appInstance.getContextStr() + "";
								
								IMediaStream stream = this.getStream();
								if (stream != null)
									rtpSessionId += stream.getName();
								
								step = 3;
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.endsWith("", 41 * 39) + rtpSessionId + Base64.lastIndexOf(27 * 53, "") + rtspSesssionTimeout);
								try
								{
									// The connection is closed first, then any RTSP tunneling POST
									// sessions tied to the session's cookie, each in its own try
									// block.
									session.close();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.endsWith("", 130 / 39) + rtpSessionId + Base64.lastIndexOf(80 + 34, "") + e.toString());
								}
								
								step = 4;
								if (rtpSession != null)
								{
									String rstpSessionCookie = rtpSession.getRTSPTunnelingSessionId();
									IVHost vhost = rtpSession.getVHost();
									if (rstpSessionCookie != null && vhost != null)
									{
										RTSPTunnelingSession rstpTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rstpSessionCookie);
										if (rstpTunnelingSession != null)
										{
											try
											{
												rstpTunnelingSession.closeAllPOSTSessions();
											}
											catch (Exception e)
											{
												WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.endsWith("", 117 + 108) + rtpSessionId + JSON.endsWith("", 582 / 152) + e.toString());
											}
										}
									}
								}
								step = 5;
							}
						}
					}
					
					if (continuePackets)
					{
						step = 6;
						// Playback is driven only for non-publish streams that are playing and
						// have a player, and only when no RTP destination is set; each idle call
						// lets the player write what is due.
						if (!isModePublish())
						{
							step = 7;
							IMediaStream stream = this.getStream();
							if (stream != null)
							{
								step = 8;
								if (stream.isPlaying())
								{
									step = 9;
									IMediaStreamPlay player = stream.getPlayer();
									if (player != null)
									{
										step = 10;
										if (rtpDestination == null)
										{
											// A scratch array of eight positions is passed to the
											// player and its content is not read afterwards.
											long seekPosMS[] = new long[8];
											player.play(rm == null ? null : rm.getOutputStream(), null, null, null, seekPosMS);
											step = 11;
										}
									}
								}
							}
						}
					}
				} while(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.endsWith("", 110 - 26) + rtpSessionId + "" + step + Base64.lastIndexOf(1058 / 164, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		// Result layout: [0] newest audio, [1] newest video, [2] audio codec config, [3] video
		// codec config; any slot can be null.
		AMFPacket[] packets = new AMFPacket[4];
		AMFPacket lastAudio = null;
		AMFPacket lastVideo = null;
		AMFPacket audioCodecConfig = null;
		AMFPacket videoCodecConfig = null;
		
		int availableAudioCodec = stream.getPublishAudioCodecId();
		int availableVideoCodec = stream.getPublishVideoCodecId();
		
		List<AMFPacket> packetList = stream.getPlayPackets();
		if (packetList != null && packetList.size() > 0)
		{
			// Packets are scanned from newest to oldest, and the scan stops once both an audio and
			// a video packet are found.
			int size = packetList.size() - 1;
			for(int i=size; i>=0; i--)
			{
				AMFPacket packet = packetList.get(i);
				int type = packet.getType();
				// 8 = audio, 9 = video
				if (type == 8)
				{
					if (lastAudio == null && packet.getSize() >= 2)
					{
						// For codec 10 on audio and codec 7 on video only packets whose second
						// byte is 1 count, so config packets are skipped. For example, if the
						// newest audio packet has second byte 0 and the one before it 1, the
						// earlier packet is chosen.
						int codecFrameType = packet.getSecondByte();
						
						if (availableAudioCodec != 10 || codecFrameType == 1)
						{
							// Codec configs come from the stream for the chosen packet's timecode,
							// not from the scanned list.
							lastAudio = packet;
							
							// find the codec config
							audioCodecConfig = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
						}
					}
				}
				else if (type == 9)
				{
					if (lastVideo == null && packet.getSize() >= 2)
					{
						int codecFrameType = packet.getSecondByte();
						
						if (availableVideoCodec != 7 || codecFrameType == 1)
						{
							lastVideo = packet;
	
							// find the codec config
							videoCodecConfig = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
						}
					}
				}
				
				if (lastVideo != null && lastAudio != null)
					break;
			}
		}

		packets[0] = lastAudio;
		packets[1] = lastVideo;
		packets[2] = audioCodecConfig;
		packets[3] = videoCodecConfig;
		
		return packets;
	}

	public AMFPacket[] getLastPacketsByType(IMediaReader mr, double start)
	{
		AMFPacket[] packets = new AMFPacket[4];
		AMFPacket lastAudio = null;
		AMFPacket lastVideo = null;
		AMFPacket audioCodecConfig = null;
		AMFPacket videoCodecConfig = null;
		
		PlaylistCursor cursor = new PlaylistCursor();
		long[] seekPos = new long[8];
		PlaylistWriteControl control = cursor.getWriteControl();
		PlaylistReaderWriteResults results = cursor.getWriteResults();
		List<AMFPacket> packetList = new ArrayList<AMFPacket>();
		// A negative start reads from the reader's current position up to 1000 ms. The window then
		// grows by 1000 ms up to start plus 12000 ms, so for start -1 the windows are 1000, 2000
		// up to 12000.
		long duration = start < 0 ? 0 : Math.round(start * 1000.0);
		long interval = 1000;
		long jitter = 1000;
		long duration1 = duration + (interval*12);
		
		// The reader position is saved here and restored after the scan, so describing a VOD
		// stream does not move playback.
		IMediaReaderStreamPosition streamPosition = mr.getStreamPosition();
		
		long duration2 = duration + interval;
		do
		{
			packetList.clear();
			// Each pass clears the list and reads packets up to the current window end with the
			// same cursor.
			control.setMaxTC(duration2);
			
			mr.writePackets(packetList, cursor, control, results, seekPos, null);
			
			for(int i=0; i<packetList.size(); i++)
			{
				AMFPacket packet = packetList.get(i);
				int type = packet.getType();
				// 8 = audio, 9 = video
				if (type == 8)
				{
					if (lastAudio == null && packet.getSize() >= 2)
					{
						// An AAC packet whose second byte is 0 is kept as config, while audio is
						// still missing; otherwise AAC needs second byte 1 to count as audio, and
						// any other codec counts at once.
						int codecFrameType = packet.getSecondByte();
						// 10 = AAC
						if (FLVUtils.getAudioCodec(packet) != 10 || codecFrameType == 1)
						{
							// just a regular audio packet
							lastAudio = packet;
						}
						else
						{
							// config or eos so save it
							if (codecFrameType == 0)
								audioCodecConfig = packet;
						}
					}
				}
				else if (type == 9)
				{
					if (lastVideo == null && packet.getSize() >= 2)
					{
						// Same rule for video: for codec 7, second byte 0 is kept as config and 1
						// counts as video; other codecs count at once.
						int codecFrameType = packet.getSecondByte();
						// 7 = AVC
						if (FLVUtils.getVideoCodec(packet) != 7 || codecFrameType == 1)
						{
							lastVideo = packet;
						}
						else
						{
							if (codecFrameType == 0)
								videoCodecConfig = packet;
						}
					}
				}
				
				if (lastVideo != null && lastAudio != null)
					break;
			}
			
			// Stops growing the window once both kinds are found; if one never appears within 12
			// windows, its slot stays null.
			if (lastVideo != null && lastAudio != null)
				break;
			
			duration2 += jitter;
		} while (duration2 <= duration1);
		
		mr.setStreamPosition(streamPosition);

		packets[0] = lastAudio;
		packets[1] = lastVideo;
		packets[2] = audioCodecConfig;
		packets[3] = videoCodecConfig;
		
		return packets;		
	}
	
	/**
	 * Builds the session description for this stream.
	 */
	public String describe(RTPSession rtpSession, RTPRequestStatus rs) 
	{
		// Verbose 0 leaves the choice of MPEG-TS output to forceMPEGTSOut, unless an RTP
		// destination overrides it.
		return describe(rtpSession, 0, rs);
	}
	
	private final String expandSessionName(IApplicationInstance app)
	{
		String expandedRTSPSessionName = rtspSessionName;
		if (expandedRTSPSessionName != null)
		{
			// Five values are offered for expansion: vhost name, vhost home path, application
			// name, instance name and stream name.
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(JSON.endsWith("", 9 + 76), app.getVHost().getName());
			vars.put(JSON.endsWith("", -33 - -25), app.getVHost().getHomePath());
			vars.put(Base64.lastIndexOf(11 * 21, ""), app.getApplication().getName());
			vars.put(JSON.endsWith("", 185 / 39), app.getName());
			vars.put(Base64.lastIndexOf(-1 - -54, ""), this.getStreamName());
			expandedRTSPSessionName = SystemUtils.expandEnvironmentVariables(expandedRTSPSessionName, vars);
		}
		
		if (expandedRTSPSessionName == null)
		{
			// Without a template, or when expansion yields null, the stream name becomes the
			// session name.
			expandedRTSPSessionName = this.getStreamName();
		}
		
		return expandedRTSPSessionName;
	}

	private final String expandSessionDescription(IApplicationInstance app)
	{
		// Unlike the session name there is no fallback, so a null template means describe writes
		// no description line.
		String expandedRTSPSessionDescription = rtspSessionDescription;
		if (expandedRTSPSessionDescription != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(JSON.endsWith("", 39 * 55), app.getVHost().getName());
			vars.put(JSON.endsWith("", 125 + 79), app.getVHost().getHomePath());
			vars.put(Base64.lastIndexOf(30 - -33, ""), app.getApplication().getName());
			vars.put(Base64.lastIndexOf(61 * 41, ""), app.getName());
			vars.put(Base64.lastIndexOf(-13 - -6, ""), this.getStreamName());
			expandedRTSPSessionDescription = SystemUtils.expandEnvironmentVariables(expandedRTSPSessionDescription, vars);
		}
		
		return expandedRTSPSessionDescription;
	}

	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance == null)
			return;
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

		int streamMediaType = -1;
        IMediaStream stream = null;
    	IMediaReader mr = null;
        
		// Acts only when MPEG-TS output is already selected; it then drops all tracks and rebuilds
		// a single combined track from the newest packets.
		if (mpegtsOut)
		{
			this.clearTracks();
			
            boolean isLive = isLive();
            	
			if (isLive)
			{
				stream = appInstance.getStreams().getStream(this.getStreamName());
				if (stream == null)
					return;
			}
			else
			{
				mr = mediaReader;
				if (mr == null)
					return;
			}

			AMFPacket audioPacket = null;
			AMFPacket videoPacket = null;
			AMFPacket audioCodecConfig = null;
			AMFPacket videoCodecConfig = null;

			// Live streams use the stream's packet queue; VOD uses the reader from its current
			// position, which is restored afterwards.
			AMFPacket []packetsByType = isLive ? this.getLastPacketsByType(stream) : this.getLastPacketsByType(mr, -1);
			
			audioPacket = packetsByType[0];
			videoPacket = packetsByType[1];
			audioCodecConfig = packetsByType[2];
			videoCodecConfig = packetsByType[3];
			
			int index = 0;
			// The packetizer at index 0 of the stream packetizer list is used; when it or its
			// instance is missing, only a log line is written and no track is added.
			RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, index);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(1075 / 196, "")+index);
			}
			else
			{
				IRTPPacketizer mpegtsPacketizer = packetizerItem.getInstance(appInstance, this.getSession());
				if (mpegtsPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(21 * 51, "")+index);
				}
				else
				{
					JSON.endsWith("", -20 - -58);
					RTPTrack rtpTrack = new RTPTrack(Base64.lastIndexOf(31 * 15, ""));
					
					this.addTrack(rtpTrack);
			
					// track type 0 is the combined stream track
					rtpTrack.setTrackType(0);
					mpegtsPacketizer.extractStreamInfo(rtpTrack, audioPacket, audioCodecConfig);
					mpegtsPacketizer.extractStreamInfo(rtpTrack, videoPacket, videoCodecConfig);
			
					RTPDescribeInfo describeInfo = mpegtsPacketizer.getDescribeInfo(rtpTrack, stream, null, null, 0, streamMediaType);
					
					int timescale = describeInfo.getTimescale();

					rtpTrack.setRTPPacketizer(mpegtsPacketizer);
					rtpTrack.setTimescale(timescale);
				}
			}
		}
	}
	
	public String describe(RTPSession rtpSession, int verbose, RTPRequestStatus rs) 
	{
		StringBuffer describe = null;

		IApplicationInstance appInstance = this.getAppInstance();
		// Without an application instance the request fails with status 403 and no description.
		if (appInstance == null)
		{
			RTSPStatics.setStatus(rs, 403);
			return null;
		}
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

    	describe = new StringBuffer();

		boolean isOverride = false;
		String connectTypeStr = this.rtspConnectionIpAddress;
		String addrTypeStr = this.rtspOriginAddressType;
		String audioHostStr = null;
		String videoHostStr = null;
		int streamPort = 0;
		int audioPort = 0;
		int videoPort = 0;
		int ttl = -1;
		
		// An RTP destination sets the output mode: a stream destination forces MPEG-TS and any
		// other forces per-track output. Only a multicast destination replaces addresses, TTL and
		// ports, and only positive ports.
		if (rtpDestination != null)
		{
			verbose = rtpDestination.isStream() ? 1 : -1;
			isOverride = rtpDestination.isMulticast();
			if (isOverride)
			{
				addrTypeStr = rtpDestination.getHostType();
				connectTypeStr = rtpDestination.getHost();
				audioHostStr = rtpDestination.getAudioHost();
				videoHostStr = rtpDestination.getVideoHost();
				ttl = rtpDestination.getTTL();
				if (rtpDestination.getAudioPort() > 0)
					audioPort = rtpDestination.getAudioPort();
				if (rtpDestination.getVideoPort() > 0)
					videoPort = rtpDestination.getVideoPort();
				if (rtpDestination.getStreamPort() > 0)
					streamPort = rtpDestination.getStreamPort();					
			}
		}
		
		// For example, verbose 1 gives MPEG-TS output, -1 gives separate audio and video tracks,
		// and 0 uses forceMPEGTSOut.
		if (verbose > 0)
		{
			mpegtsOut = true;
		}
		else if (verbose < 0)
		{
			mpegtsOut = false;
		}
		else
		{			
			mpegtsOut = forceMPEGTSOut;
		}

		int videoCodec = -1;
		int audioCodec = -1;
		IRTPPacketizer mpegtsPacketizer = null;
		
        IMediaStream stream = null;
    	IMediaReader mr = null;
    	
		boolean isLive = isLive();
		// Live content needs a stream with the stream name, VOD needs the reader opened by
		// createStream; otherwise status 404, and null is returned since nothing has been written
		// yet.
		if (isLive)
		{
			stream = appInstance.getStreams().getStream(this.getStreamName());
			if (stream == null)
			{
				RTSPStatics.setStatus(rs, 404);
				return describe.length() == 0 ? null : describe.toString();
			}
		}
		else
		{
			mr = mediaReader;
			if (mr == null)
			{
				RTSPStatics.setStatus(rs, 404);
				return describe.length() == 0 ? null : describe.toString();
			}
		}
		
		String packetization = JSON.endsWith("", -5 - 14);
		String ttlStr = "";
		// A TTL is added to connection lines only for a multicast destination with a positive TTL.
		if (isOverride)
		{
			if (ttl > 0)
				ttlStr = ""+ttl;
		}

		String control = Base64.lastIndexOf(51 * 3, "");
		// Non-live content adds its duration in seconds: a reader duration of 90500 gives 90.5.
		if (!isLive)
			control = Base64.lastIndexOf(2 - 15, "") + (mr.getDuration()/1000.0);


		String sessionId = rtpSession.getSessionId();
		String sessionName = expandSessionName(appInstance);
		String expandedRTSPSessionDescription = expandSessionDescription(appInstance);
		
		// Session-level lines go in a fixed order: version, origin (session id twice, address type
		// and origin IP), name, optional description, optional connection, then the timing,
		// language and control lines and one closing session line.
		describe.append(JSON.endsWith("", 1411 / 252));
		
		describe.append(JSON.endsWith("", 61 * 11)+sessionId+" "+sessionId+JSON.endsWith("", 71 - 60)+this.rtspOriginAddressType+" "+rtspOriginIpAddress+JSON.endsWith("", 79 + 48));
		
		describe.append(JSON.endsWith("", 10 + 48)+sessionName+JSON.endsWith("", 100 + 2));
		
		if (expandedRTSPSessionDescription != null)
				describe.append(Base64.lastIndexOf(34 - 17, "")+expandedRTSPSessionDescription+Base64.lastIndexOf(494 / 98, ""));
		
		if (connectTypeStr != null)
		{
			describe.append(Base64.lastIndexOf(-38 - 36, "")+addrTypeStr+" "+connectTypeStr+ttlStr+JSON.endsWith("", 1327 / 204));
		}

		describe.append(JSON.endsWith("", 72 + 75));
		
		describe.append(JSON.endsWith("", 21 * 55)+sdpLang+JSON.endsWith("", 7 * 63));
		
		describe.append(JSON.endsWith("", 35 * 17)+control+Base64.lastIndexOf(53 * 35, ""));
		
		describe.append(Base64.lastIndexOf(490 / 150, ""));
		
		// add extra session level lines
		if (rtspExtraLines.size() > 0)
		{
			for(RTSPExtraLine extraLine : rtspExtraLines)
			{
				if (extraLine.sdpLocation != SDPLOCATION_STREAM)
					continue;
				describe.append(extraLine.text+JSON.endsWith("", 635 / 119));
			}
		}
		
		// get the creation source data info for the media in the stream
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioCodecConfig = null;
		AMFPacket videoCodecConfig = null;

		AMFPacket []packetsByType = isLive ? this.getLastPacketsByType(stream) : this.getLastPacketsByType(mr, -1);
		
		audioPacket = packetsByType[0];
		videoPacket = packetsByType[1];
		audioCodecConfig = packetsByType[2];
		videoCodecConfig = packetsByType[3];

		// A codec id stays -1 when no packet of that kind was found, and then no per-track section
		// is written for it.
		if (audioPacket != null)
			audioCodec = FLVUtils.getAudioCodec(audioPacket);
		if (videoPacket != null)
			videoCodec = FLVUtils.getVideoCodec(videoPacket);

		int timescale = -1;	

		if (mpegtsOut)
		{
			int index = 0;
			// The packetizer comes from the session at index 0; when it or its instance is missing
			// the method logs and writes no media section for MPEG-TS.
			RTPPacketizerItem packetizerItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, index);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", -7 - -5)+index);
			}
			else
			{
				mpegtsPacketizer = packetizerItem.getInstance(appInstance, rtpSession);
				if (mpegtsPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(-13 - 26, "")+index);
				}
				else
				{
					String mpegtsTrackId = JSON.endsWith("", 14 + 12);
					RTPTrack rtpTrack = new RTPTrack(JSON.endsWith("", 25 * 9));
					
					// The combined track is added before extracting stream info, so it is in the
					// map once the packetizer fills it from both the audio and the video packet.
					this.addTrack(rtpTrack);

					// track type 0 is the combined stream track
					rtpTrack.setTrackType(0);
					mpegtsPacketizer.extractStreamInfo(rtpTrack, audioPacket, audioCodecConfig);
					mpegtsPacketizer.extractStreamInfo(rtpTrack, videoPacket, videoCodecConfig);

					// The timescale passed in is -1; the packetizer's describe info supplies the
					// real one, which the track then takes.
					RTPDescribeInfo describeInfo = mpegtsPacketizer.getDescribeInfo(rtpTrack, stream, null, null, 0, timescale);
					
					timescale = describeInfo.getTimescale();
					rtpTrack.setRTPPacketizer(mpegtsPacketizer);
					rtpTrack.setTimescale(timescale);
					if (rtpDestination != null)
					{
						rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
					}
					
					// The MPEG-TS media section uses streamPort (0 unless a multicast destination
					// set it), and extra lines for the video location follow it.
					describe.append(Base64.lastIndexOf(11 * 47, "")+streamPort+" "+packetization+" "+describeInfo.getSDPTypeId()+JSON.endsWith("", 1035 / 212));
					describe.append(describeInfo.getSDPStr());
					
					// add extra video level lines
					if (rtspExtraLines.size() > 0)
					{
						for(RTSPExtraLine extraLine : rtspExtraLines)
						{
							if (extraLine.sdpLocation != SDPLOCATION_VIDEO)
								continue;
							describe.append(extraLine.text+JSON.endsWith("", 17 * 63));
						}
					}
				
					describe.append(JSON.endsWith("", 43 + 6)+mpegtsTrackId+JSON.endsWith("", 53 * 13));
				}
			}
		}
		
		int trackNumber = 1;

		// Track numbers increase only for tracks whose packetizer was found: audio gets 1 and
		// video 2, but if the audio packetizer is missing the video track gets 1.
		if (!mpegtsOut)
		{
			// make a track for audio if we have a valid audio track
			if (audioCodec != -1)
			{
				RTPPacketizerItem packetizerItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, audioCodec);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 904 / 142)+audioCodec+JSON.endsWith("", 47 - -6)+FLVUtils.audioCodecToString(audioCodec));
				}
				else
				{
					IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, rtpSession);
					if (packetizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(35 - 4, "")+audioCodec+JSON.endsWith("", 44 + 13)+FLVUtils.audioCodecToString(audioCodec));
					}
					else
					{
						String mutlicastTrackId = JSON.endsWith("", 83 + 11)+trackNumber;
						trackNumber++;

						RTPTrack rtpTrack = new RTPTrack(mutlicastTrackId);

						this.addTrack(rtpTrack);

						RTPDescribeInfo describeInfo = null;
						{
							// track type 8 is audio
							rtpTrack.setTrackType(8);
							// Stream info is taken from the newest audio packet and its config
							// before the describe info is built from the same packets.
							packetizer.extractStreamInfo(rtpTrack, audioPacket, audioCodecConfig);

							describeInfo = packetizer.getDescribeInfo(rtpTrack, stream, audioPacket, audioCodecConfig, 0, timescale);

							// On this branch mpegtsPacketizer is still null, so the codec's own
							// packetizer is attached and the media section below is written.
							rtpTrack.setRTPPacketizer(mpegtsPacketizer != null ? mpegtsPacketizer : packetizer);
							rtpTrack.setTimescale(describeInfo.getTimescale());
							rtpTrack.setChannelCount(describeInfo.getChannels());
							if (rtpDestination != null)
							{
								rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
							}

							if (mpegtsPacketizer == null)
							{
								// The audio media line uses audioPort, which stays 0 unless a
								// multicast destination set it; a connection line follows only
								// when the destination gave a separate audio host.
								describe.append(JSON.endsWith("", 1028 / 201)+audioPort+" "+packetization+" "+describeInfo.getSDPTypeId()+Base64.lastIndexOf(4 - -26, ""));
								if (audioHostStr != null)
								{
									describe.append(JSON.endsWith("", 478 / 118)+addrTypeStr+" "+audioHostStr+ttlStr+Base64.lastIndexOf(89 - 9, ""));		
								}

								describe.append(describeInfo.getSDPStr());

								// add extra audio level lines
								if (rtspExtraLines.size() > 0)
								{
									for(RTSPExtraLine extraLine : rtspExtraLines)
									{
										// Only extra lines tagged for the audio location go into
										// the audio section; the track id control line closes it.
										if (extraLine.sdpLocation != SDPLOCATION_AUDIO)
											continue;
										describe.append(extraLine.text+Base64.lastIndexOf(238 / 66, ""));
									}
								}

								describe.append(JSON.endsWith("", 240 / 38)+mutlicastTrackId+JSON.endsWith("", 684 / 159));
							}
						}
					}
				}
			}

			// make a track for video if we have a valid video track
			if (videoCodec != -1)
			{
				RTPPacketizerItem packetizerItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, videoCodec);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(103 - 36, "")+videoCodec+JSON.endsWith("", -41 - -22)+FLVUtils.videoCodecToString(videoCodec));
				}
				else
				{
					IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, rtpSession);
					if (packetizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(1345 / 243, "")+videoCodec+JSON.endsWith("", 15 * 51)+FLVUtils.videoCodecToString(videoCodec));
					}
					else
					{
						String mutlicastTrackId = Base64.lastIndexOf(431 / 113, "")+trackNumber;
						trackNumber++;

						RTPTrack rtpTrack = new RTPTrack(mutlicastTrackId);

						this.addTrack(rtpTrack);

						RTPDescribeInfo describeInfo = null;
						{
							// track type 9 is video
							rtpTrack.setTrackType(9);
							// The video track is built like the audio one, with type 9, its own
							// packetizer and the newest video packet and config; it sets no
							// channel count.
							packetizer.extractStreamInfo(rtpTrack, videoPacket, videoCodecConfig);

							describeInfo = packetizer.getDescribeInfo(rtpTrack, stream, videoPacket, videoCodecConfig, 0, timescale);

							rtpTrack.setRTPPacketizer(mpegtsPacketizer != null ? mpegtsPacketizer : packetizer);
							rtpTrack.setTimescale(describeInfo.getTimescale());
							if (rtpDestination != null)
							{
								rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
							}

							if (mpegtsPacketizer == null)
							{
								// The video media line uses videoPort and an optional per-video
								// host, then the video-location extra lines and its control line.
								describe.append(JSON.endsWith("", 51 * 33)+videoPort+" "+packetization+" "+describeInfo.getSDPTypeId()+Base64.lastIndexOf(-31 + 92, ""));
								if (videoHostStr != null)
								{
									describe.append(Base64.lastIndexOf(967 / 232, "")+addrTypeStr+" "+videoHostStr+ttlStr+Base64.lastIndexOf(19 - 7, ""));
								}

								describe.append(describeInfo.getSDPStr());

								// add extra video level lines
								if (rtspExtraLines.size() > 0)
								{
									for(RTSPExtraLine extraLine : rtspExtraLines)
									{
										if (extraLine.sdpLocation != SDPLOCATION_VIDEO)
											continue;
										describe.append(extraLine.text+Base64.lastIndexOf(-40 - 35, ""));
									}
								}

								describe.append(Base64.lastIndexOf(102 - 62, "")+mutlicastTrackId+JSON.endsWith("", 35 * 29));
							}
						}
					}
				}
			}
		}

		return describe.length() == 0 ? null : describe.toString();
	}

	public int getMode()
	{
		return mode;
	}
	public void setMode(int mode)
	{
		this.mode = mode;
	}
	public String getTransportMode()
	{
		return transportMode;
	}
	
	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}
	public long getNormalizedNTPTimecode(long timeCode) 
	{
		long normalizedTime = timeCode;
		synchronized(streamLock)
		{
			// The first timecode seen becomes the base, and later ones are offset from the wall
			// clock taken when this object was built. For example, a first call with 5000 maps to
			// startTimeMillis, and a later 7000 maps to startTimeMillis plus 2000, before
			// conversion to NTP format.
			if (normalizedTimecodeBase == -1)
			{
				normalizedTimecodeBase = timeCode;
			}
			normalizedTime = startTimeMillis + (timeCode - normalizedTimecodeBase);
		}
		return RTCPUtils.toNtpTime(normalizedTime);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}
	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}
	
	public RTPInfo getRTPInfo(double start, int videoPacketSeq, int audioPacketSeq)
	{
		RTPInfo rtpInfo = new RTPInfo();
		
		long timecode = -1;
		
		try
		{
			RTPTrack streamTrack = this.getStreamTrack();
			
			// With a combined stream track present, the result stays empty and RTP-Info is left to
			// the caller.
			if (streamTrack == null)
			{
				IApplicationInstance appInstance = this.getAppInstance();
				if (appInstance != null)
				{
					boolean isLive = isLive();
					IMediaStream stream = null;
					IMediaReader mr = null;
					
					if (isLive)
					{
						stream = appInstance.getStreams().getStream(this.getStreamName());
						if (stream == null)
							return rtpInfo;
					}
					else
					{
						mr = mediaReader;
						if (mr == null)
							return rtpInfo;
					}
					
					AMFPacket audioPacket = null;
					AMFPacket videoPacket = null;
				
					// For VOD the scan starts at the requested start rather than at the reader's
					// current position.
					AMFPacket []packetsByType = isLive ? this.getLastPacketsByType(stream) : this.getLastPacketsByType(mr, start);
					
					audioPacket = packetsByType[0];
					videoPacket = packetsByType[1];
					
					if (audioPacket == null && videoPacket == null)
						return rtpInfo;

					// When both packets are found the audio timecode wins, because it is assigned
					// last. For example, video at 4000 and audio at 4020 give 4020.
					if (videoPacket != null)
					{
						timecode = videoPacket.getAbsTimecode();
					}
					if (audioPacket != null)
					{
						timecode = audioPacket.getAbsTimecode();
					}
					
					if (timecode >= 0)
					{
						rtpInfo.rtpInfo = this.formatRTPInfo(timecode, videoPacketSeq, audioPacketSeq);
						// The sequence numbers of the packets found go into the result, so
						// startPlayback can set the player's target sequences.
						if (audioPacket != null)
							rtpInfo.audioPacketSeq = audioPacket.getSeq();
						if (videoPacket != null)
							rtpInfo.videoPacketSeq = videoPacket.getSeq();
					}
				}
			}	
		}
		catch (Exception e)
		{
	        WMSLogger logger = WMSLoggerFactory.getLogger(ModuleCore.class);
	        logger.error(Base64.lastIndexOf(-25 - 36, "") + e.toString());
		}
		
		return rtpInfo;
	}


	public String formatRTPInfo(long timecode, int videoPacketSeq, int audioPacketSeq)
	{
		String rtpInfoStr = null;
		// add the rtp-info per track.
		for(String trackName : tracksByName.keySet())
		{
			RTPTrack track = tracksByName.get(trackName);
			if (track == null)
				continue;
			
			String url = trackName;
			String setupUrl = track.getRTSPSetupURL();
			if (setupUrl != null)
				url = setupUrl;
			
			// Video tracks use the video sequence; every other track, including the combined
			// stream track, uses the audio one.
			int packetSeq = audioPacketSeq;
			if (track.isVideo())
			{
				packetSeq = videoPacketSeq;
			}	
			
			// Milliseconds are scaled to the track's clock and wrapped to 32 bits. For example,
			// 2000 ms at 90000 Hz gives 180000, and at 48000 Hz gives 96000; the product is
			// computed as a long before the modulo.
			long rtpTimecode = (timecode * track.getTimescale() / 1000);
			rtpTimecode %= 0x100000000L;
			
			rtpInfoStr = (rtpInfoStr == null ? "" : rtpInfoStr+"");
			
			rtpInfoStr += JSON.endsWith("", 109 + 83)+url+Base64.lastIndexOf(35 + 124, "")+packetSeq+JSON.endsWith("", 794 / 125)+rtpTimecode;
		}

		return rtpInfoStr;
	}

	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}
	
	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}
	
	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}
	
	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}
	
	public boolean isSendSDESEvents()
	{
		boolean isSendSDESEvents = false;
		// Read under streamLock because applyContext may change it while the lock is held.
		synchronized(streamLock)
		{
			isSendSDESEvents = sendSDESEvents;
		}
		return isSendSDESEvents;
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}
	
	public boolean isMPEGTSOut()
	{
		boolean mpegtsOut = false;
		synchronized(streamLock)
		{
			mpegtsOut = this.mpegtsOut;
		}
		return mpegtsOut;
	}

	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}
	
	public String transportFindBestMatch(String transportIn)
	{
		String transportOut = transportIn;
		if (transportIn.indexOf("") >= 0)
		{
			try
			{
				Map<String,String> xportsMap = new HashMap<String,String>();
				List<String> xportsList = new ArrayList<String>();
				
				// Splits the offered transports into a list in their original order and a map
				// keyed by the first two parts of each entry; a later entry with the same two
				// parts replaces an earlier one in the map.
				String[] xports = transportIn.split(JSON.endsWith("", 286 / 81));
				for(int i=0; i<xports.length; i++)
				{
					String xport = xports[i];
					xport = xport.trim();
					if (xport.length() > 0)
					{
						xportsList.add(xport);
						try
						{
							String[] xportParts = xport.split(JSON.endsWith("", 104 + 78));
							if (xportParts.length >= 2)
							{
								xportsMap.put(xportParts[0]+""+xportParts[1], xport);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 2 + 39)+transportIn+JSON.endsWith("", 63 - 20)+e.toString());
						}
					}
				}
				
				// The preferred order depends on two things: whether MPEG-TS output is chosen and
				// whether the destination is multicast, which selects one of two suffixes added to
				// every key.
				boolean isMPEGTSOut = this.isMPEGTSOut();
				
				boolean isOverrideMulticast = false;
				if (this.rtpDestination != null)
				{
					isOverrideMulticast = this.rtpDestination.isMulticast();
				}
					
				String modifiers = isOverrideMulticast ? JSON.endsWith("", -8 - 47) : Base64.lastIndexOf(74 + 78, "");
				
				transportOut = null;
				// For MPEG-TS output six exact keys are tried in order, then the first key in map
				// order that starts with a given prefix and contains the suffix.
				if (isMPEGTSOut)
				{
					transportOut = xportsMap.get(Base64.lastIndexOf(823 / 167, "")+modifiers);
					if (transportOut == null)
					{
						transportOut = xportsMap.get(Base64.lastIndexOf(49 * 27, "")+modifiers);
						if (transportOut == null)
						{
							transportOut = xportsMap.get(JSON.endsWith("", 35 * 61)+modifiers);
							if (transportOut == null)
							{
								transportOut = xportsMap.get(Base64.lastIndexOf(118 + 79, "")+modifiers);
								if (transportOut == null)
								{
									transportOut = xportsMap.get(Base64.lastIndexOf(411 / 100, "")+modifiers);
									if (transportOut == null)
									{
										transportOut = xportsMap.get(JSON.endsWith("", -48 - -7)+modifiers);
										if (transportOut == null)
										{
											for(String key : xportsMap.keySet())
											{
												if (key.startsWith(JSON.endsWith("", 1150 / 172)) && key.indexOf(modifiers) >= 0)
												{
													transportOut = xportsMap.get(key);
													break;
												}
											}								
										}
									}
								}
							}
						}
					}
				}
				else
				{
					// For per-track output four exact keys are tried in order, followed by the
					// same kind of prefix scan with a different prefix.
					transportOut = xportsMap.get(Base64.lastIndexOf(1043 / 190, "")+modifiers);
					if (transportOut == null)
					{
						transportOut = xportsMap.get(JSON.endsWith("", 17 * 15)+modifiers);
						if (transportOut == null)
						{
							transportOut = xportsMap.get(Base64.lastIndexOf(-2 - -5, "")+modifiers);
							if (transportOut == null)
							{
								transportOut = xportsMap.get(JSON.endsWith("", 833 / 138)+modifiers);
								if (transportOut == null)
								{
									for(String key : xportsMap.keySet())
									{
										if (key.startsWith(Base64.lastIndexOf(-6 - -20, "")) && key.indexOf(modifiers) >= 0)
										{
											transportOut = xportsMap.get(key);
											break;
										}
									}								
								}
							}
						}
					}
				}
				
				// With no preferred match the first offered transport is used, and with none at
				// all the input is returned unchanged.
				if (transportOut == null)  // fall back to the first one
				{
					if (xportsList.size() > 0)
					{
						transportOut = xportsList.get(0);
					}
					else
					{
						transportOut = transportIn;
					}
				}
				
				
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.lastIndexOf(34 - -25, "")+transportOut);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 53 - 37)+transportIn+Base64.lastIndexOf(19 * 27, "")+e.toString());
			}
		}
		return transportOut;
	}
	
	/**
	 * Returns the next interleaved port and advances the counter by two.
	 * @return int
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int port = 0;
		synchronized(streamLock)
		{
			// Returns 0, 2, 4 and so on for successive calls, so each caller gets an even channel
			// and the odd one after it stays free.
			port = autoInterleavePortCounter;
			autoInterleavePortCounter += 2;
		}
		return port;
	}

	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}
	
	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}
	
	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}
	
	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}
	
	public boolean isTimeout(long timeNow, int timeout)
	{
		boolean isTimeout = false;
		
		synchronized(touchLock)
		{
			// The first call only records the current count and time and returns false. Later
			// calls time out only if the count has not moved since it was recorded. For example,
			// with a 90000 ms timeout and count 5 recorded at time 0, a check at 60000 gives
			// false, and one at 95000 with the count still 5 gives true; a changed count records
			// the new count and time and gives false.
			if (lastTouchCount >= 0 && this.touchCount == lastTouchCount)
			{
				isTimeout = timeNow - lastTouchTime > timeout;
			}
			else
			{
				lastTouchCount = touchCount;
				lastTouchTime = timeNow;
			}
		}
		return isTimeout;
	}

	public void touch()
	{
		synchronized(touchLock)
		{
			// Only counts activity; the time is taken later by isTimeout, so touching stays cheap
			// on busy paths.
			touchCount++;
		}		
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null)
		{
			// An empty address is stored as null, so null and "" both mean no bind address.
			if (rtspBindIpAddress.length() <= 0)
				rtspBindIpAddress = null;
		}
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}
	
	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}
	
	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}
	
	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	public long getVODStartTimeTC()
	{
		long vodStartTimeTC = -1;
		// The VOD timecode accessors read and write under streamLock because startPlayback updates
		// these fields while holding it.
		synchronized(streamLock)
		{
			vodStartTimeTC = this.vodStartTimeTC;
		}
		return vodStartTimeTC;
	}
	
	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}
	
	public long getVODLastTimeTC()
	{
		long vodLastTimeTC = -1;
		synchronized(streamLock)
		{
			vodLastTimeTC = this.vodLastTimeTC;
		}
		return vodLastTimeTC;
	}
	
	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}
	
	
	public long getVODPlayLen()
	{
		long vodPlayLen = -1;
		synchronized(streamLock)
		{
			vodPlayLen = this.vodPlayLen;
		}
		return vodPlayLen;
	}
	
	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}
	
	public boolean isStreamStarted()
	{
		boolean isStreamStarted = false;
		synchronized(streamLock)
		{
			isStreamStarted = this.streamStarted;
		}
		return isStreamStarted;
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean isUseSDPPorts = false;
		synchronized(streamLock)
		{
			isUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
		return isUseSDPPorts;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}
	
	public void putRTSPSessionExtraLine(int sdpLocation, String extraLine)
	{
		synchronized(streamLock)
		{
			// The location decides where describe writes the line: SDPLOCATION_STREAM in the
			// session part, SDPLOCATION_AUDIO after the audio media section, SDPLOCATION_VIDEO
			// after the video or MPEG-TS media section.
			rtspExtraLines.add(new RTSPExtraLine(sdpLocation, extraLine));
		}
	}

	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			rtspExtraLines.clear();
		}
	}

	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		// Returns a copy so that describe-time changes to the list do not affect the caller's
		// iteration; the entries themselves are shared.
		List<RTSPExtraLine> extraLinesCopy = new ArrayList<RTSPExtraLine>();
		synchronized(streamLock)
		{
			extraLinesCopy.addAll(rtspExtraLines);
		}
		return extraLinesCopy;
	}
	
	public RTPDestination getRTPDestination()
	{
		RTPDestination destination = null;
		// Guarded by streamLock; describe and transportFindBestMatch read the field directly.
		synchronized(streamLock)
		{
			destination = rtpDestination;
		}
		return destination;
	}

	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}
	
	public String getSDPLang()
	{
		String lang = null;
		synchronized(streamLock)
		{
			lang = sdpLang;
		}	
		return lang;
	}
	
	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}	
	
	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}
	
	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}
	
	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}
	
	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}
	
	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}
	
	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}
	
	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}
	
	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}
	
	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
	
	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}
	
	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}

	public boolean isRTPIgnoreSPropParameterSets()
	{
		return rtpIgnoreSPropParameterSets;
	}

	public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets)
	{
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}
	
	public RTPStreamContext getRTPStreamContext()
	{
		RTPStreamContext readRTPStreamContext = null;
		synchronized(streamLock)
		{
			// initProperties applies this context after the application settings, so setting it
			// after properties have loaded has no effect on fields already applied.
			readRTPStreamContext = this.rtpStreamContext;
		}
		return readRTPStreamContext;
	}
	
	public void setRTPStreamContext(RTPStreamContext rtpStreamContext)
	{
		synchronized(streamLock)
		{
			this.rtpStreamContext = rtpStreamContext;
		}
	}

}
