/*
 * Clients registered before start wait in a pending list and are handed out round-robin once start
 * creates the daemon workers. A client-to-worker map lets unregister reach the right worker.
 * Listeners hear of each worker that start creates or that is already running when they are added,
 * and of each worker that halt stops. Worker count, poll frequency and minimum wait are read only
 * by start.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// the idle workers of a vhost: spreads the idle clients over workerCount IdleWorkerUtil threads
public class IdleWorkersUtil
{
	private int workerCount = 4;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private int nextWorker = 0;

	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> clients = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleNotify> pendingClients = new ArrayList<IIdleNotify>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();

	public synchronized void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public synchronized void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public synchronized void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public synchronized void start()
	{
		// At least one worker is created, even when workerCount is zero or negative.
		for (int i = 0; i < Math.max(workerCount, 1); i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerCreate(worker);
		}
		// Workers exist now, so each pending client goes straight to a worker. The same monitor is
		// re-entered here.
		for (IIdleNotify client : pendingClients)
			registerIdleClient(client);
		pendingClients.clear();
	}

	public synchronized void halt()
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerDestroy(worker);
		}
		workers.clear();
		// Registered clients are forgotten rather than moved back to pending, so after a restart
		// they must register again.
		clients.clear();
	}

	// hands the client to the next worker in turn (held until start when no worker runs yet)
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		if (workers.isEmpty())
		{
			pendingClients.add(client);
			return;
		}
		// Round-robin: with 4 workers, successive registrations go to workers 0, 1, 2, 3, 0, 1.
		IdleWorkerUtil worker = workers.get(nextWorker++ % workers.size());
		worker.registerIdleClient(client);
		clients.put(client, worker);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		// A client may still be pending or already placed with a worker, so both places are
		// cleared.
		pendingClients.remove(client);
		IdleWorkerUtil worker = clients.remove(client);
		if (worker != null)
			worker.unregisterIdleClient(client);
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.add(listener);
		for (IdleWorkerUtil worker : workers)
			listener.onIdleWorkerCreate(worker);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}
}
