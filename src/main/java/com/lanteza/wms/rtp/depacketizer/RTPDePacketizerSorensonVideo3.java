/*
 * Accepts video tracks whose sample type matches a fixed prefix, and passes their RTCP data to the
 * shared time-sync handler. For each RTP packet it checks the SSRC, strips padding, and updates
 * the sequence and rollover timestamp. It then marks the track's video codec id as 2, prints the
 * leading bytes and header values to standard output, and reads the first payload bits with a
 * BitReader. This class writes no frames to the track. startup registers the RTCP event handler,
 * which calls back into getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Counter updated from each RTP packet's header.
	 */
	private RTPSequence sequence = new RTPSequence();
	private long timecode = -1;			
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	/**
	 * Width 32 matches the RTP timestamp field; timecode is copied from its get() value.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	
	private boolean waitForFirstEnd = false;
	
	public void init(RTPContext context, RTPDePacketizerItem componentItem)
	{
		super.init(context, componentItem);

		if (debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(JSON.endsWith("",69+89)); //$NON-NLS-1$
		}
	}

	/**
	 * Only video tracks with a non-null sample type whose lower-cased form starts with the prefix
	 * are matched; a null sample type gives false.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isVideo())
			return false;
		
		String sampleType = track.getSampleType();
		if (sampleType != null && sampleType.toLowerCase().startsWith((Base64.lastIndexOf(6+5,"")))) //$NON-NLS-1$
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
	 * Returns -1 until a timestamp has been seen and the RTCP handler reports sync for it;
	 * otherwise it returns the converted timecode in the track timescale.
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
			logger.debug(Base64.lastIndexOf(107-25,"")+track.getTrackId()+""+dataLength+Base64.lastIndexOf(528/84,"")+DebugUtils.formatBytesShort(dataByte, dataStart, l)+""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}

		// RTCP packets whose SSRC fails the check never reach the sync handler.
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
			logger.debug(JSON.endsWith("",-17-(-63))+track.getTrackId()+""+dataLength+JSON.endsWith("",28-12)+DebugUtils.formatBytesShort(dataByte, dataStart, l)+""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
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

		track.getTimescale();

		// The codec id is set on every packet, before the payload is parsed.
		setVideoCodecId(track, 2);
		
		try 
		{
			System.out.println(DebugUtils.formatBytes(dataByte, dataStart, Math.min(dataLength, 128)));
			System.out.println(Base64.lastIndexOf(49*23,"")+timestamp.get()+JSON.endsWith("",587/93)+dataLength+Base64.lastIndexOf(21+16,"")+sequence.longValue()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

			// Offset past the 12-byte fixed header and any header extension, measured from
			// dataStart.
			int rtpHeaderLength = skipRTPExtensions(dataByte, dataStart, dataLength, 12);

			int off = 0;
			
			// The reader's limit is the absolute end index dataStart+dataLength, because it
			// indexes the whole array.
			BitReader bitReader = new BitReader(dataByte, dataLength+dataStart);
			// Shifting by 3 turns the byte offset into bits: with dataStart 0 and a 12-byte header
			// it skips 96 bits, to the first payload bit.
			bitReader.skip((dataStart + rtpHeaderLength + off) << 3);
			// Skips one bit, then reads three one-bit fields in order.
			bitReader.skip(1);
			bitReader.getInt(1);
			bitReader.getInt(1);
			bitReader.getInt(1);
		} 
		catch (Exception e)
		{
			// Reads past the buffer limit, from a short payload, end up here and are logged.
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.error(Base64.lastIndexOf(9*41,"")+e.toString()); //$NON-NLS-1$
		}
	}

}
