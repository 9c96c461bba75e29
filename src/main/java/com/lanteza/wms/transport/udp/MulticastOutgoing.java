/*
 * Creates outgoing multicast connections for a virtual host and spreads them over a fixed array of
 * shared UDPSender holders sized by init. connect picks a holder, opens a socket on the port,
 * joins the group and connects to the group address, then records the connection and raises the
 * holder's count and the overall count. disconnect lowers those counts and closes the socket. init
 * must run before connect, because connect reads the holder array and executor that init sets.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * A holder with fewer connections than this is reused straight away, before any search for the
	 * least-loaded holder.
	 */
	public static int MINCONNECTIONS = 20;
	private int connectorCount = -1;
	private IVHost vhost = null;
	private Executor executor = null;
	private ConnectorHolder[] connectorHolders = null;
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount = 0;
	
	class ConnectorHolder
	{
		/**
		 * Number of open connections assigned to this holder's sender, raised in connect and
		 * lowered in disconnect.
		 */
		public int count = 0;
		public UDPSender sender = null;
		
		public ConnectorHolder(UDPSender sender)
		{
			this.sender = sender;
		}
	}
	
	public void init(int connectionCount, IVHost vhost)
	{
		this.connectorCount = connectionCount;
		this.connectorHolders = new ConnectorHolder[connectionCount];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Scans in index order and stops at the first empty slot, creating its sender, or at the first
	 * holder under MINCONNECTIONS. Only when every holder has at least that many does it pick the
	 * lowest count, keeping the lowest index on ties: with counts 25, 21, 23 it returns 1. Callers
	 * must hold lock because it may fill a slot.
	 */
	private final int selectConnector()
	{
		int selected = 0;
		int min = Integer.MAX_VALUE;
		for(int i=0;i<this.connectorHolders.length;i++)
		{
			// connector not created create and use it
			if (this.connectorHolders[i] == null)
			{
				UDPSender uc = new UDPSender(executor);
				this.connectorHolders[i] = new ConnectorHolder(uc);
				selected = i;
				break;
			}
			else
			{
				// connector is less then minimum holder use it
				if (this.connectorHolders[i].count < MINCONNECTIONS)
				{
					selected = i;
					break;
				}
				else
				{
					// check if this connector is less then the least used one
					if (this.connectorHolders[i].count < min)
					{
						min = this.connectorHolders[i].count;
						selected = i;
					}
				}
			}
		}
		return selected;
	}
	
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port)
	{
		MulticastOutgoingConnection connection = null;
		MulticastSocket socket = null;
		
		try
		{
			synchronized(lock)
			{
				int connectorIndex = this.selectConnector();
				ConnectorHolder ch = this.connectorHolders[connectorIndex];
				InetAddress group = InetAddress.getByName(address);
				socket = new MulticastSocket(port);
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				socket.setSoTimeout(config.getMulticastTimeout());
				socket.joinGroup(group);
				// the connection's datagrams carry no address: they go to the group
				socket.connect(group, port);
				connection = new MulticastOutgoingConnection(this, socket, ch.sender, connectorIndex);
				connections.add(connection);
				// The holder count is keyed by connectorIndex, which disconnect reads back from
				// the connection to lower the same holder's count.
				ch.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(Base64.lastIndexOf(115 - 1, "")+e.toString());
		}
		
		// A socket opened before a later step failed is closed here so it is not left open; the
		// null connection is returned.
		if (connection == null)
		{
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (Exception e)
				{
				}
				finally
				{
					socket = null;
				}
			}
		}
		
		return connection;
	}
	
	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		MulticastOutgoingConnection mc = null;
		MulticastSocket ms = null;
		try
		{
			synchronized(lock)
			{
				// Only a connection from this transport that is still tracked is counted down, so
				// a repeated disconnect changes no counts.
				if (connection instanceof MulticastOutgoingConnection && connections.contains(connection))
				{
					mc = (MulticastOutgoingConnection)connection;
					int connectorIndex = mc.connectorIndex;
					this.connectorHolders[connectorIndex].count--;
					connectionCount--;
					ms = mc.socket;
					connections.remove(mc);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(Base64.lastIndexOf(-34 - 31, "")+e.toString());
		}
		
		if (mc != null)
		{
			// Holding the connection's monitor makes the close wait for any send in progress,
			// since both send methods synchronize on the connection; later sends see isOpen false
			// and do nothing.
			synchronized(mc)
			{
				mc.isOpen = false;
				if (ms != null)
				{
					try
					{
						ms.close();
					}
					catch (Exception e)
					{
					}
					finally
					{
						ms = null;
					}
				}
			}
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
