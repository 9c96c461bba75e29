package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

/**
 * The properties of the main manifest of a stored stream.
 */
public class DvrManifestHolder extends WMSProperties
{
	private String streamName;

	/**
	 * Only the stream name is fixed; everything else is held as properties.
	 */
	public DvrManifestHolder(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamName()
	{
		return streamName;
	}
}
