package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTCPUtils;

import java.io.OutputStream;

// sends an RTCP sender report for the packetizer's track with the first packet and then every SENDINTERVAL ms
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int SENDINTERVAL = 5000;

	/**
	 * -1 means no report has been sent yet, so the first call always sends one.
	 */
	private long lastSendTime = -1;

	// nothing to set up: each report is built from the track and packetizer sendRTCP is handed
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
	}

	public int sendRTCP(OutputStream out, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		long now = System.currentTimeMillis();
		if (lastSendTime >= 0 && now - lastSendTime < SENDINTERVAL)
			return 0;
		lastSendTime = now;

		// Converts media time in ms to RTP clock units and cuts it to 32 bits. For example, 2000
		// ms at a 90000 timescale gives 180000.
		long rtpTimestamp = Math.round(timecode * rtpTrack.getTimescale() / 1000.0) & 0xffffffffL;
		// Pairing the NTP wall time with the RTP timestamp lets receivers map this track's clock
		// to real time.
		byte[] senderReport = RTCPUtils.createSenderReport(rtpTrack, RTCPUtils.toNtpTime(now), rtpTimestamp, packetizer.getPacketCount(), packetizer.getRTCPOctetCount());
		if (senderReport == null || senderReport.length == 0)
			return 0;
		return rtpTrack.sendRCTPMessage(out, senderReport, 0, senderReport.length);
	}
}
