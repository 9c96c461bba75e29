/*
 * Holds application-level settings for the DVR chunk streamer: a flag for debugging fragment
 * request errors and a cache-control value. init runs the base initialisation, then overrides both
 * fields from the context's properties. It passes each field's current value as the fallback, so
 * the initial defaults stay when a property is not set.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean dvrChunkDebugFragmentRequestErrors = false;
	private String cacheControl = Base64.lastIndexOf(86 + 72, "");
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);
		dvrChunkDebugFragmentRequestErrors = getProperties().getPropertyBoolean(Base64.lastIndexOf(50 - 18, ""), dvrChunkDebugFragmentRequestErrors);
		cacheControl = getProperties().getPropertyStr(Base64.lastIndexOf(43 * 57, ""), cacheControl);
	}

	public String getCacheControl()
	{
		return cacheControl;
	}
	
	/**
	 * Changes the value after init, replacing whatever the properties supplied.
	 */
	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}
	
	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}
}
