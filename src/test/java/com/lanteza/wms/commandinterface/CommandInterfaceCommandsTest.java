/*
 * Starts the server singleton against a temporary home directory holding minimal config files,
 * then registers and starts one virtual host. The command interface commands are driven over a TCP
 * socket and by calling invoke directly with a request message. Each test checks the response code
 * and body and any server state the command changed. tearDown stops the server and deletes the
 * directory.
 */
package com.lanteza.wms.commandinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ThreadModel;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CommandInterfaceCommandsTest
{
	private File home = null;
	private Server server = null;

	@Before
	public void setUp() throws Exception
	{
		// Each test gets a new temporary directory whose conf holds Server.xml, VHosts.xml and
		// log4j.properties.
		home = Files.createTempDirectory("serverhome").toFile();
		File conf = new File(home, "conf");
		conf.mkdirs();
		write(new File(conf, "Server.xml"), "<Root><Server></Server></Root>");
		write(new File(conf, "VHosts.xml"), "<Root></Root>");
		write(new File(conf, "log4j.properties"), "log4j.rootLogger=WARN\n");
		// Points the server home at the temporary directory before the server is started.
		System.setProperty(Bootstrap.PROP_HOME, home.getAbsolutePath());
		server = Server.getInstance();
		server.startServer();

		// The vhost goes straight into the vhost map, with the temporary home as its config
		// directory, and only then is started by name.
		VHostItem item = new VHostItem();
		item.setName("testvhost");
		item.setConfigDir(home.getAbsolutePath());
		server.getVHostList().getVHostMap().put("testvhost", item);
		server.startVHost("testvhost");
	}

	@After
	public void tearDown()
	{
		server.stopServer();
		System.clearProperty(Bootstrap.PROP_HOME);
		delete(home);
	}

	/**
	 * A request on the command interface port runs the command registered under its path with its
	 * query parameters and answers with the command's code and body; an unknown command is a 404.
	 */
	@Test
	public void commandInterfacePortRunsTheNamedCommand() throws Exception
	{
		CommandInterfaceCommandHandler handler = server.getCommandInterfaceHandler();
		handler.addCommand("appstatus", new CommandInterfaceCommandApplicationStatus());
		// Binding port 0 lets the system pick a free port. The number is kept and the socket
		// closed so the acceptor can bind that port.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		SocketAcceptor acceptor = new SocketAcceptor();
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		// With the MANUAL thread model MINA adds no thread pool filter, and the handler runs on
		// the I/O threads.
		config.setThreadModel(ThreadModel.MANUAL);
		acceptor.bind(new InetSocketAddress("127.0.0.1", port), handler, config);
		try
		{
			String response = request(port, "GET /appstatus?vhost=testvhost&app=live HTTP/1.0\r\nHost: localhost\r\n\r\n");
			assertTrue(response, response.startsWith("HTTP/1.0 200 "));
			assertTrue(response, response.endsWith("\r\n\r\nlive unloaded\n"));

			response = request(port, "GET /nosuchcommand HTTP/1.0\r\n\r\n");
			assertTrue(response, response.startsWith("HTTP/1.0 404 "));
		}
		finally
		{
			acceptor.unbindAll();
		}
	}

	@Test
	public void vhostCommandsWithoutAVHostAnswer400()
	{
		assertEquals(400, invoke(new CommandInterfaceCommandVHostStart(), params()).getResponseCode());
		assertEquals(400, invoke(new CommandInterfaceCommandVHostStop(), params()).getResponseCode());
		assertTrue(server.isVHostRunning("testvhost"));
		assertEquals(200, invoke(new CommandInterfaceCommandVHostStatus(), params()).getResponseCode());
	}

	@Test
	public void applicationCommandsCheckTheirVHostAndApplication()
	{
		// A missing app answers 400. An unknown vhost answers 404, whether or not an app is named.
		assertEquals(400, invoke(new CommandInterfaceCommandApplicationStart(), params("vhost", "testvhost")).getResponseCode());
		assertEquals(404, invoke(new CommandInterfaceCommandApplicationStart(), params("vhost", "novhost", "app", "live")).getResponseCode());
		assertEquals(404, invoke(new CommandInterfaceCommandApplicationStop(), params("vhost", "novhost", "app", "live")).getResponseCode());
		assertEquals(404, invoke(new CommandInterfaceCommandApplicationStatus(), params("vhost", "novhost")).getResponseCode());
		// Stopping live answers 200, and status then reports it unloaded.
		assertEquals(200, invoke(new CommandInterfaceCommandApplicationStop(), params("vhost", "testvhost", "app", "live")).getResponseCode());
		CommandInterfaceResponseMessage response = invoke(new CommandInterfaceCommandApplicationStatus(), params("vhost", "testvhost", "app", "live"));
		assertEquals(200, response.getResponseCode());
		assertEquals("live unloaded\n", new String(response.getBody()));
	}

	@Test
	public void serverStopStopsTheServer() throws Exception
	{
		assertEquals(200, invoke(new CommandInterfaceCommandServerStop(), params()).getResponseCode());
		// Polls up to 50 times at 100 ms, 5 s in all, because the server may still be stopping
		// when invoke returns.
		for (int i = 0; i < 50 && server.isRunning(); i++)
			Thread.sleep(100);
		assertFalse(server.isRunning());
		assertFalse(server.isVHostRunning("testvhost"));
	}

	private CommandInterfaceResponseMessage invoke(ICommandInterfaceCommand command, Map<String, String> params)
	{
		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		// The request has a null first argument, a fixed path and only the given parameters.
		command.invoke(new CommandInterfaceRequestMessage(null, "command", params), response);
		return response;
	}

	private static Map<String, String> params(String... nameValues)
	{
		Map<String, String> params = new HashMap<String, String>();
		// Arguments are name, value pairs; the i + 1 bound drops an odd trailing name.
		for (int i = 0; i + 1 < nameValues.length; i += 2)
			params.put(nameValues[i], nameValues[i + 1]);
		return params;
	}

	private static String request(int port, String request) throws Exception
	{
		Socket socket = new Socket("127.0.0.1", port);
		try
		{
			// A 5 s read timeout makes a response that never ends fail instead of hanging.
			socket.setSoTimeout(5000);
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes());
			out.flush();
			InputStream in = socket.getInputStream();
			// readAllBytes returns only at end of stream, so this relies on the server closing the
			// connection after its response.
			return new String(in.readAllBytes());
		}
		finally
		{
			socket.close();
		}
	}

	private static void write(File file, String text) throws Exception
	{
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	private static void delete(File file)
	{
		// listFiles is null for a plain file, which ends the recursion. Children go first because
		// File.delete cannot remove a non-empty directory.
		File[] files = file.listFiles();
		if (files != null)
		{
			for (File child : files)
				delete(child);
		}
		file.delete();
	}
}
