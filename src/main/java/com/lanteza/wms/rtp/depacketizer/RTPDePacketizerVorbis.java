/*
 * Reassembles audio payloads from RTP packets into RTPPacket objects and passes each one to the
 * inherited sendPacket when a packet with the RTP marker bit arrives. handleRTPPacket drops each
 * packet's first payload byte and appends the rest to currentPacket. A forward sequence gap, or
 * too many out-of-order packets, sets waitingForSync, which discards packets up to and including
 * the next marker packet. handleRTCPPacket feeds rtcpHandler, whose time sync also decides
 * getAdjTimecode. startup must run first to set the initial wait state and register the RTCP
 * listener.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public final static int FLAGS_ISFIRST = 0x80;
	public final static int FLAGS_ISLAST  = 0x40;
	/** Keyframe */
	public final static int FLAGS_ISKEY   = 0x01;
	
	private RTPSequence sequence = new RTPSequence();
	
	/**
	 * Packet being assembled; it is reset to null after sending or on loss of sync, which discards
	 * partial data.
	 */
	private RTPPacket currentPacket = null;
	private byte[] buffer = null;
	private byte[] scratchBuffer = null;
	private Object lock = new Object();
	private long syncTimecode = -1;
	/**
	 * Sequence of the last accepted packet; it stays -1 until the first one, so that packet passes
	 * the order check.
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
	 * Out-of-order packets since the last in-order one; past 30 it forces a resync even for late
	 * packets.
	 */
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	public RTPDePacketizerVorbis()
	{
	}
	
	public void init(RTPContext context, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(context, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(805 / 131, ""));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			// The sample type is lowercased before matching the fixed prefix, and a null sample
			// type means the track is not handled.
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.endsWith("", 1 + 72)))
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
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 369 / 89) + track.getTrackId() + "" + length + JSON.endsWith("", 9 * 15) + DebugUtils.formatBytesShort(data, offset, logCount) + "");
		}
		
		// RTCP from a foreign SSRC is ignored so that it cannot affect the time sync used for
		// output.
		if (!checkRTCPSSRC(sockAddr, track, data, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(sockAddr, track, data, offset, length);
	}
	
	private final void startPacket(long timecode)
	{
		// Only the first packet of a group creates the RTPPacket, so the group keeps the first
		// packet's timecode.
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(9);
			currentPacket.setTimecode(timecode);
		}
	}
	
	public static String logTimeContext(RTPTrack track)
	{
		// Builds a log prefix from the stream name, or a fixed text when track is null, plus the
		// current time in the default zone and locale.
		String result = "";
		
		Date date = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(JSON.endsWith("", 63 * 13), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale); 
		result += (track == null ? Base64.lastIndexOf(138 / 36, "") : track.getStream().getStreamName()) + JSON.endsWith("", -35 - -32) + fdf.format(date) + JSON.endsWith("", 2 - 54);
		
		return result;
	}

	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte data[], int offset, int length)
	{
		super.handleRTPPacket(sockAddr, track, data, offset, length);

		if (debugLog)
		{
			int logCount = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 63 - -10) + track.getTrackId() + "" + length + JSON.endsWith("", 418 / 74) + DebugUtils.formatBytesShort(data, offset, logCount) + "");
		}
		
		receiverReportHandler.handleRTPPacket(sockAddr, track, data, offset, length);
		
		if (!checkRTPSSRC(sockAddr, track, data, offset, length))
			return;
		
		// Padding is removed before the sequence and payload use length.
		length = removeRTPPadding(data, offset, length);
		sequence.handleRTPPacket(track, data, offset, length);
		long timecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(timecode);
		
		setVideoCodecId(track, 8);
		
		try
		{
					
			// Payload offset from offset: the 12-byte fixed RTP header plus any extension.
			int pos = skipRTPExtensions(data, offset, length, 12);
							
			// The marker bit, the high bit of the second header byte, closes the packet being
			// assembled.
			int endFragment = (((data[offset + 1] >> 7) & 0x01) == 1) ? 1 : 0;
				
			if (waitingForSync)
			{
				// The wait ends on a marker packet, which is itself discarded but becomes the
				// reference for the next order check.
				if (endFragment == 1)
				{
					syncTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitingForSync = false;
				}
				
				waitCount++;

				currentPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.endsWith("", 15 * 19) + waitCount);
				return;
			}
			
			// check for out of order packet processing
			long absSeq = sequence.longValue();
			// Example: with lastSequence at 50, a duplicate 50 or a late 48 is dropped and
			// counted, while 52 skips 51 and starts a resync.
			if (lastSequence != -1 && lastSequence + 1 != absSeq)
			{
				outOfOrderCount++;
				if (outOfOrderCount > 30)
				{
					waitingForSync = true;
					waitCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(278 / 51, "") + absSeq
								+ JSON.endsWith("", 1286 / 218) + lastSequence
								+ Base64.lastIndexOf(35 - -30, "") + outOfOrderCount);
				}
				else if (absSeq <= lastSequence)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.lastIndexOf(441 / 87, "") + absSeq
								+ JSON.endsWith("", 46 - -35) + lastSequence
								+ Base64.lastIndexOf(115 - 63, "") + outOfOrderCount);
					return;
				}
				else
				{
					waitingForSync = true;
					waitCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.endsWith("", 51 - 3) + absSeq
								+ Base64.lastIndexOf(6 - 3, "") + lastSequence
								+ Base64.lastIndexOf(-5 - 8, "") + outOfOrderCount);
				}
				
				if (waitingForSync)
				{
					currentPacket = null;
					
					lastSequence = sequence.longValue();
					
					return;
				}
			}
			
			// In-order packet: it becomes the new reference and resets the out-of-order count.
			syncTimecode = timestamp.get();
			lastSequence = sequence.longValue();
			outOfOrderCount = 0;

			if (pos < length)
			{
				// skip the payload header byte
				pos += 1;
				// If only the header byte is present, nothing is appended and nothing is sent,
				// even when the marker bit is set.
				if (pos < length)
				{
					startPacket(timestamp.get());
					PacketFragment fragment = new PacketFragment(data, offset + pos, length - pos);
					currentPacket.addFragment(fragment);
					if (endFragment == 1)
					{
						if (currentPacket != null)
						{
							sendPacket(track, currentPacket, false);
						}
						currentPacket = null;
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// The packet is lost, but the assembly state already changed in this call is kept.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.endsWith("", 29 * 19) + e.toString());
			e.printStackTrace();
		}
	}
	
	
	public void startup(RTPTrack track)
	{
		// The track chooses whether reception begins by waiting for a marker packet.
		waitingForSync = track.isWaitForFirstEnd();
		
		timecodeProvider.setTimecodeProvider(this);

		// The handler that wraps this object as timecode provider is registered for rtcpHandler's
		// events.
		rtcpHandler.addEventListener(timecodeProvider);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Gives -1 before any accepted packet and until RTCP time sync is ready; otherwise the
		// last accepted timestamp converted at the track timescale.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		return -1;
	}

}
