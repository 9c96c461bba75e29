package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.WMSProperties;

// A timed text output type: its name, the timed text type it carries and its format.
public class TimedTextOutputTypeItem
{
	private String name = null;
	private String timedTextType = null;
	private String format = null;
	/**
	 * Properties start empty and are filled in place through getProperties.
	 */
	private WMSProperties properties = new WMSProperties();

	public TimedTextOutputTypeItem(String name, String timedTextType, String format)
	{
		this.name = name;
		this.timedTextType = timedTextType;
		this.format = format;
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
		return "{" + name + " " + timedTextType + " " + format + "}";
	}
}
