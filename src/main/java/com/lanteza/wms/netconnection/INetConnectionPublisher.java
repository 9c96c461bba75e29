package com.lanteza.wms.netconnection;

import java.io.OutputStream;

/**
 * Writes the media a NetConnection publishes to the remote server.
 */
public interface INetConnectionPublisher
{
	/**
	 * Called with the stream to write to and the caller's status array.
	 */
	public void play(INetConnection netConnection, OutputStream out, long[] status);
}
