/*
 * Rebuilds video frames from RTP packets whose payload starts with a four-byte header and may
 * carry a payload-description block split over consecutive packets. handleRTPPacket reads the
 * header bits and gathers description pieces into pendingConfig. It passes a finished block to
 * parsePayloadDescription, which stores codec configuration through setCodecConfig. The remaining
 * payload is appended to currentPacket until a marker bit, when sendPacket emits the frame.
 * Sequence gaps drop or flush the frame in progress and can re-enter the waitForFirstEnd state,
 * where packets are discarded up to the next marker bit. startup registers this object as timecode
 * provider, and getAdjTimecode converts the last accepted timecode through the RTCP handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Fed by every packet that passes the SSRC check; longValue() then gives that packet's
	 * extended sequence number.
	 */
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	/**
	 * Description bytes gathered so far, without the four-byte block headers; pendingSequence is
	 * the sequence of the last piece appended, or -1 when none.
	 */
	private byte[] pendingConfig = null;
	private long pendingSequence = -1;
	private Object configLock = new Object();
	/**
	 * Timecode and sequence of the last accepted packet, updated for every accepted packet, not
	 * only key frames; gap checks measure from here.
	 */
	private long keyFrameTimecode = -1;
	private long keyFrameSequence = -1;
	/**
	 * While true, packets are discarded until a marker bit; startup replaces the initial value
	 * with the track's setting.
	 */
	private boolean waitForFirstEnd = true;
	private int frameCount = 0;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp into a long that keeps counting across wraparound.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);
	/**
	 * Latched: once set it is never cleared.
	 */
	private boolean codecConfigReceived = false;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(539 / 134, ""));
	}
	
   	public boolean canHandle(RTPTrack parent)
    {
    	if(parent.isVideo())
    	{
    		String sdpCodecName = parent.getSampleType();
    		if(sdpCodecName != null && sdpCodecName.toLowerCase().startsWith(Base64.lastIndexOf(91 + 121, "")))
        		return true;
    	}
    	
    	return false;
    }
   	
	@Override
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack parent, byte[] buf, int bufOffset, int bufferLength)
	{
		super.handleRTCPPacket(remoteAddr, parent, buf, bufOffset, bufferLength);

		if (debugLog)
		{
			int dumpLength = Math.min(bufferLength, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 2 + 70)+parent.getTrackId()+""+bufferLength+Base64.lastIndexOf(98 + 62, "")+DebugUtils.formatBytesShort(buf, bufOffset, dumpLength)+"");
		}
		
		if (!checkRTCPSSRC(remoteAddr, parent, buf, bufOffset, bufferLength))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddr, parent, buf, bufOffset, bufferLength);
	}
	
	/**
	 * Copies len bytes from ofs into a fresh array, so the track's config does not share the
	 * packet buffer; held under configLock.
	 */
	public void setCodecConfig(RTPTrack live, byte[] buf, int ofs, int len)
	{
		synchronized(configLock)
		{
			byte[] configData = new byte[len];
			System.arraycopy(buf, ofs, configData, 0, len);
			live.setCodecConfig(configData);
			codecConfigReceived = true;
		}
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack parent)
	{
		// Until a config has arrived, the track is polled again on each call.
		if(!codecConfigReceived)
			codecConfigReceived = parent.isCodecConfig();
		
		return codecConfigReceived;
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack parent)
	{
		return parent.getCodecConfig();
	}
	
	/**
	 * Builds a log prefix from the stream name (fixed text when parent is null) and the current
	 * time, formatted with the default zone and locale.
	 */
	public static String logTimeContext(RTPTrack parent)
	{
		String ret = "";
		Date nowDate = new Date();
		FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.lastIndexOf(98 - 45, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String timeString = dateFormat.format(nowDate);
		ret += ((parent == null) ? Base64.lastIndexOf(38 - 19, "") : parent.getStream().getStreamName())+JSON.endsWith("", 88 + 103)+timeString+Base64.lastIndexOf(1 - 26, "");

		return ret;
	}
	
	public void parsePayloadDescription(RTPTrack parent, byte[] buf)
	{
		String marker="";
		// Buffers shorter than four bytes leave marker empty, so the check below returns without
		// parsing.
		if(buf.length >= 4)
			marker = BufferUtils.byteArrayToString(buf, 0, 4);
		
		if(!marker.equals(JSON.endsWith("", 615 / 148)))
			return;
		
		// Atoms start at offset 8, each with a 2-byte size and a 2-byte type; the next one begins
		// atomSize+4 bytes later, e.g. size 20 at offset 8 moves to 32.
		int ofs = 8;
		while(ofs < buf.length)
		{
			int atomSize = BufferUtils.byteArrayToInt(buf, ofs, 2);
			String atomType = BufferUtils.byteArrayToString(buf, ofs+2, 2);
			
			try
			{
				if(atomType.equals(JSON.endsWith("", -26 - 56)))
				{
					int pos = ofs + 4;
					// endSize is the absolute end of this description, taken from its 4-byte
					// length field.
					int endSize = pos + BufferUtils.byteArrayToInt(buf, pos, 4);
					pos+=4;
					String version = BufferUtils.byteArrayToString(buf, pos, 4);
					
					if(version.equals(Base64.lastIndexOf(860 / 249, "")))
					{
						pos+=4;
	
						pos += 8;
						pos += 4;	//clockScale
						pos += 4;	//frameRate
						pos += 4;	//freq
						pos += 4;	//width
						pos += 2;	//height
						pos += 2;	//reserved
						pos += 4;	//unknown
						pos += 4;	//moofid
						pos += 4;	//totalFrames
						pos += 2;	//reserved
						
						// A one-byte length-prefixed string is read and skipped, e.g. size 5
						// advances pos by 6.
						int size = BufferUtils.byteArrayToInt(buf, pos, 1);
						BufferUtils.byteArrayToString(buf, pos+1, size);
						pos += 1+size;
	
						pos += 30;	//fixed-size fields before the extension blocks

						while(true)
						{
							// Each extension block has a 4-byte length that includes its 8-byte
							// header; the loop stops on a zero length, a length under 8 or past
							// the buffer, or on reaching endSize.
							int blockLength = BufferUtils.byteArrayToInt(buf, pos, 4);
							if(blockLength == 0)
								break;
							if(blockLength < 8 || blockLength > buf.length - pos)
								break;
							
							String blockType = BufferUtils.byteArrayToString(buf, pos+4, 4);
							if(blockType.equals(Base64.lastIndexOf(-49 - -52, "")))
							{
								// Only the block body after the 8-byte header becomes codec
								// config.
								setCodecConfig(parent, buf, pos+8, blockLength-8);
							}
							pos += blockLength;
							if(pos >= endSize)
								break;
						}
					}
	
				}
			} catch (Exception e) {
				// A failure inside one atom is logged and parsing moves on to the next atom.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.lastIndexOf(62 - 50, "")+e.toString());
				e.printStackTrace();
			}
			
			ofs+=(atomSize+4);
			
			// Parsing stops once fewer than five bytes remain from ofs.
			if(ofs+4 >= buf.length)
				break;
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack parent, byte[] buf, int bufOffset, int bufferLength)
	{
		super.handleRTPPacket(remoteAddr, parent, buf, bufOffset, bufferLength);
	
		if (debugLog)
		{
			int dumpLength = Math.min(bufferLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(17 * 25, "") + parent.getTrackId() + "" + bufferLength + JSON.endsWith("", 497 / 90) + DebugUtils.formatBytesShort(buf, bufOffset, dumpLength) + "");
		}

		// Receiver reports see every packet, before SSRC filtering.
		receiverReportHandler.handleRTPPacket(remoteAddr, parent, buf, bufOffset, bufferLength);
		
		if (!checkRTPSSRC(remoteAddr, parent, buf, bufOffset, bufferLength))
			return;
		
        int rtpLength = removeRTPPadding(buf, bufOffset, bufferLength);

		sequence.handleRTPPacket(parent, buf, bufOffset, rtpLength);
		
		// RTP timestamp from header bytes 4 to 7.
		long timecode = BufferUtils.byteArrayToLong(buf, bufOffset+4, 4);
		timecodeRollover.set(timecode);
		
		setVideoCodecId(parent, 7);
        
			try
			{
				int rtpMinHeader = 12;

				byte[] tmp = buf;
				int ofs = bufOffset; 

				// Marker bit, top bit of the second header byte, closes the frame.
				boolean markerBit =         (((tmp[ofs+1]>>7) & 0x1) == 0x1); 	
				
				// extLen is the offset of the payload header, past the 12-byte fixed header and
				// any extensions.
				int extLen = skipRTPExtensions(buf, bufOffset, rtpLength, rtpMinHeader);

				// In the payload header's first byte, bit 1 marks a frame start and bit 0 says a
				// description block follows; bit 7 of the second byte flags an extra block.
				int fuaHeader = 4;
				int nal_type = (tmp[ofs+extLen+0]>>2)&0x3;
				boolean start_bit = (((tmp[ofs+extLen+0]>>1)&0x1) == 0x1);
				boolean end_bit = (((tmp[ofs+extLen+0])&0x1) == 0x1);
				
				boolean hasLTransportLayer = (((tmp[ofs+extLen+1]>>7)&0x1) == 0x1);
				boolean hasFballIndication = (((tmp[ofs+extLen+2]>>7)&0x1) == 0x1);
				int dependencyId = 0;
				int qualityId = 0;
				int extraHeaderLen = 0;
				
				//payload description block, may be split over consecutive packets
				if(end_bit)
				{
					// In the description block header, bit 5 marks the first piece, bit 4 the
					// last, and bytes 2 and 3 hold the length.
					boolean descHighBit = (((tmp[ofs+extLen+fuaHeader+0]>>7)&0x1) == 0x1);
					boolean descSecondBit = (((tmp[ofs+extLen+fuaHeader+0]>>6)&0x1) == 0x1);
					boolean descStart = (((tmp[ofs+extLen+fuaHeader+0]>>5)&0x1) == 0x1);
					boolean descEnd = (((tmp[ofs+extLen+fuaHeader+0]>>4)&0x1) == 0x1);
					int descLength = (tmp[ofs+extLen+fuaHeader+2]<<8)+(tmp[ofs+extLen+fuaHeader+3]&0xff);
					
					//blocks are padded to a multiple of 4 bytes
					int descPadding = 4 - descLength % 4;
					if(descPadding == 4)
						descPadding = 0;
					int descSize = descLength + descPadding;
					
					// A block smaller than its own header or running past the packet drops the
					// partial config and the frame in progress, and the packet is ignored.
					if(descSize < 4 || extLen+fuaHeader+descSize > rtpLength)
					{
						pendingConfig = null;
						pendingSequence = -1L;
						currentPacket = null;
						return;
					}
					
					// Pieces are only collected until codec config is known; the block is still
					// skipped below either way.
					if(!isCodecConfig(parent))
					{
						// A first piece replaces any partial data; descSize-4 leaves out the block
						// header.
						if(descStart)
						{
							pendingConfig = new byte[descSize-4];
							System.arraycopy(tmp, ofs+extLen+fuaHeader+4, pendingConfig, 0, pendingConfig.length);
							pendingSequence = sequence.longValue();
						}
						else if(pendingConfig != null && pendingSequence != -1L && sequence.longValue() == pendingSequence+1)
						{
							// Reached only when this packet directly follows the last piece, e.g.
							// pieces at 100 and 101 are joined, while a piece at 103 is ignored.
							byte[] newConfig = new byte[pendingConfig.length + descSize - 4];
							System.arraycopy(pendingConfig, 0, newConfig, 0, pendingConfig.length);
							System.arraycopy(tmp, ofs+extLen+fuaHeader+4, newConfig, pendingConfig.length, descSize-4);
							pendingConfig = newConfig;
							pendingSequence = sequence.longValue();
						}
						
						if(descEnd)
						{
							if(pendingConfig != null)
							{
								parsePayloadDescription(parent, pendingConfig);
								pendingConfig = null;
							}
							// Cleared so a later continuation piece cannot attach to a finished
							// block.
							pendingSequence = -1L;
						}
					}
					extraHeaderLen += descSize;
				}
				
				if(hasLTransportLayer)
				{
					// The extra block is skipped by its length rounded up to four bytes, like the
					// description block.
					int blockLength = (tmp[ofs+extLen+fuaHeader+extraHeaderLen+2]<<8)+(tmp[ofs+extLen+fuaHeader+extraHeaderLen+3]&0xff);
					int blockPadding = 4 - blockLength % 4;
					if(blockPadding == 4)
						blockPadding = 0;
					extraHeaderLen += blockLength + blockPadding;
				}
				
				//skip packets until the first marker bit
				if(waitForFirstEnd) 
				{
					// Packets up to and including the first marker are discarded; the marker only
					// records the position, so capture begins with the next packet.
					if(markerBit)
					{
						keyFrameTimecode = timecodeRollover.get();
						
						keyFrameSequence = sequence.longValue();
						waitForFirstEnd = false;
					}
					
					frameCount++;
					currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(parent)+JSON.endsWith("", 222 / 39)+frameCount);
					
					return;
				}
				else
				{
					boolean reset = false;
					long sequenceNo = sequence.longValue();
					
					if(keyFrameSequence != -1L)
					{
						// Gap checks against the last accepted sequence: older or equal packets
						// are dropped; exactly one lost packet (e.g. last 50, now 52) resets the
						// frame; a larger gap resets and waits again.
						if(keyFrameSequence+1 != sequenceNo)
						{
							if(sequenceNo <= keyFrameSequence)
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(logTimeContext(parent)+JSON.endsWith("", 526 / 96)+sequenceNo+JSON.endsWith("", 7 * 27)+keyFrameSequence);
								return;
							}
							else if(keyFrameSequence+2 == sequenceNo)
							{
								reset = true;
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(logTimeContext(parent)+Base64.lastIndexOf(-13 - 29, "")+sequenceNo+JSON.endsWith("", 120 / 34)+keyFrameSequence);
								// Waiting resumes only in these cases; otherwise the lost packet
								// is taken as the end of the previous frame and this packet starts
								// a new one.
								if(keyFrameTimecode == -1L || (currentPacket == null || keyFrameTimecode == timecodeRollover.get()))
								{
									//no earlier timecode, no frame in progress, or the lost packet belongs to the current frame
									waitForFirstEnd = true;
									frameCount = 0;
								}
							}
							else
							{
								reset = true;
								waitForFirstEnd = true;
								frameCount = 0;
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(logTimeContext(parent)+JSON.endsWith("", 23 - 8)+sequenceNo+Base64.lastIndexOf(37 * 33, "")+keyFrameSequence);
							}
						}
					}
					
					if(reset)
					{
						// The partial frame is still passed to sendPacket, with the flag true,
						// rather than dropped.
						if(currentPacket != null)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(parent)+JSON.endsWith("", 17 * 51));
							sendPacket(parent, currentPacket, true);
						}
						currentPacket = null;
					}
					
					if(waitForFirstEnd)
					{
						currentPacket = null;
						return;
					}
					
					// This packet becomes the reference for the next gap check.
					keyFrameTimecode = timecodeRollover.get();
					keyFrameSequence = sequence.longValue();
					
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(-29 - 59, "")+((rtpLength-(extLen+fuaHeader+extraHeaderLen)))+Base64.lastIndexOf(58 - 36, "")+timecodeRollover+JSON.endsWith("", 908 / 149)+markerBit+Base64.lastIndexOf(-12 - 43, "")+sequence.longValue());
					
					// Packets with no bytes past the headers add nothing. The frame type is 1 when
					// the start bit is set, else 2, and the timecode comes from the frame's first
					// packet.
					if(extLen+fuaHeader+extraHeaderLen < rtpLength)
					{
						if(currentPacket == null)
						{
							int frameType = (start_bit?1:2);
							currentPacket = new RTPPacket();
							currentPacket.setType(9);
							currentPacket.setCodec(7);
							currentPacket.setFrameType(frameType);
							currentPacket.setTimecode(timecodeRollover.get());
						}
						
						PacketFragment frag = new PacketFragment(buf, bufOffset + (extLen+fuaHeader+extraHeaderLen), (rtpLength-(extLen+fuaHeader+extraHeaderLen)));
						currentPacket.addFragment(frag);
					}
				}
				
				// A marker bit sends the collected frame even if this packet added no payload.
				if(markerBit)
				{
					if(currentPacket != null)
					{
						sendPacket(parent, currentPacket, false);
						currentPacket = null;
					}
				}

				
			} catch (Exception e) {
				// Errors such as reading past a short packet are logged, and the frame state stays
				// as it was.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf(113 + 75, "")+e.toString());
				e.printStackTrace();
			}

	}
	
	public void startup(RTPTrack parent)
	{
    	// Registering the timecode provider lets RTCP events query getAdjTimecode.
    	waitForFirstEnd = parent.isWaitForFirstEnd();
    	timecodeEventHandler.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(timecodeEventHandler);
    	setupAppInstanceRTCPEventHandler(this,rtcpHandler,parent);
	}

	public void shutdown(RTPTrack parent)
	{
	}
	
  	public long getAdjTimecode(RTPTrack live)
  	{
		// Gives -1 until a packet has been accepted and RTCP sync covers its timecode.
		if(keyFrameTimecode != -1 && rtcpHandler.isTimeSyncReady(live, keyFrameTimecode))
			return rtcpHandler.convertTimeSyncTimecode(keyFrameTimecode, live.getTimescale());
		
		return -1;
  	}
}
