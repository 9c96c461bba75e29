/*
 * Receiving side of the UDP transport: init with a connector count, then bind an address and port
 * to a handler. The connection that bind returns is what unbind takes back.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportIncoming
{
	public void init(int connectorCount, IVHost vhost);
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port);
	public void unbind(IUDPTransportIncomingConnection connection);
	public long getConnectionCount();
}
