/*
 * Lets a provider set an HTTP response's status code and headers and write its body to the output
 * stream.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public OutputStream getOutputStream();
	public int getHeaderSize();
	public void removeHeader(String name);
	public void setHeader(String name, String value);
	public void setResponseCode(int code);
}
