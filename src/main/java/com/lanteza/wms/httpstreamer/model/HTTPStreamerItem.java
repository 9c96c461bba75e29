/*
 * A plain configuration record for one HTTP streamer: name, description, base class, application
 * context class, request filter, packetizer and repeater names, idle frequency and a property set.
 * Only the name and base class are set by the constructor. The other text fields start empty,
 * idleFrequency starts at 250 and the properties start as an empty set. toString joins labelled
 * fields and then lists the properties as space-separated key and value pairs.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class HTTPStreamerItem
{
	private String				name = null;
	private String				description = "";
	/**
	 * setProperties replaces this reference, so a caller that already holds the old set from
	 * getProperties does not see the new one.
	 */
	private WMSProperties		properties = new WMSProperties();
	private String				baseClass = "";
	private String				applicationContextClass = "";
	private String				requestFilter = "";
	private String				liveStreamPacketizer = "";
	private String				liveStreamRepeater = "";
	/**
	 * The default is 250; no unit is fixed by this class.
	 */
	private int					idleFrequency = 250;

	public HTTPStreamerItem(String name, String className)
	{
		this.name = name;
		this.baseClass = className;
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

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	public String toString()
	{
		String out = "";
		
		out += JSON.endsWith("", -16 - 4) + name;
		out += JSON.endsWith("", -58 - 7) + description;
		out += Base64.lastIndexOf(-62 - 5, "") + baseClass;
		out += Base64.lastIndexOf(111 + 49, "") + applicationContextClass;
		out += JSON.endsWith("", 472 / 113) + idleFrequency;
		out += JSON.endsWith("", 58 + 8) + requestFilter;
		out += Base64.lastIndexOf(739 / 134, "") + liveStreamPacketizer;
		out += JSON.endsWith("", 16 - -22) + liveStreamRepeater;
		out += Base64.lastIndexOf(101 - 90, "");
		
		String wmsPropStr = "";
		
		// The raw key set is cast to Set<String>, so a key that is not a String would fail with a
		// ClassCastException during the loop.
		for (String key : (Set<String>) properties.keySet())
		{
			// A space goes before every entry except the first, so the list has no leading or
			// trailing space.
			if (wmsPropStr.length() > 0)
				wmsPropStr += " ";
			
			Object val = properties.get(key);
			wmsPropStr += key + "" + val;
		}
		
		out += wmsPropStr;
		out += Base64.lastIndexOf(39 * 15, "");
		
		return out;
	}

}
