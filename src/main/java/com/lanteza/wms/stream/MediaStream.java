/*
 * Abstract base for a server-side media stream. It keeps per-stream state: source id, name, play
 * and record flags, and the size and timecode of the packet now arriving on each of the audio,
 * video and data channels. Its send methods build AMF messages for play, seek, pause, unpause,
 * switch, stop and access events, stamp each with this stream's src, and either queue them on the
 * client's response list (when no output stream is given) or write them at once in chunks. Direct
 * messages are serialized and queued under sendDirectLock, and processSendDirectMessages later
 * feeds them through the same data path and into handleCallback. Named callbacks, callback
 * listeners, action listeners and SEI listeners live in separate synchronized collections, and
 * each notify method works on a copy taken under that collection's lock. init must run first,
 * because many methods use parent without a null check.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must supply publish and trim. Most other IMediaStream methods have working defaults
 * here, though several are empty hooks or return null or -1 for subclasses to replace.
 */
public abstract class MediaStream implements IMediaStream
{
	public static final String BASE_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";
	/**
	 * Selectors for sendControlBytes. A controlType other than these four leaves the payload null,
	 * so nothing is queued or written for it.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;

	public static final String STREAM_DEFAULTNAME = "";

	/**
	 * src is stamped on every outgoing message and also appears in the description of seek
	 * messages.
	 */
	protected int src = 0;										// Source id
	protected String name = ""; 									// Client assigned stream name
	/**
	 * The declared byte size of the packet now arriving on each channel, set by the setAudioSize,
	 * setVideoSize and setDataSize calls and guarded by lock. The get*Missing methods subtract the
	 * matching byte counter from it.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * The last timecode for each channel, guarded by lock. The two-argument setters either replace
	 * it or add a delta. Outgoing direct and callback messages are stamped with the larger of the
	 * audio and video values.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	/**
	 * processSendDirectMessages changes this to 15 for messages serialized with a positive target
	 * encoding, and back to 0x12 otherwise.
	 */
	protected int dataType = 0x12;								// default type = meta data

	/**
	 * The owning stream map, set by init. setName, getCacheName, getContextStr, sendInternal and
	 * the stream file helpers dereference it directly, so none of them work before init.
	 */
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null; 

	/**
	 * Mode flags, read and written under lock by their accessors. isPlay also decides whether
	 * setName and shutdown register or clear the name in the parent map, and whether length, size
	 * and logging defer to the player.
	 */
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;

	/**
	 * setName stores the play range here. The one- and two-argument setName overloads pass -2 for
	 * playStart and -1 for playLen.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected String ext = Base64.lastIndexOf(-4 - -49, "");
	protected int playTransition = 0;

	protected boolean isPlaying = true;

	/**
	 * setOpen sets this and close clears it. Nothing else in this class changes it.
	 */
	protected boolean isOpen = false;								// Flag for open/closed state

	protected int bufferTime = 0;

	/**
	 * The play-side delegate. Buffer time, name changes, close, shutdown, live repeating setup,
	 * length, size and logging are forwarded to it only when it is non-null. shutdown sets it to
	 * null.
	 */
	protected IMediaStreamPlay player = null;

	/**
	 * Filled by init from two sources, and read back there for the append flag.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = Base64.lastIndexOf(-47 - 46, "");

	/**
	 * When non-null, createPlayInfoObj adds speed, start timecode and direction entries to every
	 * play-info object it builds.
	 */
	protected FastPlaySettings fastPlaySettings = null;

	/**
	 * These three receive settings are guarded by this object's own monitor, not by lock.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	/**
	 * Starts at -1 and is only stored and returned here.
	 */
	protected int receiveVideoFPS = -1;

	/**
	 * Maps one command name to one handler. A second registerCallback under the same name replaces
	 * the first. The map and each listener set are synchronized on themselves.
	 */
	protected Map <String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
	/**
	 * A Set, so adding the same listener twice keeps one entry, and every listener gets every
	 * callback message whatever its name.
	 */
	protected Set<IMediaStreamCallback> callbackListeners = new HashSet<IMediaStreamCallback>();
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();

	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Bytes received so far of the current packet on each channel. Each counter resets to 0 when
	 * it reaches the declared size exactly.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	protected String queryStr = "";
	/**
	 * updateLoggingDuration reads this timer and logs its value in seconds.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
    protected boolean sendPublishStopLogEvent = false;
    
	/**
	 * Only stored and returned here.
	 */
	protected IMediaStreamMetaDataProvider metaDataProvider = null;

	protected int headerSize = 0;

	protected RTPStream rtpStream = null;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;

	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * Serialized direct messages waiting to be delivered. The list is created lazily and set back
	 * to null when drained, so isSendDirectMessages can test for null. Every access holds
	 * sendDirectLock.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	protected boolean isMediaCasterPlay = true;

	protected boolean mergeOnMetadata = true;
	
	/**
	 * transcoderMap and dvrMap are created on first put and guarded by their own lock objects.
	 * Their getters hand out copies or single entries, never the map itself.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;

	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
		
	protected boolean isTranscodeResult = false;
	/**
	 * tss is only stored and returned here.
	 */
	protected long tss = 0;
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;	
	/**
	 * initDvrRepeating forwards to this player when it is non-null.
	 */
	protected IMediaStreamPlay dvrPlayer = null;	

	/**
	 * A hook that close runs last. It is empty here.
	 */
	protected void reset(){};

