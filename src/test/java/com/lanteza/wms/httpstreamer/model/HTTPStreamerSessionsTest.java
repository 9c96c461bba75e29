/*
 * Checks that HTTPStreamerSessions shuts down and drops a timeout session once more than its
 * timeout has passed since its last touch, or since the first check if it was never touched. One
 * test goes through the context's idle workers, which act asynchronously; the other calls
 * checkTimeout directly with chosen clock values.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;

import org.junit.After;
import org.junit.Test;

/**
 * The vhost's HTTP streamer sessions: a session a request adapter made (getOrCreateSession) is shut down once
 * no request touched it for its timeout; the vhost's idle workers drive the check (HTTPStreamerContext.onIdle).
 */
public class HTTPStreamerSessionsTest
{
	private HTTPStreamerTestSupport support = new HTTPStreamerTestSupport();
	private HTTPStreamerAdapterCupertinoStreamer adapter = new HTTPStreamerAdapterCupertinoStreamer();

	@After
	public void tearDown()
	{
		support.shutdown();
	}

	/**
	 * Every setter runs before addSession so the session is registered fully set up;
	 * setTimeoutSession(true) makes it subject to the checks.
	 */
	private IHTTPStreamerSession newSession(HTTPStreamerSessions sessions, String sessionId, int timeout)
	{
		IHTTPStreamerSession session = adapter.createHTTPSessionInstance();
		session.setSessionId(sessionId);
		session.setVHost(support.vhost);
		session.setAppInstance(support.appInstance);
		session.setHTTPStreamerAdapter(adapter);
		session.setSessionTimeout(timeout);
		session.setTimeoutSession(true);
		sessions.addSession(session);
		return session;
	}

	@Test
	public void idleWorkerShutsDownASessionNoRequestTouched() throws Exception
	{
		HTTPStreamerContext context = new HTTPStreamerContext(support.vhost);
		context.init();
		HTTPStreamerSessions sessions = context.getSessions();
		IHTTPStreamerSession session = newSession(sessions, "1001", 100);

		long now = System.currentTimeMillis();
		session.touch(now);
		context.onIdle(now);
		// The check runs on an idle worker, so the sleep gives it time to act before confirming
		// the session survived at its touch time.
		Thread.sleep(200);
		assertSame(session, sessions.getSession("1001"));

		context.onIdle(now + 1000);
		// 1000 ms exceeds the 100 ms timeout; removal is asynchronous, so poll for up to 100 × 20
		// ms.
		for (int i = 0; i < 100 && sessions.getSession("1001") != null; i++)
			Thread.sleep(20);
		assertNull(sessions.getSession("1001"));
		assertFalse(session.isActive());
		context.shutdown();
	}

	@Test
	public void timeoutCountsFromLastRequestOrFirstCheck()
	{
		HTTPStreamerSessions sessions = new HTTPStreamerSessions(support.vhost);
		IHTTPStreamerSession touched = newSession(sessions, "2001", 3000);
		IHTTPStreamerSession untouched = newSession(sessions, "2002", 3000);
		IHTTPStreamerSession noTimeout = newSession(sessions, "2003", 3000);
		noTimeout.setTimeoutSession(false);

		touched.touch(10000);
		// touched is 3000 ms past its touch at 13000, not more, so it stays; untouched's clock
		// starts at this first check.
		sessions.checkTimeout(12000);
		sessions.checkTimeout(13000);
		assertTrue(touched.isActive());
		assertTrue(untouched.isActive());

		touched.touch(14000);
		// touched: 15001 − 14000 = 1001 ms, kept; untouched: 15001 − 12000 = 3001 > 3000, shut
		// down.
		sessions.checkTimeout(15001);
		assertSame(touched, sessions.getSession("2001"));
		assertNull(sessions.getSession("2002"));
		assertFalse(untouched.isActive());

		// 17001 − 14000 = 3001 removes touched; noTimeout stays because it is excluded from
		// timeout checks.
		sessions.checkTimeout(17001);
		assertNull(sessions.getSession("2001"));
		assertSame(noTimeout, sessions.getSession("2003"));
		assertTrue(noTimeout.isActive());
	}
}
