/*
 * init must set the listener before the first write, which is passed on unchanged with its
 * destination.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

// writes go out through the listener's multicast socket
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress destAddress)
	{
		listener.write(buffer, offset, length, destAddress);
	}
}
