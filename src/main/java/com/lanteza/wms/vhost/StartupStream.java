package com.lanteza.wms.vhost;

/**
 * A stream a vhost starts with the application that holds it: application, media caster type, name.
 */
public class StartupStream
{
	/**
	 * Each field stays null until set, and the setters take any value, null included.
	 */
	private String applicationName = null;
	private String mediaCasterType = null;
	private String streamName = null;

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
}
