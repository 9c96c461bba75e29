/*
 * Holds one stream type's name, its stream and player class names, an optional description and its
 * own property set. toString shows the names only.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.WMSProperties;

/**
 * A stream type of a vhost: the stream class, the player class and their properties.
 */
public class StreamItem
{
	private String name = null;
	private String baseClass = null;
	private String playClass = null;
	private String description = null;
	/**
	 * Each item gets its own properties, and getProperties returns that same object, so changes go
	 * straight into it.
	 */
	private WMSProperties properties = new WMSProperties();

	public StreamItem(String name, String baseClass, String playClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.playClass = playClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getPlayClass()
	{
		return playClass;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return "StreamItem[name:" + name + " baseClass:" + baseClass + " playClass:" + playClass + "]";
	}
}
