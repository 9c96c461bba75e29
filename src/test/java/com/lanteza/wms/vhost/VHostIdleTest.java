/*
 * Runs one virtual host from a fresh temporary home directory; it is created before the tests and
 * shut down after them, so both tests share it. The idle test connects a real MINA session over
 * the in-VM pipe transport, attaches it to a client and waits for the connector handler's
 * sessionIdle. The watchdog test lowers the client timeout and then polls until the client is
 * gone.
 */
package com.lanteza.wms.vhost;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.client.Client;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.transport.vmpipe.VmPipeAcceptor;
import org.apache.mina.transport.vmpipe.VmPipeAddress;
import org.apache.mina.transport.vmpipe.VmPipeConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The vhost's idle workers tell an RTMP session that went quiet for its client's idle frequency, and
 * its watchdog drops clients that were not touched for the client timeout.
 */
public class VHostIdleTest
{
	private static final String VHOST = "idletest";
	private static File home = null;
	private static VHost vhost = null;

	@BeforeClass
	public static void startVHost() throws Exception
	{
		home = Files.createTempDirectory("idletest").toFile();
		// The vhost is obtained under this name first, then initialised with the home path ending
		// in a separator.
		vhost = (VHost)VHostSingleton.getInstance(VHOST, true);
		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);
	}

	@AfterClass
	public static void stopVHost()
	{
		VHostSingleton.shutdown(VHOST);
		home.delete();
	}

	@Test
	public void idleRTMPSessionIsToldItIsIdle() throws Exception
	{
		final CountDownLatch idle = new CountDownLatch(1);
		VmPipeAddress address = new VmPipeAddress(4711);
		VmPipeAcceptor acceptor = new VmPipeAcceptor();
		// The MANUAL thread model stops MINA from adding its own executor, so events run on the
		// pipe's threads.
		acceptor.getDefaultConfig().setThreadModel(ThreadModel.MANUAL);
		// The accepting side only has to exist, so its handler does nothing.
		acceptor.bind(address, new IoHandlerAdapter());
		try
		{
			VmPipeConnector connector = new VmPipeConnector();
			connector.getDefaultConfig().setThreadModel(ThreadModel.MANUAL);
			// The idle event is watched on the connector's handler, whose session is the one
			// handed to the vhost.
			ConnectFuture future = connector.connect(address, new IoHandlerAdapter()
			{
				public void sessionIdle(IoSession session, IdleStatus status)
				{
					idle.countDown();
				}
			});
			// Waits for the connection, so that getSession returns the connected session.
			future.join();
			IoSession session = future.getSession();

			Client client = (Client)vhost.getClient(-1, true);
			// A small idle frequency makes the session count as quiet almost at once.
			client.setIdleFrequency(50);
			client.setIoSession(session);
			vhost.addSession(session);
			// Both calls hand the session and its client to the vhost; the latch then waits up to
			// five seconds for the idle event.
			vhost.notifySessionOpen(session, 1, client);

			assertTrue(idle.await(5, TimeUnit.SECONDS));
			vhost.removeSession(session);
			session.close();
		}
		finally
		{
			// Unbinding in finally frees pipe address 4711 even when the assertion fails.
			acceptor.unbindAll();
		}
	}

	@Test
	public void watchdogRemovesClientsThatTimedOut() throws Exception
	{
		// The timeout is lowered so that the watchdog can drop the client within the polling loop
		// below.
		vhost.setClientTimeout(100);
		Client client = (Client)vhost.getClient(-1, true);
		// touch sets the time the watchdog measures the timeout from.
		client.touch();
		int clientId = client.getClientId();
		// Polls up to 100 times, 50 ms apart, which is about five seconds, and stops early once
		// the client is gone.
		for (int i = 0; i < 100 && vhost.getClient(clientId) != null; i++)
			Thread.sleep(50);
		assertNull(vhost.getClient(clientId));
	}
}
