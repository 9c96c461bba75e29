/*
 * Encodes one output rendition of a live transcode, or forwards it unchanged. Decoded frames or
 * untouched source packets are queued, frames are encoded through the native session, and the
 * resulting FLV-style video packets go either to the session's packet sorter or straight to the
 * destination publisher. init registers the target frame size with the shared video session.
 * setupEncoder then configures and initializes the native encoder in a fixed chain of calls.
 * addEncoderFrame and addPassThroughPacket queue work that run drains. The queue and skip state
 * are guarded by the lock taken from the session video object, publisher writes by the
 * destination's own lock, and a codec configuration packet is sent before encoded frames.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase {
	/**
	 * Destination name; it is the key for every per-destination lookup on the session and the
	 * label in log lines.
	 */
	private String name = null;

	private TranscoderStreamDestinationVideo destinationVideo = null;

	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	/**
	 * Index of this rendition's size in the session's frame size list; -1 until setupEncoder finds
	 * the size registered by init, then passed to every native buffer call.
	 */
	private long frameSizeIndex = -1;
	/**
	 * Native encoder handle, -1 until videoEncoderAdd succeeds.
	 */
	private long encoderHandle = -1;
	private long encoderDefaultsFlags = 0;
	private long profileId = 0;
	/**
	 * Work items from the decoder and from pass-through, guarded by lock and removed from the
	 * front by run.
	 */
	private List<TranscoderEncodeFrameHolder> encodeFrameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	/**
	 * Pass-through and disabled renditions register no frame size, so setupEncoder does nothing
	 * for them; a disabled rendition also never encodes in run.
	 */
	private boolean passThrough = false;
	private boolean disabled = false;

	private int codecId = -1;
	/**
	 * Number of frames dropped after each encoded one; setupEncoder and sendVP8CodecConfig divide
	 * the frame rate by this plus one.
	 */
	private int skipFrameCount = 0;

	private TranscoderSessionVideoEncode sessionVideoEncode = null;

	private long pendingTimecode = -1;
	private boolean keyFrameIntervalFollowSource = true;
	/**
	 * Used only when keyFrameIntervalFollowSource is false, to choose the per-frame key frame flag
	 * in run.
	 */
	private int keyFrameInterval = 60;

	private ITranscoderWorkerSorterSender sorterSender = null;
	// NAL unit length prefix size of the encoded H.264 stream
	private int nalUnitLength = 4;
	private TranscoderStreamSourceVideo sourceVideo = null;
	/**
	 * Lets the warning about captions with frame skipping be logged once per worker.
	 */
	private boolean captionWarningPending = true;

	/**
	 * Must run before setupEncoder: it looks up the session objects by destination name, adopts
	 * the session video lock, copies the rendition settings, and, for an encoding rendition,
	 * registers a frame size whose rounding depends on the codec.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo destinationVideo)
	{
		super.init(liveStreamTranscoder);
		
		name = destinationVideo.getDestination().getName();

		TranscoderStream transcodeStream = liveStreamTranscoder.getTranscodingStream();
		TranscoderStreamSource streamSource = transcodeStream.getSource();

		sessionVideo = transcodingSession.getSessionVideo();
		sourceVideo = streamSource.getVideo();
		sessionDestination = transcodingSession.getSessionDestination(name);

		sorterSender = transcodingSession.getSortAdderWorker(name);

		// Sharing the session video lock means queue access here is serialized with the session's
		// decoder and encoder fields.
		lock = sessionVideo.getLock();
		passThrough = destinationVideo.isPassThrough();
		disabled = destinationVideo.isDisable();
		
		if (!passThrough && !disabled)
		{
			int frameSizeRound = TranscoderStreamUtils.codecIdToFrameSizeRound(destinationVideo.getCodec());
			
			frameSize = new TranscoderVideoFrameSize(destinationVideo.getFrameSizeWidth(), destinationVideo.getFrameSizeHeight(), destinationVideo.getFrameSizeFitMode(), destinationVideo.getCrop(), destinationVideo.getSrcRect(), destinationVideo.getFourcc(), frameSizeRound);
			sessionVideo.addEncoderFrameSize(frameSize);
		}
		
		this.destinationVideo = destinationVideo;

		// The scaler worker to which run hands back each decoded frame number through
		// markEncoderFrameDone.
		videoScaler = transcodingSession.getVideoScalerWorker();

		profileId = TranscoderStreamUtils.videoProfileToId(destinationVideo.getProfile());
		codecId = destinationVideo.getCodec();
		skipFrameCount = destinationVideo.getSkipFrameCount();

		// Shared encode record holding the extra skip count, the key-frames-only flag and the skip
		// counter that run reads and updates.
		sessionVideoEncode = sessionVideo.getEncode(name);

		keyFrameIntervalFollowSource = destinationVideo.isKeyFrameIntervalFollowSource();
		keyFrameInterval = destinationVideo.getKeyFrameIntervalInterval();
	}
	
	public boolean isPassThrough()
	{
		return this.passThrough;
	}

	/**
	 * Stores the decoder output on the shared session; setupEncoder and sendVP8CodecConfig read
	 * the frame rate back from there.
	 */
	public void setSourceVideoParams(int decoderWidth, int decoderHeight, double decoderFrameRate)
	{
		synchronized (lock)
		{
			sessionVideo.setDecoderWidth(decoderWidth);
			sessionVideo.setDecoderHeight(decoderHeight);
			sessionVideo.setDecoderFrameRate(decoderFrameRate);
		}
	}

	/**
	 * Each native call runs only if the previous one returned 0; the first nonzero result is
	 * logged and ends the chain, leaving the encoder uninitialized. Failures in setting or reading
	 * encoding parameters are logged but do not stop initialization. On every path, including
	 * pass-through, disabled and thrown exceptions, the encode record is marked set up and the
	 * transcoder notified.
	 */
	public void setupEncoder()
	{
		long result = 0;
		
		try
		{
			if (!destinationVideo.isPassThrough() && !destinationVideo.isDisable())
			{
				TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
				// A null holder means the size registered by init was not found; only a warning is
				// logged and no encoder is created.
				if (frameSizeHolder == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.lastIndexOf(1 + 78, "") + this.name + Base64.lastIndexOf(1085 / 230, "") + frameSize.toString());
				}
				else
				{
					frameSizeIndex = frameSizeHolder.getFrameIndex();

					destinationVideo.setFrameSizeIndex(frameSizeIndex);

					int[] crop = destinationVideo.getCrop();
					int[] srcRect = destinationVideo.getSrcRect();

					double decoderFrameRate = sessionVideo.getDecoderFrameRate();
					// With skipFrameCount 2, one frame in three is encoded, so 30 fps is handed to
					// the encoder as 30 / 3 = 10 fps.
					if (skipFrameCount > 0)
						decoderFrameRate = decoderFrameRate / ((double) skipFrameCount + 1);

					// A crop wins over a source rectangle, so only one is sent. Either array needs
					// at least four entries, or the copy throws into the outer catch and setup
					// ends.
					if (crop != null)
					{
						long[] cropRect = new long[4];
						for (int i = 0; i < 4; i++)
							cropRect[i] = crop[i];

						nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, cropRect);
					}
					else if (srcRect != null)
					{
						long[] srcRectLong = new long[4];
						for (int i = 0; i < 4; i++)
							srcRectLong[i] = srcRect[i];

						nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, srcRectLong);
					}

					TranscoderLongByReference encoderHandleRef = new TranscoderLongByReference();
					// The handle comes back through a by-reference holder and is kept only when
					// the add returns 0.
					result = nativeSession.videoEncoderAdd(nativeObj, destinationVideo.getCodec(), destinationVideo.getImplementation(), encoderHandleRef);
					if (result != 0)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.warn(Base64.lastIndexOf(53 * 61, "") + this.name + Base64.lastIndexOf(53 * 61, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec()));
					}
					else
					{
						this.encoderHandle = encoderHandleRef.value;

						// Maps a key built from the handle to the rendition name in the session's
						// log context.
						transcodingSession.addLogContextMap(JSON.endsWith("", 31 * 23) + this.encoderHandle, this.name);

						doNativeLogging();

						result = nativeSession.videoEncoderSetDefaults(nativeObj, encoderHandle, profileId, encoderDefaultsFlags);

						doNativeLogging();
						if (result != 0)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.warn(Base64.lastIndexOf(31 - -47, "") + this.name + JSON.endsWith("", 53 * 13) +  FLVUtils.videoCodecToString(destinationVideo.getCodec()) + JSON.endsWith("", 529 / 104) + result);
						}
						else
						{
							result = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderHandle, decoderFrameRate);
							doNativeLogging();
							if (result != 0)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
								logger.warn(Base64.lastIndexOf(1099 / 173, "") + this.name + JSON.endsWith("", 986 / 188) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + JSON.endsWith("", 329 / 66) + result);
							}
							else
							{
								result = nativeSession.videoEncoderSetBitrate(nativeObj, encoderHandle, destinationVideo.getBitrate());
								doNativeLogging();
								if (result != 0)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
									logger.warn(JSON.endsWith("", 47 * 57) + this.name + JSON.endsWith("", 35 * 45) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + JSON.endsWith("", -6 - 46) + result);
								}
								else
								{
									// Uses the actual size held by the session, which may differ
									// from the configured width and height because frameSize
									// carries a codec-dependent rounding.
									result = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderHandle, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
									doNativeLogging();
									if (result != 0)
									{
										WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
										logger.warn(Base64.lastIndexOf(-2 - 22, "") + this.name + Base64.lastIndexOf(-63 - -53, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.lastIndexOf(3 * 35, "") + result);
									}
									else
									{
										// The follow-source setting reaches the encoder as 1 or 0;
										// run uses the same setting to choose the per-frame key
										// frame flag.
										result = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderHandle, destinationVideo.isKeyFrameIntervalFollowSource() ? 1 : 0);
										doNativeLogging();
										if (result != 0)
										{
											WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
											logger.warn(Base64.lastIndexOf(27 * 7, "") + this.name + JSON.endsWith("", 61 * 21) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + JSON.endsWith("", 7 * 61) + result);
										}
										else
										{
											result = nativeSession.videoEncoderSetGPUID(nativeObj, encoderHandle, destinationVideo.getGPUID());
											doNativeLogging();
											if (result != 0)
											{
												WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
												logger.warn(Base64.lastIndexOf(21 * 35, "") + this.name + JSON.endsWith("", -25 - -27) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + JSON.endsWith("", -5 - -15) + result);
											}
											else
											{
												Map<String, String> encodingParameters = destinationVideo.getEncodingParameters();
												// Only a non-empty map is resolved against the codec
												// and implementation, and only a non-empty result is
												// sent.
												if (encodingParameters != null && encodingParameters.size() > 0)
												{
													List<TranscoderNativeParameterValue> nativeParameterValues = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, destinationVideo.getCodec(), destinationVideo.getImplementation());
													if (nativeParameterValues != null && nativeParameterValues.size() > 0)
													{
														TranscoderNativeParameterValue[] nativeParameterValueArray = nativeParameterValues.toArray(new TranscoderNativeParameterValue[nativeParameterValues.size()]);
														result = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderHandle, nativeParameterValueArray);
														doNativeLogging();
														if (result != 0)
														{
															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															logger.warn(Base64.lastIndexOf(41 * 27, "") + this.name + JSON.endsWith("", 2 - -11) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.lastIndexOf(80 - 49, "") + result);
														}
													}
												}

												// Reads back every known parameter for this codec
												// and implementation and logs them ordered by
												// settingIndex through a TreeMap; entries sharing an
												// index keep the last one.
												if (destinationVideo.isLogEncodingParameters())
												{
													List<? extends TranscoderNativeParameterValue> nativeParameters = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(destinationVideo.getCodec(), destinationVideo.getImplementation(), true);
													if (nativeParameters != null && nativeParameters.size() > 0)
													{
														TranscoderNativeParameterValue[] nativeParameterValueArray = nativeParameters.toArray(new TranscoderNativeParameterValue[nativeParameters.size()]);
														result = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderHandle, nativeParameterValueArray);
														doNativeLogging();
														if (result != 0)
														{
															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															logger.warn(JSON.endsWith("", -42 - -30) + this.name + Base64.lastIndexOf(-7 - -59, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.lastIndexOf(-33 - -39, "") + result);
														}
														else
														{
															TreeMap<Integer, TranscoderNativeParameterValue> nativeParameterMap = new TreeMap<Integer, TranscoderNativeParameterValue>();
															for (int i = 0; i < nativeParameterValueArray.length; i++)
															{
																// Each entry is cast to
																// TranscoderNativeParameterHolder, so a different
																// subtype throws into the outer catch.
																TranscoderNativeParameterValue nativeParameterValue = (TranscoderNativeParameterHolder) nativeParameterValueArray[i];
																nativeParameterMap.put(new Integer(nativeParameterValue.settingIndex), nativeParameterValue);
															}

															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															logger.info(Base64.lastIndexOf(37 * 31, "") + this.name + Base64.lastIndexOf(678 / 100, ""));
															for (Integer settingIndex : nativeParameterMap.keySet())
															{
																TranscoderNativeParameterValue nativeParameterValue = (TranscoderNativeParameterValue) nativeParameterMap.get(settingIndex);
																logger.info(Base64.lastIndexOf(25 * 17, "") + ((TranscoderNativeParameterHolder) nativeParameterValue).dataTypeToString() + Base64.lastIndexOf(-61 + 84, "") + ((TranscoderNativeParameterHolder) nativeParameterValue).getDescription());
																logger.info(((TranscoderNativeParameterHolder) nativeParameterValue).getGroupName() + ""  + ((TranscoderNativeParameterHolder) nativeParameterValue).getVariableName() + Base64.lastIndexOf(15 * 49, "") + ((TranscoderNativeParameterHolder) nativeParameterValue).valueToString());
															}
														}
													}
												}

												result = nativeSession.videoEncoderInitialize(nativeObj, encoderHandle);
												doNativeLogging();
												if (result != 0)
												{
													WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
													logger.warn(Base64.lastIndexOf(10 - 34, "") + this.name + Base64.lastIndexOf(632 / 107, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + JSON.endsWith("", 7 - 2) + result);
												}
												else
												{
													// On success the actual size and reduced frame rate
													// are stored on the encode record, taking the
													// session lock first and then the record's own lock.
													synchronized(lock)
													{
														TranscoderSessionVideoEncode videoEncode = sessionVideo.getEncode(name);
														if (videoEncode != null)
														{
															synchronized (videoEncode.getLock())
															{
																videoEncode.setEncoderWidth((int)frameSizeHolder.getActualWidth());
																videoEncode.setEncoderHeight((int)frameSizeHolder.getActualHeight());
																videoEncode.setEncoderFrameRate(decoderFrameRate);
															}
														}
													}
												}
											}
										}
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
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.warn(Base64.lastIndexOf(18 - -58, "") + this.name + JSON.endsWith("", 466 / 92) + result);
		}
		
		// Reached on every path, so listeners learn that setup finished even when no encoder
		// exists.
		sessionVideoEncode.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
	}
	
	/**
	 * Builds one info line with the bitrate and, once codec info is set, codec, profile, level,
	 * coded and display sizes and frame rate. For codec id 7 profile and level are named through
	 * H264Utils; otherwise they are printed as numbers. The line is logged only when
	 * getAndSetLogStop returns false.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo info = sessionVideoEncode.getCodecInfo();
		StringBuffer buff = new StringBuffer();
		buff.append(Base64.lastIndexOf(-63 - 40, "") + this.name + JSON.endsWith("", 19 * 49));
		buff.append(Base64.lastIndexOf(45 * 37, "") + this.destinationVideo.getBitrate() + Base64.lastIndexOf(4 + 53, ""));

		if(info != null)
		{
			buff.append(JSON.endsWith("", 1200 / 250) + FLVUtils.videoCodecToString(info.getCodecId()) + Base64.lastIndexOf(-53 - 48, ""));
			buff.append(JSON.endsWith("", 40 + 27) + (info.getCodecId() == 7 ? H264Utils.profileIDCToString(info.getVideoProfile()) : "" + info.getVideoProfile()) + JSON.endsWith("", 10 + 62));
			buff.append(JSON.endsWith("", 84 + 106) + (info.getCodecId() == 7 ? H264Utils.levelIDCToString(info.getVideoLevel()) : "" + info.getVideoLevel()) + JSON.endsWith("", 24 - -15));

			buff.append(Base64.lastIndexOf(687 / 174, "") + info.getVideoWidth() + "" + info.getVideoHeight() + JSON.endsWith("", 8 - -39));
			buff.append(JSON.endsWith("", 219 / 52) + info.getDisplayWidth() + "" + info.getDisplayHeight() + JSON.endsWith("", 631 / 134));
			buff.append(JSON.endsWith("", 14 - -41) + info.getFrameRate());
		}

		if (!this.destinationVideo.getAndSetLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + buff.toString() + "", null, Base64.lastIndexOf(838 / 158, ""), "", 200, liveStreamTranscoder.getStreamName());
		}
	}

	/**
	 * Both add methods queue and call runIfNeeded under the same lock, so items reach run in the
	 * order they arrived.
	 */
	public void addPassThroughPacket(AMFPacket pkt)
	{
		synchronized(lock)
		{
			encodeFrameQueue.add(new TranscoderEncodeFrameHolder(pkt));
			runIfNeeded();
		}
	}

	/**
	 * Queues a decoded frame; run later returns its frame number to the scaler whether or not the
	 * frame was encoded.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame frame)
	{
		synchronized(lock)
		{
			encodeFrameQueue.add(new TranscoderEncodeFrameHolder(frame));
			runIfNeeded();
		}
	}

	/**
	 * The frame number is reduced modulo the session's total encoder frames to pick the buffer
	 * slot: with 8 total frames, frame 21 uses slot 5. Nonzero results are logged, and exceptions,
	 * including a total of 0, are caught and logged.
	 */
	public void preprocessEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		try
		{
			long result = nativeSession.videoEncoderPreprocessFrame(nativeObj, encoderHandle, encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex);
			doNativeLogging();
			if (result != 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
				logger.warn(Base64.lastIndexOf(-35 - 16, "") + this.name + JSON.endsWith("", 35 * 25) + result);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.lastIndexOf(713 / 141, "") + this.name + JSON.endsWith("", -32 - 54) + e.toString());
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!this.active )
				return false;

			if (encodeFrameQueue.size() > 0)
				return true;
		}

		return false;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Sends one encoded H.264 packet behind a five-byte header, first swapping in the caption SEI
	 * from the matching source frame when enabled. Returns false for an empty packet or an
	 * exception before delivery; a delivery exception is logged and still returns true, as does a
	 * missing publisher.
	 */
	public boolean sendH264Frame(TranscoderEncodeFrameHolder encodeFrameHolder, TranscoderPacket packet)
	{
		boolean success = false;
		
		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return false;

			// Taken before caption injection; the header carries this offset, while the source
			// lookup adds it to the timecode.
			long timecodeOffset = packet.timecodeOffset;
			
			if (destinationVideo.isCopyCEA608CaptionsFromSourceStream())
			{
				// With frame skipping, captions are not copied at all.
				if (skipFrameCount > 0)
				{
					if (captionWarningPending)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.warn(JSON.endsWith("", 3 * 31) + this.name + JSON.endsWith("", 430 / 87));
						captionWarningPending = false;
					}
				}
				else
				{
					// The source frame is looked up by the packet's timecode plus its offset.
					TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo((packet.timecode+(packet.timecodeOffset)));
					if (frameInfo != null)
					{
						List<IPacketFragment> seiNALUnits = frameInfo.getSEINALUnits();
						if (seiNALUnits != null)
						{
							H264SEIMessage h264SeiMessage608 = null;
							// Takes the first SEI message of payload type 4, H.264 registered user
							// data, from the source frame; a unit that yields no messages ends the
							// search.
							for (IPacketFragment seiNALUnit : seiNALUnits)
							{
								H264SEIMessages seiMessages = new H264SEIMessages();
								H264SEIMessages.extractSEIMessagesFromSEIUnit(seiMessages, 0, seiNALUnit.getBuffer(), seiNALUnit.getOffset(), seiNALUnit.getLen()); 
								if (seiMessages.isEmpty()) {
									break;
								}

								int msgCount = seiMessages.getMessageCount();
								for (int j=0;j<msgCount;j++)
								{
									H264SEIMessage message = seiMessages.getMessage(j);
									if (message.getPayloadType()==4)
									{
										h264SeiMessage608 = message;
										break;
									}							
								}
								if (h264SeiMessage608 != null)
									break;
							}

							if (h264SeiMessage608 != null)
							{
								// Parses the encoded packet using nalUnitLength as set by
								// sendH264CodecConfig, and removes at most one existing type-4
								// message so the copied one replaces it rather than adding a
								// second.
								H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(packet.buffer, 0, (int)packet.len, nalUnitLength);
								if (seiMessages != null)
								{
									int messageCount = seiMessages.getMessageCount();
									for (int x=0;x<messageCount;x++)
									{
										H264SEIMessage seiMessage = seiMessages.getMessage(x);
										if (seiMessage.getPayloadType() == 4)
										{
											seiMessages.removeMessage(x);
											break;
										}
									}
								}
								else
									seiMessages = new H264SEIMessages();

								// The copied message is appended with unit ID -1 and the set
								// marked modified before re-injection; the rebuilt buffer replaces
								// the packet's and len follows its new length.
								h264SeiMessage608.setSEIUnitID(-1);
								seiMessages.addMessage(h264SeiMessage608);
								seiMessages.setModified(true);

								packet.buffer = seiMessages.injectSEIMessages(packet.buffer, 0, (int)packet.len, nalUnitLength).toByteArray(true);
								packet.len = packet.buffer.length;
							}
						}
					}
				}
			}

			// FLV video tag header: frame type in the high nibble and codec in the low, then 1 for
			// a NAL unit packet and a 24-bit big-endian composition offset. Codec 7 with frame
			// type 1 gives 0x17; an offset of 66 gives 0x00 0x00 0x42.
			byte[] packetBuff=new byte[5];
			packetBuff[0] = (byte)(codecId + (packet.frameType << 4));
			packetBuff[1] = 1;
			packetBuff[2] = (byte)((timecodeOffset >> 16) & 0x00ff);
			packetBuff[3] = (byte)((timecodeOffset >> 8) & 0x00ff);
			packetBuff[4] = (byte)(timecodeOffset & 0x00ff);

			try
			{
				// With a packet sorter, header and payload go as two fragments under this
				// destination name. Without one, they are written to the publisher under the
				// destination lock, announcing the total length first. A null publisher drops the
				// packet.
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sorterSender, 9, packet.timecode);
					holder.addFragment(packetBuff, 0, packetBuff.length);
					holder.addFragment(packet.buffer, 0, (int)packet.len);
					packetSorter.addVideoPacket(this.name, holder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int)(packetBuff.length + packet.len), packet.timecode);
							publisher.addVideoDataInc(packetBuff, 0, (int)packetBuff.length);
							publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(JSON.endsWith("", 32 - 21) + this.name + Base64.lastIndexOf(43 - 3, "") + e.toString());
			}

			success = true;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.lastIndexOf(60 + 47, "") + this.name + JSON.endsWith("", 533 / 77) + e.toString());
		}
		
		return success;
	}

	/**
	 * Delivered like sendH264Frame, with byte 1 set to 1 and a zero composition offset, and
	 * without caption handling.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean success = false;
		
		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return false;

			byte[] packetBuff=new byte[5];
			packetBuff[0] = (byte)(codecId + (packet.frameType << 4));
			packetBuff[1] = 1;
			packetBuff[2] = 0;
			packetBuff[3] = 0;
			packetBuff[4] = 0;

			try
			{
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sorterSender, 9, packet.timecode);
					holder.addFragment(packetBuff, 0, packetBuff.length);
					holder.addFragment(packet.buffer, 0, (int)packet.len);
					packetSorter.addVideoPacket(this.name, holder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int)(packet.len + packetBuff.length), packet.timecode);
							publisher.addVideoDataInc(packetBuff, 0, (int)packetBuff.length);
							publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(JSON.endsWith("", 778 / 130) + this.name + JSON.endsWith("", 495 / 163) + e.toString());
			}

			success = true;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(JSON.endsWith("", 16 - 13) + this.name + JSON.endsWith("", 56 - 12) + e.toString());
		}
		
		return success;
	}

	/**
	 * Only the single codec and frame-type byte is prefixed: codec 9 with frame type 1 gives 9 +
	 * 16 = 0x19.
	 */
	public boolean sendH263Frame(TranscoderPacket packet)
	{
		boolean success = false;
		
		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return false;

			byte[] packetBuff=new byte[1];
			packetBuff[0] = (byte)(codecId + (packet.frameType << 4));

			try
			{
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sorterSender, 9, packet.timecode);
					holder.addFragment(packetBuff, 0, packetBuff.length);
					holder.addFragment(packet.buffer, 0, (int)packet.len);
					packetSorter.addVideoPacket(this.name, holder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int)(packet.len + packetBuff.length), packet.timecode);
							publisher.addVideoDataInc(packetBuff, 0, (int)packetBuff.length);
							publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(JSON.endsWith("", 56 - 10) + this.name + Base64.lastIndexOf(17 * 57, "") + e.toString());
			}

			success = true;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.lastIndexOf(-16 - -14, "") + this.name + Base64.lastIndexOf(-21 - -54, "") + e.toString());
		}

		return success;
	}

	/**
	 * Forwards the source packet's bytes unchanged at its absolute timecode through the sorter or
	 * the publisher; returns false only when an exception is thrown.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean success = false;
		
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sorterSender, 9, packet.getAbsTimecode());
				holder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addVideoPacket(this.name, holder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}

			success = true;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.lastIndexOf(122 + 104, "") + this.name + Base64.lastIndexOf(31 - -10, "") + e.toString());
		}

		return success;		
	}

	/**
	 * Returns true without sending anything, so for codec 9 the first packet clears the config
	 * flag and is then sent as an ordinary frame.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket packet)
	{
		boolean success = true;

		return success;
	}

	
	/**
	 * Builds codec info from the session's actual frame size and reduced frame rate, publishes it
	 * to the encode record, destination and transcoder, and sends a WebM track config packet. A
	 * missing frame size holder throws, and the method returns false, so run keeps the config flag
	 * set and tries again with the next packet.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean success = false;
		
		try
		{
			MediaCodecInfoVideo info = new MediaCodecInfoVideo();

			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);

			info.setCodecId(8);
			info.setVideoWidth((int)frameSizeHolder.getActualWidth());
			info.setVideoHeight((int)frameSizeHolder.getActualHeight());
			info.setDisplayWidth((int)frameSizeHolder.getActualWidth());
			info.setDisplayHeight((int)frameSizeHolder.getActualHeight());

			double decoderFrameRate = sessionVideo.getDecoderFrameRate();
			if (skipFrameCount > 0)
				decoderFrameRate = decoderFrameRate / ((double) skipFrameCount + 1);
			
			// A rate of zero or less is left out of the codec info.
			if (decoderFrameRate > 0)
				info.setFrameRate(decoderFrameRate);

			sessionVideoEncode.setCodecInfo(info);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, info);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, info);

			logCodecInfo();

			// The track data is requested with 5 as an argument and its first five bytes are then
			// overwritten: 8 | 0x10 = 0x18, frame type 1 with codec 8, followed by four zero
			// bytes.
			byte[] codePrivateData = WebMUtils.videoCodecConfigToWebMTrack(info, 0, 5);
			codePrivateData[0] = (8 | 0x10);
			codePrivateData[1] = 0x00;
			codePrivateData[2] = 0x00;
			codePrivateData[3] = 0x00;
			codePrivateData[4] = 0x00;

			try
			{
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sorterSender, 9, packet.timecode);
					holder.addFragment(codePrivateData, 0, codePrivateData.length);
					packetSorter.addVideoPacket(this.name, holder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int)codePrivateData.length, packet.timecode);
							publisher.addVideoDataInc(codePrivateData, 0, (int)codePrivateData.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(Base64.lastIndexOf(-31 - -10, "") + this.name + JSON.endsWith("", 39 * 27) + e.toString());
			}
			success = true;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.lastIndexOf(19 + 46, "") + this.name + Base64.lastIndexOf(387 / 56, "") + e.toString());
		}

		return success;
	}

	/**
	 * Derives the configuration from the encoded frame itself: codec config extraction, then AVCC,
	 * then decoding that AVCC back for level, profile, sizes and rate. Any null along the way
	 * returns false, so run retries on the next packet. It also sets nalUnitLength, which the
	 * caption handling in sendH264Frame relies on.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean success = false;
		
		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return false;

			RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
			if (codecConfigInfo == null)
				return false;

			byte[] avcc = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
			if (avcc == null)
				return false;

			H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(avcc, 0);
			if (h264Info == null)
				return false;

			MediaCodecInfoVideo info = new MediaCodecInfoVideo();

			info.setCodecId(7);
			info.setVideoLevel(h264Info.levelIDC);
			info.setVideoProfile(h264Info.profileIDC);
			info.setVideoWidth(h264Info.width);
			info.setVideoHeight(h264Info.height);
			info.setDisplayWidth(h264Info.displayWidth);
			info.setDisplayHeight(h264Info.displayHeight);
			info.setFrameRate(h264Info.frameRate);

			info.setCodecConfig(avcc);

			nalUnitLength = h264Info.nalUnitLen;

			sessionVideoEncode.setCodecInfo(info);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, info);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, info);

			logCodecInfo();

			// The sequence header has byte 1 set to 0 and a zero composition offset; for codec 7,
			// 7 + (1 << 4) gives 0x17.
			int codecConfigLen = 0;

			byte[] packetBuff=new byte[5];
			packetBuff[0] = (byte)(codecId + (1 << 4));
			packetBuff[1] = 0;
			packetBuff[2] = (byte)((codecConfigLen >> 16) & 0x00ff);
			packetBuff[3] = (byte)((codecConfigLen >> 8) & 0x00ff);
			packetBuff[4] = (byte)(codecConfigLen & 0x00ff);

			try
			{
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this.sorterSender, 9, packet.timecode);
					holder.addFragment(packetBuff, 0, packetBuff.length);
					holder.addFragment(avcc, 0, avcc.length);
					packetSorter.addVideoPacket(this.name, holder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int)(packetBuff.length + avcc.length), packet.timecode);
							publisher.addVideoDataInc(packetBuff, 0, (int)packetBuff.length);
							publisher.addVideoDataInc(avcc, 0, (int)avcc.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(JSON.endsWith("", 566 / 140) + this.name + JSON.endsWith("", 7 * 19) + e.toString());
			}
			
			success = true;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.lastIndexOf(1346 / 197, "") + this.name + JSON.endsWith("", 920 / 152) + e.toString());
		}
		
		return success;
	}

	/**
	 * Sets the publish video codec on the publisher's stream under the destination lock; does
	 * nothing without a publisher.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishVideoCodecId(codecId);
		}
	}

	/**
	 * Handles at most maxCycleCount + 1 items per call, because count is checked before each
	 * removal and raised after it. When it stops, isRunning is cleared and runIfNeeded called
	 * while the lock is still held, the same lock the add methods use. An exception escaping an
	 * item is logged and the loop resumes with the next item without resetting count.
	 */
	public void run()
	{
		int count = 0;
		
		while (true)
		{
			try
			{
				boolean finished = false;
				while (!finished)
				{
					TranscoderEncodeFrameHolder encodeFrameHolder = null;
					synchronized(lock)
					{
						if (!active || count > maxCycleCount)
							finished = true;
						else
						{
							if (encodeFrameQueue.size() > 0)
							{
								encodeFrameHolder = encodeFrameQueue.remove(0);
								count ++;
							}
							else
								finished = true;
						}
						
						if (finished)
						{
							isRunning = false;
							runIfNeeded();
							return;
						}
					}

					// Decoded-frame items carry encoderNextFrame and pass-through items carry
					// packet; both are checked, so each non-null one is handled.
					if (encodeFrameHolder.encoderNextFrame != null)
					{
						int encodeDecodedFrame = 1;
						
						long result = 0;
						synchronized(lock)
						{
							// In key-frames-only mode only frames of type 1 are encoded. Otherwise
							// a key frame, or a counter that has reached the total skip count, is
							// encoded and resets the counter, and any other frame is dropped and
							// counted. With a total of 2, non-key frames go skip, skip, encode. A
							// disabled rendition never encodes, but the counter is still stored.
							int totalSkipFrameCount = skipFrameCount + sessionVideoEncode.getSkipFrameCount();

							boolean keyFramesOnly = sessionVideoEncode.isKeyFramesOnly();
							int tmpFramesSkipped = sessionVideoEncode.getFramesSkipped();
							if (keyFramesOnly)
							{
								if (encodeFrameHolder.encoderNextFrame.frameType != 1) // key frame = 1
									encodeDecodedFrame = 0;
								tmpFramesSkipped = 0;
							}
							else if (totalSkipFrameCount > 0)
							{
								if (encodeFrameHolder.encoderNextFrame.frameType == 1 || tmpFramesSkipped >= totalSkipFrameCount)
								{
									// we're encoding this frame; reset the skipped counter
									tmpFramesSkipped = 0;
								}
								else
								{
									// we're still skipping; increment the skipped counter
									encodeDecodedFrame = 0;
									tmpFramesSkipped++;
								}
							}
							else
							{
								tmpFramesSkipped = 0;
							}
							
							if (disabled)
								encodeDecodedFrame = 0;
							
							sessionVideoEncode.setFramesSkipped(tmpFramesSkipped);
						}

						if (encodeDecodedFrame == 1)
						{
							try
							{
								List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();

								long keyFrameFlag = 0;
								
								// The flag is 0 when following the source; otherwise it is 1 on
								// every keyFrameInterval-th count and 2 between them, so with 60,
								// count 120 gives 1 and 121 gives 2. An interval of 0 throws and
								// the inner catch ends this frame's encoding.
								long curFrameCount = incFrameCount();
								if (!keyFrameIntervalFollowSource)
								{
									if ((curFrameCount % keyFrameInterval) == 0)
										keyFrameFlag = 1;
									else
										keyFrameFlag = 2;
								}

								sessionVideoEncode.notifyOnBeforeEncodeFrame(destinationVideo, curFrameCount);

								// Adding and collecting are separate calls; a failed add is
								// logged, but ready packets are still fetched.
								result = nativeSession.videoEncoderAddFrame(nativeObj, encoderHandle, encodeFrameHolder.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex, keyFrameFlag);
								doNativeLogging();
								if (result != 0)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
									logger.warn(JSON.endsWith("", 353 / 65) + this.name + Base64.lastIndexOf(11 * 49, "") + result);
								}

								result = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderHandle, packets);
								doNativeLogging();
								if (result != 0)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
									logger.warn(JSON.endsWith("", 7 * 31) + this.name + JSON.endsWith("", 95 + 6) + result);
								}

								// Each pending grab reads the same buffer slot as the encoder
								// input at its own width and height and is processed on the host's
								// handler thread pool; grabs that return no bytes are dropped.
								if (destinationVideo.isFrameGrabAvailable())
								{
									List<TranscoderFrameGrabHolder> frameGrabList = destinationVideo.getAndClearPendingFrameGrabs();
									for (TranscoderFrameGrabHolder frameGrabHolder : frameGrabList)
									{
										TranscoderNativeVideoFrame nativeFrame = new TranscoderNativeVideoFrame();
										nativeFrame.setWidth(frameGrabHolder.width);
										nativeFrame.setHeight(frameGrabHolder.height);
										nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, encodeFrameHolder.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex, nativeFrame);
										if (nativeFrame.bytes != null)
										{
											TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder, nativeFrame);
											liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
										}
									}
								}
								
								sessionVideoEncode.notifyOnAfterEncodeFrame(destinationVideo, curFrameCount);

								// When the destination's config flag is set, the publish codec is
								// set and a config is sent from this packet; if that succeeds the
								// flag clears and the same packet is then sent as a frame. A
								// failed config keeps the flag and the packet is not sent, and an
								// unknown codec clears the flag without sending anything.
								for (TranscoderPacket packet : packets)
								{
									boolean sendCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
									if (sendCodecConfig)
									{
										setPublishCodec(codecId);

										switch (codecId)
										{
											case 7:
												if (sendH264CodecConfig(packet))
													sendCodecConfig = false;
												break;
											case 8:
												if (sendVP8CodecConfig(packet))
													sendCodecConfig = false;
												break;
											case 9:
												if (sendH263CodecConfig(packet))
													sendCodecConfig = false;
												break;
											default:
												sendCodecConfig = false;
												break;
										}
										sessionDestination.setSendPublisherCodecConfigVideo(sendCodecConfig);
									}

									if (!sendCodecConfig)
									{									
										switch (codecId)
										{
											case 7:
												sendH264Frame(encodeFrameHolder, packet);
												break;
											case 8:
												sendVP8Frame(packet);
												break;
											case 9:
												sendH263Frame(packet);
												break;
										}
									}
								}
							}
							catch (Exception e)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
								logger.error(JSON.endsWith("", 1324 / 223) + this.name + Base64.lastIndexOf(-14 - 10, "") + e.toString());
							}
						}

						// Called for every dequeued decoded frame, whether encoded, skipped or
						// failed, with the unreduced frame number.
						videoScaler.markEncoderFrameDone(encodeFrameHolder.encoderNextFrame.encoderNextFrame);
					}
					
					if (encodeFrameHolder.packet != null)
						sendPassThroughPacket(encodeFrameHolder.packet);
					
					// Runs after every item, decoded or pass-through.
					sessionDestination.sendOnMetadataUpdate();
				}
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
				logger.error(JSON.endsWith("", -27 - -17) + e.toString());
				e.printStackTrace();
			}
		}
	}
}
