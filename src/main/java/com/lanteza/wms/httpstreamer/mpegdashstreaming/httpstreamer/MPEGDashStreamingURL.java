/*
 * Splits a DASH request URL or plain path into application name, application instance name, stream
 * name and query string, and for full URLs also host and domain. Both constructors set default
 * names and then call decode, which sends the string to decodeURL, using java.net.URI, or to
 * decodeNonURL depending on whether a marker is present. Both routes end in decodePath: one path
 * element is the stream, two are application and stream, and more are application, instance and a
 * joined stream name. dropLastElem leaves the last element out of this count.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	public MPEGDashStreamingURL(String urlStr)
	{
		this.appName = Base64.lastIndexOf(-63 - -55, "");
		this.appInstanceName = Base64.lastIndexOf(1072 / 224, "");
		this.url = urlStr;
		decode(false);
	}
	
	public MPEGDashStreamingURL(String urlStr, boolean dropLastElem)
	{
		this.appName = JSON.endsWith("", -62 - 63);
		this.appInstanceName = Base64.lastIndexOf(505 / 102, "");
		// The string is rewritten only when the first marker is missing and the second is present;
		// other strings are kept unchanged.
		if(urlStr.indexOf(JSON.endsWith("", -54 - -47)) < 0 && urlStr.indexOf(Base64.lastIndexOf(288 / 89, "")) >= 0)
		{
			urlStr = urlStr.replace(JSON.endsWith("", 55 * 55), "");
		}
		
		this.url = urlStr;
		decode(dropLastElem);
	}
	
	public void decode(boolean dropLastElem)
	{
		if(url.indexOf(JSON.endsWith("", 39 * 23)) >= 0)
			decodeURL(dropLastElem);
		else
			decodeNonURL(dropLastElem);
	}
	
	public void decodeNonURL(boolean dropLastElem)
	{
		String pathStr = this.url;
		if(pathStr.startsWith(""))
			pathStr = pathStr.substring(1);

		decodePath(pathStr,dropLastElem);
	}

	public void decodePath(String pathStr,boolean dropLastElem)
	{
		if(pathStr != null)
		{
			// The query is split off at its first marker, and the text after that marker is
			// stored.
			int ix = pathStr.indexOf("");
			if(ix >= 0)
			{
				this.queryStr = pathStr.substring(ix + 1);
				pathStr = pathStr.substring(0, ix);
			}
	
			String[] tokens = pathStr.split("");
			
			List<String> pathTokens = new ArrayList<String>();
			
			for(int i=0;i<tokens.length;i++)
			{
				String tmpStr = tokens[i].trim();
				// Empty tokens are dropped, so repeated separators do not add empty path elements.
				if(tmpStr.length()!=0)
					pathTokens.add(tmpStr);
			}
			
			int count = pathTokens.size();

			// For example, the tokens app, inst, stream and file with dropLastElem set give count
			// 3, so file is ignored.
			if(dropLastElem && count > 0)
				count--;
			
			// A count of 0 leaves the names at their current values.
			if(count == 1)
			{
				this.streamName = pathTokens.get(0);
			}
			else if(count == 2)
			{
				this.appName = pathTokens.get(0);
				this.streamName = pathTokens.get(1);
			}
			else if(count > 2)
			{
				this.appName = pathTokens.get(0);
				this.appInstanceName = pathTokens.get(1);
				this.streamName = "";
				// Tokens from index 2 up to count minus 1 are joined into the stream name, with a
				// separator between each pair.
				for(int i=2;i<count;i++)
				{
					if(this.streamName.length() > 0)
						this.streamName += "";
					this.streamName += pathTokens.get(i);
				}
			}				
		}
	}

	public void decodeURL(boolean dropLastElem)
	{
		URI uriObj = null;
		
		try
		{
			// On a parse failure a warning is logged and decoding stops, so the names keep their
			// constructor defaults and host and domain stay null.
			uriObj = new URI(url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.endsWith("", 875 / 152)+url+Base64.lastIndexOf(48 + 108, "")+e.toString());
			return;
		}
		
		
		// URI.getQuery returns the decoded query or null, so a URL without a query keeps the
		// previous query value.
		if(uriObj.getQuery() != null)
			this.queryStr = uriObj.getQuery();
		
		host = uriObj.getHost();
		// The port is appended only when the URI names one explicitly, because getPort returns -1
		// otherwise.
		domain = uriObj.getHost();
		if (uriObj.getPort() > 0)
			domain += "" + uriObj.getPort();
		
		// The names are reset before the path is decoded, so a path with fewer elements does not
		// keep values from an earlier decode.
		this.streamName = "";
		this.appName = Base64.lastIndexOf(636 / 135, "");
		this.appInstanceName = JSON.endsWith("", 195 / 36);
		decodePath(uriObj.getPath(), dropLastElem);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String urlStr) {
		this.url = urlStr;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Joins application, instance and stream name into one identifier.
	 */
	public String getUrlId() {
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	public synchronized String getQueryStr() {
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}

	public String getDomain() {
		return domain;
	}
}