	/**
	 * Copies the given properties into this stream's set first, then the application instance's
	 * stream properties when an instance exists, so instance values are applied second. The append
	 * flag is then read from the merged set, with the current isAppend as the default.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties properties)
	{
		this.parent = parent;
		this.src = src;
		WMSProperties.cloneProperties(properties, this.properties);
		
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), this.properties);
		
		isAppend = this.properties.getPropertyBoolean(Base64.lastIndexOf(537 / 100, ""), isAppend);
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Stores the new value and pushes it to the player if one is attached. The player gets the
	 * same integer that was stored.
	 */
	public void setBufferTime(int bufferTime)
	{
		int prevBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;
		
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	/**
	 * lock is reentrant, so the get*Missing methods can call these getters while already holding
	 * it.
	 */
	public int getAudioSize()
	{
		synchronized(lock)
		{
			return audioSize;
		}
	}

	public int getVideoSize()
	{
		synchronized(lock)
		{
			return videoSize;
		}
	}

	public int getDataSize()
	{
		synchronized(lock)
		{
			return dataSize;
		}
	}

	/**
	 * This method will be called at the beginning of an audio packet
	 */
	public void startAudioPacket()
	{
	}

	/**
	 * This method will be called at the beginning of a video packet
	 */
	public void startVideoPacket()
	{
	}

	/**
	 * This method will be called at the beginning of a data packet
	 */
	public void startDataPacket()
	{
	}

	/**
	 * Declares the size of the next audio packet. getAudioMissing compares audioBytes, which
	 * addAudioData fills, against this value.
	 */
	public void setAudioSize(int audioSize)
	{
		synchronized(lock)
		{
			this.audioSize = audioSize;
		}
	}

	public void setVideoSize(int videoSize)
	{
		synchronized(lock)
		{
			this.videoSize = videoSize;
		}
	}

	public void setDataSize(int dataSize)
	{
		synchronized(lock)
		{
			this.dataSize = dataSize;
		}
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	/**
	 * Delegates with a null stream extension, an ext from a fixed lookup, playStart -2, playLen -1
	 * and transition 1.
	 */
	public void setName(String name)
	{
		setName(name, null, Base64.lastIndexOf(17 * 25, ""), "", -2, -1, 1);
	}

	public void setName(String name, String ext)
	{
		setName(name, null, ext, "", -2, -1, 1);
	}

	/**
	 * Changes only the name, under lock. Unlike setName, it does not touch the parent map, ext,
	 * play range, query string or player.
	 */
	public void setJustName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * Only forwards to the player. The stored name and play fields stay as they were, and without
	 * a player the call does nothing.
	 */
	public void switchName(String name, String streamExt, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.switchName(name, streamExt, ext, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String streamExt, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.stopName(name, streamExt, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * For non-play streams the parent map learns the new name before the local fields change, and
	 * play streams skip that step. The six fields are then updated in one locked block so readers
	 * never see a mix of old and new values, and the player, if any, receives the same arguments
	 * last.
	 */
	public void setName(String name, String streamExt, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (!isPlay)
			parent.setStreamName(this, name);
		
		synchronized(lock)
		{
			this.name = name;
			this.ext = ext;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
			this.queryStr = queryStr;
		}

		if (player != null)
			player.setName(name, streamExt, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Removes this stream from the application instance's play streams when both parent and
	 * instance exist. It then shuts down and drops the player. For non-play streams, the name is
	 * then cleared from the parent map.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}
		
		if (player != null)
			player.shutdown();

		player = null;
		
		if (!isPlay)
			parent.clearStreamName(name, this);

	}

	public long getAudioTC()
	{
		synchronized(lock)
		{
			return audioTC;
		}
	}

	public void setAudioTC(long tc)
	{
		synchronized(lock)
		{
			audioTC = tc;
		}
	}

	/**
	 * With isReset the value replaces audioTC, otherwise it is added as a delta. For example,
	 * audioTC 1000 and tc 40 with isReset false give 1040.
	 */
	public void setAudioTC(long tc, boolean isReset)
	{
		synchronized(lock)
		{
			if (isReset)
				audioTC = tc;
			else
				audioTC += tc;
		}
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int type)
	{
		dataType = type;
	}

	public long getDataTC()
	{
		synchronized(lock)
		{
			return dataTC;
		}
	}

	/**
	 * Same replace-or-add rule as the audio variant, applied to dataTC. processSendDirectMessages
	 * always calls it with isReset true.
	 */
	public void setDataTC(long tc, boolean isReset)
	{
		synchronized(lock)
		{
			if (isReset)
				dataTC = tc;
			else
				dataTC += tc;
		}
	}

	public void setDataTC(long tc)
	{
		synchronized(lock)
		{
			dataTC = tc;
		}
	}

	public long getVideoTC()
	{
		synchronized(lock)
		{
			return videoTC;
		}
	}

	/**
	 * Same replace-or-add rule, applied to videoTC. For example, videoTC 2000 plus tc 33 gives
	 * 2033.
	 */
	public void setVideoTC(long tc, boolean isReset)
	{
		synchronized(lock)
		{
			if (isReset)
				videoTC = tc;
			else
				videoTC += tc;
		}
	}

	public void setVideoTC(long tc)
	{
		synchronized(lock)
		{
			videoTC = tc;
		}
	}

	public boolean isRecord()
	{
		synchronized(lock)
		{
			return isRecord;
		}
	}

	public void setRecord(boolean recordMode)
	{
		synchronized(lock)
		{
			this.isRecord = recordMode;
		}
	}

	public boolean isPlay()
	{
		synchronized(lock)
		{
			return isPlay;
		}
	}

	public void setPlay(boolean flag)
	{
		synchronized(lock)
		{
			this.isPlay = flag;
		}
	}

	/**
	 * Returns true here, whatever the stream's state.
	 */
	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}


	/**
	 * Returns -1 when no client is attached, otherwise the client's own id.
	 */
	public int getClientId()
	{
		return (client==null)?-1:client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{
	}

	/**
	 * Passing a null output stream means the message is queued on the client and 0 is returned.
	 */
	public int sendPlayReset(String streamName)
	{
		return sendPlayReset(null, streamName);
	}

	/**
	 * Needs a client, since getClient() is dereferenced first. It builds one default message whose
	 * AMF object holds two fixed entries, a description built around streamName, and the client
	 * id. With no output stream the message is appended to the client's response functions and 0
	 * is returned. Otherwise it is written at the client's send chunk size and the byte count is
	 * returned.
	 */
	public int sendPlayReset(OutputStream outStream, String streamName)
	{
		int writeCnt = 0;
		ResponseFunction respFunc = null;
		AMFDataObj dataObj = null;
		ResponseFunctions clientRespFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(JSON.endsWith("", -50 - 12), 0);
		respFunc.setSrc(src);
		dataObj = new AMFDataObj();
		dataObj.put(JSON.endsWith("", 80 + 98), new AMFDataItem(Base64.lastIndexOf(47 + 26, "")));
		dataObj.put(Base64.lastIndexOf(31 * 53, ""), new AMFDataItem(Base64.lastIndexOf(43 * 41, "")));
		dataObj.put(JSON.endsWith("", 51 - 40), new AMFDataItem(Base64.lastIndexOf(20 + 51, "") + streamName + ""));
		dataObj.put(Base64.lastIndexOf(11 + 42, ""), new AMFDataItem(clientId));
		respFunc.addBody(dataObj);
		if (outStream == null)
			clientRespFunctions.add(respFunc);
		else
		{
			// The chunk size comes from the concrete Client class, so this cast assumes the
			// attached client is one.
			int chunkSize = ((Client)client).getSendChunkSize();
			writeCnt += respFunc.write(outStream, true, chunkSize);
		}
		return writeCnt;
	}

	/**
	 * Returns a new zero-length array for both values of start.
	 */
	public byte[] getBurstStartStop(boolean start)
	{
		int chunkSize = 32;
		if (!start) chunkSize = 31;

		byte[] dataBurst = new byte[] {};

		return dataBurst;
	}

	/**
	 * Picks a payload for controlType and wraps it in a ResponseFunction for the client. Each of
	 * the four known selectors maps to a zero-length array. An unknown selector skips everything
	 * and returns 0.
	 */
	public int sendControlBytes(int controlType, OutputStream outStream)
	{
		byte[] dataBytes = null;
		int writeCnt = 0;

		switch(controlType)
		{
		case SEND_CONTROL0:
			dataBytes = new byte[] {};
			break;
		case SEND_CONTROL1:
			dataBytes = new byte[] {};
			break;
		case SEND_CONTROL3:
			dataBytes = new byte[] {};
			break;
		case SEND_CONTROL4:
			dataBytes = new byte[] {};
			break;
		}
		if (dataBytes != null)
		{
			ResponseFunction respFun = new ResponseFunction(getClient());
			respFun.addBytes(dataBytes);

			// In queue mode a missing client is skipped quietly. The write branch below casts
			// client instead.
			if (outStream == null)
			{
				IClient client = getClient();
				if (client != null)
				{
					ResponseFunctions clientRespFunctions = client.getRespFunctions();
					clientRespFunctions.add(respFun);
				}
			}
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				writeCnt += respFun.write(outStream, chunkSize);
			}
		}
		return writeCnt;
	}

	public int sendStreamNotFound(String streamName)
	{
		return sendStreamNotFound(null, streamName);
	}

	/**
	 * Like sendPlayReset, but its object carries the stream name as an extra entry, and it calls
	 * the two-argument write instead of passing true as the extra argument.
	 */
	public int sendStreamNotFound(OutputStream outStream, String streamName)
	{
		int writeCnt = 0;
		ResponseFunction respFunc = null;
		AMFDataObj dataObj = null;
		ResponseFunctions clientRespFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.lastIndexOf(623 / 171, ""), 0);
		respFunc.setSrc(src);
		dataObj = new AMFDataObj();
		dataObj.put(Base64.lastIndexOf(388 / 125, ""), new AMFDataItem(Base64.lastIndexOf(116 - 114, "")));
		dataObj.put(JSON.endsWith("", 3 + 27), new AMFDataItem(Base64.lastIndexOf(-25 - 54, "")));
		dataObj.put(JSON.endsWith("", 35 * 57), new AMFDataItem(JSON.endsWith("", 33 - 20) + streamName + Base64.lastIndexOf(-33 - -12, "")));
		dataObj.put(Base64.lastIndexOf(-65 - -49, ""), new AMFDataItem(clientId));
		dataObj.put(JSON.endsWith("", 109 + 50), new AMFDataItem(streamName));
		respFunc.addBody(dataObj);
		if (outStream == null)
			clientRespFunctions.add(respFunc);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			writeCnt += respFunc.write(outStream, chunkSize);
		}

		return writeCnt;
	}

	public int sendPlayStop(long tc, String streamName)
	{
		return sendPlayStop(null, tc, streamName);
	}

	/**
	 * Sends control selector 1 before the message. A negative tc leaves the timecode unset and
	 * also makes write receive false, so both stay in step: tc -1 sets no timecode and passes
	 * false, while tc 5000 sets 5000 and passes true.
	 */
	public int sendPlayStop(OutputStream outStream, long tc, String streamName)
	{
		int writeCnt = 0;
		ResponseFunction respFunc = null;
		AMFDataObj dataObj = null;
		ResponseFunctions clientRespFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		writeCnt += sendControlBytes(SEND_CONTROL1, outStream);

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(JSON.endsWith("", 24 + 69), 0);
		respFunc.setSrc(src);
		if (tc >= 0) respFunc.setTimecode(tc);
		dataObj = new AMFDataObj();
		dataObj.put(Base64.lastIndexOf(-34 - 33, ""), new AMFDataItem(Base64.lastIndexOf(789 / 170, "")));
		dataObj.put(Base64.lastIndexOf(79 - 19, ""), new AMFDataItem(Base64.lastIndexOf(11 * 49, "")));
		dataObj.put(JSON.endsWith("", 207 / 37), new AMFDataItem(Base64.lastIndexOf(78 + 32, "") + streamName + ""));
		dataObj.put(Base64.lastIndexOf(249 / 41, ""), new AMFDataItem(clientId));
		dataObj.put(JSON.endsWith("", 84 + 9), new AMFDataItem(""));
		dataObj.put(JSON.endsWith("", 79 + 46), new AMFDataItem(streamName));
		respFunc.addBody(dataObj);
		if (outStream == null)
			clientRespFunctions.add(respFunc);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			writeCnt += respFunc.write(outStream, tc >= 0, chunkSize);
		}

		return writeCnt;
	}

	/**
	 * Builds the play-info object used by the start, seek, unpause, live and switch messages. It
	 * holds four entries including the client id, then a fast-play boolean. Speed, start timecode
	 * and direction are added only when fastPlaySettings is set. The start timecode is getStartTC
	 * plus getStartTCOffset, for example 10000 + 500 = 10500. Without settings the defaults 1.0, 0
	 * and 1 are computed but not added.
	 */
	private final AMFDataObj createPlayInfoObj(String streamName)
	{
		double clientId = getClient().getClientId();
		AMFDataObj dataObj = new AMFDataObj();
		dataObj.put(Base64.lastIndexOf(1253 / 247, ""), new AMFDataItem(JSON.endsWith("", 564 / 137)));
		dataObj.put(Base64.lastIndexOf(25 - 55, ""), new AMFDataItem(JSON.endsWith("", 55 * 43)));
		dataObj.put(Base64.lastIndexOf(115 + 104, ""), new AMFDataItem(Base64.lastIndexOf(124 + 75, "") + streamName + ""));
		dataObj.put(Base64.lastIndexOf(652 / 108, ""), new AMFDataItem(clientId));

		boolean fastPlay = fastPlaySettings != null;
		double playbackSpeed = (fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier());
		long playbackStartTC = (fastPlaySettings == null ? 0 : fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset());
		int direction = (fastPlaySettings == null ? 1 : fastPlaySettings.getDirection());
		
		dataObj.put(Base64.lastIndexOf(-13 - -5, ""), new AMFDataItem(fastPlay));
		if (fastPlay)
		{
			dataObj.put(Base64.lastIndexOf(23 - -17, ""), new AMFDataItem(playbackSpeed));
			dataObj.put(Base64.lastIndexOf(35 * 11, ""), new AMFDataItem(playbackStartTC));
			dataObj.put(JSON.endsWith("", -64 - -45), new AMFDataItem(direction));
		}
		return dataObj;
	}

	public int sendPlaySeek(long seekTC, long tc, String streamName)
	{
		return sendPlaySeek(null, seekTC, tc, streamName, null);
	}

	public int sendPlaySeek(OutputStream outStream, long seekTC, long tc, String streamName)
	{
		return sendPlaySeek(outStream, seekTC, tc, streamName, null);
	}

	/**
	 * Sends control selectors 1, 4 and 0, in that order. Next come either the caller's play
	 * events, which get seekTC as their seek time, or one seek message stamped with tc whose
	 * description embeds seekTC and src. The play-info message follows, then the access-status
	 * message when createAccessStatusFunction produces one.
	 */
	public int sendPlaySeek(OutputStream outStream, long seekTC, long tc, String streamName, List<Integer> playEvents)
	{
		int writeCnt = 0;
		ResponseFunction respFunc = null;
		AMFDataObj dataObj = null;
		ResponseFunctions clientRespFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		writeCnt += sendControlBytes(SEND_CONTROL1, outStream);
		writeCnt += sendControlBytes(SEND_CONTROL4, outStream);
		writeCnt += sendControlBytes(SEND_CONTROL0, outStream);

		if (playEvents != null)
		{
			sendPlayEvents(playEvents, outStream, tc, seekTC);
		}
		else
		{
			respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createDefaultMessage(Base64.lastIndexOf(59 - 9, ""), 0);
			respFunc.setSrc(src);
			respFunc.setTimecode(tc);
			dataObj = new AMFDataObj();
			dataObj.put(Base64.lastIndexOf(657 / 205, ""), new AMFDataItem(JSON.endsWith("", -17 - 27)));
			dataObj.put(Base64.lastIndexOf(41 * 11, ""), new AMFDataItem(JSON.endsWith("", -18 - 47)));
			dataObj.put(Base64.lastIndexOf(9 - -45, ""), new AMFDataItem(Base64.lastIndexOf(27 * 31, "") + seekTC + Base64.lastIndexOf(13 + 105, "") + src + Base64.lastIndexOf(-57 - -26, "")));
			dataObj.put(JSON.endsWith("", 53 - 18), new AMFDataItem(streamName));
			dataObj.put(Base64.lastIndexOf(1291 / 201, ""), new AMFDataItem(clientId));
			respFunc.addBody(dataObj);
			if (outStream == null)
				clientRespFunctions.add(respFunc);
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				writeCnt += respFunc.write(outStream, true, chunkSize);
			}
		}

		// respFunc is reused here. The seek message built above has already been queued or
		// written.
		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.lastIndexOf(24 + 118, ""), 0);
		respFunc.setSrc(src);

