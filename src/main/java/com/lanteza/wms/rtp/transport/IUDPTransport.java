/*
 * Contract for a UDP transport. bind opens a port and returns the bound address, which is then the
 * key for unbind and the packet counters. UDPTransportBase supplies the context, logging, TTL and
 * multicast methods. RTPMulticastTransport implements it and treats type 2 as sending.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handler, String ipAddress, int localPort, String remoteIpAddress, int remotePort, int type);
	public void unbind(InetSocketAddress bindAddress);
	public void unbindAll();
	public void copyContext(UDPTransportBase transport);
	public void setRTPContext(RTPContext rtpContext);
	public void setTimeToLive(int timeToLive);
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	public String getLoggingContextStr();
	public void setLoggingContextStr(String loggingContextStr);
	public boolean isMulticast();
	public void setMulticast(boolean multicast);
	public long getReceivedPacketCount(InetSocketAddress bindAddress);
	public long getSentPacketCount(InetSocketAddress bindAddress);
}
