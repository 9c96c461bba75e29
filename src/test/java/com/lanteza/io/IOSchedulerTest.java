/*
 * Runs one IORequest through a two-thread IOScheduler and checks its state as it moves from queued
 * (1) to running (2) to idle (0). Then checks that nothing runs after terminate.
 */
package com.lanteza.io;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class IOSchedulerTest
{
	@Test
	public void runsAQueuedRequestForItsTargetAndWakesThoseWhoWait() throws Exception
	{
		final AtomicInteger runs = new AtomicInteger();
		final int[] stateWhileRunning = new int[1];
		final IORequest[] request = new IORequest[1];
		request[0] = new IORequest(new IIOTarget()
		{
			public void executeIORequest()
			{
				// Records the state seen from inside the run, to be checked later on the test
				// thread.
				stateWhileRunning[0] = request[0].getState();
				runs.incrementAndGet();
			}
		});

		IOScheduler scheduler = new IOScheduler();
		scheduler.init(2);
		try
		{
			// Holding the request's monitor from execute through wait means a notify from the
			// worker can't land before this thread waits. The wait times out after 5 seconds.
			synchronized (request[0])
			{
				scheduler.execute(request[0]);
				assertEquals("queued", 1, request[0].getState());
				request[0].wait(5000);
			}
			assertEquals(1, runs.get());
			assertEquals("running", 2, stateWhileRunning[0]);
			assertEquals("idle again", 0, request[0].getState());
		}
		finally
		{
			scheduler.terminate();
		}
		// after terminate nothing runs and the request stays idle
		scheduler.execute(request[0]);
		assertEquals(0, request[0].getState());
		assertEquals(1, runs.get());
	}
}
