package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();

	private RTPPacket packet = null;

	private boolean waitingForFirstEnd = false;
	private long adjTimecode = -1;

	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestamp = new RolloverLong(32);
	private boolean firstPacket = true;
	private byte[] codecConfig = null;
	
	private boolean codecConfigPending = true;


	public RTPDePacketizerRFC3106MPEG4()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dpItem)
	{
		super.init(rtpContext, dpItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -19 + 21));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.lastIndexOf(-1 - -60, "")))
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
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 958/142) + track.getTrackId() + "" + length + Base64.lastIndexOf(-18 - 62, "") + DebugUtils.formatBytesShort(buffer, offset, sampleLen) + "");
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
			packet.setType(9);
			packet.setCodec(10);
			packet.setFrameType(2);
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
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(57*57, "") + track.getTrackId() + "" + length + Base64.lastIndexOf(716/111, "") + DebugUtils.formatBytesShort(buffer, offset, sampleLen) + "");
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
		
		// set the codec id for this track
		setVideoCodecId(track, 10);

		long timecode = timestamp.get();
		// we have moved onto a new timecode
		if (packet != null && packet.getTimecode() != timecode)
		{
			// write the old packet
			if (!firstPacket)
			{
				// realign the timecode to stream start
				long convTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);

				if (codecConfig == null)
				{
					if (codecConfig == null)
						codecConfig = track.getConfigBytes();
					
					if (codecConfig == null)
						codecConfig = MPEG4Utils.extractCodecBytes(packet);

					if (codecConfig != null)
					{
						MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (configInfo != null)
							WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(17 - 19, "") + configInfo.toString());
					}
				}
				
				if (codecConfig != null && codecConfigPending)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 10, convTimecode, codecConfig);
					codecConfigPending = false;
				}
				
				boolean formatOK = MPEG4Utils.formatPacket(packet, codecConfig);

				if (codecConfig!=null && formatOK)
					packet.write(track, convTimecode);				
			}

			firstPacket = false;

			packet = null;
		}

		// 1. if this is the first packet then we need to get a valid buffer with
		// sequence and type
		// 2. if we moved on to a new timecode
		// we always create the packet for each non-fragmented RTP packet
		// because later packets will append to the packet - this was we know if
		// a packet is ready to send by make sure it hasn't been nulled.
		if (packet == null)
			packet = getOrCreatePacket(timecode); // creates packet only if not
													// already created

		try
		{
			int pos = skipRTPExtensions(buffer, offset, length, 12);

			if (packet != null)
			{
				// only check for timecode after we are sure the packet should
				// be sent
				boolean timeReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if (!timeReady)
				{
					// either the sync point isn't set of the timecode has not
					// been set
					if (!timeReady)
						checkRTCPMissingWarning();
				}
				else
				{
					int bufferLen = length - (pos);
					if (bufferLen > 0)
						packet.addFragment(new PacketFragment(buffer, offset + pos, bufferLen));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-10 - -48, "") + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		waitingForFirstEnd = track.isWaitForFirstEnd();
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
