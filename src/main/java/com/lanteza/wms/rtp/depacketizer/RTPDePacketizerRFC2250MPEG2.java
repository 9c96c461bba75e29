package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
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

	private String dumpPath = JSON.endsWith("", 162/45);
	private boolean dumpEnabled = false;
	
	public RTPDePacketizerRFC2250MPEG2()
	{		

	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dpItem)
	{
		super.init(rtpContext, dpItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(14 + 49, ""));

		if (dumpEnabled)
		{
			try
			{
				File dumpFile = new File(dumpPath);
				if (dumpFile.exists())
					dumpFile.delete();
			}
			catch (Exception e)
			{
			}
		}
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.lastIndexOf(541/82, "")))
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
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 1543/225) + track.getTrackId() + "" + length + Base64.lastIndexOf(-66 - 27, "") + DebugUtils.formatBytesShort(buffer, offset, sampleLen) + "");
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
			packet.setCodec(11);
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
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf(191/43, "") + track.getTrackId() + "" + length + JSON.endsWith("", 20+96) + DebugUtils.formatBytesShort(buffer, offset, sampleLen) + "");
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
		setVideoCodecId(track, 11);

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
					codecConfig = MPEG2Utils.extractCodecBytes(packet);
					if (codecConfig != null)
					{
						MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (configInfo != null)
							WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(889/150, "") + configInfo.toString());
					}
				}
				
				if (codecConfig != null && codecConfigPending)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 11, convTimecode, codecConfig);
					codecConfigPending = false;
				}
				
				boolean formatOK = MPEG2Utils.formatPacket(packet, codecConfig);

				if (codecConfig!=null && formatOK)
				{
					packet.write(track, convTimecode);
					if (dumpEnabled)
					{
						try
						{
							File dumpFile = new File(dumpPath);
							RandomAccessFile raf = new RandomAccessFile(dumpFile, JSON.endsWith("", 640/131));
							raf.seek(raf.length());
							for(IPacketFragment fragment : packet.getFragments())
								raf.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							raf.close();
						}
						catch (Exception e)
						{
						}
					}					
				}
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

			// the video-specific header is 4 bytes

			int Z = (buffer[offset + pos + 0] >> 2) & 0x1; // ext hdr present?
			pos += 1;
			pos += 1;
			if (pos >= length)
				return;

			int MBZ1 = (buffer[offset + pos + 0] >> 7) & 0x1;
			int T = (buffer[offset + pos + 0] >> 6) & 0x1;
			int IeP2FBOff = (buffer[offset + pos + 0] >> 5) & 0x1;
			int IeP2FcOff = (buffer[offset + pos + 0] >> 4) & 0x1;
			int P1BbOff = (buffer[offset + pos + 0] >> 3) & 0x1;
			int PType = (buffer[offset + pos + 0]) & 0x7;
			pos += 1;

			if (pos >= length)
				return;

			int BTemToff = (buffer[offset + pos + 0] >> 7) & 0x1;
			int FViHoff = (buffer[offset + pos + 0] >> 4) & 0x7;
			int BVeHoff = (buffer[offset + pos + 0] >> 3) & 0x1;
			int BViHoff = (buffer[offset + pos + 0]) & 0x7;
			pos += 1;

			if (pos >= length)
				return;

			if (Z == 1)
			{
				int X = (buffer[offset + pos + 0] >> 6) & 0x1; // 4 -ext header
																// exists
				int E = (buffer[offset + pos + 3] >> 6) & 0x1;

				pos += 4;
				if (pos >= length)
					return;

				if (E == 1)
				{
					pos += 4;
					if (pos >= length)
						return;

				}

				if (X == 1)
				{
					pos += (buffer[offset + pos] & 0xff) << 2;
					if (pos >= length)
						return;
				}
			}

			if (packet != null)
			{
				int frameType = 2;
				if (PType == 0x1) // I-Frame
				{
					// frame type 1 == keyframe
					frameType = 1;
				}
				else if (PType == 0x3 || PType == 0x4) // B-frame or D-frame
				{
					// frame type 3 == disposable frame 
					frameType = 3;
				}
				else // frame type 2 == inter frame
				{
					frameType = 2;
				}
				packet.setFrameType(frameType);
					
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
			WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-35 - 53, "") + e.toString());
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
