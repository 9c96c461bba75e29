/*
 * Runs one audio output rendition of a live transcode: it sets up a native audio encoder for a
 * destination, or forwards source packets untouched when the destination is pass-through. Decoded
 * frames and pass-through packets are queued under the shared session-audio lock by
 * addEncoderFrame and addPassThroughPacket, and run drains that queue. The expected order is init,
 * then setupEncoder to create the native encoder handle, then initializeEncoder to configure it
 * and build Vorbis private data. For each encoded packet, run sends an AAC or Vorbis codec-config
 * record while the destination asks for one, then the frame itself. Output goes to the packet
 * sorter when the session has one, otherwise straight to the destination publisher.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Worker for a single named destination; it shares its lock with the session's audio state so
 * queueing and draining are serialized with other audio work.
 */
public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{

	private String								destinationName				= null;
	private TranscoderStreamDestinationAudio	streamDestinationAudio		= null;
	private TranscoderSessionAudio				sessionAudio				= null;
	private TranscoderSessionDestination		sessionDestination			= null;

	private TranscoderVideoFrameSize			videoFrameSize				= null;

	private TranscoderWorkerAudioDecoder		audioDecoderWorker			= null;
	/**
	 * Native encoder id; stays -1 until setupEncoder gets one back from audioEncoderAdd, and it is
	 * passed to every later native encoder call.
	 */
	private long								encoderHandle				= -1;
	/**
	 * FIFO of pending work, always touched inside synchronized(lock); each holder carries either a
	 * decoded frame to encode or a source packet to forward.
	 */
	private List<TranscoderEncodeFrameHolder>	frameHolders				= new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean								passThrough					= false;
	private boolean								disabled					= false;
	private int									codec						= -1;

	/**
	 * Encoder headers packed with a 3-byte prefix by initializeEncoder; attached to the Vorbis
	 * codec info when present.
	 */
	private byte[]								codecPrivateData			= null;
	private int									channels					= 0;
	/**
	 * Also the divisor of every timecode conversion, so it must be set before frames are sent;
	 * sendAACCodecConfig replaces it with the rate read from the AAC frame header.
	 */
	private int									sampleRate					= 0;
	private TranscoderSessionAudioEncode		sessionAudioEncode				= null;
	/**
	 * Cleared after the first non-config pass-through packet, so the MP3 layer check runs at most
	 * once.
	 */
	private boolean								firstPacket					= true;

	private ITranscoderWorkerSorterSender		sortAdderWorker				= null;

	public void init(LiveStreamTranscoder transcoder, TranscoderStreamDestinationAudio streamDestinationAudio)
	{
		super.init(transcoder);
		this.destinationName = streamDestinationAudio.getDestination().getName();
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.sessionDestination = transcodingSession.getSessionDestination(this.destinationName);
		this.sortAdderWorker = transcodingSession.getSortAdderWorker(this.destinationName);
		// Adopting the session-audio lock means this worker's queue and the session's encode state
		// are guarded by one monitor.
		this.lock = this.sessionAudio.getLock();
		this.passThrough = streamDestinationAudio.isPassThrough();
		this.disabled = streamDestinationAudio.isDisable();
		this.streamDestinationAudio = streamDestinationAudio;
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		this.codec = streamDestinationAudio.getCodec();
		sessionAudioEncode = sessionAudio.getEncode(destinationName);
	}

	/**
	 * Stores channels and sampleRate even for pass-through or disabled destinations, then returns
	 * early for those. Each native set call below must return 0 for the next to run; the first
	 * nonzero code is logged and leaves the encoder uninitialized.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long retValue = 0;
		try
		{
			
			this.channels = channels;
			this.sampleRate = sampleRate;
			
			if (streamDestinationAudio.isPassThrough() || streamDestinationAudio.isDisable())
				return;

			retValue = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
			doNativeLogging();
			if (retValue != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 41 + 89) + destinationName + JSON.endsWith("", 39 * 57) + retValue);
				return;
			}

			retValue = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
			doNativeLogging();
			if (retValue != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 36 + 2) + destinationName + JSON.endsWith("", 465 / 89) + retValue);
				return;
			}
	
			retValue = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
			doNativeLogging();
			if (retValue != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 40 + 84) + destinationName + JSON.endsWith("", -30 - -40) + retValue);
				return;
			}
	
			retValue = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestinationAudio.getBitrate());
			doNativeLogging();
			if (retValue != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 53 * 7) + destinationName + JSON.endsWith("", -19 - 63) + retValue);
				return;
			}
	
			// set and log the audio encoder params
			Map encodingParameters = streamDestinationAudio.getEncodingParameters();
			// Custom encoder parameters are optional; a failure to apply them is only logged and
			// configuration continues.
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				List audioEncodeObjects = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters, streamDestinationAudio.getCodec(), streamDestinationAudio.getImplementation());
	
				if (audioEncodeObjects != null && audioEncodeObjects.size() > 0)
				{
					TranscoderNativeParameterValue[] parameterValues = (TranscoderNativeParameterValue[])audioEncodeObjects.toArray(new TranscoderNativeParameterValue[audioEncodeObjects.size()]);
					retValue = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderHandle, parameterValues);
					doNativeLogging();
					if (retValue != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 78 - 67) + destinationName + JSON.endsWith("", 553 / 105) + FLVUtils.audioCodecToString(streamDestinationAudio.getCodec()) + Base64.lastIndexOf(1388 / 242, "") + retValue);
					}
				}
			}
	
			// Reads back the implementation's parameter list after setting it and logs each
			// entry's type, description, group, name and value.
			if (streamDestinationAudio.isLogEncodingParameters())
			{
				List audioEncoderObjects = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(streamDestinationAudio.getCodec(), streamDestinationAudio.getImplementation(), true);
				if (audioEncoderObjects != null && audioEncoderObjects.size() > 0)
				{
					TranscoderNativeParameterValue[] parameterValues = (TranscoderNativeParameterValue[])audioEncoderObjects.toArray(new TranscoderNativeParameterValue[audioEncoderObjects.size()]);
	
					retValue = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderHandle, parameterValues);
					doNativeLogging();
					if (retValue != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(249 / 38, "") + destinationName + Base64.lastIndexOf(41 * 11, "") + FLVUtils.audioCodecToString(streamDestinationAudio.getCodec()) + Base64.lastIndexOf(70 - 59, "") + retValue);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(Base64.lastIndexOf(3 * 49, "") + destinationName + Base64.lastIndexOf(121 + 101, ""));
						for (int i = 0; i < parameterValues.length; i++)
						{
							TranscoderNativeParameterHolder param = (TranscoderNativeParameterHolder)parameterValues[i];
							logger.info(JSON.endsWith("", 102 + 34) + param.dataTypeToString() + JSON.endsWith("", 43 * 21) + param.getDescription());
							logger.info(param.getGroupName() + "" + param.getVariableName() + Base64.lastIndexOf(131 / 37, "") + param.valueToString());
						}
					}
				}
			}
	
			// Initialization runs only after all settings above, so the encoder starts with the
			// configured rate, channels, bitrate and parameters.
			long initValue = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
			doNativeLogging();
			if (initValue != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 7 + 70) + destinationName + Base64.lastIndexOf(1214 / 243, "") + initValue);
				return;
			}

			// Get the codec headers
			List<TranscoderPacket> headerBufferList = new ArrayList<TranscoderPacket>();
			nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, headerBufferList);
			doNativeLogging();

			// Process headers
			int totalSize = 0;
			int headerCount = 0;
			for (TranscoderPacket hb : headerBufferList)
			{
				totalSize += hb.len;
				headerCount++;
			}
			if (totalSize > 0)
			{
				codecPrivateData = new byte[totalSize + 3];
				int copyOffset = 3;
				for (TranscoderPacket hb : headerBufferList)
				{
					System.arraycopy(hb.buffer, 0, codecPrivateData, copyOffset, (int)hb.len);
					copyOffset += hb.len;
				}
				// Prefix: marker byte 2, then the lengths of the first two headers
				codecPrivateData[0] = 2;
				codecPrivateData[1] = (byte)(headerBufferList.get(0).len & 0xFF);
				codecPrivateData[2] = (byte)(headerBufferList.get(1).len & 0xFF);
				
				// Publishes the private data and encoder audio info to the session's encode record
				// under the lock, so readers see a consistent pair.
				synchronized (lock)
				{
					TranscoderSessionAudioEncode ase = sessionAudio.getEncode(destinationName);
					if (ase != null)
					{
						ase.setAudioPrivateData(codecPrivateData);
						ase.setEncoderAudioInfo(channels, sampleRate);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(286 / 47, "") + destinationName + JSON.endsWith("", 92 + 4) + retValue);
		}
	}

	/**
	 * Creates the native encoder only for real encoding destinations; on success the handle is
	 * registered for log context. The setup flag and notification follow on every path, including
	 * pass-through, disabled and failed creation.
	 */
	public void setupEncoder()
	{
		long retValue = 0;
		try
		{
			if (!streamDestinationAudio.isPassThrough() && !streamDestinationAudio.isDisable())
			{
				TranscoderLongByReference outID = new TranscoderLongByReference();
				retValue = nativeSession.audioEncoderAdd(nativeObj, streamDestinationAudio.getCodec(), 0, outID);
				if (retValue != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 63 * 41) + retValue);
				}
				else
				{
					encoderHandle = outID.value;
					transcodingSession.addLogContextMap(Base64.lastIndexOf(266 / 44, "") + encoderHandle, destinationName);
					doNativeLogging();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(43 * 49, "") + destinationName + Base64.lastIndexOf(21 * 51, "") + retValue);
		}

		sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
	}
	
	/**
	 * Builds one line with bitrate and, when codec info exists, codec, object type, sample rate
	 * and channels. Codec ids 10 and 2 get a named AAC profile, others the raw number. Logging
	 * happens only when getAndSetLogStop returns false.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoAudio codecInfo = sessionAudioEncode.getCodecInfo();
		StringBuffer msg = new StringBuffer();
		msg.append(Base64.lastIndexOf(43 - 37, "") + destinationName + Base64.lastIndexOf(-29 - -14, ""));
		msg.append(JSON.endsWith("", 15 + 38) + streamDestinationAudio.getBitrate() + JSON.endsWith("", 406 / 80));
		if (codecInfo != null)
		{
			msg.append(JSON.endsWith("", 110 + 117) + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + Base64.lastIndexOf(1378 / 228, ""));
			msg.append(JSON.endsWith("", 471 / 109) + (codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2 ? AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()) : codecInfo.getAudioObjectType() + "") + Base64.lastIndexOf(45 * 17, ""));
			msg.append(JSON.endsWith("", 47 * 63) + codecInfo.getAudioSampleFrequency() + Base64.lastIndexOf(-43 - -29, ""));
			msg.append(JSON.endsWith("", 61 * 59) + codecInfo.getAudioChannels());
		}
		if (!streamDestinationAudio.getAndSetLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(msg.toString(), null, JSON.endsWith("", 45 * 33), "", 200, liveStreamTranscoder.getStreamName());
		}
	}

	/**
	 * Queues a source packet for unchanged forwarding, then asks the base class to run the worker.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * Queues a decoded frame for encoding; the decoder slot is released later in run through
	 * markEncoderFrameDone.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame decoderLastFrame)
	{
		synchronized (lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(decoderLastFrame));
			runIfNeeded();
		}
	}

	/**
	 * Reports no work while inactive, even if frames are still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			return frameHolders.size() > 0 ? true : false;
		}

	}

	public String getName()
	{
		return (destinationName);
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}

	/**
	 * Forwards the packet's bytes with its absolute timecode, either wrapped in a sorter holder or
	 * written straight to the publisher under the destination lock. Returns true once forwarding
	 * did not throw, even when no publisher exists.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean ret = false;
		try
		{
			TranscoderPacketSorterSession ps = transcodingSession.getPacketSorter();
			if (ps != null)
			{
				TranscoderPacketSorterHolder psh = new TranscoderPacketSorterHolder(sortAdderWorker, 8, packet.getAbsTimecode());
				psh.addFragment(packet.getData(), 0, packet.getSize());
				ps.addAudioPacket(destinationName, psh);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			ret = true;

			// On the first non-config packet, an MP3 stream (audio codec 2) whose layer is below 3
			// gets a warning.
			if (firstPacket && !FLVUtils.isAudioCodecConfig(packet))
			{
				int acodec = FLVUtils.getAudioCodec(packet);
				if (acodec == 2)
				{
					int layer = FLVUtils.getAudioMP3Layer(packet);
					if (layer < 3)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 81 + 57) + destinationName + Base64.lastIndexOf(69 + 25, "") + layer + Base64.lastIndexOf(39 * 13, ""));
				}
				firstPacket = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 42 - -53) + destinationName + JSON.endsWith("", -12 - 14) + e.toString());
		}
		return ret;
	}

	public boolean sendAACFrame(TranscoderPacket avPacket)
	{
		return sendAACFrame(avPacket, null);
	}
	
	/**
	 * With audioData null, sends an encoder frame: skips its first 7 bytes and prefixes the FLV
	 * audio tag bytes 0xAF, 1 (AAC raw frame). With audioData given, sends those bytes whole as a
	 * prebuilt record, as sendAACCodecConfig does.
	 */
	public boolean sendAACFrame(TranscoderPacket avPacket, byte[] audioData)
	{
		boolean ret = false;
		try
		{
			// Packets of 7 bytes or fewer hold no payload after the skipped header, so they are
			// dropped and false is returned.
			if (avPacket.buffer != null && avPacket.len > 0 && avPacket.len > 7)
			{
				byte[] frameLabel = null;

				int offset = 0;
				int len = 0;
				
				if(audioData==null)
				{
					offset = 7;
					audioData = avPacket.buffer;
					len = (int)(avPacket.len - offset);
					frameLabel = new byte[2];
					frameLabel[0] = (byte)0xAF;
					frameLabel[1] = 1;
				}
				else
					len = audioData.length;
				
				// Treats the packet timecode as a sample count and converts it to milliseconds:
				// 1024 at 44100 Hz gives (10240000 + 5) / 441000 = 23. A sampleRate of 0 throws
				// here and the outer catch logs it.
				long timecode = (avPacket.timecode * 10000 + 5) / (sampleRate * 10);
				try
				{
					TranscoderPacketSorterSession ps = transcodingSession.getPacketSorter();
					if (ps != null)
					{
						TranscoderPacketSorterHolder psh = new TranscoderPacketSorterHolder(sortAdderWorker, 8, timecode);
						if (frameLabel != null)
							psh.addFragment(frameLabel, 0, frameLabel.length);
						psh.addFragment(audioData, offset, len);
						ps.addAudioPacket(destinationName, psh);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								// The publisher is told the full size, label included, before the
								// pieces are added incrementally.
								publisher.startAudioData(len + (frameLabel == null ? 0 : frameLabel.length), timecode);
								if (frameLabel != null)
									publisher.addAudioDataInc(frameLabel, 0, frameLabel.length);
								publisher.addAudioDataInc(audioData, offset, len);
							}
						}
					}
					
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(830 / 254, "") + destinationName + Base64.lastIndexOf(25 * 9, "") + e.toString());
				}

				// Reached even when sending threw, because the inner catch only logs; false comes
				// only from a skipped packet or a failure before sending.
				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 312 / 46) + destinationName + JSON.endsWith("", 57 * 35) + e.toString());
			e.printStackTrace();
		}
		return ret;
	}


	public boolean sendVorbisFrame(TranscoderPacket avPacket)
	{
		return sendVorbisFrame(avPacket, null);
	}
	/**
	 * Same flow as sendAACFrame but without a header skip: encoder frames get the label 0x90, 1
	 * and the whole buffer is sent, while a given record is sent as is.
	 */
	public boolean sendVorbisFrame(TranscoderPacket avPacket, byte[] audioData)
	{
		boolean ret = false;
		try
		{
			if (avPacket.buffer != null && avPacket.len > 0)
			{
				byte frameLabel[] = null;
				
				if(audioData==null)
				{
					audioData = avPacket.buffer;
					frameLabel = new byte[2];
					frameLabel[0] = (byte)0x90;
					frameLabel[1] = 1;
				}
				
				long timecode = (avPacket.timecode * 10000 + 5) / (sampleRate * 10);
				
				try
				{
					TranscoderPacketSorterSession ps = transcodingSession.getPacketSorter();
					if (ps != null)
					{
						TranscoderPacketSorterHolder psh = new TranscoderPacketSorterHolder(sortAdderWorker, 8, timecode);
						if (frameLabel != null)
							psh.addFragment(frameLabel, 0, frameLabel.length);
						psh.addFragment(audioData, 0, audioData.length);
						ps.addAudioPacket(destinationName, psh);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData(audioData.length + (frameLabel == null ? 0 : frameLabel.length), timecode);
								if (frameLabel != null)
									publisher.addAudioDataInc(frameLabel, 0, frameLabel.length);
								publisher.addAudioDataInc(audioData, 0, audioData.length);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 63 * 29) + destinationName + Base64.lastIndexOf(768 / 137, "") + e.toString());
				}
			
				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 12 - 51) + destinationName + JSON.endsWith("", 47 + 117) + e.toString());
		}
		return ret;
	}
	
	/**
	 * Builds Vorbis codec info (id 9) from the stored channels, rate and private data, and stores
	 * it on the session encode record and destination. It then sends a WebM track config as the
	 * config record.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket avPacket)
	{
		boolean ret = false;
		try
		{
			MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
			codecInfo.setCodecId(9);
			codecInfo.setAudioChannels(channels);
			codecInfo.setAudioSampleFrequency(sampleRate);
			if (codecPrivateData != null)
				codecInfo.setCodecConfig(codecPrivateData);
			
			long timecode = (avPacket.timecode * 10000 + 5) / (sampleRate * 10);
			sessionAudioEncode.setCodecInfo(codecInfo);
			sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfo);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfo);
			logCodecInfo();

			byte[] avRecordConfig = WebMUtils.audioCodecConfigToWebMTrack(codecInfo, 0, 2);
			
			// These two writes replace the first two bytes of the WebM track bytes rather than
			// prepend to them, so the record starts with 0x9F, 0.
			avRecordConfig[0] = (byte)0x9F;
			avRecordConfig[1] = 0;
			
			sendVorbisFrame(avPacket, avRecordConfig);
			ret = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(1236 / 191, "") + destinationName + Base64.lastIndexOf(34 - 43, "") + e.toString());
		}
		return ret;
	}

	/**
	 * Parses the AAC frame header at the start of the encoder packet to get sample rate and
	 * profile. It then encodes a 2-byte AAC codec config and sends it as an FLV sequence header
	 * (0xAF, 0 plus config). Returns false if the header can't be decoded, so the caller retries
	 * on the next packet.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket avPacket)
	{
		boolean ret = false;
		try
		{
			if (avPacket.buffer != null)
			{
				AACFrame aacFrame = AACUtils.decodeFrame(avPacket.buffer, 0);
				if (aacFrame != null)
				{
					sampleRate = aacFrame.getSampleRate();

					byte[] codecConfigBytes = new byte[2];
					AACUtils.encodeAACCodecConfig(aacFrame, codecConfigBytes, 0);
					
					MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
					codecInfo.setCodecId(10);
					codecInfo.setAudioChannels(channels);
					codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
					codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
					codecInfo.setCodecConfig(codecConfigBytes);
					
					long timecode = (avPacket.timecode * 10000 + 5) / (sampleRate * 10);
					sessionAudioEncode.setCodecInfo(codecInfo);
					sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfo);
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfo);
					logCodecInfo();
					
					byte[] avRecordConfig = new byte[2 + codecConfigBytes.length];
					avRecordConfig[0] = (byte)0xAF;
					avRecordConfig[1] = 0;
					System.arraycopy(codecConfigBytes, 0, avRecordConfig, 2, codecConfigBytes.length);

					sendAACFrame(avPacket, avRecordConfig);

					ret = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 60 - 40) + destinationName + Base64.lastIndexOf(-16 - 62, "") + e.toString());
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Sets the audio codec id on the publisher's stream when a publisher exists, under the
	 * destination lock.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishAudioCodecId(codec);
		}
	}

	/**
	 * Drains the queue until it is empty, the worker is inactive, or more than maxCycleCount
	 * frames have been handled in this call. It then clears isRunning and calls runIfNeeded before
	 * leaving. Dequeuing happens under the lock, while encoding and sending happen outside it.
	 */
	public void run()
	{
		int numFramesProcessed = 0;

		long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();

		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder frameHolder = null;

				synchronized (lock)
				{
					boolean stop = false;
					if (!active || numFramesProcessed > maxCycleCount)
						stop = true;
					else if (frameHolders.size() > 0)
					{
						frameHolder = frameHolders.remove(0);
						numFramesProcessed++;
					}
					else
						stop = true;

					if (stop)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}

				if (frameHolder.encoderNextFrame != null)
				{
					boolean doSend = true;
					if (disabled)
						doSend = false;
	
					if (doSend)
					{	
						try
						{
							incFrameCount();
							
							List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
							// Wraps the decoder's frame counter into its range of frame slots:
							// frame 17 with 8 total frames selects slot 1. The encoder may return
							// zero, one or several packets.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, frameHolder.encoderNextFrame.decoderNextFrame % decoderTotalFrames, packetList);
							doNativeLogging();
							for (TranscoderPacket avPacket : packetList)
							{
								
								// While the destination wants a codec config, each packet first
								// triggers one; success clears the flag, and the same packet is
								// then sent as a frame. A failed config keeps the flag set and
								// drops that packet's frame. Codecs other than 9 and 10 clear the
								// flag and send nothing.
								boolean doSendPublisherCodecConfig = sessionDestination.isSendPublisherCodecConfigAudio();
								if (doSendPublisherCodecConfig)
								{
									setPublishCodec(codec);
									switch (codec)
									{
										
										case 9:
											if(sendVorbisCodecConfig(avPacket))
												doSendPublisherCodecConfig = false;
											break;
											
										case 10:
											if(sendAACCodecConfig(avPacket))
												doSendPublisherCodecConfig = false;
											break;
									
										default:
											doSendPublisherCodecConfig = false;
											break;
									}
						
									sessionDestination.setSendPublisherCodecConfigAudio(doSendPublisherCodecConfig);
	
								}
	
								if (!doSendPublisherCodecConfig)
								{
									switch (codec)
									{
										case 9:
											sendVorbisFrame(avPacket);
											break;
											
										case 10:
											sendAACFrame(avPacket);
											break;
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", 407 / 120) + destinationName + Base64.lastIndexOf(34 + 3, "") + e.toString());
						}
					}
					// Runs even when the destination is disabled or encoding threw, so the
					// decoder's frame slot is always handed back.
					audioDecoderWorker.markEncoderFrameDone(frameHolder.encoderNextFrame.decoderNextFrame);
				}
				if (frameHolder.packet != null)
					sendPassThroughPacket(frameHolder.packet);
					
				// Called after every dequeued item, whether it was an encoded frame or a forwarded
				// packet.
				sessionDestination.sendOnMetadataUpdate();
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", 443 / 85) + e.toString());
				e.printStackTrace();
			}
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}
}
