/*
 * A listener of a ConnectionCounter, told of accepted connections, rejected ones with an error
 * type, and disconnects. Each call gets the counter, the connection's holder, a date and an
 * expireMS value.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date date, long expireMS);
	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int errorType, Date date, long expireMS);
	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean rejected, Date date, long expireMS);
}
