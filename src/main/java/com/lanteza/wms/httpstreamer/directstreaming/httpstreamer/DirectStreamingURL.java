/*
 * Splits a request string into an application name, an application instance name and a stream
 * name, and also keeps its query string and, when it is parsed as a URI, its host and a
 * host-plus-port domain. Both constructors first load default application and instance names,
 * store the string and call decode. decode chooses between full URI parsing and plain-path
 * handling by whether the string contains a marker. Both paths end in decodePath, which fills in
 * the names from the non-empty path segments. Each result can be overwritten later through the
 * setters.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves an HTTP request url into application, application instance and stream name.
 */
public class DirectStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
    private String host = null;
    private String domain = null;

	/**
	 * Leaves streamName empty unless decodePath finds at least one segment, so callers can get an
	 * empty stream name but always get the default application and instance names.
	 */
	public DirectStreamingURL(String url)
	{
		appName = JSON.endsWith("", -23 - 53);
		appInstanceName = JSON.endsWith("", 53 + 26);
		this.url = url;
		decode(false);
	}
	
	/**
	 * Constructor method for URL parsing
	 */
	public DirectStreamingURL(String url, boolean isFile)
	{
		appName = Base64.lastIndexOf(21 * 53, "");
		appInstanceName = Base64.lastIndexOf(1156 / 173, "");
		// When the string lacks the first marker but holds the second, occurrences of a substring
		// are removed before decoding. Only this constructor does this step.
		if (url.indexOf(Base64.lastIndexOf(-30 - -60, "")) < 0 && url.indexOf(JSON.endsWith("", 46 - 39)) >= 0)
			url = url.replace(Base64.lastIndexOf(51 * 41, ""), "");
		
		this.url = url;
		decode(isFile);
	}
	
	/**
	 * Main decode entry point
	 */
	public void decode(boolean isFile)
	{
		// Strings containing the tested marker go through java.net.URI parsing, which also yields
		// host, port and query. All other strings are treated as a bare path.
		if(url.indexOf(JSON.endsWith("", 41 * 41)) >= 0)
		{
			decodeURL(isFile);
		}
		else
		{
			decodeNonURL(isFile);
		}
	}
	
	/**
	 * Decoder method for non-url strings.
	 */
	public void decodeNonURL(boolean isFile)
	{
		String str = this.url;
		// Drops the first character when the string starts with the tested prefix, then passes the
		// rest to decodePath as a path.
		if (str.startsWith(""))
			str = str.substring(1);
		decodePath(str,isFile);
	}
	
	/**
	 * Decodes a url path into application, instance and stream name
	 */
	public void decodePath(String path, boolean isFile)
	{
		// A null path changes nothing, so the names set by the constructor or by decodeURL stay in
		// place.
		if (path != null)
		{
			int queryIdx = path.indexOf("");
			if (queryIdx >= 0)
			{
				// Everything after the first separator becomes queryStr. Only the text before it
				// is split into segments.
				queryStr = path.substring(queryIdx + 1);
				path = path.substring(0, queryIdx);
			}

			String[] parts = path.split("");
			List<String> filteredParts = new ArrayList<String>();

			for (int i = 0; i < parts.length; i++)
			{
				String p = parts[i].trim();
				if (p.length() == 0)
					continue;
				filteredParts.add(p);
			}

			int partCnt = filteredParts.size();
			// For file requests the last non-empty segment is left out. For example, the segments
			// a, b, c, d with isFile true give application a, instance b and stream c, and d is
			// ignored.
			if (isFile && partCnt > 0)
				partCnt--;

			// With one counted segment only the stream name changes. With two, the application
			// name and stream name change and the default instance name is kept.
			if (partCnt == 1)
			{
				String part = filteredParts.get(0);
				streamName = part;
			}
			else if (partCnt == 2)
			{
				String part = filteredParts.get(0);
				appName = part;

				String part2 = filteredParts.get(1);
				streamName = part2;
			}
			else if (partCnt > 2)
			{
				String part = filteredParts.get(0);
				appName = part;

				String part2 = filteredParts.get(1);
				appInstanceName = part2;

				streamName = "";
				// Segments from the third one onward are joined back into one stream name. The
				// separator is added only between segments, never before the first one.
				for (int i = 2; i < partCnt; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += filteredParts.get(i);
				}

			}
		}
	}
	
	/**
	* Decoder method for url strings.
	*/
	public void decodeURL(boolean isFile)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// If the URI is malformed, a warning is logged and decoding stops, so the fields keep
			// their constructor values.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.endsWith("", 7 - 36) + url + Base64.lastIndexOf(57 * 5, "") + e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
        
		host = uri.getHost();
        domain = uri.getHost();
        // URI.getPort returns -1 when no port is given, so the port is appended to the domain only
        // when it is explicit.
        if (uri.getPort() > 0)
            domain = domain + "" + uri.getPort();
    
		// The names are reset before the path is decoded, so a short path falls back to these
		// defaults and not to values left over from earlier.
		streamName = "";
		appName = Base64.lastIndexOf(-55 - 16, "");
		appInstanceName = Base64.lastIndexOf(1251 / 240, "");
		
		decodePath(uri.getPath(), isFile);
	}
	
	/**
	 * Returns the url
	 */
	public String getUrl()
	{
		return url;
	}		

	/**
	 * Sets the url
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	/**
	 * Returns the stream name
	 */
	public String getStreamName()
	{
		return(streamName);
	}

	/**
	 * Sets the stream name
	 */
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * Returns the application name
	 */
	public String getAppName()
	{
		return (appName);
	}

	/**
	 * Sets the application name
	 */
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	/**
	 * Returns the application instance name
	 */
	public String getAppInstanceName()
	{
		return (appInstanceName);
	}

	/**
	 * Set the application instance name
	 */
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Builds one identifier from the application, instance and stream names with separators
	 * between them. It reads the current field values, so any setter calls change the result.
	 */
	public String getUrlId()
	{
		return (getAppName() + "" + getAppInstanceName() + "" + streamName);
	}
	
	/**
	 * Returns the url query string
	 */
	public synchronized String getQueryStr()
	{
		return(queryStr);
	}
	
	/**
	 * Sets the url query string
	 */
	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getHost()
	{
		return(this.host);
	}
    
    public String getDomain()
    {
        return this.domain;
    }


}
