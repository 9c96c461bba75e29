/*
 * Outgoing multicast connection whose sendMessage hands each buffer to a shared UDPSender, passing
 * itself as the IUDPSender, while handleSendMessage writes a buffer directly to the connected
 * socket. Both do nothing once isOpen is false, and they share this object's monitor with
 * MulticastOutgoing.disconnect.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

public class MulticastOutgoingConnection extends UDPTransportOutgoingConnectionBase implements IUDPSender
{
	public int connectorIndex = -1;
	public MulticastSocket socket = null;
	public UDPSender sender = null;
	
	public MulticastOutgoingConnection(IUDPTransportOutgoing parentUDPTransportOutgoing, MulticastSocket socket, UDPSender sender, int connectorIndex)
	{
		this.parent = parentUDPTransportOutgoing;
		this.socket = socket;
		this.sender = sender;
		this.connectorIndex = connectorIndex;
		this.isMulticast = true;
	}
	
	public synchronized void handleSendMessage(byte[] buffer, int bufOffset, int bufSize)
	{
		try
		{
			if (this.isOpen)
			{
				// No destination is given because the socket is already connected to the group
				// address and port.
				DatagramPacket packet = new DatagramPacket(buffer, bufOffset, bufSize);
				this.socket.send(packet);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(Base64.lastIndexOf(16 - 11, "")+e.toString());
		}
	}
	
	@Override
	public synchronized void sendMessage(byte[] buffer, int bufOffset, int bufSize)
	{
		try
		{
			if (this.isOpen)
			{
				this.sender.handleMessage(this, buffer, bufOffset, bufSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(JSON.endsWith("", 86 - 80)+e.toString());
		}
	}

}
