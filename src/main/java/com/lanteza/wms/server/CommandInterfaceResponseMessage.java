/*
 * Holds the status code and body bytes that a command writes back. Until a command sets them, the
 * code is 404 and the body is empty.
 */
package com.lanteza.wms.server;

public class CommandInterfaceResponseMessage
{
	private int responseCode = 404;
	private byte[] body = new byte[0];

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}
}
