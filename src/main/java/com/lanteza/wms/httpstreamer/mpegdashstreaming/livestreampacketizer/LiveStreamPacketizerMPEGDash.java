/*
 * Packages a live stream for MPEG-DASH by delegating the work to an MPEGDashWriterHandler that it
 * creates and replaces itself. Each stream start or reset builds a fresh handler, and records the
 * stream and its index under the shared lock. Incoming packets go to the current handler. Every
 * chunk, init, manifest, MIME-type, bitrate and codec query is forwarded to that handler, and
 * returns null or 0 while no handler exists yet. init loads a boolean naming option and any
 * encryption info, and every handler built later receives that encryption info.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class LiveStreamPacketizerMPEGDash extends LiveStreamPacketizerBase
{
	public static final int STREAMMODE_TS									= 1;	
	public static final int STREAMMODE_MP3									= 2;	
	public static final int STREAMMODE_AAC									= 3;	

	public static final int MAXCHUNKCOUNT									= 10;
		
	public static final int MAXCHUNKLOGCOUNT								= 10;
	public static final int PLAYLISTCHUNKCOUNT								= 3;
	public static final int REPEATERCHUNKCOUNT								= 3;
	public static final int CHUNKDURATIONTARGET								= 10000;
	public static final int CHUNKDURATIONTOLERANCE							= 500;		// 500 ms
	public static final int PLAYSTARTTOLERANCE								= 500;		// 500 ms
	public static final int AUDIOGROUPCOUNT									= 3;
	
	public static final int WAITFORCODECTIME								= 8000;		

	protected static final Class<LiveStreamPacketizerMPEGDash> CLASS = LiveStreamPacketizerMPEGDash.class;
	protected static final String CLASSNAME = "";

	protected WMSProperties props;
	protected WMSProperties appProps;
	
	/**
	 * Null until the first start or reset, which is why every delegating method checks it first;
	 * each start or reset replaces it, dropping whatever the previous handler held.
	 */
	private MPEGDashWriterHandler writerHandler = null;
	/**
	 * Guards streamIndex, mediaStream and the two codec ids; it is public through getLock, so
	 * callers can synchronize on the same monitor.
	 */
	private Object lock = new Object();
	/**
	 * Stays -1 until initWriterHandler stores the stream's position in its MediaStreamMap.
	 */
	private long streamIndex = -1;
	private IMediaStream mediaStream = null;
	
	/**
	 * Both codec ids start at -1 and change only through their setters.
	 */
	private int audioCodec = -1;
	private int videoCodec = -1;

	// Encryption Support

	private boolean randomizeMediaName = false;
	/**
	 * Stays null when MPEGDashUtils.getEncInfo returns none; the same object is handed to every
	 * handler built later.
	 */
	private MPEGDashEncInfo encInfo = null;

	
	// LiveStreamPacketizer interface methods
	@Override
	public void init(String appName, String instanceName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizer)
	{
		super.init(appName, instanceName, appInstance, packetizer);
		props = getProperties(); 
		appProps = appInstance.getProperties();
		// Each lookup passes the value so far as its default, so a key present in a later source
		// overrides the earlier ones. The lookups alternate between packetizer and application
		// properties, and a value set before init survives if no key is present.
		randomizeMediaName = props.getPropertyBoolean(JSON.endsWith("", 24 + 99), randomizeMediaName);
		randomizeMediaName = appProps.getPropertyBoolean(JSON.endsWith("", 551 / 81), randomizeMediaName);
		randomizeMediaName = props.getPropertyBoolean(JSON.endsWith("", -48 - 38), randomizeMediaName);
		randomizeMediaName = appProps.getPropertyBoolean(Base64.lastIndexOf(41 * 29, ""), randomizeMediaName);

		encInfo = MPEGDashUtils.getEncInfo(appInstance, appName);
		if (encInfo != null)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 5 - -33)+getContextStr()+JSON.endsWith("", -64 - -54)+super.streamName+Base64.lastIndexOf(1020 / 189, "")+encInfo.getEncryptionKey().substring(28)+JSON.endsWith("", 53 * 29)+encInfo.getURL());

	}
		
	public Object getLock()
	{
		return lock;
	}
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Activity is recorded before the null check, so packets that arrive before any handler
		// exists still refresh the timestamp, although they are dropped.
		touch(System.currentTimeMillis());
		if (writerHandler != null)
			writerHandler.handlePacket(stream, amfPacket);
	}

	public void internalStartStream(IMediaStream stream)
	{
		// The new handler must exist before startStream is called on it; chunks from any earlier
		// handler are no longer reachable.
		initWriterHandler(stream);
		if (writerHandler != null)
			writerHandler.startStream(stream);

	}
	
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -26 - 43)+stream.getContextStr()+"");
		// A reset builds a new handler but, unlike internalStartStream, does not call startStream
		// on it.
		initWriterHandler(stream);
	}
	
	public boolean isPlaylistReady()
	{
		// Readiness is not tracked here, so this returns true even before a handler exists.
		return true;
	}

	
	// Writer
	
	private final void initWriterHandler(IMediaStream stream)
	{
		writerHandler = new MPEGDashWriterHandler();
		writerHandler.init(this,encInfo);
		
		MediaStreamMap streamMap = stream.getStreams();
		streamMap.getAppInstance();
		
		// The index and the stream are written together under the lock, so a reader that holds the
		// lock sees a matching pair.
		synchronized(lock)
		{
			streamIndex = streamMap.streamToIndex(stream);
			mediaStream = stream;
		}
	}
	
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem indexItem)
	{
		if (writerHandler != null)
		{
			// The current handler does the indexing, always with 0 as its second argument; nothing
			// happens before the first start.
			writerHandler.indexStream(indexItem, 0);	
		}
	}

	public void setAudioCodec(int audioCodec) 
	{
		synchronized(lock)
		{
			this.audioCodec = audioCodec;
		}
	}

	public void setVideoCodec(int videoCodec)
	{
		synchronized(lock) 
		{
			this.videoCodec = videoCodec;
		}
	} 
		
	/**
	 * Every chunk and init lookup below passes the client id through to the current handler
	 * unchanged, and returns null when no handler has been built.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int clientId, long timecode)
	{
		if (writerHandler != null)
			return writerHandler.getAudioChunkByTime(clientId, timecode);
		
		return null;
	}
	public MPEGDashDashChunk getVideoChunkByTime(int clientId, long timecode)
	{
		if (writerHandler != null)
			return writerHandler.getVideoChunkByTime(clientId, timecode);
		
		return null;
	}
	
	public MPEGDashDashChunk getMediaChunkByTime(int clientId, long timecode)
	{
		if (writerHandler != null)
			return writerHandler.getMediaChunkByTime(clientId, timecode);
		
		return null;
	}

	public MPEGDashDashChunk getAudioChunk(int clientId, long chunkNumber)
	{
		if (writerHandler != null)
			return writerHandler.getAudioChunk(clientId, chunkNumber);
		
		return null;
	}
	
	public MPEGDashDashChunk getVideoChunk(int clientId, long chunkNumber)
	{		
		if (writerHandler != null)
			return writerHandler.getVideoChunk(clientId, chunkNumber);
		
		return null;
	}

	public MPEGDashDashChunk getMediaChunk(int clientId, long chunkNumber)
	{		
		if (writerHandler != null)
			return writerHandler.getMediaChunk(clientId, chunkNumber);
		
		return null;
	}

	public MPEGDashDashChunk getAudioInit(int clientId)
	{
		if (writerHandler != null)
			return writerHandler.getAudioInit(clientId);
		
		return null;
	}

	public MPEGDashDashChunk getVideoInit(int clientId)
	{
		if (writerHandler != null)
			return writerHandler.getVideoInit(clientId);
		
		return null;
	}
	
	public MPEGDashDashChunk getMediaInit(int clientId)
	{
		if (writerHandler != null)
			return writerHandler.getMediaInit(clientId);
		
		return null;
	}

	public MPEGDashProfileManifest getManifest(int clientId, int streamMode)
	{
		if (writerHandler != null)
			return writerHandler.getManifest(clientId, streamMode);
		
		return null;
	}
	
	public String getVideoMimeType(int clientId)
	{
		if (writerHandler != null)
			return writerHandler.getVideoMimeType(clientId);
		
		return null;
	}
	
	public String getAudioMimeType(int clientId)
	{
		if (writerHandler != null)
			return writerHandler.getAudioMimeType(clientId);
		
		return null;
	}
	
	public String getMediaMimeType(int clientId)
	{
		if (writerHandler != null)
			return writerHandler.getMediaMimeType(clientId);
		
		return null;
	}
	
	/**
	 * The bitrate getters return 0 rather than null while no handler exists.
	 */
	public long getBitrateAudio() 
	{
		if (writerHandler != null)
			return writerHandler.getBitrateAudio();
		
		return 0;
	}

	public long getBitrateVideo() 
	{
		if (writerHandler != null)
			return writerHandler.getBitrateVideo();
		
		return 0;
	}
	
	public long getBitrate() 
	{
		if (writerHandler != null)
			return writerHandler.getBitrate();
		
		return 0;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		if (writerHandler != null)
			return writerHandler.getCodecInfoVideo();
		
		return null;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		if (writerHandler != null)
			return writerHandler.getCodecInfoAudio();
		
		return null;
	}
	
	public boolean isRandomizeMediaName()
	{
		return randomizeMediaName;
	}

	/**
	 * A value set here stays in effect through a later init unless one of the property lookups
	 * there finds its key.
	 */
	public void setRandomizeMediaName(boolean arg)
	{
		this.randomizeMediaName = arg;
	}


}
