/*
 * Turns AAC audio packets into RTP packets that carry AU headers before the raw frames.
 * handleAMFPacket sends any due RTCP, learns the sample rate from the stream's codec config packet
 * and computes an RTP timestamp in sample units; a frame too big for one packet is split and sent
 * at once, while smaller frames collect in pendingFragments until the group is full.
 * buildPendingBlock turns a group into one pending block for writePendingBlocks, and flushPackets
 * sends a waiting group. getDescribeInfo produces the SDP text.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Limits the AU-header section plus frame data per packet; the 12-byte RTP header is not
	 * counted.
	 */
	protected int maxPacketSize = 1360;
	
	/**
	 * Entries point into the AMF packets' buffers and are copied only in buildPendingBlock;
	 * pendingCount and pendingSize track their number and bytes, and pendingTimecode is -1 while
	 * no group is open.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	protected long pendingTimecode = -1;
	/**
	 * Stays -1 until a codec config decodes; while it is not positive no frames are sent.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	
	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	protected boolean inited = false;

	public RTPPacketizerMPEG4AAC()
	{
		sdpTypeId = 96; // default dynamic type
	}
	
	public int handleAMFPacket(OutputStream toClient, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
    {
		// The group size property is read once, with the current field value as its default.
		if (!inited)
		{
			// Read maxAudioGroupSize from stream properties
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null) 
				{
					maxAudioGroupSize = props.getPropertyInt(JSON.endsWith("", 41*7), maxAudioGroupSize);
				}
			}	    
			inited = true;
		}
		
		int byteCount = 0;
		
		// send rtcp packet
		byteCount += rtcpSender.sendRTCP(toClient, this, stream, rtpTrack, amfPacket, timecode);
		
		try
		{
			// AAC data starts after a two-byte tag header at offset 2; packets under 4 bytes are
			// skipped.
			if (amfPacket.getSize() < 4)
				return byteCount;
			int flags = amfPacket.getFirstByte();
			amfPacket.getSecondByte();
			FLVUtils.getAudioCodec(flags);
			
			if (FLVUtils.isAudioCodecConfig(amfPacket))
			{
			}
			else
			{
				// populate the sample rate and codec info from the codec config packet
				if (timescale < 0)
				{
					AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(timecode);
					if (audioConfigPacket != null && audioConfigPacket.getSize() >= 4)
					{
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioConfigPacket.getData(), 2);
						if (aacFrame != null)
						{
							timescale = aacFrame.getSampleRate();
							channels = aacFrame.getChannels();
							sampleCount = aacFrame.getSampleCount();
						}
					}
				}
				if (timescale > 0)
				{
					// Milliseconds to sample units, e.g. timecode 1000 at 44100 Hz gives 44100.
					long cts = Math.round(timecode * timescale / 1000.0);		
					
					// While the rate is unchanged, previous timestamp plus sampleCount is kept if
					// it maps back within 1 ms of timecode, so timestamps step by exactly one
					// frame. Example: 44100 plus 1024 is 45124, which maps to 1023 ms, so timecode
					// 1023 or 1024 keeps 45124; otherwise lastAACTimecode resyncs and cts stays
					// the direct conversion.
					if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
					{
						// determine if we can repeat samplecount+last or measure from original
						long maybeLastAACTimecode = lastAACTimecode + sampleCount;
						long maybeLastAACTimecodeNorm = Math.round(maybeLastAACTimecode * 1000.0 / lastAACSampleRate);
						int maybeLastAACTimecodeNormDiff = (int)Math.abs(maybeLastAACTimecodeNorm - timecode);
						
						// check to make sure the normalized diff is <= 1ms from the original timecode
						if (maybeLastAACTimecodeNormDiff <= 1)
						{
							cts = maybeLastAACTimecode;
							lastAACTimecode = cts;
						}
						else
						{
							// measure from original
							lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);		
						}
					}
					else
					{
						lastAACSampleRate = timescale;
						lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);		
					}
						
					byte []rawAACFrame = amfPacket.getData();
					int rawAACFrameOffset = 2;
					int rawAACFrameLen = amfPacket.getSize()-2;
					int rawAACFrameLenBits = rawAACFrameLen<<3;
					// AU-headers-length 2 bytes + one AU header 2 bytes = 4
					if (4+rawAACFrameLen > maxPacketSize)
					{
						// send current pending and reset
						buildPendingBlock(toClient, pendingCount, pendingSize, pendingTimecode);
						byteCount += this.writePendingBlocks(toClient, rtpTrack, sdpTypeId);
						pendingCount = 0;
						pendingSize = 0;
						pendingTimecode = -1;
						
						// A 3000-byte frame with maxPacketSize 1360 gives maxFragSize 1356,
						// fragCount 3 and fragEven 1000, so three 1000-byte fragments; the last
						// takes whatever remains.
						int maxFragSize = maxPacketSize-2-2;
							
						int fragCount = rawAACFrameLen / maxFragSize + (rawAACFrameLen % maxFragSize > 0 ? 1:0);
						int fragEven = rawAACFrameLen / fragCount + (rawAACFrameLen % fragCount > 0 ? 1:0);
						
						int cushion = 0;
						do
						{
							int len = fragEven;
							if (cushion + len > rawAACFrameLen)
								len = rawAACFrameLen-cushion;
							
							// Each fragment holds the RTP header, a 16-bit AU-headers-length and
							// one AU header with the whole frame's size in bits (24000 for 3000
							// bytes), then its slice; all share a timestamp computed from timecode
							// by integer division.
							int pendingBlockLen = RTPHEADERSIZE+4+len;
							byte []pendingBlock = new byte[pendingBlockLen];
							
							addPendingBlock(new PendingBlock(pendingBlock, pendingBlockLen, (long)timecode * timescale / 1000L));
							
							// AU-headers-length in bits
							BufferUtils.intToByteArray(16, pendingBlock, RTPHEADERSIZE+0, 2);
							// number of bits in raw AAC frameset
							BufferUtils.intToByteArray(rawAACFrameLenBits, pendingBlock, RTPHEADERSIZE+2, 2);
							
							System.arraycopy(rawAACFrame, rawAACFrameOffset+cushion, pendingBlock, RTPHEADERSIZE+4, len);
							
							cushion+=len;
						}
						while (cushion < rawAACFrameLen);
						byteCount += this.writePendingBlocks(toClient, rtpTrack, sdpTypeId);
					}
					else
					{
						// Payload size if this frame joined: 2 bytes header length, 2 per frame,
						// plus frame bytes; three pending 300-byte frames plus another give
						// 2+8+1200=1210, within 1360.
						int expGroupSize = 2 + 2*(pendingCount+1) + (pendingSize+rawAACFrameLen);
						// The group is sent first when it already holds maxAudioGroupSize frames
						// or would overflow, so this frame starts the next group.
						if (pendingCount >= maxAudioGroupSize || expGroupSize > maxPacketSize)
						{
							buildPendingBlock(toClient, pendingCount, pendingSize, pendingTimecode);
							byteCount += this.writePendingBlocks(toClient, rtpTrack, sdpTypeId);

							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;
						}
						pendingFragments.add(new PacketFragment(rawAACFrame, rawAACFrameOffset, rawAACFrameLen));
						pendingCount++;
						pendingSize+=rawAACFrameLen;

						// A group's timestamp is that of its first frame.
						if (pendingTimecode < 0)
							pendingTimecode = cts;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.endsWith("",106+(13)) + e.toString());
			e.printStackTrace();
		}
		
        return byteCount;
    }
	
	/**
	 * pendingCount and pendingSize must match pendingFragments, since the block is sized from
	 * them; the layout is header length in bits (three frames give 48), all AU headers, then all
	 * frame bytes.
	 */
	private final void buildPendingBlock(OutputStream toClient, int pendingCount, int pendingSize, long pendingTimecode)
	{
		
		int fragLen = pendingFragments.size();
		if (fragLen > 0)
		{
			// size of all headers, auheader lengths, and frames
			int pendingBlockLen = RTPHEADERSIZE+2+(pendingCount*2)+pendingSize;
			byte []pendingBlock = new byte[pendingBlockLen];
			addPendingBlock(new PendingBlock(pendingBlock, pendingBlockLen, pendingTimecode));
			
			int pendingBlockOffset = 0;
			
			// length of auheader in bits: 2 bytes per frame in bits
			BufferUtils.intToByteArray(2*pendingCount*8, pendingBlock, RTPHEADERSIZE+pendingBlockOffset, 2);
			pendingBlockOffset+=2;

			for(int fragIdx=0; fragIdx<fragLen; fragIdx++)
			{
				PacketFragment frag = pendingFragments.get(fragIdx);
				// Each AU header is the frame length shifted left three bits, e.g. 2400 for a
				// 300-byte frame.
				BufferUtils.intToByteArray(frag.getLen()<<3, pendingBlock, RTPHEADERSIZE+pendingBlockOffset, 2);
				pendingBlockOffset+=2;
			}
			for(int fragIdx=0; fragIdx<fragLen; fragIdx++)
			{
				PacketFragment frag = pendingFragments.get(fragIdx);
				System.arraycopy(frag.getBuffer(), frag.getOffset(), pendingBlock, RTPHEADERSIZE+pendingBlockOffset, frag.getLen());
				pendingBlockOffset+=frag.getLen();
			}
			
			pendingFragments.clear();
		}
	}

	@Override
	public int flushPackets(OutputStream toClient, IMediaStream stream, RTPTrack rtpTrack)
	{
		int byteCount = 0;
		
		// Fragmented frames are written at once, so only a grouped remainder can be waiting here.
		if (pendingCount > 0)
		{
			buildPendingBlock(toClient, pendingCount, pendingSize, pendingTimecode);
			byteCount += this.writePendingBlocks(toClient, rtpTrack, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}
		
		return byteCount;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstAudioPacket, AMFPacket firstVideoPacket, int maxPacketSize, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();

		// channels stays 0 unless a config decodes, and a positive timescale argument wins over
		// the decoded sample rate.
		channels = 0;
		this.timescale = timescale;
		
		try
		{
			long basetc = firstAudioPacket==null?0:firstAudioPacket.getAbsTimecode();
			byte[] config = new byte[1];
			// The config is read from the firstVideoPacket argument after two bytes; without it
			// config stays a one-byte array that is still hex-encoded.
			if (firstVideoPacket != null && firstVideoPacket.getSize() >= 4)
			{
				config = new byte[firstVideoPacket.getSize()-2];
				System.arraycopy(firstVideoPacket.getData(), 2, config, 0, config.length);
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(config, 0);
				if (aacFrame != null)
				{
					if (this.timescale <= 0)
						this.timescale = aacFrame.getSampleRate();
					channels = aacFrame.getChannels();
				}				
			}
			
			sdpStr.append(Base64.lastIndexOf(63*33, "")+sdpTypeId+Base64.lastIndexOf(35-(-26), ""));
	        sdpStr.append(this.timescale+""+channels+JSON.endsWith("", 220/38));
			sdpStr.append(JSON.endsWith("", 252/37)+sdpTypeId+JSON.endsWith("", 33*21)+BufferUtils.encodeHexString(config)+JSON.endsWith("", 31*31));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf(34+(85), "")+e.toString());
		}
		
		// Returned even after an exception, holding whatever SDP text was appended.
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpStr.toString());
		rtpDescribeInfo.setTimescale(this.timescale);
		rtpDescribeInfo.setChannels(channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		return rtpDescribeInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	/**
	 * Set before the first packet, this becomes the default when the stream property is read.
	 */
	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}

}
