/*
 * Binds unicast UDP listen addresses onto a fixed-size pool of MINA DatagramAcceptors and spreads
 * the bindings by per-acceptor counts. bind picks an acceptor and builds a config that runs events
 * on the vhost transport executor. It tries the requested address, then the wildcard on the same
 * port, and records a UnicastIncomingConnection on success. unbind reverses the counts and list
 * entry under lock, then unbinds from the acceptor outside it. init must run first, because it
 * sizes the connector array and fetches the executor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming {
	
	/**
	 * A mutable static shared by all instances. An acceptor with fewer bindings than this is
	 * filled before others are considered.
	 */
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder[] connectors = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0L;
	
	public UnicastIncoming()
	{
	}
	
	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	// picks the first empty or lightly used connector, else the least used one
	private final int allocateConnectorIndex()
	{
		// Must run under lock, because it creates acceptors lazily in the first empty slot.
		// Example with MINCONNECTIONS 20 and counts [25, 22, 30]: no slot is empty or below 20, so
		// the least used slot, index 1, is returned. With counts [25, 10], index 1 is returned at
		// once. With zero connectors it still returns 0, and the array access then fails inside
		// bind's outer catch, so bind returns null.
		int index = 0;
		int count = Integer.MAX_VALUE;
		
		for(int i=0; i<connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramAcceptor(executor));
				index = i;
				break;
			}
			else if (connectors[i].count  < MINCONNECTIONS)
			{
				index = i;
				break;
			}
			else if (connectors[i].count < count)
			{
				count = connectors[i].count;
				index = i;
			}
		}
		
		return index;
	}

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handlerAdapter, String bindAddress, int bindPort)
	{
		UnicastIncomingConnection connection = null;
		
		try
		{
			synchronized(lock)
			{
				int connectorIndex = allocateConnectorIndex();
				ConnectorHolder connectorHolder = connectors[connectorIndex];
				boolean bOK = false;
				
				// A null bindAddress binds the wildcard address.
				InetSocketAddress socketAddress = bindAddress == null ? new InetSocketAddress(bindPort) : new InetSocketAddress(bindAddress, bindPort);
				DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
				// MANUAL stops MINA from adding its own thread pool, and the ExecutorFilter hands
				// events to the vhost executor instead.
				acceptorConfig.setThreadModel(ThreadModel.MANUAL);
				acceptorConfig.getFilterChain().addLast(Base64.lastIndexOf(-59 - 47, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
	
				IoSessionConfig sessionConfig = acceptorConfig.getSessionConfig();
				// Datagram socket options are applied only when a config is given and the session
				// config is a datagram one.
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig) sessionConfig);
				
				RTPUDPHandler udpHandler = new RTPUDPHandler(handlerAdapter, socketAddress, null);
	
				String bindError = JSON.endsWith("", -63 - 51);
				try
				{
					connectorHolder.acceptor.bind(socketAddress, udpHandler, acceptorConfig);
					bOK = true;
				}
				catch(Exception e)
				{
					bindError = e.toString();
				}
	
				// retry on the wildcard address with the same port
				if (!bOK && socketAddress.getAddress() != null)
				{
					// A new RTPUDPHandler is built because the handler holds the address it
					// serves. getAddress is null only for an unresolved host, which skips this
					// retry. A wildcard first attempt is tried once more.
					socketAddress = new InetSocketAddress(socketAddress.getPort());
					udpHandler = new RTPUDPHandler(handlerAdapter, socketAddress, null);
					
					try
					{
						connectorHolder.acceptor.bind(socketAddress, udpHandler, acceptorConfig);
						bOK = true;
					}
					catch(Exception e)
					{
						bindError = e.toString();
					}
				}
	
				// On failure no connection is recorded and the counts stay unchanged, so bind
				// returns null.
				if (!bOK)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.endsWith("", -59 - 60) + socketAddress.toString() + JSON.endsWith("", 27 - -38) + bindError);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", 19 - 33) + socketAddress.toString());
					connection = new UnicastIncomingConnection(this, connectorHolder.acceptor, connectorIndex, udpHandler);
					connections.add(connection);
					// This count is what allocateConnectorIndex balances on, and unbind decrements
					// it.
					connectorHolder.count++;
					connectionCount++;
				}
			}
		}
		catch(Exception e)
		{
			// Any unexpected exception, including one from allocation, leaves connection null.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.endsWith("", 17 * 37)+e.toString());
			e.printStackTrace();
		}
		
		return connection;
	}

	public void unbind(IUDPTransportIncomingConnection connection)
	{
		UnicastIncomingConnection unicastConnection = null;
		try
		{
			synchronized(lock)
			{
				if (connection instanceof UnicastIncomingConnection)
				{
					// Only connections still listed by this instance are processed, so a repeated
					// or foreign unbind does nothing.
					if (connections.contains(connection))
					{
						unicastConnection = (UnicastIncomingConnection) connection;
						int connectorIndex = unicastConnection.connectorIndex;
						connectors[connectorIndex].count--;
						connectionCount--;
						connections.remove(unicastConnection);
					}
				}
			}
			if (unicastConnection != null)
			{
				// The socket work runs outside the pool lock, so other bind and unbind calls on
				// this instance are not blocked while the acceptor unbinds.
				synchronized(unicastConnection)
				{
					unicastConnection.handlerAdapter.unbind();
					unicastConnection.acceptor.unbind(unicastConnection.getAddress());
				}
			}
	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.lastIndexOf(380 / 119, "")+e.toString());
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

	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}
}
