/*
 * Holds a MINA DatagramAcceptor that runs on the vhost's transport thread pool, together with an
 * ExpiringSessionRecycler, which expires idle datagram sessions. newInstance is the only code here
 * that sets the acceptor; an instance built with the plain constructor returns null from
 * getAcceptor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

// one MINA datagram acceptor (and its session recycler) of a vhost's unicast incoming processors
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor acceptor = new UDPTransportUnicastAcceptor();
		acceptor.acceptor = new DatagramAcceptor(vhost.getTransportThreadPool().getExecutor());
		return acceptor;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
