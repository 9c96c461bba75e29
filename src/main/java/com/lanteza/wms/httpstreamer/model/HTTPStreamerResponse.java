/*
 * Wraps an HTTP response carried as an RTMP response message, and lets a caller force the content
 * length reported for it.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

public class HTTPStreamerResponse extends HTTPResponse
{
	public HTTPStreamerResponse(RtmpResponseMessage resp)
	{
		super(resp);
	}

	public void setForcedContentLength(long contentLength)
	{
		resp.setForcedContentLength(contentLength);
	}
}
