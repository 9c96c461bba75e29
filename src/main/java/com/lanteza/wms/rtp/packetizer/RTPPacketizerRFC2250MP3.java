/*
 * Packetizes MP3 audio with FLV codec id 2 as RTP payloads with a 4-byte fragment header in the
 * RFC 2250 layout, and builds the SDP description for the track. handleAMFPacket sends RTCP, then
 * splits the data after the first byte into fragments of at most 1356 bytes. It stamps each
 * fragment with its byte offset in the frame and writes them through writePendingBlocks.
 * getDescribeInfo decodes an MP3 frame header from the packet passed as metaData to find the
 * sample rate and channel count, and stores them in timescale and channels.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * This leaves 1360 bytes per payload; after the 4-byte MPEG audio header, that is 1356 bytes
	 * of MP3 data per fragment.
	 */
	protected int maxPacketSize = 1388 - 28;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;
	public RTPPacketizerRFC2250MP3()
	{
		super();
		// 14 is the static RTP payload type for MPEG audio.
		sdpTypeId = 14;
	}
	            
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long mediaLengthMS)
	{
		int packetsSent=0;
    	
    	// RTCP is offered for every packet, and its count is returned even when no audio is sent.
    	packetsSent += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, mediaLengthMS);
    	
    	try
		{
       		int packetLen = amfPacket.getSize();
       		if (packetLen<2)
       			return packetsSent;

       		int audioCodecVal = amfPacket.getFirstByte();
       	
       		int audioCodecId = FLVUtils.getAudioCodec(audioCodecVal);
       		if (audioCodecId==2)
        	{
       			byte[] audioBytes = amfPacket.getData();
       			// One FLV audio header byte is skipped.
       			int length = packetLen - 1;
        		
        		// The timecode is in track units and truncated, and every fragment of a frame
        		// shares it.
        		long timecodeTS = (mediaLengthMS * track.getTimescale()) / 1000;
       			
       			int tcp = 0;
        		// The do-while emits at least one block even for an empty payload. A 3000-byte
        		// payload gives fragments of 1356, 1356 and 288 bytes.
        		do
        		{
        			int fragLen = maxPacketSize-4;
        			if (fragLen>(length-tcp))
        			{
        				fragLen=length-tcp;
        			}
        			// The block holds 16 header bytes plus the fragment. This loop writes only the
        			// offset field of the header, and the other header bytes are left unwritten
        			// here.
        			int blockLen = 16+fragLen;
        			
        			byte[] blockData = new byte[blockLen];
        			
        			addPendingBlock(new PendingBlock(blockData,blockLen,timecodeTS));
        			
   				    // The fragment's byte offset within the frame goes into the last two bytes of
   				    // the RFC 2250 header. A 3000-byte frame gives offsets 0, 1356 and 2712.
   				    BufferUtils.intToByteArray(tcp, blockData, RTPHEADERSIZE+2, 2);
   				    
   				    System.arraycopy(audioBytes, tcp+1, blockData, 16, fragLen);
   			    	tcp+=fragLen;
        		}
        		while (tcp<length);
        		packetsSent += writePendingBlocks(outputStream, track, (int)sdpTypeId);
        	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf(18 - -62, "")+e.toString());
			e.printStackTrace();
		}
		
		return packetsSent;
	}
	    
	/**
	 * Nothing is held back here, because handleAMFPacket writes each frame's fragments before it
	 * returns.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

    public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket metaData, AMFPacket audioCodecConfig, int videoID, int timeScale)
    {
    	StringBuffer sdpDescription = new StringBuffer();
        channels = 0;
        // The caller's timescale wins, and the header frequency is used only when that is not
        // positive.
        timescale = timeScale;
    	try
		{
         	
         	if (metaData!=null)
         	{
             	byte[] audioBytes = metaData.getData();

               	int mp3len = metaData.getSize()-1;
               	byte[] mp3fr = new byte[4];
             	// The four bytes after the first byte are taken as the frame header. A packet
             	// shorter than 5 bytes throws, the exception is logged, and the SDP text stays
             	// empty.
             	System.arraycopy(audioBytes, 1, mp3fr, 0, mp3fr.length);
             		
             	MP3HeaderData header = new MP3HeaderData();
             	int ret = MP3BufferedDecoder.syncHeader((byte)0, mp3fr,header);
             	// A zero result means no header was found, so timescale keeps the caller's value
             	// and channels stays 0.
             	if (ret!=0)
             	{
         		    MP3BufferedDecoder.decodeHeader(ret, 0, header);
         		        
   	                if (timescale<=0)
   	                	timescale = MP3BufferedDecoder.frequency(header);	
   	               	channels = 0;
   	                // Modes 0 to 2 map to two channels and mode 3 to one; any other value leaves
   	                // channels at 0.
   	                switch ( header.h_mode )
   	                {
   	                  case 0:
   	                    channels = 2;  // stereo
   	                    break;
   	                  case 1:
   	                    channels = 2;  // joint stereo
   	                    break;
   	                  case 2:
   	                    channels = 2;  // dual channel
   	                    break;
   	                  case 3:
   	                    channels = 1;  // single channel
   	                    break;
   	                }
             	}
         	}
           	
    		// The SDP line joins the payload type, the timescale and the channel count between
    		// fixed text pieces.
    		sdpDescription.append(JSON.endsWith("", 7-16)+sdpTypeId+Base64.lastIndexOf(-55-(-46), "")+timescale+""+channels+JSON.endsWith("", 24+42));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(JSON.endsWith("", 93+28)+e.toString());
		}
    	// An RTPDescribeInfo is returned even after a failure, carrying whatever timescale and
    	// channels were reached.
    	RTPDescribeInfo ret = new RTPDescribeInfo();
    	ret.setSDPStr(sdpDescription.toString());
    	ret.setTimescale(timescale);
    	ret.setChannels(channels);
    	ret.setSDPTypeId(sdpTypeId);
        return ret;
    }

}
