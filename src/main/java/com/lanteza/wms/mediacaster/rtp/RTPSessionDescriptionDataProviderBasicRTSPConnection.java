/*
 * Opens outbound TCP connections through Apache MINA for the RTSP session description code, using
 * one shared instance. getInstance hands out that instance, getConnector builds the
 * SocketConnector and its config the first time it is needed, and connect blocks until the attempt
 * finishes. Callers get an IoSession whose events go to the IoHandlerAdapter they passed in, or
 * null if the connection failed.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	/**
	 * Monitor for getInstance, so that two threads making the first call at the same time still
	 * produce only one instance.
	 */
	private static Object lock = new Object();

	/**
	 * Returns the shared object and creates it on the first call; the check and the assignment
	 * both happen while lock is held.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized (lock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
		}
	}

	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostConfig = new HostPortConfig();

	/**
	 * Sets address reuse and keep-alive on hostConfig here; they reach the socket settings only
	 * when getConnector copies hostConfig into connectorConfig.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostConfig.setReuseAddress(true);
		hostConfig.setKeepAlive(true);
	}

	/**
	 * Creates connector and connectorConfig together on the first call and applies hostConfig to
	 * the config, so connectorConfig is non-null once this has run.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostConfig.configureSocketConnector(connectorConfig);
		}
		return connector;
	}

	public IoSession connect(IoHandlerAdapter handler, String ipAddress, int port, int timeout, String bindIpAddress)
	{
		ConnectFuture future = null;
		IoSession session = null;
		try
		{
			SocketConnector connector = getConnector();
			// The timeout is written into the single shared config on each call, so the most
			// recent caller's value is the one in force.
			connectorConfig.setConnectTimeout(timeout);
			future = null;
			// With a bind address the local port is 0, which lets the operating system choose a
			// free port on that interface.
			if (bindIpAddress != null)
				future = connector.connect(new InetSocketAddress(ipAddress, port), new InetSocketAddress(bindIpAddress, 0), handler, connectorConfig);
			else
				future = connector.connect(new InetSocketAddress(ipAddress, port), handler, connectorConfig);
			// Blocks until the connect attempt succeeds or fails; getSession then either returns
			// the session or throws RuntimeIOException.
			future.join();
			session = future.getSession();
		}
		catch (RuntimeIOException e)
		{
			// A failed connect is logged with the target address and port plus the exception, and
			// null is returned instead of the exception being propagated.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(JSON.endsWith("", 46 - 19) + ipAddress + "" + port + Base64.lastIndexOf(89 - 59, "") + e.toString());
			return null;
		}
		return session;
	}

}
