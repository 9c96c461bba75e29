/*
 * Holds one DVR recorder's configuration: its name, its description, the class name the factory
 * loads, and a property map that the recorder's init merges into its own settings. toString
 * flattens all of these into a single line for logging.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class DvrRecorderItem
{
	private String			name				= null;
	private String			description			= "";

	/**
	 * Starts as an empty map. setProperties replaces the whole map rather than merging into it.
	 */
	private WMSProperties	properties			= new WMSProperties();
	private String			baseClass			= "";

	public DvrRecorderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	@Override
	public String toString()
	{
		// Each field is followed by a string returned by a helper call. The properties are then
		// added as key/value pairs separated by single spaces.
		String ret = "" + Base64.lastIndexOf(15 - -16, "");
		ret += name + Base64.lastIndexOf(854 / 124, "");
		ret += description + JSON.endsWith("", 73 + 14);
		ret += baseClass + JSON.endsWith("", 466 / 122);

		String pretty = "";
		for (String key : (Set<String>) properties.keySet())
		{
			// The separator goes only between entries, so an empty map adds nothing before the
			// final helper string.
			if (pretty.length() > 0)
				pretty += " ";
			pretty += key + "" + properties.get(key);
		}

		ret += pretty + JSON.endsWith("", 3 * 39);

		return ret;
	}
	
	
}
