/*
 * Builds the packet list of one HTTP streaming chunk from an MP4-style container by walking the
 * shared sample cursor of the base reader. Each sample is read from the media file into an
 * AMPacket with an FLV-style tag header: type 8 for audio, 9 for video, 18 or 15 for data. Reads
 * go either straight to the file or through a batching optimizer. Once all reads are complete, the
 * packets pass in a fixed order through PlayReady decryption, an optional VOD transcoder, caption
 * insertion and MP3 timecode smoothing. Timecode-smoothing fields persist on the instance, so
 * their state carries from one chunk to the next.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.IRandomAccessReadOptimizer;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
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
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.transcoder.vod.TranscoderVODChunkContext;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderH264HTTPBase extends MediaReaderH264
{
	private static final Class<MediaReaderH264HTTPBase> classRef = MediaReaderH264HTTPBase.class;
	private static final Object placeholder = Base64.lastIndexOf(-28 - -58, "");
	
	/**
	 * Per-track switches that make the fill methods call decryptPlayReady2.
	 * playReadyReportKeyMissing limits the missing-key warning to a single log line.
	 */
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;
	protected boolean playReadyReportKeyMissing = true;

	/**
	 * When true, each fill method queues every sample read in an optimizer with this buffer size,
	 * and the reads happen together in flushReads. Otherwise each sample is read with its own
	 * seek.
	 */
	protected boolean optimizeFileReads = false;
	protected int optimizeFileReadsBufferSize = 49152;

	/**
	 * Sample rate and samples per frame from the most recently decoded AAC codec config. They stay
	 * -1 until a config decodes, and AAC timecode smoothing runs only when the rate is positive.
	 */
	protected boolean debugAACTimecodes = false;
	protected int aacAudioSampleRate = -1;
	protected int aacAudioSampleCount = -1;

	/**
	 * MP3 stream properties taken from the first MP3 frame header that parses. mp3AudioSampleRate
	 * stays -1 until a parse succeeds, so each call to updateMP3Timecodes2 retries until one does.
	 */
	protected boolean debugMP3Timecodes = false;
	protected int mp3AudioSampleRate = -1;
	protected int mp3AudioSampleCount = -1;
	protected int mp3AudioObjectType = -1;
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;

	/**
	 * Running state for AAC smoothing: the last timecode counted in samples at lastAACSampleRate.
	 * fillChunk and fillChunkAudio share this state, and it is kept across chunks.
	 */
	protected long lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	/**
	 * Running state for MP3 smoothing, counted in samples at lastMP3SampleRate in the same way as
	 * the AAC fields.
	 */
	protected long lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;

	/**
	 * nalUnitLen comes from the first AVCC record that decodes, and later config packets do not
	 * change it. If no record ever decodes, the default of 4 remains.
	 */
	private boolean avccParsed = false;
	protected int nalUnitLen = 4;

	/**
	 * Decrypts PlayReady-protected audio and video payloads in place. The IV and subsample layout
	 * for each packet are looked up from its track using the packet's own sample number.
	 */
	protected void decryptPlayReady2(List<MediaReaderH264Packet> packets)
	{
		QTAtommoov moovAtom = super.container.getMoovAtom();
		QTAtomtrak audioTrak = moovAtom.getAudioTrack(super.trackIndexAudio);
		QTAtomtrak videoTrak = moovAtom.getVideoTrack(super.trackIndexVideo);

		MediaReaderEncInfo encInfo = getEncInfo();
		PlayReadyKeyInfo playReadyDecryptorKey = encInfo.getPlayReadyDecryptorKey();
		// Decryption happens only for encryption method 1 with a decryptor key. In any other case
		// the packets are left untouched and a warning is logged.
		if (encInfo.getEncMethod() == 1 && playReadyDecryptorKey != null)
		{
			PlayReadyEncryptor playReadyEncryptor = new PlayReadyEncryptor();
			playReadyEncryptor.initDecrypt(playReadyDecryptorKey);

			for (MediaReaderH264Packet packet : packets)
			{
				int packetType = packet.getPacketType();
				long sample = packet.getSample();
				// Packets with a negative sample number, or with no AMF packet, have no track
				// sample to look up and are skipped.
				if (sample < 0)
					continue;

				AMFPacket htstPacket = packet.getPacket();
				if (htstPacket == null)
					continue;

				byte[] data = htstPacket.getData();
				// The decrypted range runs from the packet's data offset to the end of the buffer,
				// so the tag header bytes in front of the offset are never altered.
				int offset = packet.getDataOffset();
				int size = data.length - offset;

				// Type 8 packets are decrypted with the audio track's sample info and type 9
				// packets with the video track's. Each branch also requires its per-track flag and
				// an existing track.
				if (packetType == 8)
				{
					if (!isPlayReadyEncryptedAudio || audioTrak == null)
						continue;
					PlayReadySampleInfo audioSampleInfo = audioTrak.getPlayReadySampleInfo(super.metaFileStream, sample);
					if (audioSampleInfo != null && audioSampleInfo.iv != null)
					{
						// The decryptor is started and stopped around each sample because every
						// sample carries its own IV. Samples without an IV are left as they are.
						playReadyEncryptor.startDecrypt(audioSampleInfo.iv);
						playReadyEncryptor.decryptChunk(data, offset, size, audioSampleInfo.subSample);
						playReadyEncryptor.stopDecrypt();
					}
				}
				else if (packetType == 9)
				{
					if (!isPlayReadyEncryptedVideo || videoTrak == null)
						continue;
					PlayReadySampleInfo videoSampleInfo = videoTrak.getPlayReadySampleInfo(super.metaFileStream, sample);
					if (videoSampleInfo != null && videoSampleInfo.iv != null)
					{
						playReadyEncryptor.startDecrypt(videoSampleInfo.iv);
						playReadyEncryptor.decryptChunk(data, offset, size, videoSampleInfo.subSample);
						playReadyEncryptor.stopDecrypt();
					}
				}

			}
		}
		else
		{
			// The flag is cleared after the first warning, so later chunks without a key stay
			// silent.
			if (playReadyReportKeyMissing)
				WMSLoggerFactory.getLogger(classRef).warn(Base64.lastIndexOf(26 - 60, "") + super.stream.getContextStr() + Base64.lastIndexOf(415 / 64, ""));
			playReadyReportKeyMissing = false;
		}

	}

	/**
	 * Stamps the session with the current wall-clock time. The fill loops call this for every
	 * sample, so the session's activity time keeps advancing during long reads. A null session is
	 * ignored.
	 */
	protected void touch(IHTTPStreamerSession httpSession)
	{
		if (httpSession != null)
			httpSession.touch(System.currentTimeMillis());
	}

	/**
	 * Rewrites the 90 kHz alternate timecode of MP3 audio packets in an already built list. It is
	 * meant for cases where the track timescale differs from the MP3 sample rate, so that frames
	 * follow a strict samples-per-frame cadence.
	 */
	protected void updateMP3Timecodes2(List<MediaReaderH264Packet> packets, long audioSampleRate)
	{
		for (MediaReaderH264Packet packet : packets)
		{
			AMFPacket htstPacket = packet.getPacket();
			// Only type 8 packets with codec 2 are handled. A packet needs at least 5 bytes to
			// provide the 4 header bytes that follow its one-byte tag header.
			if (htstPacket.getType() != 8 || packet.getCodec() != 2)
				continue;

			if (htstPacket.getSize() < 5)
				continue;

			if (mp3AudioSampleRate < 0)
			{
				if (mp3HeaderBuf == null)
				{
					mp3HeaderBuf = new byte[4];
					mp3HeaderData = new MP3HeaderData();
				}
				// The MP3 frame header is copied from bytes 1 to 4, skipping the tag header byte.
				System.arraycopy(htstPacket.getData(), 1, mp3HeaderBuf, 0, 4);

				int headerParsed = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBuf, mp3HeaderData);
				if (headerParsed != 0)
				{
					MP3BufferedDecoder.decodeHeader(headerParsed, 0, mp3HeaderData);
					mp3AudioSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
					mp3AudioSampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
					mp3AudioObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
				}
			}

			long timecode = packet.getTimecode();
			long timecodeAlt = packet.getTimecodeAlt();

			if (mp3AudioSampleRate > 0 && audioSampleRate != mp3AudioSampleRate)
			{
				// Worked example at 44100 Hz with 1152 samples per frame: lastMP3Timecode 44100
				// gives 45252, which is round(1026.1) = 1026 ms. If the packet says 1026 ms, the
				// 90 kHz timecode becomes round(45252*90000/44100) = 92351.
				if (lastMP3SampleRate != -1 && lastMP3SampleRate == mp3AudioSampleRate)
				{
					long timecodeNew = lastMP3Timecode + mp3AudioSampleCount;
					long timecodeNewMillis = Math.round(timecodeNew * 1000.0 / lastMP3SampleRate);

					int diff = (int) Math.abs(timecodeNewMillis - timecode);
					if (debugMP3Timecodes)
						System.out.println(Base64.lastIndexOf(50 + 22, "") + diff + Base64.lastIndexOf(18 - -20, "") + timecodeNewMillis + "" + timecode + "" + lastMP3SampleRate + "" + audioSampleRate);

					// A drift of 1 ms or less keeps the exact cadence. A larger drift
					// resynchronizes the running count to the packet's own millisecond time and
					// leaves the timecode of that packet unchanged.
					if (diff <= 1)
					{
						timecodeAlt = Math.round((double) (timecodeNew * 90000) / lastMP3SampleRate);
						lastMP3Timecode = timecodeNew;
					}
					else
					{
						lastMP3Timecode = Math.round(timecode * lastMP3SampleRate / 1000.0);
						if (debugMP3Timecodes)
							System.out.println(JSON.endsWith("", 33 * 45) + lastMP3Timecode);
					}
				}
				else
				{
					// On the first packet, or after the MP3 rate changes, the running count is
					// seeded from the packet time, and the packet keeps its cursor timecode.
					lastMP3SampleRate = mp3AudioSampleRate;
					lastMP3Timecode = Math.round(timecode * lastMP3SampleRate / 1000.0);
				}

			}

			packet.setTimecodeAlt(timecodeAlt);
		}
	}

	/**
	 * Fills a chunk with packets from the interleaved cursor. There are two ways to do this. When
	 * a video start sample is given, audio, video and data are read up to a video stop sample or
	 * an end time. Otherwise only audio and data are read for the chunk's time window. The
	 * transcoder, when one is used, sees the finished packet list.
	 */
	protected void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		TranscoderVODSession transcoderVODSession = null;
		TranscoderVODDestination transcoderVODDestination = null;
		TranscoderVODChunkContext transcoderVODChunkContext = null;
		// A positive bitrate selects a transcoder destination by the bitrate string. If
		// fillChunkStart throws, the destination is still set but the context stays null.
		if (chunk.bitrate > 0)
		{
			transcoderVODSession = httpSession.getTranscoderVODSession();
			if (transcoderVODSession != null)
			{
				IHTTPStreamerTranscoderVODDestinationIndex transcoderVODDestinationIndex = httpSession.getTranscoderVODIndex(chunk.bitrate + "");
				if (transcoderVODDestinationIndex != null)
				{
					transcoderVODDestination = transcoderVODDestinationIndex.getTranscoderVODDestination();
					if (transcoderVODDestination != null)
					{
						try
						{
							transcoderVODChunkContext = transcoderVODSession.fillChunkStart(transcoderVODDestination, chunk);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(classRef).error(JSON.endsWith("", 35 * 21) + e.toString());
							e.printStackTrace();
						}
					}
				}
			}
		}

		IRandomAccessReadOptimizer optimizer = null;
		// The optimizer collects (file location, length, target buffer, offset) requests. The
		// buffers are filled only when flushReads runs.
		if (optimizeFileReads)
		{
			optimizer = RandomAccessReaderFactory.createInstanceOptimizer(super.appInstance, super.randomAccessReadOptimizerClass, super.videoFileStream);
			optimizer.setBufferSize(optimizeFileReadsBufferSize);
			optimizer.setContextStr(Base64.lastIndexOf(220 / 45, "") + super.stream.getContextStr());
		}

		List<MediaReaderH264Packet> packets = chunk.packets;
		try
		{
			long startTime = chunk.timecodeStart;
			long endTime = chunk.timecodeStart + chunk.timecodeDuration;

			long sampleVideoStart = chunk.sampleVideoStart;
			long sampleVideoStop = chunk.sampleVideoStop;

			boolean pullMP3Timecodes = false;

			// A video start sample of zero or more selects the interleaved audio/video path.
			if (sampleVideoStart >= 0)
			{
				// The cursor is repositioned only when it is not already at the start sample. When
				// chunks are requested in order, the cursor is usually already in place from the
				// previous chunk.
				if (super.cursor.getVideoSample() != sampleVideoStart)
				{
					long endVideoSample = -1;
					// For starts beyond sample 10, positioning begins 10 video samples earlier,
					// and the cursor then steps forward to the real start. For example, a start of
					// 250 positions at 240 and then walks until a video sample of 250 or more is
					// current.
					if (sampleVideoStart > 10)
					{
						endVideoSample = sampleVideoStart;
						sampleVideoStart -= 10;
					}

					// The video start is converted to milliseconds, and from there to the matching
					// audio and data samples, because each track has its own timescale.
					long sampleVideoTimecode = super.cursor.videoSampleToTimecode(sampleVideoStart);
					long timeVideTimecodeMillis = super.cursor.videoTimecodeToTimeMillis(sampleVideoTimecode);
					long sampleAudioTimecode = super.cursor.audioTimeMillisToTimecode(timeVideTimecodeMillis);
					long sampleAudioSample = super.cursor.audioTimecodeToSample(sampleAudioTimecode);
					long sampleDataTimecode = super.cursor.dataTimeMillisToTimecode(timeVideTimecodeMillis);
					long sampleDataSample = super.cursor.dataTimecodeToSample(sampleDataTimecode);

					// find data time at video time start
					if (sampleDataSample >= 0)
					{
						// The data sample is stepped forward at most 10 times until its time
						// reaches the video time. If the next data sample is not valid, data is
						// disabled with -1.
						for (int i = 0; i < 10; i++)
						{
							long dataTimecode = super.cursor.dataSampleToTimecode(sampleDataSample);
							long dataTimeMillis = super.cursor.dataTimecodeToTimeMillis(dataTimecode);
							if (dataTimeMillis >= timeVideTimecodeMillis)
								break;

							if (!super.cursor.getDataSampleValid(sampleDataSample + 1))
							{
								sampleDataSample = -1;
								break;
							}
							
							sampleDataSample++;
						}

					}

					touch(httpSession);

					// find audio time at video time start
					sampleAudioTimecode = super.cursor.audioSampleToTimecode(sampleAudioSample);
					long sampleAudioTimeStart = super.cursor.audioTimecodeToTimeMillis(sampleAudioTimecode);
					if (sampleAudioTimeStart > 0 && sampleAudioTimeStart <= timeVideTimecodeMillis && super.cursor.getAudioSampleValid(sampleAudioSample + 1))
					{
						sampleAudioSample++;
						super.cursor.audioSampleToTimecode(sampleAudioSample);
					}

					// Setting the stream position moves the cursor to these three samples. The
					// at-end flags are then reset so that reading can continue after an earlier
					// chunk ran to the end.
					setStreamPosition(new H264StreamPosition(sampleAudioSample, sampleVideoStart, sampleDataSample));

					super.cursor.resetVideoAtEnd();
					super.cursor.resetAudioAtEnd();

					// Samples are skipped, including interleaved audio and data, until a video
					// sample at or past the requested start is current.
					if (endVideoSample > 0)
					{
						do
						{
							super.cursor.moveNextSample();
							if (super.cursor.isAtEnd())
								break;

							long cursorSample = super.cursor.getVideoSample();
							int cursorTagType = super.cursor.getCurrentType();
							if (cursorTagType == 9)
							{
								if (cursorSample >= endVideoSample)
									break;
							}
						}
						while (true);
					}
				}

				long sampleAudio = super.cursor.getAudioSample();

				AMFPacket packet = null;
				long sampleDesc = -1;
				int dataLenHeader = 0;
				int cttsMillis = 0;

				long timecode = 0;
				long timecodeAlt = 0;
				long sample = 0;
				byte[] packetData = null;

				boolean packetValid = false;

				long lastAudioDesc = -1;
				long lastVideoDesc = -1;

				// This is the audio track timescale. AAC and MP3 smoothing runs only when it
				// differs from the sample rate of the codec config.
				long audioSampleRate = super.cursor.getAudioTimescale();

				int cursorType;
				long sampleVideo;

				do
				{
					cursorType = super.cursor.getCurrentType();
					timecode = super.cursor.getTimeMillis();
					timecodeAlt = super.cursor.getTimeScaled(90000);
					sample = super.cursor.getSample();
					sampleDesc = super.cursor.getSampleDesc();
					// Every tag has a one-byte header. AAC adds one byte for the packet type, and
					// video adds four more bytes.
					dataLenHeader = 1;
					cttsMillis = 0;
					packet = null;

					touch(httpSession);

					// get descriptor
					int codec = -1;
					switch (cursorType)
					{
						case 8:
							if (chunk.includeAudio)
							{
								codec = super.audioCodec;
								// Codec 10 is AAC, built as 0xAF and a packet-type byte. A codec
								// config packet is emitted in front of the first frame of each new
								// sample description.
								if (codec == 10)
								{
									dataLenHeader++;
									if (lastAudioDesc != sampleDesc)
									{
										byte[] audioCodecConfig = getAudioCodecConfig(sampleDesc);
										if (audioCodecConfig != null)
										{
											// set the audio codec config packet
											packet = new AMFPacket(8, 0, audioCodecConfig.length + 2);
											packet.setAbsTimecode(timecode);
											packets.add(new MediaReaderH264Packet(packet, timecodeAlt, codec, 2, true));

											// build AAC audio config data
											byte[] data = packet.getData();
											// The config packet leaves byte 1 at 0, while raw
											// frames later set it to 1. The config is decoded
											// again here to update the smoothing rate and frame
											// size.
											data[0] = (byte) 0xAF;
											System.arraycopy(audioCodecConfig, 0, data, 2, audioCodecConfig.length);

											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
											if (aacFrame != null)
											{
												aacAudioSampleRate = aacFrame.getSampleRate();
												aacAudioSampleCount = aacFrame.getSampleCount();
											}

										}
										lastAudioDesc = sampleDesc;
									}

									// smooth AAC timecodes when the track timescale differs from the sample rate
									if (aacAudioSampleRate > 0 && audioSampleRate != aacAudioSampleRate)
									{
										// Worked example with timescale 90000, sample rate 44100
										// and 1024 samples per frame: lastAACTimecode 44100 gives
										// 45124, which is round(1023.2) = 1023 ms. If the cursor
										// reports 1023 ms, timecodeAlt becomes
										// round(45124*90000/44100) = 92090 instead of the
										// cursor-scaled value.
										if (lastAACSampleRate != -1 && lastAACSampleRate == aacAudioSampleRate)
										{
											long timecodeNew = lastAACTimecode + aacAudioSampleCount;
											long timecodeNewMillis = Math.round(timecodeNew * 1000.0 / lastAACSampleRate);

											int diff = (int) Math.abs(timecodeNewMillis - timecode);
											if (debugAACTimecodes)
												System.out.println(Base64.lastIndexOf(45 * 5, "") + diff + Base64.lastIndexOf(-30 - 7, "") + timecodeNewMillis + "" + timecode + "" + lastAACSampleRate);

											if (diff <= 1)
											{
												timecodeAlt = Math.round((double) (timecodeNew * 90000) / lastAACSampleRate);
												lastAACTimecode = timecodeNew;
											}
											else
											{
												// A drift over 1 ms resynchronizes the sample count
												// from the cursor time and leaves this packet's
												// timecodeAlt unchanged.
												lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
												if (debugAACTimecodes)
													System.out.println(Base64.lastIndexOf(57 * 49, "") + lastAACTimecode);
											}
										}
										else
										{
											lastAACSampleRate = aacAudioSampleRate;
											lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
										}
									}
								}
							}
							break;
						case 9:
							if (chunk.includeVideo)
							{
								codec = super.videoCodec;
								// A video codec config packet is emitted whenever the sample
								// description changes. Its header is 0x17 followed by four zero
								// bytes, and the AVCC record is copied in from offset 5.
								if (lastVideoDesc != sampleDesc)
								{
									byte[] videoCodecConfig = getVideoCodecConfig(sampleDesc);
									if (videoCodecConfig != null)
									{
										// set the video codec config packet
										packet = new AMFPacket(9, 0, videoCodecConfig.length + 5);
										packet.setAbsTimecode(timecode);
										packets.add(new MediaReaderH264Packet(packet, timecodeAlt, codec, 5, true));

										// build video config data
										byte[] data = packet.getData();
										data[0] = 0x17;
										System.arraycopy(videoCodecConfig, 0, data, 5, videoCodecConfig.length);
										
						        		// Failures to decode the AVCC are ignored, and nalUnitLen
						        		// keeps its previous value.
						        		if (!avccParsed)
						        		{
						        			try
						        			{
						        				H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);
						        				if (h264CodecConfigInfo!=null)
						        				{
							        				nalUnitLen = h264CodecConfigInfo.nalUnitLen;		        					
						        					avccParsed = true;
						        				}
						        			}
											catch(Exception e)
											{
											}
						        		}
				
									}
									lastVideoDesc = sampleDesc;
								}
								// Video frames get a five-byte header: a frame byte, the
								// packet-type byte 1 and a 24-bit composition offset in
								// milliseconds.
								dataLenHeader += 4;
								cttsMillis = super.cursor.getCTTSMillis();
							}
						break;
						default:
							break;
					}

					// Samples whose type the chunk excludes are skipped, but the cursor still
					// advances past them. Types other than 8, 9 and 18 pass this filter.
					packetValid = true;
					switch (cursorType)
					{
						case 8:
							packetValid = chunk.includeAudio;
							break;
						case 9:
							packetValid = chunk.includeVideo;
							break;
						case 18:
							packetValid = chunk.includeData;
							break;
						default:
							break;
					}

					if (packetValid)
					{
						long fileLoc = super.cursor.getFileLoc();
						int len = (int) super.cursor.getSize();
						if (len > 0)
						{
							packetValid = false;
							// Audio and video payloads are read into the packet buffer after the
							// header. Type 18 and type 15 samples are read on their own and
							// converted.
							if (cursorType != 18 && cursorType != 15)
							{
								packet = new AMFPacket(cursorType, 0, len + dataLenHeader);
								packet.setAbsTimecode(timecode);
								packetData = packet.getData();
								// The first header byte comes from the cursor's current sample,
								// for example to mark a key frame in video.
								packetData[0] = getFirstByte(super.cursor);

								if (dataLenHeader > 1)
									packetData[1] = 1;

								// composition time offset, video only
								if (dataLenHeader > 2)
								{
									// The composition offset is written big-endian in 24 bits. For
									// example, 40 ms gives the bytes 0x00, 0x00, 0x28.
									packetData[2] = (byte) ((cttsMillis >> 16) & 0xff);
									packetData[3] = (byte) ((cttsMillis >> 8) & 0xff);
									packetData[4] = (byte) ((cttsMillis >> 0) & 0xff);
								}

								// With the optimizer, the packet counts as valid now, because its
								// bytes arrive only at flushReads.
								if (optimizer != null)
								{
									optimizer.addRequest(fileLoc, len, packetData, dataLenHeader);
									packetValid = true;
								}
								else
								{
									int cnt = 0;
									// The seek and the read must not be interleaved with another
									// thread using the same file stream. A short read drops the
									// packet.
									synchronized (super.videoFileStream)
									{
										super.videoFileStream.seek(fileLoc);
										cnt = super.videoFileStream.read(packetData, dataLenHeader, len);
									}
									packetValid = len == cnt;
								}
							}
							else
							{
								byte[] data = new byte[len];
								int cnt = 0;
								synchronized (super.videoFileStream)
								{
									super.videoFileStream.seek(fileLoc);
									cnt = super.videoFileStream.read(data, 0, len);
								}
								if (len == cnt)
								{
									packetValid = true;

									QTAtommoov dataMoov = super.container.getMoovAtom();
									QTAtomtrak dataTrak = dataMoov.getDataTrack(super.trackIndexData);

									// Data samples are passed to the AMF handler. If the handler
									// returns null, the raw bytes are kept as the payload.
									byte[] amfData = super.dataDataToAMFHandler.dataDataToAMF(super.cursor.getDataSample(), dataTrak, data, 0, data.length);
									if (amfData != null)
										data = amfData;

									packet = new AMFPacket(cursorType, 0, data.length);
									packet.setAbsTimecode(timecode);
									packet.setDataBuffer(data);
								}
							}

							if (packetValid)
							{
								// MP3 smoothing is requested only when at least one MP3 audio
								// packet was added.
								if (cursorType == 8 && super.audioCodec == 2)
									pullMP3Timecodes = true;
								packets.add(new MediaReaderH264Packet(packet, timecodeAlt, codec, dataLenHeader, sample, sampleDesc));
							}
						}
					}

					super.cursor.moveNextSample();
					if (super.cursor.isAtEnd())
						break;

					// The loop ends at the end of the cursor. It also ends when the stop value is
					// -2 and the next sample lies past the end time, or when the stop value is a
					// sample number and a video sample at or past it is current.
					sampleVideo = super.cursor.getVideoSample();
					cursorType = super.cursor.getCurrentType();
				}
				while (!(sampleVideoStop == -2 && super.cursor.getTimeMillis() > endTime) && !(sampleVideoStop >= 0 && (cursorType == 9 && sampleVideo >= sampleVideoStop)));

				// All queued reads must complete before decryption, transcoding or timecode fixes
				// touch the packet bytes.
				if (optimizer != null)
					optimizer.flushReads();

				if (isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo)
					decryptPlayReady2(packets);

				if (transcoderVODDestination != null)
				{
					try
					{
						transcoderVODSession.fillChunkTranscode(transcoderVODChunkContext, packets);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(classRef).error(Base64.lastIndexOf(617 / 117, "") + e.toString());
						e.printStackTrace();
					}
				}

				if (super.captionsEnabled)
					insertCaptions(packets, chunk);

				// MP3 smoothing runs last, after decryption, transcoding and captions, because it
				// only rewrites the alternate timecodes.
				if (pullMP3Timecodes)
					updateMP3Timecodes2(packets, audioSampleRate);
			}
			else if (!chunk.includeAudio)
				;
			else
			{
				// A cursor that is at the end is rewound to sample 0 on all tracks before the
				// start time is checked.
				if (super.cursor.isAtEnd())
				{
					super.cursor.setDataSample(0);
					super.cursor.setAudioSample(0);
					super.cursor.setVideoSample(0);
				}

				long startTimeMillis = super.cursor.isAtEnd() ? 0 : super.cursor.getTimeMillis();
				long startTimecode = super.cursor.isAtEnd() ? 0 : super.cursor.getTimeScaled(90000);

				// The audio sample is moved only when the cursor lies outside the range from the
				// start to half a target duration past it. For example, start 10000 with target
				// 10000 repositions unless the cursor is between 10000 and 14999 ms.
				if (startTimeMillis < startTime || startTimeMillis >= (startTime + chunk.chunkDurationTarget / 2))
				{
					long sampleTimecode = super.cursor.audioTimeMillisToTimecode(startTime);
					long sampleAudio = super.cursor.audioTimecodeToSample(sampleTimecode);
					super.cursor.setAudioSample(sampleAudio);
				}

				touch(httpSession);

				long lastAudioDesc = -1;

				AMFPacket packet = null;
				long sampleDesc = -1;
				int headerLen = 0;

				long timecodeAlt = 0;
				long sample = 0;
				byte[] packetData = null;

				boolean packetValid;

				do
				{

					int cursorType = super.cursor.getCurrentType();

					long timecode = super.cursor.getTimeMillis();
					timecodeAlt = super.cursor.getTimeScaled(90000);
					sample = super.cursor.getSample();
					sampleDesc = super.cursor.getSampleDesc();

					packet = null;
					headerLen = 1;

					touch(httpSession);

					int codec = -1;

					packetValid = true;
					// On this path only audio and data samples are read, and video samples are
					// dropped.
					switch (cursorType)
					{
						case 8:
							codec = super.audioCodec;
							if (codec == 10)
							{
								headerLen++;
								if (lastAudioDesc != sampleDesc)
								{
									byte[] audioCodecConfig = getAudioCodecConfig(sampleDesc);
									if (audioCodecConfig != null)
									{
										// set the audio codec config packet
										packet = new AMFPacket(8, 0, audioCodecConfig.length + 2);
										packet.setAbsTimecode(timecode);

										packets.add(new MediaReaderH264Packet(packet, timecodeAlt, codec, 2, true));

										// build AAC audio config data
										byte[] data = packet.getData();
										data[0] = (byte) 0xAF;
										System.arraycopy(audioCodecConfig, 0, data, 2, audioCodecConfig.length);
									}
									lastAudioDesc = sampleDesc;
								}
							}
							packetValid = true;
							break;
						case 15:
						case 18:
							// The data sample that holds the file's onMetadata is skipped when its
							// index is known.
							if (super.onMetadataSample >= 0 && sample == super.onMetadataSample)
								packetValid = false;
							else
								packetValid = true;
							break;
						default:
							packetValid = false;
							break;
					}

					if (packetValid)
					{
						long fileLoc = super.cursor.getFileLoc();
						int len = (int) super.cursor.getSize();
						if (len > 0)
						{
							packetValid = false;
							if (cursorType != 18 && cursorType != 15)
							{
								packet = new AMFPacket(cursorType, 0, len + headerLen);
								packet.setAbsTimecode(timecode);

								packetData = packet.getData();
								packetData[0] = getFirstByte(super.cursor);

								if (headerLen > 1)
									packetData[1] = 1;

								// composition time offset, video only
								if (headerLen > 2)
								{
									packetData[2] = (byte) ((0 >> 16) & 0xff);
									packetData[3] = (byte) ((0 >> 8) & 0xff);
									packetData[4] = (byte) ((0 >> 0) & 0xff);
								}

								if (optimizer != null)
								{
									optimizer.addRequest(fileLoc, len, packetData, headerLen);
									packetValid = true;
								}
								else
								{
									int cnt = 0;
									synchronized (super.videoFileStream)
									{
										super.videoFileStream.seek(fileLoc);
										cnt = super.videoFileStream.read(packetData, headerLen, len);
									}
									packetValid = len == cnt;
								}
							}
							else
							{
								byte[] data = new byte[len];
								int cnt = 0;
								synchronized (super.videoFileStream)
								{
									super.videoFileStream.seek(fileLoc);
									cnt = super.videoFileStream.read(data, 0, len);
								}
								if (len == cnt)
								{
									packetValid = true;

									QTAtommoov dataMoov = super.container.getMoovAtom();
									QTAtomtrak dataTrak = dataMoov.getDataTrack(super.trackIndexData);

									byte[] amfData = super.dataDataToAMFHandler.dataDataToAMF(super.cursor.getDataSample(), dataTrak, data, 0, data.length);
									if (amfData != null)
										data = amfData;

									packet = new AMFPacket(cursorType, 0, data.length);
									packet.setAbsTimecode(timecode);
									packet.setDataBuffer(data);
								}
							}

							if (packetValid)
								packets.add(new MediaReaderH264Packet(packet, timecodeAlt, codec, headerLen, sample, sampleDesc));
						}
					}

					// Reading stops at the end of the cursor, or when the next sample's time
					// reaches the chunk end time.
					super.cursor.moveNextSample();
					if (super.cursor.isAtEnd())
						break;

					timecode = super.cursor.getTimeMillis();
					if (timecode >= endTime)
						break;
				}
				while (true);
				if (optimizer != null)
					optimizer.flushReads();
				// Only audio can be encrypted on this path, because video is never read here.
				if (isPlayReadyEncryptedAudio)
					decryptPlayReady2(packets);

				System.out.println(Base64.lastIndexOf(58 - 11, "") + transcoderVODDestination + "" + transcoderVODChunkContext);

				if (transcoderVODDestination != null)
				{
					try
					{
						transcoderVODSession.fillChunkTranscode(transcoderVODChunkContext, packets);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(classRef).error(JSON.endsWith("", 39 * 53) + e.toString());
						e.printStackTrace();
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(JSON.endsWith("", 4 - 39) + e.toString());
			e.printStackTrace();
		}

		// Stop runs whenever a destination was found. It sits outside the main try, so it also
		// runs when reading threw or when the start call failed.
		if (transcoderVODDestination != null)
		{
			try
			{
				transcoderVODSession.fillChunkStop(transcoderVODChunkContext);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(classRef).error(JSON.endsWith("", 2 - 51) + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills an audio-only chunk by sample range, from chunk.startSample up to chunk.endSample or
	 * chunk.endTimecode. The alternate timecode of each packet is in the SL time unit from the
	 * cursor, not 90 kHz. No codec config packets are emitted here; AAC configs are only decoded
	 * for smoothing.
	 */
	public void fillChunkAudio(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		TranscoderVODSession transcoderVODSession = null;
		TranscoderVODDestination transcoderVODDestination = null;
		TranscoderVODChunkContext transcoderVODChunkContext = null;
		if (chunk.bitrate > 0)
		{
			transcoderVODSession = httpSession.getTranscoderVODSession();
			if (transcoderVODSession != null)
			{
				IHTTPStreamerTranscoderVODDestinationIndex transcoderVODDestinationIndex = httpSession.getTranscoderVODIndex(chunk.bitrate + "");
				if (transcoderVODDestinationIndex != null)
				{
					transcoderVODDestination = transcoderVODDestinationIndex.getTranscoderVODDestination();
					if (transcoderVODDestination != null)
					{
						try
						{
							transcoderVODChunkContext = transcoderVODSession.fillChunkStart(transcoderVODDestination, chunk);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(classRef).error(JSON.endsWith("", 5 * 15) + e.toString());
							e.printStackTrace();
						}
					}
				}
			}
		}

		IRandomAccessReadOptimizer optimizer = null;
		if (optimizeFileReads)
		{
			optimizer = RandomAccessReaderFactory.createInstanceOptimizer(super.appInstance, super.randomAccessReadOptimizerClass, super.videoFileStream);
			optimizer.setBufferSize(optimizeFileReadsBufferSize);
			optimizer.setContextStr(Base64.lastIndexOf(764 / 249, "") + super.stream.getContextStr());
		}

		List<MediaReaderH264Packet> packets = chunk.packets;

		try
		{

			// The audio start sample and the video sample at the same millisecond time are both
			// written back, so the cursor is moved to this point.
			H264StreamPosition h264StreamPosition = (H264StreamPosition) getStreamPosition();
			h264StreamPosition.setAudioSample(chunk.startSample);
			long timecode = super.cursor.audioSampleToTimecode(chunk.startSample);
			long timecodeTimeMillis = super.cursor.audioTimecodeToTimeMillis(timecode);
			long timecodeVideo = super.cursor.videoTimeMillisToTimecode(timecodeTimeMillis);
			long sampleVideo = super.cursor.videoTimecodeToSample(timecodeVideo);
			long audioSampleRate = super.cursor.getAudioTimescale();
			h264StreamPosition.setVideoSample(sampleVideo);
			setStreamPosition(h264StreamPosition);

			long sample = -1;
			long audioTimecode;
			long audioTimecodeSL;
			byte[] packetData;
			int cnt;
			long fileLoc;
			int len;
			int cursorType;
			long sampleDesc;
			long lastAudioDesc = -1;
			int dataLenHeader;

			do
			{
				cursorType = super.cursor.getCurrentType();

				sample = -1;
				// Reading ends when the audio track is exhausted, even if other tracks still have
				// samples.
				if (!super.cursor.isAtAudioEnd())
					sample = super.cursor.getSample();
				if (sample < 0)
					break;

				if (cursorType == 8)
				{
					// check if the end sample was reached
					if (chunk.endSample != -1 && sample >= chunk.endSample)
						break;
				}

				timecode = super.cursor.getTimeMillis();
				sampleDesc = super.cursor.getSampleDesc();
				touch(httpSession);

				dataLenHeader = 0;
				int codec = -1;
				if (cursorType == 8)
				{
					dataLenHeader = 1;
					codec = super.audioCodec;

					// get the audio description
					if (codec == 10 && lastAudioDesc != sampleDesc)
					{
						byte[] audioCodecConfig = getAudioCodecConfig(sampleDesc);
						if (audioCodecConfig != null)
						{
							// parse AAC codec config
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
							if (aacFrame != null)
							{
								aacAudioSampleRate = aacFrame.getSampleRate();
								aacAudioSampleCount = aacFrame.getSampleCount();
							}
						}
						lastAudioDesc = sampleDesc;
					}

					// This sample's SL timecode is compared with chunk.endTimecode. A positive end
					// timecode stops the chunk at the first audio sample beyond it.
					audioTimecode = super.cursor.audioSampleToTimecode(sample);
					audioTimecodeSL = super.cursor.audioTimecodeToTimeSL(audioTimecode);

					if (codec == 10)
					{
						dataLenHeader++;
						// The same smoothing is done as in fillChunk, but at 10,000,000 ticks per
						// second with integer division. For example, 45124 samples at 44100 Hz
						// give 10232199.
						if (aacAudioSampleRate > 0 && audioSampleRate != aacAudioSampleRate)
						{
							if (lastAACSampleRate != -1 && lastAACSampleRate == aacAudioSampleRate)
							{
								long timecodeNew = lastAACTimecode + aacAudioSampleCount;
								long timecodeNewMillis = Math.round(timecodeNew * 1000.0 / lastAACSampleRate);

								int diff = (int) Math.abs(timecodeNewMillis - timecode);
								if (debugAACTimecodes)
									System.out.println(JSON.endsWith("", 657 / 217) + diff + JSON.endsWith("", -24 - -63) + timecodeNewMillis + "" + timecode + "" + lastAACSampleRate);

								if (diff <= 1)
								{
									audioTimecodeSL = (timecodeNew * 10000000) / lastAACSampleRate;
									lastAACTimecode = timecodeNew;
								}
								else
								{
									lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
									if (debugAACTimecodes)
										System.out.println(Base64.lastIndexOf(51 * 59, "") + lastAACTimecode);
								}
							}
							else
							{
								lastAACSampleRate = aacAudioSampleRate;
								lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
							}
						}
					}

					if (chunk.endTimecode > 0)
					{
						if (audioTimecodeSL > chunk.endTimecode)
							break;
					}

					fileLoc = super.cursor.getFileLoc();
					len = (int) super.cursor.getSize();
					AMFPacket packet = null;
					packetData = null;
					if (len > 0)
					{
						packet = new AMFPacket(cursorType, 0, len + dataLenHeader);
						packet.setAbsTimecode(timecode);

						packetData = packet.getData();
						packetData[0] = getFirstByte(super.cursor);
						if (dataLenHeader > 1)
							packetData[1] = 1;

						// The packet takes the tag byte, and for AAC also byte 1, before the
						// payload at offset dataLenHeader. A short direct read leaves packetData
						// null, and the packet is not added.
						if (optimizer != null)
							optimizer.addRequest(fileLoc, len, packetData, dataLenHeader);
						else
						{
							cnt = 0;
							synchronized (super.videoFileStream)
							{
								super.videoFileStream.seek(fileLoc);
								cnt = super.videoFileStream.read(packetData, dataLenHeader, len);
							}
							if (cnt != len)
								packetData = null;
						}
					}

					if (packetData != null)
						packets.add(new MediaReaderH264Packet(packet, audioTimecodeSL, codec, dataLenHeader, sample, sampleDesc));
				}

				// Non-audio samples are passed over without being read.
				super.cursor.moveNextSample();
			}
			while (!super.cursor.isAtEnd());

			if (optimizer != null)
				optimizer.flushReads();
			if (isPlayReadyEncryptedAudio)
				decryptPlayReady2(packets);

			if (transcoderVODDestination != null)
			{
				try
				{
					transcoderVODSession.fillChunkTranscode(transcoderVODChunkContext, packets);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(classRef).error(JSON.endsWith("", -28 - -29) + e.toString());
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(Base64.lastIndexOf(808 / 219, "") + e.toString());
		}
		if (transcoderVODDestination != null)
		{
			try
			{
				transcoderVODSession.fillChunkStop(transcoderVODChunkContext);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(classRef).error(Base64.lastIndexOf(25 - 24, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills a video-only chunk by sample range. It mirrors fillChunkAudio, but stops at the video
	 * end, at chunk.endSample or when the SL timecode passes chunk.endTimecode. Video codec config
	 * packets are not emitted here.
	 */
	public void fillChunkVideo(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		TranscoderVODSession transcoderVODSession = null;
		TranscoderVODDestination transcoderVODDestination = null;
		TranscoderVODChunkContext transcoderVODChunkContext = null;
		if (chunk.bitrate > 0)
		{
			transcoderVODSession = httpSession.getTranscoderVODSession();
			if (transcoderVODSession != null)
			{
				IHTTPStreamerTranscoderVODDestinationIndex transcoderVODDestinationIndex = httpSession.getTranscoderVODIndex(chunk.bitrate + "");
				if (transcoderVODDestinationIndex != null)
				{
					transcoderVODDestination = transcoderVODDestinationIndex.getTranscoderVODDestination();
					if (transcoderVODDestination != null)
					{
						try
						{
							transcoderVODChunkContext = transcoderVODSession.fillChunkStart(transcoderVODDestination, chunk);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(classRef).error(Base64.lastIndexOf(730 / 193, "") + e.toString());
							e.printStackTrace();
						}
					}
				}
			}
		}

		IRandomAccessReadOptimizer optimizer = null;
		if (optimizeFileReads)
		{
			optimizer = RandomAccessReaderFactory.createInstanceOptimizer(super.appInstance, super.randomAccessReadOptimizerClass, super.videoFileStream);
			optimizer.setBufferSize(optimizeFileReadsBufferSize);
			optimizer.setContextStr(Base64.lastIndexOf(9 * 7, "") + super.stream.getContextStr());
		}

		List<MediaReaderH264Packet> packets = chunk.packets;

		try
		{
			// The video start sample and the audio sample at the same time are stored, which
			// repositions the cursor for the loop.
			H264StreamPosition h264StreamPosition = (H264StreamPosition) getStreamPosition();
			h264StreamPosition.setVideoSample(chunk.startSample);
			long timecodeVideo = super.cursor.videoSampleToTimecode(chunk.startSample);
			long timecodeVideoTimeMillis = super.cursor.videoTimecodeToTimeMillis(timecodeVideo);
			long timecodeAudio = super.cursor.audioTimeMillisToTimecode(timecodeVideoTimeMillis);
			long sampleAudio = super.cursor.audioTimecodeToSample(timecodeAudio);
			h264StreamPosition.setAudioSample(sampleAudio);
			setStreamPosition(h264StreamPosition);

			long sample = -1;
			long timecode;
			byte[] packetData;
			int cnt;
			long fileLoc;
			int len;
			AMFPacket packet;
			int cursorType;
			int codec;
			int packetHeaderLen;
			int cttsMillis;
			int frameType;
			long sampleDesc;

			do
			{
				cursorType = super.cursor.getCurrentType();

				sample = -1;
				if (!super.cursor.isAtVideoEnd())
					sample = super.cursor.getSample();

				if (sample < 0)
					break;

				touch(httpSession);

				sampleDesc = super.cursor.getSampleDesc();

				if (cursorType == 9)
				{
					// check if the end sample was reached
					if (chunk.endSample != -1 && sample >= chunk.endSample)
						break;
				}

				timecode = super.cursor.getTimeMillis();

				packetHeaderLen = 0;
				codec = -1;
				if (cursorType == 9)
				{
					packetHeaderLen = 1;
					codec = super.videoCodec;
					// Codec 7, the AVC codec id that extractCodecInfoVideo also sets, adds four
					// bytes for the packet type and composition offset. Other video codecs get
					// only the one-byte header.
					if (codec == 7)
					{
						packetHeaderLen += 4;
					}
					timecodeVideo = super.cursor.videoSampleToTimecode(sample);
					timecodeVideoTimeMillis = super.cursor.videoTimecodeToTimeMillis(timecodeVideo);
					timecodeVideoTimeMillis = super.cursor.videoTimecodeToTimeSL(timecodeVideo);

					boolean isKeyFrame = super.cursor.isKeyFrame();

					cttsMillis = super.cursor.getCTTSMillis();
					if (chunk.endTimecode > 0)
					{
						if (timecodeVideoTimeMillis > chunk.endTimecode)
							break;
					}

					frameType = 2;
					if (isKeyFrame)
						frameType = 1;

					fileLoc = super.cursor.getFileLoc();
					len = (int) super.cursor.getSize();
					packet = null;
					packetData = null;
					if (len > 0)
					{
						packet = new AMFPacket(cursorType, 0, len + packetHeaderLen);
						packet.setAbsTimecode(timecode);
						packetData = packet.getData();

						// Header bytes are written after the read is queued or performed. That is
						// fine because the payload starts at packetHeaderLen and never overlaps
						// them.
						if (optimizer != null)
							optimizer.addRequest(fileLoc, len, packetData, packetHeaderLen);
						else
						{
							cnt = 0;
							synchronized (super.videoFileStream)
							{
								super.videoFileStream.seek(fileLoc);
								cnt = super.videoFileStream.read(packetData, packetHeaderLen, len);
							}
							if (len != cnt)
								packetData = null;
						}
					}

					if (packetData != null)
					{
						packetData[0] = getFirstByte(super.cursor);
						if (packetHeaderLen > 1)
							packetData[1] = 1;

						// composition time offset
						if (packetHeaderLen > 2)
						{
							packetData[2] = (byte) ((cttsMillis >> 16) & 0xff);
							packetData[3] = (byte) ((cttsMillis >> 8) & 0xff);
							packetData[4] = (byte) ((cttsMillis >> 0) & 0xff);
						}

						// The alternate timecode passed on here is the SL value of the sample, and
						// the absolute timecode stays in milliseconds.
						packets.add(new MediaReaderH264Packet(packet, timecodeVideoTimeMillis, codec, packetHeaderLen, sample, sampleDesc));
					}
				}

				super.cursor.moveNextSample();
			}
			while (!super.cursor.isAtEnd());

			if (optimizer != null)
				optimizer.flushReads();
			if (isPlayReadyEncryptedVideo)
				decryptPlayReady2(packets);

			if (transcoderVODDestination != null)
			{
				try
				{
					transcoderVODSession.fillChunkTranscode(transcoderVODChunkContext, packets);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(classRef).error(Base64.lastIndexOf(819 / 120, "") + e.toString());
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(classRef).error(JSON.endsWith("", 63 * 59) + e.toString());
		}

		if (transcoderVODDestination != null)
		{
			try
			{
				transcoderVODSession.fillChunkStop(transcoderVODChunkContext);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(classRef).error(JSON.endsWith("", 54 - 25) + e.toString());
				e.printStackTrace();
			}
		}

	}

	/**
	 * These protected methods are empty here, and a subclass can override them. fillChunk calls
	 * insertCaptions only when captions are enabled.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk)
	{
	}

	protected void initTimedTextOnOpen()
	{
	}

	/**
	 * Fills video codec info only when the sample table has AVCC data. The codec id is then 7, and
	 * the level, profile, frame and display sizes and frame rate come from that table. The raw
	 * AVCC bytes become the codec config.
	 */
	protected void extractCodecInfoVideo(QTAtomtrak trak, MediaCodecInfoVideo mediaCodecInfo)
	{
		QTAtomstbl stbl = trak == null ? null : trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl != null)
		{
			AVCCData avccData = stbl.getAVCCData();
			if (avccData != null)
			{
				mediaCodecInfo.setCodecId(7);
				mediaCodecInfo.setVideoLevel(avccData.getAvcLevel());
				mediaCodecInfo.setVideoProfile(avccData.getAvcProfile());
				mediaCodecInfo.setVideoWidth(stbl.getFrameWidth());
				mediaCodecInfo.setVideoHeight(stbl.getFrameHeight());
				mediaCodecInfo.setDisplayWidth(stbl.getDisplayWidth());
				mediaCodecInfo.setDisplayHeight(stbl.getDisplayHeight());
				mediaCodecInfo.setFrameRate(stbl.getFrameRate());
				byte[] extraData = avccData.getAvccBytes();
				if (extraData != null)
					mediaCodecInfo.setCodecConfig(extraData);
			}
		}
	}

	/**
	 * Fills audio codec info from the track. It starts from defaults: the media timescale as the
	 * frequency, 1024 samples per frame, and object type 34 for codec 2 or 2 for all others.
	 * Codec-specific boxes then override these defaults.
	 */
	protected void extractCodecInfoAudio(QTAtomtrak trak, MediaCodecInfoAudio mediaCodecInfo)
	{
		QTAtomstbl stbl = trak == null ? null : trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl != null)
		{
			mediaCodecInfo.setCodecId(super.audioCodec);
			mediaCodecInfo.setAudioChannels(stbl.getAudioChannels());
			mediaCodecInfo.setAudioSampleFrequency((int) trak.getMdiaAtom().getTimescale());
			mediaCodecInfo.setAudioSamplesPerFrame(1024);

			if (super.audioCodec == 2)
				mediaCodecInfo.setAudioObjectType(34);
			else
				mediaCodecInfo.setAudioObjectType(2); // AAC LC

			if (super.audioCodec == 10)
			{
				// For AAC, the esds specific data becomes the codec config. Its decoded profile,
				// frame size, channels and rate replace the defaults whenever it decodes.
				ESDSData esdsData = stbl.getESDSData();
				if (esdsData != null)
				{
					byte[] extraData = esdsData.getSpecData();
					if (extraData != null)
					{
						mediaCodecInfo.setCodecConfig(extraData);
						if (super.audioCodec == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(extraData, 0);
							if (aacFrame != null)
							{
								mediaCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								mediaCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								mediaCodecInfo.setAudioChannels(aacFrame.getChannels());
								mediaCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							}
						}
					}
				}
			}
			else if (super.audioCodec == 1)
			{
				// For codec 1, a dac3 box is preferred. If it is missing, a dec3 box is read, and
				// isDEC3 tells the AC-3 helpers which box layout to parse.
				boolean isDEC3 = false;
				byte[] extraData = stbl.getDAC3Data();
				if (extraData == null)
				{
					extraData = stbl.getDEC3Data();
					isDEC3 = true;
				}
				if (extraData == null)
					;
				else
				{

					AC3Frame ac3Frame = AC3Utils.boxToAC3Frame(extraData, 0, extraData.length, isDEC3);
					if (ac3Frame != null)
					{
						byte[] codecConfig = AC3Utils.boxToCodecConfig(extraData, isDEC3);
						// Values are set only when the box decodes to a frame, and the frame size
						// is fixed at 1536 samples. If no box is present, the defaults remain.
						mediaCodecInfo.setAudioSamplesPerFrame(1536);
						mediaCodecInfo.setAudioChannels(ac3Frame.getChannels());
						mediaCodecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
						mediaCodecInfo.setCodecConfig(codecConfig);
					}
				}
			}
		}
	}

}
