/*
 * Rebuilds H.264 video frames from RTP packets. handleRTPPacket checks the SSRC, tracks sequence
 * numbers and reads the RTP timestamp. All payload sharing one timestamp is gathered into
 * currentPacket, which is flushed through sendPacket when the timestamp changes. Single NAL units,
 * STAP-A aggregates and FU-A fragments each become a 4-byte big-endian length followed by the NAL
 * bytes; FU-A lengths are patched in once the fragments are collected. Sequence gaps or sustained
 * reordering drop the frame and, through waitForFirstEnd, discard packets until the timestamp next
 * changes. sendPacket holds one frame back so that a later frame carrying an earlier timestamp can
 * have its timecode and offset rewritten.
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
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Advanced by every packet that passes the SSRC check; its longValue is compared with
	 * expectedSequence to find gaps and reordering.
	 */
	private RTPSequence sequenceTracker = new RTPSequence();

	/**
	 * Frame being built from the packets that share lastTimestamp; it is null between frames or
	 * after a drop, and startPacket creates it lazily.
	 */
	private RTPPacket currentPacket = null;

	private byte[] pendingBytes = null;
	private byte[] scratchBytes = null;

	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet, reported by getAdjTimecode; it stays -1 until a
	 * packet is accepted.
	 */
	private long timecodeAnchor = -1;
	/**
	 * Sequence value of the last accepted packet; the next packet must equal it plus one, and -1
	 * turns the check off.
	 */
	private long expectedSequence = -1;
	
	/**
	 * While set, packets are discarded until the RTP timestamp changes, so assembly restarts on a
	 * frame boundary.
	 */
	private boolean waitForFirstEnd = false;

	private int discardedCount = 0;

	private boolean pendingFlag = false;
	/**
	 * Bytes in the FU-A NAL unit being assembled, including its rebuilt one-byte header; written
	 * into pendingHeader by flushPendingHeader.
	 */
	private int pendingLength = 0;
	private byte[] pendingHeader = null;
	
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	
	private boolean codecConfigReady = false;
	
	/**
	 * Timecode of the most recently sent frame, used to pick a replacement timecode when frames
	 * arrive out of timestamp order.
	 */
	private long previousTimecode = -1;
	/**
	 * Timestamp of the frame in currentPacket; any different value marks a frame boundary, and -1
	 * means no packet has been seen yet.
	 */
	private long lastTimestamp = -1;
	/**
	 * Frame held back by sendPacket until the next frame arrives.
	 */
	private RTPPacket previousPacket = null;
	
	/**
	 * Consecutive sequence mismatches, cleared by each accepted packet; once it exceeds 30 a
	 * resync is forced.
	 */
	private int outOfOrderCount = 0;

	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	/**
	 * When true, payloads are appended raw, and sendPacket converts start codes to lengths instead
	 * of this class parsing NAL types.
	 */
	private boolean startCodesToLengths = false;
	/**
	 * Frame size limit in bytes; 0 or less means no limit.
	 */
	private long maxPacketSize = 0;
	private String streamContext = Base64.lastIndexOf(117+57,"");
	
	/**
	 * One bit per warned type (0x01 for 25, 0x02 for 26, 0x04 for 27, 0x08 for 29), so each
	 * warning is logged once per instance.
	 */
	private int warnedFlags = 0;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		
		// Both settings fall back to the field values, so without these properties payloads are
		// parsed by NAL type and frame size is unlimited.
		startCodesToLengths = properties.getPropertyBoolean(JSON.endsWith("",5*55),startCodesToLengths);
		maxPacketSize = properties.getPropertyLong(Base64.lastIndexOf(54-(-57),""),maxPacketSize);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("",814/160));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return track.isVideo();
	}
	
	public void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] data, int off, int len)
	{
		super.handleRTCPPacket(addr, rtpTrack, data, off, len);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("",49-52)+rtpTrack.getTrackId()+""+len+Base64.lastIndexOf(64-48,"")+DebugUtils.formatBytesShort(data, off, Math.min(len, 16))+"");
		
		if (!checkRTCPSSRC(addr, rtpTrack, data, off, len))
			return;
		rtcpHandler.handleRTCPPacket(addr, rtpTrack, data, off, len);
	}

	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// Latches: once the track reports a codec config, the track is no longer queried.
		if (!codecConfigReady)
			codecConfigReady = rtpTrack.isCodecConfig();
		return codecConfigReady;
	}
	
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}

	/**
	 * Finishes an FU-A NAL unit by writing pendingLength big-endian into the first four header
	 * bytes, e.g. 147 becomes 00 00 00 93. The header array was handed to currentPacket as a
	 * fragment when the start fragment arrived. With no pending header the count is simply
	 * dropped.
	 */
	private final void flushPendingHeader()
	{
		// flush
		if (pendingHeader != null)
		{
			pendingHeader[0] = (byte)((pendingLength >> 24) & 0xFF);
			pendingHeader[1] = (byte)((pendingLength >> 16) & 0xFF);
			pendingHeader[2] = (byte)((pendingLength >> 8) & 0xFF);
			pendingHeader[3] = (byte)(pendingLength & 0xFF);
		}	
		// Cleared so that a later call cannot rewrite this header with another unit's length.
		pendingHeader = null;
		pendingLength = 0;
	}
	
	/**
	 * Creates the frame only once per timestamp, with fixed type, codec and frame-type values and
	 * the RTP timestamp as its timecode.
	 */
	private final void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			boolean nonKeyFrame = false;
			int frameType = nonKeyFrame?2:1;
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Stream name, or a fallback when rtpTrack is null, joined with the current time formatted in
	 * the system time zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String contextStr = "";
		Date date = new Date();
		FastDateFormat df = FastDateFormat.getInstance(Base64.lastIndexOf(143/41,""),SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		return (rtpTrack==null?Base64.lastIndexOf(18+69,""):rtpTrack.getStream().getStreamName())+JSON.endsWith("",991/220)+df.format(date)+Base64.lastIndexOf(55-(-46),"");
	}

	public static String logContext(RTPTrack rtpTrack)
	{
		String contextStr = "";
		return rtpTrack==null?Base64.lastIndexOf(15*45,""):rtpTrack.getStream().getStreamName();
	}
	
	/**
	 * payloadOffset is where the RTP header starts: the marker bit is read at payloadOffset+1 and
	 * the timestamp at payloadOffset+4.
	 */
	public void handleRTPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] packetBuf, int payloadOffset, int packetLen)
	{
		super.handleRTPPacket(addr, rtpTrack, packetBuf, payloadOffset, packetLen);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("",29*41)+rtpTrack.getTrackId()+""+packetLen+JSON.endsWith("",-3-(-37))+DebugUtils.formatBytesShort(packetBuf, payloadOffset, Math.min(packetLen, 16))+"");
		
		// Receiver reports are updated before the SSRC filter, so they count every packet.
		receiverReportHandler.handleRTPPacket(addr, rtpTrack, packetBuf, payloadOffset, packetLen);
		
		if (!checkRTPSSRC(addr, rtpTrack, packetBuf, payloadOffset, packetLen))
			return;
		
		// From here on packetLen excludes RTP padding, so padding never reaches the frame.
		packetLen = removeRTPPadding(packetBuf, payloadOffset, packetLen);
		sequenceTracker.handleRTPPacket(rtpTrack, packetBuf, payloadOffset, packetLen);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long inRtpTimecode = BufferUtils.byteArrayToLong(packetBuf, payloadOffset+4, 4);
		rtpTimestamp.set(inRtpTimecode);
		
		setVideoCodecId(rtpTrack, 7);
		
		try
		{			
			boolean isNewTimecode = ((packetBuf[payloadOffset + 1] >> 7) & 0x01) == 1;
		
			boolean isRTPFrameEnd = false;
			// A new timestamp closes the previous frame: the pending FU-A length is written first,
			// then the frame is handed to sendPacket.
			if (rtpTimestamp.get() != lastTimestamp)
			{
				// flush
				if (currentPacket != null)
				{
					flushPendingHeader();
					sendPacket(rtpTrack, currentPacket, false);
				}
				currentPacket = null;
				
				// Only a change from a real earlier timestamp counts as a frame end; the very
				// first packet leaves this false.
				isRTPFrameEnd = lastTimestamp>=0;
				lastTimestamp = rtpTimestamp.get();
			}
			
			if (currentPacket != null)
			{	
				// An oversized frame is dropped whole; a later packet with the same timestamp
				// starts a fresh frame through startPacket.
				if (maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(61*5,"")+streamContext+JSON.endsWith("",55*11)+currentPacket.getSize()+JSON.endsWith("",29-44)+maxPacketSize);
					currentPacket = null;
				}
			}

			int rtpHeaderLen = 12;
			// offset is relative to payloadOffset and points past the 12-byte header and any
			// extensions.
			int offset = skipRTPExtensions(packetBuf, payloadOffset, packetLen, rtpHeaderLen);
			
			// Example: after a reset at timestamp T, more packets at T are counted and discarded;
			// the first packet at a new timestamp is kept and re-anchors.
			if (waitForFirstEnd)
			{
				if (!isRTPFrameEnd)
				{
					discardedCount++;
					currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+JSON.endsWith("",473/123)+discardedCount);
					
					return;
				}
				
				timecodeAnchor = rtpTimestamp.get();
				// One below the current value, so the sequence check below passes for this packet.
				expectedSequence = sequenceTracker.longValue()-1;
				
				waitForFirstEnd = false;
			}
			
			long currentSequence = sequenceTracker.longValue();
			// Example: expected 100 and got 101 passes; 103 or 99 is a mismatch.
			if (expectedSequence != -1 && (expectedSequence+1) != currentSequence)
			{
				boolean reset = false;

				outOfOrderCount++;
				
				if (outOfOrderCount > 30)
				{
					reset = true;
					waitForFirstEnd = true;
					discardedCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.lastIndexOf(1347/229,"")+currentSequence+Base64.lastIndexOf(23*29,"")+expectedSequence+JSON.endsWith("",43*57)+outOfOrderCount);
				}
				else if (currentSequence <= expectedSequence)
				{
					// A sequence at or below the last accepted one is a late or repeated packet;
					// it is ignored and the frame is kept.
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.lastIndexOf(50-55,"")+currentSequence+JSON.endsWith("",187/43)+expectedSequence+JSON.endsWith("",89+118)+outOfOrderCount);
					return;
				} 
				else
				{
					// A forward gap means packets were lost, so the partial frame cannot be used.
					reset = true;
					waitForFirstEnd = true;
					discardedCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+JSON.endsWith("",53*53)+currentSequence+JSON.endsWith("",-64-(-40))+expectedSequence+Base64.lastIndexOf(15*39,"")+outOfOrderCount);
				}
				
				if (reset)
				{
					currentPacket = null;
					// Re-anchors at the current sequence, so the next packet is checked against
					// this one.
					expectedSequence = sequenceTracker.longValue();
					return;
				}
			}
			

			// Packet accepted: the anchor and expected sequence advance, and the mismatch run
			// ends.
			timecodeAnchor = rtpTimestamp.get();
			expectedSequence = sequenceTracker.longValue();
			outOfOrderCount = 0;
			
			if (offset < packetLen)
			{
				if (startCodesToLengths)
				{
					startPacket(rtpTimestamp.get());
					PacketFragment frag = new PacketFragment(packetBuf, payloadOffset + offset, packetLen - offset);
					currentPacket.addFragment(frag);
				}
				else
				{
					// The NAL type is the low five bits of the first payload byte.
					int payloadId = packetBuf[payloadOffset + offset + 0] & 0x01F;
					// Type 30 is stepped over as a 12-byte prefix before the real type is read.
					if (payloadId == 30)
					{
						offset += 12; // skip
						payloadId = packetBuf[payloadOffset + offset + 0] & 0x01F;
					}
					
					// Single NAL unit: a 200-byte unit is emitted as 00 00 00 C8 followed by the
					// 200 bytes.
					if (payloadId >= 0 && payloadId <= 23)
					{
						int len = packetLen - offset;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(54-25,"")+rtpTimestamp.get()+JSON.endsWith("",117-92)+len);
							
							if (len > 0)
							{
								startPacket(rtpTimestamp.get());
								flushPendingHeader();
		
								byte[] header = new byte[4];
								header[0] = (byte)((len >> 24) & 0xFF);
								header[1] = (byte)((len >> 16) & 0xFF);
								header[2] = (byte)((len >> 8) & 0xFF);
								header[3] = (byte)(len & 0xFF);
								
								PacketFragment frag1 = new PacketFragment(header, 0, header.length);
								currentPacket.addFragment(frag1);
								
								PacketFragment frag2 = new PacketFragment(packetBuf, payloadOffset + offset, packetLen - offset);
								currentPacket.addFragment(frag2);
							}
					}
					else if (payloadId == 24) // STAP A
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(53*19,"")+rtpTimestamp.get());
						
						// Skips the one-byte STAP-A header; each aggregated unit is then a 2-byte
						// size followed by that many bytes.
						int payloadLen = packetLen - offset - 1;
						int payloadOff = payloadOffset + offset + 1;
						
						int idx = 0;
						// Example: with 12 bytes holding sizes 5 and 3, idx goes 0, 2, 7, 9, 12,
						// and the loop stops once fewer than two bytes remain.
						while(payloadLen - idx >= 2)
						{
							int len = BufferUtils.byteArrayToInt(packetBuf, payloadOff + idx, 2);
							if (len == 0)
								break;
							
							idx += 2;
							
							if (len > 0 && len <= payloadLen - idx)
							{
								payloadId = packetBuf[payloadOff + idx] & 0x01F;
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("",47*31)+rtpTimestamp.get()+JSON.endsWith("",1178/251)+len);
	
								// Only types 1 to 23 other than 14 are kept; other units are
								// skipped by their size.
								if (payloadId >= 1 && payloadId <= 23 && payloadId != 14)
								{
									startPacket(rtpTimestamp.get());
									flushPendingHeader();
									
									byte[] header = new byte[4];
									header[0] = (byte)((len >> 24) & 0xFF);
									header[1] = (byte)((len >> 16) & 0xFF);
									header[2] = (byte)((len >> 8) & 0xFF);
									header[3] = (byte)(len & 0xFF);
									
									PacketFragment frag1 = new PacketFragment(header, 0, header.length);
									currentPacket.addFragment(frag1);
									
									PacketFragment frag2 = new PacketFragment(packetBuf, payloadOff + idx, len);
									currentPacket.addFragment(frag2);
								}
							}
							
							// A size larger than what remains pushes idx past payloadLen, which
							// ends the loop.
							idx += len;
						}
					}
					else if (payloadId == 28) // FU-A
					{
						// The FU header byte after the FU indicator must exist before the start
						// bit can be read.
						if (offset + 1 < packetLen)
						{
							boolean isStartBit = ((packetBuf[payloadOffset + offset + 1] >> 7) & 0x01) == 1;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("",63+14)+rtpTimestamp.get()+Base64.lastIndexOf(42+85,"")+isStartBit);
							
							startPacket(rtpTimestamp.get());
							
							if (isStartBit)
							{
								flushPendingHeader();
								
								// The original NAL header is rebuilt from the F and NRI bits of
								// the FU indicator and the type bits of the FU header.
								int fs = packetBuf[payloadOffset + offset + 0] & 0xFF;
								int fnri = fs & 0xE0;
								int onal = packetBuf[payloadOffset + offset + 1] & 0xFF & 0x1F;
								int ts = (fnri | onal) & 0xFF;
								
								pendingHeader = new byte[5];
								// Payload after the two FU bytes plus one for the rebuilt header:
								// a 100-byte start gives 99, and a 50-byte continuation adds 48,
								// making 147.
								pendingLength = packetLen - offset - 2 + 1;
								
								pendingHeader[4] = (byte)(ts & 0xFF);
								PacketFragment frag1 = new PacketFragment(pendingHeader, 0, pendingHeader.length);
								currentPacket.addFragment(frag1);
							}
							else
								pendingLength += packetLen - offset - 2;
								
							// Each fragment's data, minus the FU indicator and header, follows the
							// rebuilt header in order.
							PacketFragment frag2 = new PacketFragment(packetBuf, payloadOffset + offset + 2, packetLen - offset - 2);
							currentPacket.addFragment(frag2);
						}
					}
					else if (payloadId == 25)
					{					
						// Payloads of types 25, 26, 27 and 29 are dropped, with one warning per
						// type.
						if ((warnedFlags & 0x01) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.endsWith("",-27-29)+streamContext+Base64.lastIndexOf(7*17,""));
							warnedFlags |= 0x01;
						}
					}
					else if (payloadId == 26)
					{					
						if ((warnedFlags & 0x02) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.endsWith("",19*53)+streamContext+JSON.endsWith("",79+117));
							warnedFlags |= 0x02;
						}
					}
					else if (payloadId == 27)
					{					
						if ((warnedFlags & 0x04) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.lastIndexOf(1139/225,"")+streamContext+JSON.endsWith("",39+33));
							warnedFlags |= 0x04;
						}
					}
					else if (payloadId == 29)
					{					
						if ((warnedFlags & 0x08) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.endsWith("",1277/204)+streamContext+JSON.endsWith("",1-63));
							warnedFlags |= 0x08;
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			// A short or malformed packet can index past packetBuf; only this packet's handling
			// ends, and currentPacket is left as it was.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf(18-4,"")+streamContext+Base64.lastIndexOf(3+38,"")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Must run before packets arrive: it sets the initial discard mode, registers this as the RTCP
	 * timecode provider, and builds the log context when a media stream exists.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		this.waitForFirstEnd = rtpTrack.isWaitForFirstEnd();

		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		
		RTPStream rtpStream = rtpTrack.getRTPStream();
		IMediaStream mediaStream = rtpStream.getStream();
		if (mediaStream != null)
			streamContext = mediaStream.getStreams().getAppInstance().getContextStr()+""+rtpStream.getStreamName();
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Converts the last accepted RTP timestamp once RTCP time sync is ready for it; otherwise it
	 * returns -1.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (timecodeAnchor != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, timecodeAnchor))
		{
			return rtcpHandler.convertTimeSyncTimecode(timecodeAnchor, rtpTrack.getTimescale());
		}

		return -1;
	}
	
	/**
	 * Delays output by one frame. Each call sends the frame held from the previous call and holds
	 * the new one. If the new timecode is lower, the held frame's timecode is rewritten and the
	 * difference is kept as its time offset.
	 */
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean hasMore)
	{
		if (startCodesToLengths)
			packet.h264StartCodesToLengths();

		RTPPacket sendPacket = null;
		
		if (previousPacket != null)
		{
			sendPacket = previousPacket;
			long prevTime = sendPacket.getTimecode();
			long time = packet.getTimecode();
			
			if (time < prevTime)
			{
				long newPrevTime = prevTime; // default
				long newTime = time;         // default
				
				// Example: last sent 3000, held 9000, new 6000 gives a held timecode of 4500; with
				// no earlier send it takes the new timecode.
				if (previousTimecode != -1)
					newTime = (previousTimecode+time)/2;
				
				int timeScale = rtpTrack.getTimescale();
				long adjNewTime = rtcpHandler.convertTimeSyncTimecode(newTime, timeScale);
				long adjNewPrevTime = rtcpHandler.convertTimeSyncTimecode(newPrevTime, timeScale);

				sendPacket.setTimecode(newTime);
				// The offset is the converted original timecode minus the converted new one, so
				// the presentation time is preserved.
				sendPacket.setTimeoffset(adjNewPrevTime-adjNewTime);
			}
		}
		
		previousPacket = packet;
		
		if (sendPacket != null)
		{
			// Records what was actually sent, so the next midpoint uses the rewritten value.
			previousTimecode = sendPacket.getTimecode();
			super.sendPacket(rtpTrack, sendPacket, hasMore);
		}
	}
	
}
