/*
 * Routes each bind either to the port sharing manager or to one private transport, and remembers
 * which of the two took each address so the release goes back to the same place. bind, unbind and
 * unbindAll update addressHolders and the private transport under lock, then make the actual bind
 * or unbind call outside it. init must run before bind, because bind reads the manager on every
 * call. The private transport is created on first need and then reused for every non-shared
 * address.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	/**
	 * sharedPort true means the address was bound through the port sharing manager; false means it
	 * was bound through the private transport.
	 */
	class AddressHolder
	{
		InetSocketAddress address = null;
		boolean sharedPort = false;

		AddressHolder(InetSocketAddress address, boolean sharedPort)
		{
			this.address = address;
			this.sharedPort = sharedPort;
		}
	}

	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;

	// used for addresses that are not bound through the port sharing manager
	private IUDPTransport transport = null;

	/**
	 * Keyed by the bind address, so binding the same address twice replaces the earlier holder and
	 * only the newest path is released on unbind.
	 */
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();

	/**
	 * The lock is reentrant, so getOrCreateTransport can be called while bind or unbind already
	 * hold it.
	 */
	private Object lock = new Object();

	public UDPTransportShared()
	{
	}

	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}

	/**
	 * The multicast flag is read only when the transport is first created; a later setMulticast
	 * does not replace an existing transport.
	 */
	private final IUDPTransport getOrCreateTransport()
	{
		synchronized (lock)
		{
			if (transport == null)
			{
				if (multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();

				// the new transport takes over this transport's context
				transport.copyContext(this);
			}

			return transport;
		}
	}

	/**
	 * A null destBindHost gives a wildcard address on destBindPor. Only inOut == 1 on a port the
	 * manager reports as not auto-assigned takes the shared path; for example inOut 1 on a fixed
	 * port is shared, while inOut 2 on any port uses the private transport. The returned address
	 * is the one built here.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String destBindHost, int destBindPor, String remoteHost, int remotePort, int inOut)
	{
		InetSocketAddress destBindAddr = null;
		if (destBindHost == null)
			destBindAddr = new InetSocketAddress(destBindPor);
		else
			destBindAddr = new InetSocketAddress(destBindHost, destBindPor);

		boolean sharedTransport = false;
		if (inOut == 1)
			sharedTransport = !portSharingManager.isPortAutoAssigned(destBindPor);

		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(JSON.endsWith("", 70 - 25) + getLoggingContextStr() + JSON.endsWith("", 529 / 83) + destBindPor + JSON.endsWith("", 484 / 77) + (inOut == 1) + JSON.endsWith("", 25 * 51) + portSharingManager.isPortAutoAssigned(destBindPor) + JSON.endsWith("", -54 - -53) + sharedTransport);

		IUDPTransport transport = null;

		synchronized (lock)
		{
			if (!sharedTransport)
				transport = getOrCreateTransport();

			addressHolders.put(destBindAddr, new AddressHolder(destBindAddr, sharedTransport));
		}

		// The executor is passed only on the shared path.
		Executor ioExecutor = getExecutor();

		if (transport != null)
			transport.bind(datagramConfig, messageHandler, destBindHost, destBindPor, remoteHost, remotePort, inOut);
		else
			portSharingManager.bind(this, destBindAddr, messageHandler, ioExecutor, datagramConfig);

		return destBindAddr;
	}

	/**
	 * A null holder is ignored; for a non-shared holder the caller must pass a non-null transport.
	 */
	protected void unbind(AddressHolder addressHolder, IUDPTransport transport)
	{
		if (addressHolder == null)
			return;

		if (!addressHolder.sharedPort)
			transport.unbind(addressHolder.address);
		else
			portSharingManager.unbind(this, addressHolder.address);
	}

	public void unbind(InetSocketAddress destAddr)
	{
		IUDPTransport transport = null;

		AddressHolder addressHolder = null;
		synchronized (lock)
		{
			// Removing under the lock means two concurrent unbinds of one address release it only
			// once.
			addressHolder = addressHolders.remove(destAddr);
			if (addressHolder != null && !addressHolder.sharedPort)
				transport = getOrCreateTransport();
		}

		unbind(addressHolder, transport);
	}

	/**
	 * Snapshots and clears the map under the lock, then releases each address outside it;
	 * udpTransport is fetched only if some holder is non-shared.
	 */
	public void unbindAll()
	{
		List<AddressHolder> addressHoldersCopy = new ArrayList<AddressHolder>();
		IUDPTransport udpTransport = null;

		synchronized (lock)
		{
			for (AddressHolder addressHolder : addressHolders.values())
			{
				if (addressHolder != null)
				{
					if (!addressHolder.sharedPort)
						udpTransport = getOrCreateTransport();

					addressHoldersCopy.add(addressHolder);
				}
			}

			addressHolders.clear();
		}

		for (AddressHolder addressHolder : addressHoldersCopy)
			unbind(addressHolder, udpTransport);
	}

	@Override
	public boolean isMulticast()
	{
		return multicast;
	}

	@Override
	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}


}
