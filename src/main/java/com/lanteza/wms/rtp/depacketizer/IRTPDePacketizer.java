/*
 * Contract for turning an RTP track's incoming packets into media: init gives the context and
 * item, canHandle picks tracks, startup and shutdown bracket a track, and RTP and RTCP packets
 * arrive as byte ranges with the sender's address.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);
	public boolean canHandle(RTPTrack rtpTrack);
	public void startup(RTPTrack rtpTrack);
	public void shutdown(RTPTrack rtpTrack);
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] src, int offset, int length);
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack rtpTrack, byte[] src, int offset, int length);
	public void setProperties(WMSProperties properties);
	public WMSProperties getProperties();
	public RTPReceiverReportHandler getReceiverReportHandler();
}
