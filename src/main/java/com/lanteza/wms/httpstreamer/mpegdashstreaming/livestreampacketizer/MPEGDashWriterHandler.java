/*
 * Turns FLV-style audio and video packets from a live stream into MPEG-DASH fragmented MP4 chunks
 * and init segments, holds them per rendition, and answers lookups for chunks, init segments,
 * manifests and index data. The packet handler calls startChunk, then addToChunk for each packet,
 * then endChunk. endChunk runs createChunkM4S, which merges the two packet lists by timecode,
 * converts timestamps to track timescales, optionally encrypts samples into sub-samples, and
 * writes styp/sidx/moof/mdat fragments and ftyp/moov init segments. The finished audio and video
 * chunks and init segments go into chunk set 0 under the shared lock, where the getters and
 * indexStream read them.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.ILiveStreamPacketizerChunkWriter;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItemH264;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashEncryptor;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncryptorFactory;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfile;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

/**
 * One monitor, lock, guards the mutable fields. The same object is handed to every profile and
 * chunk set this class creates, so their state and the fields here are synchronized together.
 */
public class MPEGDashWriterHandler implements ILiveStreamPacketizerChunkWriter
{
	protected static final Class<MPEGDashWriterHandler> CLASS = MPEGDashWriterHandler.class;
	protected static final String CLASSNAME = "";

	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	/**
	 * Combined audio+video segments use these ids (audio 1, video 2). The single-track video
	 * segments renumber video to 1, so trackId is rewritten before each segment is written.
	 */
	protected static final int VIDEOTRACKID = 2;
	protected static final int AUDIOTRACKID = 1;
	
	protected LiveStreamPacketizerMPEGDash liveStreamPacketizer = null;

	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	
	/**
	 * init registers this object as the handler's chunk writer, along with a sort value of 600 and
	 * the chunk duration target. The handler then drives startChunk, addToChunk and endChunk.
	 */
	protected LiveStreamPacketizerPacketHandler packetHandler = new LiveStreamPacketizerPacketHandler();
	protected IMediaStream stream = null;
	protected String streamName = JSON.endsWith("", 241 / 53);
	
	protected Object lock = new Object();
	
	/**
	 * Timecode passed to the last startChunk. endChunk hands it to createChunkM4S as the chunk
	 * start.
	 */
	protected long startTimecode  = -1;

	protected int audioCodecId = -1;
	protected int videoCodecId = -1;

	/**
	 * Packets collected for the chunk in progress. Codec-config packets are never added.
	 * getSortedPackets drains both lists.
	 */
	protected List<LiveStreamPacketizerPacketHolder> audioPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();				
	protected List<LiveStreamPacketizerPacketHolder> videoPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	
	/**
	 * Sequence number of the chunk being built. It starts at 1, is raised by every endChunk and is
	 * written as the fragment sequence number.
	 */
	protected long chunkId = 1;

	/**
	 * Profiles are addressed by index 0..4 and chunk sets by 0..3, the range getChunkSetIndex can
	 * return. An empty slot means that profile or set was never created.
	 */
	protected MPEGDashProfile[] profiles = new MPEGDashProfile[5];
	protected MPEGDashChunkSet[] chunkSets = new MPEGDashChunkSet[4];

	/**
	 * Passed to MPEGDashChunkSet.trim after each chunk is stored.
	 */
	private int chunkRetentionCount = 10;	
	/**
	 * Chunk ids above this value suppress the per-chunk log lines. A value of zero or less removes
	 * the limit.
	 */
	private int debugChunkLimit = 10;	
	private boolean debugLog = false;
	private boolean debugIndexLog = false;
	
	/**
	 * indexStream lists at most this many of the newest chunks.
	 */
	private int indexChunkCount = 5;
	private int unusedIndexCount = 5;
	
	/**
	 * Stay at -1 until the first chunk with a positive video duration measures them. After that
	 * they are not recomputed, and doReset leaves them as they are.
	 */
	private long audioBitrate = -1;
	private long videoBitrate = -1;
	
	private int millisPerSecond = 1000;
	private double frameRate = -1;
	
	private int chunkDurationTarget = 10000;
	private int unusedChunkDuration = 6000;
	
	/**
	 * With the target of 10000 these come to 9000 and 15000.
	 */
	private int chunkDurationMin = (chunkDurationTarget*9)/10;
	private int chunkDurationMax = (chunkDurationTarget*3)/2;
	
	private MPEGDashEncInfo encInfo = null;
	private IMPEGDashEncryptor encryptor = null;

	/**
	 * Rebuilt from the audio codec config at the start of every createChunkM4S. It provides the
	 * sample rate and the per-frame sample count used for AAC timing.
	 */
	private AACFrame aacFrame = null;
	
	/**
	 * AAC timing state that carries over from chunk to chunk. aacSampleRate is -1 until the first
	 * AAC frame seeds the base. aacTimecodeBase and aacSampleCount predict the next frame's
	 * position in samples.
	 */
	private int aacSampleRate = -1;
	private long aacTimecodeBase = -1;
	private int aacSampleCount = -1;
	
	// this is for debug only
	private boolean debugTiming = false;

