package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

// Set on an application instance to hand out the media list of a name instead of reading a media list file.
public interface IMediaListProvider
{
	/**
	 * Gets the stream name and extension apart, plus the HTTP streaming session that asks.
	 */
	MediaList resolveMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession);
}
