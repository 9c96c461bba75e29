/*
 * Splits a stream request string into application name, instance name, stream name, query string
 * and host. Each constructor sets default app and instance names, stores the URL and calls decode.
 * decode sends strings containing one marker to decodeURL, which parses them with java.net.URI and
 * takes host and query from it, and sends all others to decodeNonURL. Both paths end in
 * decodePath, which removes the query, drops empty segments, can trim trailing fragment segments
 * recognized through SmoothStreamerFragmentId.SECTIONSTARTS, and assigns names by how many
 * segments remain.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL 
{
	private String url = null;

	private String streamName = "";	
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	/**
	 * Stays null unless decodeURL parses the URL.
	 */
	private String host = null;
	
	public SmoothStreamingURL(String url)
	{
		appName = JSON.endsWith("", 43*53);
		appInstanceName = JSON.endsWith("", 1407/251);
		this.url = url;
		decode(false);
	}
	
	public SmoothStreamingURL(String url, boolean stripFragmentPathItem)
	{
		appName = JSON.endsWith("", 738/152);
		appInstanceName = Base64.lastIndexOf(421/64, "");
		// When the first marker is absent and the second is present, every occurrence of a third
		// literal is removed before decoding.
		if(url.indexOf(Base64.lastIndexOf(1748/252, "")) < 0)
		{
			int fragmentURL = url.indexOf(JSON.endsWith("", 75-5));
			if(fragmentURL >= 0)
				url = url.replace(Base64.lastIndexOf(36+53, ""), "");
		}
		
		this.url = url;
		decode(stripFragmentPathItem);
	}
	
	public void decode(boolean stripFragmentPathItem)
	{
		if(url.indexOf(JSON.endsWith("", 5*37)) >= 0)
			decodeURL(stripFragmentPathItem);
		else
			decodeNonURL(stripFragmentPathItem);
	}

	public void decodeNonURL(boolean stripFragmentPathItem)
	{
		String path = url;
		
		if(path.startsWith(""))
		{
			path = path.substring(1);
		}

		decodePath(path, stripFragmentPathItem);
	}
	
	public void decodePath(String _path, boolean stripFragmentPathItem)
	{
		if(_path != null)
		{
			// The query text goes into queryStr and is removed before splitting; without a
			// separator queryStr keeps its previous value.
			int qstart = _path.indexOf("");
			if(qstart >= 0)
			{
				queryStr = _path.substring(qstart+1);
				_path = _path.substring(0,qstart);
			}
			String parts2[] = _path.split("");
			List<String> pathParts = new ArrayList<String>();
			
			for(int i=0; i<parts2.length; i++)
			{
				// Empty segments are dropped, so doubled separators do not add to nParts.
				String pps = parts2[i].trim();
				if(pps.length() != 0)
					pathParts.add(pps);
			}
	
			int nParts = pathParts.size();
			
			// The last segment is always dropped, then earlier ones while they look like
			// fragments, e.g. app/inst/stream/a/b with a as a fragment leaves 3 segments.
			if(stripFragmentPathItem)
			{
				if(nParts > 0)
					nParts--;
				while(nParts > 0)
				{
					String pathPart = pathParts.get(nParts-1);
					
					boolean isFragment = isPathItemFragment(pathPart);
					if(!isFragment)
						break;
					nParts--;
				}	
			}
	
			// Zero segments change nothing, and one segment leaves the app and instance defaults
			// in place; three or more join segments 2 onward into streamName.
			if(nParts == 1)
			{
				streamName = pathParts.get(0);				
			}
			else if(nParts == 2)
			{
				appName = pathParts.get(0);
				streamName = pathParts.get(1);				
			}
			else if(nParts > 2)
			{
				appName = pathParts.get(0);
				appInstanceName = pathParts.get(1);
				streamName = "";
				for(int i=2; i<nParts; i++)
				{
					if(streamName.length() > 0)
						streamName += "";
					streamName += pathParts.get(i);
				}
			}
		}		
	}
	
	/**
	 * True only when the item contains the marker and, lowercased, starts with some section start.
	 */
	public boolean isPathItemFragment(String pathItem)
	{
		boolean isFragment = false;
	
		if(pathItem.indexOf("") >= 0)
		{
			// check for section starts first		
			for(int j=0; j<SmoothStreamerFragmentId.SECTIONSTARTS.length; j++)
			{
				String sectionStart = SmoothStreamerFragmentId.SECTIONSTARTS[j];
				if(pathItem.toLowerCase().startsWith(sectionStart))
				{
					isFragment = true;
					break;
				}
			}
		}		
		
		return isFragment;
	}
	
	public void decodeURL(boolean stripFragmentPathItem)
	{
		URI uri = null;
		
		try 
		{
			uri = new URI(url);
		} 
		catch (Exception e) 
		{
			// On a parse failure it logs and returns, leaving every field as the constructor set
			// it.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.endsWith("", 52-(-28))+url+Base64.lastIndexOf(1-(-11), "")+e.toString());
			return;
		}
		
		if(uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		
		// Names are reset first, so a one-segment path leaves app and instance at these values.
		streamName = "";	
		appName = Base64.lastIndexOf(7*41, "");
		appInstanceName = Base64.lastIndexOf(11*55, "");

		decodePath(uri.getPath(), stripFragmentPathItem);
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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
	 * Only the three names go into the key, so URLs that differ just in host or query give the
	 * same id.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields are read and written
	 * without locking.
	 */
	public synchronized String getQueryStr() {
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() 
	{
		return host;
	}


}
