/*
 * Receives the outcome of a ping sent over an INetConnection, with its start time and value.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long startTime, int pingValue, boolean pong);
}
