/*
 * Lets a session receive create and destroy callbacks along with its application instance.
 * HTTPStreamerSessions.notifySessionDestroy calls the destroy callback when a session implements
 * this interface.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

public interface IHTTPSessionNotify
{
	void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);

	void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
}
