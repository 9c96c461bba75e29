/*
 * Contract for a packetizer that serves one RTP session and its tracks. init binds it to an
 * application instance and session, handleAMFPacket and flushPackets write to an output stream and
 * return an int, and getDescribeInfo and extractStreamInfo supply track description data. It also
 * exposes the RTP wrapping flag, SDP type id, sequence numbering and running packet, byte and RTCP
 * octet counters.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack rtpTrack);
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket packet, AMFPacket configPacket, int param1, int param2);
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amfPacket, AMFPacket configPacketDefault);
	public boolean isRTPWrapped();
	public void setRTPWrapped(boolean isRTPWrapped);
	public int getSDPTypeId();
	public void setSDPTypeId(int sdpTypeId);
	public void resetSequence();
	public int getNextSequence();
	/**
	 * RTPPacketizerRTCPSender puts the packet count and the RTCP octet count into its sender
	 * report.
	 */
	public long getPacketCount();
	public long getByteCount();
	public long getRTCPOctetCount();
}
