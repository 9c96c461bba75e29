package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.WMSProperties;

// A live ingest type of timed text: its name and the timed text type it brings in.
public class TimedTextLiveIngestTypeItem
{
	private String name = null;
	private String timedTextType = null;
	private WMSProperties properties = new WMSProperties();

	/**
	 * Properties start empty and are filled in place through getProperties.
	 */
	public TimedTextLiveIngestTypeItem(String name, String timedTextType)
	{
		this.name = name;
		this.timedTextType = timedTextType;
	}

	public String getName()
	{
		return name;
	}

	public String getTimedTextType()
	{
		return timedTextType;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "{" + name + " " + timedTextType + "}";
	}
}
