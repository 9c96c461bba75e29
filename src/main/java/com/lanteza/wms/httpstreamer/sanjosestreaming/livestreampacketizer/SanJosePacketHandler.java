/*
 * Cuts a live stream of FLV-style AMF packets (8 audio, 9 video, 18 data) into chunks handed to an
 * ISanJoseChunkWriter. handlePacket can first reorder packets through a LiveReceiverPacketSorter.
 * handlePacketSorted then reads codec configuration and metadata, drops packets that go backwards
 * or come before the first video key frame, and wraps the rest in SanJosePacketHolder objects.
 * handleHolder passes each holder to handleHolderInternal, which writes it to the open chunk,
 * defers it, or marks a chunk boundary; deferred holders are replayed when a boundary is reached.
 * All progress is kept in instance fields, so one instance serves one stream, and setChunkWriter
 * must be called before any holder reaches the write path.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
	/**
	 * Set by resetStream so that the next key frame (or, for audio-only streams, the next holder)
	 * closes the current chunk even if no other break rule fires.
	 */
	private boolean chunkBreakPending = false;
	/**
	 * While true, video packets are dropped until a key frame arrives; audio and data packets are
	 * not held back by it.
	 */
	private boolean awaitingFirstKeyFrame = true;
	/**
	 * Last accepted timecode per packet type, -1 meaning none yet; a packet whose timecode is
	 * lower than this is treated as out of order.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean firstVideoConfig = true;
	private boolean firstAudioConfig = true;
	/**
	 * Most recent decoded AAC configuration; AAC sample-position tracking below runs only while it
	 * is non-null.
	 */
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	/**
	 * Running AAC sample position paired with audioSampleRate; it advances by one frame's sample
	 * count while packet timecodes stay within 1 ms of the predicted value.
	 */
	private long audioSampleTimecode = -1;
	private SanJosePacketHolder pendingHolder = null;

	/**
	 * Publish codec ids taken from the stream, -1 while unknown; each is set only once, and
	 * whether both are known selects single-track or audio/video chunking.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * False during startup, when every holder is queued until both codecs are known or a wait
	 * limit is hit.
	 */
	private boolean startupDone = false;
	private long startTimecode = -1;
	private int chunkId = 1;
	/**
	 * Holders deferred during startup or at a chunk boundary; handleHolder replays them in arrival
	 * order when a flush is requested.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();

	/**
	 * Milliseconds of stream time, counted from the first holder, to wait for both codec ids
	 * before chunking starts anyway.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Target chunk length in milliseconds; also the grid that key-frame windows are aligned to.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Queue-length limit: passing it ends startup or forces a chunk break so the pending list
	 * cannot grow without bound.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	/**
	 * When true, chunk-break decisions for video use DTS plus the composition offset instead of
	 * DTS alone.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Reordering window in milliseconds; zero or less bypasses the packet sorter entirely.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;
	
	// chunk creation
	private long lastAudioEndTimecode = -1;
	/**
	 * DTS of the key frame chosen to open the next chunk; in audio/video mode audio keeps going
	 * into the current chunk until it reaches this time.
	 */
	private long keyChunkTimecode = -1;
	private boolean keyChunkStarted = false;
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	/**
	 * Key-frame window for the current chunk: start PTS of its first key frame and the next
	 * multiple of chunkDurationTarget above it.
	 */
	private long keyWindowStartPts = -1;
	private long keyWindowEndPts = -1;
	private long keyFrameCount = 0;
	private long audioDurationSum = 0;
	private long audioFrameCount = 0;

	private boolean chunkStarted = false;
	/**
	 * A chunk is not closed when the break is found but on the next holder, so endChunk receives
	 * that holder's timecode as the chunk end.
	 */
	private boolean chunkEndPending = false;
	private ISanJoseChunkWriter chunkWriter = null;
	private int audioPacketsInChunk = 0;
	private int videoPacketsInChunk = 0;
	private int otherPacketsInChunk = 0;
	
	private boolean codecConfigEnabled = true;
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	
	/**
	 * Codec info that applies to the current chunk, with flags so each is passed to the writer
	 * once per chunk.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean chunkAudioCodecSent = false;

	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean chunkVideoCodecSent = false;
	
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;
	
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	/**
	 * One-shot warning flags: cleared after the first out-of-order warning and restored on reset.
	 */
	private boolean audioTimecodeWarned = true;
	private boolean videoTimecodeWarned = true;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	public SanJosePacketHandler()
	{
	}
	
	/**
	 * Clears timecode tracking and out-of-order counters before a new stream; unlike resetStream
	 * it does not request a chunk break.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf(847 / 236, "") + getStreamPath(stream) + "");
	}

	/**
	 * Restarts timecode tracking and the sorter after a burst of out-of-order packets and sets
	 * chunkBreakPending so the next chunk starts cleanly; chunk and codec state are kept.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		audioTimecodeWarned = true;
		videoTimecodeWarned = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		
		awaitingFirstKeyFrame = true;
		chunkBreakPending = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetState()
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		audioTimecodeWarned = true;
		videoTimecodeWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;

		awaitingFirstKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Joins application name, instance name and stream name for log messages.
	 */
	private final String getStreamPath(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		handlePacket(stream, packet, false);
	}
	
	/**
	 * With sorting on, each packet is stored with the current wall-clock time and the sorter
	 * returns those whose window has passed, so a call may deliver none or several packets and
	 * output lags by up to packetSortTime ms.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean useTimecodeDelta)
	{
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet, useTimecodeDelta);
		else
		{
			long sysTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, sysTime);
			List<AMFPacket> sortedPackets = packetSorter.getPackets(sysTime, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for (AMFPacket sortedPacket : sortedPackets)
					handlePacketSorted(stream, sortedPacket, useTimecodeDelta);				
			}
		}
	}

	/**
	 * Classifies one packet, updates codec and metadata state from it, and forwards accepted
	 * packets as holders; exceptions are logged and the packet is dropped, and the out-of-order
	 * check at the end still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket, boolean useTimecodeDelta)
	{
		try
		{
			long timecode = amfPacket.getAbsTimecode();
			int packetType = amfPacket.getType();

			if (amfPacket.getSize() > 0)
			{
				boolean isVideoKey = false;
				boolean isCodecConfig = false;
				
				boolean processPacket = true;
				int videoCodec = -1;
				int audioCodec = -1;

				// 18: data packet
				if (packetType == 18)
				{
					try
					{
						byte[] bytes = amfPacket.getData();
						if (bytes != null && bytes.length > 0)
						{
							int pos = 0;
							// A leading zero byte is skipped before the remainder is parsed as an
							// AMF value list.
							if (bytes[0] == 0x00)
								pos++;
	
							AMFDataList result = new AMFDataList(bytes, pos, bytes.length - pos);
	
							if (result.size() > 1)
							{
								// 2: string
								if (result.get(0).getType() == 2)
								{
									String dataName = result.getString(0);
									// If the first string matches the first constant it is
									// removed, and the next string is compared with the second
									// constant; on a match the whole packet becomes the metadata
									// attached to later holders.
									if (dataName.equals(JSON.endsWith("", 60 + 93)))
										result.remove(0);
	
									if (result.size() > 1 && result.get(0).getType() == 2)
									{
										dataName = result.getString(0);
										if (dataName.equalsIgnoreCase(JSON.endsWith("", 948 / 236)))
											metaDataPacket = amfPacket;
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.lastIndexOf(236 / 60, "") + e.toString());
					}
				}
				
				// Without inline metadata, the stream's provider is asked for start packets and
				// only the first one is used.
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> mdPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(mdPackets, timecode);
						if (mdPackets.size() > 0)
						{
							AMFPacket mdPacket = mdPackets.get(0);
							if (mdPacket != null)
								metaDataPacket = mdPacket;
						}
					}
				}
				
				if (!startupDone)
				{
					if (videoCodecId == -1)
					{
						int _videoCodecId = stream.getPublishVideoCodecId();
						if (_videoCodecId != -1)
						{
							videoCodecId = _videoCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.lastIndexOf(35 * 3, "") + (getStreamPath(stream) +
									Base64.lastIndexOf(1201 / 206, "") + (FLVUtils.videoCodecToString(_videoCodecId))));
							
						}
					}

					if (audioCodecId == -1)
					{
						int _audioCodecId = stream.getPublishAudioCodecId();
						if (_audioCodecId != -1)
						{
							audioCodecId = _audioCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.endsWith("", 61 * 57) + (getStreamPath(stream) +
									JSON.endsWith("", 313 / 55) + (FLVUtils.audioCodecToString(_audioCodecId))));
							
						}
					}
				}	

				// 9: video packet
				if (packetType == 9)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					isVideoKey = FLVUtils.isVideoKeyFrame(amfPacket);
					videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());

					if (isCodecConfig)
					{
						// The switch uses the stream's publish codec id, not the codec read from
						// this packet.
						switch (videoCodecId) {
						// 7: H.264
						case 7:

							H264CodecConfigInfo codecInfo = null;
							// The AVC configuration record starts after the 5-byte FLV video
							// header (frame/codec byte, packet type, 3-byte composition time); a
							// 40-byte packet yields a 35-byte config copy.
							if (amfPacket.getSize() > 5)
								codecInfo = H264Utils.decodeAVCC(amfPacket.getData(), 5);

							if (codecInfo != null)
							{
								byte[] configBytes = new byte[amfPacket.getSize() - 5];
								System.arraycopy(amfPacket.getData(), 5, configBytes, 0, configBytes.length);

								videoCodecInfo = new MediaCodecInfoVideo();
								videoCodecInfo.setCodecId(7);
								videoCodecInfo.setVideoLevel(codecInfo.levelIDC);
								videoCodecInfo.setVideoProfile(codecInfo.profileIDC);
								videoCodecInfo.setVideoWidth(codecInfo.width);
								videoCodecInfo.setVideoHeight(codecInfo.height);
								videoCodecInfo.setDisplayWidth(codecInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(codecInfo.displayHeight);
								videoCodecInfo.setFrameRate(codecInfo.frameRate);
								videoCodecInfo.setCodecConfig(configBytes);
								
								if (firstVideoConfig)
									firstVideoConfig = false;
							}
							break;
						default:
							break;
						}
					}
					
					// Only video packets are gated here; the first key frame is let through and
					// clears the gate.
					if (awaitingFirstKeyFrame)
					{
						if (isVideoKey)
							awaitingFirstKeyFrame = false;
						else
							processPacket = false;
					}
				}
				// 8: audio packet
				else if (packetType == 8)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

					// 10: AAC
					if (isCodecConfig && audioCodec == 10)
					{
						// AAC configuration starts after the 2-byte FLV audio header, so at least
						// 2 config bytes are needed; a shorter packet clears aacFrame.
						if (amfPacket.getSize() >= 4)
							aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
						else
							aacFrame = null;

						if (aacFrame != null)
						{
							byte[] configBytes = new byte[amfPacket.getSize() - 2];
							System.arraycopy(amfPacket.getData(), 2, configBytes, 0, configBytes.length);

							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(aacFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(configBytes);

							if (firstAudioConfig)
								firstAudioConfig = false;
						}
					}

					// 2: MP3
					if (audioCodec == 2 && audioCodecInfo == null)
					{
						// derive the audio codec info from the MP3 frame header
						if (amfPacket.getSize() >= 5)
						{
							byte[] headerBytes = new byte[4];
							MP3HeaderData headerData = new MP3HeaderData();
							System.arraycopy(amfPacket.getData(), 1, headerBytes, 0, 4);
							int frameSize = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, headerData);
							
							if (frameSize != 0)
							{
								MP3BufferedDecoder.decodeHeader(frameSize, 0, headerData);
								// only the single channel mode (3) is mono
								int channelCount = 2;
								// Modes 0 to 2 give two channels and mode 3 gives one; other
								// values leave the default of two.
								switch (headerData.h_mode)
								{
								case 0:
									channelCount = 2;
									break;
								case 1:
									channelCount = 2;
									break;
								case 2: 
									channelCount = 2;
									break;
								case 3: 
									channelCount = 1;
									break;
								default:
									break;
								}
															
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(2);
								audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
								audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
								audioCodecInfo.setAudioChannels(channelCount);
								audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));

								if (firstAudioConfig)
								{
									String codecStr = audioCodecInfo.toCodecsStr();
									
									// Warns once, on the first MP3 configuration, when the derived
									// object type is not 34.
									if (audioCodecInfo.getAudioObjectType() != 34)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf(41 * 57, "") + (getStreamPath(stream) +
												JSON.endsWith("", 7 * 49) + (codecStr) +
												JSON.endsWith("", 23 - -37)));
									
									firstAudioConfig = false;
								}
							}
						}
					}
				}
				else if (packetType != 18)
				{
					processPacket = false;
				}
				// drop packets that are out-of-order
				if (processPacket)
				{
					if (packetType == 9)
					{
						// An equal timecode is accepted; a lower one is dropped and counted, and
						// only the first such drop since the last reset is logged.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (videoTimecodeWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.lastIndexOf(14 - 3, "") + (getStreamPath(stream) + 
										Base64.lastIndexOf(-43 + 124, "") + (timecode + "" + lastVideoTimecode)));
								videoTimecodeWarned = false;
							}
							
							videoOutOfOrderCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							// Any accepted video packet resets the count, so the limit checked
							// below applies to consecutive drops only.
							videoOutOfOrderCount = 0;
							if (processPacket)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 9, videoCodec, isCodecConfig, timecode);
								holder.setKey(isVideoKey);
								holder.setCodecInfo(videoCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(stream, holder);
							}
						}
					}
					else if (packetType == 8)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (audioTimecodeWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.lastIndexOf(49 * 13, "") + (getStreamPath(stream) + 
										Base64.lastIndexOf(53 * 51, "") + (timecode + "" + lastAudioTimecode)));									
								
								audioTimecodeWarned = false;
							}
							
							audioOutOfOrderCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							audioOutOfOrderCount = 0;
							// Default timestamp on a 90 kHz clock: 1000 ms becomes 90000.
							long sampleTimestamp = timecode * 90L;
							if (!isCodecConfig && audioCodec == 10 && aacFrame != null)
							{
								// Example at 44100 Hz with 1024 samples per frame: position 44100
								// predicts 45124, which is round(45124000/44100) = 1023 ms; a
								// packet at 1023 ms matches and gives round(45124*90000/44100) =
								// 92090, while a larger gap re-anchors the position on the
								// packet's own timecode.
								if (audioSampleRate != -1 && audioSampleRate == aacFrame.getSampleRate())
								{
									long nextAudioSampleTimecode = audioSampleTimecode + aacFrame.getSampleCount();
									long nextAudioTimecode = Math.round((nextAudioSampleTimecode * 1000.0) / this.audioSampleRate);
									int timecodeDiff = (int)Math.abs(nextAudioTimecode - timecode);
									if (debugAACTimecodes)
										System.out.println(Base64.lastIndexOf(55 + 38, "") + timecodeDiff + Base64.lastIndexOf(22 - 28, "") + nextAudioTimecode + "" + timecode + "" + this.audioSampleRate);
									if (timecodeDiff <= 1)
									{
										sampleTimestamp = Math.round((nextAudioSampleTimecode * 90000L) / (double)this.audioSampleRate);
										audioSampleTimecode = nextAudioSampleTimecode;
									}
									else
									{
										audioSampleTimecode = Math.round((timecode * this.audioSampleRate)/1000.0);
										
										if (debugAACTimecodes)
											System.out.println(Base64.lastIndexOf(64 + 7, "")+audioSampleTimecode);
									}
								}
								else
								{
									this.audioSampleRate = aacFrame.getSampleRate();
									audioSampleTimecode = Math.round((timecode * this.audioSampleRate)/1000.0);
								}
							}
							if (processPacket)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 8, audioCodec, isCodecConfig, timecode);
								holder.setCodecInfo(audioCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(stream, holder);
							}
						}
					}
					else if (packetType == 18)
					{
						// Data packets that go backwards are dropped silently and do not count
						// toward the reset limit.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
							if (processPacket)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 18, -1, false, timecode);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(stream, holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", -4 - -31)+e.toString());
			e.printStackTrace();
		}
		

		// More than 10 consecutive drops of audio or video restart timecode tracking through
		// resetStream.
		if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(
					Base64.lastIndexOf(52 + 70, "") + 
					getStreamPath(stream) + Base64.lastIndexOf(421 / 72, "") + audioOutOfOrderCount + "" + videoOutOfOrderCount +
							Base64.lastIndexOf(82 - 59, ""));
			audioOutOfOrderCount = 0;
			videoOutOfOrderCount = 0;
			
			resetStream(stream);
		}
	}

	/**
	 * Queues the holder if asked, then on a flush replays a snapshot of the whole queue (this
	 * holder last) through handleHolderInternal with pendingSize 0; holders deferred again are
	 * saved, and when a replayed holder triggers another boundary the saved ones go back to the
	 * front so they land in the following chunk.
	 */
	public void handleHolder(IMediaStream stream, SanJosePacketHolder holder)
	{
		try
		{
			HandlerHolderResult hhResult = handleHolderInternal(holder, false, pendingHolders.size());
			if (hhResult.queueHolder)
				pendingHolders.add(holder);
			
			if (hhResult.flushQueue)
			{
				List<SanJosePacketHolder> origPendingHolders = new ArrayList<SanJosePacketHolder>();
				origPendingHolders.addAll(pendingHolders);
				pendingHolders.clear();
				List<SanJosePacketHolder> saveHolders = new ArrayList<SanJosePacketHolder>();
				
				int failCount = 0;
				// Caps boundary restarts at ten times the snapshot size; when the cap is passed,
				// saved holders and the rest of the snapshot are dropped and the queue ends up
				// empty.
				int failCountMax = 10*origPendingHolders.size();
				while (origPendingHolders.size() > 0)
				{
					SanJosePacketHolder pHolder = origPendingHolders.remove(0);
					hhResult = handleHolderInternal(pHolder, true, 0);
					if (hhResult.queueHolder)
						saveHolders.add(pHolder);
					
					if (hhResult.flushQueue)
					{
						if (origPendingHolders.size() > 0)
						{
							origPendingHolders.addAll(0, saveHolders);
							saveHolders.clear();
							failCount++;
							if (failCount > failCountMax)
							{
								saveHolders.clear();
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(JSON.endsWith("", 57 * 3) + getStreamPath(stream) + Base64.lastIndexOf(54 - -49, ""));
								break;
							}
						}
					}
				}			

				pendingHolders.addAll(saveHolders);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.lastIndexOf(205 / 44, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * queueHolder means the holder is kept for later instead of being written now; flushQueue
	 * means a boundary or the end of startup was reached and the queue should be replayed.
	 */
	class HandlerHolderResult
	{
		boolean queueHolder = false;
		boolean flushQueue = false;
	}
	
	/**
	 * Applies the chunking rules to one holder and reports whether it was deferred and whether a
	 * flush is due; a holder that is not deferred is written to the current chunk before the
	 * method returns.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean replayFiltered, int pendingSize)
	{
		HandlerHolderResult hhResult = new HandlerHolderResult();

		long timecode = holder.getTimecode();
		long endTimecode = timecode + holder.getDuration();
		int packetType = holder.getType();
		int codec = holder.getCodec();

		long timecodeOffset = 0;
		long holderTimecode = holder.getTimecode();
		// With chunkBreakOnPTS, a video DTS of 10000 and a composition offset of 66 give a
		// decision time of 10066.
		if (packetType == 9 && holder.getPacket() != null)
			timecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if (chunkBreakOnPTS)
			holderTimecode += timecodeOffset;
		
		// During startup every holder is queued; the first holder's timecode is the reference for
		// waitForCodecTime, and ending startup asks for a flush so the queue is replayed with
		// normal rules.
		if (!startupDone)
		{
			// queue holders until both codecs are known or the wait limits are hit
			boolean retVal = false;
			
			if (startTimecode == -1)
				startTimecode = timecode;
			
			if (videoCodecId == -1 || audioCodecId == -1)
			{
				if (pendingSize <= maxSaveHolderSize && (timecode - startTimecode) <= waitForCodecTime)
				{
					hhResult.queueHolder = true;
					retVal = true;
				}
				else
				{
					startupDone = true;
					hhResult.queueHolder = true;
					hhResult.flushQueue = true;
					retVal = true;
				}
			}
			else
			{
				startupDone = true;
				hhResult.queueHolder	 = true;
				hhResult.flushQueue = true;
				retVal = true;
			}
			
			if (retVal)
				return hhResult;
		}
		
		// finish pending chunk
		if (chunkEndPending)
		{
			endChunk(timecode);
			lastAudioEndTimecode = -1;
			keyChunkTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			keyWindowStartPts = -1;
			keyWindowEndPts = -1;
			keyChunkStarted = false;
			chunkAudioCodecInfo = null;
			chunkAudioCodecSent = false;
			chunkVideoCodecInfo = null;
			chunkVideoCodecSent = false;
			metaDataSent = false;
			keyFrameCount = 0;
			audioFrameCount = 0;
			audioDurationSum = 0;
			chunkEndPending = false;
		}
		
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = timecode;
			chunkStartPts = holderTimecode;
		}
		
		boolean chunkCreateNow = false;
		// Single-track mode: only one codec id is known, so breaks are based on video key frames
		// or on audio duration alone.
		if (videoCodecId == -1 || audioCodecId == -1)
		{
			// audio-only or video-only
			if (videoCodecId != -1)
			{
				// video-only
				if (holder.isKey())
				{
					boolean breakNow = false;
					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (codecInfo != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfo))
						{
							breakNow = true;
						}
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = codecInfo;
					
					}

					if (chunkBreakPending)
					{
						breakNow = true;
						chunkBreakPending = false;
					}
					
					keyFrameCount++;
					
					// With a 10000 ms target, a first key frame at PTS 23500 sets the window end
					// to 30000, so the first key frame at or after 30000 ends the chunk.
					if (keyWindowStartPts < 0)
					{
						keyWindowStartPts = holderTimecode;
						keyWindowEndPts = ((holderTimecode / chunkDurationTarget)+1)*chunkDurationTarget;
					}
					
					// The breaking key frame is queued, so after the flush it becomes the first
					// packet of the new chunk.
					if (breakNow || (keyFrameCount > maxChunkKeyCount || holderTimecode < chunkStartPts || holderTimecode >= keyWindowEndPts))
					{
						keyChunkTimecode = timecode;
						keyChunkStarted = true;
						chunkCreateNow = true;
						hhResult.queueHolder = true;
					}
				}
			}
			else
			{
				// audio-only
				boolean breakNow = false;
				if (chunkBreakPending)
				{
					breakNow = true;
					chunkBreakPending = false;
				}
				
				// The audio holder that reaches the target is written first and so closes the
				// current chunk; for example a chunk starting at 0 breaks on a holder ending at
				// 10000.
				if (breakNow || (pendingSize > maxSaveHolderSize || endTimecode < chunkStartTimecode || (endTimecode-chunkStartTimecode) >= chunkDurationTarget))
					chunkCreateNow = true;
			}
		}
		else
		{
			// Audio/video mode: once a breaking key frame is chosen, all later video is queued
			// while audio keeps filling the current chunk until it reaches that key frame's time.
			boolean keyHolder = false;
			if (packetType == 9)
			{
				// Resetting on every video packet means the audio-duration break below needs at
				// least 100 audio packets in a row.
				audioFrameCount = 0;
				
				if (keyChunkStarted)
				{
					hhResult.queueHolder = true;
					keyHolder = holder.isKey(); 					
				}
				else
				{
					if (holder.isKey())
					{
						boolean breakNow = false;
						MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (codecInfo != null)
						{
							if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(codecInfo))
							{
								breakNow = true;
							}
							if (chunkVideoCodecInfo == null)
								chunkVideoCodecInfo = codecInfo;
						
						}
					
						if (chunkBreakPending)
						{
							breakNow = true;
							chunkBreakPending = false;
						}
						
						keyFrameCount++;
						
						if (keyWindowStartPts < 0)
						{
							keyWindowStartPts = holderTimecode;
							keyWindowEndPts = ((holderTimecode / chunkDurationTarget)+1)*chunkDurationTarget;
						}
						
						if (breakNow || (keyFrameCount > maxChunkKeyCount || holderTimecode < chunkStartPts || holderTimecode >= keyWindowEndPts))
						{
							keyChunkTimecode = timecode;
							keyChunkStarted = true;
							hhResult.queueHolder = true;
						}
					}
				}
			}
			else if (packetType == 8)
			{
				audioFrameCount++;

				long sampleDuration = 0;
				if (lastAudioEndTimecode >= 0)
					sampleDuration = endTimecode - lastAudioEndTimecode;
				
				// fall back to a fixed duration when the timecode goes backwards
				if (sampleDuration < 0)
					sampleDuration = 47;
				
				audioDurationSum += sampleDuration;
				
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				lastAudioEndTimecode = endTimecode;
			}
			
			// The boundary fires on 100 consecutive audio frames totalling the target, or, after a
			// key frame was chosen, on an oversized queue, a second key frame, or audio reaching
			// the key frame's time; an audio holder that triggers it is queued for the next chunk.
			if ((audioFrameCount >= 100 && audioDurationSum >= chunkDurationTarget) ||
					keyChunkStarted && (pendingSize > maxSaveHolderSize || keyHolder ||  lastAudioEndTimecode >= keyChunkTimecode))
			{
				chunkCreateNow = true;
				if (packetType == 8)
					hhResult.queueHolder = true;
			}
		}
		
		// The write path opens the chunk on demand at its start timecode and sends metadata and
		// codec info once per chunk before the packet itself.
		if (!hhResult.queueHolder)
		{
			if (!chunkStarted)
			{
				beginChunk(chunkStartTimecode);
				chunkStarted = true;
			}
			
			if (!metaDataSent)
			{
				AMFPacket mdPacket = holder.getMetaDataPacket();
				if (mdPacket != null)
				{
					SanJosePacketHolder mdHolder = new SanJosePacketHolder(mdPacket, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(mdHolder);
					metaDataSent = true;
				}
			}
			
			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

			if (chunkAudioCodecInfo != null && !chunkAudioCodecSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				chunkAudioCodecSent = true;
			}		

			if (chunkVideoCodecInfo != null && !chunkVideoCodecSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				chunkVideoCodecSent = true;
			}	
			
			boolean processPacket = true;
			// The writer can turn off audio, video or data; skipped holders still count as handled
			// and are not queued.
			switch (holder.getType())
			{
			case 8:
				if (!chunkWriter.isPacketizeAudio())
					processPacket = false;
				break;
			case 9:
				if (!chunkWriter.isPacketizeVideo())
					processPacket = false;
				break;
			case 18:
				if (!chunkWriter.isPacketizeData())
					processPacket = false;
				break;
			default:
				break;
			}
			
			if (processPacket)
				writeHolder(holder);
		}
		
		// A chunk is marked for closing only if one is open, but a flush is requested either way
		// so queued holders are replayed.
		if (chunkCreateNow)
		{
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}
			hhResult.flushQueue = true;
		}
		
		return hhResult;
	}

	/**
	 * Resets the per-chunk packet counts that writeHolder uses to detect the first audio and video
	 * packet of a chunk.
	 */
	private final void beginChunk(long timecode)
	{
		chunkWriter.startChunk(chunkId, videoCodecId, audioCodecId, timecode);
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		otherPacketsInChunk = 0;
	}
	
	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		otherPacketsInChunk = 0;
	}

	/**
	 * Writes a holder, putting a codec configuration packet before the first H.264 video and the
	 * first AAC audio of each chunk so every chunk carries its own decoder setup.
	 */
	private final void writeHolder(SanJosePacketHolder holder)
	{
		int packetType = holder.getType();

		if (chunkWriter != null)
		{
			long timecode = holder.getTimecode();
			
			if (packetType == 9 && videoPacketsInChunk == 0 && holder.getCodec() == 7)
			{
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						byte[] buff = new byte[5+codecConfig.length];
						// 0x17 is an FLV key frame with codec 7, byte 1 value 0 marks a sequence
						// header, and the three composition-time bytes stay zero.
						buff[0] = (byte)0x17;
						buff[1] = (byte)0x00; // seq_hdr
						System.arraycopy(codecConfig, 0, buff, 5, codecConfig.length);

						AMFPacket newCodecPacket = new AMFPacket(9, 0, buff.length);
						newCodecPacket.setAbsTimecode(timecode);
						newCodecPacket.addData(buff, 0, buff.length);

						SanJosePacketHolder newHolder = new SanJosePacketHolder(newCodecPacket, 9, 7, false, timecode);
						chunkWriter.addToChunk(newHolder);
					}
				}
			}

			if (packetType == 8 && audioPacketsInChunk == 0 && holder.getCodec() == 10)
			{
				MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				if (audioCodecInfo != null)
				{
					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						byte[] buff = new byte[2+codecConfig.length];
						// 0xAF is FLV sound format 10 with rate, size and stereo bits set; byte 1
						// value 0 marks an AAC sequence header.
						buff[0] = (byte)0xAF;
						buff[1] = (byte)0x00;
						System.arraycopy(codecConfig, 0, buff, 2, codecConfig.length);

						AMFPacket newCodecPacket = new AMFPacket(8, 0, buff.length);
						newCodecPacket.setAbsTimecode(timecode);
						newCodecPacket.addData(buff, 0, buff.length);
												
						SanJosePacketHolder newHolder = new SanJosePacketHolder(newCodecPacket, 8, 10, false, timecode);
						chunkWriter.addToChunk(newHolder);
					}
				}
			}
			chunkWriter.addToChunk(holder);
		}
		
		// Counts are updated even without a writer, so first-packet detection follows holders
		// passed here, not holders actually written.
		if (packetType == 9)
			videoPacketsInChunk++;
		else if (packetType == 8)
			audioPacketsInChunk++;
		else
			otherPacketsInChunk++;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Measured in milliseconds of stream timecode from the first holder, not wall-clock time.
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
	 * Used as a divisor for the key-frame window, so it must not be zero.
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
	
	public void setChunkWriter(ISanJoseChunkWriter writer)
	{
		this.chunkWriter = writer;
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
	 * Compared with the pending queue length, both to end startup early and to force a chunk
	 * break.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Values of zero or less send packets straight to handlePacketSorted without reordering.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}
	
	public boolean isChunkBreakOnPTS()
	{
		return this.chunkBreakOnPTS;
	}
	
	/**
	 * Changes whether video breaks are judged on PTS (DTS plus composition offset) or on DTS
	 * alone.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}
