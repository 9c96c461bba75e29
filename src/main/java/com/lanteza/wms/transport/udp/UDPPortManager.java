/*
 * Keeps every port it has handed out in one used set under a single lock, plus which base ports
 * were taken as pairs and which of those were auto-assigned. Auto-assignment walks upward two
 * ports at a time from an even start, wraps at the top of the range and skips taken pairs. A
 * caller-chosen base port is recorded as a pair without any check. The socket address set is a
 * separate registry under the same lock.
 */
package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

// hands out the server's RTP/RTCP port pairs and keeps track of the bound socket addresses
public class UDPPortManager
{
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private int nextPort = -1;
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> pairs = new HashSet<Integer>();
	private Set<Integer> autoAssignedPairs = new HashSet<Integer>();
	private Set<SocketAddress> socketAddresses = new HashSet<SocketAddress>();
	private Object lock = new Object();

	/**
	 * Exposes the internal lock so callers can make several calls as one step.
	 */
	public Object getLock()
	{
		return lock;
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			// Returns false when the address is already held, because Set.add refuses duplicates.
			return socketAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized(lock)
		{
			return socketAddresses.remove(socketAddress);
		}
	}

	// the next free even port and the one above it
	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			// nextPort starts at -1, so the first call lands here. The start is rounded up to
			// even: 6970 stays 6970, and 6971 becomes 6972.
			if (nextPort < datagramStartingPort || nextPort > 65534)
				nextPort = datagramStartingPort + (datagramStartingPort % 2);
			int start = nextPort;
			while (usedPorts.contains(nextPort) || usedPorts.contains(nextPort + 1))
			{
				nextPort += 2;
				if (nextPort > 65534)
					nextPort = datagramStartingPort + (datagramStartingPort % 2);
				// Coming back round to the first candidate means no free pair is left, so -1 is
				// returned.
				if (nextPort == start)
					return -1;
			}
			int port = nextPort;
			// The next search begins just past this pair rather than at the start again.
			nextPort += 2;
			usedPorts.add(port);
			usedPorts.add(port + 1);
			pairs.add(port);
			autoAssignedPairs.add(port);
			return port;
		}
	}

	public int acquireUDPPortPair(int basePort)
	{
		synchronized(lock)
		{
			// Recorded as a pair but not as auto-assigned, so isPortAutoAssigned is false for it.
			usedPorts.add(basePort);
			usedPorts.add(basePort + 1);
			pairs.add(basePort);
			return basePort;
		}
	}

	// a port acquired as a pair takes the one above it with it
	public void releaseUDPPortPair(int port)
	{
		synchronized(lock)
		{
			usedPorts.remove(port);
			// The port above is freed only when this port was taken as a pair base. A single port
			// just leaves the used set.
			if (pairs.remove(port))
				usedPorts.remove(port + 1);
			autoAssignedPairs.remove(port);
		}
	}

	public int[] expandToPortPair(int port)
	{
		// Works without the lock or the sets: 6973 gives {6972, 6973}, and 6972 gives the same
		// pair.
		int basePort = port - (port % 2);
		return new int[] {basePort, basePort + 1};
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized(lock)
		{
			// Matches either member of an auto pair: for 6971 the check on 6970 succeeds.
			return autoAssignedPairs.contains(port) || autoAssignedPairs.contains(port - 1);
		}
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		this.datagramStartingPort = datagramStartingPort;
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}
}
