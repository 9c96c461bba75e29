/*
 * Holds optional socket options and copies onto a MINA connector or acceptor config only those
 * that were set. Connectors also get the connect timeout; acceptors get the backlog and
 * reuse-address on the acceptor itself. Both then share configureSession for per-session options.
 * Boolean options use null to mean unset.
 */
package com.lanteza.wms.vhost;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;

/**
 * Socket settings of a host port or of outgoing connections; a setting left at -1 (or unset) keeps
 * the socket's default.
 */
public class HostPortConfig
{
	private int acceptorBackLog = -1;
	private int connectionTimeout = -1;
	private Boolean reuseAddress = null;
	private int receiveBufferSize = -1;
	private int readBufferSize = -1;
	private int sendBufferSize = -1;
	private int trafficClass = -1;
	private Boolean keepAlive = null;
	private Boolean oobInline = null;
	private int soLinger = -1;
	private Boolean tcpNoDelay = null;

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = Boolean.valueOf(reuseAddress);
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = Boolean.valueOf(keepAlive);
	}

	public void setOobInline(boolean oobInline)
	{
		this.oobInline = Boolean.valueOf(oobInline);
	}

	public void setSoLinger(int soLinger)
	{
		this.soLinger = soLinger;
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = Boolean.valueOf(tcpNoDelay);
	}

	private final void configureSession(SocketSessionConfig config)
	{
		if (reuseAddress != null)
			config.setReuseAddress(reuseAddress.booleanValue());
		// Buffer sizes must be positive, so 0, like -1, leaves the default.
		if (receiveBufferSize > 0)
			config.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			config.setSendBufferSize(sendBufferSize);
		// Zero counts as set for traffic class and linger; only negatives are skipped.
		if (trafficClass >= 0)
			config.setTrafficClass(trafficClass);
		if (keepAlive != null)
			config.setKeepAlive(keepAlive.booleanValue());
		if (oobInline != null)
			config.setOobInline(oobInline.booleanValue());
		if (soLinger >= 0)
			config.setSoLinger(soLinger);
		if (tcpNoDelay != null)
			config.setTcpNoDelay(tcpNoDelay.booleanValue());
	}

	public void configureSocketConnector(SocketConnectorConfig config)
	{
		// A timeout of 0 or less leaves the connector's default.
		if (connectionTimeout > 0)
			config.setConnectTimeout(connectionTimeout);
		configureSession(config.getSessionConfig());
	}

	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
		// A backlog of 0 or less leaves the acceptor's default.
		if (acceptorBackLog > 0)
			config.setBacklog(acceptorBackLog);
		// Reuse-address goes on the acceptor's config as well as onto each session's.
		if (reuseAddress != null)
			config.setReuseAddress(reuseAddress.booleanValue());
		configureSession(config.getSessionConfig());
	}
}
