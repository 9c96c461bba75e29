/*
 * URL helpers: file paths to file URLs, joining query strings onto URLs, and UTF-8 form encoding
 * and decoding of single values.
 */
package com.lanteza.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class URLUtils
{
	public static String pathToFileURL(String path)
	{
		try
		{
			return new File(path).toURI().toURL().toString();
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	// adds a query string to url
	public static String appendParamsToUrl(String url, String params)
	{
		if (url == null || params == null || params.length() == 0)
			return url;
		// Uses & when the url already has a query, else ?.
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + params;
	}

	public static String encodeValue(String value)
	{
		try
		{
			// null encodes to an empty string; a space becomes +.
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}

	public static String decodeValue(String value)
	{
		try
		{
			return value == null ? null : URLDecoder.decode(value, "UTF-8");
		}
		catch (Exception e)
		{
			// A bad escape such as %zz gives the input back unchanged rather than throwing.
			return value;
		}
	}
}
