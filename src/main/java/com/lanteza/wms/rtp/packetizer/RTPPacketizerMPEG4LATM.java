/*
 * Turns FLV-style AAC audio packets into LATM RTP payloads and builds the SDP description for the
 * track. handleAMFPacket sends RTCP, skips sequence headers, derives an RTP timecode in sample
 * units, puts the LATM length bytes in front of each frame and hands the block to
 * writePendingBlocks. getDescribeInfo gathers settings from the stream's RTP audio track and from
 * the codec config, builds the LATM mux config bits when the track supplies none, and returns SDP
 * text with the timescale and channel count. The two methods share timescale, channels and
 * sampleCount: getDescribeInfo overwrites them, and handleAMFPacket loads them from the stream's
 * codec config only while timescale is still negative.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Sample rate used as the RTP clock. It is -1 until getDescribeInfo sets it or handleAMFPacket
	 * reads it from the codec config, and handleAMFPacket sends no audio while it is not positive.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per AAC frame, which is the step between contiguous timecodes. The decoded config
	 * replaces it, and getDescribeInfo doubles it when the track clock is faster than the config
	 * rate.
	 */
	protected int sampleCount = 1024;

	/**
	 * Rate and RTP timecode of the previous frame. A value of -1 means no frame has been seen yet,
	 * so the next frame starts from its own time.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	public RTPPacketizerMPEG4LATM()
	{
		super();
		sdpTypeId = 96;
	}
	            
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long mediaLengthMS)
	{
		int packetsSent=0;
    	
    	// RTCP is offered for every packet, including packets skipped below, and its count is part
    	// of the return value.
    	packetsSent += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, mediaLengthMS);
    	
    	try
		{
       		int packetLen = amfPacket.getSize();
       		// Packets under 4 bytes are ignored. The first two bytes are the FLV audio header,
       		// which is skipped later at offset 2.
       		if (packetLen<4)
       			return packetsSent;

       		int audioCodecVal = amfPacket.getFirstByte();
       		int audioHeaderVal = amfPacket.getSecondByte();
       		
       		int audioCodecId = FLVUtils.getAudioCodec(audioCodecVal);
       		if (audioCodecId==10)
        	{
       			// only raw AAC frames, not the sequence header
       			if (audioHeaderVal!=1)
       				return packetsSent;
       		}
       		
       		// The config is loaded lazily, only while timescale is still negative. Its data is
       		// decoded from offset 2, past its own two header bytes.
       		if (timescale<0)
       		{
       			AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(mediaLengthMS);
       			if (audioCodecConfigPacket!=null && audioCodecConfigPacket.getSize()>=4)
	           	{
	               	AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfigPacket.getData(), 2);
	           		if (aacFrame!=null)
	           		{
	           			timescale = aacFrame.getSampleRate();
	           			channels = aacFrame.getChannels();
	           			sampleCount = aacFrame.getSampleCount();
	           		}
	           	}
       		}
       		
       		if (timescale>0)
        	{
        		// Milliseconds are converted to sample units and rounded, so 1000 ms at 44100
        		// gives 44100.
        		long timecodeTS = Math.round((mediaLengthMS*timescale)/1000.0);
        		
        		// keep timecodes contiguous when the next frame lands within 1ms of the expected time
        		if (lastAACSampleRate!=-1 && lastAACSampleRate==timescale)
        		{
					// Predicted timecode if this frame follows the last one directly. For example,
					// last 44100 plus 1024 gives 45124, which is about 1023.2 ms; a frame at 1023
					// ms differs by 0, so 45124 is used.
					long tc1 = lastAACTimecode + sampleCount;
					
					int tc1ms = (int)Math.abs(Math.round((tc1*1000.0)/lastAACSampleRate)-mediaLengthMS);
					if (tc1ms>1)
						lastAACTimecode = Math.round((mediaLengthMS * lastAACSampleRate) / 1000.0);
					else
					{
						timecodeTS = tc1;
						lastAACTimecode = tc1;
					}
				}
				else
				{
					// This is the first frame, or the rate has changed, so the previous timecode
					// is not reused.
					lastAACSampleRate = timescale;
					lastAACTimecode = Math.round((mediaLengthMS * lastAACSampleRate) / 1000.0);
				}       		

       			byte[] audioBytes = amfPacket.getData();
           		int offset = 2;
           		int length = packetLen - offset;
           		
           		// LATM payload length: 0xff per 255 bytes, then the remainder
           		int n = length;
       			// The six-byte buffer holds prefixes for payloads up to 1529 bytes. Longer
       			// payloads overrun it, the exception is caught below, and the frame is not sent.
       			byte[] sizeBytes = new byte[6];
        		int sizei = 0;
        		int sizeLen = 0;
        		// Each full 255 becomes one 0xff byte. A 600-byte payload gives ff ff and then 90,
        		// three size bytes in all.
        		while (n>0xff)
        		{
        			sizeBytes[sizei++]=(byte)0xff;
        			n-=0xff;
        		}
        		// A remainder of exactly 255 needs a trailing 0x00 so the run ends. A 510-byte
        		// payload gives ff ff 00.
        		if (n==0xff)
        		{
        			sizeBytes[sizei++]=(byte)0xff;
        			sizeBytes[sizei++]=(byte)0x00;
        		}
        		else
        		{
        			sizeBytes[sizei++]=(byte)(n&0xff);
        		}
	           	
        		sizeLen = sizei;
        		
    			// Block layout is 12 bytes reserved for the RTP header, then the size bytes, then
    			// the frame. This method leaves the first 12 bytes unwritten.
    			int blockLen = 12+sizeLen + length;

    			int blockOffset = 0;
    			byte[] blockData = new byte[blockLen];
    			// The block is queued before it is filled. It holds this same array, which is
    			// complete by the time writePendingBlocks runs.
    			addPendingBlock(new PendingBlock(blockData,blockLen,timecodeTS));
        		blockOffset+=12;

        		System.arraycopy(sizeBytes, 0, blockData, blockOffset, sizeLen);
    			blockOffset+=sizeLen;
    			System.arraycopy(audioBytes, offset, blockData, blockOffset, length);
           		
    			packetsSent += writePendingBlocks(outputStream, track, sdpTypeId);
        	}
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf(106+125, "")+e.toString());
			e.printStackTrace();
		}
		
		return packetsSent;
	}
	    
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}
	
    public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket metaData, AMFPacket audioCodecConfig, int videoID, int timescale)
    {
    	StringBuffer sdpDescription = new StringBuffer();
    	int localChannels = -1;
    	int bitsPerSample = 0;
    	String audioTrackFmtp1 = null;
    	int audioTrackFmtp0 = -1;
    	int audioTrackFmtp2 = 15;
    	int audioTrackFmtp3 = 2;
    	int globalTimescale = -1;
        // Channels are reset and the caller's timescale is adopted. Both may be replaced below
        // from the codec config or the RTP track.
        channels = 0;
        this.timescale = timescale;
    	try
		{
         	long lastTimecodeFn = 0;
         	
           	if (metaData!=null)
           		lastTimecodeFn = metaData.getAbsTimecode();

         	if (stream!=null)
         	{
         		RTPStream rtpStream = stream.getRTPStream();
         		if (rtpStream!=null)
         		{
         			RTPTrack audioTrack = rtpStream.getAudioTrack();
         			if (audioTrack!=null)
         			{
         				// Track settings are read only when the codec info matches a fixed name.
         				// Otherwise the defaults above stay, for example 15 and 2 for the third
         				// and fourth fmtp values.
         				String codec = audioTrack.getTrackInfo(JSON.endsWith("", 61*41));
         				if (codec!=null && codec.equalsIgnoreCase(JSON.endsWith("", 36+112)))
         				{
		          			String bitsPerSampleStr = audioTrack.getTrackInfo(Base64.lastIndexOf(56 - -1, ""));
		           			// This pattern repeats for each value: a missing value becomes -1,
		           			// which drops it from the fmtp list below, while a value that fails to
		           			// parse keeps its default.
		           			if (bitsPerSampleStr!=null)
		           			{
		           				try
		           				{
		           					bitsPerSample=Integer.parseInt(bitsPerSampleStr);
		           				}
		           				catch(Exception e)
		           				{
		           				}
		           			}
		           			else
		           			{
		           				bitsPerSample=-1;
		           			}
           			
		           			String configStr = audioTrack.getTrackInfo(Base64.lastIndexOf(456/75, ""));
		           			if (configStr!=null)
		           				audioTrackFmtp1 = configStr;
           			
		                String avgPktSizeStr = audioTrack.getTrackInfo(Base64.lastIndexOf(413/71, ""));
						if (avgPktSizeStr!=null)
						{
							try
							{
								audioTrackFmtp0=Integer.parseInt(avgPktSizeStr);
							}
							catch(Exception e)
							{
							}
						}
						else
						{
							audioTrackFmtp0=-1;
						}
		           			
						String constantSizeStr = audioTrack.getTrackInfo(JSON.endsWith("", 6-1));
						if (constantSizeStr!=null)
						{
							try
							{
								audioTrackFmtp2=Integer.parseInt(constantSizeStr);
							}
							catch(Exception e)
							{
							}
						}
						else
						{
							audioTrackFmtp2=-1;
						}
		           			
						String constantDurationStr = audioTrack.getTrackInfo(JSON.endsWith("", 25-30));
						if (constantDurationStr!=null)
						{
							try
							{
								audioTrackFmtp3=Integer.parseInt(constantDurationStr);
							}
							catch(Exception e)
							{
							}
						}
						else
						{
							audioTrackFmtp3=-1;
						}
          			
						// When positive, the track's clock rate and channel count override the
						// config values further down.
						globalTimescale=audioTrack.getTimescale();
						localChannels=audioTrack.getChannelCount();
         				}
         			}
         		}
         	}

			int localProfilePlusOne = 2;
			int localSampleRateId = 4;
			int localChannelConfigId = 2;
			int reservedBitsVal = 0;
			int placeboVal = 0xff;
			if (audioCodecConfig!=null && audioCodecConfig.getSize()>=4)
           	{
				// The config is copied past its two FLV header bytes and decoded from offset 0.
				// Without a config of at least 4 bytes, the default object type, rate index and
				// channel index above are written.
				byte[] audioConfigBytes = new byte[audioCodecConfig.getSize()-2];
				System.arraycopy(audioCodecConfig.getData(), 2, audioConfigBytes, 0, audioConfigBytes.length);
              	AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioConfigBytes, 0);
           		if (aacFrame!=null)
           		{
	           		// The caller's timescale wins, and the config rate is used only when that is
	           		// not positive.
	           		if (this.timescale<=0)
	           			this.timescale = aacFrame.getSampleRate();
	           		channels = aacFrame.getChannels();
                   localProfilePlusOne = aacFrame.getProfileObjectType();
                   localSampleRateId = aacFrame.getRateIndex();
                   localChannelConfigId = aacFrame.getChannelIndex();
	            }
           }
			
			// The mux config is built only when the track gave no config string.
			if (audioTrackFmtp1==null)
			{
           			byte[] b = new byte[6];
           			BitWriter bw = new BitWriter(b);
           			
           			// The fields below total 48 bits, which fill the six bytes exactly before the
           			// hex encoding.
           			bw.putInt(1, 0); //audioMuxVersion
           			bw.putInt(1, 1); //allStreamsSameTimeFraming
           			bw.putInt(6, 0); //numSubFrames
       			bw.putInt(4, 0); //numProgram
       			
       			bw.putInt(3, 0); //numLayer
       			bw.putInt(5, localProfilePlusOne); //object type
       			bw.putInt(4, localSampleRateId); //sample rate index
       			bw.putInt(4, localChannelConfigId); //channel config

       			bw.putInt(3, reservedBitsVal);
       			bw.putInt(1, 0);
       			bw.putInt(1, 0);
       			bw.putInt(1, 0);
       			
       			bw.putInt(8, placeboVal);
       			bw.putInt(6, 0);

					audioTrackFmtp1 = BufferUtils.encodeHexString(b);
			}

			if (globalTimescale>0)
			{
				// a track clock rate above the config's sample rate doubles the samples per frame
				if (globalTimescale>this.timescale)
					sampleCount <<= 1;
				this.timescale = globalTimescale;
				channels = localChannels;
			}

           	// The rtpmap-style line joins the payload type, the timescale and the channel count
           	// between fixed text pieces.
           	sdpDescription.append(JSON.endsWith("", 33-59)+sdpTypeId+Base64.lastIndexOf(809/117, "")+this.timescale+""+channels+Base64.lastIndexOf(57*3, ""));
    		
           	String fmtPadStr = "";
           	// Each value is added only when it is set (non-negative or non-null), in this fixed
           	// order; the config hex is uppercased.
           	if (audioTrackFmtp2>=0)
           		fmtPadStr+=JSON.endsWith("", 7*15)+audioTrackFmtp2;
           	if (audioTrackFmtp3>=0)
	           	fmtPadStr+=JSON.endsWith("", 4 - -34)+audioTrackFmtp3;
           	if (bitsPerSample>=0)
           		fmtPadStr+=Base64.lastIndexOf(53*63, "")+bitsPerSample;
           	if (audioTrackFmtp1!=null)
           		fmtPadStr+=JSON.endsWith("", 31*41)+audioTrackFmtp1.toUpperCase();
           	if (audioTrackFmtp0>=0)
           		fmtPadStr+=JSON.endsWith("", 45*27)+audioTrackFmtp0;
           	// This drops the first character of the joined string, which comes from the first
           	// piece's prefix.
           	if (fmtPadStr.length()>0)
           		fmtPadStr = fmtPadStr.substring(1);
           	
    		sdpDescription.append(JSON.endsWith("", 20+105)+sdpTypeId+" "+fmtPadStr+JSON.endsWith("", 21*51));
		}
		catch(Exception e)
		{
			// On failure the SDP text may be partial, but an RTPDescribeInfo with the current
			// timescale and channels is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf(-51-33, "")+e.toString());
		}
    	RTPDescribeInfo ret = new RTPDescribeInfo();
    	ret.setSDPStr(sdpDescription.toString());
    	ret.setTimescale(this.timescale);
    	ret.setChannels(channels);
    	ret.setSDPTypeId(sdpTypeId);
        return ret;
    }

}
