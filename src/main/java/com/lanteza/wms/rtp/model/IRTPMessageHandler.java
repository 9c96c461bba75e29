/*
 * Receives one message as a byte range plus its sender address.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress inFrom, byte[] buf, int offset, int length);
}
