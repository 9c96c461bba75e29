/*
 * Runs one RTPMulticastListener thread per bound group and port. The listeners sit in a map keyed
 * by that address, which unbind and the counters use to find them. Access to the map is
 * synchronized on the map, and listener unbind calls happen after the lock is released.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// binds a multicast listener per group address: type 2 sends to the group, else it joins the group and receives
public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	private Map<InetSocketAddress, RTPMulticastListener> listeners = new HashMap<InetSocketAddress, RTPMulticastListener>();

	public RTPMulticastTransport()
	{
		// Makes isMulticast report true, overriding the base default of false.
		this.multicast = true;
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handler, String ipAddress, int localPort, String remoteIpAddress, int remotePort, int type)
	{
		// Type 2 uses the remote address and port, when given, as the group to send to; any other
		// type joins the local address and port. Example: type 2 with remote port 5004 and local
		// port 6000 binds 5004; with a remote port of 0 it falls back to 6000.
		boolean isSend = (type == 2);
		String groupAddress = isSend && remoteIpAddress != null ? remoteIpAddress : ipAddress;
		int port = isSend && remotePort > 0 ? remotePort : localPort;
		InetSocketAddress bindAddr = new InetSocketAddress(groupAddress, port);

		RTPMulticastListener listener = new RTPMulticastListener();
		listener.setLoggingContextStr(loggingContextStr);
		listener.setTimeToLive(timeToLive);
		listener.setInterfaceAddress(multicastInterfaceAddress);
		// A null datagram config falls back to defaults; the listener gets mode 2 to send or 1 to
		// receive.
		listener.bind(datagramConfig == null ? new RTPUDPDatagramConfig() : datagramConfig, getExecutor(), handler, groupAddress, port, isSend ? 2 : 1);

		RTPMulticastListener oldListener = null;
		synchronized(listeners)
		{
			// Binding the same group and port again replaces the old listener, which is unbound
			// outside the lock.
			oldListener = listeners.put(bindAddr, listener);
		}
		if (oldListener != null)
			oldListener.unbind();

		listener.setDaemon(true);
		listener.setName("RTPMulticastListener-" + bindAddr);
		listener.start();
		WMSLoggerFactory.getLogger(RTPMulticastTransport.class).debug(loggingContextStr + " " + bindAddr);
		return bindAddr;
	}

	public void unbind(InetSocketAddress bindAddress)
	{
		RTPMulticastListener listener = null;
		synchronized(listeners)
		{
			listener = listeners.remove(bindAddress);
		}
		if (listener != null)
			listener.unbind();
	}

	public void unbindAll()
	{
		List<InetSocketAddress> addrs = null;
		synchronized(listeners)
		{
			// Keys are copied under the lock, so unbind can remove entries while the loop runs.
			addrs = new ArrayList<InetSocketAddress>(listeners.keySet());
		}
		for (InetSocketAddress addr : addrs)
			unbind(addr);
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress bindAddress)
	{
		RTPMulticastListener listener = null;
		synchronized(listeners)
		{
			listener = listeners.get(bindAddress);
		}
		// An unknown address reports 0 instead of failing.
		return listener == null ? 0 : listener.getReceivedPacketCount();
	}

	@Override
	public long getSentPacketCount(InetSocketAddress bindAddress)
	{
		RTPMulticastListener listener = null;
		synchronized(listeners)
		{
			listener = listeners.get(bindAddress);
		}
		return listener == null ? 0 : listener.getSentPacketCount();
	}
}
