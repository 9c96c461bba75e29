/*
 * Depacketizes an RTP audio track whose sample type starts with a fixed prefix, turning each RTP
 * packet's payload into an audio packet of type 8 written to the track. Each incoming RTP packet
 * passes the receiver-report handler, the SSRC check, padding removal and sequence tracking. The
 * payload after the header and extensions is then wrapped with a flags byte built from the channel
 * count and timescale. RTCP packets go to the shared rtcpHandler, whose time sync decides whether
 * a packet is written and at which millisecond timecode. startup registers the SDES event handler,
 * and getAdjTimecode reports the last converted timecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerADPCM  extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RTPSequence rtpSequence = new RTPSequence();
    private long lastTimecode = -1;
	private RolloverLong timestampRollover = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean firstPacketPending = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem pi)
	{
		super.init(rtpContext, pi);

    	if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 23*7));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String typeName = rtpTrack.getSampleType();
			// The sample type is lower-cased first, so the prefix match ignores case.
			if (typeName != null && typeName.toLowerCase().startsWith(JSON.endsWith("", 615/178)))
				return true;
		}
		return false;
	}
	
	/*
	 * handleRTCPPacket
	 * 
	 * @see com.lanteza.wms.rtp.depacketizer.RTPDePacketizerBase#handleRTCPPacket(java.net.SocketAddress, com.lanteza.wms.rtp.model.RTPTrack, byte[], int, int)
	 */
	@Override
	public void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte rtcpData[], int offset, int count)
	{
		super.handleRTCPPacket(addr, rtpTrack, rtcpData, offset, count);

    	if (debugLog)
    	{
    		int len = Math.min(count, 16);
    		WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(9-(-12), "")+rtpTrack.getTrackId()+""+count+Base64.lastIndexOf(1531/242, "")+DebugUtils.formatBytesShort(rtcpData, offset, len)+"");
    	}

		if (!checkRTCPSSRC(addr, rtpTrack, rtcpData, offset, count))
			return;

		rtcpHandler.handleRTCPPacket(addr, rtpTrack, rtcpData, offset, count);
	}

	/*
	 * handleRTPPacket
	 * 
	 * @see com.lanteza.wms.rtp.depacketizer.RTPDePacketizerBase#handleRTPPacket(java.net.SocketAddress, com.lanteza.wms.rtp.model.RTPTrack, byte[], int, int)
	 */
	@Override
	public void handleRTPPacket(SocketAddress addr, RTPTrack rtpTrack, byte data[], int offset, int len)
	{
		super.handleRTPPacket(addr, rtpTrack, data, offset, len);
		
    	if (debugLog)
    	{
    		int l = Math.min(len, 16);
    		WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 25-32)+rtpTrack.getTrackId()+""+len+Base64.lastIndexOf(96+81, "")+DebugUtils.formatBytesShort(data, offset, l)+"");
    	}
    	
		// The receiver report handler sees every packet, including ones the SSRC check below then
		// drops.
		receiverReportHandler.handleRTPPacket(addr, rtpTrack, data, offset, len);

		if (!checkRTPSSRC(addr, rtpTrack, data, offset, len))
			return;

		int endByte = offset + removeRTPPadding(data, offset, len);

    	rtpSequence.handleRTPPacket(rtpTrack, data, offset, endByte-offset);

		int byteCount = offset + 4;
		// The RTP timestamp sits at header bytes 4-7; the rollover-extended value is also kept in
		// lastTimecode for getAdjTimecode.
		long timestamp = BufferUtils.byteArrayToLong(data, byteCount, 4);

		timestampRollover.set(timestamp);
		lastTimecode = timestampRollover.get();
		int timeScale = rtpTrack.getTimescale();
		int channelCount = rtpTrack.getChannelCount();

		setAudioCodecId(rtpTrack, 0);

		try
		{
			// skip the fixed RTP header and any RTP extensions
			byteCount = offset + skipRTPExtensions(data, offset, endByte-offset, 12);

			// currentPacket is cleared at the end of each successful call, so normally every RTP
			// packet starts a new packet holding one fragment. If an exception is thrown after it
			// is created, it stays set and the next payload is appended to it.
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(0);

				// Bit 1 is set, channelCount - 1 goes in bit 0, and the rate goes in bits 2-3. For
				// example, 16000 Hz stereo gives 0x02 + 1 = 0x03, then OR 0x08 (over 11025) gives
				// 0x0b; 8000 Hz mono stays 0x02.
				int flags = 0x02;
				flags += (channelCount - 1);
				// sample rate bits of the audio flags byte
				if (timeScale > 22050)
					flags = (byte)(flags | 0x0c);
				else if (timeScale > 11025)
					flags = (byte)(flags | 0x08);
				else if (timeScale > 8000)
					flags = (byte)(flags | 0x04);
				
				System.out.println(Base64.lastIndexOf(-62-31, "")+timeScale+""+channelCount+""+Integer.toHexString(flags & 0xff));
				
				currentPacket.setFrameType(flags);
				currentPacket.setTimecode(timestampRollover.get());
			}

			PacketFragment fragment = new PacketFragment(data, byteCount, endByte-byteCount);
			currentPacket.addFragment(fragment);
			fragmentCount++;

	    	// Until time sync is ready, the packet is dropped, though it is still cleared below,
	    	// and the missing-RTCP warning check runs instead.
	    	boolean isReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
	    	if (!isReady)
			{
		    	if (!isReady)
		    		checkRTCPMissingWarning();
			}
			else
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timeScale);

		    	if (debugLog)
		    		currentPacket.setDebugLog(true);

		    	currentPacket.write(rtpTrack, adjTimecode);
			}
	
			currentPacket = null;
			fragmentCount = 0;
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(71-16, "")+e.toString());
		}
	}
	
	/**
	 * Points the generic SDES handler at this depacketizer and registers it as an RTCP listener
	 * before the application-instance handler is set up.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{}

	/**
	 * Returns -1 before the first RTP packet or while sync is not ready; the isTimeSyncReady call
	 * itself may start sync or its wait clock.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());

		return -1;
	}	
}
