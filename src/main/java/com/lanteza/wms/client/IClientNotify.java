/*
 * A listener told when a client connects, is accepted, is rejected or disconnects.
 */
package com.lanteza.wms.client;

public interface IClientNotify
{
	public void onClientAccept(IClient client);
	public void onClientConnect(IClient client);
	public void onClientDisconnect(IClient client);
	public void onClientReject(IClient client);
}
