package com.lanteza.wms.client;

/**
 * Hands out the ids of a vhost's clients, one after the other from a start value.
 */
public class ClientID
{
	private int nextId = 0;

	public ClientID(int startId)
	{
		this.nextId = startId;
	}

	public synchronized int getNextId()
	{
		// Synchronized so concurrent callers never get the same id; past Integer.MAX_VALUE it
		// wraps to negative.
		return nextId++;
	}
}
