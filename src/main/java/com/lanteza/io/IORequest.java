package com.lanteza.io;

// one read that the IOScheduler does for its target; state 0: idle, 1: queued, 2: running.
// Those who wait for it wait on the request itself, which is notified when it is idle again.
public class IORequest implements Runnable
{
	private IIOTarget target = null;
	private int state = 0;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	synchronized void setState(int state)
	{
		this.state = state;
		// Only the return to idle wakes waiters.
		if (state == 0)
			notifyAll();
	}

	public void run()
	{
		setState(2);
		try
		{
			target.executeIORequest();
		}
		finally
		{
			// In finally so waiters wake even when the read throws.
			setState(0);
		}
	}
}
