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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	
	private RTPSequence sequence = new RTPSequence();

	private long adjTimecode = -1;
	
	private RolloverLong timestamp = new RolloverLong(32);
	private RTPPacket packet = null;

	private long lastSequence = -1;
	private boolean awaitingStart = true;
	private int expectedSize = -1;

	public RTPDePacketizerRFC2250MP3()
	{		
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem dpItem)
	{
		super.init(rtpContext, dpItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 35*49));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(JSON.endsWith("", 59 - -50)) && track.getRTPMapType() == 14)
				return true;
		}
		
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(remoteAddress, track, buffer, offset, length);

		if (debugLog)
		{
			int sampleLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(103 - 46, "") + track.getTrackId() + "" + length + JSON.endsWith(""	, 783/141) + DebugUtils.formatBytesShort(buffer, offset, sampleLen) + "");
		}

		// if the track ssrc has changed then we don't progress any further.
		if (!checkRTCPSSRC(remoteAddress, track, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, buffer, offset, length);
	}

	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(8);
			packet.setCodec(2);
			packet.setFrameType(15);
			// the timecode for this packet (should be based on the sequence
			// bytepos)
			packet.setTimecode(timecode);
		}

		return packet;
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(remoteAddress, track, buffer, offset, length);

		if (debugLog)
		{
			int sampleLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 123+83) + track.getTrackId() + "" + length + Base64.lastIndexOf(52 + 3, "") + DebugUtils.formatBytesShort(buffer, offset, sampleLen) + "");
		}

		receiverReportHandler.handleRTPPacket(remoteAddress, track, buffer, offset, length);

		// if the track ssrc has changed then we don't progress any further.
		if (!checkRTPSSRC(remoteAddress, track, buffer, offset, length))
			return;

		// adjust the size of the buffer to remove padding if present
		length = removeRTPPadding(buffer, offset, length);
		
		sequence.handleRTPPacket(track, buffer, offset, length); // save seq time

		// get the RTP timestamp value
		long rtpTimestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		// handle the rollover
		timestamp.set(rtpTimestamp);
		adjTimecode = timestamp.get();

		// get the timescale for this media
		int timescale = track.getTimescale();
				
		setAudioCodecId(track, 2);
		try
		{
			int pos = skipRTPExtensions(buffer, offset, length, 12);

			pos += 2;
			int frag_offset = BufferUtils.byteArrayToInt(buffer, offset + pos, 2);
			pos += 2;

			RTPPacket filledPacket = null;

			if (frag_offset > 0)
			{
				if (awaitingStart)
				{
					// we just skip past this packet and wait for a packet with
					// fragment offset == 0
					// we don't really have to check if timecode is ready because
					// the next packet will trigger the timecode check
				}
				else if (sequence.longValue() != (lastSequence + 1))
				{
					// we are missing part of this mp3 frame so we have to wait
					// for the next valid packet
					awaitingStart = true;
				}
				else
				{
					// we are in the middle of a frame (so we have received a
					// valid seq num before this one)
					filledPacket = getOrCreatePacket(timestamp.get());
					filledPacket.addFragment(new PacketFragment(buffer, offset + pos, length - pos));
				}
			}
			else
			{
				// no fragment offset found - this is the first fragment
				awaitingStart = false;
				// sanity check
				expectedSize = -1;
				packet = null;

				// frag_offset = 0 means a valid frame start so we can scan for
				// the header
				byte[] headerdata = new byte[4];
				System.arraycopy(buffer, offset + pos, headerdata, 0, headerdata.length);
				MP3HeaderData headerData = new MP3HeaderData();
				int headerval = MP3BufferedDecoder.syncHeader((byte) 0, headerdata, headerData);
				if (headerval != 0)
				{
					MP3BufferedDecoder.decodeHeader(headerval, 0, headerData);

					expectedSize = MP3BufferedDecoder.calculateFrameSize(headerData) + 4;

					filledPacket = getOrCreatePacket(timestamp.get());
					filledPacket.addFragment(new PacketFragment(buffer, offset + pos, length - pos));
				}
			}

			if (filledPacket != null && expectedSize != -1)
			{
				// only check for timecode after we are sure the packet should
				// be sent
				boolean timeReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if (!timeReady)
				{
					// either the sync point isn't set of the timecode has not
					// been set
					packet = null;
					expectedSize = -1;

					if (!timeReady)
						checkRTCPMissingWarning();
				}
				else if (filledPacket.getSize() >= expectedSize)
				{
					// packet is full so send it
					// realign the timecode to stream start
					long convTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
					
					if (debugLog)
					{
						filledPacket.setDebugLog(true);
					}
					filledPacket.write(track, convTimecode);

					packet = null;
					expectedSize = -1;
				}
			}

			lastSequence = sequence.longValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(121 - 78, "") + e.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(track, adjTimecode))
			return rtcpHandler.convertTimeSyncTimecode(adjTimecode, track.getTimescale());
		return -1; 
	}
}
