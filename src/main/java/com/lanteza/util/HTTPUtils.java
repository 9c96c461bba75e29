/*
 * Helpers for HTTP and RTSP text and requests: a lookup of status reason phrases, conversion
 * between query strings and ordered maps through URLUtils' encoding, splitting of comma separated
 * header values, and a blocking request that returns the response body. The request method writes
 * any body before it asks for the status, copies headers only for 2xx responses, and releases the
 * connection on every path through its finally block.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HTTPUtils
{
	/**
	 * Insertion ordered, so the table keeps the order of the codes array; the static block below
	 * fills it once.
	 */
	private static final Map<Integer, String> statusCodes = new LinkedHashMap<Integer, String>();

	static
	{
		// Pairs of code then phrase, read two at a time, so the array must keep even length and
		// alternate Integer and String or the casts fail at class load.
		Object[] codes = {100, "Continue", 200, "OK", 201, "Created", 204, "No Content", 206, "Partial Content",
			301, "Moved Permanently", 302, "Found", 304, "Not Modified", 400, "Bad Request", 401, "Unauthorized",
			403, "Forbidden", 404, "Not Found", 405, "Method Not Allowed", 406, "Not Acceptable", 408, "Request Timeout",
			412, "Precondition Failed", 416, "Requested Range Not Satisfiable", 451, "Parameter Not Understood",
			453, "Not Enough Bandwidth", 454, "Session Not Found", 455, "Method Not Valid in This State",
			459, "Aggregate Operation Not Allowed", 461, "Unsupported Transport", 500, "Internal Server Error",
			501, "Not Implemented", 503, "Service Unavailable", 505, "Version Not Supported"};
		for (int i = 0; i < codes.length; i += 2)
			statusCodes.put((Integer)codes[i], (String)codes[i + 1]);
	}

	// the reason phrase of an HTTP/RTSP status code
	public static String statusCodeToStr(int code)
	{
		String ret = statusCodes.get(code);
		// Codes not in the table, such as 402, give Unknown rather than null.
		return ret == null ? "Unknown" : ret;
	}

	// name=value&name=value to a map of decoded names and values
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> ret = new LinkedHashMap<String, String>();
		if (queryStr == null)
			return ret;
		// A leading ? is dropped, so both ?a=1 and a=1 give {a=1}.
		if (queryStr.startsWith("?"))
			queryStr = queryStr.substring(1);
		for (String param : queryStr.split("&"))
		{
			// Empty pieces from && or a trailing & are skipped.
			if (param.length() == 0)
				continue;
			// Only the first = splits, so a=b=c gives a -> b=c, and a piece with no = becomes a
			// name with an empty value.
			int pos = param.indexOf('=');
			String name = pos < 0 ? param : param.substring(0, pos);
			String value = pos < 0 ? "" : param.substring(pos + 1);
			// A repeated name keeps its first position in the map but takes its last value.
			ret.put(URLUtils.decodeValue(name), URLUtils.decodeValue(value));
		}
		return ret;
	}

	public static String assembleQueryStr(Map<String, String> params)
	{
		StringBuilder ret = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet())
		{
			// The separator goes in only once something is already in the builder.
			if (ret.length() > 0)
				ret.append('&');
			ret.append(URLUtils.encodeValue(param.getKey()));
			// A null or empty value writes the name alone, so {a=""} gives a, which splitQueryStr
			// reads back as a with an empty value.
			if (param.getValue() != null && param.getValue().length() > 0)
				ret.append('=').append(URLUtils.encodeValue(param.getValue()));
		}
		return ret.toString();
	}

	// the comma separated parts of a header value, commas between quotes left in place
	public static String[] splitPragmas(String value)
	{
		List<String> ret = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			// Each quote flips the state, so a="x,y",b keeps the first comma and splits into
			// a="x,y" and b.
			if (c == '"')
				quoted = !quoted;
			else if (c == ',' && !quoted)
			{
				ret.add(value.substring(start, i).trim());
				start = i + 1;
			}
		}
		// The last part is always added, so an empty value gives one empty string and a trailing
		// comma gives a trailing empty part.
		ret.add(value.substring(start).trim());
		return ret.toArray(new String[ret.size()]);
	}

	public static byte[] HTTPRequestToByteArray(String url, String method, String data, Map<String, String> requestProperties)
	{
		return HTTPRequestToByteArray(url, method, data, requestProperties, null, -1);
	}

	// the body of the response to the request, at most maxBytes of it (maxBytes < 0: all); null when it fails
	public static byte[] HTTPRequestToByteArray(String url, String method, String data, Map<String, String> requestProperties, Map<String, List<String>> responseHeaders, long maxBytes)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(url).openConnection();
			if (method != null)
				connection.setRequestMethod(method);
			if (requestProperties != null)
			{
				for (Map.Entry<String, String> property : requestProperties.entrySet())
					connection.setRequestProperty(property.getKey(), property.getValue());
			}
			if (data != null)
			{
				// Output has to be enabled before getOutputStream is called; the body is sent as
				// UTF-8.
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(data.getBytes("UTF-8"));
				out.close();
			}
			// Any status outside 200 to 299 ends with null, and neither headers nor body are read.
			if (connection.getResponseCode() / 100 != 2)
				return null;
			if (responseHeaders != null)
				responseHeaders.putAll(connection.getHeaderFields());
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream ret = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			// Each read asks only for what is left under maxBytes, so the result never exceeds it:
			// with maxBytes 20000 the reads ask for 8192, 8192 and then 3616. maxBytes 0 returns
			// an empty array without reading.
			while ((maxBytes < 0 || ret.size() < maxBytes) && (len = in.read(buffer, 0, maxBytes < 0 ? buffer.length : (int)Math.min(buffer.length, maxBytes - ret.size()))) > 0)
				ret.write(buffer, 0, len);
			in.close();
			return ret.toByteArray();
		}
		catch (Exception e)
		{
			// An unknown host, a refused connection or a read error is logged with the URL and
			// reported as null, the same as a non-2xx status.
			WMSLoggerFactory.getLogger(HTTPUtils.class).error("HTTPRequestToByteArray: " + url + ": " + e.toString());
			return null;
		}
		finally
		{
			// Runs on every exit, including the early null return.
			if (connection != null)
				connection.disconnect();
		}
	}
}
