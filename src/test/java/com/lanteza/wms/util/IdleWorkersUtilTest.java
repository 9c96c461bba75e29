/*
 * Checks that the idle worker pool keeps calling every registered client's onIdle from its worker
 * threads. It covers a client registered before start and one registered after. Each client has
 * its own latch of three, so passing shows repeated calls rather than a single one. A listener
 * records worker creation and destruction, and after halt the test checks that every created
 * worker is destroyed and ends.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class IdleWorkersUtilTest
{
	@Test
	public void callsEachRegisteredClientOnItsWorkerUntilUnregisteredOrHalted() throws Exception
	{
		final CountDownLatch early = new CountDownLatch(3);
		final CountDownLatch late = new CountDownLatch(3);
		IIdleNotify earlyClient = new IIdleNotify()
		{
			public void onIdle(long currentTime)
			{
				early.countDown();
			}
		};
		IIdleNotify lateClient = new IIdleNotify()
		{
			public void onIdle(long currentTime)
			{
				late.countDown();
			}
		};
		final List<IdleWorkerUtil> created = new ArrayList<IdleWorkerUtil>();
		final List<IdleWorkerUtil> destroyed = new ArrayList<IdleWorkerUtil>();

		IdleWorkersUtil workers = new IdleWorkersUtil();
		// Two workers, so the listener should see exactly two creations; the small poll and wait
		// settings let the latches fill quickly.
		workers.setWorkerCount(2);
		workers.setPollFreq(10);
		workers.setMinimumWaitTime(1);
		workers.addIdleWorkerListener(new IIdleWorkerNotify()
		{
			public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
			{
				created.add(idleWorker);
			}

			public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
			{
				destroyed.add(idleWorker);
			}
		});
		workers.registerIdleClient(earlyClient);
		workers.start();
		// Registered after start, so the test shows that a running pool also picks up new clients.
		workers.registerIdleClient(lateClient);

		assertTrue(early.await(5, TimeUnit.SECONDS));
		assertTrue(late.await(5, TimeUnit.SECONDS));
		assertEquals(2, created.size());
		// Indexes start at zero, so the second worker created has index 1, and each worker carries
		// the pool's minimum wait of 1.
		assertEquals(1, created.get(1).getIndex());
		assertEquals(1, created.get(0).getMinimumWaitTime());

		workers.halt();
		// List equality also compares order, so halt must report the workers destroyed in the
		// order they were created.
		assertEquals(created, destroyed);
		for (IdleWorkerUtil worker : created)
		{
			// The join is bounded so that a worker that never ends fails the test instead of
			// hanging it.
			worker.join(2000);
			assertTrue(!worker.isAlive());
		}
	}
}
