/*
 * Converts a live stream's FLV-style packets (type 8 audio, 9 video, 18 data) into timed chunks
 * handed to an ICupertinoChunkWriter. handlePacket can reorder packets through a
 * LiveReceiverPacketSorter. It parses codec config into audio and video codec info, drops video
 * until a keyframe, aligns audio timestamps to a sample clock, and wraps each packet in a
 * CupertinoPacketHolder with a 90 kHz timestamp, grouping audio holders. handleHolder passes each
 * holder to handleHolderInternal, which buffers everything until the codecs are known. After that
 * it decides per holder whether to write it into the open chunk or hold it back, and when to break
 * the chunk. Held-back holders stay in pendingHolders and are replayed after each break, so
 * setChunkWriter must be called before holders reach that logic.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> handlerClass = CupertinoPacketHandler.class;
	
	/**
	 * Set by resetStream. The next video keyframe, or the next holder in the no-video branch, then
	 * counts as a codec change and forces a chunk break; the flag is cleared when used.
	 */
	private boolean pendingCodecChange = false;
	/**
	 * While true, video packets that are not keyframes are not saved. It starts true and both
	 * reset paths set it again.
	 */
	private boolean waitingForKeyFrame = true;
	
	/**
	 * Last accepted timecode per packet type, in milliseconds; -1 means none yet. A packet earlier
	 * than its type's last value is not turned into a holder.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * These flags let each codec config be logged only on its first successful parse per instance.
	 * Nothing in the class sets them back to true.
	 */
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	/**
	 * Last decoded AAC codec config. Its sample rate and per-frame sample count drive AAC
	 * timestamp alignment, so AAC frames keep their plain millisecond time until a config has been
	 * decoded.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Sample clocks per audio codec: the sample rate and the running position in samples. -1 means
	 * the clock has not started; a rate change restarts it.
	 */
	private int aacSampleRate = -1;
	private long aacSamplePosition = -1;
	private int mp3SampleRate = -1;
	private long mp3SamplePosition = -1;
	private int ac3SampleRate = -1;
	private long ac3SamplePosition = -1;
	/**
	 * Audio holders collect here until audioGroupCount of them are present, and are then passed on
	 * as one holder.
	 */
	private CupertinoPacketHolder audioGroup = null;
	/**
	 * Codec ids reported by the published stream; -1 means not known yet. They decide the chunk
	 * mode and which branch of handleHolderInternal runs.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * Codec ids read from the first packet bytes of each type. startChunk falls back to them when
	 * the published ids are still -1.
	 */
	private int detectedVideoCodec = -1;
	private int detectedAudioCodec = -1;
	/**
	 * While false, every holder is kept in pendingHolders and nothing is written.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first audio or video holder seen while codecs are unresolved; it starts the
	 * waitForCodecTime timer.
	 */
	private long firstHolderTimecode = -1;

	/**
	 * Passed to the writer on each chunk start. It becomes 2, 3 or 4 when the audio codec is 2, 10
	 * or 1 and there is no video (or the writer does not packetize video); startChunk sets it back
	 * to 1 if a valid video codec appears.
	 */
	private int chunkMode = 1;
	
	/**
	 * Holders held back by handleHolderInternal (save result), kept in arrival order and replayed
	 * on each flush.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	
	/**
	 * Tuning values; millisecond values are compared against packet timecodes.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private boolean debugAACTimecodes=false;
	private boolean debugMP3Timecodes=false;
	private boolean debugAC3Timecodes=false;
	
    private byte[] mp3HeaderBytes = null;
    private MP3HeaderData mp3HeaderData = null;
	private boolean enableDataEvents = true;
	
	/**
	 * Codec info for the current chunk and whether it has been given to the writer yet. All four
	 * are cleared when a pending chunk end is processed, so each chunk sends its own codec info
	 * once.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	/**
	 * Per-chunk break state, all reset to -1 or false when a chunk ends. chunkBreakTimecode is the
	 * time of the keyframe that will start the next chunk; the window bounds come from the first
	 * keyframe's pts.
	 */
	private long lastAudioEndTimecode = -1;
	private long chunkBreakTimecode = -1;
	
	private boolean chunkBreakPending = false;
	private long firstChunkTimecode = -1;
	private long firstChunkPts = -1;
	private long firstChunkTimecode90 = -1;
	private long chunkWindowStart = -1;
	private long chunkWindowEnd = -1;

	/**
	 * Per-chunk counters. chunkStarted says the writer has an open chunk; chunkEndPending defers
	 * closing it until the next valid holder.
	 */
	private long keyFrameCount = 0;
	private long audioDuration = 0;
	private long audioPacketCount = 0;
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	
	private ICupertinoChunkWriter chunkWriter = null;
		
	/**
	 * A video config packet that arrived while waiting for a keyframe. It is emitted just before
	 * the first accepted video packet.
	 */
	private AMFPacket pendingVideoConfigPacket = null;
	
	private boolean mediaDataReady = true;
	private String streamPath = null;
	
	private int outOfOrderVideoCount = 0;
	private int outOfOrderAudioCount = 0;
	private boolean warnOutOfOrderVideo = true;
	private boolean warnOutOfOrderAudio = true;

	/**
	 * Latest decoded codec config for the whole stream. These are passed to startChunk, unlike the
	 * per-chunk audioCodecInfo and videoCodecInfo.
	 */
	private MediaCodecInfoAudio audioConfigInfo = null;
	private MediaCodecInfoVideo videoConfigInfo = null;

	/**
	 * Used only when packetSortTime is above zero. Each reset replaces it, so packets still held
	 * in the old sorter are never delivered.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	private boolean assumeStreamHasVideo = false;
	
	/**
	 * Outcome for one holder. save means keep it in pendingHolders instead of writing it now.
	 * flush means replay all pending holders. With both false, an unresolved-phase or non-saved
	 * holder is simply written or, for invalid codecs, dropped.
	 */
	class HandlerHolderResult
	{
		boolean save = false;
		boolean flush = false;
	}
	
	/**
	 * Clears the out-of-order and keyframe state and logs the stream path. Unlike resetStream, it
	 * does not force a chunk break on the next keyframe.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.lastIndexOf(97 - 19, "") + getStreamPath(stream) + "");
	}

	/**
	 * Called after too many late packets. Besides clearing timing state, it sets
	 * pendingCodecChange so the next keyframe starts a new chunk, and it replaces the sorter.
	 */
	public void resetStream(IMediaStream stream)
	{
		outOfOrderVideoCount = 0;
		outOfOrderAudioCount = 0;
		warnOutOfOrderVideo = true;
		warnOutOfOrderAudio = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		
		waitingForKeyFrame = true;
		pendingCodecChange = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetState()
	{
		outOfOrderVideoCount = 0;
		outOfOrderAudioCount = 0;
		warnOutOfOrderVideo = true;
		warnOutOfOrderAudio = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		
		waitingForKeyFrame = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final String getStreamPath(IMediaStream stream)
	{
		// Joins application name, instance name and stream name with empty separators.
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}
	
	/**
	 * With packetSortTime at or below zero each packet goes straight through. Otherwise the packet
	 * is added with the current wall-clock time, and whatever the sorter releases for that sort
	 * window is processed in the order returned.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet);
		else
		{
			long ct = System.currentTimeMillis();
			packetSorter.addPacket(packet, ct);
			List<AMFPacket> packets = packetSorter.getPackets(ct, packetSortTime);
			
			if (packets.size() > 0)
			{
				for(AMFPacket p : packets)
					handlePacketSorted(stream, p);
			}
		}
		
	}

	
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		// Stored so that handleHolderInternal, which logs from held holders later, can still name
		// the stream.
		streamPath = getStreamPath(stream);

		boolean isConnected = true;
		if (isConnected)
			handlePacket(stream, packet, false);
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean flushing)
	{
		try
		{			
			long pktTime = packet.getAbsTimecode();
			int type = packet.getType();
			int size = packet.getSize();
			
			// Zero-size packets are ignored entirely, including the out-of-order bookkeeping
			// below, which only reads the counters.
			if (size > 0)
			{	
				boolean save = true;
				boolean isCodecConfig = false;
				boolean isKeyFrame = false;
				
				if (!codecsResolved)
				{
					// Published codec ids are read until they become known; each is logged once
					// together with whether it is supported.
					if (videoCodecId == -1)
					{
						int ivc = stream.getPublishVideoCodecId();
						if (ivc != -1)
						{
							videoCodecId = ivc;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(43 * 39, "") + getStreamPath(stream) + Base64.lastIndexOf(114 - 37, "") + FLVUtils.videoCodecToString(ivc) + JSON.endsWith("", 47 * 63) + (isValidVideoCodec(ivc)));
						}
					}

					if (audioCodecId == -1)
					{
						int iac = stream.getPublishAudioCodecId();
						if (iac != -1)
						{
							audioCodecId = iac;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(1202 / 181, "") + getStreamPath(stream) + JSON.endsWith("", 584 / 84) + FLVUtils.audioCodecToString(iac) + JSON.endsWith("", 342 / 68) + (isValidAudioCodec(iac)));
						}
					}

				}
				
				int codec = -1;
				// Video tag. Keyframe and config flags plus the codec id come from the tag's
				// header bytes.
				if (type == 9)
				{	
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
					codec = FLVUtils.getVideoCodec(packet.getFirstByte());
					
					if (detectedVideoCodec == -1 && codec != -1)
						detectedVideoCodec = codec;
					
					if (isCodecConfig)
					{
						switch (codec)
						{
							case 7:
								// In an FLV AVC config tag, the decoder config record starts after
								// 5 bytes: the flags byte, the packet type and a 3-byte
								// composition time. Tags of 5 bytes or fewer yield no info.
								H264CodecConfigInfo h264info = (packet.getSize() > 5) ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
								
								if (h264info != null)
								{
									// The stored codec config holds only the bytes after that
									// 5-byte header.
									byte[] configBytes = new byte[packet.getSize()-5];
									System.arraycopy(packet.getData(), 5, configBytes, 0, configBytes.length);
									this.videoConfigInfo = new MediaCodecInfoVideo();
									this.videoConfigInfo.setCodecId(7);
									videoConfigInfo.setVideoLevel(h264info.levelIDC);
									videoConfigInfo.setVideoProfile(h264info.profileIDC);
									videoConfigInfo.setVideoWidth(h264info.width);
									videoConfigInfo.setVideoHeight(h264info.height);
									videoConfigInfo.setDisplayWidth(h264info.displayWidth);
									videoConfigInfo.setDisplayHeight(h264info.displayHeight);
									videoConfigInfo.setFrameRate(h264info.frameRate);
									videoConfigInfo.setCodecConfig(configBytes);
									
									if (videoConfigPending)
									{
										String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoConfigInfo, 1);
										// Picks one of two log messages by whether the profile is
										// above 77 or the level is above 31; both carry the codecs
										// string and the decoded info.
										if (videoConfigInfo.getVideoProfile() > 77 || videoConfigInfo.getVideoLevel() > 31)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(-24 - 59, "") + getStreamPath(stream) + Base64.lastIndexOf(404 / 62, "") + codecsStr + Base64.lastIndexOf(66 - 47, "") + h264info.toString());
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(902 / 231, "") + getStreamPath(stream) + Base64.lastIndexOf(15 * 27, "") + codecsStr + JSON.endsWith("", 31 * 43) + h264info.toString());
											
										videoConfigPending = false;
									}
								}
							break;
						}
					}
					
					// Until a keyframe arrives, video is dropped. A config packet seen meanwhile
					// is remembered, and the last one wins. The first keyframe clears the wait and
					// is itself saved.
					if (waitingForKeyFrame)
					{
						if (isKeyFrame)
							waitingForKeyFrame = false;
						else
						{
							save = false;
							if (isCodecConfig)
								pendingVideoConfigPacket = packet;
						}
					}
				}
				else if (type == 8)
				{					
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					codec = FLVUtils.getAudioCodec(packet.getFirstByte());
					
					if (detectedAudioCodec == -1 && codec != -1)
						detectedAudioCodec = codec;
					
					if (isCodecConfig && codec == 10)
					{					
						// The AAC config follows a 2-byte header (flags byte and AAC packet type),
						// so at least 4 bytes are needed. A failed decode sets aacFrame to null,
						// which stops AAC timestamp alignment until a valid config arrives.
						aacFrame = (packet.getSize() >= 4) ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						
						if (aacFrame != null)
						{
							byte[] codecConfig = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
							audioConfigInfo = new MediaCodecInfoAudio();
							audioConfigInfo.setCodecId(10);
							audioConfigInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioConfigInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioConfigInfo.setAudioChannels(aacFrame.getChannels());
							audioConfigInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioConfigInfo.setCodecConfig(codecConfig);
							
							if (audioConfigPending)
							{
								String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 1);
								if (aacFrame.getChannels() > 2 || aacFrame.getSampleRate() > 48000)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.endsWith("", 500 / 111) + getStreamPath(stream) + Base64.lastIndexOf(647 / 175, "") + codecsStr + JSON.endsWith("", 905 / 147) + aacFrame.toString());
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(51 * 7, "") + getStreamPath(stream) + JSON.endsWith("", 97 - 25) + codecsStr + Base64.lastIndexOf(27 * 39, "") + aacFrame.toString());
								
								audioConfigPending = false;
							}
						}
					}
					
		            // Codec id 1 is parsed with the AC-3 decoder, skipping the flags byte. It
		            // builds audio info only while none exists, and needs at least 9 bytes.
		            if (codec == 1)
		            {	
		            	if (audioConfigInfo == null)
		            	{
		    	            if (packet.getSize() >= 9)
		    	            {
		    	            	int ac3Skip = 1;
		    	            	AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), ac3Skip, packet.getSize()-ac3Skip);
		    	            	
		    	            	if (ac3Frame != null)
		    	            	{
			    					audioConfigInfo = new MediaCodecInfoAudio();
			    					audioConfigInfo.setCodecId(1);
			    					audioConfigInfo.setAudioObjectType(0);
			    					audioConfigInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
			    					audioConfigInfo.setAudioChannels(ac3Frame.getChannels());
			    					audioConfigInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
			    					audioConfigInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));

									if (audioConfigPending)
									{
										String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioConfigInfo, 1);
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(886 / 168, "") + getStreamPath(stream) + JSON.endsWith("", 47 * 9) + codecsStr + JSON.endsWith("", 57 + 97) + ac3Frame.toString());
										audioConfigPending = false;
									}
		    	            	}
		    	            }
		            	}
		            }
		            else if (codec == 2)
		            {
		            	if (audioConfigInfo == null)
		            	{
		            		if (packet.getSize() >= 5)
		            		{
		            			// The MPEG audio header is the 4 bytes after the flags byte.
		            			// syncHeader returns 0 when no header is found, and then no info
		            			// is built.
		            			byte[] headerBytes = new byte[4];
		            			MP3HeaderData headerData = new MP3HeaderData();
		            			System.arraycopy(packet.getData(), 1, headerBytes, 0, headerBytes.length);
		            			int hklen = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, headerData);
		            			if (hklen != 0)
		            			{
		            				MP3BufferedDecoder.decodeHeader(hklen, 0, headerData);
	
		            				// Header mode 3 maps to one channel; every other mode,
		            				// including unexpected values, gives two.
		            				int audioChannels = 2;
		            				switch (headerData.h_mode)
		            				{
		            					case 0:
		            						audioChannels = 2;
		            						break;
		            					case 1:
		            						audioChannels = 2;
		            						break;
		            					case 2:
		            						audioChannels = 2;
		            						break;
		            					case 3:
		            						audioChannels = 1;
		            						break;
		            				}
	
			    					audioConfigInfo = new MediaCodecInfoAudio();
			    					audioConfigInfo.setCodecId(2);
			    					audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
			    					audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
			    					audioConfigInfo.setAudioChannels(audioChannels);
			    					audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
		
									if (audioConfigPending)
									{
										String codecsStr = audioConfigInfo.toCodecsStr();
										// Logs a warning when the object type derived from the
										// layer is not 34, and an info line otherwise.
										if (audioConfigInfo.getAudioObjectType() != 34)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("", 241 / 57) + getStreamPath(stream) + Base64.lastIndexOf(-10 - 48, "") + codecsStr + JSON.endsWith("", 35 * 33));
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf(-66 - 25, "") + getStreamPath(stream) + JSON.endsWith("", -23 - 38) + codecsStr + Base64.lastIndexOf(1256 / 183, ""));
										
										audioConfigPending = false;
									}
		            			}
		            		}
		            	}
		            }
				}					
				else if (type != 18)
					save = false;
				
				if (save)
				{
					if (type == 9)
					{
						// A video packet older than the last accepted one is not saved and
						// increments outOfOrderAudioCount; the warn flag limits this to one
						// warning until a reset. An equal timecode is accepted.
						if (lastVideoTimecode >= 0 && pktTime < lastVideoTimecode)
						{
							if (warnOutOfOrderAudio)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.lastIndexOf(596 / 117, "") + getStreamPath(stream) + Base64.lastIndexOf(94 + 95, "") + pktTime + "" + lastVideoTimecode);
								warnOutOfOrderAudio = false;
							}
							
							outOfOrderAudioCount++;
						}
						else
						{
							lastVideoTimecode = pktTime;
							outOfOrderAudioCount = 0;
							
							if (save)
							{
								// The deferred config holder is stamped with this packet's time
								// and handled first, so the writer sees the config before the
								// frame that uses it.
								if (pendingVideoConfigPacket != null)
								{
									CupertinoPacketHolder cupertinoPacketHolder = new CupertinoPacketHolder(pendingVideoConfigPacket, 9, codec, true, pktTime, pktTime * 90L);
									pendingVideoConfigPacket = null;
									handleHolder(stream, cupertinoPacketHolder);
								}
								
								// Milliseconds become 90 kHz ticks by multiplying by 90, e.g. 1000
								// ms gives 90000.
								CupertinoPacketHolder cupertinoPacketHolder = new CupertinoPacketHolder(packet, 9, codec, isCodecConfig, pktTime, pktTime * 90L);
								cupertinoPacketHolder.setKey(isKeyFrame);
								cupertinoPacketHolder.setCodecInfo(videoConfigInfo);
								
								handleHolder(stream, cupertinoPacketHolder);
							}
						}
					}
					else if (type == 8)
					{
						// Late audio is handled the same way, counted in outOfOrderVideoCount.
						if (lastAudioTimecode >= 0 && pktTime < lastAudioTimecode)
						{
							if (warnOutOfOrderVideo)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.lastIndexOf(7 * 31, "") + getStreamPath(stream) + Base64.lastIndexOf(60 + 67, "") + pktTime + "" + lastAudioTimecode);
								warnOutOfOrderVideo = false;
							}
							
							outOfOrderVideoCount++;
						}
						else
						{
							lastAudioTimecode = pktTime;
							outOfOrderVideoCount = 0;
							
				        	// Default 90 kHz time. The sample-clock blocks below replace it only
				        	// when the predicted time agrees with the packet time.
				        	long pktTime90 = pktTime * 90L;
							
				            if (size >= 9 && codec == 1)
				            {	
				            	int ac3Skip = 1;
				            	AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), ac3Skip, packet.getSize()-ac3Skip);
								
				            	if (ac3Frame != null)
				            	{
		            				int sr = ac3Frame.getSampleRate();
		            				int sc = ac3Frame.getSamplesPerFrame();
		            				
		            				// Same scheme as the AAC block: the position is advanced by
		            				// one frame's samples, accepted when within 1 ms of the packet
		            				// time, and recomputed from the packet time otherwise.
		            				if (ac3SampleRate != -1 && ac3SampleRate == sr)
		            				{
		            					long position = ac3SamplePosition + sc;
		            					
		            					long positionTimecode = Math.round(((position * 1000.0) / ac3SampleRate));
		            					
		            					int diff = (int)Math.abs(positionTimecode-pktTime);
		            					
		            					if (debugAC3Timecodes)
											System.out.println(Base64.lastIndexOf(1 + 49, "") + diff + Base64.lastIndexOf(1201 / 206, "") + positionTimecode + "" + pktTime + "" + ac3SampleRate);
		            					
		            					if (diff > 1)
		            					{
		            						ac3SamplePosition = Math.round(((pktTime * ac3SampleRate) / 1000.0));
		            						if (debugAC3Timecodes)
		            							System.out.println(JSON.endsWith("", -44 - 55) + ac3SamplePosition);
		            					}
		            					else
		            					{
			            					ac3SamplePosition = position;
			            					pktTime90 = Math.round((double)(position * 90000L) / ac3SampleRate);
		            					}
		            				}
		            				else
		            				{
		            					// reset
		            					ac3SampleRate = sr;
		            					// First frame or a new sample rate: start the clock at the
		            					// packet time in samples and keep the plain
		            					// millisecond-based pktTime90.
		            					ac3SamplePosition = Math.round(((pktTime * ac3SampleRate) / 1000.0));
		            				}
				            	}
				            }
							else if (size >= 5 && codec == 2)
							{
								// Header buffers are allocated once and reused for every MP3
								// packet.
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								
	            				System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
								int hklen = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
								
								if (hklen != 0)
								{
									MP3BufferedDecoder.decodeHeader(hklen, 0, mp3HeaderData);
		            				int sc = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
		            				int sr = MP3BufferedDecoder.frequency(mp3HeaderData);
		            				
		            				if (mp3SampleRate != -1 && mp3SampleRate == sr)
		            				{
		            					long position = mp3SamplePosition + sc;
		            					
		            					
		            					long positionTimecode = Math.round(((position * 1000.0) / mp3SampleRate));
		            						
		            					int diff = (int)Math.abs(positionTimecode-pktTime);

		            					if (debugMP3Timecodes)
											System.out.println(JSON.endsWith("", 63 * 31) + diff + JSON.endsWith("", 17 - 19) + positionTimecode + "" + pktTime + "" + mp3SampleRate);
		            					
		            					if (diff > 1)
		            					{
		            						mp3SamplePosition = Math.round(((pktTime * mp3SampleRate) / 1000.0));
		            						if (debugMP3Timecodes)
		            							System.out.println(JSON.endsWith("", 8 + 14) + mp3SamplePosition);
		            					}
		            					else
		            					{
			            					mp3SamplePosition = position;
			            					pktTime90 = Math.round((double)(position * 90000L) / mp3SampleRate);
		            					}
		            				}
		            				else
		            				{
		            					// reset
		            					mp3SampleRate = sr;
		            					mp3SamplePosition = Math.round(((pktTime * mp3SampleRate) / 1000.0));
		            				}
								}
							}
							else if (!isCodecConfig && codec == 10 && aacFrame != null)
							{
		            			// Example at 44100 Hz with 1024 samples per frame: the clock
		            			// starts at a 1000 ms packet as position 44100. For the next
		            			// packet at 1023 ms, position 45124 maps to 1023 ms, a difference
		            			// of 0, so the position is kept and pktTime90 becomes 92090 rather
		            			// than 92070. A difference above 1 ms re-anchors the clock at the
		            			// packet time.
		            			if (aacSampleRate != -1 && aacSampleRate == aacFrame.getSampleRate())
		            			{
		            				long position = aacSamplePosition + aacFrame.getSampleCount();
		            				
		            				long positionTimecode = Math.round(((position * 1000.0) / aacSampleRate));
		            					
		            				int diff = (int)Math.abs(positionTimecode-pktTime);
		            				
		            				if (debugAACTimecodes)
		            					System.out.println(Base64.lastIndexOf(56 - -46, "") + diff + JSON.endsWith("", -7 - 8) + positionTimecode + "" + pktTime + "" + aacSampleRate);
		            				
		            				if (diff > 1)
		            				{
		            					aacSamplePosition = Math.round(((pktTime * aacSampleRate) / 1000.0));
		            					if (debugAACTimecodes)
		            						System.out.println(Base64.lastIndexOf(47 - -51, "") + aacSamplePosition);
		            				}
		            				else
		            				{
		            					aacSamplePosition = position;
			            				pktTime90 = Math.round((double)(position * 90000L) / aacSampleRate);
		            				}
		            			}
		            			else
		            			{
		            				// reset
		            				aacSampleRate = aacFrame.getSampleRate();
		            				aacSamplePosition = Math.round(((pktTime * aacSampleRate) / 1000.0));
		            			}
							}
							
							if (save)
							{
								CupertinoPacketHolder cupertinoPacketHolder = new CupertinoPacketHolder(packet, 8, codec, isCodecConfig, pktTime, pktTime90);
								cupertinoPacketHolder.setCodecInfo(audioConfigInfo);

			            		// A new group takes the time and codec info of its first audio
			            		// packet.
			            		if (audioGroup == null)
			            		{
			            			audioGroup = new CupertinoPacketHolder(null, 8, codec, false, pktTime, pktTime90);
			            			audioGroup.setCodecInfo(audioConfigInfo);
			            		}
				            	
				            	audioGroup.addHolder(cupertinoPacketHolder);
				            	
				            	// Audio reaches handleHolder only as full groups. With the default
				            	// of 3, every third saved audio packet releases a group, and a
				            	// partial group waits for more audio.
				            	if (audioGroup.getPacketCount() >= audioGroupCount)
				            	{
				            		handleHolder(stream, audioGroup);
				            		audioGroup = null;
				            	}
							}
						}
					}
					else if (type == 18)
					{
						// Data packets earlier than the last one are dropped silently; they do not
						// count as out of order.
						if (lastDataTimecode < 0 || pktTime >= lastDataTimecode)
						{
							lastDataTimecode = pktTime;
							
							if (save)
							{
								CupertinoPacketHolder cupertinoPacketHolder = new CupertinoPacketHolder(packet, 18, -1, isCodecConfig, pktTime, pktTime * 90L);
								cupertinoPacketHolder.setKey(isKeyFrame);
								handleHolder(stream, cupertinoPacketHolder);
							}
						}
					}
				}
			}
						
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.endsWith("", 5 * 33) + e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive late packets of one kind trigger resetStream, which drops
		// sorter state and forces a chunk break at the next keyframe.
		if (outOfOrderVideoCount > 10 || outOfOrderAudioCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.endsWith("", 457 / 87) + getStreamPath(stream) + JSON.endsWith("", 713 / 214) + outOfOrderVideoCount + "" + outOfOrderAudioCount + Base64.lastIndexOf(690 / 133, ""));
			outOfOrderVideoCount = 0;
			outOfOrderAudioCount = 0;
			resetStream(stream);
		}
		
	}
	
	/**
	 * The live holder is judged with the current pending count. On a flush, every pending holder
	 * is replayed through handleHolderInternal with a pending size of 0, so size limits do not
	 * fire during replay. Holders it saves again are collected and end up pending once more.
	 */
	public void handleHolder(IMediaStream stream, CupertinoPacketHolder packetHolder)
	{
		try
		{
			HandlerHolderResult results = handleHolderInternal(stream, packetHolder, false, pendingHolders.size());
			
			if (results.save)
				pendingHolders.add(packetHolder);
			
			if (results.flush)
			{
				List<CupertinoPacketHolder> handlerList = new ArrayList<CupertinoPacketHolder>();
				handlerList.addAll(pendingHolders);
				pendingHolders.clear();

				List<CupertinoPacketHolder> saveList = new ArrayList<CupertinoPacketHolder>();							

				int loopCount = 0;
				// Cap on breaks during one replay: ten per replayed holder.
				int maxLoops = handlerList.size()*10;
				
				while(handlerList.size() > 0)
				{	
					CupertinoPacketHolder holder = handlerList.remove(0);
					results = handleHolderInternal(stream, holder, true, 0);

					if (results.save)
						saveList.add(holder);
					
					if (results.flush)
					{
						// If the last holder causes a break, the replay stops and the holders
						// saved so far stay pending.
						if (handlerList.size() <= 0)
							break;
						
						// Holders held back before a mid-list break are put back at the front in
						// their original order, so they are processed again after the chunk
						// change.
						handlerList.addAll(0,saveList);
						saveList.clear();
						loopCount++;
						
						// Once the cap is exceeded, the holders held in saveList are discarded and
						// the replay stops.
						if (loopCount>maxLoops)
						{
							saveList.clear();
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.endsWith("", -55 - 54) + getStreamPath(stream) + JSON.endsWith("", -2 - -8));
							break;
						}
					}
				}
				
				pendingHolders.addAll(saveList);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf(-54 - -9, "") + getStreamPath(stream) + JSON.endsWith("", 1093 / 250) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Only codec 7 counts as valid video.
	 */
	public boolean isValidVideoCodec(int codecId)
	{
		return (codecId == 7);
	}
	
	/**
	 * Valid audio codecs are 10, 2 and 1, the three that handlePacket parses.
	 */
	public boolean isValidAudioCodec(int codecId)
	{
		return (codecId == 10 || codecId == 2 || codecId == 1);
	}
	
	/**
	 * Decides for one holder. Before codecs resolve, every holder is saved. After that, holders
	 * with unsupported codecs are dropped. Then one of three branches (audio and video, video
	 * only, neither valid video) may set a chunk break. Holders not saved are written into the
	 * current chunk, starting it lazily, and a break marks the chunk for closing at the next valid
	 * holder.
	 */
	public HandlerHolderResult handleHolderInternal(IMediaStream stream, CupertinoPacketHolder packetHolder, boolean flushing, int pendingSize)
	{
		HandlerHolderResult results = new HandlerHolderResult();
		long timecode = packetHolder.getTimecode();
		long timecode90 = packetHolder.getTimecode90();
		
		long pts = packetHolder.getTimecode();

		int type = packetHolder.getType();
		
		// video packets may carry a composition offset; with chunkBreakOnPTS it is added to the pts
		long timecodeOffset = 0;
		// Only video holders carrying a packet get the composition offset; a holder without a
		// packet keeps offset 0.
		if (type == 9)
		{
			if (packetHolder.getPacket() != null)
				timecodeOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
		}
		
		if (chunkBreakOnPTS)
			pts += timecodeOffset;
		
		// End time uses the holder's duration, e.g. a group starting at 2000 ms lasting 69 ms ends
		// at 2069.
		long timecodeEnd = timecode + packetHolder.getDuration();
		int codec = packetHolder.getCodec();
					
		if (!codecsResolved)
		{
			boolean doCodecResolve = false;		
			if (type == 9 || type == 8)
			{
				// The wait timer starts at the first audio or video holder; data holders do not
				// start it.
				if (firstHolderTimecode == -1)
					firstHolderTimecode = timecode;
		
				// Resolution waits while a codec id is unknown or an H.264 or AAC stream still
				// lacks its decoded config.
				if (videoCodecId == -1 || audioCodecId == -1 || (videoCodecId == 7 && videoConfigInfo == null) || (audioCodecId == 10 && audioConfigInfo == null))
				{
					// Gives up when more than maxSaveHolderSize holders are pending or
					// waitForCodecTime has passed. With the defaults and a first holder at 5000
					// ms, a holder at 14001 ms ends the wait.
					if (pendingSize > maxSaveHolderSize || (timecode - firstHolderTimecode) > waitForCodecTime)
					{
						codecsResolved = true;
						results.save = true;
						results.flush = true;						
						
						if (assumeStreamHasVideo && videoCodecId == -1)
						{
							videoCodecId = 7;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.lastIndexOf(-50 - -35, ""), Base64.lastIndexOf(63 * 25, ""), StringUtils.valueOf(streamPath), FLVUtils.videoCodecToString(videoCodecId)));
						}
					}
					else
						results.save = true;
				}
				else
				{
					codecsResolved = true;

					results.save = true;
					results.flush = true;
				}
	
				doCodecResolve = true;
			}
			else
			{
				// Data holders are saved and can only finish resolution through the warnings below
				// if an earlier holder already resolved.
				results.save = true;
				doCodecResolve = true;
			}
			
			if (doCodecResolve)
			{
				if (codecsResolved)
				{
					if (videoCodecId != -1 && videoCodecId != 7)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.endsWith("", 99 + 52), JSON.endsWith("", 15 * 15), StringUtils.valueOf(streamPath), FLVUtils.videoCodecToString(videoCodecId)));
					}
					
					if (videoCodecId == 7 && (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1))
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.lastIndexOf(1186 / 222, ""), Base64.lastIndexOf(47 * 15, ""), StringUtils.valueOf(streamPath), FLVUtils.videoCodecToString(videoCodecId) + JSON.endsWith("", 33 - -48) + FLVUtils.audioCodecToString(audioCodecId)));
					}
					
					if (audioCodecId != -1 && audioCodecId != 10 && (audioCodecId != 2) && (audioCodecId != 1))
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.endsWith("", 31 * 39), Base64.lastIndexOf(-22 - 29, ""), StringUtils.valueOf(streamPath), FLVUtils.audioCodecToString(audioCodecId)));
					}
					
					// chunkWriter is used here, so it must be set before resolution completes.
					// Without valid video (or with video packetizing off), audio-only modes follow
					// from the audio codec.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkMode = 2;
					}
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkMode = 3;
					}
		            else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
		            {
						chunkMode = 4;
					}
				}					
			}

			// The holder that completes resolution is saved too, so the flush that follows replays
			// it with every earlier holder.
			return results;
		}

		int packetCodec = 0;
		if (type == 8)
		{
			packetCodec = codec;
			// Unsupported codecs return with save and flush both false, so the holder is neither
			// written nor kept.
			if(!isValidAudioCodec(packetCodec))
				return results;
		}
		else if (type == 9)
		{
			packetCodec = codec;
			if(!isValidVideoCodec(packetCodec))
				return results;
		}
		
		// The chunk is closed at the timecode of the first valid holder after the break. All
		// per-chunk state is then cleared so this holder anchors the next chunk.
		if (chunkEndPending)
		{
			endChunk(timecode);
			
			lastAudioEndTimecode = -1;
			chunkBreakTimecode = -1;
			firstChunkTimecode = -1;
			firstChunkPts = -1;
			firstChunkTimecode90 = -1;
			chunkWindowStart = -1;
			chunkWindowEnd = -1;
			chunkBreakPending = false;
			
			audioCodecInfo = null;
			audioCodecInfoSent = false;
			videoCodecInfo = null;
			videoCodecInfoSent = false;

			keyFrameCount = 0;
			audioPacketCount = 0;
			audioDuration = 0;
			
			chunkEndPending = false;
		}
		
		// The first holder after a reset sets the chunk's start time; startChunk later uses these
		// values.
		if (firstChunkTimecode == -1)
		{
			firstChunkTimecode = timecode;
			firstChunkPts = pts;
			firstChunkTimecode90 = timecode90;
		}
		
		boolean doChunkBreak = false;
		
		// With both valid video and audio, video keyframes choose the break point and audio
		// decides when the break actually happens.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean key = false;
			if (type == 9)
			{
				// Any video holder resets the audio count, so the count-based break below only
				// fires after 100 audio holders with no video in between.
				audioPacketCount = 0;
				
				// Once a break is pending, every later video holder is held for the next chunk. A
				// second keyframe sets key, which forces the break.
				if (chunkBreakPending)
				{
					results.save = true;
					key = packetHolder.isKey();
				}
				else if (packetHolder.isKey())
				{
					keyFrameCount++;

					boolean vcChanged = false;
					MediaCodecInfoVideo holderVideoCodecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
					if (holderVideoCodecInfo != null)
					{
						// The first codec info seen in a chunk is kept. A later keyframe with
						// different info counts as a codec change.
						if (videoCodecInfo != null && !videoCodecInfo.equals(holderVideoCodecInfo))
							vcChanged = true;
						
						if (videoCodecInfo == null)
							videoCodecInfo = holderVideoCodecInfo;
					}
					
					if (pendingCodecChange)
					{
						vcChanged = true;
						pendingCodecChange = false;
					}
					
					// The window runs from the first keyframe's pts to the next multiple of
					// chunkDurationTarget. E.g. 23400 with a target of 10000 gives an end of
					// 30000.
					if (chunkWindowStart < 0)
					{
						chunkWindowStart = pts;
						chunkWindowEnd = ((chunkWindowStart/chunkDurationTarget)+1)*chunkDurationTarget;
					}
					
					// A break is planned on a codec change, more than maxChunkKeyCount keyframes,
					// or a pts before the chunk start or past the window end. The keyframe itself
					// is held back to open the next chunk.
					if (vcChanged || keyFrameCount>maxChunkKeyCount || (pts<firstChunkPts || pts >= chunkWindowEnd))
					{
						chunkBreakTimecode = timecode;
						chunkBreakPending = true;
						results.save = true;
					}
				}
			}
			else if (type == 8)
			{
				audioPacketCount++;
				
				long frameDur = 0;
				// Duration is measured end to end between consecutive audio holders, and is 0 for
				// the first holder of a chunk. A negative value, such as after a timestamp jump
				// back, is replaced by 47 ms.
				if (lastAudioEndTimecode >= 0)
					frameDur = timecodeEnd - lastAudioEndTimecode;

				if (frameDur < 0)
					frameDur = 47;
				
				audioDuration += frameDur;
				
		   		if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();

				lastAudioEndTimecode = timecodeEnd;
			}
			
			// Breaks after enough audio, or, once a break is pending, when too many holders are
			// pending, another keyframe arrives, or audio has reached the break keyframe's time.
			// This lets audio up to the keyframe still land in the closing chunk.
			if ((audioPacketCount >= 100 && audioDuration >= chunkDurationTarget) || (chunkBreakPending && (pendingSize > maxSaveHolderSize || key || lastAudioEndTimecode >= chunkBreakTimecode)))
			{
				// An audio holder that triggers the break is held for the next chunk.
				if (type == 8)
					results.save = true;
				
				doChunkBreak = true;
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// Video only: a qualifying keyframe breaks at once, and it is saved so it opens the
			// next chunk.
			if (packetHolder.isKey())
			{
				boolean vcChanged = false;
				MediaCodecInfoVideo holderVideoCodecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
				if (holderVideoCodecInfo != null)
				{
					if (videoCodecInfo != null && !videoCodecInfo.equals(holderVideoCodecInfo))
						vcChanged = true;
					
					if (videoCodecInfo == null)
						videoCodecInfo = holderVideoCodecInfo;
				}
				
				if (pendingCodecChange)
				{
					vcChanged = true;
					pendingCodecChange = false;
				}
				
				keyFrameCount++;
				
				if (chunkWindowStart < 0)
				{
					chunkWindowStart = pts;
					chunkWindowEnd = ((chunkWindowStart/chunkDurationTarget)+1)*chunkDurationTarget;
				}
				
				if (vcChanged || keyFrameCount>maxChunkKeyCount || (pts<firstChunkPts || pts >= chunkWindowEnd))
				{
					chunkBreakTimecode = timecode;
					chunkBreakPending = true;
					
					doChunkBreak = true;
					results.save = true;
				}
			}
		}
		else
		{
			// No valid video: breaks on a forced codec change, too many pending holders, time
			// going backwards, or reaching the target. E.g. a chunk started at 0 with a target of
			// 10000 breaks after a holder ending at 10023, which is still written to the old
			// chunk.
			boolean vcChanged = false;
			if (pendingCodecChange)
			{
				vcChanged = true;
				pendingCodecChange = false;
			}
			
			if (vcChanged || pendingSize>maxSaveHolderSize || timecodeEnd < firstChunkTimecode || (timecodeEnd-firstChunkTimecode)>=chunkDurationTarget)
				doChunkBreak = true;
		}

		// Holders not held back are written. The chunk is started lazily at the first written
		// holder, using the anchor time set above.
		if (!results.save)
		{
			if (!chunkStarted)
			{
				startChunk(stream, firstChunkTimecode, firstChunkTimecode90);
				chunkStarted = true;
			}
			
			if (packetHolder.getType() == 8 && audioCodecInfo == null)
				audioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
			
			// Codec info reaches the writer once per chunk, before the first packet is added.
			if (audioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(audioCodecInfo);
				audioCodecInfoSent = true;
			}

			if (videoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(videoCodecInfo);
				videoCodecInfoSent = true;
			}
			
			// Holders whose type the writer does not packetize are skipped but still count as
			// processed.
			boolean add = true;
			switch (packetHolder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						add = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						add = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						add = false;
					break;
			}
			
			if (add)
				addToChunk(packetHolder);
		}
		
		if (doChunkBreak)
		{
			// Closing is deferred by setting chunkEndPending. If no chunk was started, the flush
			// still happens but nothing ends.
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}
			
			// A flush replays pending holders so that those held for the new chunk are written.
			results.flush = true;
		}

		return results;
	}
		
	private final void startChunk(IMediaStream stream, long timecode, long timecode90)
	{
		// Published codec ids win; detected ids fill in when the stream did not report them.
		int audioCodec = audioCodecId;
		if (audioCodec == -1)
			audioCodec = detectedAudioCodec;
		
		int videoCodec = videoCodecId;
		if (videoCodec == -1)
			videoCodec = detectedVideoCodec;
		
		// If an audio-only mode was chosen but valid video has now been seen, switches back to
		// mode 1 and logs it.
		if (chunkMode != 1 && isValidVideoCodec(videoCodec))
		{
			this.videoCodecId = videoCodec;
			this.chunkMode = 1;
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.endsWith("", 10 + 91) + getStreamPath(stream) + JSON.endsWith("", 1 + 116));
		}
		
		chunkWriter.startChunk(chunkMode, videoCodec, videoConfigInfo, audioCodec, audioConfigInfo, timecode, timecode90);
	}
	
	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}
	
    private final void addToChunk(CupertinoPacketHolder packetHolder)
    {
    	chunkWriter.addToChunk(packetHolder);
	}
    
    public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Number of audio holders bundled into one group before handleHolder sees them; reaching it
	 * triggers the hand-off.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Milliseconds of holders to buffer while waiting for codec info before resolving anyway.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Sets both the keyframe window size and the audio-duration and no-video break thresholds;
	 * must be non-zero because the window math divides by it.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Required before codec resolution finishes; the chunk decisions call it directly.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Pending-holder count beyond which codec resolution and pending breaks stop waiting.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * Keyframes allowed in one chunk before a break is forced.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A value above zero turns on reordering through the packet sorter with this window.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * When true, video breaks compare pts including the composition offset rather than the plain
	 * timecode.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	/**
	 * When true, an unknown video codec at resolution time is taken to be codec 7, and a warning
	 * is logged.
	 */
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}

}
