/*
 * MINA handler for a small HTTP command port. A session's bytes collect in a session attribute
 * until a blank line ends the headers. The request path then names the command and its query
 * string supplies parameters. handleCommand runs the registered command, and an HTTP/1.0 reply
 * with the command's code and body is written before the session is closed.
 */
package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * Answers the command interface port: reads an HTTP request (GET /command?name=value...), runs the
 * command registered under that name and writes the command's response code and body back.
 */
public class CommandInterfaceCommandHandler extends IoHandlerAdapter
{
	private static final String REQUESTBUFFER = "commandInterfaceRequest";

	private Map<String, ICommandInterfaceCommand> commands = new HashMap<String, ICommandInterfaceCommand>();

	public void addCommand(String name, ICommandInterfaceCommand command)
	{
		synchronized (commands)
		{
			commands.put(name, command);
		}
	}

	public void messageReceived(IoSession session, Object message)
	{
		StringBuilder requestBuffer = (StringBuilder)session.getAttribute(REQUESTBUFFER);
		if (requestBuffer == null)
		{
			requestBuffer = new StringBuilder();
			session.setAttribute(REQUESTBUFFER, requestBuffer);
		}
		ByteBuffer in = (ByteBuffer)message;
		while (in.hasRemaining())
			requestBuffer.append((char)(in.get() & 0xff));

		// Line ends are normalized, so a request ending in CRLF CRLF or in LF LF counts as
		// complete; anything after the blank line is ignored.
		String request = requestBuffer.toString().replace("\r\n", "\n");
		if (request.indexOf("\n\n") < 0)
			return;
		// The buffer is dropped, so a later request on the same session starts empty.
		session.removeAttribute(REQUESTBUFFER);

		String[] requestLine = request.substring(0, request.indexOf('\n')).split(" ");
		String path = requestLine.length > 1 ? requestLine[1] : "/";
		int queryPos = path.indexOf('?');
		// Example: "GET /status?x=1 HTTP/1.0" gives command status and query x=1. A request line
		// without a path uses "/" and gives an empty command.
		String command = (queryPos < 0 ? path : path.substring(0, queryPos)).substring(path.startsWith("/") ? 1 : 0);
		Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryPos < 0 ? null : path.substring(queryPos + 1));

		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		handleCommand(new CommandInterfaceRequestMessage(session, command, queryParams), response);

		byte[] body = response.getBody();
		String header = "HTTP/1.0 " + response.getResponseCode() + " " + HTTPUtils.statusCodeToStr(response.getResponseCode()) + "\r\n"
			+ "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		ByteBuffer out = ByteBuffer.allocate(header.length() + body.length);
		out.put(header.getBytes());
		out.put(body);
		out.flip();
		// CLOSE closes the session once the write completes, in line with the Connection: close
		// header.
		session.write(out).addListener(IoFutureListener.CLOSE);
	}

	/**
	 * Runs the command the request names; 404 when no command has that name or it cannot handle the request.
	 */
	public void handleCommand(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		ICommandInterfaceCommand command = null;
		synchronized (commands)
		{
			command = commands.get(request.getCommand());
		}
		if (command == null || !command.canHandle(request))
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn("Command interface: unknown command: " + request.getCommand());
			response.setResponseCode(404);
			return;
		}
		try
		{
			command.invoke(request, response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error("Command interface: " + request.getCommand() + ": " + e.toString());
			// A command that throws gives 500; any body it had already set on the response is
			// still sent.
			response.setResponseCode(500);
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).debug("Command interface: " + cause.toString());
		session.close();
	}
}
