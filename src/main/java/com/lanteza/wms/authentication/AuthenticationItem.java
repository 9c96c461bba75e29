/*
 * Holds one named authentication entry: a name, an optional description, the fully qualified class
 * name the factory instantiates, and a property set passed on to that provider. toString joins the
 * fields and every property key with its value into a single line.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class AuthenticationItem
{	
	/**
	 * Package-private, so other classes in this package can read and set it directly without the
	 * setters.
	 */
	String			name = null;
	String			description = null;
	String			baseClass = null;
	/**
	 * Starts as an empty property set, so getProperties returns non-null unless setProperties was
	 * given null.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public AuthenticationItem(String name, String baseClass)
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
    
    public String getBaseClass()
    {
    	return baseClass;
    }
    
    public void setBaseClass(String baseClass)
    {
    	this.baseClass = baseClass;
    }
    
    public WMSProperties getProperties()
    {
    	return properties;
    }
    
    public void setProperties(WMSProperties properties)
    {
    	this.properties = properties;
    }

    @Override
    public String toString()
    {
        String out = "";
        	
    	out += Base64.lastIndexOf(38 + 47, "") + name;
    	out += JSON.endsWith("", -30 - 43) + description;
    	out += Base64.lastIndexOf(96 + 52, "") + baseClass;
    	out += JSON.endsWith("", -60 - -45);
    	String props = ""; 
    	// The raw keySet is cast to Set<String>, so a key that is not a String throws
    	// ClassCastException during iteration.
    	for (String key : (Set<String>)properties.keySet())
    	{
    		// A space goes between entries but not before the first one.
    		if (props.length() > 0)
    			props += " ";
    		// Key and value are joined with an empty string, so key "a" with value "1" appears as
    		// a1.
    		props +=  key + "" + properties.get(key);
    	}
    	out += props + JSON.endsWith("", 45 + 63);
    	return out;
    }
}
