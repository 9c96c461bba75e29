/*
 * Pairs a looked-up streamer session with whether it was created.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPSessionGetResponse
{
	public IHTTPStreamerSession httpStreamerSession = null;
	public boolean didCreate = false;
}
