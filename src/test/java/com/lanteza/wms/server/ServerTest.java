package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerTestSupport;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.transport.vmpipe.VmPipeAcceptor;
import org.apache.mina.transport.vmpipe.VmPipeAddress;
import org.apache.mina.transport.vmpipe.VmPipeConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Starts the server through Bootstrap, binds a vhost's port and then stops it, checks that a
 * response with no body reports only the bytes it writes, and checks that an idle tunnelled RTSP
 * session stays open. Every test gets a fresh temporary home with minimal Server.xml, VHosts.xml
 * and log4j settings, Bootstrap.PROP_HOME pointing at it, and a free port. The HostPortAdder inner
 * class adds that port to a vhost as the vhost initialises. tearDown stops the server, removes the
 * listener, clears the property and deletes the home, so no state carries over between tests.
 */
public class ServerTest
{
	private File home = null;
	private int port = 0;
	private HostPortAdder hostPortAdder = new HostPortAdder();

	@Before
	public void setUp() throws Exception
	{
		home = Files.createTempDirectory("serverhome").toFile();
		File conf = new File(home, "conf");
		conf.mkdirs();
		write(new File(conf, "Server.xml"), "<Root><Server></Server></Root>");
		write(new File(conf, "VHosts.xml"), "<Root></Root>");
		write(new File(conf, "log4j.properties"), "log4j.rootLogger=WARN\n");
		System.setProperty(Bootstrap.PROP_HOME, home.getAbsolutePath());
		// Binding port 0 lets the OS pick a free port. The socket is closed at once so the vhost
		// can bind that port later.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
	}

	@After
	public void tearDown()
	{
		// Runs after every test, including those that never started the server through Bootstrap.
		Server.getInstance().stopServer();
		VHostSingleton.removeApplicationListener(hostPortAdder);
		System.clearProperty(Bootstrap.PROP_HOME);
		deleteAll(home);
	}

	/**
	 * Bootstrap starts the server, a vhost of the vhost list starts with its host port bound to a
	 * ServerHandler; stopping the server shuts the vhost down and unbinds the port.
	 */
	@Test
	public void startsVHostAndBindsItsPortThenStopsAndUnbinds() throws Exception
	{
		// No arguments; the server reads its configuration from the temporary home set in setUp.
		Bootstrap.main(new String[0]);
		Server server = Server.getInstance();
		assertTrue(server.isRunning());

		// The listener must be registered before startVHost, so that onVHostInit adds the host
		// port before the vhost binds its acceptors. One host port gives the single acceptor
		// asserted below.
		VHostSingleton.addVHostListener(hostPortAdder);
		VHostItem item = new VHostItem();
		item.setName("testvhost");
		item.setConfigDir(home.getAbsolutePath());
		server.getVHostList().getVHostMap().put("testvhost", item);
		server.startVHost("testvhost");

		assertTrue(server.isVHostRunning("testvhost"));
		assertEquals(1, ((VHost)VHostSingleton.getInstance("testvhost")).getAcceptors().size());
		// A successful connect proves the port is bound.
		new Socket("127.0.0.1", port).close();

		server.stopServer();
		assertFalse(server.isRunning());
		assertFalse(server.isVHostRunning("testvhost"));
		// the acceptor's selector releases the listening socket on its next select
		for (int i = 0; i < 50; i++)
		{
			try
			{
				new Socket("127.0.0.1", port).close();
			}
			catch (IOException e)
			{
				return;
			}
			Thread.sleep(100);
		}
		fail("the host port is still bound");
	}

	/**
	 * A response that sends no body (a HEAD reply) writes its header alone, and its size counts only
	 * the bytes written.
	 */
	@Test
	public void responseWithoutBodyCountsTheBytesItWrites() throws Exception
	{
		// No vhost by this name is needed to encode a response.
		RtmpResponseMessage response = new RtmpResponseMessage("nosuchvhost");
		response.getOutputStream().write(new byte[100]);
		// 100 body bytes are written but not sent, as in a reply to HEAD.
		response.setSendBody(false);
		final List<ByteBuffer> out = new ArrayList<ByteBuffer>();
		// an acceptor's session that holds the session info
		IoSession session = HTTPStreamerTestSupport.proxy(IoSession.class, Collections.<String, Object>singletonMap("getAttribute", new RtmpSessionInfo(false, "")));
		// Collects each buffer the encoder writes; flush returns null because nothing is waited
		// on.
		new RtmpResponseEncoder().encode(session, response, new ProtocolEncoderOutput()
		{
			public void write(ByteBuffer buf)
			{
				out.add(buf);
			}

			public void mergeAll()
			{
			}

			public WriteFuture flush()
			{
				return null;
			}
		});
		FastMinaMessage message = (FastMinaMessage)out.get(0);
		// The reported size equals the bytes in the buffer, so the 100 unsent body bytes are not
		// counted.
		assertEquals(message.remaining(), message.getSize());
	}

	/**
	 * The POST session of an open RTSP tunnel (protocol 39) that goes idle is served as RTSP and stays open.
	 */
	@Test
	public void idleTunnelledRTSPSessionStaysOpen() throws Exception
	{
		VHostSingleton.getInstance("tunneltest", true);
		VmPipeAcceptor acceptor = new VmPipeAcceptor();
		// An in-memory VmPipe acceptor gives the connector a real IoSession without using the
		// network.
		acceptor.bind(new VmPipeAddress(4712), new IoHandlerAdapter());
		try
		{
			ConnectFuture future = new VmPipeConnector().connect(new VmPipeAddress(4712), new IoHandlerAdapter());
			future.join();
			IoSession session = future.getSession();
			ServerHandler handler = new ServerHandler("tunneltest", false, new HostPort(), null);
			handler.sessionCreated(session);
			// the session info is the one attribute that the handler sets
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute((String)session.getAttributeKeys().iterator().next());
			// Marks the session as an open tunnel before the idle event, which is the case under
			// test.
			sessionInfo.setProtocol(39);
			sessionInfo.setOpen(true);
			handler.sessionIdle(session, IdleStatus.BOTH_IDLE);
			// The handler must not have started closing the idle session.
			assertFalse(session.isClosing());
		}
		finally
		{
			acceptor.unbindAll();
			VHostSingleton.remove("tunneltest");
		}
	}

	/**
	 * As an inner class it reads the port of the current test instance, so it adds the port chosen
	 * in that test's setUp. All callbacks except onVHostInit are no-ops.
	 */
	class HostPortAdder implements IVHostNotify
	{
		public void onVHostInit(IVHost vhost)
		{
			HostPort hostPort = new HostPort();
			hostPort.setIpAddress("127.0.0.1");
			hostPort.setPort(port);
			((VHost)vhost).getHostPortsList().add(hostPort);
		}

		public void onVHostCreate(IVHost vhost)
		{
		}

		public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
		{
		}

		public void onVHostShutdownStart(IVHost vhost)
		{
		}

		public void onVHostShutdownComplete(IVHost vhost)
		{
		}
	}

	/**
	 * FileWriter uses the platform charset; the configuration texts are plain ASCII.
	 */
	static void write(File file, String text) throws IOException
	{
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	/**
	 * Deletes depth first, children before their directory. listFiles returns null for a plain
	 * file, which ends the recursion.
	 */
	static void deleteAll(File file)
	{
		File[] files = file.listFiles();
		if (files != null)
		{
			for (File child : files)
				deleteAll(child);
		}
		file.delete();
	}
}
