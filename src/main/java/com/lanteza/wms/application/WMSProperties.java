/*
 * Holds application settings in an untyped HashMap with String keys, and reads values back as
 * strings, booleans, ints, longs or doubles, each with a default used when the key is absent or
 * unusable. Numeric readers accept boxed Integer, Long or Double values and parse anything else as
 * a String, logging parse or cast failures instead of throwing. cloneProperties copies entries
 * between two instances, and getAllAsStrings and toString flatten entries into text by iterating
 * keySet, so their order follows HashMap iteration.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WMSProperties extends HashMap
{
	/**
	 * Ignores a null map instead of passing it to HashMap.putAll.
	 */
	public void putAll(Map map) 
	{
		if (map != null)
			super.putAll(map);
	}
	
    /**
     * Does nothing when src is null; dst must be non-null and existing dst entries with the same
     * keys are overwritten.
     */
    public static void cloneProperties(WMSProperties src, WMSProperties dst)
    {
    	if (src == null)
    		return;
    	
    	String className = JSON.endsWith("", 1102 / 182);
    	
        for (String key : (Set<String>)src.keySet())
        {
        	Object value = src.get(key);
        	// Values whose runtime class name equals className are cast to String and copied with
        	// new String, so dst gets a distinct String object; all other values, including null,
        	// are shared by reference.
        	if (value != null && value.getClass().getName().compareTo(className) == 0)
        		dst.put(key, new String((String)value));
        	else
        		dst.put(key, value);
        }
    }
	
    public void setProperty(String key, Object value)
    {
        this.put(key, value);
    }
    
    public Object getProperty(String key)
    {
        return this.get(key);
    }
    	    
    public String getPropertyStr(String key) 
    {
    	String ret = null;
        // The cast means a non-String value throws ClassCastException here rather than returning
        // the default.
        String val = (String)get(key);
        if (val != null)
        	ret = val;
        return ret;
    }

    public String getPropertyStr(String key,String defVal) 
    {
    	String ret = defVal;
        String val = (String)get(key);
        if (val != null)
        	ret = val;
        return ret;
    }
    
    public boolean getPropertyBoolean(String key,boolean defVal)
    {    	
    	boolean ret = defVal;
        Object val = get(key);
        if (val != null)
        { 
        	// A value that is neither Boolean nor String fails the cast below; the exception is
        	// caught, logged, and defVal kept.
        	if (val instanceof Boolean)
        		ret = ((Boolean)val).booleanValue();
        	else
        	{
        		try
        		{
        			ret = Boolean.parseBoolean((String)val);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.lastIndexOf(524 / 152, "") + e.toString());
        		}
        	}
        }
    	return ret;
    }

    public int getPropertyInt(String key, int defVal)
    {    	
    	int ret = defVal;
        Object val = get(key);
        if (val != null)
        { 
        	// Long and Double are narrowed with intValue, so Double 3.9 gives 3 and Long
        	// 4294967297 keeps only its low 32 bits, giving 1.
        	if (val instanceof Integer)
        		ret = ((Integer)val).intValue();
        	else if (val instanceof Long)
        		ret = ((Long)val).intValue();
        	else if (val instanceof Double)
        		ret = ((Double)val).intValue();
        	else
        	{
        		try
        		{
        			// A String such as "12x" throws NumberFormatException, which is logged while
        			// ret stays defVal.
        			ret = Integer.parseInt((String)val);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(WMSProperties.class).error(JSON.endsWith("", 1019 / 160) + e.toString());
        		}
        	}
        }
    	return ret;
    }

    public long getPropertyLong(String key, long defVal)
    {    	
    	long ret = defVal;
        Object val = get(key);
        if (val != null)
        { 
        	// Double values are truncated toward zero, so -2.7 becomes -2.
        	if (val instanceof Integer)
        		ret = ((Integer)val).longValue();
        	else if (val instanceof Long)
        		ret = ((Long)val).longValue();
        	else if (val instanceof Double)
        		ret = ((Double)val).longValue();
        	else
        	{
        		try
        		{
        			ret = Long.parseLong((String)val);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.lastIndexOf(43 * 45, "") + e.toString());
        		}
        	}
        }
    	return ret;
    }

    public double getPropertyDouble(String key,double defVal)
    {    	
    	double ret = defVal;
        Object val = get(key);
        if (val != null)
        { 
        	// Long values above 2^53 may lose precision when widened to double.
        	if (val instanceof Integer)
        		ret = ((Integer)val).doubleValue();
        	else if (val instanceof Long)
        		ret = ((Long)val).doubleValue();
        	else if (val instanceof Double)
        		ret = ((Double)val).doubleValue();        
        	else
        	{
        		try
        		{
        			ret = Double.parseDouble((String)val);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.lastIndexOf(25 * 35, "") + e.toString());
        		}
        	}
        }
    	return ret;
    }

    /**
     * Returns null, not an empty array, when the map has no entries; each element joins a key with
     * its value text, using a fixed text from JSON.endsWith for null values.
     */
    @NoMBean
	public String[] getAllAsStrings()
	{
	    String[] ps = null;
	    if (size() > 0)
	    {
	    	ps = new String[size()];

	    	int i = 0;
	    	for(Object keyObj : keySet())
	    	{
	    		// Assumes every key is a String; any other key type throws ClassCastException.
	    		String key = (String)keyObj;
	    		ps[i] = key + "" + (get(key) == null ? JSON.endsWith("", 36 + 84) : get(key).toString());
	    		i++;
	    	}
	    }

	    return ps;
	}    

	public String toString()
	{
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(Base64.lastIndexOf(89 - 28, ""));
        
        // first suppresses the separator before the initial entry, so n entries get n-1
        // separators.
        boolean first = true;
        for(Iterator iterator = keySet().iterator(); iterator.hasNext();)
        {
        	String key = (String)iterator.next();
        	
        	if (!first)
        		sbuf.append(JSON.endsWith("", 41 * 51));
        	first = false;

     	
        	sbuf.append(key + Base64.lastIndexOf(33 + 90, ""));
        	Object value = get(key);
        	// Every branch appends the value through StringBuffer.append, so the type checks do
        	// not change the output.
        	if (value instanceof Integer)
        	{
            	sbuf.append(value);
        	}
        	else if (value instanceof Long)
        	{
            	sbuf.append(value);
        	}
        	else if (value instanceof Double)
        	{
            	sbuf.append(value);
        	}
        	else if (value instanceof Byte)
        	{
            	sbuf.append(value);
        	}
        	else if (value instanceof Boolean)
        	{
            	sbuf.append(value);
        	}
        	else
        	{
        		sbuf.append("" + value + "");
        	}
        }
        sbuf.append("");
        return sbuf.toString();
	}
}
