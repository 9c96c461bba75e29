/*
 * Callback that sends size bytes of buffer starting at offset.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPSender
{
	public void handleSendMessage(byte[] buffer, int offset, int size);
}
