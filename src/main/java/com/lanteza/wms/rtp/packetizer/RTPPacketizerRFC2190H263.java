/*
 * Splits video packets whose FLV codec id is 9 into RTP payloads with a 2-byte header and builds
 * the SDP description for the track. handleAMFPacket sends RTCP, then cuts the data after the
 * first three bytes into fragments of at most 1436 bytes. It queues each fragment with the frame's
 * timecode and writes them all through writePendingBlocks. getDescribeInfo needs only the payload
 * type and the clock rate.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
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

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Payload size including the 2-byte fragment header is 1438, which leaves 1436 bytes of video
	 * per fragment.
	 */
	protected int maxPacketSize = 1440 - 2;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;
            
	public RTPPacketizerRFC2190H263()
	{
		super();
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long mediaLengthMS)
	{
		int packetsSent=0;
    	// RTCP is offered for every packet, and its count is returned even when no video is sent.
    	packetsSent += rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, mediaLengthMS);
    	
     	try
		{
       		int packetLen = amfPacket.getSize();
       		if (packetLen < 2)
       			return packetsSent;

       		int videoCodecVal = amfPacket.getFirstByte();
       		int videoHeaderVal = amfPacket.getSecondByte();
       		
       		int videoCodecId = FLVUtils.getVideoCodec(videoCodecVal);

       		// Only codec id 9 is packetized; other packets send RTCP alone.
       		if (videoCodecId==9)
       		{
       			byte[] videoBytes = amfPacket.getData();

           		// The first three bytes of the packet are skipped and not sent.
           		int offset = 3;
           		int length = packetLen-offset;
           		
           		// The timecode is in track units and truncated, so 1500 ms at 90000 gives 135000.
           		// Every fragment of the frame carries the same value.
           		long timecodeTS = (mediaLengthMS * track.getTimescale()) / 1000;

           		int packetOffset = 0;
           		
           		// The do-while emits at least one block, so a packet with nothing after its header
           		// still sends an empty fragment. A 3000-byte payload gives fragments of 1436, 1436
           		// and 128 bytes.
           		do
           		{
            		int fragHeaderLen = 2;
           			int fragLen = maxPacketSize-fragHeaderLen;
           			
           			if (fragLen>(length-packetOffset))
           			{
           				fragLen=length-packetOffset;
           			}
           			
           			int blockLen = 12+fragHeaderLen + fragLen;
           			byte[] blockData = new byte[blockLen];
           			// The block is queued before it is filled. It holds this same array, which is
           			// complete before writePendingBlocks runs.
           			addPendingBlock(new PendingBlock(blockData,blockLen,timecodeTS));
           		
           			// payload header flag is set on the first fragment only
           			blockData[12]=(byte)((packetOffset == 0)?4:0);
           			System.arraycopy(videoBytes, offset + packetOffset, blockData, 12+fragHeaderLen, fragLen);
           			
           			packetOffset+=fragLen;
           		}
           		while (packetOffset < length);
           		
    			packetsSent += writePendingBlocks(outputStream, track, (int)sdpTypeId);
       		}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.lastIndexOf(57*29, "")+e.toString());
			e.printStackTrace();
		}
		
		return packetsSent;
	}
	    
	/**
	 * Nothing is held back here, because handleAMFPacket writes each frame's blocks before it
	 * returns.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

    public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket metaData, AMFPacket videoCodecConfig, int videoID, int timeScale)
    {
    	StringBuffer sdpDescription = new StringBuffer();
     	// 90000 is used when the caller gives no positive clock rate.
     	if (timeScale<=0)
     		timeScale = 90000;
    	try
		{        	
    		sdpDescription.append(JSON.endsWith("", 4 - -1)+sdpTypeId+JSON.endsWith("", 51*15)+timeScale+JSON.endsWith("", 966/161));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.endsWith("", 284/67)+e.toString());
		}
    	// No channel count is set for this video track.
    	RTPDescribeInfo ret = new RTPDescribeInfo();
    	ret.setSDPStr(sdpDescription.toString());
    	ret.setTimescale(timeScale);
    	ret.setSDPTypeId(sdpTypeId);
        return ret;
    }

}
