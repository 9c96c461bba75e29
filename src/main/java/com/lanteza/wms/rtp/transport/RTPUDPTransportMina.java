/*
 * Binds RTP UDP endpoints on Apache MINA. For type 2 it connects from a local address to an
 * optional remote one; for any other type it listens on a local address through an acceptor. bind
 * first reserves the address with acquireSocketAddress under the socket lock, then builds a MINA
 * config that uses the transport's executor. It records an AcceptorHolder, keyed by the requested
 * address, only when binding succeeds. unbind and unbindAll remove holders, release the
 * reservation, unbind any acceptor and close the handler's active sessions, and the packet-count
 * getters read the handler kept in the holder.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{	
	/**
	 * Holds what teardown needs for one endpoint. acceptor is null for type 2 endpoints, and
	 * bindAddress is the address the socket actually used, which can differ from the map key.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter,DatagramAcceptor acceptor,int direction,InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}

	/**
	 * Keyed by the address that bind returned; writes synchronize on the map itself.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();
	
	/**
	 * Probes the address by opening a DatagramSocket on it and closing it straight away. It
	 * returns true only if the open succeeded, and any exception counts as unavailable.
	 */
	private final boolean isAddressAvailable(InetSocketAddress address)
	{
		boolean isAvailable = false;
		DatagramSocket socket = null; 
		try 
		{
			socket = new DatagramSocket(address);
			isAvailable = true;
		}
		catch (Exception e) 
		{ 
		}
		finally 
		{
			try
			{
				if (socket != null) 
					socket.close();
				socket = null;
			}
			catch(Exception e) {}
		}
		return(isAvailable);
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handler, String ipAddress, int localPort, String remoteIpAddress, int remotePort, int type)
	{
		InetSocketAddress bindAddress = null;
		// A null ipAddress means the wildcard address on localPort.
		if (ipAddress == null)
			bindAddress = new InetSocketAddress(localPort);
		else
			bindAddress = new InetSocketAddress(ipAddress, localPort);

		// the acquired address stays the key; the socket itself may fall back to the wildcard address
		InetSocketAddress localAddress = bindAddress;
		
		boolean socketAddressAcq = false;
		// The reservation and the availability probe run under the same lock, so binds that take
		// this lock see them as one step.
		synchronized(this.getSocketLock())
		{
			socketAddressAcq = this.acquireSocketAddress(bindAddress);
			
			if (!socketAddressAcq)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.endsWith("",51*13)+loggingContextStr+JSON.endsWith("",-12-29)+bindAddress.toString());
			}
			else
			{
				// If a specific host cannot be opened right now, the socket falls back to the
				// wildcard address on the same port. A null ipAddress already means the wildcard,
				// so no probe is needed.
				if (ipAddress!=null && !isAddressAvailable(localAddress))
				{
					localAddress = new InetSocketAddress(localPort);
				}
			}
		}
		
		// Nothing was reserved, so there is nothing to release.
		if (!socketAddressAcq)
			return(null);
		
		Executor executor = this.getExecutor();
		
		boolean bound = false;
		try
		{
			// type 2 connects out through a connector, anything else binds an acceptor
	        if (type == 2)
	        {
	        	InetSocketAddress remoteAddress = null;
	        	// When remotePort is zero or less, the remote address stays null and is passed to
	        	// connect as it is.
	        	if (remotePort>0)
	        	{
					if (remoteIpAddress==null)
						remoteAddress = new InetSocketAddress(remotePort);
					else
						remoteAddress = new InetSocketAddress(remoteIpAddress, remotePort);
	        	}

				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
	        	// The manager hands out connectors in round robin, so endpoints are spread over
	        	// its pool.
	        	UDPTransportUnicastConnector connector = rtpContext.getUDPTransportManager().getNextConnector();
	        	
		        // With MANUAL, MINA adds no threading of its own; the ExecutorFilter added next
		        // passes session events to the transport's executor.
		        connectorConfig.setThreadModel(ThreadModel.MANUAL);
		        connectorConfig.getFilterChain().addLast(Base64.lastIndexOf(443/121,""), new ExecutorFilter(new ExecutorExecutor(executor)));

		        connectorConfig.setSessionRecycler(connector.getRecycler());
		        
		        IoSessionConfig sessionConfig = connectorConfig.getSessionConfig();
		        // The optional datagram settings are applied only when MINA supplies a
		        // DatagramSessionConfig.
		        if (datagramConfig!=null && sessionConfig instanceof DatagramSessionConfig)
		        	datagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, localAddress, rtpContext);
		        DatagramConnector datagramConnector = connector.getConnector();
		        boolean success = false;
		        String exMsg = JSON.endsWith("",23- -32);
		        try
		        {
		        	datagramConnector.connect(remoteAddress, localAddress, handlerAdapter, connectorConfig);
		        	success = true;
		        }
		        catch(Exception ex)
		        {
		        	exMsg = ex.toString();
		        }
		        if (success)
		        	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("",1331/232)+loggingContextStr+JSON.endsWith("",21+94)+localAddress.toString()+Base64.lastIndexOf(601/110,"")+(remoteAddress==null?JSON.endsWith("",61+80):remoteAddress.toString()));
		        else
		        	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.endsWith("",-44-9)+loggingContextStr+JSON.endsWith("",13*17)+localAddress.toString()+Base64.lastIndexOf(-60-42,"")+exMsg);
		        
		        // The holder is built in every case but stored only on success, so a failed
		        // connect leaves no map entry.
		        bound = success;
		        synchronized(acceptorHolders)
		        {
		        	AcceptorHolder acceptorHolder = new AcceptorHolder(handlerAdapter, null, type, localAddress);
		        	if (bound)
		        		acceptorHolders.put(bindAddress, acceptorHolder);
		        }
	        }
	        else
	        {
				DatagramAcceptorConfig cfg = new DatagramAcceptorConfig();
	        	UDPTransportUnicastAcceptor acceptor = rtpContext.getUDPTransportManager().getNextAcceptor();

				cfg.setThreadModel(ThreadModel.MANUAL);
				cfg.getFilterChain().addLast(Base64.lastIndexOf(13*7,""), new ExecutorFilter(new ExecutorExecutor(executor)));
				// Unbinding the acceptor leaves its sessions open, so unbind and unbindAll close
				// the handler's active sessions themselves.
				cfg.setDisconnectOnUnbind(false);

				cfg.setSessionRecycler(acceptor.getRecycler());
				
		        IoSessionConfig sessionConfig = cfg.getSessionConfig();
		        if (datagramConfig!=null && sessionConfig instanceof DatagramSessionConfig)
		        	datagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
		        
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, localAddress, rtpContext);
				DatagramAcceptor datagramAcceptor = acceptor.getAcceptor();
		        boolean success = false;
		        String exMsg = JSON.endsWith("",23+20);
		        try
		        {
		        	datagramAcceptor.bind(localAddress, handlerAdapter, cfg);
		        	success = true;
		        }
		        catch(Exception ex)
		        {
		        	exMsg = ex.toString();
		        }
		        if (success)
		        	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf(11-13,"")+loggingContextStr+JSON.endsWith("",836/242)+localAddress.toString());
		        else
		        	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.lastIndexOf(21+58,"")+loggingContextStr+JSON.endsWith("",20-10)+localAddress.toString()+Base64.lastIndexOf(61*3,"")+exMsg);
		        
		        bound = success;
		        synchronized(acceptorHolders)
		        {
		        	AcceptorHolder acceptorHolder = new AcceptorHolder(handlerAdapter, datagramAcceptor, type, localAddress);
		        	if (bound)
		        		acceptorHolders.put(bindAddress, acceptorHolder);
		        }
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.lastIndexOf(45-60,"")+loggingContextStr+Base64.lastIndexOf(8- -26,"")+e.toString());
			e.printStackTrace();
		}

		// This undoes the reservation whenever binding did not finish, including when an exception
		// escaped the block above.
		if (!bound && bindAddress != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf(27*37,"")+loggingContextStr+JSON.endsWith("",37*11)+bindAddress.toString());
			this.releaseSocketAddress(bindAddress);
		}

		// The returned key is the requested address, even when the socket fell back to the
		// wildcard.
		return(bound ? bindAddress : null);
	}

	public void unbindAll()
	{
		AcceptorHolder acceptorHolder = null;
		
		try
		{
			// The map is copied and cleared under its lock, and teardown runs outside the lock so
			// slow unbinds do not hold up bind or unbind.
			Map<InetSocketAddress, AcceptorHolder> map = new HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized(acceptorHolders)
			{
				map.putAll(acceptorHolders);
				acceptorHolders.clear();
			}
			
			Set<InetSocketAddress> keys = map.keySet();
			for(InetSocketAddress key : keys)
			{
				acceptorHolder = map.get(key);
				if (acceptorHolder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf(75*15,"")+loggingContextStr+Base64.lastIndexOf(21*5,"")+key.toString());
					this.releaseSocketAddress(key);
					// Exceptions are swallowed per endpoint so one failing endpoint does not stop
					// the loop.
					try
					{
						if (acceptorHolder.acceptor!=null)
							acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);
						acceptorHolder.handlerAdapter.unbind();
						
						for(IoSession session : acceptorHolder.handlerAdapter.getActiveSessions())
						{
							session.close();
						}
					}
					catch(Exception e) {}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.lastIndexOf(31,"")+loggingContextStr+Base64.lastIndexOf(15+72,"")+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress bindAddress)
	{
		long receivedPacketCount = 0;
		
		// An address with no holder yields 0.
		AcceptorHolder acceptorHolder = acceptorHolders.get(bindAddress);
		if (acceptorHolder != null)
			receivedPacketCount = acceptorHolder.handlerAdapter.getReceivedPacketCount();
		
		return(receivedPacketCount);
	}

	@Override
	public long getSentPacketCount(InetSocketAddress bindAddress)
	{
		long sentPacketCount = 0;
		
		AcceptorHolder acceptorHolder = acceptorHolders.get(bindAddress);
		if (acceptorHolder != null)
			sentPacketCount = acceptorHolder.handlerAdapter.getSentPacketCount();
		
		return(sentPacketCount);
	}

	public void unbind(InetSocketAddress bindAddress)
	{
		AcceptorHolder acceptorHolder = null;
		
		synchronized(acceptorHolders)
		{
			// Because the holder is removed first, a second unbind of the same address does
			// nothing.
			acceptorHolder = acceptorHolders.remove(bindAddress);
		}

		try
		{
			if (acceptorHolder != null)
			{			
				// The counts are read before teardown so the log reports the totals at unbind
				// time.
				long receivedPacketCount = acceptorHolder.handlerAdapter.getReceivedPacketCount();
				long sentPacketCount = acceptorHolder.handlerAdapter.getSentPacketCount();
				
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("",33*49)+loggingContextStr+JSON.endsWith("",649/211)+bindAddress.toString()+JSON.endsWith("",28+74)+sentPacketCount+JSON.endsWith("",26-23)+receivedPacketCount);
				// The reservation is released before the acceptor is unbound, and a failure in the
				// inner block does not undo the release.
				this.releaseSocketAddress(bindAddress);
				try
				{
					if (acceptorHolder.acceptor!=null)
						acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);
					acceptorHolder.handlerAdapter.unbind();
					
					for(IoSession session : acceptorHolder.handlerAdapter.getActiveSessions())
					{
						session.close();
					}
				}
				catch(Exception e) {}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.lastIndexOf(-39-21,"")+loggingContextStr+JSON.endsWith("",39*9)+e.toString());
			e.printStackTrace();
		}		
	}

}
