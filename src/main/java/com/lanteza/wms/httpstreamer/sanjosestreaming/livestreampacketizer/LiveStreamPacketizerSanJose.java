/*
 * Builds a live stream in fragments from incoming media packets and serves the resulting chunks,
 * playlists and bootstrap (ABST) boxes. Packets go through internalHandlePacket to a packet
 * handler that is given this object as its chunk writer. The writer methods startChunk,
 * addToChunk, setMetaData, the codec setters and endChunk order audio and video by timecode, pass
 * blocks through an optional encryptor, and append them to the current chunk. Each finished chunk
 * is stored in a sorted map bounded by maxChunks, and the playlist text and both ABST boxes are
 * then rebuilt. Every event also lands in a sequenced repeater list, and the lock object guards
 * all of this state for reader threads.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Holds two pieces of per-stream state. The first is the rolling window of finished chunks with
 * the playlists and bootstrap data derived from it. The second is the repeater log: an ordered
 * list of holders whose sequence numbers rise by one per added entry.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	/**
	 * Stream mode constants, passed into startChunk as mode and stored on each chunk and repeater
	 * entry.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	/**
	 * Upper bound on stored chunks; trimChunks drops the lowest indexes past it.
	 */
	private int maxChunks = 10;
	/**
	 * isPlaylistReady reports true only once this many chunks are stored.
	 */
	private int playlistMinChunks = 1;
	/**
	 * Chunk-completion logging: a negative value turns it off, 0 logs every chunk, and N logs
	 * chunks 1 to N only.
	 */
	private int logChunkLimit = 10;
	
	/**
	 * Number of newest chunks listed in the start bootstrap; the full bootstrap lists one more.
	 */
	private int abstLookback = 4;
	/**
	 * Repeater entries whose chunk id is more than this many below the newest stored chunk index
	 * are dropped.
	 */
	private int repeaterWindow = 4;
	/**
	 * metaStride and jumpThreshold pick an older chunk for metadata and media time; with
	 * metaStride at its default of 1 that selection is skipped and the newest chunk is used.
	 */
	private int metaStride = 1;
	private int jumpThreshold = 2;
	
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	
	private int waitForCodecTime = 8000;
	
	private boolean verbose = false;
	private boolean debugAACTimecodes = false;
	
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	
	private String encKeyString = null;
	private String repeaterKeyString = null;
	
	private  boolean useInstanceName = true;
	
	private boolean logOverhead = false;

	private String title = null;
	
	private boolean cacheable = false;

	/**
	 * Guards chunks, repeaters, playlist, playlistFragment, the ABST data and its version; exposed
	 * through getLock.
	 */
	private Object lock = new Object();
	/**
	 * Keyed by chunk index, so firstKey is the oldest stored chunk and lastKey the newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented by every startChunk, so chunk indexes start at 1 and keep rising across stream
	 * resets.
	 */
	private int chunkCount = 0;
	private String playlist = "";
	private String playlistFragment = "";
	private ABSTData abstFull = new ABSTData();
	private ABSTData abstStart = new ABSTData();
	private boolean startsWithFull = true;
	private int abstBootstrapVersion = -1;
	private SanJoseEncInfo encInfo = null;
	private boolean encInitialized = false;
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	private long repeaterSequence = 0L;
	/**
	 * Ordered repeater log; getRepeaterItemsSanJose finds entries by subtracting the first entry's
	 * sequence, so the list stays in sequence order.
	 */
	private List<SanJoseRepeaterHolder> repeaters = new ArrayList<SanJoseRepeaterHolder>();
	private int streamMode = -1;
	private int sampleRateHint = -1;
	private int channelHint = -1;
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * Holder withheld from the chunk until the next one arrives, so the encryptor can be told
	 * whether a block is the last.
	 */
	private SanJoseTSHolder pendingHolder = null;
	private SanJoseEncryptor encryptor = null;
	/**
	 * Audio (type 8) and video (type 9) holders waiting in sortTS to be merged by timecode.
	 */
	private List<SanJoseTSHolder> audioQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoQueue = new ArrayList<SanJoseTSHolder>();
	private String streamName = null;
	
	/**
	 * Counter that both ABST boxes share as their bootstrap version; it increases on every
	 * rebuild.
	 */
	private int bootstrapSeq = 0;
	
	/**
	 * Peak repeater list size seen after a trim, reported by getDebugRepeaterItemsSize.
	 */
	private int maxRepeaterCount = 0;
	
	private int averageBitrate = 0;
	
	private String abstSessionId = "";

	
	@Override
	public void init(String streamName, String config, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		// Base initialization runs first so getProperties returns this packetizer's properties.
		super.init(streamName, config, appInstance, item);
		
		WMSProperties props = getProperties();		
		WMSProperties appProps = appInstance.getProperties();
		
		this.streamName = streamName;

		title = props.getPropertyStr(JSON.endsWith("", -39 - -3), title);
		if (title==null)
			title = streamName;
		
		// useInstanceName is read under four keys: two from the packetizer properties and then two
		// from the application properties, so an application setting overrides the packetizer one.
		useInstanceName = props.getPropertyBoolean(JSON.endsWith("", 104 + 19), useInstanceName);		
		useInstanceName = props.getPropertyBoolean(Base64.lastIndexOf(-65 - -58, ""), useInstanceName);
		useInstanceName = appProps.getPropertyBoolean(JSON.endsWith("", 37 * 55), useInstanceName);
		useInstanceName = appProps.getPropertyBoolean(Base64.lastIndexOf(17 + 59, ""), useInstanceName);
		
		startsWithFull = appProps.getPropertyBoolean(Base64.lastIndexOf(55 * 35, ""), startsWithFull);
		
		// Most settings are read under two keys, with the second read taking the first result as
		// its default. A value under the second key wins, and an absent key keeps the field
		// initializer.
		maxChunks = props.getPropertyInt(JSON.endsWith("", 1039 / 155), maxChunks);
		maxChunks = props.getPropertyInt(JSON.endsWith("", 240 / 44), maxChunks);
		
		playlistMinChunks = props.getPropertyInt(Base64.lastIndexOf(-57 - 53, ""), playlistMinChunks);
		playlistMinChunks = props.getPropertyInt(JSON.endsWith("", 32 - -49), playlistMinChunks);
		
		logChunkLimit = props.getPropertyInt(Base64.lastIndexOf(60 - 42, ""), logChunkLimit);
		logChunkLimit = props.getPropertyInt(JSON.endsWith("", 88 - 27), logChunkLimit);
		
		abstLookback = props.getPropertyInt(Base64.lastIndexOf(681 / 216, ""), abstLookback);
		abstLookback = props.getPropertyInt(Base64.lastIndexOf(32 - 26, ""), abstLookback);
		
		repeaterWindow = props.getPropertyInt(JSON.endsWith("", 41 + 72), repeaterWindow);
		repeaterWindow = props.getPropertyInt(Base64.lastIndexOf(25 * 53, ""), repeaterWindow);
		
		metaStride = props.getPropertyInt(Base64.lastIndexOf(12 + 26, ""), metaStride);
		
		jumpThreshold = props.getPropertyInt(JSON.endsWith("", 917 / 168), jumpThreshold);
		
		chunkDurationTarget = props.getPropertyInt(JSON.endsWith("", 1073 / 161), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(JSON.endsWith("", 1220 / 208), chunkDurationTarget);		
		
		chunkDurationTolerance = props.getPropertyInt(JSON.endsWith("", 60 - -48), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(JSON.endsWith("", 32 - -26), chunkDurationTolerance);
		
		waitForCodecTime = props.getPropertyInt(JSON.endsWith("", 219 / 57), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(JSON.endsWith("", 107 + 14), waitForCodecTime);

		maxSaveHolderSize = props.getPropertyInt(JSON.endsWith("", 50 + 22), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.lastIndexOf(51 * 15, ""), maxSaveHolderSize);
		
		maxChunkKeyCount = props.getPropertyInt(JSON.endsWith("", 7 - -21), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.lastIndexOf(21 * 19, ""), maxChunkKeyCount);
		
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.lastIndexOf(-48 - 46, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.lastIndexOf(19 * 17, ""), chunkBreakOnPTS);
		
		packetSortTime = props.getPropertyInt(Base64.lastIndexOf(402 / 60, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.lastIndexOf(88 - 48, ""), packetSortTime);
		
		verbose = props.getPropertyBoolean(Base64.lastIndexOf(57 * 5, ""), verbose);
		verbose = props.getPropertyBoolean(JSON.endsWith("", -39 - -49), verbose);
		
		debugAACTimecodes = props.getPropertyBoolean(JSON.endsWith("", 43 * 3), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(JSON.endsWith("", 47 * 13), debugAACTimecodes);
		
		logOverhead = props.getPropertyBoolean(Base64.lastIndexOf(52 - 42, ""), logOverhead);
		
		cacheable = props.getPropertyBoolean(Base64.lastIndexOf(43 - -11, ""), cacheable);
		cacheable = props.getPropertyBoolean(Base64.lastIndexOf(67 + 87, ""), cacheable);
		
		encKeyString = props.getPropertyStr(JSON.endsWith("", 1055 / 243), encKeyString);
		encKeyString = appProps.getPropertyStr(JSON.endsWith("", -55 - -10), encKeyString);
		
		repeaterKeyString = props.getPropertyStr(Base64.lastIndexOf(22 - 11, ""), repeaterKeyString);
		repeaterKeyString = appProps.getPropertyStr(JSON.endsWith("", 120 / 40), repeaterKeyString);
		
		boolean useSessionId = false;
		useSessionId = props.getPropertyBoolean(JSON.endsWith("", -18 - -38), useSessionId);
		useSessionId = appProps.getPropertyBoolean(Base64.lastIndexOf(410 / 75, ""), useSessionId);
		useSessionId = props.getPropertyBoolean(Base64.lastIndexOf(3 + 93, ""), useSessionId);
		useSessionId = appProps.getPropertyBoolean(Base64.lastIndexOf(37 * 61, ""), useSessionId);
		// When session ids are enabled, a fixed prefix plus an 8-character random string tags the
		// playlist and bootstrap entries; otherwise abstSessionId stays empty.
		if (useSessionId)
			abstSessionId = JSON.endsWith("", 25 - 4)+HTTPStreamerUtils.getRandomString(8);
				
		// The handler must get its settings after all properties are read; internalResetStream
		// repeats this for a fresh handler.
		applyHandlerConfig();
		
		String logContextStr = getContextStr();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", 171 / 37)+logContextStr+Base64.lastIndexOf(824 / 233, "")+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(126 - 26, "")+logContextStr+Base64.lastIndexOf(39 * 57, "")+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(974 / 151, "")+logContextStr+JSON.endsWith("", -55 - 18)+abstLookback);

		if (verbose)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", 77 + 93)+logContextStr+JSON.endsWith("", 60 + 89));
		
		
		// A configured key prefix makes the key come from the HTTP streamer context. Otherwise
		// LiveStreamPacketizerSanJoseUtils supplies the encryption info, which may be null.
		if (encKeyString != null)
		{
			byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKeyBytes != null)
			{
				// Module listeners are told about the new key before the key URL is built from the
				// prefix, application name, instance name and stream name.
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKeyBytes);
				String rootKeyPrefix = encKeyString;
				if (!rootKeyPrefix.endsWith(""))
					rootKeyPrefix += "";
				String encKeyURL = rootKeyPrefix 
						+ appInstance.getApplication().getName() + ""
						+ appInstance.getName() + ""
						+ streamName + JSON.endsWith("", 107 + 20);
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, encKeyURL);
				encInfo.setInternal(true);
			}
		} else
		{
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		}
		
		// A repeater key is derived from the encryption key only when both the encryption info and
		// repeaterKeyString exist, and it is stored only if derivation returns bytes.
		if (encInfo != null)
		{
			byte[] encRepeaterBytes = null;
			if (repeaterKeyString != null)
				encRepeaterBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyString);
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}

	/**
	 * Copies the current settings into packetHandler and registers this object as its chunk
	 * writer.
	 */
	private final void applyHandlerConfig()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);	
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}
		
	/**
	 * The encryption getters return null when no encryption info was set up in init.
	 */
	public byte[] getEncryptionKeyBytes()
	{
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}
	
	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * A new handler replaces the old one so that no packet-handling state survives the reset; it
	 * must be configured again before use.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(745 / 229, "")+stream.getContextStr()+"");
		
		packetHandler = new SanJosePacketHandler();		
		applyHandlerConfig();
		
		resetStream();
	}
	
	/**
	 * Drops the chunk in progress, queued and pending holders, the encryptor and all stored
	 * chunks, then rebuilds the ABST boxes. The repeater list is kept.
	 */
	public void resetStream()
	{
		currentChunk = null;		
		pendingHolder = null;
		audioQueue.clear();
		videoQueue.clear();
		
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
		
		synchronized(lock)
		{
			chunks.clear();
			// With the map now empty, refreshAbst changes nothing, so the previous playlist and
			// bootstrap data stay published.
			refreshAbst();
		}
		
		// A reset marker is appended to the repeater log unless the last entry already has the
		// same type, so back-to-back resets add only one marker.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		
		synchronized(lock)
		{
			boolean doAdd = true;
			int count = repeaters.size();
			if (count > 0)
			{
				SanJoseRepeaterHolder lastHolder = repeaters.get(count-1);
				if (lastHolder.getRepeaterType() == repeaterHolder.getRepeaterType())
					doAdd = false;
			}
			if (doAdd)
			{
				repeaterSequence++;
				repeaters.add(repeaterHolder);
			}			
		}
	}
		
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		
		packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Converts the metadata packets to one RTMP block and wraps it as a holder covering the whole
	 * block; if no block results, nothing is recorded.
	 */
	public void setMetaData(SanJosePacketHolder holderPackets)
	{
		byte[] rtmpBlock = SanJoseUtilities.holderToRTMPBlock(holderPackets);
		if (rtmpBlock != null)
			setMetaData(new SanJoseTSHolder(holderPackets.getType(), holderPackets.getCodec(), rtmpBlock, 0, rtmpBlock.length, holderPackets.getTimecode()));
	}
	
	/**
	 * Attaches the metadata to the chunk in progress, if any, and always logs it as a type 7
	 * repeater entry, so the log gets it even between chunks.
	 */
	public void setMetaData(SanJoseTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
			currentChunk.setMetaDataHolder(tsHolder);
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, tsHolder);
		repeaterHolder.setRepeaterType(7);
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaters.add(repeaterHolder);
		}
	}
	
	/**
	 * Same pattern as setMetaData: the chunk in progress gets the audio codec info, and the log
	 * gets a type 6 entry.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfoAudio);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(6);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaters.add(repeaterHolder);
		}
	}
	
	/**
	 * Video codec info goes to the chunk in progress and to the log as a type 5 entry.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfoVideo);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(5);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaters.add(repeaterHolder);
		}
	}
		
	/**
	 * Prints each repeater type, collapsing consecutive runs of the same type into one line.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(Base64.lastIndexOf(43 * 53, ""));
		
		int lastRepeaterType = -1;
		for(SanJoseRepeaterHolder repeater : repeaters)
		{
			if (repeater.getRepeaterType() == lastRepeaterType)
				continue;
				
			lastRepeaterType = repeater.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastRepeaterType));
		}
	}
	
	/**
	 * The stored rate and channel hints decide whether sortTS interleaves audio and video. A value
	 * of -1 in either makes holders pass straight through.
	 */
	public void startChunk(int mode, int sampleRate, int channels, long timecode)
	{
		chunkCount++;
		streamMode = mode;
		sampleRateHint = sampleRate;
		channelHint = channels;
		
		String encUrl = "";
		byte[] encRepeaterBytes = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
		}
		
		startChunkTS(chunkCount, false, mode, sampleRate, channels, timecode, encUrl, encRepeaterBytes);

		// add an 8-byte data packet carrying a 4-byte tag at offset 4
		byte e1data[] = new byte[8];
		byte tagBytes[] = Base64.lastIndexOf(31 * 57, "").getBytes();
		System.arraycopy(tagBytes, 0, e1data, 4, 4);
		sortTS(new SanJoseTSHolder(18, -1, e1data, 0, e1data.length, timecode), false);		
	}
	
	/**
	 * The flush must run first so every queued and pending holder is in the chunk before its size
	 * is written into the first block.
	 */
	public void endChunk(long timecode)
	{
		sortTS(null, true);
		
		if (currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			// The first block is the 8-byte header block from startChunk; its first 4 bytes get
			// the chunk size from getSize.
			BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}
		
		endChunkTS(timecode);
	
		if (encryptor != null)
			encryptor.close();
		encryptor = null;		
	}
	
	/**
	 * Merges audio and video by timecode, taking the smaller head each step and audio on ties
	 * (video 100 against audio 100 sends audio first). Without flush, draining stops once either
	 * queue is empty, so a later packet of the other type can still be placed correctly. With
	 * flush, both queues are emptied.
	 */
	public void sortTS(SanJoseTSHolder tsHolder, boolean flush)
	{
		if (sampleRateHint == -1 || channelHint == -1)
		{
			if (tsHolder != null)
				encryptTS(tsHolder);
		} else
		{	
			if (tsHolder != null)
			{
				switch(tsHolder.getType())
				{
					case 8:
						audioQueue.add(tsHolder);
						break;
					case 9:
						videoQueue.add(tsHolder);
						break;
					default:
						encryptTS(tsHolder);		
				}				
			}
	
			boolean flushing = true;		
			if (flush)
			{
				if (audioQueue.size() <= 0 && videoQueue.size() <= 0)
					flushing = false;
			} else
			{
				if (audioQueue.size() <= 0 || videoQueue.size() <= 0)
					flushing = false;				
			}
			
			while(flushing)
			{
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = audioTimecode;
				
				if (audioQueue.size() > 0)
					audioTimecode = audioQueue.get(0).getTimecode();
				
				if (videoQueue.size() > 0)
					videoTimecode = videoQueue.get(0).getTimecode();
				
				if (videoTimecode < audioTimecode)
				{
					encryptTS(videoQueue.remove(0));
				} else			
				{
					encryptTS(audioQueue.remove(0));
				}
				
	
				if (flush)
				{
					if (audioQueue.size() <= 0 && videoQueue.size() <= 0)
						flushing = false;
				} else
				{
					if (audioQueue.size() <= 0 || videoQueue.size() <= 0)
						flushing = false;				
				}
			}
		}
		
		// encryptTS(null) pushes out the last pending holder and marks it as the final block for
		// the encryptor.
		if (flush)
			encryptTS(null);
	}
	
	/**
	 * Works one holder behind: the previous holder is encrypted (if an encryptor exists) and added
	 * to the chunk, then the new one is held. Passing null flags the held block as final. If
	 * encryptChunk returns null, that block is dropped.
	 */
	public void encryptTS(SanJoseTSHolder tsHolder)
	{
		if (pendingHolder != null)
		{
			if (encryptor != null)
			{
				byte[] slipBlock = pendingHolder.getBlock();
				int offset = pendingHolder.getOffset();
				int len = pendingHolder.getLen();
				byte[] encBuffer = encryptor.encryptChunk(slipBlock, offset, len, tsHolder == null);
				
				if (encBuffer != null)
				{
					pendingHolder.setBlock(encBuffer);
					pendingHolder.setOffset(0);
					pendingHolder.setLen(encBuffer.length);
				}
				else
					pendingHolder = null;
			}
			
			if (pendingHolder != null)
				addToChunkTS(pendingHolder);
			pendingHolder = null;
		}
		
		pendingHolder = tsHolder;
	}
	
	/**
	 * Audio and video codec configuration packets are not written into chunks. Every other packet
	 * is converted to an RTMP block, keeping its payload length for the overhead figures, and sent
	 * through sortTS. Video also carries its key-frame flag.
	 */
	public void addToChunk(SanJosePacketHolder packetHolder)
	{
		byte[] rtmpBlock = null;
		
		if (packetHolder.getType() == 8)
		{
			if (!packetHolder.isCodecConfig())
			{
				rtmpBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (rtmpBlock != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), rtmpBlock, 0, rtmpBlock.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					sortTS(tsHolder, false);
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (!packetHolder.isCodecConfig())
			{
				rtmpBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (rtmpBlock != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), rtmpBlock, 0, rtmpBlock.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					if (packetHolder.getType() == 9)
						tsHolder.setKey(packetHolder.isKey());

					sortTS(tsHolder, false);
				}
			}
		}
		else
		{
			rtmpBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (rtmpBlock != null)
			{
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), rtmpBlock, 0, rtmpBlock.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				sortTS(tsHolder, false);
			}
		}
	}
	
	/**
	 * The repeater-key branch only runs when writeHeader is true and the encryption setup has not
	 * run yet. startChunk always passes false.
	 */
	public void startChunkTS(int chunkIndex, boolean writeHeader, int mode, int sampleRate, int channels, long timecode, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());

		if (writeHeader && !encInitialized)
		{				
			if (encRepeaterBytes != null && repeaterKeyString != null && encInfo != null)
			{
				byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyString);
				if (encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}

			encInitialized = true;
		}

		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);

		currentChunk.setStartTimecode(timecode);		
		
		currentChunk.setCacheable(cacheable);
		
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentChunk.setStreamMode(mode);
		
		// A chunk-start entry carries everything needed to rebuild the chunk header: index, mode,
		// rate, channels, key URL, timecode and repeater key bytes.
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, mode, sampleRate, channels, encUrl, timecode, encRepeaterBytes);		
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaters.add(repeaterHolder);
		}
	}
	
	/**
	 * Logs a chunk-end entry, sets the duration as end minus start timecode (30000 - 20000 gives
	 * 10000), then stores the chunk, trims, and rebuilds the playlist and ABST under the lock. A
	 * failure in one step is logged and the later steps still run.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());
		
		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder repeaterHolderEC = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
				repeaterSequence++;
				
				synchronized(lock)
				{
					repeaters.add(repeaterHolderEC);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(11 * 11, "")+getContextStr()+JSON.endsWith("", 44 - 54)+e.toString());
			}
		}

		long duration = 0L;
		
		if (currentChunk != null)
		{
			try
			{
				duration = timecode-currentChunk.getStartTimecode();
				currentChunk.setDuration(duration);
							
				if (logChunkLimit >= 0)
				{
					if (logChunkLimit == 0 || currentChunk.getChunkIndex() <= logChunkLimit)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(57 * 27, "")+getContextStr()+Base64.lastIndexOf(55 * 29, "")+currentChunk.getChunkIndex()+JSON.endsWith("", 1065 / 210)+currentChunk.getAudioCount()+""+currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+JSON.endsWith("", 23 * 49)+duration);
				}
				
				if (logOverhead)
				{
					long size = 0;
					long bytesWritten = currentChunk.getDataSize();
	
					for(LiveStreamingSanJoseBlock block : currentChunk.getBlockList())
						size += block.getLen();
	
					// The overhead percentage uses two decimals: block total 1,050,000 against
					// payload 1,000,000 gives 50,000*10000/1,000,000 = 500, then 5.0. A zero
					// payload throws, which the catch below logs.
					double overhead = (size-bytesWritten)*10000L / bytesWritten / 100.0;					
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(123 + 111, "")+getContextStr()+Base64.lastIndexOf(9 * 61, "")+currentChunk.getChunkIndex()+JSON.endsWith("", -53 - 57)+size+""+bytesWritten+JSON.endsWith("", 45 * 47)+overhead+"");				
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", -2 - -45)+getContextStr()+JSON.endsWith("", 1369 / 198)+e.toString());				
			}
		}

		try
		{
			// If no chunk is in progress, trimming uses the last counted index.
			int chunkIndex = chunkCount;
			
			synchronized(lock)
			{
				if (currentChunk != null)
				{
					chunks.put(currentChunk.getChunkIndex(), currentChunk);
					chunkIndex = currentChunk.getChunkIndex();
				}
	
				trimChunks(chunkIndex);
	
				refreshAbst();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(45 * 5, "")+getContextStr()+JSON.endsWith("", 7 - -33)+e.toString());
		}
		
		currentChunk = null;
	}
	
	/**
	 * Every holder goes into the repeater log, with chunk id 0 when no chunk is open. Only an open
	 * chunk gets the block bytes, the per-type counters and the payload length.
	 */
	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk == null ? 0 : currentChunk.getChunkIndex(), tsHolder);
		repeaterSequence++;
		
		synchronized(lock)
		{
			repeaters.add(repeaterHolder);
		}

		if (currentChunk != null)
		{
			byte[] data = tsHolder.getBlock();
			
			switch(tsHolder.getType())
			{
				case 8:
					currentChunk.incAudioCount();
					break;
				case 9:
					currentChunk.incVideoCount();
					if (tsHolder.isKey())
						currentChunk.incVideoKeyCount();
					break;
				default:
					break;
			}
			
			currentChunk.addBlock(data, tsHolder.getOffset(), tsHolder.getLen());
		
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	
	/**
	 * Returns -1 when the repeater log is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long seq = -1;
		
		synchronized(lock)
		{
			int count = repeaters.size();
			
			if (count > 0)
			{
				SanJoseRepeaterHolder lastHolder = repeaters.get(count-1);
				seq = lastHolder.getSequence();
			}
		}
		
		return seq;
	}
	
	/**
	 * A negative fromSequence copies the whole log. Otherwise copying starts at the offset from
	 * the first entry's sequence: with first sequence 100, fromSequence 105 starts at index 5. A
	 * sequence older than the first entry copies nothing, and one past the end also copies
	 * nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterHolders, long fromSequence)
	{
		synchronized(lock)
		{
			if (fromSequence < 0)
				repeaterHolders.addAll(repeaters);
			else
			{
				int startIndex = -1;
				int count = repeaters.size();
				
				if (count > 0)
				{
					SanJoseRepeaterHolder firstHolder = repeaters.get(0);
					startIndex = (int)(fromSequence - firstHolder.getSequence());
					if (startIndex >= 0)
					{
						for(int i=startIndex; i<count; i++)
							repeaterHolders.add(repeaters.get(i));
					}
				}
			}
		}
	}

	/**
	 * Caller holds the lock. Repeater entries are dropped from the front only while their chunk id
	 * is below chunkIndex - repeaterWindow. With index 20 and window 4, ids up to 15 go and 16
	 * stays. Entries with chunk id 0 therefore leave once index 5 is reached.
	 */
	private final void trimChunks(int chunkIndex)
	{
		// remove old chunks
		while(chunks.size() > maxChunks)
		{
			Integer key = chunks.firstKey();
			chunks.remove(key);
		}

		// remove old repeater info
		int count = repeaters.size();
		while(count > 0 && repeaters.get(0).getChunkId() < chunkIndex - repeaterWindow)
		{
			repeaters.remove(0);
			count--;
		}

		if (repeaters.size() > maxRepeaterCount)
			maxRepeaterCount = repeaters.size();
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			// A negative index means the filename did not parse as a chunk name; null is then
			// returned.
			int chunkID = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			
			if (chunkID >= 0)
			{
				synchronized(lock)
				{
					chunk = chunks.get(new Integer(chunkID));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(-65 + 118, "")+e.toString());
		}
		
		return chunk;
	}
	
	/**
	 * With no chunks, firstKey throws, and the logged exception leaves the range as {0, 0}.
	 */
	public long[] getChunkRange()
	{
		long[] range = new long[2];
		
		try
		{
			synchronized(lock)
			{
				range[0] = chunks.firstKey().longValue();			
				range[1] = chunks.lastKey().longValue();			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", -1 - -46)+e.toString());
		}
		
		return range;
	}
	
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					// The long index is cast to int to match the map keys.
					chunk = chunks.get(new Integer((int)chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(183 / 35, "")+e.toString());
		}
		
		return chunk;
		
	}
	
	public boolean isPlaylistReady()
	{
		boolean isReady = false;
		
		synchronized(lock)
		{
			if (chunks.size() >= playlistMinChunks)
				isReady = true;
		}
		
		return isReady;
	}
	
	public String getPlaylistStr()
	{
		synchronized(lock)
		{
			return playlist;
		}
	}

	public String getPlaylistFragmentStr()
	{
		synchronized(lock)
		{
			return playlistFragment;
		}
	}
	
	public byte[] getABSTFullData()
	{
		synchronized(lock)
		{
			return abstFull.data;
		}
	}
	
	/**
	 * When startsWithFull is set, new clients get the full box, which has one more lookback
	 * fragment.
	 */
	public byte[] getABSTStartData()
	{
		synchronized(lock)
		{
			if (startsWithFull)
				return abstFull.data;

			return abstStart.data;
		}
	}
	
	public int getABSTBoostrapVersion()
	{
		synchronized(lock)
		{
			return abstBootstrapVersion;
		}
	}
	
	public Object getLock()
	{
		return lock;
	}

	public String getTitleStr()
	{
		return title;
	}
	
	public void setTitleStr(String title)
	{
		this.title = title;
	}
	
	
	/**
	 * Caller holds the lock. averageBitrate is fixed once, from the first chunk that has both size
	 * and duration: 1,250,000 bytes over 10000 gives 1,250,000*8*1000/10000 = 1,000,000. Both ABST
	 * boxes share the incremented version number.
	 */
	private final void refreshAbst()
	{
		try
		{		
			if (chunks.size() > 0)
			{
				if (averageBitrate <=0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());
					
					long cSize = firstChunk.getDataSize();
					long duration = firstChunk.getDuration();
					
					if (cSize > 0 && duration > 0)
						averageBitrate = (int)(cSize * 8 * 1000 / duration);
				}
				
				buildPlaylist();
				
				bootstrapSeq++;
				abstBootstrapVersion = bootstrapSeq;
				abstFull = buildABST(true, bootstrapSeq);
				abstStart = buildABST(false, bootstrapSeq);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(61 * 35, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the string unchanged.
	 */
	public static String xmlCleanStr(String str)
	{
		return str;
	}
		
	/**
	 * Builds a multi-bitrate manifest. First it finds the widest video across all packetizers,
	 * reading each one's newest chunk under that packetizer's own lock. Then it appends each
	 * level's playlist fragment with the placeholders replaced by that level's bitrate and kbps.
	 * Levels are matched to bitrates by position, and kbps is bitrate/1024 with a minimum of 1
	 * (800,000 gives 781). An exception is logged and whatever was appended so far is returned.
	 */
	public static String getMultibitratePlaylistF4M(String title, IHTTPStreamerSanJoseIndex streamFileIndex, List<String> levelStrList, Map<String,LiveStreamPacketizerSanJose> packetizerMap)
	{
		StringBuffer sb = new StringBuffer();
		
		try
		{
			int videoWidth = 0;
			int videoHeight = 0;			
	
			List<Long> levelInfoList = streamFileIndex.getBitrates();			
			for(String key : packetizerMap.keySet())
			{
				LiveStreamPacketizerSanJose packetizer = packetizerMap.get(key);
				
				MediaCodecInfoVideo mediaCodecInfoVideo;
				synchronized(packetizer.getLock())
				{					
					SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = packetizer.chunks;
					Integer lastKey = chunkMap.lastKey();
					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(lastKey);
					if (chunk == null)
						continue;
					
					mediaCodecInfoVideo = chunk.getCodecInfoVideo();
					if (mediaCodecInfoVideo == null)
						continue;
				}
				
				int vWidth = mediaCodecInfoVideo.getDisplayWidth();
				int vHeight = mediaCodecInfoVideo.getDisplayHeight();
				
				if (vWidth > videoWidth)
				{
					videoWidth = vWidth;
					videoHeight = vHeight;
				}
			}
			
			sb.append(JSON.endsWith("", 632 / 146));
			sb.append(Base64.lastIndexOf(-44 - 16, ""));
			if (title != null)
				sb.append(JSON.endsWith("", 720 / 207)+xmlCleanStr(title)+Base64.lastIndexOf(45 - -51, "")+"\n");
			
			if (videoWidth > 0 && videoHeight > 0)
			{
				sb.append(Base64.lastIndexOf(55 + 113, "")+videoWidth+Base64.lastIndexOf(3 * 43, "")+"\n");
				sb.append(Base64.lastIndexOf(49 * 25, "")+videoHeight+Base64.lastIndexOf(47 * 11, "")+"\n");				
			}
			
			sb.append(Base64.lastIndexOf(1053 / 187, ""));
			sb.append(Base64.lastIndexOf(83 - 32, ""));
			sb.append(Base64.lastIndexOf(85 + 74, ""));
		
			int levelIndex = 0;			
			for(String key : levelStrList)
			{
				LiveStreamPacketizerSanJose packetizer = packetizerMap.get(key);
				
				long bitrate = levelInfoList.get(levelIndex);
				long kbps = bitrate/1024L;
				if (kbps <= 0)
					kbps = 1L;
				
				String bitrateStr = ""+bitrate;
				String kbpsStr = ""+kbps;
				
				String bootstrapUrl = packetizer.getPlaylistFragmentStr();
				bootstrapUrl = bootstrapUrl.replace(Base64.lastIndexOf(-3 - -30, ""), bitrateStr);
				bootstrapUrl = bootstrapUrl.replace(JSON.endsWith("", -14 - 57), kbpsStr);
				bootstrapUrl = bootstrapUrl.replace(Base64.lastIndexOf(334 / 81, ""), bitrateStr);
				
				sb.append(bootstrapUrl);
				
				levelIndex++;
			}			
			sb.append(JSON.endsWith("", 7 * 25));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(680 / 170, "")+e.toString());
			e.printStackTrace();			
		}

		return sb.toString();
	}
	
	/**
	 * Caller holds the lock. Builds the full playlist and the per-level fragment from the chosen
	 * chunk's metadata and the newest chunk's video size. Both are published under the lock even
	 * if building failed partway.
	 */
	private final void buildPlaylist()
	{
		StringBuffer m3u8List = new StringBuffer();
		StringBuffer abstF4MList = new StringBuffer();
		
		try
		{
			int mediaWidth = 0;
			int mediaHeight = 0;
			
			byte[] metadata = null;
			int metaDataOffset = 0;
			int metaDataLen = 0;
			
			SanJoseTSHolder metaDataTSHolder = getMetaDataChunk();
			if (metaDataTSHolder != null)
			{
				// payload without the 11-byte header and the 4-byte trailer
				metadata = metaDataTSHolder.getBlock();
				// Skips 11 header bytes and drops 4 trailing bytes, so a 115-byte block yields a
				// 100-byte payload.
				metaDataOffset = metaDataTSHolder.getOffset() + 11;			
				metaDataLen = metaDataTSHolder.getLen() - 15;
				int metaPrefix = 0;
				if (metadata[metaDataOffset+metaPrefix] == 0)
					metaPrefix = 1;
			}
				
			LiveStreamPacketizerSanJoseChunk lastChunk = chunks.get(chunks.lastKey());
			if (lastChunk != null)
			{
				MediaCodecInfoVideo mediaCodecInfoVideo = lastChunk.getCodecInfoVideo();
				if (mediaCodecInfoVideo != null)
				{
					mediaWidth = mediaCodecInfoVideo.getDisplayWidth();
					mediaHeight = mediaCodecInfoVideo.getDisplayHeight();
				}
			}
			
			String metaDataBase64 = null;
			
			if (metadata != null)
				metaDataBase64 = Base64.encodeBytes(metadata, metaDataOffset, metaDataLen, 8);
			
			String prefix = JSON.endsWith("", 39 * 63);			
			
			m3u8List.append(JSON.endsWith("", -64 - -37));
			m3u8List.append(JSON.endsWith("", 596 / 88));
			if (streamName != null)
				m3u8List.append(Base64.lastIndexOf(-56 + 105, "")+xmlCleanStr(streamName)+JSON.endsWith("", 24 - -13)+"\n");
			if (mediaWidth > 0 && mediaHeight > 0)
			{
				m3u8List.append(JSON.endsWith("", 59 * 55)+mediaWidth+Base64.lastIndexOf(21 - -46, "")+"\n");
				m3u8List.append(JSON.endsWith("", 58 + 26)+mediaHeight+Base64.lastIndexOf(27 * 35, "")+"\n");				
			}
			m3u8List.append(JSON.endsWith("", 11 * 21));
			m3u8List.append(Base64.lastIndexOf(29 * 61, ""));
			m3u8List.append(JSON.endsWith("", 299 / 58));
			
			// Until a bitrate has been measured, 125000 is written into the playlist.
			int bitrate = 125000;
			if (averageBitrate > 0)
				bitrate = averageBitrate;
			
			String resolutionStr = "";
			if (mediaWidth > 0 && mediaHeight > 0)
				resolutionStr = Base64.lastIndexOf(-25 - -30, "")+mediaWidth+Base64.lastIndexOf(63 * 33, "")+mediaHeight+Base64.lastIndexOf(582 / 147, "");
			
			String bitrateKBStr = "";
			if (averageBitrate > 0)
				bitrateKBStr = JSON.endsWith("", 20 - 52)+averageBitrate/1024+Base64.lastIndexOf(57 - 41, "");
			
			m3u8List.append(JSON.endsWith("", 767 / 142)+resolutionStr+bitrateKBStr+Base64.lastIndexOf(-18 - -41, "")
					+JSON.endsWith("", -55 - -27).replace("", abstSessionId).replace(JSON.endsWith("", 39 * 19), bitrate+"")
					+Base64.lastIndexOf(27 * 9, "")+"\n");
			
			if (metaDataBase64 != null)
				m3u8List.append(Base64.lastIndexOf(102 - 19, "")+metaDataBase64+JSON.endsWith("", 21 * 33)+"\n");
			
			m3u8List.append(Base64.lastIndexOf(37 - 61, ""));
			m3u8List.append(Base64.lastIndexOf(497 / 90, "")+prefix+JSON.endsWith("", 6 - 14)
					+JSON.endsWith("", 125 + 120).replace("", bitrate+"")+Base64.lastIndexOf(-36 - 30, "")+"\n");
			m3u8List.append(JSON.endsWith("", -11 - 24));
			
			abstF4MList.append(Base64.lastIndexOf(501 / 158, "")+prefix+JSON.endsWith("", -12 - 7)
					+JSON.endsWith("", 17 * 3).replace("", "")+JSON.endsWith("", 66 - 55)+"\n");
			StringBuilder mediaLine = new StringBuilder()
					.append(JSON.endsWith("", 737 / 165)).append(resolutionStr).append(Base64.lastIndexOf(21 + 28, ""))
					.append(JSON.endsWith("", 602 / 97)).append(JSON.endsWith("", 47 + 123));
			String sessionStr = JSON.endsWith("", 51 * 27).replace("", abstSessionId);
			String replaceKey = Base64.lastIndexOf(41 * 17, "");
			abstF4MList.append(mediaLine.append(sessionStr.replace(replaceKey, replaceKey)).append(Base64.lastIndexOf(1496 / 218, "")).append("\n").toString());
			if (metaDataBase64 != null)
				abstF4MList.append(Base64.lastIndexOf(33 + 74, "")+metaDataBase64+JSON.endsWith("", 43 - 52)+"\n");
			abstF4MList.append(Base64.lastIndexOf(-39 - -40, ""));
			
		} catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(15 - 45, "")+e.toString());
			e.printStackTrace();
		}
		
		synchronized(lock)
		{
			playlist = m3u8List.toString();
			playlistFragment = abstF4MList.toString();
		}
	}

	/**
	 * Writes the bootstrap box into a buffer sized from its fixed fields plus 16 bytes per
	 * fragment (4 index, 8 timestamp, 4 duration). With 10 chunks and lookback 4, the full box
	 * lists chunk positions 5 to 9 and the start box 6 to 9. Returns null if there are no chunks.
	 */
	private final ABSTData buildABST(boolean addLookback, int bootstrapVersion)
	{
		SanJoseRandomAccessBuffer rbs = null;
		
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
		
		try
		{
			int chunkCount = chunks.size();
			if (chunkCount > 0)
			{
				int segmentRunEntryCount = 1;
				String movieIdentifier = title;
				String qualityEntry = JSON.endsWith("", 43 + 1);
				String drmData = "";
				String metaData = "";
				String segmentQualityModifier = "";
				String fragmentQualityModifier = "";
				
				int rangeStart = 0;
				if (addLookback)
				{
					rangeStart = chunkCount-(abstLookback+1);
				} else
				{
					rangeStart = chunkCount-abstLookback;
				}

				if (rangeStart < 0)
					rangeStart = 0;
				
				SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkRange = chunks;							
				LiveStreamPacketizerSanJoseChunk firstChunk = chunkRange.get(chunkRange.firstKey());
				
				int rangeEnd = chunkCount;
				int chunkIndex = firstChunk.getChunkIndex();
				int fragmentCount = rangeEnd-rangeStart;
				
				// initial buffer capacity
				int abstLen = 0;
				abstLen += 8;
				abstLen += 4;
				abstLen += 4;
				abstLen += 1;
				abstLen += 4;
				abstLen += 8;
				abstLen += 8;
				abstLen += SanJoseUtilities.getABSTStringLength(movieIdentifier);
				abstLen += 1;
				abstLen += 1;
				abstLen += 1;
				abstLen += SanJoseUtilities.getABSTStringLength(qualityEntry) + SanJoseUtilities.getABSTStringLength(drmData)
						+ SanJoseUtilities.getABSTStringLength(metaData);
				abstLen += 1;
				abstLen += 8;
				abstLen += 4;
				abstLen += 1;
				abstLen += SanJoseUtilities.getABSTStringLength(segmentQualityModifier);
				abstLen += 4;
				abstLen += (segmentRunEntryCount << 3);
				abstLen += 1;
				abstLen += 8;
				abstLen += 4;
				abstLen += 4;
				abstLen += 1;
				abstLen += SanJoseUtilities.getABSTStringLength(fragmentQualityModifier);
				abstLen += 4;
				
				rbs = new SanJoseRandomAccessBuffer(abstLen + (fragmentCount << 4));

				int boxFlags = 0;

				int profile = 0;		// 0 live 
				boolean isLive = true;
				boolean update = true;
				
				byte[] integerBuffer = new byte[4];
				byte[] longBuffer = new byte[8];

				// ABST atom
				
				long returnSize = rbs.getFilePointer();
				rbs.write(integerBuffer);
				rbs.write(JSON.endsWith("", -61 - -50).getBytes());
				BufferUtils.longToByteArray(1, integerBuffer, 0, 1);		// version
				rbs.write(integerBuffer, 0, 1);
	
				BufferUtils.longToByteArray((long)boxFlags, integerBuffer, 0, 3);		// flags
				rbs.write(integerBuffer, 0, 3);
				
				BufferUtils.intToByteArray(bootstrapVersion, integerBuffer, 0, 4);
				rbs.write(integerBuffer);
				
				int updateVal = 0;
				if (isLive)
					updateVal+=32;
				if (update)
					updateVal+=1;
				int profileVal = profile << 6; 
				// Live adds 32 and update adds 1, and the profile is shifted left by 6; a live
				// profile 0 gives the byte 33.
				BufferUtils.intToByteArray(profileVal+updateVal, integerBuffer, 0, 1);		// profile | live | update
				rbs.write(integerBuffer, 0, 1);
				BufferUtils.longToByteArray(1000, longBuffer, 0, 4);				// time scale
				rbs.write(longBuffer, 0, 4);
				
				long currentMediaTime = 5000;
				LiveStreamPacketizerSanJoseChunk timeChunk = chunks.get(chunks.lastKey());
				// Same older-chunk choice as getMetaDataChunk. Oldest 10, newest 19, threshold 2
				// and stride 3 give an offset of 19-10-2 = 7, capped to 3, so chunk 17 supplies
				// the media time.
				if (metaStride > 1 && jumpThreshold > 0)
				{
					LiveStreamPacketizerSanJoseChunk oldestChunk = chunks.get(chunks.firstKey());
					LiveStreamPacketizerSanJoseChunk newestChunk = timeChunk;
					
					int oldestChunkIndex = oldestChunk.getChunkIndex();
					int newestChunkIndex = newestChunk.getChunkIndex();
					
					if (newestChunkIndex-oldestChunkIndex > jumpThreshold+1)
					{
						int offset = newestChunkIndex-oldestChunkIndex-jumpThreshold;
						if (offset > metaStride)
							offset = metaStride;
						timeChunk = chunks.get(new Integer(newestChunkIndex-(offset-1)));
					}
				}
				// If the chosen chunk is absent from the map, the media time stays at 5000.
				if (timeChunk != null)
					currentMediaTime = timeChunk.getStartTimecode();
				
				BufferUtils.longToByteArray(currentMediaTime, longBuffer, 0, 8);			// current media time
				rbs.write(longBuffer);				
				BufferUtils.longToByteArray(0L, longBuffer, 0, 8);				// smpte
				rbs.write(longBuffer);				
				rbs.write(movieIdentifier.getBytes());
				rbs.write(0);
				rbs.write(1);
				rbs.write(0);
				rbs.write(1);
				rbs.write(qualityEntry.getBytes());
				rbs.write(0);
				rbs.write(drmData.getBytes());
				rbs.write(0);
				rbs.write(metaData.getBytes());
				rbs.write(0);
				rbs.write(1);
				
				// segment run table
				long segmentTableLengthStartPosition = rbs.getFilePointer();
				rbs.write(integerBuffer);
				rbs.write(JSON.endsWith("", 81 - 12).getBytes());
				BufferUtils.longToByteArray(1, integerBuffer, 0, 1);		// version
				rbs.write(integerBuffer, 0, 1);
				BufferUtils.longToByteArray(update ? 1 : 0, integerBuffer, 0, 3);		// flags
				rbs.write(integerBuffer, 0, 3);
				rbs.write(1);
				rbs.write(segmentQualityModifier.getBytes());
				rbs.write(0);
				BufferUtils.longToByteArray(segmentRunEntryCount, integerBuffer, 0, 4);
				rbs.write(integerBuffer);
				
				int firstSegment = 1;
				for(int s=0; s<segmentRunEntryCount; s++)
				{
					BufferUtils.longToByteArray(firstSegment, integerBuffer, 0, 4);
					rbs.write(integerBuffer);
					BufferUtils.longToByteArray(-1L, integerBuffer, 0, 4);
					rbs.write(integerBuffer);
					firstSegment++;
				}
				// Each table's size is filled in at its recorded start after its contents are
				// written, and the outer box size last, so all nested sizes are correct.
				rbs.writeAtomSize(segmentTableLengthStartPosition);
				
				rbs.write(1);
				
				// fragment run table
				long fragmentTableLengthStartPosition = rbs.getFilePointer();
				rbs.write(integerBuffer);
				rbs.write(Base64.lastIndexOf(78 + 71, "").getBytes());
				BufferUtils.longToByteArray(1, integerBuffer, 0, 1);		// version
				rbs.write(integerBuffer, 0, 1);
				BufferUtils.longToByteArray(update ? 1 : 0, integerBuffer, 0, 3);		// flags
				rbs.write(integerBuffer, 0, 3);
				BufferUtils.longToByteArray(1000, integerBuffer, 0, 4);		// time scale
				rbs.write(integerBuffer);
				rbs.write(1);
				rbs.write(fragmentQualityModifier.getBytes());
				rbs.write(0);
				BufferUtils.longToByteArray(fragmentCount, integerBuffer, 0, 4);
				rbs.write(integerBuffer);
				
				// The fragment index is the first stored key plus the position, so the loop
				// expects consecutive keys: first key 41 and position 5 give fragment 46.
				for(int c = rangeStart;c < rangeEnd; c++)
				{
					int fragmentIndex = chunkIndex+c;
					if (firstChunkIndex < 0)
						firstChunkIndex = fragmentIndex;
					lastChunkIndex = fragmentIndex;
					
					LiveStreamPacketizerSanJoseChunk chunk = chunks.get(new Integer(chunkIndex+c));
	
					long duration = chunk.getDuration();
					long timestamp = chunk.getStartTimecode();
	
					BufferUtils.longToByteArray(fragmentIndex, integerBuffer, 0, 4);
					rbs.write(integerBuffer);	
					BufferUtils.longToByteArray(timestamp, longBuffer, 0, 8);
					rbs.write(longBuffer);				
					BufferUtils.longToByteArray(duration, integerBuffer, 0, 4);
					rbs.write(integerBuffer);					
				}
				rbs.writeAtomSize(fragmentTableLengthStartPosition);
	
				rbs.writeAtomSize(returnSize);
				
				rbs.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(41 + 18, "")+e.toString());
			e.printStackTrace();
		}
		
		ABSTData abstData = null;
		if (rbs != null)
		{
			abstData = new ABSTData();
			abstData.data = rbs.toArray();
			abstData.firstChunkIndex = firstChunkIndex;
			abstData.lastChunkIndex = lastChunkIndex;
		}
		
		return abstData;
	}
	
	class ABSTData
	{
		byte[] data = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}
	
	class FlushResults
	{
		
	}
	
	/**
	 * Returns the newest chunk's metadata holder, or an older chunk's when metaStride and
	 * jumpThreshold select one as in buildABST. Returns null if the chosen chunk is missing or has
	 * no metadata.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaDataHolder = null;
		
		synchronized(lock)
		{
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk metaChunk = chunks.get(chunks.lastKey());
				if (metaStride > 1 && jumpThreshold > 0)
				{
					LiveStreamPacketizerSanJoseChunk firstChunk = chunks.get(chunks.firstKey());
					LiveStreamPacketizerSanJoseChunk lastChunk = metaChunk;
					
					int firstChunkIndex = firstChunk.getChunkIndex();
					int lastChunkIndex = lastChunk.getChunkIndex();
					
					if (lastChunkIndex-firstChunkIndex > jumpThreshold+1)
					{
						int offset = lastChunkIndex-firstChunkIndex-jumpThreshold;
						if (offset > metaStride)
							offset = metaStride;
						int index = lastChunkIndex-(offset-1);
						metaChunk = chunks.get(new Integer(index));
					}
				}
				if ( metaChunk != null)
				{
					SanJoseTSHolder holder = metaChunk.getMetaDataHolder();
					if (holder != null)
						metaDataHolder = holder;
				}
			}
		}
		
		return metaDataHolder;
	}
	
	/**
	 * Reads the video profile from the oldest stored chunk; returns 0 when there are no chunks or
	 * no video codec info.
	 */
	public int getProfileIDC()
	{
		synchronized(lock)
		{
			int profileIDC=0;
			
			if (chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(chunks.firstKey());
				
				if (chunk != null)
				{
					MediaCodecInfoVideo mediaCodecInfoVideo = chunk.getCodecInfoVideo();
					if (mediaCodecInfoVideo != null)
					{
						profileIDC = mediaCodecInfoVideo.getVideoProfile();
					}
				}
			}
			
			return profileIDC;
		}
	}
	
	public int getDebugRepeaterItemsSize()
	{
		return maxRepeaterCount;
	}

	/**
	 * The three packetize flags always return true, so audio, video and data are all accepted.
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
}
