/*
 * Common fields of outgoing UDP connections: a parent transport, an open flag set at construction
 * and a multicast flag. Subclasses implement the sending.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isOpen = true;
	public boolean isMulticast = false;

	public abstract void sendMessage(byte[] buffer, int offset, int size);
}
