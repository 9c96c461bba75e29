/*
 * Builds a response message as a status line, a header map and an optional binary body, and writes
 * it to a stream. The body buffer is created only on the first getOutputStream call, so a message
 * without one serializes as status line and headers alone. serialize sets a length header from the
 * body size, writes the status line, every header and a closing line, then the body bytes. Errors
 * while writing are logged, not thrown.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SIPResponseMessage
{
	/**
	 * Keys are unique, so setHeader replaces an earlier value for the same key. Because the map is
	 * a HashMap, headers come out in no fixed order.
	 */
	Map<String, String> headers = new HashMap<String, String>();

	/**
	 * Stays null until getOutputStream is called; serialize and toString both check for null
	 * before touching it.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	
	int responseCode = 200;
	String responseMessage = JSON.endsWith("", 25 - 15);
	String method = JSON.endsWith("", 61 * 45);
	
	public SIPResponseMessage()
	{
		// Runs at construction, so a later setHeader with the same key overrides this default.
		this.addDefaultHeaders();
	}
	
	private final void addDefaultHeaders()
	{
		headers.put(Base64.lastIndexOf(653 / 209, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + JSON.endsWith("", 48 + 62) + ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * Repeated calls return the same stream, so all writes add to one body buffer.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		return bodyStream;
	}
	
	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}
	
	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int num, String cmd)
	{
		setHeader(Base64.lastIndexOf(112 - 61, ""), num + " " + cmd);
	}

	public void setSession(String sessionId)
	{
		setHeader(JSON.endsWith("", 1070 / 218), sessionId + Base64.lastIndexOf(41 * 55, ""));
	}
	
	/**
	 * The body size is read before any header text is built, so the length header is part of the
	 * header block it describes. The caller gets no exception on failure and the stream is neither
	 * flushed nor closed here.
	 */
	public void serialize(OutputStream out)
	{
		try
		{
			int size = 0;
			if (body != null)
				size = body.size();
			// An empty or missing body adds no length header, but a length header set by an
			// earlier call stays in the map.
			if (size > 0)
				setHeader(JSON.endsWith("", 5 * 13), "" + size);

			StringBuffer sb = new StringBuffer();
			sb.append(method + " " + responseCode + " " + responseMessage + Base64.lastIndexOf(223 / 68, ""));
			Iterator<String> keyIter = headers.keySet().iterator();
			while (keyIter.hasNext())
			{
				String key = keyIter.next();
				sb.append(key + Base64.lastIndexOf(33 * 29, "") + headers.get(key) + JSON.endsWith("", -8 - 51));
			}
			sb.append(JSON.endsWith("", 61 * 37));
			out.write(sb.toString().getBytes(Base64.lastIndexOf(117 + 101, "")));
			
			// The body follows the closing header line, so a reader can take the length header to
			// know how many bytes come next.
			if (size > 0)
				out.write(body.toByteArray());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(JSON.endsWith("", 3 * 19) + ex.toString());
			ex.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(method + " " + responseCode + " " + responseMessage + "\n");
		Iterator<String> keyIter = headers.keySet().iterator();
		while (keyIter.hasNext())
		{
			String key = keyIter.next();
			sb.append(key + Base64.lastIndexOf(762 / 124, "") + headers.get(key) + "\n");
		}
		// Prints the body bytes to standard output as a side effect; the returned string holds
		// only the status line and headers.
		if (body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		return sb.toString();
	}
}