	/**
	 * Joins the application name, instance name and stream name into a prefix for log messages.
	 */
	protected String getContextStr(IMediaStream stream) 
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}
		
	/**
	 * Reports 0 rather than -1 before a bitrate has been measured.
	 */
	public long getBitrateAudio()
	{
		synchronized(lock)
		{
			return (audioBitrate >= 0) ? audioBitrate : 0;
		}
	}

	public long getBitrateVideo()
	{
		synchronized(lock)
		{
			return (videoBitrate >= 0) ? videoBitrate : 0;
		}
	}
	
	/**
	 * Re-enters the same monitor that the two getters take. Java locks are reentrant, so this does
	 * not block.
	 */
	public long getBitrate()
	{
		synchronized(lock)
		{
			return getBitrateAudio() + getBitrateVideo();
		}
	}
	
	/**
	 * Replaces any existing set at that index and gives it the shared lock. Only index 0 receives
	 * mime types; the other indexes keep whatever the set's defaults are.
	 */
	private final MPEGDashChunkSet createChunkSet(int chunkTypeIndex)
	{
		chunkSets[chunkTypeIndex] = new MPEGDashChunkSet();
		chunkSets[chunkTypeIndex].setLock(lock);
		switch(chunkTypeIndex)
		{
			case 0:
				chunkSets[chunkTypeIndex].setAudioMimeType(JSON.endsWith("", 29 + 61));
				chunkSets[chunkTypeIndex].setVideoMimeType(JSON.endsWith("", 3 * 7));				
				chunkSets[chunkTypeIndex].setMediaMimeType(JSON.endsWith("", 101 + 68));
				break;
		}
		return chunkSets[chunkTypeIndex];
	}

	/**
	 * Replaces any existing profile at the index and gives it the shared lock.
	 */
	private final MPEGDashProfile createProfile(int profileIndex)
	{
		profiles[profileIndex] = new MPEGDashProfile(profileIndex);
		profiles[profileIndex].setLock(lock);
		return profiles[profileIndex];
	}

	/**
	 * Returns chunk numbering to 1 and drops pending packets. It also replaces profiles 0, 2 and 3
	 * and all four chunk sets, which discards every stored chunk and init segment.
	 */
	protected void doReset()
	{
		synchronized(lock)
		{
			startTimecode = -1;
			audioPackets.clear();
			videoPackets.clear();

        	chunkId = 1;

            createProfile(0);
            createProfile(2);
            createProfile(3);
            
            createChunkSet(0);
            createChunkSet(1);
            createChunkSet(2);
            createChunkSet(3);
		}
	}

	/**
	 * Must be called before packets arrive: it wires the packet handler and creates profile 2 and
	 * chunk set 0, which createChunkM4S writes into. The encryption info kept here decides whether
	 * endChunk creates an encryptor.
	 */
	public void init(LiveStreamPacketizerMPEGDash liveStreamPacketizer, MPEGDashEncInfo encInfo)
	{
		this.liveStreamPacketizer = liveStreamPacketizer; 
		// Each setting is read first from the packetizer properties and then from the application
		// properties. The second read takes the first as its default, so an application value
		// overrides the packetizer one.
		debugChunkLimit = liveStreamPacketizer.props.getPropertyInt(Base64.lastIndexOf(783 / 156, ""), debugChunkLimit);
		debugChunkLimit = liveStreamPacketizer.appProps.getPropertyInt(Base64.lastIndexOf(940 / 185, ""), debugChunkLimit);

		debugLog = liveStreamPacketizer.props.getPropertyBoolean(Base64.lastIndexOf(73 - 7, ""), debugLog);
		debugLog = liveStreamPacketizer.appProps.getPropertyBoolean(JSON.endsWith("", 42 - -14), debugLog);

		debugIndexLog = liveStreamPacketizer.props.getPropertyBoolean(Base64.lastIndexOf(-16 - -11, ""), debugIndexLog);
		debugIndexLog = liveStreamPacketizer.appProps.getPropertyBoolean(JSON.endsWith("", 11 + 15), debugIndexLog);
		
		this.encInfo = encInfo;
		
		packetHandler.setChunkWriter(this);
		packetHandler.setPacketSortTime(600);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		
		createProfile(2);
		createChunkSet(0);
	}

	/**
	 * Packets reach the chunk callbacks only through the packet handler, never directly.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetHandler != null)
			packetHandler.handlePacket(stream, packet);
	}

	/**
	 * The stream is stored before the handler starts, so log lines from later chunks can name it.
	 */
	public void startStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			this.streamName = stream.getName();
		}

		if (packetHandler != null)
			packetHandler.startStream(stream);
	}

	public void resetStream()
	{
	}
	
	/**
	 * Picks profile 3 first, then 4, then 2. Failing those, it takes the lowest populated index.
	 * It returns -1 only when all five slots are empty.
	 */
	public int getDefaultProfile()
	{
		int defaultProfileIndex = -1;
		
		synchronized(lock)
		{
			if (profiles[3] != null)
				defaultProfileIndex = 3;
			else if (profiles[4] != null)
				defaultProfileIndex = 4;
			else if (profiles[2] != null)
				defaultProfileIndex = 2;
			
			if (defaultProfileIndex == -1)
			{
				for(int i=0; i<5; i++)
				{
					if (profiles[i] != null) 
					{
						defaultProfileIndex = i;
						break;
					}
				}				
			}
		}
		
		return defaultProfileIndex;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
		}
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(lock)
		{
			return codecInfoAudio;
		}
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
		}
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(lock)
		{
			return codecInfoVideo;
		}
	}
	
	public MPEGDashEncInfo getEncInfo()
	{
		synchronized(lock)
		{
			return encInfo;
		}
	}
	
	/**
	 * All three kinds are accepted. Codec-config packets are still filtered out in addToChunk and
	 * createChunkM4S.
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
	
	/**
	 * Called at a chunk boundary. It records the start timecode and the codec ids that endChunk
	 * checks, and discards anything still pending.
	 */
	public void startChunk(int chunkType, int videoCodecId, int audioCodecId, long timecode)
	{
		synchronized(lock)
		{
			startTimecode = timecode;	

			audioPackets.clear();
			videoPackets.clear();

			this.audioCodecId = audioCodecId;
			this.videoCodecId = videoCodecId;
		}
	}

	/**
	 * Packet types other than 8 and 9, such as data packets, are dropped here even though
	 * isPacketizeData returns true.
	 */
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			AMFPacket packet = packetHolder.getPacket();
			int packetType = packetHolder.getType();
			switch (packetType)
			{
				case 8: // audio
					if (!FLVUtils.isAudioCodecConfig(packet))
						audioPackets.add(packetHolder);
					break;
				case 9: // video
					if (!FLVUtils.isVideoCodecConfig(packet))
						videoPackets.add(packetHolder);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Merges the two lists, each already in arrival order, by repeatedly taking the head with the
	 * smaller timecode. An empty list counts as Long.MAX_VALUE. Example: audio timecodes 0, 23 and
	 * video 0, 33 come out as audio 0, video 0, audio 23, video 33.
	 */
	protected List<LiveStreamPacketizerPacketHolder> getSortedPackets()
	{
		List<LiveStreamPacketizerPacketHolder> allPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();

		synchronized(lock)
		{
			int audioCount = audioPackets.size();				
			int videoCount = videoPackets.size();

			while(audioCount != 0 || videoCount != 0)
			{
				LiveStreamPacketizerPacketHolder holder = null;
				 
				long audioTimecode = (audioCount > 0) ? audioPackets.get(0).getTimecode() : Long.MAX_VALUE;
				long videoTimecode = (videoCount > 0) ? videoPackets.get(0).getTimecode() : Long.MAX_VALUE;
				
				// On equal timecodes audio goes first.
				if (audioTimecode <= videoTimecode)
				{
					holder = audioPackets.remove(0);
					audioCount--;
				} 
				else
				{
					holder = videoPackets.remove(0);	
					videoCount--;
				}	
				
				allPackets.add(holder);
	
				if (audioCount == 0 && videoCount == 0)
					break;
			}			
		}
		
		return allPackets;
	}

	private final boolean isVideoCodec(int videoCodec)
	{
		// FLV codec id 7: H.264
		return (videoCodec == 7);
	}

	private final boolean isAudioCodec(int audioCodec)
	{
		// FLV codec ids 10: AAC, 2: MP3
		return (audioCodec == 10 || audioCodec == 2);
	}

	public boolean isValidAudioCodec(int audioCodec)
	{
		return isAudioCodec(audioCodec);
	}

	public boolean isValidVideoCodec(int videoCodec)
	{
		return isVideoCodec(videoCodec);
	}

	/**
	 * A fresh encryptor is created for every chunk whenever encryption info is present. A chunk is
	 * written only if the codec ids from startChunk include H.264 video or AAC/MP3 audio. chunkId
	 * advances either way, so a skipped chunk still uses up its number.
	 */
	public void endChunk(long timecode)
	{
		if (encInfo != null)
		{
			encryptor = MPEGDashEncryptorFactory.createEncryptor(encInfo);
		}
		
		if (isVideoCodec(videoCodecId) || isAudioCodec(audioCodecId))
		{
			createChunkM4S(startTimecode, timecode);
		}

		// Done packetizing and bitrate is calculated. Remove all packets for
		// next chunk.
		synchronized(lock)
		{
			chunkId++;
			audioPackets.clear();
			videoPackets.clear();
		}
	}
	
	/**
	 * Builds one chunk in three passes. The first pass turns each sorted packet into an MP4 sample
	 * with a track timescale timestamp, encrypting if needed. The second writes media, audio-only
	 * and video-only fragments, each as a header buffer followed by the sample payload fragments.
	 * The third writes the three matching init segments. Only the audio and video chunks and their
	 * init segments are stored, in chunk set 0.
	 */
	public void createChunkM4S(long startTimecode, long timecode) 
	{
		List<LiveStreamPacketizerPacketHolder> allPackets = getSortedPackets();
		MP4FragmentWriterMedia audioTrackMP4Info = null;
		MP4FragmentWriterMedia videoTrackMP4Info = null;

		long chunkIdTemp = -1;

		MediaCodecInfoAudio codecInfoAudioTemp = null;		
		MediaCodecInfoVideo codecInfoVideoTemp = null;		

		MPEGDashProfile profileOnDemand = null;
		MPEGDashProfile profileSimple = null;
		

		// Shared fields are copied under the lock. The heavy work below then runs without holding
		// it and uses these copies.
		synchronized(lock)
		{
			chunkIdTemp = chunkId;
			codecInfoAudioTemp = codecInfoAudio;
			codecInfoVideoTemp = codecInfoVideo;
			profileOnDemand = profiles[3];
			profileSimple = profiles[2];
		}

		Long chunkIdL = new Long(chunkIdTemp);			
		
		// if chunk limit is less than or equal to zero, store unlimited
		boolean canStore = (debugChunkLimit <= 0 || chunkIdTemp <= debugChunkLimit);

		// The first constructor argument follows the chunk-type numbering noted at
		// getChunkSetIndex: 0 media, 1 video, 2 audio.
		MPEGDashDashChunk mediaChunk = new MPEGDashDashChunk(0, chunkIdTemp);
		PacketFragmentList mediaChunkData = mediaChunk.getFragments();

		MPEGDashDashChunk audioChunk = new MPEGDashDashChunk(2, chunkIdTemp);
		PacketFragmentList audioChunkData = audioChunk.getFragments();

		MPEGDashDashChunk videoChunk = new MPEGDashDashChunk(1, chunkIdTemp);
		PacketFragmentList videoChunkData = videoChunk.getFragments();

		PacketFragmentList initChunkMediaData = new MPEGDashDashChunk(0, chunkIdTemp).getFragments();
		
		MPEGDashDashChunk initChunkAudio = new MPEGDashDashChunk(2, chunkIdTemp);
		PacketFragmentList initChunkAudioData = initChunkAudio.getFragments();

		MPEGDashDashChunk initChunkVideo = new MPEGDashDashChunk(1, chunkIdTemp);
		PacketFragmentList initChunkVideoData = initChunkVideo.getFragments();

		HTTPStreamerPendingFragment videoFragment = new HTTPStreamerPendingFragment();
		HTTPStreamerPendingFragment audioFragment = new HTTPStreamerPendingFragment();

			long videoLastTimecode = -1;
			long videoFrameDuration = -1;
			
			long audioLastTimecode = -1;
			long audioFrameDuration = -1;
			
			// Video timestamps are always expressed in a 90 kHz timescale. Audio uses the AAC
			// config's sample rate, or 48000 when there is no config or it cannot be decoded.
			int mediaTrackTimescale = 90000;
			int audioTrackBytes = 0;
			int videoTrackBytes = 0;
			int audioTrackFrames = 0;
			int videoTrackFrames = 0;
			int videoTrackFramesKey = 0;
			int audioTrackTimescale = 48000;
			
			if (codecInfoAudioTemp != null)
			{
				byte[] aacConfig = codecInfoAudioTemp.getCodecConfig();
				if (aacConfig != null)
				{
					aacFrame = AACUtils.decodeAACCodecConfig(aacConfig, 0);
					if (aacFrame != null)
						audioTrackTimescale = aacFrame.getSampleRate();		
										
				}
				
			}
		
		List<MPEGDashSampleAuxiliaryData> mediaTrackSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
		List<MPEGDashSampleAuxiliaryData> audioTrackSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
		
		for (LiveStreamPacketizerPacketHolder liveStreamPacketHolder : allPackets)
		{
			AMFPacket packet = liveStreamPacketHolder.getPacket();
			int packetType = packet.getType();
			int packetLen = packet.getSize();
			byte[] packetBuffer = packet.getData();
			
			long wowzaTimecode = packet.getAbsTimecode();
			
			// Millisecond timecodes are scaled into each track timescale. For example, 2000 ms
			// gives 180000 at 90 kHz and 96000 at 48 kHz.
			long absTimecodeVideo = ((wowzaTimecode * mediaTrackTimescale) / millisPerSecond);
			long absTimecodeAudio = ((wowzaTimecode * audioTrackTimescale) / millisPerSecond);
			
			// For AAC frames the code predicts each frame's time from the previous frame's time
			// plus one frame's sample count. When the prediction agrees with the packet timecode,
			// the sample-accurate value is kept, which avoids drift from millisecond rounding.
			if (packetType == 8 && FLVUtils.getAudioCodec(packet) == 10 && 
					!FLVUtils.isAudioCodecConfig(packet) && 
					aacFrame != null)
			{
				// The prediction is only trusted when the sample rate matches the one the base was
				// seeded with. Otherwise the else branch re-seeds it.
				if (aacSampleRate != -1 && aacSampleRate == audioTrackTimescale)
				{
					long accTimecode = aacTimecodeBase + aacSampleCount;
					
					
					// Converts the predicted sample position back to milliseconds. Example: base
					// 96000 plus 1024 samples at 48000 Hz gives 97024, which is round(2021.33) =
					// 2021 ms.
					long wt2 = Math.round(((double)accTimecode * 1000)/(double)aacSampleRate);
					int timeError = (int)Math.abs(wt2 - wowzaTimecode);
					
					if (debugTiming)
					{
						System.out.println(Base64.lastIndexOf(35 - 42, "")+timeError+JSON.endsWith("", 45 * 31)+wt2+""+wowzaTimecode+""+aacSampleRate);						
					}
					
					// Within one millisecond the prediction is accepted and becomes the new base.
					// In the example, a packet at 2020 to 2022 ms keeps 97024, and
					// absTimecodeVideo becomes round(97024 * 90000 / 48000) = 181920.
					if (timeError <= 1)
					{
						absTimecodeVideo = Math.round((double)(accTimecode * mediaTrackTimescale)/(double)aacSampleRate);
						aacTimecodeBase = accTimecode;
					}	
					else
					{
						// reset audio timing base
						aacTimecodeBase = Math.round((absTimecodeAudio * audioTrackTimescale) / 1000.0);
						if (debugTiming)
							System.out.println(Base64.lastIndexOf(19 - 44, "")+aacTimecodeBase);
					}	
				}
				else
				{
					// reset audio timing base
					aacSampleRate = audioTrackTimescale;						
					aacTimecodeBase = Math.round((absTimecodeAudio * audioTrackTimescale) / 1000.0);
				}

				// Stored for the next AAC frame's prediction, whether or not the base was
				// re-seeded.
				aacSampleCount = aacFrame.getSampleCount();
			}	
				
			if (packetType == 9)
			{
				if (!FLVUtils.isVideoCodecConfig(packet))
				{					
					MPEGDashSampleAuxiliaryData sampleAuxData = null;
					// Skips the five-byte FLV AVC tag header: the frame type/codec byte, the AVC
					// packet type and the three-byte composition time. What remains are the
					// length-prefixed NAL units.
					int nalHeaderSize = 5;
					int nalFrameStart = nalHeaderSize;
					int videoBytesToWrite = packetLen - nalHeaderSize;
					int videoTrackTimecodeOffset = 0;
					// The composition offset arrives in milliseconds and is stored as CTTS at 90
					// kHz. For example, 66 ms becomes 66 * 90000 / 1000 = 5940.
					int packetTimecodeOffset = FLVUtils.getVideoTimecodeOffset(packet);
					videoTrackTimecodeOffset = (packetTimecodeOffset * mediaTrackTimescale) / millisPerSecond;
					int frameType = FLVUtils.getFrameType(packet.getFirstByte());
					PacketFragmentList nalFragmentList = new PacketFragmentList();
					
					// Without encryption the whole NAL payload is one fragment. With encryption it
					// is rebuilt below, NAL unit by NAL unit.
					if (encryptor == null)
						nalFragmentList.addPacketFragment(new PacketFragment(packetBuffer, nalHeaderSize, videoBytesToWrite));
					
					if (encryptor != null)
					{
						// The end of the walk is packetLen. Walking starts at the first NAL size
						// field, offset 5.
						videoBytesToWrite += nalHeaderSize;
						int nalFrameEnd = videoBytesToWrite;
						sampleAuxData = new MPEGDashSampleAuxiliaryData();
						sampleAuxData.iv = encryptor.startEncryption();
					
						do
						{
							MPEGDashSampleAuxiliaryData.MPEGDashSubSample subSample = sampleAuxData.new MPEGDashSubSample();					
							
							// The walk ends exactly at the end of the packet, so the auxiliary
							// data is complete and is recorded for this sample.
							if (nalFrameStart == nalFrameEnd)
							{
								mediaTrackSampleAuxData.add(sampleAuxData);
								break;
							}
							else if (nalFrameStart + 4 <= nalFrameEnd)
							{
								// each NAL unit starts with a 4-byte size field
								int nalSize = BufferUtils.byteArrayToInt(packetBuffer, nalFrameStart, 4);
	
								// A size that is not positive, or that runs past the packet, ends
								// the walk. The remaining bytes become one clear sub-sample.
								if (nalSize <= 0 || nalFrameStart + nalSize + 4 > nalFrameEnd)
								{
									subSample.clearDataSize = nalFrameEnd - nalFrameStart;
									subSample.encryptedDataSize = 0;
	
									sampleAuxData.subSamples.add(subSample);
									
									nalFrameStart += subSample.clearDataSize;
									
									mediaTrackSampleAuxData.add(sampleAuxData);
									break;
								}
								else
								{
									// The byte after the four-byte size is the NAL header. Its low
									// five bits give the NAL unit type.
									int naluType = packetBuffer[nalFrameStart + 4] & 0x1f;
									
									switch (naluType)
									{
									case 1: // non-IDR slice
									case 5: // IDR slice
	
										// The subsample includes the NAL Unit (size and
										// contents)
										subSample.clearDataSize = (nalSize + 4) % encryptor.getBlockSize();
										// The clear part is the remainder modulo the block size,
										// so the encrypted part is a whole number of blocks. If
										// the remainder is under 5 bytes, one block is added so
										// the size field and NAL header stay clear. With a block
										// size of 16: 1000 bytes gives 8 clear and 992 encrypted,
										// and 1010 bytes gives 2+16 = 18 clear and 992 encrypted.
										if (subSample.clearDataSize < 5) subSample.clearDataSize += encryptor.getBlockSize();
	
										nalFragmentList.addPacketFragment(new PacketFragment(packetBuffer, nalFrameStart, subSample.clearDataSize));
	
										nalFrameStart += subSample.clearDataSize;
	
										// The encrypted span covers the rest of the NAL unit,
										// including the size field counted in nalSize + 4.
										subSample.encryptedDataSize = nalSize + 4 - subSample.clearDataSize;
										byte[] encData = encryptor.encryptData(packetBuffer, nalFrameStart, subSample.encryptedDataSize);
										nalFragmentList.addPacketFragment(encData != null ? new PacketFragment(encData, 0, subSample.encryptedDataSize) : new PacketFragment(packetBuffer, nalFrameStart, subSample.encryptedDataSize));
	
										nalFrameStart += subSample.encryptedDataSize;
										if (encData == null)
										{
											// not encrypted: the rest of the NAL unit stays clear, as audio does
											subSample.clearDataSize += subSample.encryptedDataSize;
											subSample.encryptedDataSize = 0;
										}
										break;
									default:
										// Non-slice NAL units, such as parameter sets or SEI, stay
										// entirely in the clear.
										subSample.clearDataSize = nalSize + 4;
										subSample.encryptedDataSize = 0;
	
										nalFragmentList.addPacketFragment(new PacketFragment(packetBuffer, nalFrameStart, subSample.clearDataSize));
										
										nalFrameStart += subSample.clearDataSize;
										break;
									}
	
									sampleAuxData.subSamples.add(subSample);
								}
							}
							else
							{
								// Fewer than four bytes remain, which is too few for a size field.
								// The walk stops and records the sub-samples gathered so far.
								mediaTrackSampleAuxData.add(sampleAuxData);
								break;
							}
						} while (true);
						
					}
						
					// The sample carries its payload fragments, its 90 kHz decode time and its
					// composition offset. The FLV frame type is passed on for the fragment writer.
					MP4MediaPacket mp4Packet = new MP4MediaPacket();
					mp4Packet.setType(9);
					mp4Packet.getFragmentList().addPacketFragments(nalFragmentList);					
					mp4Packet.setTimecode(absTimecodeVideo);
					mp4Packet.setCTTS(videoTrackTimecodeOffset);
					mp4Packet.setFrameType(frameType);					
					if (frameType == 1) // key frame
						videoTrackFramesKey++;

					videoFragment.frames.add(mp4Packet);
					videoFragment.size += nalFragmentList.size();
					
					// The first video sample fixes the fragment's start time, which the track's
					// start timecode and chunk timing use later.
					if (videoFragment.startTime == -1)
					{
						videoFragment.startTime = absTimecodeVideo;
						if (canStore && debugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(341 / 60, "") + getContextStr(stream) + JSON.endsWith("", 87 - 83) + chunkIdTemp + JSON.endsWith("", 50 + 87) + wowzaTimecode + Base64.lastIndexOf(81 + 86, "") + videoFragment.startTime);							
					}
					
					if (videoLastTimecode >= 0 && absTimecodeVideo > videoFrameDuration)
					{
						videoFrameDuration = absTimecodeVideo - videoLastTimecode;
					}
					videoLastTimecode = absTimecodeVideo;
					videoTrackFrames++;
					videoTrackBytes += videoBytesToWrite;
				}
			}
			else if (packetType == 8)
			{
				// Audio config packets are skipped here as well as in addToChunk, so packets
				// reaching this method from another route are handled the same way.
				if (!FLVUtils.isAudioCodecConfig(packet))
				{
					// The first two bytes of the audio tag body are not part of the sample.
					int audioDataOffset = 2;
					int audioDataLen = packetLen - audioDataOffset;
					
					
					MP4MediaPacket mp4Packet = new MP4MediaPacket();
					mp4Packet.setType(8);
					mp4Packet.setTimecode(absTimecodeAudio);
					mp4Packet.setFrameType(0);
					
					MPEGDashSampleAuxiliaryData sampleAuxData = null;
					// Audio is encrypted whole, as one range. Auxiliary data is added only when
					// encryptData returns bytes; otherwise the sample is written clear with no
					// auxiliary entry.
					if (encryptor != null)
					{
						sampleAuxData = new MPEGDashSampleAuxiliaryData();
						sampleAuxData.iv = encryptor.startEncryption();

						byte[] encData = encryptor.encryptData(packetBuffer, audioDataOffset, audioDataLen);
						if (encData != null)
						{
							packetBuffer = encData;
							audioDataOffset = 0;
							audioDataLen = encData.length;
							audioTrackSampleAuxData.add(sampleAuxData);
						}
					}
	        		mp4Packet.getFragmentList().addPacketFragment(new PacketFragment(packetBuffer, audioDataOffset, audioDataLen));

					audioFragment.frames.add(mp4Packet);
					audioFragment.size += mp4Packet.getSize();

					if (audioFragment.startTime == -1)
					{
						audioFragment.startTime = absTimecodeAudio;
						if (canStore && debugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(4 - -27, "")+getContextStr(stream)+Base64.lastIndexOf(1196 / 244, "")+chunkIdTemp+Base64.lastIndexOf(1544 / 236, "")+wowzaTimecode+Base64.lastIndexOf(41 - -27, "")+audioFragment.startTime);													
					}	

					// The last positive gap between consecutive audio timestamps becomes the frame
					// duration used to extend the audio fragment past its last sample.
					if (audioLastTimecode >= 0 && absTimecodeAudio > audioLastTimecode)
					{
						audioFrameDuration = absTimecodeAudio - audioLastTimecode;
					}
					audioLastTimecode = absTimecodeAudio;
					audioTrackFrames++;
					audioTrackBytes += audioDataLen;						
					
				}				
			}
		}
		
		int trackIdCounter = 1;

		MP4FragmentWriterContext mp4Context = new MP4FragmentWriterContext();
		
		if (canStore && debugLog)
		{
			// Compares the first video and audio sample times in seconds, rounded to milliseconds.
			// A warning is logged when they are more than about one second apart.
			double diffSec = (double)videoFragment.startTime/(double)mediaTrackTimescale - (double)audioFragment.startTime/(double)audioTrackTimescale;
			diffSec = Math.round(Math.abs(diffSec * 1000.0))/1000.0;

			if (diffSec > 1.021)
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(58 - 40, "")+getContextStr(stream)+Base64.lastIndexOf(76 + 122, "")+chunkIdTemp+Base64.lastIndexOf(3 * 19, "")+diffSec);			
		}
		
		// use timecode passed in to determine the duration of a partial or full video(h264) chunk
		if (videoFrameDuration >= 0)
			videoLastTimecode = (timecode * mediaTrackTimescale) / millisPerSecond;
		
		// Example: start 900000 and chunk end timecode 20000 ms gives 1800000 - 900000 = 900000
		// ticks, which is 10 s at 90 kHz. When no video frame interval was measured, the last
		// frame's own timestamp is used instead.
		videoFragment.duration = videoLastTimecode - videoFragment.startTime;

		if (canStore && debugLog)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(45 * 25, "")+getContextStr(stream)+Base64.lastIndexOf(21 * 63, "")+chunkIdTemp+JSON.endsWith("", 103 + 98)+videoFragment.duration);		
		
		// The video and audio track descriptions are built once and reused by all six segments
		// written below. Only trackId, the brands and the component name change between them.
		videoTrackMP4Info = new MP4FragmentWriterMedia();
		videoTrackMP4Info.encInfo = encInfo;
		videoTrackMP4Info.sampleAuxData = mediaTrackSampleAuxData;
		videoTrackMP4Info.packets = videoFragment.frames;
		videoTrackMP4Info.lastTimecode = videoLastTimecode;
		videoTrackMP4Info.writeUUID = false;
		
		videoTrackMP4Info.timescaleAdjust = 1;
		videoTrackMP4Info.timescale = mediaTrackTimescale;
		videoTrackMP4Info.sequenceNumber = (int)chunkIdTemp;
		videoTrackMP4Info.playReadySampleData = null;
		videoTrackMP4Info.startTimecode = videoFragment.startTime;
		videoTrackMP4Info.duration = videoFragment.duration;
		videoTrackMP4Info.trunFlags = 2821;
		
		videoTrackMP4Info.trackId = trackIdCounter++;
		videoTrackMP4Info.trackType = 9;				
		videoTrackMP4Info.trackCodec = 7; 
		videoTrackMP4Info.trackTimescale = videoTrackMP4Info.timescale;
		videoTrackMP4Info.trackDuration = videoTrackMP4Info.duration;
		videoTrackMP4Info.trackWidth = 0;
		videoTrackMP4Info.trackHeight = 0;
		videoTrackMP4Info.trackAVCCBytes = null;		
		// The payload size is used later to step the trun data offset past this track's samples in
		// the combined fragment.
		videoTrackMP4Info.mediaSize = videoFragment.size;
	
		// The stored AVCC is split into SPS and PPS lists and rebuilt with the same profile level.
		// The display size decoded from the rebuilt record sets the track's width and height,
		// which otherwise stay 0.
		if (codecInfoVideoTemp != null)
		{
			byte[] avcc = codecInfoVideoTemp.getCodecConfig();
			if (avcc != null)
			{
				H264CodecConfigParts h264Config = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
				if (h264Config != null)
				{
					RTPPacketCodecConfigInfo codecConfig = new RTPPacketCodecConfigInfo();
					codecConfig.sps = h264Config.sps;

					codecConfig.ppss = new ArrayList<byte[]>();
					codecConfig.ppss.addAll(h264Config.ppss);
					
					byte[] avccTemp = H264Utils.codecConfigInfoToAVCC(codecConfig, h264Config.profileLevel);
					if (avccTemp != null)
					{
						videoTrackMP4Info.trackAVCCBytes = avccTemp;
						H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(videoTrackMP4Info.trackAVCCBytes);
						if (h264CodecConfigInfo != null)
						{
							videoTrackMP4Info.trackWidth = h264CodecConfigInfo.getDisplayWidth();
							videoTrackMP4Info.trackHeight = h264CodecConfigInfo.getDisplayHeight();
						}
					}
				}
			}
		}
					
		// Audio duration runs to the end of the last frame. Example: frames from 0 to 9216 at
		// 1024-sample spacing give 9216 + 1024 - 0 = 10240.
		if (audioFrameDuration >= 0)
			audioLastTimecode+= audioFrameDuration;
		
		audioFragment.duration = audioLastTimecode - audioFragment.startTime;

		if (canStore && debugLog)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(27 * 25, "")+getContextStr(stream)+JSON.endsWith("", 55 - -4)+chunkIdTemp+Base64.lastIndexOf(12 + 106, "")+audioFragment.duration);					

		audioTrackMP4Info = new MP4FragmentWriterMedia();
		audioTrackMP4Info.encInfo = encInfo;
		audioTrackMP4Info.sampleAuxData = audioTrackSampleAuxData;
		audioTrackMP4Info.packets = audioFragment.frames;
		audioTrackMP4Info.lastTimecode = audioLastTimecode;
		audioTrackMP4Info.writeUUID = false;
		
		audioTrackMP4Info.timescaleAdjust = 1;
		audioTrackMP4Info.timescale = audioTrackTimescale;
		audioTrackMP4Info.sequenceNumber = (int)chunkIdTemp;
		audioTrackMP4Info.playReadySampleData = null;
		audioTrackMP4Info.startTimecode = audioFragment.startTime;
		audioTrackMP4Info.duration = audioFragment.duration;
		audioTrackMP4Info.trunFlags = 769;
		audioTrackMP4Info.trackId = trackIdCounter++;
		audioTrackMP4Info.trackType = 8;				
		audioTrackMP4Info.trackCodec = 10; 
		audioTrackMP4Info.trackTimescale = audioTrackMP4Info.timescale;
		audioTrackMP4Info.trackAudioSampleRate = audioTrackTimescale;
		audioTrackMP4Info.trackDuration = audioTrackMP4Info.duration;
		audioTrackMP4Info.trackWidth = 0;
		audioTrackMP4Info.trackHeight = 0;
		audioTrackMP4Info.trackAVCCBytes = null;
		audioTrackMP4Info.tfhdFlags = 58;

		audioTrackMP4Info.tfhdSampleDescriptionIndex = 1;
		audioTrackMP4Info.tfhdDefaultSampleDuration = 0;
		audioTrackMP4Info.tfhdDefaultSampleSize = 0;
		audioTrackMP4Info.tfhdDefaultSampleFlags = 0;		
		audioTrackMP4Info.mediaSize = audioFragment.size;

		// Channel count and the raw AAC config are taken from the codec info when it is present.
		// Without codec info these fields are not set here.
		if (codecInfoAudioTemp != null)
		{
			audioTrackMP4Info.trackAudioChannelCount = codecInfoAudioTemp.getAudioChannels();
			byte[] aacConfig = codecInfoAudioTemp.getCodecConfig();
			if (aacConfig != null)
			{
				audioTrackMP4Info.trackAACConfigBytes = aacConfig;	
			}
		}

		// These brands apply to the media fragments' styp. They are replaced before the init
		// segments are written.
		videoTrackMP4Info.majorBrand = JSON.endsWith("", 11 * 51);
		videoTrackMP4Info.compatibleBrands = new String[2];
		videoTrackMP4Info.compatibleBrands[0] = Base64.lastIndexOf(900 / 168, "");
		videoTrackMP4Info.compatibleBrands[1] = JSON.endsWith("", 13 * 37);
		
		audioTrackMP4Info.majorBrand = Base64.lastIndexOf(8 - -32, "");
		audioTrackMP4Info.compatibleBrands = new String[2];
		audioTrackMP4Info.compatibleBrands[0] = Base64.lastIndexOf(123 + 121, "");
		audioTrackMP4Info.compatibleBrands[1] = JSON.endsWith("", 819 / 187);
		
		// write the media, audio-only and video-only fragments
		for(int t=0; t<3; t++)
		{
			MP4FragmentWriterMedia trackMP4Info = null;
			MP4FragmentWriterMedia fragVideoInfo = null;
			MP4FragmentWriterMedia fragAudioInfo = null;
			List<MP4FragmentWriterMedia> trackList = new ArrayList<MP4FragmentWriterMedia>();
			PacketFragmentList chunkData = null;
			
			// t 0 writes the combined segment with video first, t 1 the audio-only one and t 2 the
			// video-only one. trackId is reassigned in each case because the same track objects
			// are shared.
			switch(t)
			{
				case 0:
					chunkData = mediaChunkData;
					fragVideoInfo = videoTrackMP4Info;
					fragAudioInfo = audioTrackMP4Info;
					videoTrackMP4Info.trackId = VIDEOTRACKID;
					audioTrackMP4Info.trackId = AUDIOTRACKID;
					trackList.add(videoTrackMP4Info);
					trackList.add(audioTrackMP4Info);
					break;
				case 1:
					chunkData = audioChunkData;
					fragAudioInfo = audioTrackMP4Info;
					audioTrackMP4Info.trackId = AUDIOTRACKID;
					trackList.add(audioTrackMP4Info);
					break;
				case 2:
					chunkData = videoChunkData;
					fragVideoInfo = videoTrackMP4Info;
					// single track fragment
					videoTrackMP4Info.trackId = 1;
					trackList.add(videoTrackMP4Info);
					break;
			}		
			
			// Both sizes come from the track descriptions. The buffer therefore holds every box up
			// to and including the mdat header, while the samples are appended afterwards as
			// separate fragments.
			int fragHeaderSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(fragAudioInfo, fragVideoInfo);
			int moofHeaderSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(fragAudioInfo, fragVideoInfo);

			byte[] fragmentData = new byte[fragHeaderSize + moofHeaderSize];
			
			int fragmentOffset = 0;
			fragmentOffset = MP4FragmentWriter.writeAtomSTYP(fragmentData, fragmentOffset, mp4Context, fragAudioInfo, fragVideoInfo);
			// sidx is given the moof size so the reference it writes can cover the moof plus the
			// media data.
			fragmentOffset = MP4FragmentWriter.writeAtomSIDX(fragmentData, fragmentOffset, mp4Context, fragAudioInfo, fragVideoInfo, moofHeaderSize);

			// write moof
			fragmentOffset = MP4FragmentWriter.writeStartMOOF(fragmentData, fragmentOffset, mp4Context);
	
			// mfhd takes its sequence number from video when present, otherwise from audio. Both
			// carry the same chunk id.
			MP4FragmentWriterMedia defaultMediaInfo = (fragVideoInfo != null) ? fragVideoInfo : fragAudioInfo;
			
			fragmentOffset = MP4FragmentWriter.writeAtomMFHD(fragmentData, fragmentOffset, mp4Context, defaultMediaInfo);
	
			// Each track's trun data offset is measured from the start of moof. The first track's
			// samples begin right after the moof header, and each later track's samples follow the
			// previous track's mediaSize bytes.
			long baseDataOffset = moofHeaderSize;
			
			for(MP4FragmentWriterMedia mp4Info : trackList)
			{
				fragmentOffset = MP4FragmentWriter.writeStartTRAF(fragmentData, fragmentOffset, mp4Context);
				fragmentOffset = MP4FragmentWriter.writeAtomTFHD(fragmentData, fragmentOffset, mp4Context, mp4Info);
				fragmentOffset = MP4FragmentWriter.writeAtomTFDT(fragmentData, fragmentOffset, mp4Context, mp4Info);
			
				fragmentOffset = MP4FragmentWriter.writeAtomTRUNDASH(fragmentData, fragmentOffset, mp4Context, mp4Info, baseDataOffset);
				
				if (mp4Info.writeUUID)
					fragmentOffset = MP4FragmentWriter.writeAtomUUID(fragmentData, fragmentOffset, mp4Context, mp4Info);	
				if (mp4Info.playReadySampleData != null)
					fragmentOffset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragmentData, fragmentOffset, mp4Context, mp4Info);				
				// Sample auxiliary boxes (saiz, saio, senc) are written for every track whenever
				// encryption info exists, including tracks whose auxiliary list stayed empty.
				if (encInfo != null)
				{
					fragmentOffset = MP4FragmentWriter.writeAtomSAIZ(fragmentData, fragmentOffset, mp4Context, mp4Info);				
					fragmentOffset = MP4FragmentWriter.writeAtomSAIO(fragmentData, fragmentOffset, mp4Context, mp4Info);				
					fragmentOffset = MP4FragmentWriter.writeAtomSENC(fragmentData, fragmentOffset, mp4Context, mp4Info);				
				}
				
				fragmentOffset = MP4FragmentWriter.writeStopTRAF(fragmentData, fragmentOffset, mp4Context);
	
				baseDataOffset += mp4Info.mediaSize;
			}
	
			fragmentOffset = MP4FragmentWriter.writeStopMOOF(fragmentData, fragmentOffset, mp4Context);
			fragmentOffset = MP4FragmentWriter.writeStartMDAT(fragmentData, fragmentOffset, mp4Context);
	
			// The header buffer goes first in the chunk. The payload fragments added next point
			// into the packet or encrypted buffers themselves, in track order and then sample
			// order.
			chunkData.addPacketFragment(new PacketFragment(fragmentData, 0, fragmentData.length));
			
			for(int i=0; i<trackList.size(); i++)
			{
				trackMP4Info = trackList.get(i);
				int numFrames = trackMP4Info.packets.size();
				
				for(int j=0; j<numFrames; j++)
				{
					IMP4MediaPacket mp4MediaPacket = (IMP4MediaPacket) trackMP4Info.packets.get(j);
					PacketFragmentList fragList = mp4MediaPacket.getFragmentList();
					for(IPacketFragment packetFragment : (List<IPacketFragment>) (List) fragList.getFragments())
					{
						chunkData.addPacketFragment(new PacketFragment(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen()));
						// The offset is advanced past payload bytes that are not in fragmentData.
						// This way the value handed to writeStopMDAT counts the whole mdat.
						fragmentOffset += packetFragment.getLen();
					}
				}
			}
			MP4FragmentWriter.writeStopMDAT(fragmentData, fragmentOffset, mp4Context);	
			
		}

		// Brand arrays are rebuilt with four entries for the ftyp boxes of the init segments. Slot
		// 1 is overwritten for each of the three init variants.
		audioTrackMP4Info.majorBrand = Base64.lastIndexOf(1131 / 172, "");
		audioTrackMP4Info.compatibleBrands = new String[4];
		audioTrackMP4Info.compatibleBrands[0] = JSON.endsWith("", 35 + 49);
		audioTrackMP4Info.compatibleBrands[1] = JSON.endsWith("", 13 * 53);
		audioTrackMP4Info.compatibleBrands[2] = JSON.endsWith("", -24 - 30);
		audioTrackMP4Info.compatibleBrands[3] = Base64.lastIndexOf(43 * 9, "");

		videoTrackMP4Info.majorBrand = Base64.lastIndexOf(-41 - -33, "");
		videoTrackMP4Info.compatibleBrands = new String[4];
		videoTrackMP4Info.compatibleBrands[0] = JSON.endsWith("", 1000 / 200);
		videoTrackMP4Info.compatibleBrands[1] = JSON.endsWith("", 522 / 75);
		videoTrackMP4Info.compatibleBrands[2] = JSON.endsWith("", 1081 / 173);
		videoTrackMP4Info.compatibleBrands[3] = Base64.lastIndexOf(-23 - -17, "");
		
		audioTrackMP4Info.componentName = JSON.endsWith("", -4 - -35);
		videoTrackMP4Info.componentName = Base64.lastIndexOf(43 * 9, "");
				
		// write the init segments (moov headers)
		long videoStreamDuration = 0;
		
		// The same three variants as the fragments, in the same order: combined with nextTrackId
		// 3, audio-only and video-only. Each is a complete ftyp+moov written into a buffer sized
		// for that variant.
		for(int t=0; t<3; t++)
		{
			MP4FragmentWriterMedia initVideoInfo = null;
			MP4FragmentWriterMedia initAudioInfo = null;
			List<MP4FragmentWriterMedia> trackList = new ArrayList<MP4FragmentWriterMedia>();
			PacketFragmentList chunkData = null;
			int buffersize = 0;
			String fileName = "";
			int nextTrackId = 2; 
			
			switch(t)
			{
				case 0:
					audioTrackMP4Info.compatibleBrands[1] = Base64.lastIndexOf(78 + 3, "");
					videoTrackMP4Info.compatibleBrands[1] = Base64.lastIndexOf(42 - -42, "");
					initVideoInfo = videoTrackMP4Info;
					initAudioInfo = audioTrackMP4Info;
					buffersize = MP4FragmentWriter.getDashInitFileSize(audioTrackMP4Info, videoTrackMP4Info);
					chunkData = initChunkMediaData;
					videoTrackMP4Info.trackId = VIDEOTRACKID;
					audioTrackMP4Info.trackId = AUDIOTRACKID;
					nextTrackId = 3;
					trackList.add(videoTrackMP4Info);
					trackList.add(audioTrackMP4Info);
					fileName = Base64.lastIndexOf(458 / 92, "");
					break;
				case 1:
					audioTrackMP4Info.compatibleBrands[1] = Base64.lastIndexOf(-25 - -38, "");
					videoTrackMP4Info.compatibleBrands[1] = Base64.lastIndexOf(8 - -28, "");
					initAudioInfo = audioTrackMP4Info;
					buffersize = MP4FragmentWriter.getDashInitFileSize(audioTrackMP4Info, null);
					chunkData = initChunkAudioData;
					audioTrackMP4Info.trackId = AUDIOTRACKID;
					trackList.add(audioTrackMP4Info);
					fileName = Base64.lastIndexOf(109 + 33, "");
					break;
				case 2:
					audioTrackMP4Info.compatibleBrands[1] = Base64.lastIndexOf(448 / 67, "");
					videoTrackMP4Info.compatibleBrands[1] = Base64.lastIndexOf(849 / 199, "");
					initVideoInfo = videoTrackMP4Info;
					buffersize = MP4FragmentWriter.getDashInitFileSize(null, videoTrackMP4Info);
					chunkData = initChunkVideoData;
					// single track init segment
					videoTrackMP4Info.trackId = 1;
					trackList.add(videoTrackMP4Info);
					fileName = Base64.lastIndexOf(106 - 90, "");
					break;
			}		
			
			byte[] fragmentData = new byte[buffersize];
			int fragmentOffset = 0;

			MP4FragmentWriterMedia defaultMediaInfo = (initVideoInfo != null) ? initVideoInfo : initAudioInfo;

			fragmentOffset = MP4FragmentWriter.writeAtomFTYP(fragmentData, fragmentOffset, mp4Context, defaultMediaInfo);
			fragmentOffset = MP4FragmentWriter.writeStartMOOV(fragmentData, fragmentOffset, mp4Context);
			// The next-track id written into mvhd is 3 for the two-track segment and 2 for the
			// single-track ones.
			fragmentOffset = MP4FragmentWriter.writeAtomMVHD(fragmentData, fragmentOffset, mp4Context, defaultMediaInfo, nextTrackId);

			// pssh is written only when the chosen track carries encryption info. Both tracks
			// share the same encInfo.
			if (defaultMediaInfo.encInfo != null)
				fragmentOffset = MP4FragmentWriter.writeAtomPSSH(fragmentData, fragmentOffset, mp4Context, defaultMediaInfo.encInfo);
			
			fragmentOffset = MP4FragmentWriter.writeAtomIODS(fragmentData, fragmentOffset, mp4Context, initAudioInfo, initVideoInfo);			
			fragmentOffset = MP4FragmentWriter.writeStartMVEX(fragmentData, fragmentOffset, mp4Context);
			
			// One trex per track in mvex marks the file as fragmented; sample data then comes only
			// from moof fragments.
			for(MP4FragmentWriterMedia mp4Info : trackList)
				fragmentOffset = MP4FragmentWriter.writeAtomTREX(fragmentData, fragmentOffset, mp4Context, mp4Info);
			
			fragmentOffset = MP4FragmentWriter.writeStopMVEX(fragmentData, fragmentOffset, mp4Context);
	
			for(MP4FragmentWriterMedia mp4Info : trackList)
			{
				fragmentOffset = MP4FragmentWriter.writeStartTRAK(fragmentData, fragmentOffset, mp4Context);
				fragmentOffset = MP4FragmentWriter.writeAtomTKHD(fragmentData, fragmentOffset, mp4Context, mp4Info);
				fragmentOffset = MP4FragmentWriter.writeStartMDIA(fragmentData, fragmentOffset, mp4Context);
				fragmentOffset = MP4FragmentWriter.writeAtomMDHD(fragmentData, fragmentOffset, mp4Context, mp4Info);
				fragmentOffset = MP4FragmentWriter.writeAtomHDLR(fragmentData, fragmentOffset, mp4Context, mp4Info);
				fragmentOffset = MP4FragmentWriter.writeStartMINF(fragmentData, fragmentOffset, mp4Context);
				fragmentOffset = MP4FragmentWriter.writeAtomVMHDSMHD(fragmentData, fragmentOffset, mp4Context, mp4Info);
				fragmentOffset = MP4FragmentWriter.writeStartDINF(fragmentData, fragmentOffset, mp4Context);
				fragmentOffset = MP4FragmentWriter.writeAtomDREF(fragmentData, fragmentOffset, mp4Context, mp4Info);
				fragmentOffset = MP4FragmentWriter.writeStopDINF(fragmentData, fragmentOffset, mp4Context);
		
				fragmentOffset = MP4FragmentWriter.writeStartSTBL(fragmentData, fragmentOffset, mp4Context);
				fragmentOffset = MP4FragmentWriter.writeAtomSTSD(fragmentData, fragmentOffset, mp4Context, mp4Info);
				// The sample tables are written empty because every sample lives in the media
				// fragments.
				fragmentOffset = MP4FragmentWriter.writeAtomSTTSEmpty(fragmentData, fragmentOffset, mp4Context, mp4Info);
				fragmentOffset = MP4FragmentWriter.writeAtomSTSCEmpty(fragmentData, fragmentOffset, mp4Context, mp4Info);
				fragmentOffset = MP4FragmentWriter.writeAtomSTSZEmpty(fragmentData, fragmentOffset, mp4Context, mp4Info);
				fragmentOffset = MP4FragmentWriter.writeAtomSTCOEmpty(fragmentData, fragmentOffset, mp4Context, mp4Info);
		
				fragmentOffset = MP4FragmentWriter.writeStopSTBL(fragmentData, fragmentOffset, mp4Context);
		
				fragmentOffset = MP4FragmentWriter.writeStopMINF(fragmentData, fragmentOffset, mp4Context);
				fragmentOffset = MP4FragmentWriter.writeStopMDIA(fragmentData, fragmentOffset, mp4Context);
				fragmentOffset = MP4FragmentWriter.writeStopTRAK(fragmentData, fragmentOffset, mp4Context);
			}
			MP4FragmentWriter.writeStopMOOV(fragmentData, fragmentOffset, mp4Context);					
	
			chunkData.addPacketFragment(new PacketFragment(fragmentData, 0, fragmentData.length));

			// video fragment duration in milliseconds
			long durationForLog = videoFragment.duration;
			// Converts the 90 kHz video duration to milliseconds for logging and bitrate. Example:
			// 900000 ticks gives 900000 * 1000 / 90000 = 10000 ms. A duration of zero or less is
			// left unconverted.
			if (durationForLog > 0)
				durationForLog = durationForLog * 1000 / mediaTrackTimescale;

			// The duration does not depend on t, so the value from the first pass serves for the
			// bitrate below.
			if (t == 0)
				videoStreamDuration = durationForLog;
		
			if (canStore)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(32 - -7, "")+getContextStr(stream)+JSON.endsWith("", -52 - -56)+chunkIdTemp+Base64.lastIndexOf(16 - 8, "")+fileName+Base64.lastIndexOf(19 * 31, "")+audioTrackFrames+""+videoTrackFrames+""+videoTrackFramesKey+Base64.lastIndexOf(650 / 124, "")+durationForLog);
		}

		// Chunk timing follows video when the chunk has video payload, otherwise audio.
		MP4FragmentWriterMedia infoTrackMP4Info = (videoTrackMP4Info.mediaSize != 0) ? videoTrackMP4Info : audioTrackMP4Info;
		
		mediaChunk.setTimescale(infoTrackMP4Info.timescale);
		mediaChunk.setTimecode(infoTrackMP4Info.startTimecode);
		mediaChunk.setDuration(infoTrackMP4Info.duration);

		videoChunk.setTimescale(videoTrackMP4Info.timescale);
		videoChunk.setTimecode(videoTrackMP4Info.startTimecode);
		videoChunk.setDuration(videoTrackMP4Info.duration);

		audioChunk.setTimescale(audioTrackMP4Info.timescale);
		// The audio chunk's time is rescaled from the chosen track's timescale to the audio one.
		// Example: video start 900000 at 90000 with 48000 Hz audio gives 900000 * 48000 / 90000 =
		// 480000.
		audioChunk.setTimecode(infoTrackMP4Info.startTimecode * audioTrackTimescale / infoTrackMP4Info.timescale);
		audioChunk.setDuration(infoTrackMP4Info.duration * audioTrackTimescale / infoTrackMP4Info.timescale);
		
		// Results are published under the lock so the getters never see a half-stored chunk.
		synchronized(lock)
		{
			// calculate bitrate 
			if (videoStreamDuration > 0)
			{
				// Bits per second from bytes over milliseconds. Example: 1250000 bytes in 10000 ms
				// gives 1250000 * 8 * 1000 / 10000 = 1000000. Frame rate works the same way, so
				// 300 frames in 10000 ms gives 30.
				if (audioBitrate < 0 && audioTrackFrames > 0)
					audioBitrate = (int)((audioTrackBytes*8L*1000L)/videoStreamDuration);
				if (videoBitrate < 0 && videoTrackFrames > 0)
					videoBitrate = (int)((videoTrackBytes*8L*1000L)/videoStreamDuration);
				if (frameRate < 0 && videoTrackFrames > 0)
					frameRate = (double)videoTrackFrames/((double)videoStreamDuration/1000.0); 			
			}
			
			MPEGDashChunkSet chunkTypeSet = chunkSets[0];
			
			chunkTypeSet.putAudioChunk(chunkIdL, audioChunk);
			chunkTypeSet.putVideoChunk(chunkIdL, videoChunk);
			
			// Each chunk replaces the stored init segments. The latest codec config therefore
			// always wins.
			chunkTypeSet.audioInit = initChunkAudio;
			chunkTypeSet.videoInit = initChunkVideo;
	
			// Older chunks beyond the retention count are dropped as each new one is added.
			chunkTypeSet.trim(chunkRetentionCount);
		}
	}

	// chunkType: 0 media, 1 video, 2 audio
	private final int getChunkSetIndex(int rendition, int chunkType)
	{
		// Rendition 0 sends media requests (chunkType 0) to set 1 and audio or video requests to
		// set 0. Renditions 1 and 2 map to sets 2 and 3 for every chunk type. Any other rendition
		// gives -1, which every caller treats as not found.
		switch(rendition)
		{
		case 0:
			return (chunkType == 0) ? 1 : 0;
		case 1:
			return 2;
		case 2:
			return 3;
		}	
		
		return -1;
	}
	
	/**
	 * Each lookup maps the rendition to a chunk set under the lock. It logs a warning and returns
	 * null when the index is -1 or that set was never created; otherwise it defers to the set.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int rendition, long timecodeSec)
	{
		synchronized(lock)
		{ 
			int chunkSetIndex = getChunkSetIndex(rendition, 2);
			if (chunkSetIndex >= 0 && chunkSets[chunkSetIndex] != null)
				return chunkSets[chunkSetIndex].getAudioChunkByTime(timecodeSec);
			else
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 3 * 35)+getContextStr(stream)+Base64.lastIndexOf(20 + 87, "")+timecodeSec+Base64.lastIndexOf(89 + 33, ""));		
		}
		return null;
	}
	
	public MPEGDashDashChunk getVideoChunkByTime(int rendition, long timecodeSec) 
	{
		synchronized(lock)
		{ 
			int chunkSetIndex = getChunkSetIndex(rendition, 1);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 70 - 31)+getContextStr(stream)+JSON.endsWith("", 51 * 39)+timecodeSec+JSON.endsWith("", 26 + 26));
				return null;
			}
			
			return chunkSets[chunkSetIndex].getVideoChunkByTime(timecodeSec);
		}
	}
	
	public MPEGDashDashChunk getMediaChunkByTime(int rendition, long timecodeSec) 
	{
		synchronized(lock)
		{ 
			int chunkSetIndex = getChunkSetIndex(rendition, 0);
			if (chunkSetIndex >= 0 && chunkSets[chunkSetIndex] != null)
				return chunkSets[chunkSetIndex].getMediaChunkByTime(timecodeSec);
			else
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 75 + 106)+getContextStr(stream)+JSON.endsWith("", 1044 / 153)+timecodeSec+Base64.lastIndexOf(32 + 60, ""));		
		}
		return null;
	}

	/**
	 * Same pattern as the time-based lookups, keyed by chunk id instead.
	 */
	public MPEGDashDashChunk getAudioChunk(int rendition, long chunkId) 
	{
		synchronized(lock)
		{ 
			int chunkSetIndex = getChunkSetIndex(rendition, 2);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(37 * 55, "")+getContextStr(stream)+Base64.lastIndexOf(123 + 99, "")+chunkId+JSON.endsWith("", 20 + 4));
				return null;
			}
			
			return chunkSets[chunkSetIndex].getAudioChunk(chunkId);
		}
	}

	public MPEGDashDashChunk getVideoChunk(int rendition, long chunkId) 
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(rendition, 1);
			if (chunkSetIndex >= 0 && chunkSets[chunkSetIndex] != null)
				return chunkSets[chunkSetIndex].getVideoChunk(chunkId);
			else
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 51 * 33)+getContextStr(stream)+Base64.lastIndexOf(112 + 33, "")+chunkId+Base64.lastIndexOf(-52 - 17, ""));
		}		
		
		return null;
	}	

	public MPEGDashDashChunk getMediaChunk(int rendition, long chunkId) 
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(rendition, 0);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 380 / 112)+getContextStr(stream)+Base64.lastIndexOf(774 / 134, "")+chunkId+Base64.lastIndexOf(41 * 37, ""));
				return null;
			}
			
			return chunkSets[chunkSetIndex].getMediaChunk(chunkId);
		}
	}	
	
	/**
	 * Init segments are looked up the same way. Only set 0's audio and video init are filled by
	 * createChunkM4S.
	 */
	public MPEGDashDashChunk getAudioInit(int rendition) 
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(rendition, 2);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(-16 - -28, "")+getContextStr(stream)+Base64.lastIndexOf(33 - 42, ""));
				return null;
			}
				
			return chunkSets[chunkSetIndex].getAudioInit();
		}
	}

	public MPEGDashDashChunk getVideoInit(int rendition) 
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(rendition, 1);
			if (chunkSetIndex < 0 || chunkSets[chunkSetIndex] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 39 * 55)+getContextStr(stream)+JSON.endsWith("", -12 - 48));
				return null;
			}
			
			return chunkSets[chunkSetIndex].getVideoInit();
		}		
	}		

	public MPEGDashDashChunk getMediaInit(int rendition) 
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(rendition, 0);
			if (chunkSetIndex >= 0 && chunkSets[chunkSetIndex] != null)
				return chunkSets[chunkSetIndex].getMediaInit();
			else
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(7 * 25, "")+getContextStr(stream)+JSON.endsWith("", 419 / 113));
		}
		return null;
	}
	
	/**
	 * A negative profile, or one whose slot is empty, yields null.
	 */
	public MPEGDashProfileManifest getManifest(int profile, int chunkType) 
	{
		if (profile < 0)
			return null;
		
		synchronized(lock)
		{
			return (profiles[profile] != null) ? profiles[profile].getManifest(chunkType) : null;
		}
	}	
	
	/**
	 * Mime types are read from the set chosen by getChunkSetIndex. Only set 0 has them assigned in
	 * this class.
	 */
	public String getVideoMimeType(int rendition)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(rendition, 1);
			return (chunkSetIndex >= 0 && chunkSets[chunkSetIndex] != null) ? chunkSets[chunkSetIndex].getVideoMimeType() : null;
		}
	}
	
	public String getAudioMimeType(int rendition)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(rendition, 2);
			return (chunkSetIndex >= 0 && chunkSets[chunkSetIndex] != null) ? chunkSets[chunkSetIndex].getAudioMimeType() : null;
		}
	}
	
	public String getMediaMimeType(int rendition)
	{
		synchronized(lock)
		{
			int chunkSetIndex = getChunkSetIndex(rendition, 0);
			return (chunkSetIndex >= 0 && chunkSets[chunkSetIndex] != null) ? chunkSets[chunkSetIndex].getMediaMimeType() : null;
		}
	}
	
	/**
	 * Fills an index item for one rendition from the stored chunks. It copies codec info,
	 * bitrates, frame rate and dimensions, and adds one entry per chunk in the newest window, with
	 * start and stop times in milliseconds. Video entries are listed when video is present; audio
	 * entries are listed only when there is no video.
	 */
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem indexItem, int rendition)
	{
		synchronized(lock)
		{
			// The rendition is used directly as the chunk set index here, not mapped through
			// getChunkSetIndex.
			MPEGDashChunkSet chunkSet = chunkSets[rendition];
			
			MediaCodecInfoVideo codecInfoVideo = this.codecInfoVideo;
			long startVideoChunkId = chunkSet.getVideoChunkIDFirst();
			
			// A media type is indexed only when its codec info is known and the set holds at least
			// one chunk of that type. A first id of -1 means the set is empty.
			boolean indexVideo  = codecInfoVideo != null && startVideoChunkId != -1;

			MediaCodecInfoAudio codecInfoAudio = this.codecInfoAudio;
			long startAudioChunkId = chunkSet.getAudioChunkIDFirst();

			boolean indexAudio  = codecInfoAudio != null && startAudioChunkId != -1;
			
			String mimeType = null;

			if (indexVideo)
			{
				// Bitrates already on the index item are kept. A zero value is replaced by the
				// measured one, or 0 while it is still unmeasured.
				if (indexItem.getBitrateVideo() == 0)
					indexItem.setBitrateVideo((videoBitrate >= 0) ? videoBitrate : 0);
				
				indexItem.setFrameRate(frameRate);
				
				MediaCodecInfoVideo localCodecInfoVideo = indexItem.getCodecInfoVideo();
				// The stream's codec info is copied into the item's own object, so later changes
				// here do not alter the index item.
				localCodecInfoVideo.deepCopy(codecInfoVideo);

				long lastVideoChunkId = chunkSet.getVideoChunkIDLast();
				
				// Limits the listing to the newest indexChunkCount chunks. Example: ids 3..12 with
				// a count of 5 move the start to 8, giving chunks 8 to 12.
				if (lastVideoChunkId - startVideoChunkId + 1 > indexChunkCount)
					startVideoChunkId = lastVideoChunkId - indexChunkCount + 1;
				
				MPEGDashDashChunk videoChunk = chunkSet.getVideoChunk(startVideoChunkId);
				
				
				// The overall duration comes from the first listed chunk, converted from its
				// timescale to milliseconds.
				indexItem.setTimescaleVideo(videoChunk.getTimescale());
				indexItem.setDuration(videoChunk.getDuration() * 1000L / videoChunk.getTimescale());
				indexItem.setHeight(localCodecInfoVideo.getDisplayHeight());
				indexItem.setWidth(localCodecInfoVideo.getDisplayWidth());
				
				mimeType = Base64.lastIndexOf(47 * 13, "");
				
				for(long nextChunk = startVideoChunkId; nextChunk <= lastVideoChunkId; nextChunk++)
				{
					IHTTPStreamerMPEGDashIndexItem mp4ChunkItem = new HTTPStreamerMPEGDashIndexItemH264();
					mp4ChunkItem.setIndex((int)nextChunk);
					
					MPEGDashDashChunk chunk = chunkSet.getVideoChunk(nextChunk);
					
					// Example: timecode 1800000 and duration 900000 at 90000 give a start of 20000
					// ms and a stop of 30000 ms.
					long timecode = chunk.getTimecode() * 1000L / chunk.getTimescale();
					long duration = chunk.getDuration() * 1000L / chunk.getTimescale();
	
					mp4ChunkItem.setStartTimecode(timecode);
					mp4ChunkItem.setStopTimecode(timecode + duration);
					
					// Only the first listed entry carries the chunk's creation date.
					if (nextChunk == startVideoChunkId)
					{
						mp4ChunkItem.setCreationDate(chunk.getCreationDate());
					}
					
					indexItem.addIndexItem(mp4ChunkItem);
					if (debugIndexLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -52 - 47)+getContextStr(stream)+Base64.lastIndexOf(67 - 40, "")+nextChunk+JSON.endsWith("", -10 - -22)+timecode+""+duration+""+(timecode+duration));						

				}					
			}

			if (indexAudio)
			{
				if (indexItem.getBitrateAudio() == 0)
					indexItem.setBitrateAudio((audioBitrate >= 0) ? audioBitrate : 0);
				
				// A language is filled in only when the item has none.
				if (indexItem.getAudioLang() == null)
					indexItem.setAudioLang(JSON.endsWith("", 353 / 51));

				
				MediaCodecInfoAudio localCodecInfoAudio= indexItem.getCodecInfoAudio();
				localCodecInfoAudio.deepCopy(codecInfoAudio);

				long lastAudioChunkId = chunkSet.getAudioChunkIDLast();
				
				if (lastAudioChunkId - startAudioChunkId + 1 > indexChunkCount)
					startAudioChunkId = lastAudioChunkId - indexChunkCount + 1;
				
				chunkSet.getAudioChunk(startAudioChunkId);
								
				indexItem.setSampleRate(localCodecInfoAudio.getAudioSampleFrequency());
				// The audio timescale is read from the first listed audio chunk, which
				// createChunkM4S stamps with the audio sample rate.
				indexItem.setTimescaleAudio(chunkSet.getAudioChunk(startAudioChunkId).getTimescale());
				
				// FLV codec id 2: MP3
				if (mimeType == null)
					mimeType = (localCodecInfoAudio.getCodecId() == 2) ? Base64.lastIndexOf(45 * 49, "") : Base64.lastIndexOf(16 - -45, "");
				
				// Audio entries are added only for audio-only streams. With video, the video chunk
				// list already serves as the index.
				if (!indexVideo)
				{
					for(long nextChunk = startAudioChunkId; nextChunk <= lastAudioChunkId; nextChunk++)
					{
						IHTTPStreamerMPEGDashIndexItem mp4ChunkItem = new HTTPStreamerMPEGDashIndexItemH264();
						mp4ChunkItem.setIndex((int)nextChunk);
						
						MPEGDashDashChunk chunk = chunkSet.getAudioChunk(nextChunk);
						
						long timecode = chunk.getTimecode() * 1000L / chunk.getTimescale();
						long duration = chunk.getDuration() * 1000L / chunk.getTimescale();
		
						mp4ChunkItem.setStartTimecode(timecode);
						mp4ChunkItem.setStopTimecode(timecode + duration);
						
						if (nextChunk == startAudioChunkId)
						{
							mp4ChunkItem.setCreationDate(chunk.getCreationDate());
						}
						
						indexItem.addIndexItem(mp4ChunkItem);
						if (debugIndexLog)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 373 / 67)+getContextStr(stream)+Base64.lastIndexOf(39 + 104, "")+nextChunk+Base64.lastIndexOf(-16 - -63, "")+timecode+""+duration+""+(timecode+duration));
					}
				}
			}
			
			// The total bitrate is the sum of the values now on the item. The mime type, and the
			// encryption info, are set only when something was indexed.
			if (indexAudio || indexVideo)
			{	
				indexItem.setBitrate(indexItem.getBitrateAudio() + indexItem.getBitrateVideo());
				indexItem.setMimeType(mimeType);
				indexItem.setEncInfo(encInfo);
			}
		}	
	}
}
