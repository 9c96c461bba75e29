/*
 * Lets several UDPTransportShared instances share one bound UDP transport for each socket address.
 * bind looks up or creates a SharedPort under the manager lock, registers the caller's handler on
 * it, and then calls sessionOpened outside the lock. unbind removes that handler, closes the
 * underlying transport once the last handler is gone, and then calls sessionClosed. Datagrams
 * arrive at SharedPort.handleMessage, which passes each one to every registered handler through
 * that handler's own runner. init must run before isPortAutoAssigned, because portManager starts
 * out null.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager {
	
	private UDPPortManager portManager = null;
	/**
	 * Keyed by the exact InetSocketAddress and guarded by lock. An entry exists only after its
	 * transport bound successfully.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	private Object lock = new Object();
	
	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}
	
	public void shutdown()
	{
		
	}
	
	public boolean isPortAutoAssigned(int bindPort) {
		return portManager.isPortAutoAssigned(bindPort);
	}
	
	/**
	 * Each call returns a new UDPTransportShared tied to this manager. No port is opened until
	 * that transport calls bind.
	 */
	public IUDPTransport getTransport(boolean multicast)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, multicast);
		return transport;
	}
	
	public void bind(UDPTransportShared transport, InetSocketAddress socketAddress, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig udpDatagramConfig)
	{
		SharedPort sharedPort = null;
		synchronized(lock)
		{
			sharedPort = sharedPorts.get(socketAddress);
			if (sharedPort == null)
			{
				sharedPort = new SharedPort();
				try
				{
					// The first transport to bind an address fixes whether the shared transport is
					// multicast or unicast. Later sharers reuse it whatever their own flag says.
					if (transport.isMulticast())
						sharedPort.transport = new RTPMulticastTransport();
					else
						sharedPort.transport = new RTPUDPTransportMina();
					

					sharedPort.transport.copyContext(transport);
					// SharedPort is passed as the message handler, so every datagram on this
					// address reaches its handleMessage. A null result counts as failure and
					// stores no entry, so the next bind to this address tries again.
					if (sharedPort.transport.bind(udpDatagramConfig, sharedPort, socketAddress.getHostName(), socketAddress.getPort(), null, -1, 1) == null)
						sharedPort = null;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.lastIndexOf(49 - 16, "")+transport.getLoggingContextStr()+""
										+(sharedPort != null)+Base64.lastIndexOf(56 + 20, "")+socketAddress.toString()+Base64.lastIndexOf(586 / 122, "")+e.toString());
					sharedPort = null;
				}
				if (sharedPort != null)
					sharedPorts.put(socketAddress, sharedPort);
				
			}
			// The handler is added under the same lock as the lookup, so a concurrent unbind
			// cannot drop the port in between.
			if (sharedPort != null)
				sharedPort.addHandler(transport, handler, executor);
		}
		// Runs after the lock is released, so the callback does not hold up other bind or unbind
		// calls.
		if (sharedPort != null)
			handler.sessionOpened(sharedPort);

		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(JSON.endsWith("", 363 / 73)+transport.getLoggingContextStr()+""
				+(sharedPort != null)+JSON.endsWith("", 42 + 104)+socketAddress.toString());

	}

	public void unbind(UDPTransportShared transport, InetSocketAddress socketAddress)
	{
		SharedPort sharedPort = null;
		SharedHandler sharedHandler = null;
		synchronized(lock)
		{
			sharedPort = sharedPorts.get(socketAddress);
			if (sharedPort != null)
			{
				sharedHandler = sharedPort.removeHandler(transport);
				// The underlying transport is closed only when its last handler leaves. The map
				// entry is removed first, so it is gone even if unbind throws.
				if (sharedPort.isEmpty())
				{
					sharedPorts.remove(socketAddress);

					try
					{
						sharedPort.transport.unbind(socketAddress);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.lastIndexOf(-22 - 12, "")+transport.getLoggingContextStr()+""
								+(sharedPort != null)+Base64.lastIndexOf(39 * 17, "")+socketAddress.toString()+Base64.lastIndexOf(21 * 61, "")+e.toString());
					}
				}
			}
		}
		// Non-null only if this transport actually had a handler on that port.
		if (sharedHandler != null)
		{
			sharedHandler.handler.sessionClosed(sharedPort);
		}
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.lastIndexOf(1375 / 206, "")+transport.getLoggingContextStr()+""
				+(sharedPort != null)+JSON.endsWith("", 3 * 55)+socketAddress.toString());
	}
	
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			this.transport = transport;
			this.handler = handler;
			this.runner.setExecutor(executor);
		}
	}
	
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Copy-on-write snapshot that handleMessage reads without locking. It is replaced as a
		 * whole after each add or remove.
		 */
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object lock = new Object();

		// IUDPMessageHandler
		@Override
		public void handleMessage(SocketAddress socketAddress, Object message) {
			// The snapshot is read once, so handlers added or removed during delivery take effect
			// from the next message on.
			SharedHandler handlers[] = handlerArray.get();
			if (handlers != null)
			{
				for(int i=0; i<handlers.length; i++)
				{
					handlers[i].runner.handleMessage(socketAddress, handlers[i].handler, message);
				}
			}
		}

		// IUDPMessageHandler
		@Override
		public void sessionOpened(IUDPTransportSession session) {
			
		}

		// IUDPMessageHandler
		@Override
		public void sessionClosed(IUDPTransportSession session) {
			
		}
		
		// IUDPTransportSession
		@Override
		public void write(byte[] srcBuffer, int srcBufferOffset, int srcBufferSize, SocketAddress socketAddress) {
			
		}

		private final void updateHandlerArray()
		{
			SharedHandler [] tmpArray = (SharedHandler[])handlers.values().toArray(new SharedHandler[0]);
			handlerArray.set(tmpArray);
		}
		
		public void addHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			synchronized(lock)
			{
				// put replaces any earlier entry for the same transport, so binding twice keeps
				// only the latest handler and executor.
				handlers.put(transport, new SharedHandler(transport, handler, executor));
				updateHandlerArray();
			}
		}
		
		public boolean isEmpty()
		{
			synchronized(lock)
			{
				return handlers.isEmpty();
			}
		}

		public SharedHandler removeHandler(UDPTransportShared transport)
		{
			SharedHandler handler = null;
			synchronized(lock)
			{
				handler = handlers.remove(transport);
				updateHandlerArray();
			}
			return handler;
		}
	}
	
}
