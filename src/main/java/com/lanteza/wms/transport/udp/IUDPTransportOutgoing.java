/*
 * Sending side of the UDP transport: after init, connect returns a connection for an address and
 * port, and disconnect later takes it back.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportOutgoing
{
	public void init(int connectorCount, IVHost vhost);
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port);
	public void disconnect(IUDPTransportOutgoingConnection connection);
	public long getConnectionCount();
}
