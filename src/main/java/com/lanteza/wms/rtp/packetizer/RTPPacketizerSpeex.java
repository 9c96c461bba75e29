/*
 * Packetizes Speex audio carried in AMF packets into RTP payloads and builds the track's describe
 * info. handleAMFPacket first sends any due RTCP. For packets whose FLV codec id is Speex, it
 * drops the one-byte audio header, cuts the rest into chunks of at most maxPacketSize bytes,
 * queues each chunk as a pending block and writes all queued blocks in one call. getDescribeInfo
 * sets the timescale and channel fields and reports them in the returned info.
 */
package com.lanteza.wms.rtp.packetizer;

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

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int maxPacketSize = 1438; 			// maximum payload bytes per RTP packet
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerSpeex()
	{
		super();
		// 96 is the first dynamic RTP payload type, since Speex has no static one.
		sdpTypeId = 96;
	}

	/**
	 * Returns the sum of what sendRTCP and writePendingBlocks return; packets under two bytes or
	 * of another codec add nothing beyond the RTCP count.
	 */
	public int handleAMFPacket(OutputStream outStream,IMediaStream stream,RTPTrack track,AMFPacket amfPacket,long timecode)
	{
		int c = 0;

		c += rtcpSender.sendRTCP(outStream,this,stream,track,amfPacket,timecode);

		try
		{
			if (amfPacket.getSize()>=2)
			{
	         	int audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

				// 11 is the FLV codec id for Speex
				if (audioCodecId == 11)
				{
					byte[] audioData = amfPacket.getData();

		         	// get the data minus the audio format header
					int dataOffset = 1;
		         	int audioDataSize = amfPacket.getSize()-dataOffset;

					int rtpTimescale = track.getTimescale();

					// Each packet keeps 12 leading bytes free for the fixed RTP header, then holds
					// the chunk, then padding up to a multiple of 4: a 10-byte chunk gets 2 pad
					// bytes, 0x7F then 0xFF, for a 24-byte packet. All chunks of one AMF packet
					// share the timestamp timecode*rtpTimescale/1000, so 1000 ms at 16000 Hz gives
					// 16000.
					int pos = 0;
		         	while(true)
		         	{
		         		int remaining = audioDataSize-pos;

		         		int packetSize = maxPacketSize;
		         		if (packetSize>remaining)
		         			packetSize = remaining;

		         		int padCount = 0;
		         		if ((packetSize%4) > 0)
		         			padCount = 4 - (packetSize%4);

		         		int packetLen = 12 + packetSize + padCount;
		         		byte[] rtpPacket = new byte[packetLen];
		         		addPendingBlock(
		         				new PendingBlock(rtpPacket,packetLen, (timecode*rtpTimescale)/1000));

		         		System.arraycopy(audioData, dataOffset+pos, rtpPacket, 12, packetSize);

		         		for(int i=0;i<padCount;i++)
		         			rtpPacket[12+packetSize+i] = (byte)((i==0) ? 0x7F : 0xFF);

		         		pos += packetSize;

		         		// The loop body runs at least once, so a 2-byte AMF packet still yields
		         		// one 16-byte RTP packet.
		         		if (pos >= audioDataSize)
		         			break;
		         	}

		         	c += writePendingBlocks(outStream,track,sdpTypeId);
				}
			}
		}
		catch(Exception e)
		{
         	WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.endsWith("", 49 * 21)+e.toString());
         	e.printStackTrace();
		}

      	return(c);
	}

	public int flushPackets(OutputStream outStream,IMediaStream stream,RTPTrack track)
	{
		int c = 0;
		return (c);
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track,IMediaStream stream,
    		AMFPacket amfPacketAudio,AMFPacket amfPacketSecondary,int timecodeVideo,int timecodeAudio)
    {
		StringBuffer sb = new StringBuffer();
		channels = 1;
		// The audio timecode argument becomes the timescale; when an audio packet is present, a
		// non-positive value falls back to 16000.
		timescale = timecodeAudio;
		try
		{
			if (amfPacketAudio != null)
			{
				byte[] audioData = amfPacketAudio.getData();
				int audioDataSize = amfPacketAudio.getSize()-1;
				if (timescale <= 0)
					timescale = 16000;

				// Bit 0 of the FLV audio header byte is the sound type, so a set bit reports
				// stereo.
				if ((audioData[0]&0x1)==0x1)
					channels = 2;
			}
			sb.append(JSON.endsWith("", 25 * 63)+sdpTypeId+JSON.endsWith("", 463 / 68)+timescale+""+channels+JSON.endsWith("", 26 - 6));
		}
		catch(Exception e)
		{
         	WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.endsWith("", 216 / 37)+e.toString());
		}


		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sb.toString());
		info.setTimescale(timescale);
		info.setChannels(channels);
		info.setSDPTypeId(sdpTypeId);
		return(info);
    }
}
