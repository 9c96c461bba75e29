/*
 * Callback for a UDP transport: incoming datagrams with their sender, plus session open and close.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPMessageHandler
{
	public void handleMessage(SocketAddress socketAddr, Object message);
	public void sessionOpened(IUDPTransportSession session);
	public void sessionClosed(IUDPTransportSession session);
}
