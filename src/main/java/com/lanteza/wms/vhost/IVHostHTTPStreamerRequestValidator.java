/*
 * Yes-or-no check of an HTTP streamer request from its message, HostPort and path.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.server.RtmpRequestMessage;

public interface IVHostHTTPStreamerRequestValidator
{
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage requestMessage, HostPort hostPort, String requestPath);
}
