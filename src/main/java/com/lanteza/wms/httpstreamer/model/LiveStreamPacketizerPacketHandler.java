/*
 * Turns a live stream's audio, video and data packets into chunks handed to an
 * ILiveStreamPacketizerChunkWriter. handlePacket can reorder packets through a sorter, reads codec
 * settings from config packets, holds back video until a keyframe and drops packets whose timecode
 * goes backwards. It also refines AAC and MP3 timestamps on a 90 kHz clock and wraps each accepted
 * packet in a holder. handleHolder passes holders to handleHolderInternal, which writes each one
 * into the open chunk, parks it in savedHolders, or marks a chunk boundary; a boundary makes the
 * parked holders replay in order. chunkWriter must be set before the first packet, because codec
 * checks call it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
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
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Stream modes handed to the writer at startChunk. STREAMMODE_AUDIO is chosen when the codecs
	 * lock with no video codec, or when the writer does not packetize video; after that, video
	 * holders are ignored.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;

	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	/**
	 * When true, the next video keyframe forces a chunk boundary (or, with no valid video codec,
	 * the next holder ends the chunk), and the flag is cleared.
	 */
	protected boolean didStreamReset = false;
	/**
	 * Cleared by the first video keyframe after each reset. Until then, video packets are dropped,
	 * and a codec config among them is kept in saveVideoCodecConfig.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * A value of -1 means no packet of that type has been accepted yet, so the next one is
	 * accepted whatever its timecode.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;

	/**
	 * The last AAC config decoded. Its sample rate and sample count drive the timestamp smoothing
	 * of later AAC packets; null turns the smoothing off.
	 */
	protected AACFrame aacFrame = null;
	protected int lastAACSampleRate = -1;
	/**
	 * Position counted in audio samples, not milliseconds; the MP3 field below works the same way.
	 */
	protected long lastAACTimecode = -1;

	protected int lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;

	/**
	 * Group holder that collects audioGroupCount audio holders before it goes to handleHolder as
	 * one.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;

	protected int videoCodec = -1;
	protected int audioCodec = -1;
	protected boolean codecIsLocked = false;
	/**
	 * Timecode of the first holder seen while the codecs were still unknown; the codec wait is
	 * measured from it.
	 */
	protected long codecLockStartTimecode = -1;
	protected int streamMode = STREAMMODE_AUDIOVIDEO;

	/**
	 * Holders parked while the codecs are still unknown or while a chunk boundary is pending. They
	 * are replayed through handleHolderInternal when a flush is requested.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();

	protected int audioGroupCount = 0;
	/**
	 * Milliseconds to keep parking holders while waiting for both codec ids before the codecs are
	 * locked anyway.
	 */
	protected int waitForCodecTime = 9000;
	/**
	 * A keyframe may end a chunk once its PTS is at least chunkDurationTarget -
	 * chunkDurationTolerance after the chunk's first keyframe: 10000 - 500 = 9500 ms with these
	 * defaults.
	 */
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	protected int maxSaveHolderSize = 500;
	protected int maxChunkKeyCount = 50;
	/**
	 * When true, a video holder's composition offset is added to its timecode before keyframe
	 * boundaries are judged.
	 */
	protected boolean chunkBreakOnPTS = true;
	/**
	 * 0 or less sends packets straight through; a positive value routes them through packetSorter.
	 */
	protected int packetSortTime = 0;

	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;

	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;

	protected boolean enableDataEvents = true;
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;
	protected long chunkLastAudioTimecode = -1;
	/**
	 * Timecode of the keyframe picked as the next boundary; chunkHitEndKey stays true until the
	 * chunk is ended.
	 */
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;
	protected long chunkStartTimecode = -1;
	protected long chunkStartTimecodePTS = -1;
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	/**
	 * Keyframes counted in the current chunk; more than maxChunkKeyCount forces a boundary.
	 */
	protected long chunkKeyCount = 0;
	protected long chunkAudioDuration = 0;
	/**
	 * Audio holders since the last video holder. With 100 or more in a row and enough audio
	 * duration, the chunk ends without waiting for video.
	 */
	protected long chunkAudioInARowCount = 0;
	/**
	 * isChunkOpen tracks the writer's chunk. The sendEndChunk field delays the writer's endChunk
	 * until the next holder that passes the codec checks, so it can be given that holder's
	 * timecode.
	 */
	protected boolean isChunkOpen = false;
	protected boolean sendEndChunk = false;

	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;

	/**
	 * Latest codec config seen before the first keyframe; it is emitted just ahead of the first
	 * video packet that is accepted.
	 */
	protected AMFPacket saveVideoCodecConfig = null;

	/**
	 * Backward-timecode packets in a row per type. More than 10 in either count resets the stream
	 * state in handlePacket.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	/**
	 * Latest codec description parsed from config packets; it is attached to every holder of that
	 * type that follows.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;

	/**
	 * Replaced on each reset, so packets still waiting in the old sorter are discarded.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Stream used by getContextStr when it is called with null.
	 */
	protected IMediaStream lastStream = null;

	public LiveStreamPacketizerPacketHandler()
	{
	}

	/**
	 * Same reset as resetStream, plus an info log line naming the stream.
	 */
	public void startStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(790 / 172, "") + getContextStr(stream) + "");
	}

	/**
	 * Called from handlePacket after too many backward timecodes, and usable by callers on
	 * republish.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastStream = stream;
		doStreamReset();
	}

	/**
	 * Clears only the timing checks and the keyframe gate. The codec lock, chunk state,
	 * savedHolders and the AAC/MP3 smoothing state are kept, so a reset does not by itself end the
	 * current chunk.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Builds the application, instance and stream names for log lines, falling back to lastStream.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		if (stream == null)
			stream = lastStream;

		if (stream != null)
			return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
		else
			return Base64.lastIndexOf(-10 - 38, "");
	}

	/**
	 * With sorting on, each packet is added to the sorter with the wall-clock time, and every
	 * packet the sorter releases for the packetSortTime window is handled in the order returned.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long currentTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, currentTime);
			List<AMFPacket> packets = packetSorter.getPackets(currentTime, packetSortTime);
			if (packets.size() > 0)
			{
				for (AMFPacket p : packets)
				{
					handlePacketSorted(stream, p);
				}
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	/**
	 * Main per-packet step, using FLV tag types 9 (video), 8 (audio) and 18 (data); other types
	 * are dropped. Exceptions are logged and swallowed, and the backward-timecode check at the end
	 * still runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isSorted)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int packetType = packet.getType();
			int packetSize = packet.getSize();

			// Empty packets are ignored and change no state.
			if (packetSize <= 0)
				return;

			boolean sendPacket = true;
			boolean isVideoCodecConfig = false;
			boolean isVideoKeyFrame = false;

			boolean isAudioCodecConfig = false;

			// Before the lock, each codec id is taken once from the stream's publish info; once
			// set, later packets cannot change it.
			if (!codecIsLocked)
			{
				if (videoCodec == -1)
				{
					int codec = stream.getPublishVideoCodecId();
					if (codec != -1)
					{
						videoCodec = codec;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 28 + 46) + getContextStr(stream) + JSON.endsWith("", 1100 / 193) + FLVUtils.videoCodecToString(codec) + Base64.lastIndexOf(36 - -11, "") + isValidVideoCodec(codec));
					}
				}
				if (audioCodec == -1)
				{
					int codec = stream.getPublishAudioCodecId();
					if (codec != -1)
					{
						audioCodec = codec;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -51 - -39) + getContextStr(stream) + JSON.endsWith("", 53 + 22) + FLVUtils.audioCodecToString(codec) + Base64.lastIndexOf(39 * 17, "") + isValidAudioCodec(codec));
					}
				}
			}

			int videoCodecId = -1;
			int audioCodecId = -1;

			if (packetType == 9)
			{
				isVideoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());

				// Packets whose codec the writer rejects are dropped before any state is touched.
				if (!isValidVideoCodec(videoCodecId))
					return;

				if (isVideoCodecConfig)
				{
					switch (videoCodecId)
					{
					// Codec 8 config is parsed as a WebM track description, starting after the
					// 5-byte FLV video header.
					case 8:
						byte[] vp8DataPkt = packet.getData();
						codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(vp8DataPkt, 5, vp8DataPkt.length - 5);
						break;
					case 7:

						H264CodecConfigInfo h264CodecConfigInfo = null;
						// The AVCC record follows the 5-byte header, so the codec private data is
						// the rest of the packet; for example, a 40-byte packet gives 35 bytes.
						if (packet.getSize() > 5)
							h264CodecConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);

						if (h264CodecConfigInfo != null)
						{
							byte[] codecPrivate = new byte[packet.getSize() - 5];
							System.arraycopy(packet.getData(), 5, codecPrivate, 0, codecPrivate.length);

							codecInfoVideo = new MediaCodecInfoVideo();
							codecInfoVideo.setCodecId(7);
							codecInfoVideo.setVideoLevel(h264CodecConfigInfo.levelIDC);
							codecInfoVideo.setVideoProfile(h264CodecConfigInfo.profileIDC);
							codecInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
							codecInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
							codecInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							codecInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							codecInfoVideo.setFrameRate(h264CodecConfigInfo.frameRate);
							codecInfoVideo.setCodecConfig(codecPrivate);
						}
						break;
					}
				}

				// Non-keyframe packets are dropped while waiting; a config packet among them
				// replaces any earlier one in saveVideoCodecConfig.
				if (waitForKeyFrame)
				{
					if (isVideoKeyFrame)
						waitForKeyFrame = false;
					else
					{
						sendPacket = false;
						if (isVideoCodecConfig)
							saveVideoCodecConfig = packet;
					}
				}
			}
			else if (packetType == 8)
			{
				isAudioCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
				if (!isValidAudioCodec(audioCodecId))
					return;

				if (isAudioCodecConfig)
				{
					switch (audioCodecId)
					{
					case 10:
						// Cleared first so that a config packet that fails to decode turns off AAC
						// smoothing rather than keeping an older frame.
						aacFrame = null;
						// Needs the 2 FLV audio header bytes plus at least 2 bytes of config; the
						// codec private data is everything after those 2 bytes.
						if (packet.getSize() >= 4)
							aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);

						if (aacFrame != null)
						{
							byte[] codecPrivate = new byte[packet.getSize() - 2];
							System.arraycopy(packet.getData(), 2, codecPrivate, 0, codecPrivate.length);

							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(10);
							codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
							codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							codecInfoAudio.setAudioChannels(aacFrame.getChannels());
							codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
							codecInfoAudio.setCodecConfig(codecPrivate);
						}
						break;
					case 9:
						byte[] audioDataPkt = packet.getData();
						codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(audioDataPkt, 2, audioDataPkt.length - 2);
						break;
					}
				}

				// For codec 2 (MP3), codec info is built once, from the first frame header, if
				// none exists yet; 5 bytes are needed for the header byte plus the 4-byte frame
				// header.
				if (audioCodecId == 2)
				{
					if (codecInfoAudio == null && packet.getSize() >= 5)
					{
						// Skip the FLV audio header byte to reach the MP3 frame header
						byte[] newhead = new byte[4];
						MP3HeaderData h = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, newhead, 0, 4);
						int syncWord = MP3BufferedDecoder.syncHeader((byte) 0, newhead, h);
						if (syncWord != 0)
						{
							int chans = 2;
							MP3BufferedDecoder.decodeHeader(syncWord, 0, h);
							// Channel mode 3 gives one channel; modes 0 to 2 give two.
							switch (h.h_mode)
							{
							case 0:
								chans = 2;
								break;
							case 1:
								chans = 2;
								break;
							case 2:
								chans = 2;
								break;
							case 3:
								chans = 1;
								break;
							}

							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(2);
							codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(h.h_layer));
							codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(h));
							codecInfoAudio.setAudioChannels(chans);
							codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(h));
						}
					}

				}
				else if (audioCodecId == 1)
				{
					// Codec 1 info comes from the first frame that AC3Utils can decode, starting
					// after the 1-byte FLV audio header; at least 9 bytes are required.
					if (codecInfoAudio == null && packet.getSize() >= 9)
					{
						AC3Frame frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize() - 1);
						if (frame != null)
						{
							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(1);
							codecInfoAudio.setAudioObjectType(0);
							codecInfoAudio.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
							codecInfoAudio.setAudioChannels(frame.getChannels());
							codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
							codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(frame));
						}
					}
				}
			}
			else if (packetType == 18)
			{
				// do nothing
			}
			else
				sendPacket = false;

			if (sendPacket)
			{
				if (packetType == 9)
				{
					// A backward video packet is dropped and counted, with one warning per reset;
					// an equal timecode is accepted.
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (lastAdjVideoTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(95 - 62, "") + getContextStr(stream) + Base64.lastIndexOf(17 * 41, "") + timecode + "" + lastVideoTimecode);
							lastAdjVideoTimecodeWarning = false;
						}
						lastAdjVideoTimecodeBackwardsCount++;
					}
					else
					{
						lastVideoTimecode = timecode;
						lastAdjVideoTimecodeBackwardsCount = 0;

						if (sendPacket)
						{
							// The config packet held during the keyframe wait goes first, stamped
							// with this packet's timecode and marked as config.
							if (saveVideoCodecConfig != null)
							{
								LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, videoCodecId, true, timecode, timecode * 90L);
								saveVideoCodecConfig = null;
								handleHolder(stream, holder);
							}

							// The 90 kHz time is milliseconds × 90; for example, 1000 ms gives
							// 90000.
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 9, videoCodecId, isVideoCodecConfig, timecode, timecode * 90L);
							holder.setKey(isVideoKeyFrame);
							holder.setCodecInfo(codecInfoVideo);
							handleHolder(stream, holder);
						}
					}
				}
				else if (packetType == 8)
				{
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (lastAdjAudioTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 49 * 49) + getContextStr(stream) + JSON.endsWith("", -45 + 111) + timecode + "" + lastAudioTimecode);
							lastAdjAudioTimecodeWarning = false;
						}
						lastAdjAudioTimecodeBackwardsCount++;
					}
					else
					{
						lastAudioTimecode = timecode;
						lastAdjAudioTimecodeBackwardsCount = 0;

						// Default audio 90 kHz time, refined below for MP3 and AAC when the sample
						// positions line up.
						long timecode90k = timecode * 90L;

						if (audioCodecId == 2)
						{
							if (packet.getSize() >= 5)
							{
								// Skip the FLV audio header byte to reach the MP3 frame header
								if (mp3HeaderBuf == null)
								{
									mp3HeaderBuf = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}

								System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);
								int syncWord = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBuf, mp3HeaderData);
								if (syncWord != 0)
								{
									MP3BufferedDecoder.decodeHeader(syncWord, 0, mp3HeaderData);
									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

									// If the rate is unchanged, the next expected position is the
									// last one plus one frame of samples. Example at 44100 Hz,
									// 1152 samples: last 44100 gives expected 45252, or 1026 ms. A
									// packet at 1025 to 1027 ms gets round(45252 × 90000 / 44100)
									// = 92351 rather than 92340. Otherwise the position is
									// re-anchored to the packet's milliseconds.
									if (lastMP3SampleRate != -1 && lastMP3SampleRate == sampleRate)
									{
										long expectedTimecode = lastMP3Timecode + samplesPerFrame;

										long calcTimecode = Math.round(expectedTimecode * 1000.0 / (double) lastMP3SampleRate);
										int variance = (int) Math.abs(calcTimecode - timecode);
										if (debugMP3Timecodes)
											System.out.println(JSON.endsWith("", 41 + 9) + variance + Base64.lastIndexOf(11 * 55, "") + calcTimecode + "" + timecode + "" + lastMP3SampleRate);
										if (variance <= 1)
										{
											timecode90k = Math.round(expectedTimecode * 90000L / (double) lastMP3SampleRate);
											lastMP3Timecode = expectedTimecode;
										}
										else
										{
											lastMP3Timecode = Math.round(timecode * lastMP3SampleRate / 1000.0);
											if (debugMP3Timecodes)
												System.out.println(Base64.lastIndexOf(562 / 136, "") + lastMP3Timecode);
										}
									}
									else
									{
										// The first MP3 frame, or a rate change, only anchors the
										// position; this packet keeps its millisecond-based 90 kHz
										// time.
										lastMP3SampleRate = sampleRate;
										lastMP3Timecode = Math.round(timecode * lastMP3SampleRate / 1000.0);
									}
								}
							}
						}
						else if (!isAudioCodecConfig && audioCodecId == 10 && aacFrame != null)
						{
							if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
							{
								long expectedTimecode = lastAACTimecode + aacFrame.getSampleCount();

								long calcTimecode = Math.round(expectedTimecode * 1000.0 / (double) lastAACSampleRate);
								int variance = (int) Math.abs(calcTimecode - timecode);
								if (debugAACTimecodes)
									System.out.println(JSON.endsWith("", 1371 / 225) + variance + Base64.lastIndexOf(59 * 45, "") + calcTimecode + "" + timecode + "" + lastAACSampleRate);
								if (variance <= 1)
								{
									timecode90k = Math.round(expectedTimecode * 90000L / (double) lastAACSampleRate);
									lastAACTimecode = expectedTimecode;
								}
								else
								{
									lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
									if (debugAACTimecodes)
										System.out.println(JSON.endsWith("", 60 + 24) + lastAACTimecode);
								}
							}
							else
							{
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
							}
						}

						if (sendPacket)
						{
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 8, audioCodecId, isAudioCodecConfig, timecode, timecode90k);
							holder.setCodecInfo(codecInfoAudio);

							// With grouping on, the group takes the first holder's timecode and a
							// null packet, and is sent once it holds audioGroupCount holders. A
							// partial group waits for more audio; a count of 0 or 1 sends each
							// holder alone.
							if (audioGroupCount > 1)
							{
								if (audioGroupPacket == null)
								{
									audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, audioCodecId, false, timecode, timecode90k);
									audioGroupPacket.setCodecInfo(codecInfoAudio);
								}

								audioGroupPacket.addHolder(holder);
								if (audioGroupPacket.getPacketCount() >= audioGroupCount)
								{
									handleHolder(stream, audioGroupPacket);
									audioGroupPacket = null;
								}
							}
							else
							{
								handleHolder(stream, holder);
							}
						}
					}
				}
				else if (packetType == 18)
				{
					// Data packets with a backward timecode are dropped without counting. Here the
					// config and key flags are still false, since only the video branch sets them.
					if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
					{
						lastDataTimecode = timecode;
						if (sendPacket)
						{
							LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 18, -1, isVideoCodecConfig, timecode, timecode * 90L);
							holder.setKey(isVideoKeyFrame);
							handleHolder(stream, holder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(907 / 149, "") + e.toString());
			e.printStackTrace();
		}

		// After more than 10 backward packets in a row of either type (the 11th), the counters are
		// zeroed and the stream is reset; the cleared timecodes let the next packet set a new
		// baseline.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(44 + 35, "") + getContextStr(stream) + Base64.lastIndexOf(19 + 50, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + JSON.endsWith("", 797 / 115));

			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;

			resetStream(stream);
		}
	}

	/**
	 * The holder is judged against the current number of parked holders. On a flush, every parked
	 * holder (including this one, if it was just saved) is replayed with a count of 0. If a
	 * replayed holder asks for another flush while more remain, the holders saved so far go back
	 * to the front and replay continues, so holders parked behind a new boundary are tried again
	 * after endChunk. The replay gives up after 10 flushes per parked holder. Holders still saved
	 * at the end go back to savedHolders.
	 */
	public void handleHolder(IMediaStream stream, LiveStreamPacketizerPacketHolder holder)
	{
		try
		{
			HandlerHolderResult sendParams = handleHolderInternal(holder, false, savedHolders.size());
			if (sendParams.saveHolder)
			{
				savedHolders.add(holder);
			}
			if (sendParams.flushHolders)
			{
				List<LiveStreamPacketizerPacketHolder> saveSavedHolders2 = new ArrayList<LiveStreamPacketizerPacketHolder>();
				saveSavedHolders2.addAll(savedHolders);
				savedHolders.clear();
				List<LiveStreamPacketizerPacketHolder> saveSavedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				int flushCount = 0;
				int flushMaxCount = saveSavedHolders2.size() * 10;
				while (saveSavedHolders2.size() > 0)
				{
					holder = saveSavedHolders2.remove(0);
					sendParams = handleHolderInternal(holder, true, 0);
					if (sendParams.saveHolder)
					{
						saveSavedHolders.add(holder);
					}
					if (sendParams.flushHolders)
					{
						if (saveSavedHolders2.size() > 0)
						{
							saveSavedHolders2.addAll(0, saveSavedHolders);
							saveSavedHolders.clear();
							flushCount++;
							if (flushCount > flushMaxCount)
							{
								saveSavedHolders.clear();
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 148 / 31) + getContextStr(stream) + JSON.endsWith("", 1054 / 246));
								break;
							}
						}
						else
						{
							break;
						}
					}
				}
				savedHolders.addAll(saveSavedHolders);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(46 + 7, "") + getContextStr(stream) + Base64.lastIndexOf(35 * 41, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * saveHolder parks the holder instead of writing it; flushHolders asks the caller to replay
	 * the parked holders now.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushHolders = false;
	}

	/**
	 * Decides, in order: the codec-lock phase, the codec filter, any pending end of chunk, a
	 * boundary check for the current mode, writing the holder, then scheduling the end of the
	 * chunk.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean checked, int savedHoldersCount)
	{
		{
			HandlerHolderResult sendParams = new HandlerHolderResult();

			long timecode = holder.getTimecode();
			// ptsTimecode adds the video composition offset; for example, DTS 5000 with offset 66
			// gives 5066, which is used only for keyframe boundary timing.
			long ptsTimecode = holder.getTimecode();
			long ptsOffset = 0;
			if (holder.getType() == 9 && holder.getPacket() != null)
				ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
			if (this.chunkBreakOnPTS)
			{
				ptsTimecode += ptsOffset;
			}
			// End time of the holder, used for audio gaps and for the audio-only span check.
			long holderChunkEndTimecode = timecode + holder.getDuration();
			int codec = holder.getCodec();

			// Before the lock, every holder is parked and the method returns early. The lock comes
			// when both codecs are known, when more than maxSaveHolderSize holders are parked, or
			// when the wait passes waitForCodecTime. Example: first holder at 1000 with a 9000 ms
			// wait; a holder at 10000 is still parked, and one at 10001 locks. The locking holder
			// is saved and a flush is requested, so the whole backlog is replayed through the path
			// below.
			if (!codecIsLocked)
			{
				boolean sendAndCheckNext = false;

				if (codecLockStartTimecode == -1)
					codecLockStartTimecode = timecode;

				if (videoCodec != -1 && audioCodec != -1)
				{
					sendAndCheckNext = true;

					codecIsLocked = true;
					sendParams.saveHolder = true;
					sendParams.flushHolders = true;
				}
				else
				{
					if (savedHoldersCount <= maxSaveHolderSize && timecode - codecLockStartTimecode <= waitForCodecTime)
					{
						sendParams.saveHolder = true;
						sendAndCheckNext = true;
					}
					else
					{
						codecIsLocked = true;
						sendParams.saveHolder = true;
						sendParams.flushHolders = true;
						sendAndCheckNext = true;
					}
				}

				if (sendAndCheckNext)
				{
					if (codecIsLocked)
					{
						// chunkWriter must already be set here.
						if (videoCodec == -1 || !chunkWriter.isPacketizeVideo())
							streamMode = STREAMMODE_AUDIO;
					}

					return sendParams;
				}
			}

			// After the lock, holders with a rejected codec, and video in audio mode, get an empty
			// result and are dropped, neither written nor saved; data holders pass.
			if (holder.getType() == 8)
			{
				if (!isValidAudioCodec(codec))
					return sendParams;
			}
			else if (holder.getType() == 9)
			{
				if (!isValidVideoCodec(codec) || streamMode == STREAMMODE_AUDIO)
					return sendParams;
			}

			// The boundary was decided on an earlier holder. The chunk is ended at this holder's
			// timecode and the per-chunk state is cleared, so this holder starts the next chunk.
			if (sendEndChunk)
			{
				endChunk(timecode);
				chunkLastAudioTimecode = -1;
				chunkHitEndKeyTimecode = -1;
				chunkStartTimecode = -1;
				chunkStartTimecodePTS = -1;
				chunkStartKeyTimecode = -1;
				chunkStopKeyTimecode = -1;
				chunkHitEndKey = false;
				chunkCodecInfoAudio = null;
				chunkCodecInfoAudioSent = false;
				chunkCodecInfoVideo = null;
				chunkCodecInfoVideoSent = false;
				chunkKeyCount = 0;
				chunkAudioInARowCount = 0;
				chunkAudioDuration = 0;
				sendEndChunk = false;
			}

			if (chunkStartTimecode == -1)
			{
				chunkStartTimecode = timecode;
				chunkStartTimecodePTS = ptsTimecode;
			}

			// This local decides the boundary for this call; the field of the same name carries it
			// to the next call.
			boolean sendEndChunk = false;

			// With audio and video, a boundary keyframe is one that changes codec info, follows a
			// reset, exceeds maxChunkKeyCount, has a PTS before the chunk start, or reaches
			// chunkStopKeyTimecode. Example: first key PTS 0 gives stop 9500, so a key at 9500
			// qualifies and one at 9466 does not.
			if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
			{
				boolean isKeyReset = false;
				if (holder.getType() == 9)
				{
					chunkAudioInARowCount = 0;

					// Once a boundary keyframe is found, it and all later video are parked, so
					// audio up to that time can still land in the current chunk; a second keyframe
					// forces the end.
					if (chunkHitEndKey)
					{
						sendParams.saveHolder = true;
						isKeyReset = holder.isKey();
					}
					else
					{
						if (holder.isKey())
						{
							boolean breakForKey = false;
							MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo) holder.getCodecInfo();
							if (codecInfoVideo != null)
							{
								if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codecInfoVideo))
									breakForKey = true;
								if (chunkCodecInfoVideo == null)
									chunkCodecInfoVideo = codecInfoVideo;
							}
							if (didStreamReset)
							{
								breakForKey = true;
								didStreamReset = false;
							}
							chunkKeyCount++;
							if (chunkStartKeyTimecode < 0)
							{
								chunkStartKeyTimecode = ptsTimecode;
								chunkStopKeyTimecode = ptsTimecode + (chunkDurationTarget - chunkDurationTolerance);
							}

							if (breakForKey || chunkKeyCount > maxChunkKeyCount || ptsTimecode < chunkStartTimecodePTS || ptsTimecode >= chunkStopKeyTimecode)
							{
								chunkHitEndKeyTimecode = timecode;
								chunkHitEndKey = true;
								sendParams.saveHolder = true;
							}
						}
					}
				}
				else if (holder.getType() == 8)
				{
					chunkAudioInARowCount++;
					// The first audio of a chunk adds 0 ms; a negative gap counts as 47 ms.
					long duration = 0;
					if (chunkLastAudioTimecode >= 0)
					{
						duration = holderChunkEndTimecode - chunkLastAudioTimecode;
					}
					if (duration < 0)
						duration = 47;
					chunkAudioDuration += duration;

					if (chunkCodecInfoAudio == null)
						chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();

					chunkLastAudioTimecode = holderChunkEndTimecode;
				}

				// The chunk ends on a long audio-only run (at least 100 holders and at least the
				// target duration), or when a boundary key is pending and the audio end has
				// reached its time, another key came, or too many holders are parked. Example:
				// boundary at 9500 and audio at 9480 lasting 23 ms gives an end of 9503, so the
				// chunk ends. The triggering audio holder is parked for the next chunk.
				if ((chunkAudioInARowCount >= 100 && chunkAudioDuration >= chunkDurationTarget) || (chunkHitEndKey && (savedHoldersCount > maxSaveHolderSize || (isKeyReset || chunkLastAudioTimecode >= chunkHitEndKeyTimecode))))
				{
					sendEndChunk = true;
					if (holder.getType() == 8)
					{
						sendParams.saveHolder = true;
					}
				}
			}
			else if (isValidVideoCodec(videoCodec))
			{
				if (holder.isKey())
				{
					boolean breakForKey = false;
					MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo) holder.getCodecInfo();
					if (codecInfoVideo != null)
					{
						if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(codecInfoVideo))
							breakForKey = true;
						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = codecInfoVideo;
					}
					if (didStreamReset)
					{
						breakForKey = true;
						didStreamReset = false;
					}
					chunkKeyCount++;
					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = ptsTimecode;
						chunkStopKeyTimecode = ptsTimecode + (chunkDurationTarget - chunkDurationTolerance);
					}

					if (breakForKey || chunkKeyCount > maxChunkKeyCount || ptsTimecode < chunkStartTimecodePTS || ptsTimecode >= chunkStopKeyTimecode)
					{
						chunkHitEndKeyTimecode = timecode;
						chunkHitEndKey = true;

						sendEndChunk = true;
						sendParams.saveHolder = true;
					}
				}
			}
			else
			{
				if (didStreamReset)
				{
					sendEndChunk = true;
					didStreamReset = false;
				}
				else if (savedHoldersCount > maxSaveHolderSize || holderChunkEndTimecode < chunkStartTimecode || (holderChunkEndTimecode - chunkStartTimecode) >= chunkDurationTarget)
				{
					sendEndChunk = true;
				}
			}

			if (!sendParams.saveHolder)
			{
				// The writer's chunk is opened lazily at chunkStartTimecode, and codec info is
				// sent once per chunk before the first write.
				if (!isChunkOpen)
				{
					startChunk(chunkStartTimecode);
					isChunkOpen = true;
				}

				if (holder.getType() == 8 && chunkCodecInfoAudio == null)
					chunkCodecInfoAudio = (MediaCodecInfoAudio) holder.getCodecInfo();

				if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
				{
					chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
					chunkCodecInfoAudioSent = true;
				}

				if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
				{
					chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
					chunkCodecInfoVideoSent = true;
				}

				// The writer can decline a type; declined holders still count in the boundary
				// timing above.
				boolean isPacketizeHolder = true;
				switch (holder.getType())
				{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						isPacketizeHolder = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						isPacketizeHolder = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						isPacketizeHolder = false;
					break;
				}

				if (isPacketizeHolder)
					addToChunk(holder);
			}

			if (sendEndChunk)
			{
				// If no chunk is open, no end is scheduled. A flush is always requested, so parked
				// holders replay; the first one that passes the checks triggers endChunk at the
				// top of this method.
				if (isChunkOpen)
				{
					this.sendEndChunk = true;
					isChunkOpen = false;
				}
				sendParams.flushHolders = true;
			}

			return sendParams;
		}
	}

	protected void startChunk(long timecode)
	{
		// The current stream mode and locked codec ids go to the writer with the start timecode.
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, timecode);
	}

	protected void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Values of 1 or less turn off audio grouping.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int codecWait)
	{
		this.waitForCodecTime = codecWait;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	/**
	 * The earliest keyframe boundary falls at target minus tolerance after the chunk's first
	 * keyframe.
	 */
	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before the first packet; every codec check and packetize check goes through it.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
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
	 * Limits the parked holders during the codec wait and forces boundaries when exceeded.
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

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A positive value turns on reordering in handlePacket starting with the next packet.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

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

	/**
	 * Also called with the locked codec fields, which are -1 when no codec was found, so the
	 * writer decides what -1 means.
	 */
	protected boolean isValidAudioCodec(int codecId)
	{
		return chunkWriter.isValidAudioCodec(codecId);
	}

	protected boolean isValidVideoCodec(int codecId)
	{
		return chunkWriter.isValidVideoCodec(codecId);
	}

}
