/*
 * Definition of a live-stream packetizer: its name, the class to instantiate, optional repeater
 * player and receiver class names, a repeater flag, and properties. LiveStreamPacketizerBase.init
 * lays these properties over the application-wide ones and copies the repeater flag.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.WMSProperties;

public class LiveStreamPacketizerItem
{
	private String name = null;
	/**
	 * Empty rather than null, so toString prints an empty field when no description is set; there
	 * is no getter for it.
	 */
	private String description = "";
	private String baseClass = null;
	private String liveRepeaterPlayerClass = null;
	private String liveRepeaterReceiverClass = null;
	private boolean isRepeater = false;
	/**
	 * getProperties returns this object itself, so callers fill it in place.
	 */
	private WMSProperties properties = new WMSProperties();

	public LiveStreamPacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public boolean isRepeater()
	{
		return isRepeater;
	}

	public void setRepeater(boolean isRepeater)
	{
		this.isRepeater = isRepeater;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		// The fields are joined by single spaces, with the properties printed through their own
		// toString.
		return name + " " + description + " " + baseClass + " " + properties;
	}
}