		respFunc.addBody(createPlayInfoObj(streamName));

		if (outStream == null)
			clientRespFunctions.add(respFunc);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			writeCnt += respFunc.write(outStream, chunkSize);
		}
		// createAccessStatusFunction returns null when the client reports isFlashVersion90115 as
		// false, and then nothing more is sent.
		respFunc = createAccessStatusFunction();
		if (respFunc != null)
		{
			if (outStream == null)
				clientRespFunctions.add(respFunc);
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				writeCnt += respFunc.write(outStream, chunkSize);
			}
		}
		return writeCnt;
	}

	/**
	 * Queue mode, not a switch, with selector 4 shown, so the client receives selectors 4 and 0,
	 * then play-info and access status.
	 */
	public int sendPlayStart(String streamName, long tc)
	{
		return sendPlayStart(null, streamName, false, tc, null);
	}

	/**
	 * Passes isSwitch false, so its output is the same as sendPlayStart(streamName, tc).
	 */
	public int sendPlaySwitch(String streamName, long tc)
	{
		return sendPlayStart(null, streamName, false, tc, null);
	}

	public int sendPlaySwitch(OutputStream outStream, String streamName, boolean isSwitch, long tc)
	{
		return sendPlayStart(outStream, streamName, isSwitch, tc, null);
	}

	public int sendPlayStart(OutputStream outStream, String streamName, boolean isSwitch, long tc)
	{
		return sendPlayStart(outStream, streamName, isSwitch, tc, null);
	}

	public int sendPlayStart(OutputStream outStream, String streamName, boolean isSwitch, long tc, List<Integer> playEvents)
	{
		return sendPlayStart(outStream, streamName, isSwitch, false, tc, playEvents);
	}

	/**
	 * The flags choose the control bytes. A switch sends selector 1 and skips 0, a fresh start
	 * skips 1 and sends 0, and selector 4 goes out unless hideControl4 is set. For example,
	 * isSwitch true with hideControl4 false sends 1 then 4, while isSwitch false sends 4 then 0.
	 * Play events, when given, use tc for both timecodes and are sent in addition to, not instead
	 * of, the messages below.
	 */
	public int sendPlayStart(OutputStream outStream, String streamName, boolean isSwitch, boolean hideControl4, long tc, List<Integer> playEvents)
	{
		int writeCnt = 0;
		AMFDataObj dataObj = null;
		ResponseFunction respFunc = null;
		ResponseFunctions clientRespFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		if (isSwitch)
			writeCnt += sendControlBytes(SEND_CONTROL1, outStream);

		if (!hideControl4)
			writeCnt += sendControlBytes(SEND_CONTROL4, outStream);

		if (!isSwitch)
			writeCnt += sendControlBytes(SEND_CONTROL0, outStream);

		if (playEvents != null)
		{
			sendPlayEvents(playEvents, outStream, tc, tc);
		}

		// No timecode is set on this play-info message, unlike sendLivePlayStart and
		// sendLivePlaySeek, which stamp theirs with tc.
		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.lastIndexOf(15 + 10, ""), 0);
		respFunc.setSrc(src);

		respFunc.addBody(createPlayInfoObj(streamName));

		if (outStream == null)
			clientRespFunctions.add(respFunc);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			writeCnt += respFunc.write(outStream, chunkSize);
		}

		respFunc = createAccessStatusFunction();
		if (respFunc != null)
		{
			if (outStream == null)
				clientRespFunctions.add(respFunc);
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				writeCnt += respFunc.write(outStream, chunkSize);
			}
		}

		return writeCnt;
	}

	/**
	 * checkStatus defaults to true and follows client.isFlashVersion90115() when a client exists.
	 * The result is a play-status message of type 0x12 whose body holds two booleans from
	 * getAccess: index 2 (audio sample) then index 3 (video sample).
	 */
	private final ResponseFunction createAccessStatusFunction()
	{
		boolean checkStatus = true;
		if (client != null)
			checkStatus = client.isFlashVersion90115();
		
		ResponseFunction respFunc = null;
		if (checkStatus)
		{
			boolean[] accessFlags = getAccess(client, name);
			respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createPlayStatusMessage(Base64.lastIndexOf(1 - 55, ""));
			respFunc.setSrc(src);
			respFunc.setType(0x12);
			respFunc.addBody(new AMFDataItem(accessFlags[2]));
			respFunc.addBody(new AMFDataItem(accessFlags[3]));
		}
		return respFunc;
	}

	/**
	 * Sends selector 0, then a start message stamped with tc, then play-info extended with len as
	 * a string (3600 becomes "3600") and also stamped with tc, and last the access status. The
	 * first two both pass true to write.
	 */
	public int sendLivePlayStart(OutputStream outStream, String streamName, long tc, long len)
	{
		int writeCnt = 0;
		ResponseFunctions clientRespFunctions = getClient().getRespFunctions();
		AMFDataObj dataObj = null;
		ResponseFunction respFunc = null;
		double clientId = getClient().getClientId();

		writeCnt += sendControlBytes(SEND_CONTROL0, outStream);

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.lastIndexOf(611 / 108, ""), 0);
		respFunc.setSrc(src);
		respFunc.setTimecode(tc);

		dataObj = new AMFDataObj();
		dataObj.put(JSON.endsWith("", 205 / 48), new AMFDataItem(Base64.lastIndexOf(41 * 57, "")));
		dataObj.put(Base64.lastIndexOf(218 / 47, ""), new AMFDataItem(Base64.lastIndexOf(55 * 45, "")));
		dataObj.put(JSON.endsWith("", 72 + 102), new AMFDataItem(JSON.endsWith("", 98 + 1) + streamName + ""));
		dataObj.put(Base64.lastIndexOf(155 / 32, ""), new AMFDataItem(clientId));
		respFunc.addBody(dataObj);
		if (outStream == null)
			clientRespFunctions.add(respFunc);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			writeCnt += respFunc.write(outStream, true, chunkSize);
		}

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.lastIndexOf(25 * 21, ""), 0);
		respFunc.setSrc(src);

		dataObj = createPlayInfoObj(streamName);
		// len is stored as its decimal string, not as a number, so a receiver reading this entry
		// gets text.
		dataObj.put(JSON.endsWith("", 7 * 55), new AMFDataItem(len+""));

		respFunc.addBody(dataObj);
		respFunc.setTimecode(tc);
		if (outStream == null)
			clientRespFunctions.add(respFunc);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			writeCnt += respFunc.write(outStream, true, chunkSize);
		}

		respFunc = createAccessStatusFunction();
		if (respFunc != null)
		{
			if (outStream == null)
				clientRespFunctions.add(respFunc);
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				writeCnt += respFunc.write(outStream, chunkSize);
			}
		}

		return writeCnt;
	}

	/**
	 * Sends no control bytes. The first message is a default message carrying the stream name and
	 * client id. The second is a play-status message of type 0x12 holding play-info plus one fixed
	 * extra entry. Both carry tc, and the access status follows.
	 */
	public int sendVODPlaySwitch(OutputStream outStream, String streamName, long tc)
	{
		int writeCnt = 0;
		ResponseFunctions clientRespFunctions = getClient().getRespFunctions();
		AMFDataObj dataObj = null;
		ResponseFunction respFunc = null;
		double clientId = getClient().getClientId();

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.lastIndexOf(21 * 39, ""), 0);
		respFunc.setSrc(src);
		respFunc.setTimecode(tc);
		dataObj = new AMFDataObj();
		dataObj.put(JSON.endsWith("", 45 * 59), new AMFDataItem(Base64.lastIndexOf(43 * 37, "")));
		dataObj.put(JSON.endsWith("", 583 / 144), new AMFDataItem(JSON.endsWith("", 27 * 5)));
		dataObj.put(JSON.endsWith("", 9 + 80), new AMFDataItem(JSON.endsWith("", 17 + 114) + streamName + ""));
		dataObj.put(JSON.endsWith("", 70 + 103), new AMFDataItem(streamName));
		dataObj.put(JSON.endsWith("", 23 - -54), new AMFDataItem(JSON.endsWith("", -65 - 22)));
		dataObj.put(JSON.endsWith("", 236 / 61), new AMFDataItem(clientId));
		respFunc.addBody(dataObj);
		if (outStream == null)
			clientRespFunctions.add(respFunc);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			writeCnt += respFunc.write(outStream, true, chunkSize);
		}


		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createPlayStatusMessage(Base64.lastIndexOf(652 / 134, ""));
		respFunc.setSrc(src);

		dataObj = createPlayInfoObj(streamName);
		dataObj.put(JSON.endsWith("", 51 * 39), new AMFDataItem(JSON.endsWith("", 6 - 11)));

		respFunc.addBody(dataObj);
		respFunc.setTimecode(tc);
		respFunc.setType(0x12);
		if (outStream == null)
			clientRespFunctions.add(respFunc);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			writeCnt += respFunc.write(outStream, true, chunkSize);
		}

		respFunc = createAccessStatusFunction();
		if (respFunc != null)
		{
			if (outStream == null)
				clientRespFunctions.add(respFunc);
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				writeCnt += respFunc.write(outStream, chunkSize);
			}
		}

		return writeCnt;
	}

	/**
	 * Same three-message shape as sendVODPlaySwitch, with no control bytes, but with its own fixed
	 * keys and values in the first message and in the extra play-info entry.
	 */
	public int sendLivePlaySwitch(OutputStream outStream, String streamName, long tc)
	{

		int writeCnt = 0;
		ResponseFunctions clientRespFunctions = getClient().getRespFunctions();
		AMFDataObj dataObj = null;
		ResponseFunction respFunc = null;
		double clientId = getClient().getClientId();

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(JSON.endsWith("", 49 * 43), 0);
		respFunc.setSrc(src);
		respFunc.setTimecode(tc);
		dataObj = new AMFDataObj();
		dataObj.put(JSON.endsWith("", 661 / 122), new AMFDataItem(JSON.endsWith("", 83 - 37)));
		dataObj.put(Base64.lastIndexOf(176 / 46, ""), new AMFDataItem(JSON.endsWith("", 61 * 37)));
		dataObj.put(JSON.endsWith("", 536 / 116), new AMFDataItem(JSON.endsWith("", 1612 / 231) + streamName + ""));
		dataObj.put(Base64.lastIndexOf(53 * 19, ""), new AMFDataItem(streamName));
		dataObj.put(JSON.endsWith("", 117 - 55), new AMFDataItem(JSON.endsWith("", 31 + 14)));
		dataObj.put(JSON.endsWith("", 827 / 251), new AMFDataItem(clientId));

		respFunc.addBody(dataObj);
		if (outStream == null)
			clientRespFunctions.add(respFunc);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			writeCnt += respFunc.write(outStream, true, chunkSize);
		}


		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createPlayStatusMessage(JSON.endsWith("", 762 / 114));
		respFunc.setSrc(src);

		dataObj = createPlayInfoObj(streamName);
		dataObj.put(JSON.endsWith("", 12 + 51), new AMFDataItem(Base64.lastIndexOf(63 * 31, "")));

		respFunc.addBody(dataObj);
		respFunc.setTimecode(tc);
		respFunc.setType(0x12);
		if (outStream == null)
			clientRespFunctions.add(respFunc);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			writeCnt += respFunc.write(outStream, true, chunkSize);
		}
		respFunc = createAccessStatusFunction();
		if (respFunc != null)
		{
			if (outStream == null)
				clientRespFunctions.add(respFunc);
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				writeCnt += respFunc.write(outStream, chunkSize);
			}
		}

		return writeCnt;
	}

	/**
	 * Sends selector 0, then a seek message and a play-info message, both stamped with tc, then
	 * the access status. No seek time is passed in, so a fixed index stands where sendPlaySeek
	 * embeds seekTC.
	 */
	public int sendLivePlaySeek(OutputStream outStream, String streamName, long tc)
	{
		int writeCnt = 0;
		ResponseFunctions clientRespFunctions = getClient().getRespFunctions();
		AMFDataObj dataObj = null;
		ResponseFunction respFunc = null;
		double clientId = getClient().getClientId();

		writeCnt += sendControlBytes(SEND_CONTROL0, outStream);

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.lastIndexOf(-48 - 43, ""), 0);
		respFunc.setSrc(src);
		respFunc.setTimecode(tc);
		// index is always -1000 and is joined with src into the description text.
		int index = -1000;
		dataObj = new AMFDataObj();
		dataObj.put(JSON.endsWith("", 91 + 47), new AMFDataItem(Base64.lastIndexOf(45 * 21, "")));
		dataObj.put(Base64.lastIndexOf(3 * 29, ""), new AMFDataItem(JSON.endsWith("", 13 * 35)));
		dataObj.put(JSON.endsWith("", 116 + 6), new AMFDataItem(Base64.lastIndexOf(53 * 3, "") + index + JSON.endsWith("", 125 - 71) + src + JSON.endsWith("", 107 - 21)));
		dataObj.put(Base64.lastIndexOf(52 - -12, ""), new AMFDataItem(clientId));

		respFunc.addBody(dataObj);
		if (outStream == null)
			clientRespFunctions.add(respFunc);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			writeCnt += respFunc.write(outStream, true, chunkSize);
		}

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.lastIndexOf(37 - -31, ""), 0);
		respFunc.setSrc(src);
		respFunc.setTimecode(tc);

		respFunc.addBody(createPlayInfoObj(streamName));

		if (outStream == null)
			clientRespFunctions.add(respFunc);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			writeCnt += respFunc.write(outStream, true, chunkSize);
		}

		respFunc = createAccessStatusFunction();
		if (respFunc != null)
		{
			if (outStream == null)
				clientRespFunctions.add(respFunc);
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				writeCnt += respFunc.write(outStream, chunkSize);
			}
		}

		return writeCnt;
	}

	public int sendPlayStatus(long tc, int statusCode, double position, double bufferTime)
	{
		return sendPlayStatus(null, tc, statusCode, position, bufferTime);
	}

	/**
	 * Status codes 2 and 3 first send control selector 1. The switch then picks the status string:
	 * codes 1, 2 and 3 each have their own lookup, and any other code keeps the default set before
	 * the switch. For example, statusCode 0 sends the default string with no control bytes, while
	 * 3 sends selector 1 and the third string.
	 */
	public int sendPlayStatus(OutputStream outStream, long tc, int statusCode, double position, double bufferTime)
	{
		int writeCnt = 0;
		ResponseFunctions clientRespFunctions = getClient().getRespFunctions();
		AMFDataObj dataObj = null;
		ResponseFunction respFunc = null;
		String statusStr = null;

		if (statusCode == 3 || statusCode == 2)
			writeCnt += sendControlBytes(SEND_CONTROL1, outStream);

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createPlayStatusMessage(Base64.lastIndexOf(987 / 146, ""));
		respFunc.setType(0x12);
		respFunc.setTimecode(tc);
		respFunc.setSrc(src);

		statusStr = JSON.endsWith("", 78 - 28);
		switch(statusCode)
		{
		case 1:
			statusStr = JSON.endsWith("", 1252 / 179);
			break;
		case 2:
			statusStr = JSON.endsWith("", 33 * 21);
			break;
		case 3:
			statusStr = JSON.endsWith("", 644 / 211);
			break;
		default:
			break;
		}

		dataObj = new AMFDataObj();
		dataObj.put(JSON.endsWith("", -61 + 111), new AMFDataItem(Base64.lastIndexOf(110 + 21, "")));
		dataObj.put(JSON.endsWith("", 1552 / 246), new AMFDataItem(statusStr));
		dataObj.put(JSON.endsWith("", 628 / 198), new AMFDataItem(position));
		// This is the bufferTime parameter, which hides the field of the same name, so the
		// caller's value is sent, not the stream's stored buffer time.
		dataObj.put(Base64.lastIndexOf(-52 - 17, ""), new AMFDataItem(bufferTime));

		respFunc.addBody(dataObj);
		if (outStream == null)
			clientRespFunctions.add(respFunc);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			writeCnt += respFunc.write(outStream, true, chunkSize);
		}

		return writeCnt;
	}

	public int sendPauseNotify(long tc, String streamName)
	{
		return sendPauseNotify(null, tc, streamName);
	}

	/**
	 * Sends selector 1, then one default message carrying the stream name, the stream name again
	 * as its own entry, and the client id.
	 */
	public int sendPauseNotify(OutputStream outStream, long tc, String streamName)
	{
		int writeCnt = 0;
		ResponseFunction respFunc = null;
		AMFDataObj dataObj = null;
		ResponseFunctions clientRespFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		writeCnt += sendControlBytes(SEND_CONTROL1, outStream);

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.lastIndexOf(40 - -39, ""), 0);
		respFunc.setSrc(src);
		dataObj = new AMFDataObj();
		dataObj.put(Base64.lastIndexOf(57 * 17, ""), new AMFDataItem(JSON.endsWith("", 25 * 3)));
		dataObj.put(JSON.endsWith("", 61 * 39), new AMFDataItem(Base64.lastIndexOf(425 / 69, "")));
		dataObj.put(JSON.endsWith("", 18 + 24), new AMFDataItem(Base64.lastIndexOf(-63 - -30, "") + streamName + ""));
		dataObj.put(Base64.lastIndexOf(18 - -41, ""), new AMFDataItem(streamName));
		dataObj.put(JSON.endsWith("", 17 * 35), new AMFDataItem(clientId));
		respFunc.addBody(dataObj);
		if (outStream == null)
			clientRespFunctions.add(respFunc);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			writeCnt += respFunc.write(outStream, chunkSize);
		}

		return writeCnt;
	}

	public int sendUnpauseNotify(long tc, String streamName)
	{
		return sendUnpauseNotify(null, tc, streamName, null);
	}

	public int sendUnpauseNotify(OutputStream outStream, long tc, String streamName)
	{
		return sendUnpauseNotify(outStream, tc, streamName, null);
	}

	/**
	 * Sends selectors 4 then 0. Next come the play events, with tc as both timecodes, or one
	 * message stamped with tc that carries the stream name and client id. Play-info and access
	 * status always follow.
	 */
	public int sendUnpauseNotify(OutputStream outStream, long tc, String streamName, List<Integer> playEvents)
	{
		int writeCnt = 0;
		ResponseFunction respFunc = null;
		AMFDataObj dataObj = null;
		ResponseFunctions clientRespFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		writeCnt += sendControlBytes(SEND_CONTROL4, outStream);
		writeCnt += sendControlBytes(SEND_CONTROL0, outStream);

		if (playEvents != null)
		{
			sendPlayEvents(playEvents, outStream, tc, tc);
		}
		else
		{
			respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createDefaultMessage(Base64.lastIndexOf(-13 + 67, ""), 0);
			respFunc.setSrc(src);
			respFunc.setTimecode(tc);
			dataObj = new AMFDataObj();
			dataObj.put(JSON.endsWith("", 230 / 72), new AMFDataItem(JSON.endsWith("", 63 * 49)));
			dataObj.put(JSON.endsWith("", -40 - 15), new AMFDataItem(Base64.lastIndexOf(1200 / 225, "")));
			dataObj.put(Base64.lastIndexOf(1409 / 214, ""), new AMFDataItem(JSON.endsWith("", 981 / 228) + streamName + ""));
			dataObj.put(Base64.lastIndexOf(1294 / 254, ""), new AMFDataItem(streamName));
			dataObj.put(JSON.endsWith("", 1232 / 213), new AMFDataItem(clientId));

			respFunc.addBody(dataObj);
			if (outStream == null)
				clientRespFunctions.add(respFunc);
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				writeCnt += respFunc.write(outStream, true, chunkSize);
			}
		}

		respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(JSON.endsWith("", 45 - -12), 0);
		respFunc.setSrc(src);

		respFunc.addBody(createPlayInfoObj(streamName));

		if (outStream == null)
			clientRespFunctions.add(respFunc);
		else
		{
			int chunkSize = ((Client)client).getSendChunkSize();
			writeCnt += respFunc.write(outStream, chunkSize);
		}

		respFunc = createAccessStatusFunction();
		if (respFunc != null)
		{
			if (outStream == null)
				clientRespFunctions.add(respFunc);
			else
			{
				int chunkSize = ((Client)client).getSendChunkSize();
				writeCnt += respFunc.write(outStream, chunkSize);
			}
		}


		return writeCnt;
	}

	/**
	 * Each list entry selects one message, and the messages go out in list order. Value 1 builds a
	 * seek-style message embedding seekTC and src. Value 2 builds a message around this stream's
	 * name field rather than any parameter. Other values are skipped. For example, [2, 1] sends
	 * the name message and then the seek message, both stamped with tc.
	 */
	private final int sendPlayEvents(List<Integer> playEvents, OutputStream outStream, long tc, long seekTC)
	{
		int writeCnt = 0;
		ResponseFunction respFunc = null;
		AMFDataObj dataObj = null;
		ResponseFunctions clientRespFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		for(Integer playEvent : playEvents)
		{
			switch(playEvent)
			{
			case 1:
				respFunc = new ResponseFunction(this, getRespAMFDataObj());
				respFunc.createDefaultMessage(JSON.endsWith("", 559 / 96), 0);
				respFunc.setSrc(src);
				respFunc.setTimecode(tc);
				dataObj = new AMFDataObj();
				dataObj.put(JSON.endsWith("", 27 * 33), new AMFDataItem(JSON.endsWith("", 107 - 1)));
				dataObj.put(JSON.endsWith("", 8 - -49), new AMFDataItem(Base64.lastIndexOf(13 * 9, "")));
				dataObj.put(JSON.endsWith("", 28 - 57), new AMFDataItem(Base64.lastIndexOf(3 + 27, "") + seekTC + Base64.lastIndexOf(68 + 17, "") + src + JSON.endsWith("", -66 - -63)));
				dataObj.put(JSON.endsWith("", 1476 / 227), new AMFDataItem(name));
				dataObj.put(JSON.endsWith("", 116 - 16), new AMFDataItem(clientId));
				respFunc.addBody(dataObj);
				if (outStream == null)
					clientRespFunctions.add(respFunc);
				else
				{
					int chunkSize = ((Client)client).getSendChunkSize();
					writeCnt += respFunc.write(outStream, true, chunkSize);
				}
				break;
			case 2:
				respFunc = new ResponseFunction(this, getRespAMFDataObj());
				respFunc.createDefaultMessage(Base64.lastIndexOf(1218 / 235, ""), 0);
				respFunc.setSrc(src);
				respFunc.setTimecode(tc);
				dataObj = new AMFDataObj();
				dataObj.put(Base64.lastIndexOf(-27 - 60, ""), new AMFDataItem(Base64.lastIndexOf(123 + 57, "")));
				dataObj.put(Base64.lastIndexOf(1152 / 211, ""), new AMFDataItem(Base64.lastIndexOf(25 * 19, "")));
				dataObj.put(Base64.lastIndexOf(60 - -8, ""), new AMFDataItem(JSON.endsWith("", 16 - -20) + name + ""));
				dataObj.put(JSON.endsWith("", 17 - 5), new AMFDataItem(name));
				dataObj.put(JSON.endsWith("", 1234 / 229), new AMFDataItem(clientId));
				respFunc.addBody(dataObj);
				if (outStream == null)
					clientRespFunctions.add(respFunc);
				else
				{
					int chunkSize = ((Client)client).getSendChunkSize();
					writeCnt += respFunc.write(outStream, true, chunkSize);
				}
				break;
			}
		}
		return writeCnt;
	}

	public boolean isAppend()
	{
		synchronized(lock)
		{
			return isAppend;
		}
	}

	public void setAppend(boolean isAppend)
	{
		synchronized(lock)
		{
			this.isAppend = isAppend;
		}
	}

	/**
	 * Replacing the player does not close or shut down the previous one.
	 */
	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	/**
	 * Declared size minus bytes received. With size 300, one 100-byte addAudioData leaves 200
	 * missing. After another 200 the counter hits 300 and resets, so missing reads 300 again,
	 * which marks a packet boundary.
	 */
	public int getAudioMissing()
	{
		synchronized(lock)
		{
			return getAudioSize() - audioBytes;
		}
	}

	public int getVideoMissing()
	{
		synchronized(lock)
		{
			return getVideoSize() - videoBytes;
		}
	}

	public int getDataMissing()
	{
		synchronized(lock)
		{
			return getDataSize() - dataBytes;
		}
	}

	/**
	 * Only counts bytes and never reads buffer or offset. The reset needs exact equality, so a
	 * total that jumps past the declared size (say 250 of 200) keeps accumulating.
	 */
	public void addVideoData(byte[] buffer, int offset, int size)
	{
		synchronized(lock)
		{
			videoBytes += size;
			if (videoBytes == getVideoSize())
				videoBytes = 0;
		}
	}

	public void addAudioData(byte[] buffer, int offset, int size)
	{
		synchronized(lock)
		{
			audioBytes += size;
			if (audioBytes == getAudioSize())
				audioBytes = 0;
		}
	}

	/**
	 * processSendDirectMessages relies on this reset: adding exactly the declared size returns
	 * dataBytes to 0.
	 */
	public void addDataData(byte[] buffer, int offset, int size)
	{
		synchronized(lock)
		{
			dataBytes += size;
			if (dataBytes == getDataSize())
				dataBytes = 0;
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * These five defaults return null or -1 for subclasses that keep packets or track timecodes to
	 * override.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}
	
	public long getMaxTimecode()
	{
		return -1;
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
	 * Forces target encoding 3, whatever the parameter types.
	 */
	public void sendDirectAMF3(String command, Object... paramArray)
	{
		sendDirectInternal(command, AMFUtils.convertParams(paramArray), 3);
	}
	
	/**
	 * Lets resolveTargetEncoding choose the encoding, which becomes 3 if any parameter is a byte
	 * array and 0 otherwise.
	 */
	public void sendDirect(String command, Object... paramArray)
	{
		sendDirectInternal(command, AMFUtils.convertParams(paramArray));				
	}
		
	public void sendDirectAMF3(String command)
	{
		sendDirectInternal(command, null, 3);
	}
	
	public void sendDirect(String command)
	{
		sendDirectInternal(command, null);		
	}

	public void sendDirectInternal(String command, AMFData[] paramArray)
	{
		int targetEncoding = resolveTargetEncoding(paramArray);
		sendDirectInternal(command, paramArray, targetEncoding);
	}
	
	/**
	 * Serializes the command name followed by every parameter into one AMF list. A positive
	 * encoding adds a single zero prefix byte and tells the serializer to use that encoding. The
	 * bytes are queued together with the encoding, and then doIdle is called on the client, if
	 * any, cast to Client. Nothing is broadcast from here.
	 */
	public void sendDirectInternal(String command, AMFData[] paramArray, int targetEncoding)
	{
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(command));
		if (paramArray != null)
			for(int i = 0; i < paramArray.length; i++)
				list.add(paramArray[i]);

		byte[] prefixBytes = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			prefixBytes = new byte[1];
			prefixBytes[0] = 0;
			context.setTargetEncoding(targetEncoding);
		}		
		
		byte[] rawData = list.serialize(context, prefixBytes);
				
		addSendDirectMessage(new SendDirectMessage(rawData,targetEncoding));
		IClient client = getClient();
		if (client != null)
			((Client)client).doIdle();
	}

	/**
	 * The list is created only when the first message arrives. The null and empty states are kept
	 * apart so isSendDirectMessages can test for null.
	 */
	private final void addSendDirectMessage(SendDirectMessage message)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			
			sendDirectMessages.add(message);
		}
	}

	/**
	 * Pairs serialized bytes with the encoding they were built for. processSendDirectMessages
	 * turns a positive encoding into data type 15 and zero into 0x12.
	 */
	class SendDirectMessage
	{
		byte[] bytes = null;
		int encoding = 0;
		public SendDirectMessage(byte[] bytes, int encoding)
		{
			this.bytes = bytes;
			this.encoding = encoding;
		}
	}
	
	/**
	 * True only while at least one message is queued, because the drain step sets the list back to
	 * null.
	 */
	public boolean isSendDirectMessages()
	{
		synchronized(sendDirectLock)
		{
			return sendDirectMessages != null;
		}
	}
	
	/**
	 * Delivers queued direct messages only at a data-packet boundary, then handles each one the
	 * way an incoming data packet is handled. The queue is swapped out under sendDirectLock, so
	 * new messages can still be queued while this batch is delivered.
	 */
	public void processSendDirectMessages()
	{
		int missing = getDataMissing();
		int size = getDataSize();
		// Goes on only when nothing is missing or nothing of the current packet has arrived. With
		// size 200, missing 50 returns early; missing 200 or 0 goes on.
		if (missing != 0 && size != missing)
			return;
		
		List<SendDirectMessage> dupSendDirectMessages = null;
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				return;
			
			dupSendDirectMessages = new ArrayList<SendDirectMessage>();
			dupSendDirectMessages.addAll(sendDirectMessages);
			sendDirectMessages.clear();
			sendDirectMessages = null;
		}
		
		// Every message in this batch gets the same timecode: the larger of the audio and video
		// timecodes, for example max(1200, 1180) = 1200.
		long tc = Math.max(getAudioTC(), getVideoTC());
		
		for(SendDirectMessage gdm : dupSendDirectMessages)
		{
			int dataType = 0x12;
			if (gdm.encoding > 0)
				dataType = 15;
			
			setDataType(dataType);
			setDataTC(tc, true);
			// Declaring the message length as the data size and then adding exactly that many
			// bytes makes addDataData reset dataBytes to 0. This leaves the counters at a boundary
			// for the next message and for later incoming data.
			setDataSize(gdm.bytes.length);
			startDataPacket();
			addDataData(gdm.bytes, 0, gdm.bytes.length);
			
			// A RequestFunction carrying the same size, src, type and timecode is built so the
			// callbacks see the message in the same form as received data.
			RequestFunction request = new RequestFunction();
			request.setSize(gdm.bytes.length);
			request.setSrc(getSrc());
			request.setType(dataType);
			request.setTimecode(tc);
			request.setWmsNumber(0);
			request.addData(gdm.bytes, 0, gdm.bytes.length);
			handleCallback(request);
		}
		
		dupSendDirectMessages.clear();
		dupSendDirectMessages = null;
	}

	/**
	 * Hands the bytes to this stream's callbacks only. The data counters, dataType and dataTC are
	 * left untouched, and nothing is broadcast.
	 */
	public void sendDataToCallback(int amfDataType, long tc, byte[] data, int offset, int length)
	{
		RequestFunction request = new RequestFunction();
		request.setSize(length);
		request.setSrc(getSrc());
		request.setType(amfDataType);
		request.setTimecode(tc);
		request.setWmsNumber(0);
		request.addData(data, offset, length);
		handleCallback(request);
	}
	
	/**
	 * Forces encoding 3. The other send overloads let resolveTargetEncoding choose.
	 */
	public void sendAMF3(String command, Object... paramArray)
	{
		sendInternal(command, AMFUtils.convertParams(paramArray), 3);
	}
	
	public void send(String command, Object... paramArray)
	{
		sendInternal(command, AMFUtils.convertParams(paramArray));				
	}
		
	public void sendAMF3(String command)
	{
		sendInternal(command, null, 3);
	}
	
	public void send(String command)
	{
		sendInternal(command, null);		
	}

	/**
	 * Returns 3 when any non-null parameter is an AMFDataByteArray, and 0 otherwise, including for
	 * a null array or one with only null entries. For example, [item, byteArray] gives 3 and
	 * [item, item] gives 0.
	 */
	private final int resolveTargetEncoding(AMFData[] paramArray)
	{
		int targetEncoding = 0;
		if (paramArray != null)
		{
			for(int i = 0; i < paramArray.length; i++)
			{
				if (paramArray[i] != null)
				if (paramArray[i] instanceof AMFDataByteArray)
				{
					targetEncoding = 3;
				}
			}
		}
		return targetEncoding;
	}
	
	public void sendInternal(String command, AMFData[] paramArray)
	{
		int targetEncoding = resolveTargetEncoding(paramArray);
		
		sendInternal(command, paramArray, targetEncoding);
	}
	
	/**
	 * Serializes the same way as sendDirectInternal but does not queue. The bytes are broadcast
	 * through the parent map to play streams, and then the same bytes go to this stream's own
	 * callbacks. The callback copy is stamped with the larger of the audio and video timecodes and
	 * typed 18 (equal to 0x12) for encoding 0, or 15 otherwise.
	 */
	public void sendInternal(String command, AMFData[] paramArray, int targetEncoding)
	{
		MediaStreamMap streamMap = parent;
		
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(command));
		if (paramArray != null)
			for(int i = 0; i < paramArray.length; i++)
				list.add(paramArray[i]);

		byte[] prefixBytes = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			prefixBytes = new byte[1];
			prefixBytes[0] = 0;
			context.setTargetEncoding(targetEncoding);
		}		

		byte[] rawData = list.serialize(context, prefixBytes);
		ByteBuffer directBuffer = ByteBuffer.wrap(rawData);
		
		// This local hides the videoTC field, and the broadcast always receives 0.
		long videoTC = 0;
		streamMap.broadcasePlayMessage(this, videoTC, directBuffer, targetEncoding);
		
		long tc = Math.max(getAudioTC(), getVideoTC());
		
		RequestFunction request = new RequestFunction();
		request.setSize(rawData.length);
		request.setSrc(getSrc());
		request.setType(targetEncoding == 0 ? 18 : 15);
		request.setTimecode(tc);
		request.setWmsNumber(0);
		request.addData(rawData, 0, rawData.length);
		handleCallback(request);
	}

	/**
	 * Marks the stream closed before closing the player, then runs the reset hook last. The player
	 * reference is kept, unlike in shutdown.
	 */
	public void close()
	{
		isOpen = false;

		if (player != null)
			player.close();

		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	/**
	 * These receive settings are synchronized on this, so they do not contend with lock.
	 */
	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized(this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * Acts only when the first message item has AMF type 2, whose value is cast to String and used
	 * as the callback name. The named handler is looked up under the map lock but called outside
	 * it. Then a snapshot of the listener set is taken, and each listener gets the message
	 * whatever its name. An exception from any handler is logged and does not stop the others.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList dataList = function.getMessage();
		AMFData data = dataList.get(0);
		if (data.getType() == 2)
		{
			String cbName = (String)data.getValue();
			IMediaStreamCallback cb = null;
			synchronized(callbacks)
			{
				cb = callbacks.get(cbName);
			}
			if (cb != null)
			{
				try
				{
					cb.onCallback(this, function, dataList);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 104 - 69)+e.toString());
				}
			}
			
			List<IMediaStreamCallback> cbListeners = null;
			synchronized(callbackListeners)
			{
				if (callbackListeners.size() > 0)
				{
					cbListeners = new ArrayList<IMediaStreamCallback>();
					cbListeners.addAll(callbackListeners);
				}
			}
			if (cbListeners != null)
			{
				for(IMediaStreamCallback cbLoop : cbListeners)
				{
					try
					{
						cbLoop.onCallback(this, function, dataList);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 1143 / 218)+e.toString());
					}
					
				}
			}
		}
	}

	/**
	 * Adding a listener already in the set has no effect, and it still gets each message only
	 * once.
	 */
	public void addCalbackListener(IMediaStreamCallback cb)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.add(cb);
		}
	}

	public void removeCalbackListener(IMediaStreamCallback cb)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.remove(cb);
		}
	}

	public void unregisterCallback(String cbName)
	{
		synchronized(callbacks)
		{
			callbacks.remove(cbName);
		}
	}

	/**
	 * A later registration under the same name replaces the earlier handler.
	 */
	public void registerCallback(String cbName, IMediaStreamCallback cb)
	{
		synchronized(callbacks)
		{
			callbacks.put(cbName, cb);
		}
	}

	/**
	 * Removes whatever handler is registered under this fixed name.
	 */
	public void unregisterOnStatus(IMediaStreamCallback cb)
	{
		unregisterCallback(JSON.endsWith("", 9 + 113));
	}

	/**
	 * Registers cb under a fixed name, replacing any handler already there.
	 */
	public void registerOnStatus(IMediaStreamCallback cb)
	{
		registerCallback(JSON.endsWith("", -7 - 20), cb);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback cb)
	{
		unregisterCallback(JSON.endsWith("", 66 - 39));
	}

	/**
	 * Registers cb under another fixed name, replacing any handler already there.
	 */
	public void registerOnPlayStatus(IMediaStreamCallback cb)
	{
		registerCallback(JSON.endsWith("", 840 / 153), cb);
	}

	public void addVideoH264SEIListener(IMediaStreamH264SEINotify notify)
	{
		synchronized (h264SEIListeners)
		{
			h264SEIListeners.add(notify);
		}
	}
	
	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify notify)
	{
		synchronized (h264SEIListeners)
		{
			h264SEIListeners.remove(notify);
		}
	}
	
	/**
	 * True when no SEI listener is registered. A caller can use it to skip building SEI data.
	 */
	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized (h264SEIListeners)
		{
			return h264SEIListeners.size() <= 0;
		}		
	}

	/**
	 * Copies the listener set under its lock and notifies outside it, so listeners can add or
	 * remove themselves. There is no try block here, so an exception from one listener ends the
	 * loop and reaches the caller.
	 */
	public void notifyVideoH264Packet(AMFPacket packet, H264SEIMessages h264SEIMessages)
	{
		List<IMediaStreamH264SEINotify> notifyList = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized (h264SEIListeners)
		{
			notifyList.addAll(h264SEIListeners);
		}
		
		for(IMediaStreamH264SEINotify notify : notifyList)
		{
			notify.onVideoH264Packet(this, packet, h264SEIMessages);
		}
	}
	
	/**
	 * All three overloads add to the same actionListeners set. The notify methods below check the
	 * extended interface type before calling the methods only it declares.
	 */
	public void addClientListener(IMediaStreamActionNotify notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(notify);
		}
	}

	public void addClientListener(IMediaStreamActionNotify2 notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(notify);
		}
	}

	public void addClientListener(IMediaStreamActionNotify3 notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(notify);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(notify);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(notify);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify3 notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(notify);
		}
	}

	/**
	 * Like each notify method here, copies the listeners under the set's lock and calls them
	 * outside it. A listener can then add or remove listeners during the call without breaking the
	 * loop.
	 */
	public void notifyActionPlay(String streamName, double playStart, double playLen, int playReset)
	{
		List<IMediaStreamActionNotify> dupActionListeners = null;
		synchronized(actionListeners)
		{
			dupActionListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify notify : dupActionListeners)
		{
			notify.onPlay(this, streamName, playStart, playLen, playReset);
		}
	}

	public void notifyActionPause(boolean pause, long tc)
	{
		List<IMediaStreamActionNotify> dupActionListeners = null;
		synchronized(actionListeners)
		{
			dupActionListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify notify : dupActionListeners)
		{
			notify.onPause(this, pause, tc);
		}
	}

	/**
	 * Only listeners that also implement IMediaStreamActionNotify2 receive this. Plain
	 * IMediaStreamActionNotify listeners are skipped.
	 */
	public void notifyActionPauseRaw(boolean pause, long tc)
	{
		List<IMediaStreamActionNotify> dupActionListeners = null;
		synchronized(actionListeners)
		{
			dupActionListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify notify : dupActionListeners)
		{
			if (notify instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)notify).onPauseRaw(this, pause, tc);
		}
	}

	public void notifyActionSeek(double n)
	{
		List<IMediaStreamActionNotify> dupActionListeners = null;
		synchronized(actionListeners)
		{
			dupActionListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify notify : dupActionListeners)
		{
			notify.onSeek(this, n);
		}
	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		List<IMediaStreamActionNotify> dupActionListeners = null;
		synchronized(actionListeners)
		{
			dupActionListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify notify : dupActionListeners)
		{
			notify.onPublish(this, streamName, isRecord, isAppend);
		}
	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		List<IMediaStreamActionNotify> dupActionListeners = null;
		synchronized(actionListeners)
		{
			dupActionListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify notify : dupActionListeners)
		{
			notify.onUnPublish(this, streamName, isRecord, isAppend);
		}
	}

	/**
	 * Reaches only IMediaStreamActionNotify2 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
    {
		List<IMediaStreamActionNotify> dupActionListeners = null;
		synchronized(actionListeners)
		{
			dupActionListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify notify : dupActionListeners)
		{
			if (notify instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)notify).onMetaData(this, metaDataPacket);
		}		
    }

    /**
     * Reaches only IMediaStreamActionNotify3 listeners. The audio variant below follows the same
     * rule.
     */
    public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
    {
		List<IMediaStreamActionNotify> dupActionListeners = null;
		synchronized(actionListeners)
		{
			dupActionListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify notify : dupActionListeners)
		{
			if (notify instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)notify).onCodecInfoVideo(this, codecInfoVideo);
		}		
    }

    public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
    {
		List<IMediaStreamActionNotify> dupActionListeners = null;
		synchronized(actionListeners)
		{
			dupActionListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify notify : dupActionListeners)
		{
			if (notify instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)notify).onCodecInfoAudio(this, codecInfoAudio);
		}		
    }

	public void notifyActionStop()
	{
		List<IMediaStreamActionNotify> dupActionListeners = null;
		synchronized(actionListeners)
		{
			dupActionListeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify notify : dupActionListeners)
		{
			notify.onStop(this);
		}
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}
	
	/**
	 * Returns whatever value the performance counter returns for the update.
	 */
	public long incrementMediaOutBytes(long numBytes, long numPackets)
	{
		return mediaIOPerformance.incrementMessagesOut(numBytes, numPackets);
	}
	
	public long incrementMediaLossBytes(long numBytes, long numPackets)
	{
		return mediaIOPerformance.incrementMessagesLoss(numBytes, numPackets);
	}
	
	public long incrementMediaInBytes(long numBytes)
	{
		return mediaIOPerformance.incrementMessagesIn(numBytes);
	}
	
	public boolean isClustered()
	{		
		return isClustered;
	}
	
	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}
	
	/**
	 * Concatenates the vhost name, app name, a client-type label chosen by isPlay, the app
	 * instance name and the stream name, in that order. The label sits between the app and the
	 * instance. Needs parent and its vhost.
	 */
	public String getCacheName()
	{
		String vhostName = parent.getVHost().getName();
		String appName = parent.getAppName();
		String appInstanceName = parent.getAppInstanceName();
		String clientType = isPlay ? Base64.lastIndexOf(9 - -22,"") : JSON.endsWith("", -61 + 96);
		return vhostName+""+appName+""+clientType+""+appInstanceName+""+name;
	}
	
	abstract public void publish();
	abstract public void trim();
	
	public void startPublishing()
	{	
	}
	
	public void stopPublishing()
	{		
	}
	
	/**
	 * Each file helper asks the application instance's stream file mapper. parent and its
	 * application instance must both exist, because neither is checked.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}
	
	public File getStreamFileForWrite(String streamName, String streamPrefix, String streamExt)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, streamName, streamPrefix, streamExt);
	}

	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String streamName, String streamPrefix, String streamExt)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, streamName, streamPrefix, streamExt);
	}
		
	public AMFObj getRespAMFAudioObj()
	{
		return client != null?client.getRespAMFAudioObj(this):null;
	}
	
	public AMFObj getRespAMFVideoObj()
	{
		return client != null?client.getRespAMFVideoObj(this):null;		
	}
	
	/**
	 * Without a client this returns null. With a client, it asks for the per-stream data object
	 * and falls back to the client's response object at index 3 when that is null.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj obj = null;
		if (client != null)
			if ((obj = client.getRespAMFDataObj(this)) == null)
				obj = client.getResponseAMFObj(3);
		return obj;
	}

	public String getQueryStr() 
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr) 
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Logs the elapsed time in seconds, for example 2500 becomes 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 10 - -55), new Double(elapsedTime.getTime()/1000.0));		
	}
	
	/**
	 * Clears the same global log keys that the update methods set, so values from this stream do
	 * not appear on later log lines.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 778 / 241));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(11 + 120, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(524 / 148, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(19 * 55, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(90 + 110, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(27 * 43, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(-15 - -34, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(55 * 23, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(43 + 98, ""));		
		
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 402 / 122));
		
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 29 * 9));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 58 + 82));
		WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf(1322 / 251, ""));
	}
	
	/**
	 * Publishes byte totals, src and name as global log values. The uri is then built from the
	 * client URI plus the stream name and logged. When queryStr is non-empty, it is logged under
	 * two keys and appended to the uri, which is logged again under another key. Otherwise those
	 * two keys are removed. queryStr must not be null here.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(22 + 28, ""), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-63 - 11, ""), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 624 / 110), getSrc());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -87 + 113), getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(1268 / 211, ""), getName());

		IClient client = getClient();
		
		String streamName = getName();
		// A null name is treated as empty only for the length test that decides whether the name
		// is added to the uri.
		if (streamName == null)
			streamName = "";
		
		//uri
		String uri = (client == null ? "" : client.getUri())+(streamName.length() > 0 ? ""+getName() : "");
        WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(101 + 102, ""), uri);
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(43 * 49, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(31 * 27, ""), queryStr);
			uri += ""+queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", -56 - -35));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 21 * 15));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-8 - -33, ""), uri);
		
		// For play streams the player adds its own values after the stream's.
		if (isPlay() && player != null)
			player.updateLoggingValues();
	}
	
	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	/**
	 * Returns 0 unless this is a play stream with a player. size below follows the same rule.
	 */
	public double length()
	{
		double length = 0.0;
		if (isPlay && player != null)
			length = player.length();
		return length;
	}

	public long size()
	{
		long size = 0;
		if (isPlay && player != null)
			size = player.size();
		return size;
	}

	/**
	 * Deletes the file mapped for reading when it exists. Exceptions thrown by delete are logged
	 * and swallowed.
	 */
	public void clear()
	{
		File file = getStreamFileForRead();
		if (file == null || !file.exists())
			return;
	
		try
		{
			file.delete();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 57 * 43)+e.toString());
		}
	}
	
	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}
	
	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}
	
	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent() 
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent) 
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}
	
	/**
	 * Returns four flags: read, write, audio sample and video sample, in that order. An access
	 * string equal to the literal tested first grants that right for every stream. Otherwise the
	 * string is split, entries are trimmed, blank entries are skipped, and the flag is true if
	 * streamName starts with any entry. Needs a client with non-null access strings.
	 */
	public boolean[] getAccess(IClient client, String streamName)
	{
		boolean[] accessFlags = new boolean[4];

		String readAccess = client.getStreamReadAccess();
		String writeAccess = client.getStreamWriteAccess();
		String audioSampleAccess = client.getStreamAudioSampleAccess();
		String videoSampleAccess = client.getStreamVideoSampleAccess();

		if (readAccess.equals(""))
			accessFlags[0] = true;
		else
		if (!readAccess.equals(""))
		{
			accessFlags[0] = false;
			// This is a prefix match. With entries "live" and "vod", the name "live/cam1" passes,
			// "livestream" also passes, and "archive/a" fails.
			String[] streamsArray = readAccess.split(Base64.lastIndexOf(30 + 45, ""));
			for(int i=0; i<streamsArray.length; i++)
			{
				String streamPermission = streamsArray[i].trim();
				if (streamPermission.length()>0)
				{
					if (streamName.startsWith(streamPermission))
					{
						accessFlags[0] = true;
						break;
					}
				}
			}
		}
		else
			accessFlags[0] = false;

		if (writeAccess.equals(""))
			accessFlags[1] = true;
		else
		if (!writeAccess.equals(""))
		{
			accessFlags[1] = false;
			// Write access follows the same split, trim and prefix rule as read access.
			String[] streamsArray = writeAccess.split(JSON.endsWith("", -13 - 8));
			for(int i=0; i<streamsArray.length; i++)
			{
				String streamPermission = streamsArray[i].trim();
				if (streamPermission.length()>0)
				{
					if (streamName.startsWith(streamPermission))
					{
						accessFlags[1] = true;
						break;
					}
				}
			}
		}
		else
			accessFlags[1] = false;

		if (audioSampleAccess.equals(""))
			accessFlags[2] = true;
		else
		if (!audioSampleAccess.equals(""))
		{
			accessFlags[2] = false;
			// Audio-sample access follows the same rule. Its flag is one of the two values sent by
			// createAccessStatusFunction.
			String[] streamsArray = audioSampleAccess.split(JSON.endsWith("", 41 * 19));
			for(int i=0; i<streamsArray.length; i++)
			{
				String streamPermission = streamsArray[i].trim();
				if (streamPermission.length()>0)
				{
					if (streamName.startsWith(streamPermission))
					{
						accessFlags[2] = true;
						break;
					}
				}
			}
		}
		else
			accessFlags[2] = false;

		if (videoSampleAccess.equals(""))
			accessFlags[3] = true;
		else
		if (!videoSampleAccess.equals(""))
		{
			accessFlags[3] = false;
			// Video-sample access follows the same rule. Its flag is the other value sent by
			// createAccessStatusFunction.
			String[] streamsArray = videoSampleAccess.split(Base64.lastIndexOf(50 - -59, ""));
			for(int i=0; i<streamsArray.length; i++)
			{
				String streamPermission = streamsArray[i].trim();
				if (streamPermission.length()>0)
				{
					if (streamName.startsWith(streamPermission))
					{
						accessFlags[3] = true;
						break;
					}
				}
			}
		}
		else
			accessFlags[3] = false;
		
		return accessFlags;
	}
	
	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}
	
	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}
	
	public int getHeaderSize()
	{
		return headerSize;
	}
	
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
	
	/**
	 * These codec-config hooks return null or do nothing here.
	 */
	public AMFPacket getAudioCodecConfigPacket(long tc)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long tc, AMFPacket audioCodecConfigPacket)
	{
	}
	
	public AMFPacket getVideoCodecConfigPacket(long tc)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long tc, AMFPacket videoCodecConfigPacket)
	{
	}
	
	public RTPStream getRTPStream()
	{
		return rtpStream;
	}
	
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}
	
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
	
	public void flush()
	{		
	}
		
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String entryName)
	{
		return null;
	}
	
	/**
	 * Returns the client id followed by src, or src alone without a client. It is unique only per
	 * client.
	 */
	public String getUniqueStreamIdStr()
	{
		if (client != null)
			return client.getClientId()+""+src;
		else
			return src+"";
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	/**
	 * Stores both names first, then forwards them to the player if there is one. A player attached
	 * later does not get this call.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		
		if (player != null)
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}
	
	/**
	 * The publish codec ids are not stored here: the getters return -1 and the setters do nothing.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}

	public void setPublishVideoCodecId(int publishVideoCodecId)
	{		
	}
	
	public int getPublishAudioCodecId()
	{
		return -1;
	}
	
	public void setPublishAudioCodecId(int publishAudioCodecId)
	{		
	}

	
	/**
	 * Returns true here for any argument values.
	 */
	public boolean isPublishStreamReady(boolean waitForVideo, boolean waitForAudio)
	{
		return true;
	}	
	
	/**
	 * Prefixes the stream name with the application instance's context string when an instance
	 * exists. It still needs parent.
	 */
	public String getContextStr()
	{
		String contextStr = getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			contextStr = appInstance.getContextStr() + ""+contextStr;
		return contextStr;
	}
	
	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}
	
	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}
	
	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}
	
	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}
	
	public String getDvrRecorder()
	{
		return dvrRecorder;
	}
	
	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Stores both names, then forwards them to dvrPlayer when it is set.
	 */
	public void initDvrRepeating(String DvrRecorder, String DvrRepeater)
	{
		this.dvrRecorder = DvrRecorder;
		this.dvrRepeater = DvrRepeater;
		
		if (dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(DvrRecorder, DvrRepeater);
	}
		
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String DvrRecoderList)
	{
		this.dvrRecorderList = DvrRecoderList;
	}
	
	/**
	 * Returns null when the map has not been created or has no entry. getLiveStreamDvr below
	 * performs the same lookup.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String entryName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvrRecorder = dvrMap.get(entryName);		
		}
		return dvrRecorder;
	}

	private final void initDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}
	
	/**
	 * Returns a new map copied under dvrLock, so callers can iterate or change it without
	 * affecting the registry. It is empty when nothing was ever stored.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> dvrMapCopy = new HashMap<String, ILiveStreamDvrRecorder>();
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvrMapCopy.putAll(dvrMap);
		}
		return dvrMapCopy;
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String entryName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvrRecorder = dvrMap.get(entryName);		
		}
		return dvrRecorder;
	}
	
	/**
	 * Returns the removed recorder, or null if there was none or the map has not been created.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String entryName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvrRecorder = dvrMap.remove(entryName);		
		}
		return dvrRecorder;
	}

	/**
	 * Creates the map on first use. A second put under the same entry name replaces the earlier
	 * recorder.
	 */
	public void putDvrRecorder(String entryName, ILiveStreamDvrRecorder dvrRecorder)
	{
		synchronized(dvrLock)
		{
			initDvrMap();
			dvrMap.put(entryName, dvrRecorder);
		}
	}
	
	private final void initTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}
	
	/**
	 * Returns a copy taken under transcoderLock, and an empty map when no transcoder was ever
	 * stored.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> transcoderMapCopy = new HashMap<String, ILiveStreamTranscoder>();
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoderMapCopy.putAll(transcoderMap);
		}
		return transcoderMapCopy;
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String entryName)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.get(entryName);		
		}
		return transcoder;
	}
	
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String entryName)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.remove(entryName);		
		}
		return transcoder;
	}

	/**
	 * Creates the map on first use. An existing transcoder under the same entry name is replaced.
	 */
	public void putLiveStreamTranscoder(String entryName, ILiveStreamTranscoder transcoder)
	{
		synchronized(transcoderLock)
		{
			initTranscoderMap();
			transcoderMap.put(entryName, transcoder);
		}
	}
	
	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}
	
	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}
	
	public long getTss()
	{
		return tss;
	}
	
	public void setTss(long tss)
	{
		this.tss = tss;
	}
	
	/**
	 * Declared last but set up with the other field initializers when the object is created,
	 * before any constructor body and before init. That makes it ready for the synchronized
	 * accessors. It guards sizes, byte counters, timecodes, name, play-range fields and mode
	 * flags.
	 */
	protected Object lock = new Object();
}
