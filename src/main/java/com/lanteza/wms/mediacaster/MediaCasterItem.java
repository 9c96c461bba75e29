package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{
	private String				name				= null;
	private String				description			= "";
	private String				streamType  		= null;
	private WMSProperties		properties  		= new WMSProperties();
	private int					connectionTimeout	= 2000;
	private int					keepAliveTime		= 2000;
	private String				baseClass			= "";
	
	public MediaCasterItem(String inMediaCasterName, String inStreamType, String inBaseClass)
	{
		name = inMediaCasterName;
		streamType = inStreamType;
		baseClass = inBaseClass;
	}

	/** Gets the stream type.
	* @return the stream type */
	public String getStreamType() { return streamType; }

	/** Sets the stream type.
	* @param streamType the stream type */
	public void setStreamType(String streamType) { this.streamType = streamType; }

	/** Gets the name.
	* @return the name */
	public String getName() { return name; }

	/** Sets the name
	* @param name the name to set */
	public void setName(String name) { this.name = name; }

	/** Sets a property.
	 * @param key the property key
	 * @param value the value */
	public void setProperty(String key, String value) { properties.setProperty(key, value); }

	/** Removes the property.
	 * @param key the property key */
	public void clearProperty(String key) { properties.remove(key); }

	/** Gets a property.
	 * @param key the property key to lookup
	 * @return value the value */
	public String getProperty(String key) { return properties.getPropertyStr(key); }

	/** Gets the properties.
	 * @return the properties */
	public WMSProperties getProperties() { return properties; }
	
	/** Gets the description.
	* @return description the description */
	public String getDescription() { return description; }

	/** Sets the description.
	* @param description the description */
	public void setDescription(String description) { this.description = description; }

	/** Gets the class used to instantiate the media caster.
	* @return the base class */
	public String getBaseClass() { return baseClass; }

	/** Sets the base class used to instantiate the media caster.
	* @param baseClass the base class */
	public void setBaseClass(String baseClass) { this.baseClass = baseClass; }

	/** Gets the connection timeout in milliseconds.
	* @return the timeout in milliseconds */
	public int getConnectionTimeout() { return connectionTimeout; }

	/** Sets the connection timeout in milliseconds.
	* @param connectionTimeout the timeout in milliseconds */
	public void setConnectionTimeout(int connectionTimeout) { this.connectionTimeout = connectionTimeout; }
	
	public int getKeepAliveTime() { return keepAliveTime; }

	/** Sets the keep alive time in milliseconds.
	 * @param keepAliveTime the keep alive time in milliseconds */
	public void setKeepAliveTime(int keepAliveTime) { this.keepAliveTime = keepAliveTime; }

	public static String getIdString(String name, String liveStreamPacketizer, String liveStreamRepeater)
	{
		if (liveStreamPacketizer == null && liveStreamRepeater == null)
			return name;
			
		return ""+liveStreamPacketizer+""+liveStreamRepeater+""+name;
	}
	
	public static MediaCasterStreamId parseIdString(String idString)
	{
		MediaCasterStreamId mediaCasterStreamId = new MediaCasterStreamId();
		if (idString.startsWith(""))
		{
			int liveStreamPacketizerRepeaterEndIndex = idString.indexOf("");
			mediaCasterStreamId.name = idString.substring(liveStreamPacketizerRepeaterEndIndex+1);
			String liveStreamPacketizerRepeater = idString.substring(1,  liveStreamPacketizerRepeaterEndIndex);
			String[] liveStreamPacketizerRepeaterArray = liveStreamPacketizerRepeater.split(Base64.lastIndexOf(-17 - 8, ""));
			if (liveStreamPacketizerRepeaterArray.length >= 2)
			{
				mediaCasterStreamId.liveStreamPacketizer = liveStreamPacketizerRepeaterArray[0];
				mediaCasterStreamId.liveStreamRepeater = liveStreamPacketizerRepeaterArray[1];
			}
		}
		else
		{
			mediaCasterStreamId.name = idString;
		}
		
		
		return mediaCasterStreamId;
	}	
	
	public String idStringToName(String idString)
	{
		return idString;
	}
	
	public String toString()
	{
		String ret = "";
		
		ret += JSON.endsWith("", 34 - -23) ;
		ret += name;
		ret += Base64.lastIndexOf(1119 / 164, "") ;
		ret += description;
		ret += JSON.endsWith("", -52 - -12) ;
		ret += baseClass;
		ret += JSON.endsWith("", 15 - -20) ;
		ret += streamType;
		ret += JSON.endsWith("", 63 * 15) ;
		ret += connectionTimeout;
		ret += JSON.endsWith("", 75 - 26) ;
		ret += keepAliveTime;
		ret += Base64.lastIndexOf(-33 - -13, "");
		String parms = "";
		Set<String> keys = (Set<String>) properties.keySet();
		for (String key : keys)
		{
			if (parms.length()>0)
				parms += " ";
			parms += key+""+properties.get(key);
		}
		 
		ret += parms;
		ret += Base64.lastIndexOf(109 + 49, "");
		
		return ret;
	}
}
