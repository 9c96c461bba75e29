/*
 * Decodes a live stream's source video through a native decoder session and passes decoded frames
 * to the scaler worker. handlePacket and incDecoderCurrentFrame update the shared session video
 * object under its lock, while run pops queued packets, drops non-keyframes as the filters
 * require, and calls decodePacket outside the lock. A codec config packet must arrive before any
 * ordinary frame is decoded: it records stream info, creates the native decoder and its buffers
 * once, allocates encoder buffers and sets up every encoder once. Ordinary frames are remembered
 * in pendingFrames by presentation timecode, fed to the decoder, and matched back by timecode when
 * the decoder outputs a frame.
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
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo videoSource = null;
	private TranscoderSessionVideo sessionVideo = null;	
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	
	/**
	 * Both flags start true and are cleared only inside decodePacket's config branch; while either
	 * is set, ordinary frames return before reaching the decoder.
	 */
	private boolean	needsDecoderInit = true;
	private boolean	needsEncoderSetup = true;	
	/**
	 * Frames handed to the decoder but not yet output, keyed by presentation timecode so that
	 * output can be matched back and older entries dropped by range.
	 */
	private TreeMap<Long, TranscoderDecodedFrame> pendingFrames = new TreeMap<Long, TranscoderDecodedFrame>();
	/**
	 * Limit on pendingFrames before the decoder is recreated at the next keyframe; a value of zero
	 * or less turns that check off.
	 */
	private int pendingFrameMax = 150;
	/**
	 * Whole config packet, header included, so it can be replayed at offset 5 after the decoder is
	 * recreated.
	 */
	private byte[] codecConfigData = null;
	/**
	 * Size prefix width of H.264 NAL units, taken from the last AVCC record and used when scanning
	 * frames for SEI units.
	 */
	private int nalUnitLength = 4;
	
	public TranscoderWorkerVideoDecoder()
	{ }

	/**
	 * Must run before any packet is handled, since it binds this worker to the session's lock,
	 * scaler worker and pending-frame limit.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo videoSource)
	{
		super.init(liveStreamTranscoder);
		
		pendingFrameMax = transcodingSession.getDecoderVideoPendingFrameMax();
		
		sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();
		
		this.videoSource = videoSource;
		this.videoScalerWorker = transcodingSession.getVideoScalerWorker();
	}
	
	/**
	 * Creates the encoder buffer sets and then one buffer per configured output size, scaled from
	 * the given source size. If the set creation fails, no sizes are added. A size whose add fails
	 * is skipped and its frame index is not set here, while the remaining sizes are still tried.
	 */
	public void allocateEncoderBuffers(long frameWidth, long frameHeight)
	{
		long rc = 0;
		
		try
		{
			rc = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 27 * 57)+e.toString());				
		}
		
		// rc stays 0 when the create call throws, so an exception alone does not stop the per-size
		// loop below.
		if(rc != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 375 / 72)+sessionVideo.getEncoderTotalFrames());				
			return;
		}

		try
		{
			List<TranscoderVideoFrameSizeHolder> frameSizes = sessionVideo.getEncoderFrameSizes();
			for (TranscoderVideoFrameSizeHolder size : frameSizes)
			{
				// Each holder works out its real output dimensions from the decoded source size
				// before a buffer of that size is requested.
				size.calculateActualSize(frameWidth, frameHeight);
				
				TranscoderLongByReference videoBufferSetIndex = new TranscoderLongByReference();
				videoBufferSetIndex.value = -1;
				
				TranscoderVideoFrameSize videoFrameSize = size.getVideoFrameSize();
				
				try
				{
					rc = nativeSession.videoEncoderBufferAdd(nativeObj, size.getActualWidth(), size.getActualHeight(), videoFrameSize.getFitMode(), videoFrameSize.getFourcc(), videoBufferSetIndex);
					doNativeLogging();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 70 - 24)+size.toString()+Base64.lastIndexOf(11 * 13, "")+e.toString());
				}

				// The index starts at -1, so a call that returns 0 but never fills the index is
				// still treated as a failure.
				if(rc != 0 || videoBufferSetIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(12 + 64, "")+size.toString()+JSON.endsWith("", 34 + 100));
					continue;
				}
				
				size.setFrameIndex(videoBufferSetIndex.value);
			}
			
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.lastIndexOf(25 * 33, "")+e.toString());			
		}
	}

	/**
	 * Builds the native decoder in a fixed order: create for the codec, pick the GPU, apply
	 * configured parameters, optionally log the values in effect, then initialize. A failing step
	 * is only logged and the next one still runs. canLog is false when the decoder is recreated
	 * after a backlog, so the parameter and codec-info logs are written only on the first setup.
	 */
	private final void createDecoder(int videoDecoderType, boolean canLog)
	{
		try
		{
			long rc = 0;
			
			rc = nativeSession.videoDecoderCreate(nativeObj, videoDecoderType, liveStreamTranscoder.getDecoderVideoImplementation(videoDecoderType), videoSource.getFourcc());
			doNativeLogging();
			if(rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 53 * 27)+rc);
			}
			
			int adapterIndex = videoSource.getGPUID();
			rc = nativeSession.videoDecoderSetGPUID(nativeObj, adapterIndex);
			doNativeLogging();
			if(rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(1199 / 242, "")+rc);
			}
			

			Map<String, String> decodingParameters = videoSource.getEncodingParameters();
			if (decodingParameters != null && decodingParameters.size() > 0)
			{
				// Only user-supplied decoding parameters are resolved and sent; with none, the
				// decoder keeps its own defaults.
				List<TranscoderNativeParameterValue> configList = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(decodingParameters, 0);
				if (configList != null && configList.size() > 0)
				{
					TranscoderNativeParameterValue nativeConfig[] = new TranscoderNativeParameterValue[configList.size()];
					configList.toArray(nativeConfig);

					rc = nativeSession.videoDecoderSetParameterValues(nativeObj, nativeConfig);
					doNativeLogging();
					if (rc != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(39 * 3, "")+rc);
					}
				}
			}

			// Reads back the values the native decoder actually holds for the known parameter list
			// and logs each one's type, description, group, name and value.
			if(canLog && videoSource.isLogDecodingParameters())
			{
				List<? extends TranscoderNativeParameterValue> configList = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if(configList != null && configList.size() > 0)
				{
					TranscoderNativeParameterValue nativeConfig[] = new TranscoderNativeParameterValue[configList.size()];
					configList.toArray(nativeConfig);
					rc = nativeSession.videoDecoderGetParameterValues(nativeObj, nativeConfig);
					doNativeLogging();
					if(rc != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 379 / 108)+rc);						
					}
					else
					{
						int i;
						WMSLogger wl = WMSLoggerFactory.getLogger(TranscoderSession.class);
						
						wl.info(Base64.lastIndexOf(7 * 29, ""));
						for(i=0; i<nativeConfig.length; i++)
						{
							TranscoderNativeParameterHolder nh = (TranscoderNativeParameterHolder)nativeConfig[i];
							
							wl.info(Base64.lastIndexOf(54 - -11, "")+nh.dataTypeToString()+JSON.endsWith("", 41 - 30)+nh.getDescription());
							wl.info(nh.getGroupName()+""+nh.getVariableName()+Base64.lastIndexOf(9 * 59, "")+nh.valueToString());
						}
					}					
				}				
			}
			
			
			// Initialization comes after all parameters are set, so they take effect for this
			// decoder instance.
			rc = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if(rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(6 + 53, "")+rc);
			}

			if(canLog)
			{
				// Codec 7 is H.264, whose profile and level are written as names; other codecs log
				// the raw numbers.
				MediaCodecInfoVideo vci = sessionVideo.getCodecInfo();
				StringBuffer sb = new StringBuffer();
				if(vci != null)
				{
					sb.append(JSON.endsWith("", 605 / 193)+FLVUtils.videoCodecToString(vci.getCodecId())+JSON.endsWith("", 329 / 50));
					sb.append(Base64.lastIndexOf(438 / 78, "")+(vci.getCodecId() == 7 ? H264Utils.profileIDCToString(vci.getVideoProfile()) : vci.getVideoProfile()+"")+JSON.endsWith("", 61 + 58));
					sb.append(Base64.lastIndexOf(55 * 15, "")+(vci.getCodecId() == 7 ? H264Utils.levelIDCToString(vci.getVideoLevel()) : vci.getVideoLevel()+"")+JSON.endsWith("", 47 * 9));
					sb.append(Base64.lastIndexOf(17 * 33, "")+vci.getVideoWidth()+""+vci.getVideoHeight()+Base64.lastIndexOf(989 / 220, ""));
					sb.append(JSON.endsWith("", 19 + 104)+vci.getDisplayWidth()+""+vci.getDisplayHeight()+JSON.endsWith("", -15 - 57));
					sb.append(Base64.lastIndexOf(1110 / 199, "")+vci.getFrameRate());
				}

				WMSLogger wl = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
				wl.info(""+sb.toString()+"", null, Base64.lastIndexOf(-44 - 43, ""), "", 200, liveStreamTranscoder.getStreamName());
				videoSource.setLogStop(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", 3 - 49)+e.toString());
		}
	}
	
	/**
	 * Allocates the decoder's output frame slots; decodePacket later maps frame numbers onto these
	 * slots with a modulo.
	 */
	private final void createDecoderBuffers()
	{
		try
		{
			long rc = 0;
			
			rc = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			
			if(rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(-33 - 8, "")+rc);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.lastIndexOf(80 + 105, "")+e.toString());
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// An inactive worker reports no work, whatever is still queued in the session.
			if(!active)
				return false;
			
			return sessionVideo.isDecoderWorkWaiting();
		}
	}
	
	/**
	 * Queues the packet in the shared session under the lock and lets the base class decide
	 * whether a run is needed; decoding happens on run, not here.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * Advances the session's decoder frame counter under the same lock, then calls runIfNeeded so
	 * work can resume against the new counter.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Each pass picks the next packet under the lock and decodes it outside the lock. The worker
	 * stops when inactive, when no decoder frame slot is available, when the queue is empty, or
	 * after maxCycleCount + 1 decode passes. For example, with maxCycleCount 10, the eleventh
	 * counted pass still decodes and the next check exits.
	 */
	public void run()
	{
		int loopCount = 0;
		
		while(true)
		{
			try
			{
				AMFPacket packet = null;
				// without a new packet the decoder is still polled for pending frames
				boolean decodePacket = true;
				long decoderNextFrame = -1; 
				
				synchronized(lock)
				{
					// Each exit clears isRunning before calling runIfNeeded, so the base class
					// sees this run as finished when it decides about another.
					if(!active || loopCount > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
					
					decoderNextFrame = sessionVideo.getDecoderNextFrame();
					if(decoderNextFrame < 0)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
						
					// While the previous packet is still inside the decoder, no new packet is
					// popped and packet stays null, so decodePacket only polls for output.
					if(!sessionVideo.isPacketInProcess())
					{
						TranscoderAMFPacketHolder vph = sessionVideo.popPacket();
						if(vph == null)
						{
							isRunning = false;
							runIfNeeded();
							break;
						}

						packet = vph.packet;
						if(packet != null)
						{
							// Config packets bypass all keyframe filters because they set up the
							// decoder and encoders.
							if(FLVUtils.isVideoCodecConfig(packet))
								decodePacket=true;
							else
							{
								boolean packetIsKeyframe = FLVUtils.isVideoKeyFrame(packet);
								boolean prevFrameIsKeyframe = sessionVideo.isLastDecodeKeyFrame();

								int decoderConfigFilter = sessionVideo.getDecoderFilter();
								// Filter 255 drops every non-config packet. Filter 1 drops a frame
								// only when neither it nor the previous frame is a keyframe, so
								// with frames K P P K P only K, the first P, K and the last P are
								// decoded.
								if(decoderConfigFilter == 255)
									decodePacket = false;								
								else if(decoderConfigFilter == 1 && !packetIsKeyframe && !prevFrameIsKeyframe)
									decodePacket = false;
								else if (sessionVideo.isWaitForKeyFrame())
								{
									// After a wait-for-keyframe request, frames are dropped until
									// the first keyframe, which also clears the request.
									if (!packetIsKeyframe)
										decodePacket = false;
									else
										sessionVideo.setWaitForKeyFrame(false);
								}									
							}
						}
					}

					// Skipped packets do not count toward the cycle limit.
					if(decodePacket)
						loopCount++;
				}
				
				if(decodePacket)
					decodePacket(packet, decoderNextFrame);
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.endsWith("", 299 / 82)+e.toString());				
			}
		}
	}

	/**
	 * Fallback frame rate read from the RTP video track's info. It returns 0 when there is no
	 * stream, RTP stream, track or value, or when the value does not parse as a number.
	 */
	private final double getTrackFrameRate()
	{
		IMediaStream  stream = liveStreamTranscoder.getStream();
		if(stream != null)
		{
			RTPStream rs= stream.getRTPStream();
			if(rs != null)
			{
				RTPTrack vt =rs.getVideoTrack();
				if(vt != null)
				{
					String videoRTPFrameRate = vt.getTrackInfo(Base64.lastIndexOf(-33 - 1, ""));
					if(videoRTPFrameRate != null)
					{
						try
						{
							return Double.parseDouble(videoRTPFrameRate);							
						}
						catch(Exception e)
						{ }
					}
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Handles one packet, or none when only polling, and then pulls at most one decoded frame. A
	 * null packet goes straight to the decode loop. Config packets set up the pipeline and return,
	 * and ordinary frames are recorded in pendingFrames and fed to the decoder. decoderNextFrame
	 * selects the output slot and is stored on the frame passed to the scaler.
	 */
	private final void decodePacket(AMFPacket packet, long decoderNextFrame)
	{
		try
		{
			long rc = 0;
			
			long maxFrames = sessionVideo.getDecoderTotalFrames();
			
			if(packet != null)
			{
				// Type 9 is the FLV video tag type; any other packet is ignored.
				if(packet.getType() != 9)
					return;
				
				boolean videoPacketNeedsDecode = true;
				// Pass-through encoders get the raw packet. When every encoder is pass-through,
				// the frame is counted as sent and marked done for all encoders, and it is never
				// decoded.
				if(sessionVideo.getPassThroughCount() > 0)
				{
					List<TranscoderWorkerVideoEncoder> encoderList = transcodingSession.getVideoEncoderWorkers();
					
					int passThroughHolderCount = 0;
					for(TranscoderWorkerVideoEncoder encoderWorker : encoderList)
					{
						if(encoderWorker.isPassThrough())
							encoderWorker.addPassThroughPacket(packet);
						else
							passThroughHolderCount++;
					}
					
					if(passThroughHolderCount == 0)
					{
						sessionVideo.incDecoderSentFrames();
						videoPacketNeedsDecode = false;
						sessionVideo.markEncoderAllFramesDone();
					}
				}
				
				boolean packetIsCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				boolean packetIsKeyframe = FLVUtils.isVideoKeyFrame(packet);
				
				// Recorded even for frames that are not decoded, so run's filter 1 judges the next
				// frame against the actual previous frame.
				if(!packetIsCodecConfig)
					sessionVideo.setLastDecodeKeyFrame(packetIsKeyframe);
				
				byte data[] = packet.getData();
				int dataSize = packet.getSize();
				// The payload starts after a 5-byte FLV video header, so a packet of 5 bytes or
				// fewer carries nothing to decode.
				if(dataSize <= 5)
					return;

				long timecode = packet.getAbsTimecode();
				long timecodeOffset = FLVUtils.getVideoTimecodeOffset(packet);
				
				long frameType = FLVUtils.getFrameType(data[0]);
				int videoCodec = FLVUtils.getVideoCodec(data[0]);
				// Presentation time is the absolute timecode plus the composition offset, for
				// example 1000 + 66 = 1066; this value keys pendingFrames and the decoder's
				// output.
				long packetTimecode = timecode+timecodeOffset;
								
				if(packetIsCodecConfig)
				{
					int frameWidth = 0;
					int frameHeight = 0;
					double frameRate = 0;
					
					switch(videoCodec)
					{
						case 7:
							// Each codec branch parses the config after the 5-byte header and
							// publishes the same fields: codec, profile, level, coded and display
							// size, frame rate and the config bytes. An unparsable config leaves
							// the width, height and rate at 0.
							H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(data, 5);
							if(h264Info != null)
							{
								sessionVideo.setDecoderConfigInfo(h264Info);

								MediaCodecInfoVideo vci = new MediaCodecInfoVideo();
							
								byte[] codecInfo = new byte[data.length-5];
								System.arraycopy(data, 5, codecInfo, 0, codecInfo.length);
								
								vci.setCodecId(videoCodec);
								vci.setVideoLevel(h264Info.levelIDC);
								vci.setVideoProfile(h264Info.profileIDC);

								vci.setVideoWidth(h264Info.width);
								vci.setVideoHeight(h264Info.height);
								vci.setDisplayWidth(h264Info.displayWidth);
								vci.setDisplayHeight(h264Info.displayHeight);
								vci.setFrameRate(h264Info.frameRate);
								vci.setCodecConfig(codecInfo);

								nalUnitLength = h264Info.nalUnitLen;
								
								frameWidth = h264Info.displayWidth;
								frameHeight = h264Info.displayHeight;
								frameRate = h264Info.frameRate;
								
								sessionVideo.setCodecInfo(vci);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(vci);
							}
							break;
							
						case 10:
							MPEG4CodecConfigInfo mpeg4Info = MPEG4Utils.decodeConfigBytes(data, 5, data.length-5);
							if(mpeg4Info != null)
							{
								sessionVideo.setDecoderConfigInfo(mpeg4Info);

								MediaCodecInfoVideo vci = new MediaCodecInfoVideo();
								
								byte[] codecInfo = new byte[data.length-5];
								System.arraycopy(data, 5, codecInfo, 0, codecInfo.length);
								
								vci.setCodecId(videoCodec);
								vci.setVideoLevel(mpeg4Info.level);
								vci.setVideoProfile(mpeg4Info.profile);
								vci.setVideoWidth(mpeg4Info.frameWidth);
								vci.setVideoHeight(mpeg4Info.frameHeight);
								vci.setDisplayWidth(mpeg4Info.displayWidth);
								vci.setDisplayHeight(mpeg4Info.displayHeight);								
								vci.setFrameRate(mpeg4Info.frameRate);
								vci.setCodecConfig(codecInfo);

								frameWidth = mpeg4Info.displayWidth;
								frameHeight = mpeg4Info.displayHeight;
								frameRate = mpeg4Info.frameRate;
								
								sessionVideo.setCodecInfo(vci);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(vci);
							}
							break;
						case 11:
							MPEG2CodecConfigInfo mpeg2Info = MPEG2Utils.decodeConfigBytes(data, 5, data.length-5);
							if(mpeg2Info != null)
							{
								sessionVideo.setDecoderConfigInfo(mpeg2Info);

								MediaCodecInfoVideo vci = new MediaCodecInfoVideo();
								
								byte[] codecInfo = new byte[data.length-5];
								System.arraycopy(data, 5, codecInfo, 0, codecInfo.length);
								
								vci.setCodecId(videoCodec);
								vci.setVideoLevel(mpeg2Info.level);
								vci.setVideoProfile(mpeg2Info.profile);
								vci.setVideoWidth(mpeg2Info.frameWidth);
								vci.setVideoHeight(mpeg2Info.frameHeight);
								vci.setDisplayWidth(mpeg2Info.displayWidth);
								vci.setDisplayHeight(mpeg2Info.displayHeight);								
								vci.setFrameRate(mpeg2Info.frameRate);
								vci.setCodecConfig(codecInfo);

								frameWidth = mpeg2Info.displayWidth;
								frameHeight = mpeg2Info.displayHeight;
								frameRate = mpeg2Info.frameRate;
								
								sessionVideo.setCodecInfo(vci);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(vci);
							}
							break;
					}	
					
					// Frame rate comes from the config, then the RTP track, then the source stream
					// setting with a warning. A rate above a positive maximum is replaced by the
					// source stream rate, so with a config rate of 120, a maximum of 60 and a
					// source rate of 30, encoders get 30.
					if(frameRate <= 0)
					{
						double rtpFrameRate = getTrackFrameRate();
						if(rtpFrameRate > 0)
							frameRate = rtpFrameRate;
					}
					
					if(frameRate <= 0)
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(41 - 46, "")+liveStreamTranscoder.getContextStr()+JSON.endsWith("", 51 + 44)+frameRate);						
					}
					
					double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					if(maxFrameRate > 0)
					{
						if(frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
						{
							frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 9 * 7)+liveStreamTranscoder.getContextStr()+Base64.lastIndexOf(836 / 153, "")+maxFrameRate+JSON.endsWith("", 12 + 126)+frameRate);
						}
					}
					
					// keep a copy of the config so it can be replayed when the decoder is recreated
					if(data != null && data.length > 5)
					{
						codecConfigData = new byte[data.length];
						System.arraycopy(data, 0, codecConfigData, 0, codecConfigData.length);
					}
					
					// The native decoder is created only when there are encoders. With none,
					// needsDecoderInit stays true and ordinary frames are never decoded.
					if(sessionVideo.getEncoderCount() > 0)
					{
						if(needsDecoderInit)
						{
							createDecoder(videoCodec, true);
							createDecoderBuffers();
							// Encoder buffers need the display size, so an unparsed config skips
							// them while the decoder is still created.
							if(frameWidth > 0 && frameHeight > 0)
								allocateEncoderBuffers(frameWidth, frameHeight);
							needsDecoderInit = false;
						}
						
						
						rc = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, data, 5L, dataSize-5);
						doNativeLogging();
						if(rc != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(47 + 5, "")+rc);
							return;
						}
						
					}

					// Encoders are set up once, with the first config's size and rate; later
					// config packets still reach the decoder but not the encoders.
					if(needsEncoderSetup)
					{
						List<TranscoderWorkerVideoEncoder> encoderList = transcodingSession.getVideoEncoderWorkers();

						for(TranscoderWorkerVideoEncoder encoderWorker : encoderList)
						{
							encoderWorker.setSourceVideoParams(frameWidth, frameHeight, frameRate);
							encoderWorker.setupEncoder();									
						}
						needsEncoderSetup = false;					
					}
				}

				// Config packets and frames that arrive before setup stop here, before any frame
				// is recorded or fed to the decoder.
				if(!videoPacketNeedsDecode || packetIsCodecConfig || needsDecoderInit || needsEncoderSetup)
					return;

				if(pendingFrameMax > 0)
				{
					// too many frames waiting on a keyframe: recreate the decoder
					if(packetIsKeyframe && pendingFrames.size() >= pendingFrameMax)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(251 / 66, "")+pendingFrames.size()+Base64.lastIndexOf(446 / 85, "")+pendingFrameMax+JSON.endsWith("", -61 - 54));
						// Recreation happens only on a keyframe, so the new decoder starts from a
						// frame it can decode alone; the stored config is replayed because the new
						// instance has none.
						pendingFrames.clear();
						
						createDecoder(videoCodec, false);
						
						if(codecConfigData != null)
						{						
							rc = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, codecConfigData, 5L, codecConfigData.length-5);
							doNativeLogging();
							if(rc != 0)
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(26 + 50, "")+rc);
						}
					}
				}
				
				sessionVideo.notifyOnBeforeDecodeFrame(videoSource, frameCount);

				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.timecode = packetTimecode;
				decodedFrame.frameType = frameType;
				
				TranscoderVideoFrameInfo frameInfo = null;
				// For H.264 with SEI extraction on, SEI NAL units are attached to frame info keyed
				// by the same timecode so later stages can find them.
				if (videoCodec == 7 && liveStreamTranscoder.isExtractSEIDataFromDecodedStream())
				{
					List<IPacketFragment> seiNALUs = new ArrayList<IPacketFragment>();
					H264Utils.getSEINALUnits(data, 5, dataSize - 5, seiNALUs, nalUnitLength);
					if (seiNALUs.size() > 0)
					{
						if (frameInfo == null)
							frameInfo = new TranscoderVideoFrameInfo(decodedFrame);
						frameInfo.setSEINALUnits(seiNALUs);
					}
				}
				
				if (frameInfo != null)
				{
					videoSource.putFrameInfo(packetTimecode, frameInfo);
					videoSource.trimFrameInfo();
				}

				// A second frame with the same timecode replaces the earlier pending entry, so
				// only one decoded frame can match that timecode.
				pendingFrames.put(new Long(packetTimecode), decodedFrame);
				nativeSession.videoDecoderAddFrame(nativeObj, data, 5L, dataSize-5, packetTimecode, frameType);
				doNativeLogging();
				
				// Marks the decoder busy so run polls instead of popping more packets until the
				// decoder reports it needs data.
				sessionVideo.setPacketInProcess(true);
				
				sessionVideo.notifyOnAfterDecodeFrame(videoSource, frameCount);
				frameCount++;
			}
			
			TranscoderLongByReference decodeFlags = new TranscoderLongByReference();
			TranscoderLongByReference decodeTimecode = new TranscoderLongByReference();
			
			boolean takeUntilTimecode = false;
			
			// Polls until the decoder needs data, a frame is output, the call fails, or no flag is
			// set, so at most one decoded frame is forwarded per call.
			do
			{
				decodeFlags.value = 0;
				decodeTimecode.value = -1;
				
				// The frame number is mapped onto the decoder's slot ring; for example, with 8
				// decoder frames, frame 10 uses slot 2.
				rc = nativeSession.videoDecoderDecode(nativeObj, decoderNextFrame % maxFrames, decodeFlags, decodeTimecode);
				doNativeLogging();
				
				TranscoderDecodedFrame decodedFrame = null;
				// flag 1: the decoder needs more data
				if((decodeFlags.value & 1L) == 1L)
				{
					sessionVideo.setPacketInProcess(false);
					takeUntilTimecode = true;
				}

				// flags 2 and 4: a frame was decoded successfully
				if((decodeFlags.value & 2L) == 2L &&
					(decodeFlags.value & 4L) == 4L)
				{
					if(decodeTimecode.value != -1)
					{
						Long decodeTimecodeL = new Long(decodeTimecode.value);
						
						// drop older pending frames that never came out of the decoder
						SortedMap<Long, TranscoderDecodedFrame> prevFrames = pendingFrames.headMap(decodeTimecodeL);
						// headMap is a live view, so clearing it removes every pending frame older
						// than the output one. For example, with 100, 133 and 166 pending and 133
						// output, 100 is dropped, 133 is forwarded and 166 stays.
						if(!prevFrames.isEmpty())
						{
							prevFrames.clear();
						}
						
						decodedFrame = pendingFrames.remove(decodeTimecodeL);
					}
					
					boolean isKeyFrame = false;
					if((decodeFlags.value & 8L) == 8L)
					{
						isKeyFrame = true;
					}
					
					synchronized(lock)
					{
						// Output whose timecode is not pending, such as frames cleared at a
						// decoder restart, is neither counted nor sent to the scaler.
						if(decodedFrame != null)
						{
							sessionVideo.incDecoderSentFrames();
							
							if(videoScalerWorker != null)
							{
								decodedFrame.decoderNextFrame = decoderNextFrame;
								videoScalerWorker.addDecodedFrame(decodedFrame);
							}
						}

						// Ends the loop once a successful frame has been decoded, even when
						// nothing was forwarded.
						takeUntilTimecode = true;
					}
				}
			} while(!takeUntilTimecode && rc == 0 && decodeFlags.value != 0);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", -48 - 51)+e.toString());
			e.printStackTrace();
		}
		
	}

}
