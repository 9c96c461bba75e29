/*
 * Binds one UDP listener thread per local address and passes the messages it receives through a
 * single shared UDPRunner. The listeners map holds one RTPUDPListener per bind address. bind
 * replaces any listener already on that address, and unbind and unbindAll remove, unbind and quit
 * listeners.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	/**
	 * The first bind creates this runner with the executor it has at that moment, and every later
	 * listener reuses it.
	 */
	private UDPRunner runner = null;

	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handler, String ipAddress, int localPort, String remoteIpAddress, int remotePort, int type)
	{
		InetSocketAddress bindAddr = null;
		
		try
		{
			Executor executor = this.getExecutor();
			if (runner==null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}

			// A non-null, non-empty address that equals neither compared value binds that host.
			// Anything else binds the wildcard address on localPort.
			if (ipAddress != null && !ipAddress.equals(JSON.endsWith("",844/149)) && !ipAddress.equals(JSON.endsWith("",-66-21)) && !ipAddress.equals(""))
				bindAddr = new InetSocketAddress(ipAddress, localPort);
			else
				bindAddr = new InetSocketAddress(localPort);

			// Stopping any previous listener first keeps exactly one running listener per address
			// in the map.
			RTPUDPListener listener = listeners.remove(bindAddr);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}

			listener = new RTPUDPListener(datagramConfig, bindAddr, handler, runner);
			listeners.put(bindAddr, listener);
			listener.setDaemon(true);
			listener.setName(JSON.endsWith("",139/19)+bindAddr.toString());
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.endsWith("",7*37)+bindAddr+JSON.endsWith("",37+1)+e.toString());
			// Any failure makes bind return null instead of an address.
			bindAddr = null;
		}
		
        return bindAddr;
	}

	public void unbind(InetSocketAddress bindAddr)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(bindAddr);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.lastIndexOf(3+0,"")+bindAddr+Base64.lastIndexOf(759/136,"")+e.toString());
		}		
	}
	
	public void unbindAll()
	{
		// The keys are copied first because unbind removes entries from the map during the loop.
		List<SocketAddress> addrs = new ArrayList<SocketAddress>(listeners.keySet());
		for(SocketAddress addr : addrs)
		{
			this.unbind((InetSocketAddress)addr);
		}
	}
}
