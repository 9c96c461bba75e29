/*
 * Turns a live stream's FLV-style packets into DVR chunks and hands them to an IDvrPacketWriter.
 * Packets enter through handlePacket and may be reordered by a LiveReceiverPacketSorter first.
 * handlePacketSorted then filters them by type, drops out-of-order or oversized-delta packets,
 * derives codec info from codec config packets and wraps the rest in DvrPacketHolder objects,
 * grouping audio frames together. handleHolder passes each holder to handleHolderInternal, which
 * either writes it to the current chunk or keeps it in pendingHolders and may ask for that list to
 * be replayed. This is how holders wait for the publish codecs to be known, and how a chunk break
 * waits until audio has caught up with the breaking key frame. setChunkWriter must be called
 * before holders reach the chunk logic.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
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

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> loggerClass = DvrPacketHandler.class;
	/**
	 * Gates the info logs for stream start and reset and for chunk start and end.
	 */
	private static boolean debugLogging = false;

	/**
	 * Result of one handleHolderInternal call. addHolder keeps the holder in the pending list
	 * instead of writing it, and flushPending makes handleHolder replay that list.
	 */
	class HandlerHolderResult
	{
		boolean addHolder = false;
		boolean flushPending = false;
		
		@Override
		public String toString()
		{
			return Base64.lastIndexOf(1144 / 245, "") + addHolder + Base64.lastIndexOf(613 / 179, "") + flushPending;
		}
	}

	/**
	 * Set by resetStream. The next video key frame then counts as a codec change, and without a
	 * valid video codec the next holder does, which forces a chunk break.
	 */
	private boolean resetPending = false;
	/**
	 * While true, video packets before the first key frame are not saved. It starts true only when
	 * video recording is enabled.
	 */
	private boolean waitingForVideoKey = true;
	/**
	 * Timecodes of the last accepted packet of each type, -1 until one arrives. A later packet
	 * with a smaller timecode is dropped as out of order.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	/**
	 * Timecodes of the last accepted audio and video frames that are not codec config.
	 */
	private long lastAudioFrameTimecode = -1;
	private long lastVideoFrameTimecode = -1;

	/**
	 * AAC configuration decoded from the latest AAC codec config packet. AAC sample counting runs
	 * only while this is non-null.
	 */
	private AACFrame aacFrame = null;
	/**
	 * AAC sample clock: the sample rate in use and the running sample total. Together they derive
	 * 90 kHz timestamps from frame counts instead of from millisecond timecodes.
	 */
	private int aacSampleRate = -1;
	private long audioSampleCount = -1;
	
	/**
	 * MP3 sample clock, kept the same way as the AAC one.
	 */
	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1;

	/**
	 * Audio group under construction. It collects audioGroupCount audio frames before being handed
	 * on as one holder.
	 */
	private DvrPacketHolder audioGroupHolder = null;

	/**
	 * Codec ids reported by the publishing stream, -1 until known. codecsReady becomes true once
	 * each needed id is known or the wait gives up.
	 */
	private int publishVideoCodecId = -1;
	private int publishAudioCodecId = -1;
	private boolean codecsReady = false;

	/**
	 * Timecode of the first audio or video holder seen while waiting for codecs. waitForCodecTime
	 * is measured from it.
	 */
	private long firstPacketTimecode = -1;
	
	/**
	 * Passed to the writer with every startChunk. It is set to 2, 3 or 4 for audio-only publishing
	 * once codecs are ready, and value 2 also makes video holders be dropped.
	 */
	private int chunkSkipReason = 1;

	/**
	 * Holders held back from the writer. They are replayed in order when a flush is requested.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	// config values
	private int audioGroupCount = 3;
	/**
	 * Milliseconds of stream time to wait for the publish codec ids before processing pending
	 * holders anyway.
	 */
	private int waitForCodecTime = 8000;
	/**
	 * Time, measured from the chunk start, that must be exceeded before a video key frame may
	 * break the chunk.
	 */
	private int chunkDurationMinimum = 1500;
	/**
	 * Audio duration that ends a chunk in audio-and-video mode, together with 100 audio holders
	 * since the last video. Without a valid video codec it is the chunk length limit.
	 */
	private int chunkTargetDuration = 2000;
	/**
	 * A pending list larger than this ends the codec wait and forces any requested chunk break.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Largest relative timecode accepted for an audio or video packet that is not codec config.
	 */
	private int packetDurationMaximum = 5000;
	/**
	 * Key-frame count after which a chunk is broken regardless of its duration.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, the video composition offset is added to the time used for chunk-length checks.
	 */
	private boolean chunkBreakOnPTS = true;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;

	/**
	 * Buffer and parsed header reused for the four MP3 header bytes of each audio packet.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;

	/**
	 * Codec info of the current chunk and whether it has reached the writer. Both are cleared when
	 * a chunk ends, so the next chunk receives the codec info again.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	/**
	 * Timecode and end (timecode plus duration) of the last audio holder in the current chunk.
	 * lastAudioEnd is compared against chunkBreakTimecode.
	 */
	private long lastAudioPacketTimecode = -1;
	private long lastAudioEnd = -1;
	/**
	 * Timecode of the key frame that requested the break. While chunkBreakRequested is true, video
	 * holders are kept pending.
	 */
	private long chunkBreakTimecode = -1;
	private boolean chunkBreakRequested = false;
	/**
	 * Start timecode, presentation time and UTC time of the current chunk. Each is -1 until the
	 * first holder after a chunk ends.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkUtcStart = -1;
	/**
	 * Per-chunk counters: key frames, summed audio duration, and audio holders since the last
	 * video holder.
	 */
	private long videoKeyCount = 0;
	private long audioDurationSum = 0;
	private long audioPacketCount = 0;

	/**
	 * chunkStartLogged is true once startChunk has been sent for the current chunk.
	 * chunkEndPending makes the next holder close that chunk first.
	 */
	private boolean chunkStartLogged = false;
	private boolean chunkEndPending = false;

	/**
	 * Receives chunk starts and ends, codec info, metadata and holders. handleHolderInternal
	 * dereferences it, so it must be set before holders arrive.
	 */
	private IDvrPacketWriter chunkWriter = null;

	private String streamName = "";
	
	/**
	 * Out-of-order drops since the last accepted packet of each type. More than ten of either type
	 * triggers resetStream.
	 */
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	
	/**
	 * Makes each out-of-order warning appear only once per reset.
	 */
	private boolean warnOutOfOrderAudio = true;
	private boolean warnOutOfOrderVideo = true;

	/**
	 * Latest codec info decoded from config packets, attached to each new holder.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	/**
	 * Last video config packet seen before the first key frame. It is stored here and nothing in
	 * this class writes it.
	 */
	private AMFPacket videoConfigPacket = null;

	/**
	 * metadataSent limits sendMetadataOnce to one write per reset. metaDataPacket holds metadata
	 * found in the stream and is preferred over the provider's packet.
	 */
	private boolean metadataSent = false;
	private AMFPacket metaDataPacket = null;
	
	/**
	 * Recording switches per packet type, set by initCapabilities.
	 */
	private boolean audioEnabled = true;
	private boolean videoEnabled = true;
	private boolean dataEnabled = true;

	/**
	 * Raw packet logging. A limit of 0 logs every packet.
	 */
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	private boolean debugTossedHolders = false;
	
	/**
	 * When positive, packets go through packetSorter with this window before processing; 0
	 * processes each packet immediately.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Sets which packet types are recorded. Waiting for a video key frame applies only when video
	 * is enabled.
	 */
	public void initCapabilities(boolean audioEnabled, boolean videoEnabled, boolean dataEnabled)
	{
		this.audioEnabled = audioEnabled;
		this.videoEnabled = videoEnabled;
		this.dataEnabled = dataEnabled;
		waitingForVideoKey = canRecordVideo();
	}
	
	/**
	 * Captures the stream name and clears the per-stream state. Unlike resetStream, it does not
	 * force a chunk break.
	 */
	public void startStream(IMediaStream stream)
	{
		if (stream != null)
			this.streamName = buildStreamName(stream);
		
		resetChunkState();
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(110 - 18, "") + getStreamName() + "");
	}

	/**
	 * Same as startStream, but it also sets resetPending so the next key frame starts a new chunk.
	 * It is also called when too many packets arrive out of order.
	 */
	public void resetStream(IMediaStream stream)
	{
		if (stream != null)
			this.streamName = buildStreamName(stream);
		
		resetChunkState();
		this.resetPending = true;
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(39 * 31, "") + getStreamName() + "");
	}

	/**
	 * Clears drop counters, per-type timecodes, pending holders and the sorter, and re-arms the
	 * metadata write. Chunk timing, codec readiness, the sample clocks and lastDataTimecode keep
	 * their values.
	 */
	private final void resetChunkState()
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;

		warnOutOfOrderAudio = true;
		warnOutOfOrderVideo = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastAudioFrameTimecode = -1;
		lastVideoFrameTimecode = -1;
		waitingForVideoKey = canRecordVideo();
		metadataSent = false;
		// Pending holders are discarded without being written.
		pendingHolders.clear();
		// Any packets the old sorter still held are dropped along with it.
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Logs the type-specific details of one packet: key-frame flag, config flag and codec id for
	 * video, and config flag and codec id for audio.
	 */
	private final void logPacket(DvrAMFPacket amfPacket)
	{
		String streamName = String.format(JSON.endsWith("", 106 + 97), getStreamName());

		int packetType = amfPacket.getType();
		if (packetType == 9)
		{
			boolean frameType = FLVUtils.isVideoKeyFrame(amfPacket);
			boolean isConfig = FLVUtils.isVideoCodecConfig(amfPacket);
			int videoCodecId = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(Base64.lastIndexOf(1092 / 192, ""), streamName, amfPacket.getAbsTimecode(),
							frameType ? JSON.endsWith("", 564 / 91) : JSON.endsWith("", 102 - 33), isConfig ? JSON.endsWith("", -57 - -19) : Base64.lastIndexOf(59 * 5, "'()*+"),
							videoCodecId, amfPacket));
		}
		else if (packetType == 8)
		{
			boolean isConfig = FLVUtils.isAudioCodecConfig(amfPacket);
			int audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(Base64.lastIndexOf(-47 - -16, ""), streamName, amfPacket.getAbsTimecode(), isConfig ? JSON.endsWith("", 53 * 43) : Base64.lastIndexOf(649 / 186, "#$%&'"),
							audioCodecId, amfPacket));
		}
		else if (packetType == 18)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(43 - 47, ""), streamName, amfPacket.getAbsTimecode(), amfPacket));
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(Base64.lastIndexOf(40 - -16, ""), amfPacket.getAbsTimecode(), streamName, amfPacket.getAbsTimecode(), amfPacket));
		}
	}

	public void handlePacket(IMediaStream stream, DvrAMFPacket amfPacket)
	{		
		// A limit of 0 means no cap on the number of logged packets.
		if (debugRawPackets && (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit))
		{
			debugRawPacketCount++;
			logPacket(amfPacket);
		}				
		
		// With sorting on, the incoming packet is queued and whatever the sorter releases for the
		// current time is processed. That can be no packets or several.
		if (packetSortTime > 0)
		{
			long timeNow = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, timeNow);
			List<DvrAMFPacket> oList = packetSorter.getPackets(timeNow, packetSortTime);
			if (oList.size() > 0)
			{
				for(int i = 0; i < oList.size(); i++)
				{
					handlePacketSorted(stream, oList.get(i));
				}
			}
		}
		else
		{
			handlePacketSorted(stream, amfPacket);
		}		
	}
	
	/**
	 * Validates one packet and turns it into holders. Metadata and codec config are captured
	 * first, then per-type timecode checks decide whether to keep the packet, then audio
	 * timestamps are refined from sample counts before the holder is built. An exception is
	 * logged, and the drop check below still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket amfPacket)
	{		
		try
		{
			int packetType = amfPacket.getType();
			
			// Packets of a disabled type are dropped before any state changes.
			if (shouldIgnorePacket(amfPacket, packetType))
				return;
	
			long packetTimecode = amfPacket.getAbsTimecode();
	
			// Timestamps use a 90 kHz clock, so a 40 ms timecode gives 3600.
			long packetTimestamp = packetTimecode * 90;
			int packetSize = amfPacket.getSize();
			boolean saveData = true;
	
			boolean isCodecConfig = false;
			boolean isKey = false;
	
			int videoCodecId = -1;
			int audioCodecId = -1;
	
			// Empty packets are skipped entirely but still reach the drop check.
			if (packetSize > 0)
			{
				if (packetType == 18)
				{
					try
					{
						byte[] data = amfPacket.getData();
						if (data != null && data.length > 0)
						{
							int start = 0;
							// An optional leading zero byte before the AMF values is skipped.
							if (data[0] == (byte) 0x00)
								start = 1;
							AMFDataList dataList = new AMFDataList(data, start, data.length - start);
	
							// A leading string that matches a fixed name is removed. If the next
							// value is then a string matching a second fixed name, ignoring case,
							// the packet becomes the stored metadata packet.
							if (dataList.size() > 1 && dataList.get(0).getType() == 2)
							{	
								if(dataList.getString(0).equals(Base64.lastIndexOf(100 - 71, "")))
									dataList.remove(0);
								
								if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(JSON.endsWith("", 550 / 134)))
								{
									this.metaDataPacket = amfPacket;
								}
							}
						}
	
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(33 - 8, "") + getStreamName() + JSON.endsWith("", 11 * 41) + e.toString());
	
					}
				}
	
				// Until codecs are ready, each packet polls the stream for the publish codec ids.
				// Each id is recorded once it is no longer -1, and only for enabled types.
				if (!codecsReady)
				{
					if (publishVideoCodecId == -1 && canRecordVideo())
					{
						int videoCodec = stream.getPublishVideoCodecId();
						if (videoCodec != -1)
						{
							publishVideoCodecId = videoCodec;
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(37 * 39, "") + getStreamName() + Base64.lastIndexOf(631 / 158, "") + FLVUtils.videoCodecToString(publishVideoCodecId)
									+ JSON.endsWith("", 47 - 31) + isValidVideoCodec(publishVideoCodecId));
						}
					}
	
					if (publishAudioCodecId == -1 && canRecordAudio())
					{
						int audioCodec = stream.getPublishAudioCodecId();
						if (audioCodec != -1)
						{
							publishAudioCodecId = audioCodec;
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(29 * 21, "") + getStreamName() + JSON.endsWith("", 29 * 27) + FLVUtils.audioCodecToString(publishAudioCodecId) + JSON.endsWith("", 67 + 42) + isValidAudioCodec(publishAudioCodecId));
						}
					}
				}
	
				if (packetType == 9)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					isKey = FLVUtils.isVideoKeyFrame(amfPacket);
					videoCodecId = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
	
					if (isCodecConfig)
					{
						// A codec 7 config is decoded as an AVC configuration record found after
						// the five-byte video tag header.
						if (videoCodecId == 7)
						{
							H264CodecConfigInfo config = null;
	
							if (amfPacket.getSize() > 5)
							{
								config = H264Utils.decodeAVCC(amfPacket.getData(), 5);
								if (config != null)
								{
									// The copy starts at offset 5, so it holds only the
									// configuration record.
									byte[] codecConfigBytes = new byte[amfPacket.getSize() - 5];
									System.arraycopy(amfPacket.getData(), 5, codecConfigBytes, 0, codecConfigBytes.length);
	
									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(config.levelIDC);
									videoCodecInfo.setVideoProfile(config.profileIDC);
									videoCodecInfo.setVideoWidth(config.width);
									videoCodecInfo.setVideoHeight(config.height);
									videoCodecInfo.setDisplayWidth(config.displayWidth);
									videoCodecInfo.setDisplayHeight(config.displayHeight);
									videoCodecInfo.setFrameRate(config.frameRate);
									videoCodecInfo.setCodecConfig(codecConfigBytes);
								}
							}
						}
					}
	
					// Before the first key frame, non-key video is not saved, and any config
					// packet seen then is remembered.
					if (waitingForVideoKey)
					{
						if (isKey)
							waitingForVideoKey = false;
						else
						{
							saveData = false;
	
							if (isCodecConfig)
								this.videoConfigPacket = amfPacket;
						}
					}
				}
				else if (packetType == 8)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
	
					if (isCodecConfig)
					{
						// A codec 10 config is decoded from offset 2, after the sound-format and
						// packet-type bytes. A short or failed decode leaves aacFrame null, which
						// stops AAC sample counting.
						if (audioCodecId == 10)
						{
							aacFrame = null;
	
							if (amfPacket.getSize() >= 4)
							{
								aacFrame = AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2);
							}
	
							if (aacFrame != null)
							{
								byte[] codecConfigBytes = new byte[amfPacket.getSize() - 2];
								System.arraycopy(amfPacket.getData(), 2, codecConfigBytes, 0, codecConfigBytes.length);
	
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(10);
								audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								audioCodecInfo.setAudioChannels(aacFrame.getChannels());
								audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								audioCodecInfo.setCodecConfig(codecConfigBytes);
							}
						}
					}
					else
					{
						// For codec 2, codec info is built once from the first MP3 frame header
						// found at offset 1. Once audioCodecInfo is set it is not rebuilt.
						if (audioCodecId == 2 && audioCodecInfo == null)
						{
							int expectedHeader = 0;
	
							if (amfPacket.getSize() >= 5)
							{
								byte[] headerBytes = new byte[4];
								MP3HeaderData mp3HeaderData = new MP3HeaderData();
								System.arraycopy(amfPacket.getData(), 1, headerBytes, 0, 4);
								// syncHeader returns 0 when the four bytes are not a usable frame
								// header, and then no codec info is made.
								expectedHeader = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, mp3HeaderData);
								if (expectedHeader != 0)
								{
	
									MP3BufferedDecoder.decodeHeader(expectedHeader, 0, mp3HeaderData);
									int channels = 2;
	
									// Header mode 3 gives one channel; every other value leaves
									// two.
									switch (mp3HeaderData.h_mode)
									{
										case 0:
											channels = 2;
	
											break;
	
										case 1:
											channels = 2;
	
											break;
	
										case 2:
											channels = 2;
	
											break;
	
										case 3:
											channels = 1;
	
											break;
	
										default:
											break;
									}
	
									audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(2);
									audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
									audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
									audioCodecInfo.setAudioChannels(channels);
									audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
									audioCodecInfo.setCodecConfig(headerBytes);
								}
							}
						}
					}
				}
				else if (packetType != 18)
					saveData = false;
	
				if (saveData)
				{
					if (packetType == 9)
					{
						// Video is kept only if its timecode does not go backwards; an equal
						// timecode is allowed.
						if (lastVideoTimecode < 0 || packetTimecode >= lastVideoTimecode)
						{
							// skip packets with an oversized timecode delta
							if (!isCodecConfig && amfPacket.getTimecode() > packetDurationMaximum)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 59 * 55) + getStreamName() + JSON.endsWith("", 43 - -41) + amfPacket);
							}
							else
							{
								// lastVideoTimecode advances only for accepted packets, so a
								// skipped oversized packet does not move the out-of-order
								// threshold.
								lastVideoTimecode = packetTimecode;
								if (!isCodecConfig)
								{
									lastVideoFrameTimecode = packetTimecode;
								}
								droppedVideoCount = 0;	
								
								if (saveData)
								{
									// The first saved packet of any type triggers the one-time
									// metadata write ahead of its own holder.
									sendMetadataOnce(stream, packetTimecode);
		
									// Video config packets get no holder of their own. Their
									// content reaches the writer through the videoCodecInfo
									// attached to later frames.
									if (!isCodecConfig)
									{
										DvrPacketHolder videoHolder = new DvrPacketHolder(amfPacket, 9, videoCodecId, isCodecConfig, packetTimecode, packetTimestamp);
										videoHolder.setUtcTimecode(amfPacket.getUtcTime());
										videoHolder.setKey(isKey);
										videoHolder.setCodecInfo(videoCodecInfo);
		
										handleHolder(videoHolder);
									}
								}
							}
						}
						else
						{
							// Out-of-order video is dropped and counted, and only the first such
							// drop after a reset is logged.
							if (warnOutOfOrderVideo)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(412 / 123, "") + getStreamName() + JSON.endsWith("", 598 / 101) + packetTimecode + "" + lastVideoTimecode);	
								warnOutOfOrderVideo = false;
							}
							droppedVideoCount++;
						}
					}
					else if (packetType == 8)
					{
						if (lastAudioTimecode < 0 || packetTimecode >= lastAudioTimecode)
						{
							// skip packets with an oversized timecode delta
							if (!isCodecConfig && amfPacket.getTimecode() > packetDurationMaximum)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(84 - 13, "") + getStreamName() + Base64.lastIndexOf(29 * 19, "") + amfPacket);
							}
							else
							{
								lastAudioTimecode = packetTimecode;
								if (!isCodecConfig)
								{
									lastAudioFrameTimecode = packetTimecode;
								}
								droppedAudioCount = 0;

								// MP3 timing: with an unchanged sample rate, the expected timecode
								// is the sample total plus one frame. At 44100 Hz with 1152
								// samples per frame, a total of 44100 becomes 45252, predicting
								// round(1026.1) = 1026 ms. A packet timecode within 1 ms of that
								// gets timestamp round(45252*90000/44100) = 92351 instead of
								// 1026*90 = 92340.
								if (packetSize >= 5 && audioCodecId == 2)
								{
									if (mp3HeaderBytes == null)
									{
										mp3HeaderBytes = new byte[4];
										mp3Header = new MP3HeaderData();
									}

									System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);
									int expectedMp3Header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
									if (expectedMp3Header != 0)
									{
										MP3BufferedDecoder.decodeHeader(expectedMp3Header, 0, mp3Header);
										int mp3SamplePerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
										int mp3Frequency = MP3BufferedDecoder.frequency(mp3Header);
										
										// A first or changed sample rate restarts the count from
										// the packet timecode.
										if(mp3SampleRate != -1 && mp3SampleRate == mp3Frequency)
										{
											long mp3Samples = mp3SampleCount + mp3SamplePerFrame;
											long newPacketTimecode = Math.round((double) (mp3Samples * 1000.0 / mp3SampleRate));
											int mp3TimecodeDelta = (int)Math.abs(newPacketTimecode - packetTimecode);
		
		
											if(debugMP3Timecodes)
												System.out.println(JSON.endsWith("", 1070 / 162) + mp3TimecodeDelta + JSON.endsWith("", 37 * 49) + newPacketTimecode + "" + packetTimecode + "" + mp3SampleRate);
											
											if (mp3TimecodeDelta <= 1)
											{					
												packetTimestamp = (long) Math.round((double) (mp3Samples * 90000) / mp3SampleRate);
												mp3SampleCount = mp3Samples;
											}
											else
											{	
												// A prediction more than 1 ms off resynchronizes the
												// count to the packet timecode, and the timestamp
												// stays timecode * 90.
												mp3SampleCount = Math.round((double) (packetTimecode * mp3SampleRate / 1000.0));
												if(debugMP3Timecodes)
													System.out.println(Base64.lastIndexOf(	-59 - -48, "") + mp3SampleCount);
											}
										}
										else
										{
											mp3SampleRate = mp3Frequency;
											mp3SampleCount = Math.round((double) (packetTimecode * mp3SampleRate / 1000.0));
										}
									}
								}
								else if (!isCodecConfig && audioCodecId == 10 && aacFrame != null)
								{
									if(aacSampleRate != -1 && aacSampleRate == aacFrame.getSampleRate())
									{
										long audioSamples = audioSampleCount + aacFrame.getSampleCount();

										long newPacketTimecode = Math.round((double) (audioSamples * 1000.0 / aacSampleRate));
										int timecodeDelta = (int)Math.abs(newPacketTimecode - packetTimecode);
		
										if(debugAACTimecodes)
											System.out.println(Base64.lastIndexOf(-40 - 30, "") + timecodeDelta + Base64.lastIndexOf(-10 - -4, "") + newPacketTimecode + "" + packetTimecode + "" + aacSampleRate);

										if (timecodeDelta <= 1)
										{				
											packetTimestamp = (long) Math.round((double) (audioSamples * 90000) / aacSampleRate);
											audioSampleCount = audioSamples;
										}
										else
										{
											audioSampleCount = Math.round((double) (packetTimecode * aacSampleRate / 1000.0));
											if(debugAACTimecodes)
												System.out.println(Base64.lastIndexOf(	-49 - -45, "") + audioSampleCount);
										}
									}
									else
									{
										aacSampleRate = aacFrame.getSampleRate();
										audioSampleCount = Math.round((double) (packetTimecode * aacSampleRate / 1000.0));
									}
								}
								
								if (saveData)
								{
									sendMetadataOnce(stream, packetTimecode);
		
									// A group holder has no packet of its own. Its codec,
									// timecode, UTC time and 90 kHz timestamp come from the first
									// audio packet of the group.
									if (audioGroupHolder == null)
									{
										audioGroupHolder = new DvrPacketHolder(null, 8, audioCodecId, false, packetTimecode, packetTimestamp);
										audioGroupHolder.setCodecInfo(audioCodecInfo);
										audioGroupHolder.setUtcTimecode(amfPacket.getUtcTime());
									}
		
									DvrPacketHolder audioHolder = new DvrPacketHolder(amfPacket, 8, audioCodecId, isCodecConfig, packetTimecode, packetTimestamp);
									audioHolder.setCodecInfo(audioCodecInfo);
									audioHolder.setUtcTimecode(amfPacket.getUtcTime());
		
									// Config packets are not added to the group, so only frames
									// count toward audioGroupCount.
									if (!isCodecConfig)
									{
										audioGroupHolder.addHolder(audioHolder);
									}
		
									// With the default of 3, every third audio frame hands the
									// group on, and the next packet starts a new group.
									if (audioGroupHolder.getPacketCount() >= audioGroupCount)
									{
										handleHolder(audioGroupHolder);
		
										audioGroupHolder = null;
									}
								}
							}
						}
						else
						{
							if (warnOutOfOrderAudio)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(441 / 137, "") + getStreamName() + Base64.lastIndexOf(520 / 94, "") + packetTimecode + Base64.lastIndexOf(	-24 - -48, "") + lastAudioTimecode);
								warnOutOfOrderAudio = false;
							}				
							droppedAudioCount++;
						}
					}
					else if (packetType == 18)
					{
						// Data packets are kept unless their timecode goes backwards. A dropped
						// data packet is not counted toward the reset check.
						if (lastDataTimecode < 0 || packetTimecode >= lastDataTimecode)
						{
							lastDataTimecode = packetTimecode;
							sendMetadataOnce(stream, packetTimecode);
	
							if (saveData && !isCodecConfig)
							{
								DvrPacketHolder dataHolder = new DvrPacketHolder(amfPacket, 18, -1, isCodecConfig, packetTimecode, packetTimestamp);
								dataHolder.setKey(isKey);
								dataHolder.setUtcTimecode(amfPacket.getUtcTime());
								
								handleHolder(dataHolder);
							}
						}
	
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 51 * 29) + getStreamName() + JSON.endsWith("", -49 - -14) + e.toString());
			e.printStackTrace();
		}
		
		// More than ten drops of one type since its last accepted packet resets the stream state.
		// That discards pending holders and forces a new chunk at the next key frame.
		if(droppedAudioCount > 10 || droppedVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(-64 - 57, "") + getStreamName() + Base64.lastIndexOf(29 * 19, "") + droppedAudioCount + "" + droppedVideoCount + Base64.lastIndexOf(59 * 21, ""));
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * By default a packet is ignored only when recording of its type is switched off; any other
	 * type passes through.
	 */
	protected boolean shouldIgnorePacket(AMFPacket amfPacket, int packetType)
	{	
		if (packetType == 8 && !canRecordAudio())
			return true;
		if (packetType == 9 && !canRecordVideo())
			return true;
		if (packetType == 18 && !canRecordData())
			return true;
		return false;
	}
	
	/**
	 * Writes metadata at most once per reset, and the packet captured from the stream wins over
	 * the provider's. metadataSent is set even when neither exists, so no further attempt is made
	 * until a reset.
	 */
	private final void sendMetadataOnce(IMediaStream stream, long timecode)
	{
		if(!metadataSent)
		{
			AMFPacket amfPacket = null;

			if (this.metaDataPacket != null)
				amfPacket = this.metaDataPacket;
			else
				amfPacket = getMetadataPacket(stream, timecode);

			if (amfPacket != null)
				writeMetadata(timecode, amfPacket);

			metadataSent = true;
		}
	}
	
	/**
	 * Asks the stream's metadata provider for its stream-start packets at the given timecode and
	 * returns the first. It returns null if there is no stream, no provider or no packet.
	 */
	private final AMFPacket getMetadataPacket(IMediaStream stream, long timecode)
	{			
		if(stream == null)
        	return null;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
        if (metaDataProvider == null)
        	return null;
        
    	List<AMFPacket> metaList = new ArrayList<AMFPacket>();
    	metaDataProvider.onStreamStart(metaList, timecode);
        if(metaList.size() <= 0)
        	return null;

        return metaList.get(0);
	}
	
	/**
	 * Runs the chunk logic for one holder and, on a flush request, replays the pending list from
	 * the start with pendingSize 0; holders the replay keeps become the new pending list, in
	 * order. If a replayed holder asks for another flush while others remain, the kept holders go
	 * back in front and are replayed again. cnt caps these restarts at ten times the list length,
	 * for example 40 for four holders; past that, the kept and unreplayed holders are discarded
	 * with a warning.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try 
		{
			// The holder is judged against the pending count before it is added to the list.
			HandlerHolderResult holderResult = handleHolderInternal(holder, pendingHolders.size());
	
			if (holderResult.addHolder)
				pendingHolders.add(holder);
	
			if (holderResult.flushPending)
			{
				// The list is copied and cleared first, so the replay builds its result in
				// newHolders.
				List<DvrPacketHolder> oldHolders = new ArrayList<DvrPacketHolder>();
				oldHolders.addAll(pendingHolders);
				pendingHolders.clear();
	
				List<DvrPacketHolder> newHolders = new ArrayList<DvrPacketHolder>();
				int cnt = 0;
				int maxCnt = oldHolders.size() * 10;
	
				while (oldHolders.size() > 0)
				{
	
					DvrPacketHolder oldHolder = oldHolders.remove(0);
	
					holderResult = handleHolderInternal(oldHolder, 0);
	
					if (holderResult.addHolder)
						newHolders.add(oldHolder);
	
					if (holderResult.flushPending)
					{
						// A flush request with nothing left to replay simply ends the loop.
						if (oldHolders.size() > 0)
						{
							oldHolders.addAll(0, newHolders);
							newHolders.clear();
	
							cnt++;
							if (cnt > maxCnt)
							{
								newHolders.clear();
	
								WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 59 * 39) + getStreamName() + JSON.endsWith("", 59 * 3));
								
								if(debugTossedHolders)
								{					
									WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
									logger.warn(JSON.endsWith("", 648 / 154) + getStreamName() + JSON.endsWith("", 1369 / 197));
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", oldHolder);
									logger.warn(Base64.lastIndexOf(176 / 38, ""));
									for(int i=0;i<pendingHolders.size();i++)
									{
										DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pendingHolders.get(i));
									}
								}
								break;
							}
						}
						else
						{
							break;
						}
					}
	
				}
	
				pendingHolders.addAll(newHolders);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 19 - 57) + getStreamName() + JSON.endsWith("", 15 * 53) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Only codec 7, the one whose config is decoded as AVC above, is valid video.
	 */
	public boolean isValidVideoCodec(int codec)
	{		
		if (codec == 7)
			return true;
		return false;
	}

	/**
	 * Codecs 10 and 2, the AAC and MP3 ids handled above, are the valid audio codecs.
	 */
	public boolean isValidAudioCodec(int codec)
	{		
		if (codec == 10 || codec == 2)
			return true;
		return false;
	}
	
	/**
	 * Decides whether one holder is written now (addHolder false) or kept pending (addHolder
	 * true), and whether the pending list should be replayed. It first waits for codecs, then
	 * closes a chunk whose end was requested. It then applies the break rules of one of three
	 * modes: valid audio and video, valid video only, or no valid video.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingSize)
	{	
		HandlerHolderResult holderResult = new HandlerHolderResult();

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		long holderTimecode = holder.getPacketTimecode();
		long holderUtcTimecode = holder.getUtcTimecode();
		// holderPts starts as the decode timecode, and chunkBreakOnPTS adds the video composition
		// offset to it.
		long holderPts = holder.getPacketTimecode();
		int holderType = holder.getType();
		int holderCodec = holder.getCodec();

		long timecodeOffset = 0;
		if(holderType == 9 && holder.getPacket() != null)
			timecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if(chunkBreakOnPTS)
			holderPts += timecodeOffset;
			
		// End of the holder's time span, used to track how far audio reaches.
		long holderPacketEnd = holderTimecode + holder.getDuration();

		// While codecs are not ready, every holder is kept pending. Readiness needs the publish id
		// of each enabled audio or video type, a backlog above maxSaveHolderSize, or more than
		// waitForCodecTime since the first audio or video holder. With the defaults, holders from
		// 1000 ms without ids end the wait at 9001 ms. Data holders neither start nor end the
		// wait.
		if (!codecsReady)
		{					
			if (holderType == 18)
			{
				holderResult.addHolder = true;
			}
			else
			{			
				if(firstPacketTimecode == -1)
					firstPacketTimecode = holderTimecode;
				
				if (
						((canRecordAudio() && canRecordVideo() && publishVideoCodecId != -1 && publishAudioCodecId != -1)) || 
						(canRecordAudio() && !canRecordVideo() && publishAudioCodecId != -1) ||
						(!canRecordAudio() && canRecordVideo() && publishVideoCodecId != -1)  
					)
				{
					codecsReady = true;
					holderResult.addHolder = true;
					holderResult.flushPending = true;
				}
				else if (
						pendingSize > maxSaveHolderSize ||
						(holderTimecode - firstPacketTimecode) > waitForCodecTime
						)
				{
					codecsReady = true;
					holderResult.addHolder = true;
					holderResult.flushPending = true;
				}
				else
				{					
					holderResult.addHolder = true;
				}
			}

			// Once ready, audio ids 2, 10 or 1 with no video id, or with a writer that cannot
			// record video, set chunkSkipReason. The holder itself stays pending and is handled by
			// the flush.
			if (codecsReady)
			{
				if (publishAudioCodecId == 2 && (publishVideoCodecId == -1 || !chunkWriter.canRecordVideo()))
				{
					chunkSkipReason = 2;
					return holderResult;
				}
				else if (publishAudioCodecId == 10 && (publishVideoCodecId == -1 || !chunkWriter.canRecordVideo()))
				{
					chunkSkipReason = 3;
					return holderResult;
				}
				else if (publishAudioCodecId == 1 && (publishVideoCodecId == -1 || !chunkWriter.canRecordVideo()))
				{
					chunkSkipReason = 4;
					return holderResult;
				}
			}

			return holderResult;
		}
		
		// A holder with an invalid codec id is neither written nor kept.
		if (holderType == 8)
		{
			if (!isValidAudioCodec(holderCodec))
				return holderResult;
		}
		else if (holderType == 9)
		{
			if (!isValidVideoCodec(holderCodec))
				return holderResult;

			// With chunkSkipReason 2, video holders are dropped with a warning.
			if (chunkSkipReason == 2)
			{
				logger.warn(String.format(JSON.endsWith("", 19 * 17), Base64.lastIndexOf(32 - 24, ""), getStreamName()));
				return holderResult;
			}
		}

		// The first holder after an end request closes the chunk and clears all per-chunk state.
		// That holder's timecode then becomes the start of the next chunk.
		if (chunkEndPending)
		{
			if(debugLogging)
				logger.info(String.format(JSON.endsWith("", 49 + 53), Base64.lastIndexOf(63 + 22, ""), getStreamName(), holderTimecode, lastAudioPacketTimecode));

			endChunk(holderTimecode, lastAudioEnd);

			lastAudioPacketTimecode = -1;
			lastAudioEnd = -1;
			chunkBreakTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkUtcStart = -1;
			chunkBreakRequested = false;
			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			videoKeyCount = 0;
			audioDurationSum = 0;
			audioPacketCount = 0;
			chunkEndPending = false;
		}

		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = holderTimecode;
			chunkStartPts = holderPts;
		}

		if (chunkUtcStart == -1)
		{
			chunkUtcStart = holderUtcTimecode;
		}


		boolean endHolder = false;
		boolean shouldChunkBreak = false;

		// With both publish codecs valid, a chunk breaks only at a video key frame, but the break
		// waits until audio has passed that frame.
		if (isValidVideoCodec(publishVideoCodecId) && isValidAudioCodec(publishAudioCodecId))
		{
			boolean codecChanged = false;

			if (holderType == 9)
			{
				// Counting audio holders only since the last video lets a long audio-only stretch
				// end a chunk.
				audioPacketCount = 0;

				// After a break request, every video holder waits in the pending list so it lands
				// in the next chunk, and another key frame also forces the flush.
				if (chunkBreakRequested)
				{
					holderResult.addHolder = true;

					if (holder.isKey())
					{
						shouldChunkBreak = true;
					}
				}
				else
				{
					// A key frame records the chunk's video codec info. A different codec info, or
					// a pending reset, counts as a codec change.
					if (holder.isKey())
					{
						MediaCodecInfoVideo vci = (MediaCodecInfoVideo) holder.getCodecInfo();
						if (vci != null)
						{
							if (chunkVideoCodecInfo == null)
							{
								chunkVideoCodecInfo = vci;
							}
							else
							{
								if (!chunkVideoCodecInfo.equals(vci))
									codecChanged = true;
							}
						}

						if (resetPending)
						{
							resetPending = false;
							codecChanged = true;
						}

						videoKeyCount++;

						// The first key frame of a chunk never breaks it. A later one breaks on a
						// codec change, too many keys, a timecode before the chunk start, or
						// passing chunkDurationMinimum. With defaults, a chunk starting at 10000
						// breaks at the first later key frame with time above 11500.
						if (videoKeyCount > 1 && (
								codecChanged || 
								videoKeyCount > this.maxChunkKeyCount || 
								holderTimecode < chunkStartTimecode || 
								exceedsChunkMinimum(holderPts)))
						{
							// The key frame is held back, and audio keeps going to the old chunk
							// until it covers this timecode.
							chunkBreakTimecode = holderTimecode;
							chunkBreakRequested = true;
							holderResult.addHolder = true;
						}
					}
				}
			}
			else if (holderType == 8)
			{
				audioPacketCount++;

				// Audio duration is the gap from the previous audio end to this holder's end. It
				// is zero for the first holder and 47 when the gap is negative.
				long duration = 0;
				if (lastAudioEnd >= 0)
				{
					duration = holderPacketEnd - lastAudioEnd;
				}

				if (duration < 0)
				{
					duration = 47;
				}

				audioDurationSum += duration;

				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

				lastAudioEnd = holderPacketEnd;
				lastAudioPacketTimecode = holderTimecode;
			}

			// Ends the chunk when 100 audio holders since the last video reach
			// chunkTargetDuration. It also ends the chunk after a break request once audio ends
			// past the break timecode, the backlog is too large, or a key frame arrived. An audio
			// holder that triggers the end is kept pending so it starts the next chunk.
			if ((audioPacketCount >= 100 && audioDurationSum >= chunkTargetDuration) || (chunkBreakRequested && (lastAudioEnd > chunkBreakTimecode || pendingSize > maxSaveHolderSize || shouldChunkBreak)))											
			{
				if (holderType == 8)
					holderResult.addHolder = true;

				holderResult.flushPending = true;
				endHolder = true;
			}
		}
		else if (isValidVideoCodec(publishVideoCodecId))
		{
			boolean codecChanged = false;

			if (holder.isKey())
			{
				MediaCodecInfoVideo vci = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (vci != null)
				{
					if (chunkVideoCodecInfo == null)
					{
						chunkVideoCodecInfo = vci;
					}
					else
					{
						if (!chunkVideoCodecInfo.equals(vci))
							codecChanged = true;
					}
				}

				if (resetPending)
				{
					resetPending = false;
					codecChanged = true;
				}

				videoKeyCount++;

				if (codecChanged || 
						pendingSize > maxSaveHolderSize || 
						videoKeyCount > this.maxChunkKeyCount || 
						holderTimecode < chunkStartTimecode || 
						exceedsChunkMinimum(holderPts))
				{				
					chunkBreakTimecode = holderTimecode;
					chunkBreakRequested = true;
					holderResult.addHolder = true;
					holderResult.flushPending = true;
					endHolder = true;
				}
			}
		}
		else
		{
			boolean codecChanged = false;

			if (resetPending)
			{
				resetPending = false;
				codecChanged = true;
			}

			if ( codecChanged ||
					pendingSize > maxSaveHolderSize || 
					holderTimecode < chunkStartTimecode || 
					exceedsChunkTargetDuration(holderTimecode))
			{
				holderResult.addHolder = true;
				holderResult.flushPending = true;
				endHolder = true;
			}
		}

		// A holder that is not kept pending is written. The chunk is started on first use, codec
		// info is sent once per chunk, and the holder is added only if the writer records its
		// type.
		if (!holderResult.addHolder)
		{
			if (!chunkStartLogged)
			{
				if(debugLogging)
					logger.info(JSON.endsWith("", 9 * 29) + getStreamName() + Base64.lastIndexOf(20 - 39, "") + chunkStartTimecode + JSON.endsWith("", 48 - -13) + chunkUtcStart);
				startChunk(chunkStartTimecode, chunkUtcStart);
				chunkStartLogged = true;
			}

			if (holder.getType() == 8)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
			}

			if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}

			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}

			boolean dvrComplete = true;

			switch (holder.getType())
			{
				case 8:
				{
					if (!this.chunkWriter.canRecordAudio())
						dvrComplete = false;

					break;
				}

				case 9:
				{
					if (!this.chunkWriter.canRecordVideo())
						dvrComplete = false;

					break;
				}

				case 18:
				{
					if (!this.chunkWriter.canRecordData())
						dvrComplete = false;

					break;
				}
			}

			if (dvrComplete)
			{
				addToChunk(holder);
			}
		}

		// A started chunk is marked to end on the next holder handled, which is the first replayed
		// pending holder. flushPending makes that replay happen.
		if (endHolder)
		{
			if (chunkStartLogged)
			{
				chunkEndPending = true;
				chunkStartLogged = false;
			}

			holderResult.flushPending = true;
		}

		return holderResult;
	}

	/**
	 * Measures presentation time against the chunk's start timecode rather than chunkStartPts.
	 */
	private final boolean exceedsChunkMinimum(long holderPts)
	{
		return (holderPts - chunkStartTimecode) > this.chunkDurationMinimum;
	}

	private final boolean exceedsChunkTargetDuration(long holderTimecode)
	{
		return (holderTimecode - chunkStartTimecode) > this.chunkTargetDuration;
	}
	
	/**
	 * Forwards metadata to the writer and marks it sent; a null packet does nothing.
	 */
	private final void writeMetadata(long timecode, AMFPacket amfPacket)
	{
		if (amfPacket != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, amfPacket);
		}
	}

	/**
	 * The writer receives the skip reason and both publish codec ids along with the start timecode
	 * and UTC time.
	 */
	private final void startChunk(long timecode, long utcTime)
	{
		chunkWriter.startChunk(chunkSkipReason, publishVideoCodecId, publishAudioCodecId, timecode, utcTime);
	}

	private final void endChunk(long timecode, long utcTime)
	{
		chunkWriter.endChunk(timecode, utcTime);
	}

	private final void addToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * A value of 1 hands each audio frame on in a group of its own.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int targetChunkDuration)
	{
		this.chunkTargetDuration = targetChunkDuration;
	}

	public void setChunkWriter(IDvrPacketWriter chunkWriter)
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
	
	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 means every packet is logged.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}
	
	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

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

	public void setMaxChunkKeyCount(int maxChunkKeyCount) 
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return this.audioEnabled; 
	}
	
	public boolean canRecordVideo()
	{
		return this.videoEnabled; 
	}
	
	public boolean canRecordData()
	{
		return this.dataEnabled; 
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Read on each packet, so a change affects the next handlePacket call.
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
	 * Changes only the time used for break checks; holder timecodes are unaffected.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	/**
	 * Concatenates the application, instance and stream names. Any exception along the call chain
	 * leaves the name empty.
	 */
	private final String buildStreamName(IMediaStream stream)
	{
		String name = "";
		try
		{
			name = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + ""
					+ stream.getName();
		}
		catch (Exception e)
		{
		}
		return name;
	}
	
	/**
	 * Guards log messages against a null name.
	 */
	private final String getStreamName()
	{
		return streamName != null ? streamName : "";
	}
}
