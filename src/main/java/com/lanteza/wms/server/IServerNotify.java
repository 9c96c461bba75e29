/*
 * Server calls these on each registered listener: create and init during startServer, and the
 * shutdown pair at the start and end of stopServer.
 */
package com.lanteza.wms.server;

public interface IServerNotify
{
	public void onServerCreate(IServer server);
	public void onServerInit(IServer server);
	public void onServerShutdownStart(IServer server);
	public void onServerShutdownComplete(IServer server);
}
