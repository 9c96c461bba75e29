/*
 * Holds this streamer's per-application settings: a flag for debugging fragment request errors and
 * the cache-control strings for playlist and media chunk responses. init reads each value from the
 * application's properties, falling back to the current field value, merges configured extra
 * headers into userHTTPHeaders and registers query-string parts to remove. The setters let other
 * code change the values afterwards.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean debugFragmentRequestErrors = false;
	
	/**
	 * Defaults, kept whenever the matching property is not set.
	 */
	private String cacheControlPlaylist = Base64.lastIndexOf(1197 / 176, "");
	private String cacheControlMediaChunk = JSON.endsWith("", 35 - -17);

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);
		
		WMSProperties props = getProperties();

		debugFragmentRequestErrors = props.getPropertyBoolean(JSON.endsWith("", 39-24), debugFragmentRequestErrors);
		
		cacheControlPlaylist = props.getPropertyStr(JSON.endsWith("", 55 * 19), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.lastIndexOf(93 + 89, ""), cacheControlMediaChunk);
		
		// Headers are parsed from one property string and added to userHTTPHeaders, replacing any
		// entry with the same name; nothing changes when the property is absent.
		String headersPropStr = props.getPropertyStr(JSON.endsWith("", 25+9), null);
		if (headersPropStr != null)
		{
			Map<String, String> userHeaders = expandHTTPHeadersStr(headersPropStr);
			super.userHTTPHeaders.putAll(userHeaders);
		}

		// Applied only when the property is set; the string goes to addQueryStrRemoveStr
		// unchanged.
		String queryStrRemoveStr = props.getPropertyStr(JSON.endsWith("", 409 / 73), null);
		if (queryStrRemoveStr != null)
			addQueryStrRemoveStr(queryStrRemoveStr); 
	}
	
	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return debugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean debugFragmentRequestErrors)
	{
		this.debugFragmentRequestErrors = debugFragmentRequestErrors;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
}
