/*
 * Turns each RTP packet of a matching audio track into one output packet of type 8 with codec 11,
 * written only once RTCP time sync is ready. handleRTPPacket checks the SSRC, strips RTP padding
 * and updates the sequence and rollover timestamp. It then creates the packet if none is pending,
 * trims trailing filler bytes and adds the payload as a fragment. The packet is then either
 * written with the sync-converted timecode or discarded, and the field is reset in both cases.
 * startup registers the RTCP event handler that calls getAdjTimecode.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Latest RTP timestamp, or -1 before any RTP packet; read by getAdjTimecode.
	 */
	private long timecode = -1;

	private RolloverLong timestamp = new RolloverLong(32);
	private RTPPacket packet = null;
	private int fragmentCount = 0;
	
	/**
	 * Lets the sample-rate warning fire only once for each instance.
	 */
	private boolean warnSampleRate = true;
	
	public void init(RTPContext context, RTPDePacketizerItem componentItem)
	{
		super.init(context, componentItem);

		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(JSON.endsWith("",7*5)); //$NON-NLS-1$
		}
	}

	public boolean canHandle(RTPTrack track)
	{
		if (!track.isAudio())
			return false;
		
		String sampleType = track.getSampleType();
		// Only audio tracks with a non-null sample type whose lower-cased form starts with the
		// prefix are matched.
		if (sampleType != null && sampleType.toLowerCase().startsWith((Base64.lastIndexOf(57*21, "")))) //$NON-NLS-1$
			return true;

		return false;
	}

	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a timestamp exists and sync is ready for it; otherwise it returns the
	 * converted timecode.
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
			logger.debug(JSON.endsWith("",419/118)+track.getTrackId()+""+dataLength+Base64.lastIndexOf(39*5,"")+DebugUtils.formatBytesShort(dataByte, dataStart, l)+""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}

		// RTCP from a source whose SSRC fails the check is dropped before it reaches the sync
		// handler.
		if (!checkRTCPSSRC(source, track, dataByte, dataStart, dataLength))
			return;
		
		rtcpHandler.handleRTCPPacket(source, track, dataByte, dataStart, dataLength);
	}

	public void handleRTPPacket(SocketAddress source, RTPTrack track, byte[] dataByte, int dataStart, int dataLength)
	{
		super.handleRTPPacket(source, track, dataByte, dataStart, dataLength);

		if (debugLog)
		{
			int l = Math.min(dataLength, 16);
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(JSON.endsWith("",83+98)+track.getTrackId()+""+dataLength+Base64.lastIndexOf(-7+81,"")+DebugUtils.formatBytesShort(dataByte, dataStart, l)+""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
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
		int channels = track.getChannelCount();
		setAudioCodecId(track, 11);
		
		try 
		{
			// Offset past the 12-byte fixed header and any extension, measured from dataStart.
			int rtpHeaderLength = skipRTPExtensions(dataByte, dataStart, dataLength, 12);
			
			int off = 0;

			// A pending packet remains only when an exception cut short an earlier call, so
			// normally a fresh packet is made for each RTP packet.
			if (packet == null)
			{
				packet = new RTPPacket();
				packet.setType(8);
				packet.setCodec(11);
				// Frame type grows with the channel count: mono gives 2 and stereo gives 3.
				int frameType = 2+(channels-1);
				// Sample rates other than 16000 are still accepted; a warning is logged only for
				// the first such packet.
				if(sampleRate != 16000 && warnSampleRate)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(76-20,""));
					warnSampleRate = false;
				}
				packet.setFrameType(frameType);
				packet.setTimecode(timestamp.get());
			}

			// count trailing 0xFF/0x7F padding bytes
			int paddingLength = 0;
			// Looks at no more than the last two bytes, starting with the last. 0xFF is counted
			// and the scan goes on, 0x7F is counted and the scan stops, and any other byte stops
			// it. Endings 7F FF give 2, FF 7F give 1 and 12 34 give 0.
			for (int i=1; i<3; i++)
			{
				if (dataByte[dataStart+ dataLength - i] == -1 || dataByte[dataStart+ dataLength - i] == 0x7F)
				{
					paddingLength++;
					if (dataByte[dataStart+ dataLength - i] == 0x7F)
						break;
				}
				else
				{
					break;
				}
			}

			// The fragment runs from the end of the RTP header to the end of the data, minus the
			// counted filler; for example, 60 bytes with a 12-byte header and 1 filler byte give
			// 47.
			PacketFragment fragment = new PacketFragment(dataByte, dataStart + rtpHeaderLength + off, dataLength - (rtpHeaderLength + off + paddingLength));
			packet.addFragment(fragment);
			fragmentCount++;
			
			boolean tsReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
			// don't process if timestamp is not in sync; wait for RTCP sync to occur
			if (!tsReady)
			{
				// Audio without sync is dropped rather than buffered, so output starts only once
				// RTCP sync exists.
				packet = null;
				fragmentCount = 0;
			}
			else
			{
				// Converts this packet's timestamp with the track timescale, which is also the
				// stored packet timecode when a fresh packet was created.
				long ts2 = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), sampleRate);

				if (debugLog)
					packet.setDebugLog(true);
				
				packet.write(track, ts2);
				
				packet = null;
				fragmentCount = 0;
			}

			// check for missing TS
			if (!tsReady)
				checkRTCPMissingWarning();
		} 
		catch (Exception e)
		{
			// Errors such as those from a payload shorter than expected are logged at debug level,
			// and the packet is dropped.
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(Base64.lastIndexOf(45*23,"")+e.toString()); //$NON-NLS-1$
		}
	}
	
}
