/*
 * Rebuilds video frames from RTP packets, using the packet timestamp to mark frame boundaries. A
 * packet with a new timestamp sends the frame collected so far and starts another one. Each
 * packet's payload header is read for flags, a group number and an optional third byte, then
 * stripped, and the rest is appended only once RTCP time sync is ready for the frame. The first
 * payload of a frame is decoded with H263Utils to pick its frame type. If no key frame is seen
 * within startupFrameLimit frames, frames are marked as key frames at a fixed interval.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{		
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] pendingBuffer = null;
	private BitWriter bitWriter = null;
	private long previousSequence = -1L;
	
	private int fragmentCount = 0;
	private int fragmentOffset = 0;
	
	private H263Frame frameHeader = null;
	private byte[] headerBuffer = null; 
	private byte[] payloadBuffer = null;
		
	private Object updateLock = new Object();
	
	/**
	 * Extended timecode of the latest packet, read by getAdjTimecode.
	 */
	private long frameTimecode = -1;
	private long previousTimecode = -1;
	
	private boolean waitForFirstEnd = false;
	private int frameCount = 0;
	
	private boolean hasPendingFrame = false;
	private int pendingFrameCount = 0;

	private byte[] pendingFrameData = null;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timecodeRollover = new RolloverLong(32);
	private boolean codecConfigReceived = false;
	private long lastTimecode = -1L;
	private RTPPacket pendingPacket = null;
	
	private boolean awaitingFirstPacket = true;
	/**
	 * Allocated with two bytes in init; its contents are appended as a fragment whenever the p
	 * flag is set.
	 */
	private byte[] extensionBytes = null;
	/**
	 * Counts frames sent on a timecode change, so it is also the index of the frame being built.
	 */
	private long frameCounter = 0;
	/**
	 * Index of the last frame decoded as type 1, or -1 when none has been seen.
	 */
	private long iFrameIndex = -1;
	private boolean forceIFrame = false;
	/**
	 * With the defaults, frames 300, 348, 396 and so on are marked type 1 once forcing begins.
	 */
	private int startupFrameLimit = 300;
	private int periodicIFrameInterval = 48;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 667 / 97));
		// Must exist before handleRTPPacket uses it for the p flag.
		extensionBytes = new byte[2];
	}
	
	public boolean canHandle(RTPTrack parent)
	{
		if(parent.isVideo())
		{
			String sdpCodecName = parent.getSampleType();
			// Matches when the lowercased sample type starts with a fixed prefix.
			if(sdpCodecName != null && sdpCodecName.toLowerCase().startsWith(Base64.lastIndexOf(43*15, "")))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(1112 / 187, "")+parent.getTrackId()+""+bufferLength+JSON.endsWith("", 79 + 116)+DebugUtils.formatBytesShort(buf, bufOffset, dumpLength)+"");
		}
		
		if (!checkRTCPSSRC(remoteAddr, parent, buf, bufOffset, bufferLength))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddr, parent, buf, bufOffset, bufferLength);
	}

	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9); 
			currentPacket.setCodec(9);
			// Frame type 2 by default; the header decode may replace it.
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
		
		return currentPacket;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack parent, byte[] buf, int bufOffset, int bufferLength)
	{
		super.handleRTPPacket(remoteAddr, parent, buf, bufOffset, bufferLength);
		
		if (debugLog)
		{
			int dumpLength = Math.min(bufferLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(341 / 65, "") + parent.getTrackId() + "" + bufferLength + Base64.lastIndexOf(39 + 5, "") + DebugUtils.formatBytesShort(buf, bufOffset, dumpLength) + "");
		}

		receiverReportHandler.handleRTPPacket(remoteAddr, parent, buf, bufOffset, bufferLength);
		
		if (!checkRTPSSRC(remoteAddr, parent, buf, bufOffset, bufferLength))
			return;
		
        int rtpLength = removeRTPPadding(buf, bufOffset, bufferLength);

		sequence.handleRTPPacket(parent, buf, bufOffset, rtpLength);
		
		long timecode = BufferUtils.byteArrayToLong(buf, bufOffset+4, 4);
		timecodeRollover.set(timecode);
		
		parent.getTimescale();
		setVideoCodecId(parent, 9);
	
		long ms = timecodeRollover.get();
		frameTimecode = ms;
		
		//a new timecode starts a new frame
		if(currentPacket != null)
		{
			// A frame is sent only when a later packet brings a different timestamp, e.g. 9000
			// followed by 12000, so the last frame stays held until another packet arrives.
			if(currentPacket.getTimecode() != ms) 
			{
				sendPacket(parent, currentPacket, false);
				frameCounter++;
				currentPacket = null;
			}
		}
		
		if(currentPacket == null)
			getOrCreatePacket(ms);
        
			try
			{
				int rtpMinHeader = 12;

				byte[] tmp = buf;
				int ofs = bufOffset; 
				
				int extLen = skipRTPExtensions(buf, bufOffset, rtpLength, rtpMinHeader);

				int fLen = 0;
				
				// First header byte: bit 1 is f, bit 2 is p, bit 0 is the high bit of gobNum. The
				// second byte's top five bits fill the rest, e.g. s 1 with bits 00011 gives 35.
				boolean f = (((tmp[ofs+extLen+fLen]>>1)&0x1) == 0x1)?true:false;
				boolean p = (((tmp[ofs+extLen+fLen]>>2)&0x1) == 0x1)?true:false;
				int s = (tmp[ofs+extLen+fLen])&0x1;
				fLen++;
				
				int gobNum = (s<<5)+((tmp[ofs+extLen+fLen]>>3)&0x1f);
				int quant = (tmp[ofs+extLen+fLen])&0x7;
				fLen++;
				
				// The payload header is two bytes, three when f is set.
				if(f)
					fLen++;

				if(currentPacket != null)
				{
					// While sync is missing, the packet adds nothing, yet the empty frame is still
					// sent at the next timestamp change.
					boolean timeSyncReady = rtcpHandler.isTimeSyncReady(parent, currentPacket.getTimecode());
					if(!timeSyncReady)
					{
						checkRTCPMissingWarning();
					}
					else
					{
						if(gobNum > 0)
						{
							// gobNum is used as an extra byte count to skip before the payload.
							fLen += gobNum;
						}
						
						// Measured before the p-flag fragment is added, so it tells whether this
						// is the frame's first packet.
						boolean firstPacket = (currentPacket.getSize() <= 0)?true:false;
						
						if(p)
						{
							PacketFragment frag = new PacketFragment(extensionBytes);
							currentPacket.addFragment(frag);
						}
						
						if(rtpLength-(extLen+fLen) > 0)
						{
							// Only a first payload of at least five bytes is decoded; a null
							// decode keeps type 2.
							boolean hasValidHeader = (firstPacket && rtpLength-(extLen+fLen) >= 5);
							
							if(hasValidHeader)
							{
								int frameType = 2;
								H263Frame frame = H263Utils.decodeH263Header(buf, bufOffset+(extLen+fLen), rtpLength-(extLen+fLen));
						    	if(frame != null)
						    	{
						    		frameType = frame.frameType;
						    	}
								
								if(frameType == 1)
									iFrameIndex = frameCounter;
								
								//no keyframe seen within the startup limit: mark keyframes periodically
								if(iFrameIndex < 0 && frameCounter == startupFrameLimit)
								{
									WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(47 * 35, "")+startupFrameLimit);
									forceIFrame = true;
								}
								
								if(forceIFrame && ((frameCounter-startupFrameLimit) % periodicIFrameInterval) == 0)
									frameType = 1;
								
					    		currentPacket.setFrameType(frameType);
							}
				    		PacketFragment frag = new PacketFragment(buf, bufOffset+(extLen+fLen), rtpLength-(extLen+fLen));
				    		currentPacket.addFragment(frag);
				    	}
					}
				}

			} catch (Exception e) {
				// Errors are logged and the packet adds nothing further; the frame collected so
				// far is kept.
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(763 / 224, "")+e.toString());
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
		// Gives -1 until a packet has arrived and RTCP sync covers its timecode.
		if(frameTimecode != -1 && rtcpHandler.isTimeSyncReady(live, frameTimecode))
			return rtcpHandler.convertTimeSyncTimecode(frameTimecode, live.getTimescale());
		
		return -1;
	}

}
