package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

/**
 * Holds media caster settings: the processor count defaults to the JVM's available processors, and
 * the host and port config starts as a new HostPortConfig.
 */
public class MediaCasterSettings
{
	private int mediaCasterProcessorCount = Runtime.getRuntime().availableProcessors();
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}
}
