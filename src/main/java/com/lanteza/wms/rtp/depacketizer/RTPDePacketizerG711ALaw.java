/*
 * Depacketizes audio RTP packets for two sample types, mapped to codec ids 7 and 8, writing one
 * output packet per RTP packet. canHandle picks the codec id from the track's sample type. startup
 * registers an RTCP event handler with this object as timecode provider. handleRTPPacket filters,
 * strips padding and extensions, and writes the payload with a timecode converted through RTCP
 * time sync; until sync is ready, packets are dropped and the missing-RTCP warning is checked
 * instead.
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

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	/**
	 * Registered with rtcpHandler in startup, with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence rtpSequence = new RTPSequence();

	/**
	 * Value of timecodeRollover after the last accepted packet. It stays -1 until then, which
	 * makes getAdjTimecode return -1.
	 */
	private long lastTimecode = -1L;
	private RolloverLong timecodeRollover = new RolloverLong(32);

	private RTPPacket currentPacket = null;
	private int packetCount = 0;
	private boolean firstPacketPending = true;

	/**
	 * 0 until canHandle or a packet matches a sample type.
	 */
	private int codecId = 0;

	public RTPDePacketizerG711ALaw()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(117 - 37, ""));
	}

	/**
	 * Also sets codecId as a side effect: 7 or 8 for the two recognised sample-type prefixes,
	 * compared case-insensitively. Non-audio tracks and a null sample type return false.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null)
			{
				boolean canHandle = false;
				if (sampleType.toLowerCase().startsWith(JSON.endsWith("", 46 - 19)))
				{
					codecId = 7;
					canHandle = true;
				}
				else if (sampleType.toLowerCase().startsWith(JSON.endsWith("", 768 / 233)))
				{
					codecId = 8;
					canHandle = true;
				}
				return canHandle;
			}
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] src, int offset, int length)
	{
		super.handleRTCPPacket(remoteAddr, rtpTrack, src, offset, length);

		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(266 / 43, "") + rtpTrack.getTrackId() + "" + length + JSON.endsWith("", -42 - 27) + DebugUtils.formatBytesShort(src, offset, dumpLength) + "");
		}

		// RTCP from an unexpected host or SSRC is ignored.
		if (!checkRTCPSSRC(remoteAddr, rtpTrack, src, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddr, rtpTrack, src, offset, length);
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] src, int offset, int length)
	{
		super.handleRTPPacket(remoteAddr,rtpTrack, src, offset, length);

		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 35 - 58) + rtpTrack.getTrackId() + "" + length + JSON.endsWith("", 5 * 11) + DebugUtils.formatBytesShort(src, offset, dumpLength) + "");
		}

		// The receiver report handler sees every packet, before source filtering.
		receiverReportHandler.handleRTPPacket(remoteAddr, rtpTrack, src, offset, length);
		
		if (!checkRTPSSRC(remoteAddr, rtpTrack, src, offset, length))
			return;

		// Padding is removed before sequence tracking and fragment extraction, so the payload
		// length excludes pad bytes.
		length = removeRTPPadding(src, offset, length);
		rtpSequence.handleRTPPacket(rtpTrack, src, offset, length);

		// RTP timestamp from header bytes 4–7.
		long rtpTimecode = BufferUtils.byteArrayToLong(src, offset + 4, 4);
		timecodeRollover.set(rtpTimecode);
		lastTimecode = timecodeRollover.get();

		int timeScale = rtpTrack.getTimescale();
		int channelCount = rtpTrack.getChannelCount();
		// An unknown channel count is treated as mono.
		if (channelCount <= 0)
			channelCount = 1;

		setAudioCodecId(rtpTrack, codecId);

		try
		{
			int skipLen = 12; // RTP packet header is at least 12 bytes long
			skipLen = skipRTPExtensions(src, offset, length, skipLen);

			int nalOffset = 0;

			// Fallback for when canHandle was not called or did not match.
			if (codecId <= 0)
			{
				String sampleType = rtpTrack.getSampleType();
				if (sampleType != null)
				{
					if (sampleType.toLowerCase().startsWith(Base64.lastIndexOf(741 / 110, "")))
					{
						codecId = 7;
					}
					else if (sampleType.toLowerCase().startsWith(Base64.lastIndexOf(43 - 30, "")))
					{
						codecId = 8;
					}
				}
			}

			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(codecId);

				// The value 2 is fixed, bit 0 marks two or more channels, and bits 2–3 encode the
				// rate band. Example: 8000 Hz mono gives 2, 16000 Hz mono gives 2|8 = 10, and
				// 44100 Hz stereo gives 2|1|12 = 15.
				byte frameType = 2;

				if (channelCount >= 2)
				{
					frameType |= 1;
				}

				if (timeScale > 22050)
				{
					frameType |= 3 << 2;
				}
				else if (timeScale > 11025)
				{
					frameType |= 2 << 2;
				}
				else if (timeScale > 8000)
				{
					frameType |= 1 << 2;
				}
				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(timecodeRollover.get());
			}

			// The payload starts after the header and any extension; nalOffset is always 0 here.
			PacketFragment fragment = new PacketFragment(src, offset + skipLen + nalOffset, length - (skipLen + nalOffset));
			currentPacket.addFragment(fragment);
			packetCount++;

			long adjTimecode = -1;
			// Without sync the packet is not written and is discarded below. Packets are never
			// buffered while waiting for sync.
			boolean hasSync = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
			if (!hasSync)
			{
				if (!hasSync)
				{
					checkRTCPMissingWarning();
				}
			}
			else
			{
				adjTimecode = timecodeRollover.get();
				adjTimecode = rtcpHandler.convertTimeSyncTimecode(adjTimecode, timeScale);

				if (debugLog)
					currentPacket.setDebugLog(true);

				currentPacket.write(rtpTrack, adjTimecode);
			}
			// Each RTP packet becomes its own output packet, so the state resets after every
			// packet, whether or not it was written.
			currentPacket = null;

			packetCount = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 37 * 61) + e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{

	}

	/**
	 * Returns the sync-converted timecode of the last packet, or -1 before any packet or while
	 * sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		else
			return -1;
	}


}
