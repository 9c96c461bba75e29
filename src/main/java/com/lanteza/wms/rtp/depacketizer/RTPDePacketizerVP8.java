/*
 * Reassembles frames from RTP packets of one video track into RTPPacket objects and hands each
 * completed frame to sendPacket in RTPDePacketizerVideoBase. handleRTPPacket appends each in-order
 * packet's payload, minus its first byte, to currentPacket and sends the frame when the RTP marker
 * bit is set. A sequence gap, or a run of out-of-order packets, switches on waitingForSync, which
 * drops packets up to and including the next marker packet. handleRTCPPacket feeds rtcpHandler,
 * whose time sync both sendPacket and getAdjTimecode depend on. startup must run before packets
 * arrive so the initial wait state and the RTCP listener are in place.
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
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public final static int FLAGS_ISFIRST = 0x80;
	public final static int FLAGS_ISLAST  = 0x40;
	/** Keyframe */
	public final static int FLAGS_ISKEY   = 0x01;
	
	private RTPSequence sequence = new RTPSequence();
	
	/**
	 * Frame under assembly, null between frames; it is reset to null after sending and whenever
	 * sync is lost, which discards any partial frame.
	 */
	private RTPPacket currentPacket = null;
	private byte[] buffer = null;
	private byte[] scratchBuffer = null;
	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet, or -1 before any packet has been accepted.
	 */
	private long syncTimecode = -1;
	/**
	 * Stays -1 until the first accepted packet, so that packet is never treated as out of order.
	 */
	private long lastSequence = -1;
	private boolean waitingForSync = false;
	private int waitCount = 0;
	private boolean keyFrameSeen = false;
	private int counter = 0;
	private byte[] payload = null;
	private RTCPEventHandlerGeneric timecodeProvider = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean enabled = false;
	private long lastTimecode = -1;
	private long firstTimecode = -1;
	private RTPPacket pendingPacket = null;
	/**
	 * Counts out-of-order packets since the last in-order one; once it passes 30, a resync is
	 * forced.
	 */
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	public RTPDePacketizerVP8()
	{
	}
	
	public void init(RTPContext context, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(context, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 315 / 80));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// The track's sample type is lowercased before the prefix test, and a null sample type
			// is rejected.
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.endsWith("", 41 * 35)))
				return true;
		}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte data[], int offset, int length)
	{
		super.handleRTCPPacket(sockAddr, track, data, offset, length);

		if (debugLog)
		{
			int logCount = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(5 * 41, "") + track.getTrackId() + "" + length + Base64.lastIndexOf(55 * 57, "") + DebugUtils.formatBytesShort(data, offset, logCount) + "");
		}
		
		if (!checkRTCPSSRC(sockAddr, track, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(sockAddr, track, data, offset, length);
	}
	
	private final void startPacket(long timecode)
	{
		// The packet is created only once per frame, so later fragments keep the first packet's
		// timecode; frame type 2 is the default and becomes 1 for a keyframe just before sending.
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(8);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
	}
	
	public static String logTimeContext(RTPTrack track)
	{
		String result = "";
		
		Date date = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(JSON.endsWith("", 411 / 71), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale); 
		result += (track == null ? JSON.endsWith("", -37 - -23) : track.getStream().getStreamName()) + Base64.lastIndexOf(106 - 35, "") + fdf.format(date) + Base64.lastIndexOf(613 / 123, "");
		
		return result;
	}

	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte data[], int offset, int length)
	{
		super.handleRTPPacket(sockAddr, track, data, offset, length);

		if (debugLog)
		{
			int logCount = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(524 / 80, "") + track.getTrackId() + "" + length + Base64.lastIndexOf(997 / 163, "") + DebugUtils.formatBytesShort(data, offset, logCount) + "");
		}
		
		// Receiver reports see every packet, including those the SSRC check below rejects.
		receiverReportHandler.handleRTPPacket(sockAddr, track, data, offset, length);
		
		if (!checkRTPSSRC(sockAddr, track, data, offset, length))
			return;
		
		// Padding is stripped first, so it never ends up inside a fragment.
		length = removeRTPPadding(data, offset, length);
		sequence.handleRTPPacket(track, data, offset, length);
		long timecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(timecode);
		
		setVideoCodecId(track, 8);
		
		try
		{
					
			// pos is relative to offset: it starts at the 12-byte fixed RTP header and is moved
			// past any header extension.
			int pos = skipRTPExtensions(data, offset, length, 12);
							
			// The high bit of the second header byte is the RTP marker, which is taken here as the
			// last packet of a frame.
			int endFragment = (((data[offset + 1] >> 7) & 0x01) == 1) ? 1 : 0;
				
			if (waitingForSync)
			{
				// The marker packet that ends the wait is also dropped; its sequence becomes
				// lastSequence, so the packet after it passes the order check.
				if (endFragment == 1)
				{
					syncTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitingForSync = false;
				}
				
				waitCount++;

				currentPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(110 - 13, "") + waitCount);
				return;
			}
			
			// check for out of order packet processing
			long absSeq = sequence.longValue();
			// Example: with lastSequence at 100, packet 99 or 100 is counted and dropped, leaving
			// lastSequence at 100, while packet 103 starts a resync. After 31 out-of-order packets
			// with no in-order packet between them, even a late packet starts a resync.
			if (lastSequence != -1 && lastSequence + 1 != absSeq)
			{
				outOfOrderCount++;
				if (outOfOrderCount > 30)
				{
					waitingForSync = true;
					waitCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.endsWith("", -41 - -46) + absSeq
								+ Base64.lastIndexOf(4 + 92, "") + lastSequence
								+ JSON.endsWith("", 19 * 25) + outOfOrderCount);
				}
				else if (absSeq <= lastSequence)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(312 / 64, "") + absSeq
								+ JSON.endsWith("", 59 * 13) + lastSequence
								+ JSON.endsWith("", 27 * 27) + outOfOrderCount);
					return;
				}
				else
				{
					waitingForSync = true;
					waitCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.endsWith("", 37 - 1) + absSeq
								+ JSON.endsWith("", 126 - 76) + lastSequence
								+ Base64.lastIndexOf(59 * 25, "") + outOfOrderCount);
				}
				
				if (waitingForSync)
				{
					currentPacket = null;
					
					lastSequence = sequence.longValue();
					
					return;
				}
			}
			
			syncTimecode = timestamp.get();
			lastSequence = sequence.longValue();
			outOfOrderCount = 0;

			// first payload byte carries the keyframe flag, the rest is frame data
			if (pos < length)
			{
				// is_keyframe is recomputed for every packet, so only the flag in the packet
				// carrying the marker bit sets the frame type.
				boolean is_keyframe = ((data[offset + pos++] & FLAGS_ISKEY) == 0x01) ? true : false;
				// A payload of just the flag byte adds nothing, and even with the marker bit set
				// it leaves any open frame unsent.
				if (pos < length)
				{
					startPacket(timestamp.get());
					PacketFragment fragment = new PacketFragment(data, offset + pos, length - pos);
					currentPacket.addFragment(fragment);
					if (endFragment == 1)
					{
						if (currentPacket != null)
						{
							if (is_keyframe)
								currentPacket.setFrameType(1);
							sendPacket(track, currentPacket, false);
						}
						currentPacket = null;
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// A failure loses only this packet; state already changed earlier in this call is
			// kept.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf(53 - -17, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	
	public void startup(RTPTrack track)
	{
		waitingForSync = track.isWaitForFirstEnd();
		
		timecodeProvider.setTimecodeProvider(this);

		rtcpHandler.addEventListener(timecodeProvider);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and while time sync is not ready for that
		// packet's timestamp.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		return -1;
	}

}
