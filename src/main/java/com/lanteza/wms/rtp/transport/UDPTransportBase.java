/*
 * Shared state and helpers for UDP transports: the RTP context, logging prefix, multicast TTL and
 * interface, and multicast flag. The executor, socket lock and socket address acquire/release all
 * go through the RTP context, so setRTPContext or copyContext must run first or these calls throw
 * a NullPointerException. copyContext copies everything except the multicast flag.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

public abstract class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	protected String loggingContextStr = "";
	/**
	 * Default multicast TTL of 63 hops, which RTPMulticastTransport.bind passes to its listeners.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected boolean multicast = false;

	public void copyContext(UDPTransportBase transport)
	{
		this.rtpContext = transport.rtpContext;
		this.loggingContextStr = transport.loggingContextStr;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
	}

	// the vhost's transport threads handle the incoming datagrams
	public Executor getExecutor()
	{
		return rtpContext.getVHost().getTransportThreadPool().getExecutor();
	}

	public Object getSocketLock()
	{
		return rtpContext.getLock();
	}

	public boolean acquireSocketAddress(InetSocketAddress address)
	{
		return rtpContext.acquireSocketAddress(address);
	}

	public boolean releaseSocketAddress(InetSocketAddress address)
	{
		return rtpContext.releaseSocketAddress(address);
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}

	/**
	 * Both base counters report 0; RTPMulticastTransport overrides them with per-listener counts.
	 */
	public long getReceivedPacketCount(InetSocketAddress bindAddress)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress bindAddress)
	{
		return 0;
	}
}
