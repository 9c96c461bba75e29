package com.lanteza.wms.netconnection;

/**
 * Hands out the ids of a vhost's NetConnections, one after the other from a start value.
 */
public class NetConnectionID
{
	private int nextId = 0;

	public NetConnectionID(int startId)
	{
		this.nextId = startId;
	}

	/**
	 * Returns the current id and then increments it; synchronized, so two threads never get the
	 * same id.
	 */
	public synchronized int incNetConnectionID()
	{
		return nextId++;
	}
}
