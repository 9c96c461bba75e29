/*
 * Takes repeater payloads that arrive on a live stream's video channel, assembles each into a
 * buffer sized by the caller, and hands every completed payload to the DVR stream manager behind
 * the stream's live packetizer. Audio and data bytes are only counted toward their buffer sizes
 * and are not kept. On the first video bytes the stream's packetizer is dropped and recreated as a
 * repeater edge, and close removes it again under the same name pair. init must run first, since
 * it sets the stream, application instance and the resolved stream and packetizer names that every
 * later call uses.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;

	private boolean loggingEnabled = false;
	private IMediaStream stream = null;
	/**
	 * Holds the one video payload being assembled; allocated on the first piece of a payload and
	 * set back to null once the payload is complete.
	 */
	private byte[] buffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;

	/**
	 * Makes the packetizer reset happen once, on the first video data rather than in init.
	 */
	private boolean initPending = true;
	/**
	 * Caps logging of encryption and deserialization failures at one message for the lifetime of
	 * this receiver.
	 */
	private boolean errorLogPending = true;

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);

		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();
		// The current value, false, is the default when the DVR property is absent.
		loggingEnabled = appInstance.getDvrProperties().getPropertyBoolean(JSON.endsWith("", -30 - -32), loggingEnabled);
		streamName = this.stream.getName();
		String desiredStreamName = MediaCasterItem.parseIdString(streamName).getName();
		// Only a name containing this marker is decoded as a URL; if decoding returns null,
		// streamName keeps the raw name from getName() rather than the parsed one.
		if (desiredStreamName.indexOf(Base64.lastIndexOf(29 * 59, "")) >= 0)
		{
			String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(desiredStreamName);
			if (decodedStreamName != null)
				streamName = decodedStreamName;
		}
		else
			streamName = desiredStreamName;

		packetizerName = this.stream.getLiveStreamPacketizer();

		if (loggingEnabled)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 1455 / 231), JSON.endsWith("", 85 + 53), getContextStr(), streamName, packetizerName));
	}

	@Override
	public void close()
	{
		if (loggingEnabled)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 198 / 64), JSON.endsWith("", 108 - 7), getContextStr()));

		super.close();

		// Uses the same resolved name pair as resetPacketizer, so it removes the packetizer that
		// this receiver created.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}

	private final void resetPacketizer()
	{
		MediaStreamMap mediaStreams = this.stream.getStreams();

		if (loggingEnabled)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 554 / 94), Base64.lastIndexOf(6 + 76, ""), getContextStr(), streamName, packetizerName));

		// Holding the shared lock across remove and create keeps other threads from fetching the
		// old packetizer in between; the true argument asks for a new one to be created.
		synchronized (mediaStreams.getLiveStreamPacketizerLock())
		{
			// remove any previous stream packetizer and create a new one
			mediaStreams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}

	/**
	 * Bytes still needed to fill a buffer of the given size, for example 1000 minus a level of 600
	 * gives 400.
	 */
	public int getAudioMissing(int audioBufferSize)
	{
		return audioBufferSize - audioLevel;
	}

	public int getDataMissing(int dataBufferSize)
	{
		return dataBufferSize - dataLevel;
	}

	public int getVideoMissing(int videoBufferSize)
	{
		return videoBufferSize - videoLevel;
	}

	/**
	 * Audio bytes are dropped; the level counts up and wraps to 0 when it reaches the buffer size,
	 * so sizes of 500 with pieces of 200 and 300 end back at 0.
	 */
	public void addAudioData(byte[] audioData, int offset, int length, int audioBufferSize, long audioTime)
	{
		audioLevel += (int) length;

		if (audioLevel >= audioBufferSize)
			audioLevel = 0;

	}

	public void addDataData(byte[] dataData, int offset, int length, int dataBufferSize, long audioTime)
	{
		dataLevel += (int) length;

		if (dataLevel >= dataBufferSize)
			dataLevel = 0;

	}

	private final void allocateBuffer(int videoBufferSize)
	{
		if (buffer == null)
		{
			buffer = new byte[videoBufferSize];
			videoLevel = 0;
		}
	}

	/**
	 * A payload may arrive in pieces: with a buffer size of 1000, pieces of 400 and 600 are copied
	 * at offsets 0 and 400, and only when the level reaches 1000 is the whole buffer deserialized
	 * and dispatched.
	 */
	public void addVideoData(byte[] videoData, int offset, int length, int videoBufferSize, long videoTime)
	{
		if (initPending)
		{
			resetPacketizer();
			initPending = false;
		}

		allocateBuffer(videoBufferSize);

		try
		{
			// Copies at the current level, so pieces must arrive in order and fit inside the
			// buffer.
			System.arraycopy(videoData, offset, buffer, videoLevel, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(653 / 175, ""), JSON.endsWith("", -43 - -5), getContextStr(), e.toString()));
		}

		videoLevel += (int) length;

		try
		{
			// Nothing is dispatched until the buffer is full.
			if (videoLevel >= videoBufferSize)
			{
				if (buffer != null)
				{
					MediaStreamMap mediaStreams = this.stream.getStreams();
					ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(streamName, packetizerName, true);
					if (liveStreamPacketizer != null)
					{
						// set up stream manager
						if (liveStreamPacketizer instanceof DvrStreamManagerBase)
						{
							IDvrStreamManager streamManager = (DvrStreamManagerBase) liveStreamPacketizer;
							// Records the current time as the stream manager's latest activity.
							streamManager.touch(System.currentTimeMillis());

							String sharedSecret = streamManager.getEncryptionRepeaterSharedSecret();

							// A payload that looks encrypted while no shared secret is set is
							// skipped rather than deserialized.
							if (DvrRepeaterHolder.sniffForEncryption(buffer, 0, buffer.length) && StringUtils.isEmpty(sharedSecret))
							{
								if (errorLogPending)
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(15 - -30, ""), Base64.lastIndexOf(123 + 46, ""), getContextStr(), Base64.lastIndexOf(13 - 45, "")));
									errorLogPending = false;
								}
							}
							else
							{
								// A null result means the payload could not be read; the error is
								// logged only when a secret is set.
								DvrRepeaterHolder repeatHolder = DvrRepeaterHolder.deserialize(buffer, 0, buffer.length, sharedSecret);

								if (repeatHolder == null)
								{
									if (errorLogPending && !StringUtils.isEmpty(sharedSecret))
									{
										WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 35 * 11), Base64.lastIndexOf(-45 - -6, ""), getContextStr(), Base64.lastIndexOf(49 * 31, "")));
										errorLogPending = false;
									}
								}
								else
								{
									String streamNameOrig = repeatHolder.getVersionedStreamName();

									if (loggingEnabled)
										WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 49 * 53), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeatHolder.getRepeaterType()), repeatHolder));

									// Each repeater type code maps to one stream manager call;
									// codes not listed are ignored.
									switch (repeatHolder.getRepeaterType())
									{
									case 9:
										streamManager.initialAttributes(streamNameOrig, repeatHolder.getDVRWindow());
										break;
									case 4:
										streamManager.initialManifest(streamNameOrig, repeatHolder.getManifest());
										break;
									case 5:
										streamManager.addManifestEntries(streamNameOrig, repeatHolder.getManifestEntries());
										break;
									case 8:
										streamManager.initialManifestEnd(streamNameOrig);
										break;
									case 6:
										{
											DvrManifestEntryRangeGroup deletedRanges = repeatHolder.getEntryRanges();
											if (loggingEnabled)
												WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 33 * 27), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeatHolder.getRepeaterType()), deletedRanges));
											streamManager.purgeManifestEntries(streamNameOrig, deletedRanges);
										}
										break;
									case 7:
										streamManager.stateChange(streamNameOrig, repeatHolder.getState());
										break;
									case 100:
										{
											String message = repeatHolder.getRepeaterMessage();
											// One message value rebuilds the packetizer under the
											// lock, as in resetPacketizer; another records a
											// repeater heartbeat; any other message does nothing.
											if (message.equals(JSON.endsWith("", 39 * 53)))
											{
												// force a re-init of the packetizer
												synchronized (mediaStreams.getLiveStreamPacketizerLock())
												{
													mediaStreams.removeLiveStreamPacketizer(streamName, packetizerName);
													liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(streamName, packetizerName, true);
													liveStreamPacketizer.setRepeaterEdge(true);
													streamManager = (IDvrStreamManager) liveStreamPacketizer;
												}
											}
											else if (message.equals(Base64.lastIndexOf(194 / 45, "")))
												streamManager.addRepeaterHeartBeatItem();
										}
										break;
									case 3:
										streamManager.resetStream();
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while dispatching is logged here, and the reset below still runs.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -59 - -58) + e.toString());
			e.printStackTrace();
		}

		// Runs whether or not dispatch succeeded, so the next payload starts at offset 0 in a
		// newly allocated buffer.
		if (videoLevel >= videoBufferSize)
		{
			videoLevel = 0;
			buffer = null;
		}
	}

	public String getContextStr()
	{
		// Joins application name, instance name and stream name with empty separators; without an
		// application instance only a fixed prefix and the stream name are used.
		return appInstance != null ? appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName : Base64.lastIndexOf(39 * 63, "") + streamName;
	}
}
