/*
 * Writes byte ranges through the MINA session set by init and counts each write call that returns
 * on the RTPUDPHandler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;

	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}
	
	public void write(byte[] buffer, int offset, int length, SocketAddress destAddress)
	{
		try
		{
			if (session != null)
			{
				// With a destination and a BaseIoSession, the packet goes to that address;
				// otherwise it goes to the session's own remote peer.
				if (destAddress != null && session instanceof BaseIoSession)
					((BaseIoSession)session).write(ByteBuffer.wrap(buffer, offset, length), destAddress);
				else
					session.write(ByteBuffer.wrap(buffer, offset, length));
				
				// A packet is counted only after write returns without throwing. With no session,
				// nothing is sent or counted.
				if (udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown.
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.lastIndexOf(34+98,"")+e.toString());
		}

	}
}
