/*
 * Sets up the direct streamer's application context through the base initializer with the given
 * instance and item, then calls getProperties without using its return value.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDirectStreamer extends HTTPStreamerApplicationContextBase
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpItem)
	{
		super.init(appInstance, httpItem);
		
		getProperties();
	}
}
