/*
 * Manages incoming multicast receivers for a virtual host. Each bind starts a dedicated
 * MulticastListener thread and wraps it in a MulticastIncomingConnection, which is tracked in a
 * list alongside a running count. init must run first, because bind hands the listener the
 * executor taken from the host's transport thread pool. unbind drops a tracked connection and
 * tells its listener to leave the group and stop.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{
	private IVHost vhost = null;
	@SuppressWarnings("unused")
	private int connectionIndex = -1;
	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;

	public void init(int connectionIndex, IVHost vhost)
	{
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port)
	{
		MulticastIncomingConnection connection = null;
		try
		{
			// The list and counter are only changed under lock, so concurrent binds, unbinds and
			// count reads stay consistent.
			synchronized(lock)
			{
				MulticastListener listener = new MulticastListener();
				listener.bind(config, executor, handler, address, port);
				connection = new MulticastIncomingConnection(this, listener);
				connections.add(connection);
				connectionCount++;
				// Daemon status keeps the receive thread from holding the JVM open at shutdown;
				// both settings must come before start.
				listener.setDaemon(true);
				listener.setPriority(Thread.MAX_PRIORITY);
				listener.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.lastIndexOf(-19 + 117, "")+e.toString());
			e.printStackTrace();
		} 
		
		// Null when the listener or connection could not be created; the error is logged rather
		// than thrown.
		return connection;
	}
	
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		MulticastIncomingConnection mc = null;
		
		try
		{
			synchronized(lock)
			{
				// Connections of another type, or ones already unbound, are ignored, so a second
				// unbind of the same connection changes nothing.
				if (connection instanceof MulticastIncomingConnection && connections.contains(connection))
				{
					mc = (MulticastIncomingConnection)connection;
					connectionCount--;
					connections.remove(mc);
				}
			}
			
			// The listener is stopped after lock is released, under the connection's own monitor,
			// so leaving the group does not block other binds.
			if (mc != null)
			{
				synchronized(mc)
				{
					mc.isOpen = false;
					mc.listener.unbind();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.lastIndexOf(3 - 58, "")+e.toString());
			e.printStackTrace();
		}

	}
	
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}

}
