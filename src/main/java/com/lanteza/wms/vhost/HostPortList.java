/*
 * A list of the vhost's host ports with each call synchronized separately, so reading it by size
 * and then get is not one atomic step.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

/**
 * The host ports of a vhost.
 */
public class HostPortList
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public synchronized void add(HostPort hostPort)
	{
		hostPorts.add(hostPort);
	}

	public synchronized int size()
	{
		return hostPorts.size();
	}

	public synchronized HostPort get(int index)
	{
		return hostPorts.get(index);
	}
}
