/*
 * Registers one recording listener on the session list of the vhost's RTP context and one on the
 * application instance. It then drives a publish session through a create notification and a
 * shutdown, and checks that both listeners logged the same two calls in the same order. The
 * support vhost is shared by the whole class, so the test removes both listeners at its end.
 */
package com.lanteza.wms.rtp.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.ApplicationInstance;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RTP session hooks: listeners of the vhost's RTP sessions and of the application instance hear of each RTP
 * session the server creates and of its shutdown.
 */
public class RTPSessionsTest
{
	private static RTPTestSupport support = null;

	@BeforeClass
	public static void start() throws Exception
	{
		support = new RTPTestSupport("rtpsessionstest");
	}

	@AfterClass
	public static void stop()
	{
		support.shutdown();
	}

	static class Listener implements IRTPSessionNotify
	{
		/**
		 * Each notification is logged as "create <id>" or "destroy <id>", so comparing the lists
		 * checks both the order of the calls and the session they were about.
		 */
		List<String> calls = new ArrayList<String>();

		public void onRTPSessionCreate(RTPSession rtpSession)
		{
			calls.add("create " + rtpSession.getSessionId());
		}

		public void onRTPSessionDestroy(RTPSession rtpSession)
		{
			calls.add("destroy " + rtpSession.getSessionId());
		}
	}

	@Test
	public void listenersHearOfSessionCreateAndShutdown()
	{
		Listener contextListener = new Listener();
		Listener appListener = new Listener();
		support.rtpContext.getSessions().addSessionListener(contextListener);
		((ApplicationInstance)support.appInstance).addRTPListener(appListener);

		RTPStream rtpStream = support.createStream("hooks", RTPStream.MODE_PUBLISH);
		RTPSession session = rtpStream.getSession();
		String id = session.getSessionId();
		// The create notification is fired here by hand. The assertion below expects exactly one
		// create, so building the stream must not have fired one.
		support.rtpContext.getSessions().notifySessionCreate(support.appInstance, session);
		support.rtpContext.shutdownRTPSession(session);

		// For a session id X, the expected log reads "[create X, destroy X]".
		assertEquals("[create " + id + ", destroy " + id + "]", contextListener.calls.toString());
		assertEquals(contextListener.calls, appListener.calls);
		support.rtpContext.getSessions().removeSessionListener(contextListener);
		((ApplicationInstance)support.appInstance).removeRTPListener(appListener);
	}
}
