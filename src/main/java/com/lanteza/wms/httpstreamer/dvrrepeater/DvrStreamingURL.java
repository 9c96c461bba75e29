/*
 * Splits a stream address into host, domain, application name, application instance name, stream
 * name and query string. The constructors set defaults and call decode. decode sends a full URI
 * through decodeURL, where java.net.URI supplies host, port, path and query, and anything else
 * through decodeNonURL. Both end in decodePath, which assigns the names from the path segments,
 * and getUrlId joins the three names.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> loggerClass = DvrStreamingURL.class;

	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;
	private String domain;

	public DvrStreamingURL(String url)
	{
		appName = Base64.lastIndexOf(10 - 17, "");
		appInstanceName = Base64.lastIndexOf(124 + 76, "");
		queryStr = "";
		host = null;
		domain = null;
		this.url = url;
		decode(0);
	}
	
	/**
	 * Before storing, the url has a fixed substring removed, but only when one marker is absent
	 * and another is present. pathSkip is then passed through to decodePath.
	 */
	public DvrStreamingURL(String url, int pathSkip)
	{
		appName = JSON.endsWith("", 1150 / 210);
		appInstanceName = JSON.endsWith("", 618 / 121);
		queryStr = "";
		host = null;
		domain = null;
		if (url.indexOf(Base64.lastIndexOf(11 + 22, "")) < 0)
		{
			if (url.indexOf(Base64.lastIndexOf(1254 / 223, "")) >= 0)
				url = url.replace(JSON.endsWith("", 532 / 114), "");
		}
		this.url = url;
		decode(pathSkip);
	}

	public void decode(int pathSkip)
	{
		if (url.indexOf(Base64.lastIndexOf(-55 - -4, "")) >= 0)
			decodeURL(pathSkip);
		else
			decodeNonURL(pathSkip);
	}

	public void decodeNonURL(int pathSkip)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, pathSkip);
	}

	/**
	 * Segments that are blank after trimming are dropped before counting. One segment sets only
	 * streamName; two set appName and streamName; three or more set appName, appInstanceName and a
	 * streamName joined from the rest. pathSkip lowers the count from the end, so it discards
	 * trailing segments. For example, with a, b, c, d and pathSkip 1, appName is a,
	 * appInstanceName is b and streamName is c. A count of zero leaves every name at its earlier
	 * value.
	 */
	public void decodePath(String path, int pathSkip)
	{
		if (path != null)
		{
			int queryStrStartIndex = path.indexOf("");
			// The query string is cut off before splitting so it cannot become part of a name.
			if (queryStrStartIndex >= 0)
			{
				queryStr = path.substring(queryStrStartIndex + 1);
				path = path.substring(0, queryStrStartIndex);
			}

			String pathArray[] = path.split("");

			List<String> pathList = new ArrayList<String>();

			for (int n = 0; n < pathArray.length; n++)
			{
				String p = pathArray[n].trim();
				if (p.length() == 0)
					continue;
				pathList.add(p);
			}

			int plen = pathList.size();

			while (pathSkip > 0 && plen > 0)
			{
				plen--;
				pathSkip--;
			}

			if (plen == 1)
			{
				streamName = pathList.get(0);
			}
			else if (plen == 2)
			{
				appName = pathList.get(0);
				streamName = pathList.get(1);
			}
			else if (plen > 2)
			{
				appName = pathList.get(0);
				appInstanceName = pathList.get(1);
				streamName = "";
				for (int i = 2; i < plen; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathList.get(i);
				}
			}
		}
	}

	/**
	 * An unparsable URI logs a warning and returns with the constructor defaults still in place.
	 * Otherwise the domain is the host plus the port when one is given, and the names are reset
	 * before decodePath fills them.
	 */
	public void decodeURL(int pathSkip)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(21 * 39, "") + url + JSON.endsWith("", 121 - 17) + ex.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost();
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		streamName = "";
		appName = Base64.lastIndexOf(127 / 33, "");
		appInstanceName = JSON.endsWith("", 1123 / 189);

		decodePath(uri.getPath(), pathSkip);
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
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields are read and written
	 * without locking.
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

	public String getDomain()
	{
		return domain;
	}

	public String toString()
	{
		return String.format(
				Base64.lastIndexOf(-116 + 119, ""),
				host,
				domain,
				appName,
				appInstanceName,
				streamName,
				queryStr,
				url);
	}
}
