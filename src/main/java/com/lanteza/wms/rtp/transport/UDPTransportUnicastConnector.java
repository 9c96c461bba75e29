/*
 * Holds a MINA DatagramConnector that runs on the vhost's transport thread pool, together with an
 * ExpiringSessionRecycler, which expires idle datagram sessions. newInstance is the only code here
 * that sets the connector; an instance built with the plain constructor returns null from
 * getConnector.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

// one MINA datagram connector (and its session recycler) of a vhost's unicast outgoing processors
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector connector = new UDPTransportUnicastConnector();
		connector.connector = new DatagramConnector(vhost.getTransportThreadPool().getExecutor());
		return connector;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
