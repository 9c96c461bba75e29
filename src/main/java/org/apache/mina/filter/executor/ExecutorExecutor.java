package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

// The server's addition to MINA: hands an ExecutorFilter's work to a shared executor (a vhost's
// thread pool) without giving the filter the pool itself.
public class ExecutorExecutor implements Executor
{
	/**
	 * Only execute reaches the pool, so the filter cannot shut it down or resize it.
	 */
	private Executor executor = null;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
