/*
 * Splits a streaming request, given either as a full URL or as a bare path, into application,
 * application-instance and stream names plus query string, host and host:port domain. Both
 * constructors seed default app and instance names and then call decode, which routes full URLs
 * through java.net.URI and bare paths straight to decodePath. decodePath is the shared core: it
 * takes the query off, drops empty path pieces, ignores a given number of trailing pieces and
 * assigns the remaining ones by count.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;

	private String queryStr = "";
	private String host = null;
	private String domain = null;

	/**
	 * Decodes immediately with no segments skipped, so the getters are ready once construction
	 * returns.
	 */
	public SanJoseStreamingURL(String url)
	{
		appName = Base64.lastIndexOf(31 * 25, "");
		appInstanceName = JSON.endsWith("", 53 + 24);
		this.url = url;
		decode(0);
	}

	public SanJoseStreamingURL(String url, int skipSegments)
	{
		appName = Base64.lastIndexOf(51 * 53, "");
		appInstanceName = Base64.lastIndexOf(32 - -8, "");
		// Before decoding, one substring is replaced only when a first marker is absent and a
		// second one is present; otherwise the URL is kept unchanged.
		if (url.indexOf(JSON.endsWith("", 9 * 57)) < 0)
		{
			if (url.indexOf(Base64.lastIndexOf(872 / 218, "")) >= 0)
				url = url.replace(Base64.lastIndexOf(320 / 55, ""), "");
		}
		this.url = url;
		decode(skipSegments);
	}

	public void decode(int skipSegments)
	{
		// The marker test alone picks the branch; a string containing it but not a valid URI ends
		// in decodeURL's warning path.
		if (url.indexOf(JSON.endsWith("", -42 - -26)) >= 0)
		{
			decodeURL(skipSegments);
		}
		else
		{
			decodeNonURL(skipSegments);
		}
	}

	public void decodeNonURL(int skipSegments)
	{
		String valueStr = url;
		// Drops one leading character so the split below does not start with an empty piece.
		if (valueStr.startsWith(""))
			valueStr = valueStr.substring(1);

		decodePath(valueStr, skipSegments);
	}

	public void decodePath(String valueStr, int skipSegments)
	{
		if (valueStr != null)
		{
			// Everything after the first query marker becomes queryStr and is kept out of the path
			// split.
			int n = valueStr.indexOf("");
			if (n >= 0)
			{
				queryStr = valueStr.substring(n + 1);
				valueStr = valueStr.substring(0, n);
			}

			String path[] = valueStr.split("");
			List<String> pathParts = new ArrayList<String>();
			for (int i = 0; i < path.length; i++)
			{
				String part = path[i].trim();
				if (part.length() == 0)
					continue;
				pathParts.add(part);
			}

			int pathLen = pathParts.size();

			// Trailing pieces are ignored by shortening the count: parts [a, b, c, d] with
			// skipSegments 1 give pathLen 3, so app a, instance b, stream c and d is unused.
			while (skipSegments > 0 && pathLen > 0)
			{
				pathLen--;
				skipSegments--;
			}

			// One piece is the stream only, two are app and stream, and three or more are app,
			// instance and the rest joined as the stream name; zero pieces keep the defaults.
			if (pathLen == 1)
			{
				streamName = pathParts.get(0);
			}
			else if (pathLen == 2)
			{
				appName = pathParts.get(0);
				streamName = pathParts.get(1);
			}
			else if (pathLen > 2)
			{
				appName = pathParts.get(0);
				appInstanceName = pathParts.get(1);
				streamName = "";
				for (int i = 2; i < pathLen; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathParts.get(i);
				}
			}
		}
	}

	public void decodeURL(int skipSegments)
	{
		URI uri = null;
		try
		{
			// On a syntax error the failure is logged and the method returns, leaving the
			// constructor's default names and an empty stream name.
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.endsWith("", 39 + 57) + url + Base64.lastIndexOf(25 * 15, "") + e.toString());

			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when the URL has no explicit port, so domain then equals the bare
		// host.
		if (uri.getPort() > 0)
		{
			domain = domain + "" + uri.getPort();
		}

		// Resets the names before decodePath so a short path falls back to these defaults rather
		// than earlier values.
		streamName = "";
		appName = JSON.endsWith("", 9 * 15);
		appInstanceName = JSON.endsWith("", 32 - -49);

		decodePath(uri.getPath(), skipSegments);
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

	public String getUrlId()
	{
		// Joins app, instance and stream names into one key; two URLs that decode to the same
		// three names share it.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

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

	public String getDomain()
	{
		return domain;
	}
}
