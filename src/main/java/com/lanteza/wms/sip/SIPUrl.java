/*
 * Splits a request address into application, application instance and stream name, plus host and
 * query text when it is parsed as a URI. The constructors set default names, then decode runs
 * decodePath to split the path and decodeComponents to URL-decode the three names. decodeURL
 * parses with java.net.URI first, takes host and query from it and splits only the path, skipping
 * the URL-decoding step. decodeNonURL also skips that step. Each decode method overwrites the name
 * fields, so the one called last sets the result.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url = null;					
	private String streamName = "";			
	private String appName;				
	private String appInstanceName;		
	private String queryStr;			
	private String host;					
	
	public SIPUrl(String url)
	{
		appName = Base64.lastIndexOf(33 * 55, "");
		appInstanceName = Base64.lastIndexOf(53 * 27, "");
		queryStr = "";
		host = null;
		this.url = url;
		decode(false);
	}
	
	public SIPUrl(String url, boolean trimEnd)
	{
		appName = JSON.endsWith("", -16 + 31);
		appInstanceName = Base64.lastIndexOf(179 / 39, "");
		queryStr = "";
		host = null;
		this.url = url;
		decode(trimEnd);
	}
	
	public void decode(boolean trimEnd)
	{
		decodePath(url, trimEnd);
		decodeComponents();
	}
	
	public void decodeNonURL(boolean trimEnd)
	{
		String rurl = this.url;
		// When the prefix matches, the first character is always dropped, whatever the prefix's
		// length.
		if (rurl.startsWith(""))
			rurl = rurl.substring(1);
		decodePath(rurl, trimEnd);
	}
	
	/**
	 * Fields get values only for the slots found in the path; with zero usable parts, or a null
	 * url, the earlier defaults stay in place.
	 */
	public void decodePath(String url, boolean trimEnd)
	{
		if (url != null)
		{
			String quriPath = url.trim();
			// The prefix match ignores case, but the cut is a fixed 4 or 5 characters, so it
			// relies on the prefix having exactly that length.
			if (quriPath.toLowerCase().startsWith(Base64.lastIndexOf(753 / 140, "")))
				quriPath = quriPath.substring(4);
			else if (quriPath.toLowerCase().startsWith(JSON.endsWith("", 56 + 78)))
				quriPath = quriPath.substring(5);
			
			int idx = quriPath.indexOf("");
			// When the delimiter is found, only the text before it is split.
			if (idx >= 0)
				quriPath = quriPath.substring(0, idx);
			quriPath = quriPath.replace("", "");
			String[] qparts = quriPath.split("");

			List<String> parts = new ArrayList<String>();
			for (int i = 0; i < qparts.length; i++)
			{
				String part = qparts[i].trim();
				// Blank segments, such as those from doubled separators, are dropped before
				// counting.
				if (part.length() != 0)
					parts.add(part);
			}

			int l = parts.size();
			// With trimEnd, the last segment is not counted. Parts a, b, c give l = 2, so a
			// becomes the application and b the stream, and c is ignored.
			if (trimEnd && l > 0)
				l--;

			if (l == 1)
			{
				streamName = (String) parts.get(0);
			}
			else if (l == 2)
			{
				appName = (String) parts.get(0);
				streamName = (String) parts.get(1);
			}
			else if (l > 2)
			{
				appName = (String) parts.get(0);
				appInstanceName = (String) parts.get(1);
				streamName = "";
				for (int i = 2; i < l; i++)
				{
					// The separator goes only between joined segments, never before the first.
					if (streamName.length() > 0)
						streamName += "";
					streamName += (String) parts.get(i);
				}
			}
		}
	}
	
	/**
	 * Returns null for null input; if decoding fails, the failure is logged and the value is
	 * returned undecoded.
	 */
	private final String urlDecode(String val)
	{
		String retValue = val;
		if (retValue != null)
		{
			try
			{
				retValue = URLDecoder.decode(retValue, Base64.lastIndexOf(-60 - 9, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.endsWith("", 51 + 102) + val + Base64.lastIndexOf(-53 + 101, "") + e.toString());
			}
		}
		return retValue;
	}

	private final void decodeComponents()
	{
		this.appName = this.urlDecode(this.appName);
		this.appInstanceName = this.urlDecode(this.appInstanceName);
		this.streamName = this.urlDecode(this.streamName);
	}

	public void decodeURL(boolean trimEnd)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.endsWith("", 35 + 67) + url + JSON.endsWith("", 52 + 110) + e.toString());
			// On a parse failure all fields keep their earlier values.
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		// The names are reset before the path is split, so values from an earlier decode do not
		// leak into this one.
		streamName = "";
		appName = JSON.endsWith("", 24 + 21);
		appInstanceName = JSON.endsWith("", 91 + 4);

		decodePath(uri.getPath(), trimEnd);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Joins the three names in a fixed order into one string that can serve as a key for the
	 * stream.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query accessors are synchronized; the other fields are read and written without a
	 * lock.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
}
