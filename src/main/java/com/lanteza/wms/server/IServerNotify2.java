/*
 * Adds a call that Server makes right after onServerCreate, once Server.xml is loaded.
 */
package com.lanteza.wms.server;

public interface IServerNotify2 extends IServerNotify
{
	public void onServerConfigLoaded(IServer server);
}
