/*
 * Decodes incoming audio packets for a live transcoding session and feeds the decoded frames to
 * the session's audio encoder workers. handlePacket queues each packet on the shared session audio
 * object and wakes the worker. run then pops packets one at a time under the shared lock and calls
 * decodePacket outside it. The first usable packet fills in the session codec info, creates the
 * native decoder and sets up the encoders; the first decoded frame then gives the sample rate and
 * channel count used to initialize encoders and allocate decoder buffers. Later frames are decoded
 * into a slot chosen by frame index and handed to every encoder that is not pass-through, while
 * pass-through encoders get the raw packet.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * A worker that runs through run and shares all queue and frame-counter state with the session
 * audio object, always synchronizing on that object's lock.
 */
public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	/**
	 * Used only to call setLogStop once the native decoder has been created and initialized.
	 */
	private TranscoderStreamSourceAudio streamSource = null;
    private TranscoderWorkerAudioEncoder audioEncoder = null;
    /**
     * Holds the packet queue, decoder frame counters, codec info and the lock shared with the
     * other audio workers.
     */
    private TranscoderSessionAudio sessionAudio = null;
    /**
     * One-shot setup flags, cleared in decodePacket once the decoder has been created and the
     * encoders set up; until both are false no frame is decoded.
     */
    private boolean decoderPending = true;
	private boolean encoderPending = true;
	/**
	 * Set to false only by createDecoder when MP3 layer 3 has an unsupported sample rate; after
	 * that decodePacket returns before decoding any frame.
	 */
	private boolean decoderEnabled = true;
    
    /**
     * Filled from the first parsed MP3 header and read by createDecoder. If createDecoder runs for
     * MP3 before any header was parsed, the -1 rate fails isSupportedSampleRate and decoding is
     * disabled.
     */
    private int mp3Layer = 3;
    private int mp3SampleRate = -1;
	/**
	 * Counts packets rejected by isValidPacket; it drives the every-250th-packet warning.
	 */
	private long skippedFrameCount = 0;
	
	/**
	 * Must run before the worker is used. It takes the lock from the session audio so that this
	 * worker and that object synchronize on the same monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSource)
	{
		super.init(liveStreamTranscoder);
        this.sessionAudio = this.transcodingSession.getSessionAudio();
        this.lock = this.sessionAudio.getLock();
		this.streamSource = streamSource;
	}

    /**
     * Called once, after the first frame is decoded, with the channels and sample rate the decoder
     * reported. The first native call creates one buffer per decoder frame slot; the second sizes
     * them by codec. A failed create stops before allocation. Errors are logged, never thrown.
     */
    private final void allocateDecoderBuffers(int codecId, int channels, int sampleRate)
    {
        try
        {
            long nativeStatus = 0;
            nativeStatus = this.nativeSession.audioDecoderBuffersCreate(this.nativeObj, this.sessionAudio.getDecoderTotalFrames());
            this.doNativeLogging();
            if (nativeStatus != 0)
            {
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 51 * 25) + nativeStatus);
                return;
            }
            
            // AC3, MP3, G.711 and Speex get 2048; AAC and any other codec get 1024.
            long maxFrameSize = 1024;
            
            switch (codecId)
            {
	            case 1: // AC3
	                maxFrameSize = 2048;
	                break;
	            case 2: // MP3
	            	maxFrameSize = 2048;
	                break;
	            case 7: // G.711
	            case 8:
	            	maxFrameSize = 2048;
	                break;
	            case 10: // AAC
	            	maxFrameSize = 1024;
	                break;
	            case 11: // Speex
	            	maxFrameSize = 2048;
	                break;
	            default:
	            	maxFrameSize = 1024;
	            	break;
            }
            nativeStatus = this.nativeSession.audioDecoderBuffersAllocate(this.nativeObj, maxFrameSize, channels, sampleRate);
            this.doNativeLogging();
            if (nativeStatus != 0)
            {
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(12 - 19, "") + nativeStatus);
            }            
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.endsWith("", -47 - 48) + e.toString());
        }
    }

    /**
     * Only 32000, 44100 and 48000 pass; for example 22050 or the unset value -1 returns false.
     */
    final boolean isSupportedSampleRate(int sampleRate)
    {
        boolean isSupported = false;
        switch (sampleRate)
        {
            case 32000:
            case 44100:
            case 48000:
                isSupported = true;
                break;
            default:
                isSupported = false;
        }
        return isSupported;
    }

    /**
     * Picks the decoder implementation configured for the codec, creates the native decoder, then
     * initializes it. Each step returns early on a nonzero status, so the info log and setLogStop
     * happen only after both steps succeed.
     */
    private final void createDecoder(int codecId)
    {
        try
        {
            long nativeStatus = 0;
        
            int decoderImplementation = liveStreamTranscoder.getDecoderAudioImplementation(codecId);
            
            // MP3: the decoder implementation follows the MPEG audio layer
            if (codecId == 2)
            {
            	decoderImplementation = mp3Layer;
            	
            	// Example: an MP3 layer 3 stream at 22050 Hz is logged, decoderEnabled becomes
            	// false, and no native decoder is created.
            	if(mp3Layer == 3 && !isSupportedSampleRate(mp3SampleRate))
            	{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(661 / 206, "")+liveStreamTranscoder.getContextStr()+Base64.lastIndexOf(-27 - 51, "")+mp3SampleRate+Base64.lastIndexOf(88 - 45, ""));
        			this.decoderEnabled = false;
        			return;
            	}
            }
            
        	nativeStatus = this.nativeSession.audioDecoderCreate(this.nativeObj, codecId, decoderImplementation);
            this.doNativeLogging();
            if (nativeStatus != 0)
            {
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(27 * 13, "") + nativeStatus);
                return;
            }
            
            nativeStatus = this.nativeSession.audioDecoderInitialize(this.nativeObj);
            this.doNativeLogging();
            if (nativeStatus != 0)
            {
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.lastIndexOf(21 - 57, "") + nativeStatus);
                return;
            }
            
            MediaCodecInfoAudio codecInfo = this.sessionAudio.getCodecInfo();
            StringBuffer infoStr = new StringBuffer();
            // Codec details are logged only when the session already has codec info. AAC and MP3
            // object types are printed through the profile string helper, others as numbers.
            if(codecInfo != null)
            {
            	infoStr.append(Base64.lastIndexOf(16 + 62, "") + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + JSON.endsWith("", 370 / 121));
            	infoStr.append(Base64.lastIndexOf(614 / 149, "") + ((codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2) ? AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()) : codecInfo.getAudioObjectType()+"") + Base64.lastIndexOf(57 * 21, ""));
            	infoStr.append(Base64.lastIndexOf(7 * 5, "") + codecInfo.getAudioSampleFrequency() + JSON.endsWith("", 25 * 33));
            	infoStr.append(Base64.lastIndexOf(93 - 23, "") + codecInfo.getAudioChannels());
            }
            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+ infoStr.toString()+"",null,JSON.endsWith("", 11 * 43),"",200,this.liveStreamTranscoder.getStreamName());
            this.streamSource.setLogStop(true);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.endsWith("", 595 / 112) + e.toString());
        }
    }

	/**
	 * Reports waiting work only while the worker is active; the decision itself belongs to the
	 * session audio.
	 */
	@Override
	protected boolean isWorkWaiting()    
	{
        synchronized(this.lock)
        {
        	if(this.active)
        		return this.sessionAudio.isDecoderWorkWaiting();
            return false;
        }
	}
    
    /**
     * Queuing and the run check happen under one lock, so a packet cannot be queued between the
     * worker's empty-queue check and its stop.
     */
    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
        synchronized(this.lock)
        {
        	this.sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
        	this.runIfNeeded();
        }
    }

    /**
     * Forwards the encoder's progress to the session audio, then calls runIfNeeded in case this
     * made a decoder frame available.
     */
    public void markEncoderFrameDone(long decoderEncoderNextFrame)
    {
        synchronized(this.lock)
        {
            this.sessionAudio.markEncoderFrameDone(decoderEncoderNextFrame);
            this.runIfNeeded();
        }
    }
    
    /**
     * Advances the session's current decoder frame and rechecks whether the worker should run,
     * both under the lock.
     */
    public void incDecoderCurrentFrame()
    {
        synchronized(this.lock)
        {
    		this.sessionAudio.incDecoderCurrentFrame();
            this.runIfNeeded();
        }
    }
    
	/**
	 * Each loop decides under the lock whether to continue and pops one packet, then decodes
	 * outside the lock so packet producers and encoder callbacks are not blocked during native
	 * decoding.
	 */
	public void run()
	{
		int cycleCount = 0;
		long lastTimecode = -1;
		while(true)
		{
			try
			{
                long decoderNextFrame = -1;
                AMFPacket packet = null;
                boolean doDecode = true;
                
	            synchronized(this.lock)
	            {
	            	boolean stopTranscoder = false;
	            	// cycleCount counts only packets that will be decoded. With maxCycleCount 10,
	            	// eleven decodable packets are popped before the check stops this run.
	            	if(!this.active || cycleCount > this.maxCycleCount)
	            	{
	            		stopTranscoder = true;
	            	}
	            	else
	            	{
		                decoderNextFrame = this.sessionAudio.getDecoderNextFrame();
		                
		                // A negative next frame from the session stops the run; the worker then
		                // waits for runIfNeeded to start it again.
		                if(decoderNextFrame < 0)
		                {
		                	stopTranscoder = true;
		                }
		                else
		                {
		            		TranscoderAMFPacketHolder holder = this.sessionAudio.popPacket();
		            		if(holder != null)
		            		{
		            			packet = holder.packet;
		            			// with a decoder filter of 255 only codec config packets are decoded
		            			if(packet != null && !FLVUtils.isAudioCodecConfig(packet) && this.sessionAudio.getDecoderFilter() == 255)
		            				doDecode = false;
		            			if(doDecode)
		            				cycleCount++;
		            		}
		            		else
		                	{
			                	stopTranscoder = true;		            			
		                	}
	                    }
	            	}
	            	
	            	// isRunning is cleared before runIfNeeded is called, while the lock is still
	            	// held, so runIfNeeded sees the worker as stopped.
	            	if(stopTranscoder)
	            	{
	                    this.isRunning = false;
	                    this.runIfNeeded();
	                    return;
	            	}
	            }
	            
				if(doDecode)
				{
					// packet can be null here when a holder carried no packet; decodePacket
					// ignores null packets.
					this.decodePacket(packet, decoderNextFrame);
				}
			}
			catch(Exception e)
			{
	        	// An exception ends only the current packet; the loop continues with the next one.
	        	WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.endsWith("", 923 / 240)+e.toString());
			}
		}
	}
	
	/**
	 * Only Speex packets are checked; every other codec is treated as valid.
	 */
	private final boolean isValidPacket(int audioCodec, byte[] buffer, int offset, int size, long timecode)
	{
		boolean isValidPacket = true;
		 switch (audioCodec)
	    {
	        case 11: // Speex
	        	isValidPacket = SpeexUtils.validatePacket(buffer, offset, size);
	        	break;
	        default:
	    }		
		 return isValidPacket;
	}
	
	/**
	 * Steps run in a fixed order: pass-through delivery, codec info detection, one-time decoder
	 * and encoder setup, first-frame decode, and then the frame decode into slot decoderInputFrame
	 * modulo decoderTotalFrames, followed by queuing that frame for the encoders.
	 */
	private final void decodePacket(AMFPacket packet, long decoderInputFrame)
	{
	    try
	    {
		    long nativeStatus = 0;
		    long decoderTotalFrames = this.sessionAudio.getDecoderTotalFrames();
		    
		    List<TranscoderWorkerAudioEncoder> transcoderAudioEncoderList = this.transcodingSession.getAudioEncoderWorkers();
		    
		    // packet type 8 is audio
		    if(packet != null && packet.getType() == 8)
		    {
		    	boolean doPassThroughAudio = true;
	        	// Pass-through encoders get the raw packet. If every encoder is pass-through, the
	        	// frame is marked sent and done at once, and doPassThroughAudio false skips all
	        	// decoding.
	        	if(this.sessionAudio.getPassThroughCount() > 0)
	        	{
			    	int realEncoderCount = 0;
			    	for(TranscoderWorkerAudioEncoder encoder : transcoderAudioEncoderList)
			    	{
			    		if(encoder.isPassThrough())
			    		{
			    			encoder.addPassThroughPacket(packet);
			    		}
			    		else
			    		{
			    			realEncoderCount++;
			    		}
			    	}
			    	
			    	if(realEncoderCount == 0)
			    	{
			            synchronized(this.lock)
			            {
			        		this.sessionAudio.incDecoderSentFrames();
    						this.sessionAudio.markEncoderAllFramesDone();
			        		doPassThroughAudio = false;
			            }  		
			    	}
	        	}
	        	
        		boolean codecInfoPopulated = false;
	        	boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
		        byte[] buf = packet.getData(); 
		
				int bufferLength = packet.getSize();
				// Packets of two bytes or fewer are ignored, for example a tag byte plus only the
				// AAC packet type byte.
				if (bufferLength > 2)
				{
				    
					long absTimecode = packet.getAbsTimecode();
					int audioCodec = FLVUtils.getAudioCodec(buf[0]);
						 
					int dataOffset = 1;
					
					// AAC packets carry an extra packet type byte
					if (audioCodec == 10)
					{
						dataOffset = 2;
					}
				
					// Only AAC config packets are parsed. For other codecs a config packet still
					// sets codecInfoPopulated while leaving the session codec info unchanged.
					if(isCodecConfig)
					{
						long sampleRate = 0;
						if (audioCodec == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(buf, dataOffset);
							if(aacFrame != null)
							{
								// Example: a 7 byte AAC config packet yields a 5 byte codec config
								// after the two header bytes.
								byte[] codecConfig = new byte[packet.getSize() - dataOffset];
								System.arraycopy(buf, dataOffset, codecConfig, 0, codecConfig.length);
					
								MediaCodecInfoAudio sessionCodecInfo = new MediaCodecInfoAudio();
								sessionCodecInfo.setCodecId(10);
								sessionCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								sessionCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								sessionCodecInfo.setAudioChannels(aacFrame.getChannels());
								sessionCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								sessionCodecInfo.setCodecConfig(codecConfig);
								
								this.sessionAudio.setCodecInfo(sessionCodecInfo);
								this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(sessionCodecInfo);
									
							}
						}
					
						codecInfoPopulated = true;
					}
					else if(this.decoderPending || this.encoderPending)
					{
					
						switch (audioCodec)
				        {
					        // G.711 and Speex carry no header to parse, so fixed values are
					        // stored: mono at 16000 Hz, with 1024 samples per frame for G.711 and
					        // 320 for Speex.
					        case 7: // G.711
					        case 8:
					        {
								MediaCodecInfoAudio inputCodecInfo = new MediaCodecInfoAudio();
								inputCodecInfo.setCodecId(audioCodec);
								inputCodecInfo.setAudioObjectType(0);
								inputCodecInfo.setAudioSamplesPerFrame(1024);
								inputCodecInfo.setAudioChannels(1);
								inputCodecInfo.setAudioSampleFrequency(16000);
								// update codecInfo values
								this.sessionAudio.setCodecInfo(inputCodecInfo);
								codecInfoPopulated = true;
								this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(inputCodecInfo);
						        break;
					        }
					        case 11: // Speex
					        	MediaCodecInfoAudio inputCodecInfo = new MediaCodecInfoAudio();
								inputCodecInfo.setCodecId(audioCodec);
								inputCodecInfo.setAudioObjectType(1);
								inputCodecInfo.setAudioSamplesPerFrame(320);
								inputCodecInfo.setAudioChannels(1);
								inputCodecInfo.setAudioSampleFrequency(16000);
								// update codecInfo values
								this.sessionAudio.setCodecInfo(inputCodecInfo);
								codecInfoPopulated = true;
								this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(inputCodecInfo);
						        break;
					        case 1: // AC3
							{
					        	// AC3 needs at least the tag byte plus 8 bytes, and the frame is
					        	// parsed from offset 1. A parse failure leaves codecInfoPopulated
					        	// false, so the next packet is tried.
					        	if(packet.getSize() < 9)
					        		break;
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize()-1);
								if(ac3Frame == null)
									break;
								
								MediaCodecInfoAudio sessionCodecInfo = new MediaCodecInfoAudio();
								sessionCodecInfo.setCodecId(1);
								sessionCodecInfo.setAudioObjectType(0);
								sessionCodecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								sessionCodecInfo.setAudioChannels(ac3Frame.getChannels());
								sessionCodecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
								sessionCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
								
								this.sessionAudio.setCodecInfo(sessionCodecInfo);
								this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(sessionCodecInfo);
								codecInfoPopulated = true;
							}
							break;
					        case 2: // MP3
					        {
					        	// The 4 byte MP3 header follows the tag byte, so at least 5 bytes
					        	// are needed. A zero sync result skips setup for this packet.
					        	if(packet.getSize() < 5)
					        		break;
					        	
					        	byte[] mp3Header = new byte[4];
					        	MP3HeaderData h_data = new MP3HeaderData();

					        	System.arraycopy(packet.getData(), 1, mp3Header, 0, mp3Header.length);
								int h = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, h_data);
								if(h == 0)
									break;
								MP3BufferedDecoder.decodeHeader(h, 0, h_data);
								// only mode 3 (single channel) is mono
								int channels = 2;
								switch(h_data.h_mode)
								{
									case 0:	channels = 2; break;
									case 1:	channels = 2; break;
									case 2:	channels = 2; break;
									case 3:	channels = 1; break;
								}
								MediaCodecInfoAudio sessionCodecInfo = new MediaCodecInfoAudio();
								sessionCodecInfo.setCodecId(audioCodec);
								sessionCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(h_data.h_layer));
								sessionCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(h_data));
								sessionCodecInfo.setAudioChannels(channels);
								sessionCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(h_data));

								// Stored for createDecoder, which uses the layer as the decoder
								// implementation and checks the rate.
								this.mp3Layer = h_data.h_layer;
								this.mp3SampleRate = MP3BufferedDecoder.frequency(h_data);
								
								this.sessionAudio.setCodecInfo(sessionCodecInfo);
								this.liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(sessionCodecInfo);
								codecInfoPopulated = true;
					        }
							break;	
							default:
				        }
					}
					
					if(doPassThroughAudio)
					{
						if (codecInfoPopulated)
						{
							if(this.decoderPending)
							{
								// The decoder is created only when encoders exist, but
								// decoderPending is cleared either way. A session with no encoders
								// at this point never creates one on later packets.
								if(this.sessionAudio.getEncoderCount() > 0)
								{
				                    this.createDecoder(audioCodec);
				                    
									if(isCodecConfig)
									{
									    // A failed AAC config decode returns before decoderPending
									    // is cleared, so setup is retried on the next packet that
									    // populates codec info.
									    nativeStatus = this.nativeSession.audioDecoderDecodeCodecConfig(this.nativeObj, buf, dataOffset, bufferLength-dataOffset);
									    this.doNativeLogging();
									    if (nativeStatus != 0)
									    {
							    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 41 * 11) + nativeStatus);
									        return;
									    }
									}
								}
								this.decoderPending = false;
							}
							
							if(this.encoderPending)
							{
								// setupEncoder runs once for every encoder, including pass-through
								// ones.
								for(TranscoderWorkerAudioEncoder encoder : transcoderAudioEncoderList)
								{
									encoder.setupEncoder();
								}
								
								this.encoderPending = false;
							}
						}
		                
		                // Config packets are never decoded as frames, and nothing is decoded
		                // before setup completes, when decoding is disabled, or with no encoders.
		                if(isCodecConfig || this.decoderPending || this.encoderPending || !this.decoderEnabled || sessionAudio.getEncoderCount() == 0)
		                	return;
		                
					    long decoderStarted = this.nativeSession.audioDecoderIsFirstFrameDecoded(this.nativeObj);
		                this.doNativeLogging();
					    // A zero value means the decoder has not yet produced its first frame, so
					    // this packet is used to start it.
					    if (decoderStarted == 0)
					    {
					        if (audioCodec == 7 || audioCodec == 8)
					        {
					        	// G.711 has no in-band config: pass a 9 byte context of flag, sample rate and channels
							    byte[] pcmCtx = new byte[9];
                                int sampleRate = 8000;
                                int channels = 1;
                                String streamName = this.liveStreamTranscoder.getStreamName();
                                if(streamName != null)
                                {
        							IMediaStream stream = this.liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
        							if(stream != null)
        							{
        								RTPStream rtpStream = stream.getRTPStream();
        								if(rtpStream != null)
        								{
        									RTPTrack audioTrack = rtpStream.getAudioTrack();
        									if(audioTrack != null)
        									{
        										sampleRate = audioTrack.getTimescale();
        									}
        								}
        							}
                                }
                                
                                int idx = 0;
                                pcmCtx[idx] = 1;
                                idx++;
                                
                                BufferUtils.intToByteArray(sampleRate, pcmCtx, idx, 4);
                                idx += 4;

                                BufferUtils.intToByteArray(channels, pcmCtx, idx, 4);
                                
                                nativeStatus = this.nativeSession.audioDecoderDecodeFirstFrame(this.nativeObj, pcmCtx, 0, pcmCtx.length);
					        }
					        else
					        {
					        	nativeStatus = this.nativeSession.audioDecoderDecodeFirstFrame(this.nativeObj, buf, dataOffset, bufferLength-dataOffset);
					        }
						    this.doNativeLogging();
						    if (nativeStatus != 0)
						    {
				    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", -35 - -63) + nativeStatus);
						        return;
						    }

						    // If the decoder still reports no first frame, this packet is dropped
						    // and the next packet tries again.
						    decoderStarted = this.nativeSession.audioDecoderIsFirstFrameDecoded(this.nativeObj);
						    if(decoderStarted == 0)
							        return;
						    
                            TranscoderLongByReference sampleRateRef = new TranscoderLongByReference();
						    this.nativeSession.audioDecoderGetSampleRate(this.nativeObj, sampleRateRef);
						    this.doNativeLogging();
						    // Example: a decoder reporting 44100 Hz and 2 channels initializes
						    // every encoder with those values, and the buffers are then sized for
						    // them.
						    int sampleRate = (int)sampleRateRef.value;
		
	                        TranscoderLongByReference channelsRef = new TranscoderLongByReference();
						    this.nativeSession.audioDecoderGetChannels(this.nativeObj, channelsRef);
						    this.doNativeLogging();
						    int channels = (int)channelsRef.value;
						    
                            for(TranscoderWorkerAudioEncoder encoder : transcoderAudioEncoderList)
                            {
                            	encoder.initializeEncoder(channels, sampleRate);
                            }
                            
                            this.allocateDecoderBuffers(audioCodec, channels, sampleRate);
                            // The decoder-reported format is stored on the session after the
                            // buffers are allocated.
                            this.sessionAudio.setDecoderAudioInfo(channels, sampleRate);
						}
		
					    // The packet that started the decoder also falls through here and is
					    // decoded as a normal frame.
					    if (decoderStarted != 0)
					    {
					        nativeStatus = 0;
					        if(this.isValidPacket(audioCodec, buf, dataOffset, bufferLength-dataOffset, absTimecode))
					        {
								// The target slot wraps around the buffer ring; for example, frame
								// 17 with 8 slots goes to slot 1.
								nativeStatus = this.nativeSession.audioDecoderDecodeFrame(this.nativeObj, buf, dataOffset, bufferLength-dataOffset, absTimecode, decoderInputFrame % decoderTotalFrames);
					        }
					        else
					        {
					        	// Warns on the 1st, 251st, 501st and later skipped packets,
					        	// printing the count including this one.
					        	if(this.skippedFrameCount % 250 == 0)
					        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 37 * 51)+liveStreamTranscoder.getContextStr()+""+FLVUtils.audioCodecToString(audioCodec) + JSON.endsWith("", 119 + 106) + (this.skippedFrameCount + 1));									
					        	this.skippedFrameCount++;
					        }

					        this.doNativeLogging();
					        
					        // A skipped packet keeps status 0, so it is still counted as sent and
					        // queued for the encoders.
					        if (nativeStatus != 0)
			        		{
        						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.endsWith("", 1174 / 228) + nativeStatus);
					            return;
			        		}

			                // Each encoder that is not pass-through gets a frame referring to
			                // decoderInputFrame. The session is told how many encoders received
			                // it; when there are none, no counter is added.
			                synchronized(this.lock)
			                {
			            		this.sessionAudio.incDecoderSentFrames();
			            		int realEncoderCount = 0;
			            		
						    	for(TranscoderWorkerAudioEncoder encoder : transcoderAudioEncoderList)
						    	{
						    		if(encoder.isPassThrough())
						    		{
						    		}
						    		else
						    		{
							            TranscoderDecodedFrame encoderFrame = new TranscoderDecodedFrame();
							            encoderFrame.decoderNextFrame = decoderInputFrame;
							            encoder.addEncoderFrame(encoderFrame);
							            realEncoderCount++;
						    		}
						    	}
						    	
						    	if(realEncoderCount > 0)
						    		this.sessionAudio.addEncoderFrameCounter(decoderInputFrame, realEncoderCount);
			                }
					    }

						
					}
				}
		    }
		}
		catch(Exception e)
		{
			// Errors are logged with a stack trace and swallowed, so run continues with the next
			// packet.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 44 - 14)+e.toString());
			e.printStackTrace();
		}	
	}
}
