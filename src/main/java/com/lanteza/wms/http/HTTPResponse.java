/*
 * Thin IHTTPResponse wrapper over an RtmpResponseMessage. Every header, status and stream call is
 * passed to the wrapped message. The head-response flag is its only state of its own.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPResponse
implements IHTTPResponse
{
	protected RtmpResponseMessage resp = null;
	private boolean headResponse = false;

	/**
	 * Leaves resp null, so the delegating methods throw until a subclass sets it.
	 */
	protected HTTPResponse()
	{
	}
	
	public HTTPResponse(RtmpResponseMessage resp)
	{
		this.resp = resp;
		// Prepares the message's HTTP headers as soon as the wrapper is made, before any provider
		// sets headers.
		resp.initHeadersHTTP();
	}
	
	public OutputStream getOutputStream()
	{
		return resp.getOutputStream();
	}

	public boolean containsHeader(String name)
	{
		// Exact-key lookup with no lowercasing, unlike HTTPRequest.getHeader.
		return resp.getHeaders().containsKey(name);
	}

	public void setHeader(String name, String value)
	{
		resp.setHeader(name, value);
	}

	public void removeHeader(String name)
	{
		resp.removeHeader(name);
	}

	public void setIntHeader(String name, int value)
	{
		// Stores the number as a decimal string, e.g. 404 becomes "404".
		resp.setHeader(name, ""+value);
	}

	public Map getHeaders()
	{
		return resp.getHeaders();
	}

	public String getHeader(String name)
	{
		return (String)resp.getHeaders().get(name);
	}

	public void setResponseCode(int code)
	{
		resp.setResponseCode(code);
	}

	/**
	 * Returns 0 for a missing header, a non-numeric header or a non-String header value, since the
	 * cast failure is caught too.
	 */
	public int getIntHeader(String name)
	{
		try
		{
			String str = (String)resp.getHeaders().get(name);
			if (str == null)
				return 0;
	        return Integer.parseInt(str);
		}
		catch (Exception e) 
		{
		}
		return 0;
	}

	public int getHeaderSize()
	{
		return resp.getHeaderSize();
	}

	public RtmpResponseMessage getRTMPResponse()
	{
		return resp;
	}

	public void setHeadResponse(boolean value)
	{
		// Only stored here; the getter below reads it back.
		headResponse = value;
	}
	
	public boolean isHeadResponse()
	{
		return headResponse;
	}
}
