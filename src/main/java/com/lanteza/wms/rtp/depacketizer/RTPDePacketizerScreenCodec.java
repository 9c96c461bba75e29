/*
 * Reassembles screen-codec video frames from RTP packets and writes each one to the track once
 * RTCP time sync is ready. handleRTPPacket checks the SSRC, strips padding and updates the
 * sequence counter and rollover timestamp. It then reads the first payload header byte to learn
 * whether a packet starts a frame, ends it, and which codec id applies. Fragments are added to the
 * shared packet field until a packet with the 0x20 bit arrives; that frame is then written with a
 * sync-converted timecode and cleared. startup must run first so the RTCP event handler is
 * registered and can call getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Latest RTP timestamp taken from the rollover holder, or -1 before any RTP packet;
	 * getAdjTimecode reads it for the RTCP event handler.
	 */
	private long timecode = -1;			
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	/**
	 * Built with width 32 to match the 32-bit RTP timestamp field; its get() value is what all
	 * timecodes here are taken from.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	
	private boolean waitForFirstEnd = false;
	/**
	 * Frame being assembled; it is null between frames and whenever fragments are dropped.
	 */
	private RTPPacket packet = null;
	/**
	 * Sequence value of the last packet handled without an exception; the start value -1 makes the
	 * first packet count as a gap.
	 */
	private long lastSequence = -1;

	/**
	 * True while fragments are discarded, until a packet flagged as the first block of a frame
	 * arrives.
	 */
	private boolean waitingForStart = true;

	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);

		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(JSON.endsWith("",53*19)); //$NON-NLS-1$
		}
	}

	public boolean canHandle(RTPTrack track)
	{
		if (!track.isVideo())
			return false;
		
		String sampleType = track.getSampleType();
		if (sampleType != null && sampleType.toLowerCase().startsWith((Base64.lastIndexOf(781/122,"")))) //$NON-NLS-1$
			return true;

		return false;
	}

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns the RTCP-synchronized timecode for the newest RTP timestamp, or -1 until a packet
	 * has arrived and the handler reports sync for that timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
		{
			long adjTC = rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
			return adjTC;
		}
		else
			return -1;
	}

	public void handleRTCPPacket(SocketAddress source, RTPTrack track, byte[] dataByte, int dataStart, int dataLength)
	{
		super.handleRTCPPacket(source, track, dataByte, dataStart, dataLength);
		if (debugLog)
		{
			int l = Math.min(dataLength, 16);
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(Base64.lastIndexOf(612/100,"")+track.getTrackId()+""+dataLength+JSON.endsWith("",45-30)+DebugUtils.formatBytesShort(dataByte, dataStart, l)+""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}

		// RTCP data whose SSRC fails the check is ignored, so it cannot affect time sync.
		if (!checkRTCPSSRC(source, track, dataByte, dataStart, dataLength))
			return;
		
		rtcpHandler.handleRTCPPacket(source, track, dataByte, dataStart, dataLength);
	}
	
	private final void clearPacket()
	{
		packet = null;
	}

	/**
	 * Creates the frame only when none is pending, so later fragments keep the first fragment's
	 * timecode and frame type. The second argument picks codec 3 when zero and 6 otherwise;
	 * handleRTPPacket passes the screen codec version there.
	 */
	private final RTPPacket getOrCreatePacket(long timestamp, int keyFrame, int keyIndex)
	{
		if(packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(keyFrame == 0 ? 3 : 6);
			packet.setFrameType(keyIndex);
			packet.setTimecode(timestamp);
		}
		
		return packet;
	}
	
	public void handleRTPPacket(SocketAddress source, RTPTrack track, byte[] dataByte, int dataStart, int dataLength)
	{
		super.handleRTPPacket(source, track, dataByte, dataStart, dataLength);
		
		if (debugLog)
		{
			int l = Math.min(dataLength, 16);
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(Base64.lastIndexOf(19-(-10),"")+track.getTrackId()+""+dataLength+Base64.lastIndexOf(57*49,"")+DebugUtils.formatBytesShort(dataByte, dataStart, l)+""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		
		receiverReportHandler.handleRTPPacket(source, track, dataByte, dataStart, dataLength);

		if (!checkRTPSSRC(source, track, dataByte, dataStart, dataLength))
			return;

		dataLength = removeRTPPadding(dataByte, dataStart, dataLength);

		sequence.handleRTPPacket(track, dataByte, dataStart, dataLength);

		// Bytes 4 to 7 of the fixed RTP header hold the 32-bit timestamp.
		long ts = BufferUtils.byteArrayToLong(dataByte, dataStart+4, 4);
		timestamp.set(ts);
		timecode = timestamp.get();

		int sampleRate = track.getTimescale();

		try 
		{
			int rtpHeaderLength = skipRTPExtensions(dataByte, dataStart, dataLength, 12);
			int off = 0;
			// First payload byte: 0x40 marks the first block, 0x20 ends the frame, bits 3-4 give
			// the frame type and bits 1-2 the version. For 0x6A (binary 01101010), firstBlock and
			// keyFrame are true, keyIndex is (106>>3)&3 = 1 and version is (106>>1)&3 = 1, which
			// gives codec id 6. Two header bytes are then skipped.
			boolean firstBlock = (dataByte[dataStart + rtpHeaderLength + off] & 0x40) == 0x40;
			boolean keyFrame = (dataByte[dataStart + rtpHeaderLength + off] & 0x20) == 0x20;
			int keyIndex = (dataByte[dataStart + rtpHeaderLength + off] >> 3) & 0x3;
			int screenCodecVersion = (dataByte[dataStart + rtpHeaderLength + off] >> 1) & 0x3;
			off += 2;
			setVideoCodecId(track, screenCodecVersion == 0 ? 3 : 6);

			RTPPacket pkt = null;

			// A sequence that is not consecutive, such as 41 after 39, means a fragment was lost,
			// so the partial frame cannot be used.
			if (lastSequence == -1 || lastSequence+1 != sequence.longValue())
			{
				// dropped packet - wait for the start of the next frame
				waitingForStart = true;
			}
			
			// got a start
			if (waitingForStart && firstBlock)
			{
				waitingForStart = false;
			}
			
			// don't process if we are waiting for the start
			if (waitingForStart)
			{
				clearPacket();
			}
			else
			{
				pkt = getOrCreatePacket(timestamp.get(), screenCodecVersion, keyIndex);
				pkt.addFragment(new PacketFragment(dataByte, dataStart + rtpHeaderLength + off, dataLength - (rtpHeaderLength + off)));
			}

			// got the end
			if (pkt != null && keyFrame)
			{
				// send the packet to live stream
				boolean tsReady = rtcpHandler.isTimeSyncReady(track, pkt.getTimecode());
				
				// don't process if timestamp is not in sync; wait for RTCP sync to occur
				if (!tsReady)
				{
					// Without sync there is no output timecode, so the assembled frame is thrown
					// away rather than held.
					clearPacket();
				}
				
				// we are ready to process
				if (tsReady)
				{
					// Converts the timestamp of the packet that carries the end flag, using the
					// track timescale.
					long ts2 = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), sampleRate);

					if (debugLog)
						pkt.setDebugLog(true);
					
					pkt.write(track, ts2);
					clearPacket();
				}
				
				// check for missing time sync
				if (!tsReady)
					checkRTCPMissingWarning();
			}
			
			// Skipped when an exception is thrown, so the next packet sees a gap and waits for a
			// new frame start.
			lastSequence = sequence.longValue();
		} 
		catch (Exception e)
		{
			// A payload too short for the header bytes ends up here; the error is logged and the
			// packet is dropped.
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.error(JSON.endsWith("",71+122)+e.toString()); //$NON-NLS-1$
		}
	}
	
}
