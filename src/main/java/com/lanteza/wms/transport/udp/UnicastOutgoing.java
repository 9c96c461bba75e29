/*
 * Opens unicast UDP connections to remote addresses over a fixed-size array of MINA
 * DatagramConnectors. The connectors are created lazily and each is filled to MINCONNECTIONS
 * before the load is spread by least use. init must run first: it sizes the array and takes the
 * vhost's transport executor, which drives both the connectors and each session's filter chain.
 * connect and disconnect update the per-connector counts, the connection list and the total under
 * one lock. disconnect then unbinds the handler and closes the session outside that lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

// unicast UDP out through a few shared MINA datagram connectors
public class UnicastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Per-connector count below which a connector is picked before a less-used later one. It is a
	 * mutable static shared by every instance.
	 */
	public static int MINCONNECTIONS = 20;

	private Executor executor = null;
	private ConnectorHolder[] connectors = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	/**
	 * Total of open connections, kept equal to the list size by connect and disconnect.
	 */
	private long connectionCount = 0;

	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;

		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}

	// nothing comes back on an outgoing connection
	class OutgoingHandler implements IUDPMessageHandler
	{
		public void handleMessage(SocketAddress socketAddr, Object message)
		{
		}

		public void sessionOpened(IUDPTransportSession session)
		{
		}

		public void sessionClosed(IUDPTransportSession session)
		{
		}
	}

	public void init(int connectorCount, IVHost vhost)
	{
		connectors = new ConnectorHolder[connectorCount];
		executor = vhost.getTransportThreadPool().getExecutor();
	}

	// picks the first empty or lightly used connector, else the least used one
	private final int allocateConnectorIndex()
	{
		// When every connector already holds MINCONNECTIONS or more, the lowest count wins and
		// ties go to the earlier slot. For example, counts 25, 21, 30 give index 1.
		int index = 0;
		int count = Integer.MAX_VALUE;
		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				// A null slot is reached only after every earlier slot is full, so slots are
				// created from the left and nulls stay at the end.
				connectors[i] = new ConnectorHolder(new DatagramConnector(executor));
				index = i;
				break;
			}
			else if (connectors[i].count < MINCONNECTIONS)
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

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port)
	{
		UnicastOutgoingConnection connection = null;
		try
		{
			synchronized(lock)
			{
				int connectorIndex = allocateConnectorIndex();
				ConnectorHolder connectorHolder = connectors[connectorIndex];
				InetSocketAddress remoteAddress = new InetSocketAddress(address, port);

				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
				// MANUAL plus the ExecutorFilter runs the session's events on the vhost executor
				// rather than in a thread model picked by MINA.
				connectorConfig.setThreadModel(ThreadModel.MANUAL);
				connectorConfig.getFilterChain().addLast("executor", new ExecutorFilter(new ExecutorExecutor(executor)));
				IoSessionConfig sessionConfig = connectorConfig.getSessionConfig();
				// A null config, or a session config that is not datagram-specific, keeps MINA's
				// defaults.
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)sessionConfig);

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(new OutgoingHandler(), remoteAddress, null);
				ConnectFuture connectFuture = connectorHolder.connector.connect(remoteAddress, handlerAdapter, connectorConfig);
				// Blocks until the connect completes while still holding the lock, so other
				// connect and disconnect calls wait on it.
				connectFuture.join();

				connection = new UnicastOutgoingConnection(this, connectorHolder.connector, connectorIndex, handlerAdapter, connectFuture);
				connections.add(connection);
				// Counts are raised only after a completed connect; an exception skips them.
				connectorHolder.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			// On failure the error is logged and null is returned.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(address + ":" + port + " " + e.toString());
		}
		return connection;
	}

	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		UnicastOutgoingConnection uc = null;
		synchronized(lock)
		{
			// Connections not in the list, such as a second disconnect of the same one, are
			// ignored, so counts fall only once.
			if (connection instanceof UnicastOutgoingConnection && connections.contains(connection))
			{
				uc = (UnicastOutgoingConnection)connection;
				connectors[uc.connectorIndex].count--;
				connectionCount--;
				connections.remove(uc);
			}
		}
		if (uc != null)
		{
			synchronized(uc)
			{
				uc.isOpen = false;
				uc.handlerAdapter.unbind();
				// The session exists only if the connect succeeded.
				if (uc.connectFuture.isConnected())
					uc.connectFuture.getSession().close();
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
