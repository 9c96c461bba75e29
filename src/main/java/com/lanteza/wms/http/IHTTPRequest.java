/*
 * Gives read access to an HTTP request: method, path, query string, protocol, headers, parameters
 * (a name may carry several values), remote address, server port, and the raw header and message
 * bytes. parseBodyForParams asks for body parameters to be parsed, with doDecode choosing whether
 * values are decoded.
 */
package com.lanteza.wms.http;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public Map<String, List<String>> getParameterMap();
	public Map<String, String> getHeaderMap();
	public Set<String> getHeaderNames();
	public Set<String> getParameterNames();
	public String getHeader(String name);
	public String getMethod();
	public String getParameter(String name);
	public String getPath();
	public String getProtocol();
	public String getQueryString();
	public String getRemoteAddr();
	public String[] getParameterValues(String name);
	public boolean isHeadRequest();
	public byte[] getHeaderBytes();
	public byte[] getMsgBytes();
	public int getContentLength();
	public int getServerPort();
	public void parseBodyForParams(boolean doDecode);
}
