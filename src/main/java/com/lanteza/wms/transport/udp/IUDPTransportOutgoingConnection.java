/*
 * Declares a single operation: sending the size bytes that start at offset in buffer.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] buffer, int offset, int size);
}
