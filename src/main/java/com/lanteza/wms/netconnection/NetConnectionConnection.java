/*
 * Opens outgoing TCP sessions for a virtual host through one MINA SocketConnector, built on first
 * use, whose filter chain applies the RTMP codec. The connector and its config are created once
 * under a lock and reused by every later connect. connect blocks until the attempt finishes and
 * returns the session, or null when the connection fails.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{

	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private Object lock = new Object();

	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Thread count, executor and socket settings come from the vhost; the lock makes concurrent
	 * first calls build the connector and add the codec filter only once.
	 */
	private final SocketConnector getOrCreateConnector()
	{
		synchronized (lock)
		{
			if (connector == null)
			{
				connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());

				connectorConfig = new SocketConnectorConfig();
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);

				connectorConfig.getFilterChain().addLast(Base64.lastIndexOf(-21 - 38, ""), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
		return connector;
	}

	public IoSession connect(INetConnection netConnection, String destHost, int destPort, int connectTimeoutMS)
	{
		return connect(netConnection, destHost, destPort, connectTimeoutMS, null);

	}

	public IoSession connect(INetConnection netConnection, String destHost, int destPort, int connectTimeoutMS, IoHandlerAdapter iohandler)
	{
		SocketConnector connector = getOrCreateConnector();

		IoSession session = null;

		try
		{
			IoHandlerAdapter handler = iohandler;
			if (handler == null)
			{
				// By default, session events are bound to the given connection.
				handler = new NetConnectionSessionHandler(netConnection);
			}

			// Integer division truncates, e.g. 2500 ms becomes 2 s; anything under 1000 ms is
			// raised to 1 s rather than left at 0.
			int timeoutSeconds = connectTimeoutMS / 1000;
			if (timeoutSeconds == 0)
				timeoutSeconds = 1;

			// This is set on the shared config object, so the value stays in place for the next
			// connect.
			connectorConfig.setConnectTimeout(timeoutSeconds);

			ConnectFuture future1 = connector.connect(new InetSocketAddress(destHost, destPort), handler, connectorConfig);
			// Blocks the calling thread; a failed attempt surfaces as RuntimeIOException, which is
			// logged and turned into a null return.
			future1.join();

			session = future1.getSession();

		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(JSON.endsWith("", 31 * 41) + destHost + "" + destPort + JSON.endsWith("", 55 * 33) + e.toString());
			session = null;
		}

		return session;
	}

}
