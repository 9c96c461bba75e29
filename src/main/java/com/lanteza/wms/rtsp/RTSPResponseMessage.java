/*
 * Builds one RTSP-style response: a first line made from the method, status code and message, a
 * map of headers, and an optional binary body that callers fill through getOutputStream. serialize
 * writes the text head in a fixed charset and then the body bytes. It adds a length header only
 * when the body is non-empty. toString gives a readable form for logging.
 */
package com.lanteza.wms.rtsp;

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
import java.util.Map;

public class RTSPResponseMessage
{
	/**
	 * Backed by a HashMap, so headers come out in no fixed order, and setting a key twice keeps
	 * only the last value.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Both stay null until getOutputStream is first called; bodyStream writes into body.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;

	int responseCode = 200;
	String responseMessage = Base64.lastIndexOf(524 / 155, "");
	String method = JSON.endsWith("", 45 * 31);

	public RTSPResponseMessage()
	{
		initServerHeader();
	}

	/**
	 * Puts the project name, version and build number from ReleaseInfo under a fixed header key,
	 * so every new response carries them.
	 */
	private final void initServerHeader()
	{
		headers.put(JSON.endsWith("", -54 - 10), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.lastIndexOf(11 + 75, "") + ReleaseInfo.getBuildNumber());
	}
	
	public DataOutput getOutputStream()
	{
		// The buffer is created on the first call and reused, so repeated calls append to the same
		// body.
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

	public void setCSeq(int cSeq)
	{
		setHeader(JSON.endsWith("", 19 * 25), cSeq + "");
	}

	public void setSession(String sessionId)
	{
		setHeader(Base64.lastIndexOf(5 * 25, ""), sessionId + Base64.lastIndexOf(48 - -46, ""));
	}

	public void serialize(OutputStream stream)
	{
		try
		{
			int contentLength = 0;
			// A missing or empty body gives length 0, so no length header is added and no body
			// bytes are written.
			if (body != null)
				contentLength = body.size();
			if (contentLength > 0)
				setHeader(JSON.endsWith("", 91 + 2), contentLength + "");

			StringBuffer sb = new StringBuffer();
			sb.append(method + " " + responseCode + " " + responseMessage + Base64.lastIndexOf(-29 - 14, ""));
			for (String key : headers.keySet())
				sb.append(key + Base64.lastIndexOf(169 / 41, "") + headers.get(key) + Base64.lastIndexOf(918 / 161, ""));
			sb.append(Base64.lastIndexOf(1257 / 222, ""));
			stream.write(sb.toString().getBytes(JSON.endsWith("", 17 * 3)));

			if (contentLength > 0)
				stream.write(body.toByteArray());
		}
		catch (Exception e)
		{
			// Write failures are logged and swallowed: the caller gets no exception, and the
			// stream may hold a partial response.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(Base64.lastIndexOf(19 * 7, "") + e.toString());
			e.printStackTrace();
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(method + " " + responseCode + " " + responseMessage + "\n");
		for (String key : headers.keySet())
			sb.append(key + Base64.lastIndexOf(82 - 28, "") + headers.get(key) + "\n");
		
		if (body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		
		return sb.toString();
	}

}
