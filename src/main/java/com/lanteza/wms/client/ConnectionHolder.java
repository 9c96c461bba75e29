package com.lanteza.wms.client;

/**
 * A connection as its counters see it: its client (if any), its type and whether it was taken in
 * (grabbed) and accepted. A connection is counted once and released once.
 */
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	/**
	 * @return true if the connection was not taken in before (it is now, accepted or not)
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		// A second grab returns false and keeps the first accepted flag, so a connection is
		// counted once.
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * @return {was taken in, was accepted}; the connection is free again
	 */
	public synchronized boolean[] releaseConnection()
	{
		// Returns the state from before the clear, so the caller knows what to count down; a
		// second release returns {false, false}.
		boolean[] state = { grabbed, accepted };
		grabbed = false;
		accepted = false;
		return state;
	}

	public synchronized boolean isAccepted()
	{
		// False until grabbed, and false again after release.
		return grabbed && accepted;
	}
}
