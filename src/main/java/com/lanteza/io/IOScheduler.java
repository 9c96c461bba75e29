/*
 * Runs file reads on a fixed pool of daemon threads, with at least one thread. execute marks an
 * IORequest queued (state 1) and hands it to the pool, and the request's run moves it to running
 * and then back to idle. init must come first: while no pool exists, or after terminate,
 * executeRaw logs an error and resets an IORequest to idle so that its waiters wake up.
 */
package com.lanteza.io;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

// the file IO threads of a vhost: reads are queued here so that the player threads do not wait on the disk
public class IOScheduler
{
	private ExecutorService executor = null;
	private int poolSize = 0;

	public synchronized void init(int poolSize)
	{
		this.poolSize = Math.max(poolSize, 1);
		final AtomicInteger count = new AtomicInteger();
		executor = Executors.newFixedThreadPool(this.poolSize, new ThreadFactory()
		{
			public Thread newThread(Runnable runnable)
			{
				Thread thread = new Thread(runnable, "IOScheduler-" + count.incrementAndGet());
				// Daemon threads do not keep the JVM alive once other threads end.
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public int getPoolSize()
	{
		return poolSize;
	}

	public void execute(IORequest request)
	{
		request.setState(1);
		executeRaw(request);
	}

	public synchronized void executeRaw(Runnable runnable)
	{
		if (executor == null)
		{
			WMSLoggerFactory.getLogger(IOScheduler.class).error("IOScheduler.executeRaw: not running");
			if (runnable instanceof IORequest)
				((IORequest)runnable).setState(0);
			return;
		}
		executor.execute(runnable);
	}

	public synchronized void terminate()
	{
		if (executor != null)
			executor.shutdownNow();
		executor = null;
	}
}
