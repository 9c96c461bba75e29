package com.lanteza.wms.vhost;

import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The worker threads of a vhost (or of the server): VHostWorkerThreads that keep the vhost as their
 * context and are cleared after each task. The pool keeps its core size and grows as work comes.
 */
public class ThreadPool
{
	private IVHost vhost = null;
	private String name = null;
	private ThreadPoolExecutor executor = null;

	public ThreadPool(IVHost vhost, String name)
	{
		this.vhost = vhost;
		this.name = name;
	}

	/**
	 * Must run before execute or getExecutor, which meet a null executor until then.
	 */
	public synchronized void init(int coreSize)
	{
		final AtomicInteger threadIndex = new AtomicInteger();
		// With a SynchronousQueue no task waits in a queue: each goes to an idle thread or a new
		// one, up to Integer.MAX_VALUE threads. Threads above coreSize end after 60 idle seconds.
		executor = new ThreadPoolExecutor(coreSize, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory()
		{
			public Thread newThread(Runnable runnable)
			{
				Thread thread = new VHostWorkerThread(runnable, vhost);
				thread.setName(name + "-" + threadIndex.incrementAndGet());
				// Daemon threads do not keep the JVM running.
				thread.setDaemon(true);
				return thread;
			}
		})
		{
			// Runs on the worker thread after each task, so per-task state is cleared before the
			// thread takes the next one.
			protected void afterExecute(Runnable runnable, Throwable t)
			{
				Thread thread = Thread.currentThread();
				if (thread instanceof IWorkerThreadClear)
					((IWorkerThreadClear)thread).clear();
			}
		};
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public void execute(Runnable runnable)
	{
		executor.execute(runnable);
	}

	public void terminate()
	{
		// Does nothing before init. Tasks already running still finish.
		if (executor != null)
			executor.shutdown();
	}
}
