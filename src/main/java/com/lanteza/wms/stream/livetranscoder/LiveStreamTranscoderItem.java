/*
 * Definition of a live-stream transcoder: its name, description, the class
 * LiveStreamTranscoderFactory instantiates, and properties that LiveStreamTranscoderBase.init
 * copies.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String name = null;
	private String description = "";
	/**
	 * The constructor overwrites this default, so it holds whatever was passed, null included.
	 */
	private String baseClass = "";
	/**
	 * Filled in place through getProperties.
	 */
	private WMSProperties properties = new WMSProperties();

	public LiveStreamTranscoderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "LiveStreamTranscoderItem[name:" + name + " description:" + description + " baseClass:" + baseClass + " properties:" + properties + "]";
	}
}
