/*
 * Is an HTTP streamer session whose constructor sets session protocol 6; the rest comes from the
 * base session.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;

public class HTTPStreamerSessionDirect extends HTTPStreamerSessionBase
{
	public HTTPStreamerSessionDirect()
	{
		setSessionProtocol(6);
	}
}
