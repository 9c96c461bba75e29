package com.lanteza.wms.stream;

// A stream that no client publishes or plays: it carries a name, properties and a session for a media reader.
public class MediaStreamDisconnected extends MediaStream
{
	// nothing is received, so there is nothing to publish or trim
	public void publish()
	{
	}

	/**
	 * Left empty like publish, since no packets arrive.
	 */
	public void trim()
	{
	}
}
