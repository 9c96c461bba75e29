/*
 * Holds the session, command and query parameters of one command interface request, for
 * ICommandInterfaceCommand implementations to read. The constructor sets them once, and the class
 * has no setters.
 */
package com.lanteza.wms.server;

import java.util.Map;

import org.apache.mina.common.IoSession;

// A command interface request: the command (the request path) and its query parameters.
public class CommandInterfaceRequestMessage
{
	private IoSession ioSession = null;
	private String command = null;
	private Map<String, String> queryParams = null;

	public CommandInterfaceRequestMessage(IoSession ioSession, String command, Map<String, String> queryParams)
	{
		this.ioSession = ioSession;
		this.command = command;
		this.queryParams = queryParams;
	}

	public IoSession getIoSession()
	{
		return ioSession;
	}

	public String getCommand()
	{
		return command;
	}

	public String getQueryParam(String name)
	{
		// Looks the name up in the map passed to the constructor. A name that is not present gives
		// null, and a null map throws NullPointerException.
		return queryParams.get(name);
	}
}
