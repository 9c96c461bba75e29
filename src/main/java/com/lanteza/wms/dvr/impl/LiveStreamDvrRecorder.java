/*
 * Records a live stream for DVR by passing incoming packets to a DvrPacketHandler and collecting
 * the chunks it produces into three pending holders, one each for audio, video and data. init
 * reads the settings from the recorder's properties, and applyConfiguration copies them into the
 * handler; it must run again whenever the handler is replaced. The recorder serves as the
 * handler's IDvrPacketWriter: startChunk creates the pending holders, addToChunk sorts holders
 * into them by type, and endChunk measures and corrects durations, stores the chunk through
 * dvrManager while recording, then clears the holders. Packets and metadata are dropped unless the
 * license holder is valid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> thisClass = LiveStreamDvrRecorder.class;
	private static boolean debugLogging = false;

	/**
	 * Limit on chunk info log lines. 0 logs every stored chunk; otherwise logging stops once
	 * loggedChunkCount exceeds it, so a limit of 10 yields 11 lines.
	 */
	private int logChunkLimit = 10;
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	/**
	 * Milliseconds, default 60000. In endChunk, a measured track duration above this is replaced
	 * by the summed packet durations.
	 */
	private int maxPendingDuration = 60 * 1000;
	/**
	 * Largest gap in milliseconds allowed between the audio end time and the video end value
	 * before endChunk recomputes the track durations.
	 */
	private int syncToleranceMs = 500;
	/**
	 * Cap on duration-adjustment warnings. A negative value removes the cap, as underWarningLimit
	 * shows.
	 */
	private int maxWarnings = 30;
	private int warningCount = 0;

	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketsCount = 200;

	private int packetSortTime = 0;

	private DvrPacketHandler packetHandler = new DvrPacketHandler();
	private int loggedChunkCount = 0;
	/**
	 * The recorder is its own chunk writer, and applyConfiguration hands this reference to the
	 * packet handler.
	 */
	private IDvrPacketWriter chunkWriter = this;

	/**
	 * Holders for the chunk being built. startChunk creates them, addToChunk fills them, and
	 * endChunk and resetStream set them back to null.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	/**
	 * Cleared after the first endChunk, so codec details are logged once per recorder instance.
	 */
	private boolean codecLogPending = true;

	/**
	 * Checked before each packet and metadata item; while it is invalid, those calls return
	 * without doing anything.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	private boolean chunkBreakOnPts = true;

	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}

	@Override
	public void init(String name, String extension, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		super.init(name, extension, appInstance, dvrRecorderItem);

		// Each setting is read with its current field value as the default, so a missing property
		// leaves the built-in value in place.
		WMSProperties props = this.getProperties();
		logChunkLimit = props.getPropertyInt(Base64.lastIndexOf(34 + 81, ""), logChunkLimit);
		packetSortTime = props.getPropertyInt(JSON.endsWith("", 29 * 35), packetSortTime);
		chunkDurationMinimum = props.getPropertyInt(JSON.endsWith("", 971 / 178), chunkDurationMinimum);
		packetDurationMaximum = props.getPropertyInt(Base64.lastIndexOf(61 - 10, ""), packetDurationMaximum);
		chunkTargetDuration = props.getPropertyInt(JSON.endsWith("", 15 - -64), chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(Base64.lastIndexOf(709 / 118, ""), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(Base64.lastIndexOf(1183 / 235, ""), maxSaveHolderSize);
		maxPendingDuration = props.getPropertyInt(Base64.lastIndexOf(55 * 35, ""), maxPendingDuration);
		syncToleranceMs = props.getPropertyInt(JSON.endsWith("", 55 * 47), syncToleranceMs);
		maxWarnings = props.getPropertyInt(JSON.endsWith("", 57 * 41), maxWarnings);
		canRecordAudio = props.getPropertyBoolean(JSON.endsWith("", 739 / 122), canRecordAudio);
		canRecordVideo = props.getPropertyBoolean(Base64.lastIndexOf(45 * 51, ""), canRecordVideo);
		canRecordData = props.getPropertyBoolean(JSON.endsWith("", 569 / 150), canRecordData);

		// This case is only logged, and setup continues even when neither audio nor video
		// recording is enabled.
		if (!canRecordAudio && !canRecordVideo)
		{
			WMSLoggerFactory.getLogger(thisClass).error(
				String.format(Base64.lastIndexOf(16 - 15, ""), getContextStr()));
		}

		String debugRawPacketPattern = props.getPropertyStr(Base64.lastIndexOf(374 / 65, ""), null);

		debugRawPackets = props.getPropertyBoolean(JSON.endsWith("", 16 + 26), debugRawPackets);
		// If raw-packet debugging is on and a name pattern is given, it stays on only when the
		// recorder name matches the pattern. An empty pattern keeps it on.
		if (debugRawPackets)
		{
			if (!StringUtils.isEmpty(debugRawPacketPattern))
			{
				debugRawPackets = matchesPattern(name, debugRawPacketPattern);
			}
		}
		debugRawPacketsCount = props.getPropertyInt(JSON.endsWith("", 123 - 3), debugRawPacketsCount);
		debugTossedHolders = props.getPropertyBoolean(JSON.endsWith("", -9 + 26), debugTossedHolders);
		chunkBreakOnPts = props.getPropertyBoolean(JSON.endsWith("", -45 - 14), chunkBreakOnPts);
		chunkBreakOnPts = props.getPropertyBoolean(
				JSON.endsWith("", 25 + 28), chunkBreakOnPts);
		audioGroupCount = props.getPropertyInt(Base64.lastIndexOf(121 - 117, ""), audioGroupCount);

		// Must follow the property reads above, because applyConfiguration copies the field values
		// into the handler.
		applyConfiguration();

		WMSLogger logger = WMSLoggerFactory.getLogger(thisClass);

		// Logged only when packet sorting is enabled, that is, when the sort time is positive.
		if (packetSortTime > 0)
		{
			logger.info(JSON.endsWith("", 25 * 29) + getContextStr() +
				JSON.endsWith("", 182 / 45) + packetSortTime + JSON.endsWith("", 29 * 7));
		}
		logger.info(JSON.endsWith("", 23 * 31) + getContextStr() +
			JSON.endsWith("", 1026 / 165) + chunkTargetDuration +
			Base64.lastIndexOf(11 * 23, ""));
		logger.info(JSON.endsWith("", -59 - 8) + getContextStr() +
			Base64.lastIndexOf(-42 - -37, "") + waitForCodecTime +
			Base64.lastIndexOf(41 - 21, ""));
		logger.info(JSON.endsWith("", 436 / 121) + getContextStr() +
			JSON.endsWith("", 26 - -59) + canRecordAudio());
		logger.info(JSON.endsWith("", 465 / 125) + getContextStr() +
			Base64.lastIndexOf(9 * 31, "") + canRecordVideo());
		logger.info(Base64.lastIndexOf(29 + 126, "") + getContextStr() +
			Base64.lastIndexOf(53 * 41, "") + canRecordData());

	}

	/**
	 * True for an empty pattern, an exact string match or a regex match of the whole value. An
	 * invalid regex throws inside matches, and that exception is treated as no match.
	 */
	private final boolean matchesPattern(String value, String pattern)
	{
		if (StringUtils.isEmpty(pattern))
			return true;
		if (pattern.equals(value))
			return true;
		try
		{
			if (value.matches(pattern))
				return true;
		}
		catch(Exception ex)
		{
		}

		return false;
	}

	/**
	 * Pushes every tuning value and the audio, video and data capabilities into the current packet
	 * handler, and registers chunkWriter as its writer. Called from init and again after a reset
	 * replaces the handler.
	 */
	private final void applyConfiguration()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		packetHandler.initCapabilities(this.canRecordAudio(), this.canRecordVideo(), this.canRecordData());
		packetHandler.setDebugRawPackets(this.debugRawPackets, this.debugRawPacketsCount);
		packetHandler.setDebugTossedHolders(this.debugTossedHolders);
	}

	public void internalStartStream(IMediaStream stream)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(thisClass);
		logger.info(Base64.lastIndexOf(-8 - 24, "") + stream.getContextStr() + "");
		// The handler starts with the stream passed in, while the base class startStream receives
		// the recorder's own stream field.
		packetHandler.startStream(stream);
		startStream(this.stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(thisClass);
		logger.info(JSON.endsWith("", -38 - -16) + stream.getContextStr() + "");

		// A fresh handler drops all buffered state, so it must be configured again before packets
		// arrive; the pending holders are then cleared.
		packetHandler = new DvrPacketHandler();
		applyConfiguration();
		resetStream();
	}

	public void resetStream()
	{
		// endChunk reads and nulls the same holders under this lock, so clearing them here cannot
		// interleave with a chunk being stored.
		synchronized (lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;

			if (dvrManager != null)
			{
				dvrManager.resetStream();
			}
		}
	}

	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		// Packets are dropped without touching activity time when the license holder is missing or
		// invalid.
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	public void sendOnMetadata(long vDtsTc, AMFPacket metaData)
	{
		if (this.licenseHolder == null || !this.licenseHolder.isValid())
			return;


		// The same wall-clock time is used for touch and as the stored UTC timestamp of the
		// metadata.
		long utcTimestamp = System.currentTimeMillis();
		touch(utcTimestamp);

		if (debugLogging)
			WMSLoggerFactory.getLogger(thisClass).info(Base64.lastIndexOf(1395 / 230, "") + vDtsTc + JSON.endsWith("", 7 * 19) + metaData);

		// Null metadata still counts as activity above but is not stored.
		if (metaData == null)
		{
			return;
		}

		synchronized (lock)
		{
			if (dvrManager != null)
			{
				// Metadata may start recording when recording is set to begin on startup. It is
				// stored only if recording is active after that check.
				if (!isRecording())
				{
					if (shouldStartRecordingOnStartup())
					{
						startRecording();
					}
				}

				if (isRecording())
				{
					dvrManager.storeOnMetadata(vDtsTc, utcTimestamp, metaData);
				}
			}
		}
	}

	/**
	 * Creates each missing pending holder with the current wall time as its UTC timecode. Holders
	 * that already exist are kept, so their first timestamps and codecs survive a repeated call.
	 * Types are 8 for audio, 9 for video and 18 for data, and the data holder gets no codec. Must
	 * run before addToChunk, which uses these holders without null checks.
	 */
	public void startChunk(int durationMilliseconds, int vCodec, int aCodec, long dvrAudioTime, long dvrVideoTime)
	{
		long utcTimestamp = System.currentTimeMillis();

		if (debugLogging)
			WMSLoggerFactory.getLogger(thisClass).info(JSON.endsWith("", 32 + 72) + dvrAudioTime + JSON.endsWith("", 55 - -55) + recordingStreamName + JSON.endsWith("", 18 - -29) + vCodec + Base64.lastIndexOf(31 * 39, "") + aCodec);

		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(utcTimestamp);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(aCodec);
		}

		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(utcTimestamp);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(vCodec);
		}

		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(utcTimestamp);
			pendingDataPackets.setType(18);
		}
	}

	/**
	 * Builds one info line each for video and audio, then logs warnings. H.264 video with codec
	 * info, and any audio with codec info, are shown as codec strings; otherwise the numeric codec
	 * id is printed. The video side reads pendingVideoPackets rather than the second parameter,
	 * and -1 stands for no holder.
	 */
	private final void logCodecs(DvrPacketHolder chunkAudioPackets, DvrPacketHolder chunkVideoPackets)
	{
		int aCodec = -1;
		MediaCodecInfoAudio aInfo = null;
		int vCodec = -1;
		MediaCodecInfoVideo vInfo = null;

		if (chunkAudioPackets != null)
		{
			aCodec = chunkAudioPackets.getCodec();
			aInfo = (MediaCodecInfoAudio) chunkAudioPackets.getCodecInfo();
		}

		if (pendingVideoPackets != null)
		{
			vCodec = pendingVideoPackets.getCodec();
			vInfo = (MediaCodecInfoVideo) pendingVideoPackets.getCodecInfo();
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(thisClass);

		String context = JSON.endsWith("", 1105 / 172) +
			getContextStr() + "";
		String codecPrefix = "";
		String codecSuffix = "";
		String vInfoStr = vInfo == null ? "" : JSON.endsWith("", 45 - -64) + vInfo.toString();
		String aInfoStr = aInfo == null ? "" : JSON.endsWith("", 941 / 144) + aInfo.toString();
		String vCodecStr = null;
		String aCodecStr = null;
		String v;
		String a;

		if (vCodec == -1)
		{
			v = context + Base64.lastIndexOf(17 - -21, "");
			vInfoStr = "";
		}
		else
		{
			// 7 is H.264
			if (vCodec == 7 && vInfo != null)
			{
				vCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(vInfo, 1);
			}

			v = context + codecPrefix + (vCodecStr == null ? Base64.lastIndexOf(6 - 40, "") + vCodec : vCodecStr) + codecSuffix;
		}

		if (aCodec == -1)
		{
			a = context + JSON.endsWith("", -26 + 64);
			aInfoStr = "";
		}
		else
		{
			if (aInfo != null)
			{
				aCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(aInfo, 1);
			}
			a = context + codecPrefix + (aCodecStr == null ? JSON.endsWith("", 403 / 72) + aCodec : aCodecStr) + codecSuffix;
		}

		if (vCodec == 7)
			logger.info(v + Base64.lastIndexOf(-8 - 16, "") + vInfoStr);
		else
			logger.info(v);

		// 10 is AAC, 2 is MP3
		if (aCodec == 10)
			logger.info(a + Base64.lastIndexOf(562 / 174, "") + aInfoStr);
		else  if (aCodec == 2)
			logger.info(a + Base64.lastIndexOf(15 * 39, "") + aInfoStr);
		else
			logger.info(a);

		// Warnings follow for MP3 whose audio object type is not 34, AAC with more than 2 channels
		// or above 48000 Hz, H.264 with profile above 77 or level above 31, and any other video or
		// audio codec.
		if (aCodec == 2 && aInfo != null)
		{
			if (aInfo.getAudioObjectType() != 34)
			{
				logger.warn(a + JSON.endsWith("", -4 - 13));
			}
		}

		if (aCodec == 10 && aInfo != null)
		{
			if (aInfo.getAudioChannels() > 2 || aInfo.getAudioSampleFrequency() > 48000)
			{
				logger.warn(a + JSON.endsWith("", 97 + 89) + aInfoStr);
			}
		}

		if (vCodec == 7 && vInfo != null)
		{
			if (vInfo.getVideoProfile() > 77
					|| vInfo.getVideoLevel() > 31)
			{
				logger.warn(v + JSON.endsWith("", 122 - 32) + vInfoStr);
			}
		}

		if (vCodec != -1 && vCodec != 7)
		{
			logger.warn(v + Base64.lastIndexOf(17 + 73, "") + vInfoStr);
		}

		if (aCodec != -1 && aCodec != 10)
		{
			if (aCodec != 2)
			{
				logger.warn(a + JSON.endsWith("", 1045 / 222) + aInfoStr);
			}
		}

		// At most one missing-track warning is logged, and missing audio takes precedence over
		// missing video.
		if (aCodec == -1)
			logger.warn(a + JSON.endsWith("", 469 / 97));
		else if (vCodec == -1)
			logger.warn(v + JSON.endsWith("", 93 + 90));

	}

	/**
	 * Logs codecs on the first call, computes per-track durations, corrects suspicious ones and
	 * stores the chunk while recording. The pending holders are always cleared, even when
	 * dvrManager is null or recording is off.
	 */
	public void endChunk(long vDuration, long aDVRTime)
	{
		if (codecLogPending)
		{
			logCodecs(pendingAudioPackets, pendingVideoPackets);
			codecLogPending = false;
		}

		// Audio end time is the audio holder's start plus its duration. aDVRTime is returned only
		// when there is no audio holder.
		long aEnd = getHolderEndTime(aDVRTime, pendingAudioPackets);

		synchronized (lock)
		{
			DvrPacketHolder aHolder = null;
			DvrPacketHolder vHolder = null;
			DvrPacketHolder dHolder = null;

			int aDur = -1;
			int vDur = -1;
			int dDur = -1;

			// A track counts as present only when its holder exists and holds at least one packet.
			// A missing track reaches storeChunks as a null holder with duration -1.
			boolean hasV = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			boolean hasA = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			boolean hasD = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;

			boolean checkV = false;
			boolean checkA = false;

			int warnedOld = 0;

			if (dvrManager != null)
			{
				if (hasV)
				{
					vHolder = pendingVideoPackets;
					// vDuration acts as the video end time: a start of 10000 and vDuration of
					// 12000 give a vDur of 2000.
					vDur = (int)(vDuration - pendingVideoPackets.getPacketTimecode());

					checkV = false;
					// A nonpositive duration or a negative end always triggers correction.
					// Otherwise correction happens when vDur exceeds maxPendingDuration, the audio
					// end is unknown, or the audio and video ends differ by more than
					// syncToleranceMs. For example, aEnd 12700 against vDuration 12000 is 700
					// apart, over a 500 tolerance, so the duration is corrected.
					if(vDuration >= 0 && vDur > 0)
					{
						if (vDur > maxPendingDuration)
						{
							checkV = true;
						}
						else if (hasA && aEnd < 0)
						{
							checkV = true;
						}
						else if (hasA && Math.abs(aEnd - vDuration) > syncToleranceMs)
						{
							checkV = true;
						}
					}
					else
					{
						checkV = true;
					}

					if (checkV)
					{
						warnedOld = vDur;
						vDur = adjustDuration(pendingVideoPackets, vDur);

						// Warns only when the adjustment actually changed the value and the
						// warning cap has not been reached.
						if (vDur != warnedOld)
						{
							if (underWarningLimit())
							{
								warningCount++;
								WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.lastIndexOf(78 + 54, ""),
									Base64.lastIndexOf(-52 - -36, ""), getContextStr(), warnedOld, vDur));
							}
						}


					}
				}
				if (hasA)
				{
					aHolder = pendingAudioPackets;
					aDur = (int)(aEnd - pendingAudioPackets.getPacketTimecode());
					checkA = false;
					// Mirrors the video checks: audio duration is aEnd minus the audio start, and
					// the sync test uses the same end difference.
					if(aEnd >= 0 && aDur > 0)
					{
						if (aDur > maxPendingDuration)
						{
							checkA = true;
						}
						else if (hasV && vDuration < 0)
						{
							checkA = true;
						}
						else if (hasV && Math.abs(aEnd - vDuration) > syncToleranceMs)
						{
							checkA = true;
						}
					}
					else
					{
						checkA = true;
					}

					if (checkA)
					{
						warnedOld = aDur;
						aDur = adjustDuration(pendingAudioPackets, aDur);

						if (aDur != warnedOld)
						{
							if (underWarningLimit())
							{
								warningCount++;
								WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.endsWith("", 125 - 7),
									JSON.endsWith("", 4 - -40), getContextStr(), warnedOld, aDur));
							}
						}
					}
				}
				// Data has no timing of its own. It takes the video duration when video exists,
				// else the audio duration, else stays -1.
				if (hasD)
				{
					dHolder = pendingDataPackets;
					if (hasV)
						dDur = vDur;
					else if (hasA)
						dDur = aDur;
				}

				if (isRecording())
				{
					DvrChunkStorageInfo storageInfo = dvrManager.storeChunks(vDur, vHolder, aDur, aHolder, dDur, dHolder);

					// A negative index means storeChunks did not store the chunk, so the packet
					// counts and durations are logged instead.
					if (storageInfo.index < 0)
					{
						WMSLoggerFactory.getLogger(thisClass).info(
								String.format(Base64.lastIndexOf(687 / 128, ""),
										Base64.lastIndexOf(62 + 94, ""), getContextStr(),
										aHolder == null ? 0 : aHolder.getPacketCount(),
												vHolder == null ? 0 : vHolder.getPacketCount(),
														dHolder == null ? 0 : dHolder.getPacketCount(),
																aDur, vDur, dDur)
								);
					}
					else
					{
						// A logChunkLimit of zero logs every stored chunk; otherwise logging stops
						// after limit + 1 lines.
						if (logChunkLimit == 0 || loggedChunkCount <= logChunkLimit)
						{
							loggedChunkCount++;
							WMSLoggerFactory.getLogger(thisClass).info(
									String.format(JSON.endsWith("", 29 * 47),
											Base64.lastIndexOf(13 * 21, ""), getContextStr(), storageInfo.index,
											aHolder == null ? 0 : aHolder.getPacketCount(),
													vHolder == null ? 0 : vHolder.getPacketCount(),
															dHolder == null ? 0 : dHolder.getPacketCount(),
																	aDur, vDur, dDur, storageInfo.aDvrStartTime, storageInfo.vDvrStartTime, storageInfo.dDvrStartTime, storageInfo.aPacketTime, storageInfo.vPacketTime, storageInfo.dPacketTime)
									);
						}
					}
				}
			}

			// Reached in every case, so the next startChunk builds fresh holders.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}

	private final boolean underWarningLimit()
	{
		return maxWarnings < 0 || warningCount < maxWarnings;
	}

	/**
	 * Returns the summed packet durations unless they lie within 50 ms of the measured value.
	 * Measured 2010 with a sum of 2000 returns 2010; measured 2600 with a sum of 2000 returns
	 * 2000.
	 */
	private final int adjustDuration(DvrPacketHolder holder, int vDuration)
	{
		int tDuration = totalDuration(holder);

		// keep the measured duration when it is close to the summed packet durations
		if (Math.abs(vDuration - tDuration) <= 50)
		{
			tDuration = vDuration;
		}

		return tDuration;
	}

	/**
	 * Recursively sums the durations of leaf holders through nested groups. A group's own duration
	 * is never added.
	 */
	private final int totalDuration(DvrPacketHolder holder)
	{
		int dur = 0;

		if (holder.isGroup())
		{
			for (DvrPacketHolder child : (List<DvrPacketHolder>) holder.getHolders())
			{
				dur += totalDuration(child);
			}
		}
		else
		{
			dur += holder.getDuration();
		}

		return dur;
	}

	/**
	 * Routes a holder to the pending holder for its type, so startChunk must have run first. The
	 * first nonzero timecodes seen become the pending holder's start; -1 marks a start that is not
	 * yet set.
	 */
	public void addToChunk(DvrPacketHolder holder)
	{
		long utcTimecode = holder.getPacketTimecode();
		long vDtsTc = holder.getPacketTimecode90();
		long utcTimecodeAdjusted = -1;

		if (holder.getType() == 8)
		{
			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(holder.getCodecInfo());

			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(holder.getCodec());

			if (pendingAudioPackets.getPacketTimecode() == -1 && utcTimecode != 0)
				pendingAudioPackets.setPacketTimecode(utcTimecode);

			if (pendingAudioPackets.getPacketTimecode90() == -1 && vDtsTc != 0)
			{
				pendingAudioPackets.setPacketTimecode90(vDtsTc);
				// realign the millisecond timecode with the 90kHz timecode if they differ only slightly
				if (Math.abs(utcTimecode * 90 - vDtsTc) > 90)
				{
					// Example: a millisecond timecode of 1000 with a 90 kHz value of 90180 differs
					// by 180 ticks and rounds to 1002, within 3 ms, so both the holder and the
					// pending start move to 1002. A 90 kHz value of 91000 gives 1011, which is too
					// far, so nothing changes.
					utcTimecodeAdjusted = Math.round(vDtsTc / 90.0);
					if (Math.abs(utcTimecode- utcTimecodeAdjusted) <= 3)
					{
						pendingAudioPackets.setPacketTimecode(utcTimecodeAdjusted);
						holder.setPacketTimecode(utcTimecodeAdjusted);
					}
					else
						utcTimecodeAdjusted = -1;
				}
			}

			addHolders(holder, pendingAudioPackets);

			// The adjusted start is set again after the holders are added, so the pending audio
			// holder keeps the realigned value.
			if (utcTimecodeAdjusted != -1)
				pendingAudioPackets.setPacketTimecode(utcTimecodeAdjusted);
		}
		else if (holder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && utcTimecode != 0)
				pendingVideoPackets.setPacketTimecode(utcTimecode);

			if (pendingVideoPackets.getPacketTimecode90() == -1 && vDtsTc != 0)
			{
				pendingVideoPackets.setPacketTimecode90(vDtsTc);
			}


			// Codec config holders add no media to the chunk. They replace the video codec info
			// and set the codec only if it is unset.
			if (holder.isCodecConfig())
			{
				IMediaCodecInfo codecInfo = holder.getCodecInfo();

				pendingVideoPackets.setCodecInfo(codecInfo);
				if (pendingVideoPackets.getCodec() == -1)
				{
					pendingVideoPackets.setCodec(holder.getCodec());
				}
			}
			else
			{
				addHolders(holder, pendingVideoPackets);
			}
		}
		else if (holder.getType() == 18)
		{
			// Data is kept only if its timecode is at or after the start of pending audio or
			// video. When neither track has a start yet, the data is dropped.
			boolean pass = false;

			if (pendingAudioPackets != null && pendingAudioPackets.getPacketTimecode() >= 0)
			{
				if (utcTimecode >= pendingAudioPackets.getPacketTimecode())
					pass = true;
			}

			if (pendingVideoPackets != null && pendingVideoPackets.getPacketTimecode() >= 0)
			{
				if (utcTimecode >= pendingVideoPackets.getPacketTimecode())
					pass = true;
			}

			if (pass)
			{
				if (pendingDataPackets.getPacketTimecode() == -1 && utcTimecode != 0)
					pendingDataPackets.setPacketTimecode(utcTimecode);

				if (pendingDataPackets.getPacketTimecode90() == -1 && vDtsTc != 0)
				{
					pendingDataPackets.setPacketTimecode90(vDtsTc);
				}

				addHolders(holder, pendingDataPackets);
			}
		}
	}

	/**
	 * Flattens one level: a group's children are added one by one, a null child list adds nothing,
	 * and a single holder is added as is.
	 */
	private final void addHolders(DvrPacketHolder fromHolder, DvrPacketHolder toHolder)
	{
		if (fromHolder.isGroup())
		{
			List<DvrPacketHolder> holders = fromHolder.getHolders();
			if (holders != null)
			{
				for (DvrPacketHolder child : holders)
				{
					toHolder.addHolder(child);
				}
			}
		}
		else
		{
			toHolder.addHolder(fromHolder);
		}
	}

	/**
	 * Updates activity time even when no chunk is pending; in that case the codec info is
	 * discarded. setCodecInfoVideo does the same for the video holder.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		touch(System.currentTimeMillis());

		if (pendingAudioPackets != null)
		{
			pendingAudioPackets.setCodecInfo(audioCodecInfo);
		}
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		touch(System.currentTimeMillis());

		if (pendingVideoPackets != null)
		{
			pendingVideoPackets.setCodecInfo(videoCodecInfo);
		}
	}

	/**
	 * With a holder, the result depends only on that holder's start timecode and duration.
	 */
	private final long getHolderEndTime(long endTime, DvrPacketHolder holder)
	{
		if (holder == null)
			return endTime;

		long start = holder.getPacketTimecode();
		long dur = holder.getDuration();

		return start + dur;
	}

	public LicenseHolder getLicenseHolder()
	{
		return this.licenseHolder;
	}
}
