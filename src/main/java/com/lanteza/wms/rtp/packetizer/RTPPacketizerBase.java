/*
 * Holds the shared RTP output path for packetizers: subclasses build whole packets with the first
 * 12 bytes left empty and queue them as pending blocks, then writePendingBlocks fills each header
 * and sends it through the track. The sequence, packet and byte counters persist across calls, so
 * one instance serves one outgoing track. init must run before rtcpSender is used.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

// base class for all packetizers
public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;
	
	// track pending blocks to support multiple frames per RTP packet
	protected class PendingBlock
	{
		/**
		 * Each data array begins with RTPHEADERSIZE bytes that fillHeader overwrites; length is
		 * how many bytes are sent and timecode becomes the RTP timestamp.
		 */
		byte []data = null;
		int length = 0;
		long timecode = 0;
		
		public PendingBlock(byte []data, int length, long timecode)
		{
			this.data = data; 
			this.length = length;
			this.timecode = timecode;
		}
	}
	
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	
	protected long sequence = 0;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	protected boolean isRTPWrapped = false;
	protected String baseType = Base64.lastIndexOf(9+14, "");
	
	protected int sdpTypeId = 0;
	
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}
	
	protected void addPendingBlock(PendingBlock pendingBlock)
	{
		pendingBlocks.add(pendingBlock);
	}
	
	/**
	 * The first byte 0x80 (-128) sets version 2 with no padding, extension or CSRCs; sdpTypeId is
	 * added to the marker bit, so it must stay within 0..127.
	 */
	protected void fillHeader(byte []data, boolean marker, long sequence, long cts, long ssrc, int sdpTypeId)
	{
        data[0] = -128;
        data[1] = (byte)((marker?0x80:0) + sdpTypeId);
        BufferUtils.longToByteArray(sequence, data, 2, 2);
        BufferUtils.longToByteArray(cts, data, 4, 4);
        BufferUtils.longToByteArray(ssrc, data, 8, 4);		
	}
	
	public long getPacketCount()
    {
    	return packetCount.get();
    }
	
	public long getByteCount()
    {
    	return byteCount.get();
    }
	
	/**
	 * Subtracts 12 bytes per packet, e.g. 10 packets totalling 2000 bytes give 1880 payload
	 * octets.
	 */
	public long getRTCPOctetCount()
	{
		// return byte count without RTP header
		return byteCount.get()-(packetCount.get()*RTPHEADERSIZE);
	}

	// write out pending blocks, one sequence number each, marker set on the last
	protected int writePendingBlocks(OutputStream toClient, RTPTrack rtpTrack, int sdpTypeId)
	{
		int byteCount = 0;
		
		int totalBlocks = pendingBlocks.size();
		long ssrc = rtpTrack.getSSRC();
		
		if (totalBlocks > 0)
		{
			for(int i=0; i<totalBlocks; i++)
			{
				PendingBlock pendingBlock = pendingBlocks.get(i);
				
				// Incremented before use, so after resetSequence the first packet carries 1,
				// matching getNextSequence.
				sequence++;
		        // Only the last queued block gets the marker bit, so a frame split over several
		        // blocks is marked on its final packet.
		        fillHeader(pendingBlock.data, i == totalBlocks-1, sequence, pendingBlock.timecode, ssrc, sdpTypeId);
				rtpTrack.sendRTPMessage(toClient, pendingBlock.data, 0, pendingBlock.length);
				byteCount += pendingBlock.length;
				this.packetCount.incrementAndGet();
				this.byteCount.addAndGet(pendingBlock.length);
			}
			// Clearing keeps the blocks from being sent again on the next call.
			pendingBlocks.clear();
		}	
		
		return byteCount;
	}
	
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}
	
	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}
	
	public void resetSequence()
	{
		sequence = 0L;
	}
	
	public int getNextSequence()
	{
        // Wraps to 16 bits, e.g. sequence 65535 gives 0.
        return (int)((sequence + 1L) & 0xFFFF);
	}
	
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amfPacket, AMFPacket configPacketDefault)
	{
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}
	
	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
