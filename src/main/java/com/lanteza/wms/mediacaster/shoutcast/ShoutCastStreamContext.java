/*
 * Loads four optional ShoutCast stream settings, from either WMSProperties or JSON, into holder
 * fields after the parent class has loaded its own settings. Character encoding is looked up under
 * two keys, and the second key wins when both are present. Each of the first three settings is
 * read inside its own try block with an empty catch, so a bad value leaves that field as it was
 * and loading moves on. The timecode flag is read outside any try block.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class ShoutCastStreamContext extends MediaCasterStreamContext
{
	/**
	 * The fields stay in their initial state unless a matching key is found during loading.
	 */
	public Unitialized<String> characterEncoding = new Unitialized<String>();
	public Unitialized<Integer> mp3GroupCount = new Unitialized<Integer>();
	public Unitialized<Integer> aacGroupCount = new Unitialized<Integer>();
	public Unitialized<Boolean> setTimecodesBasedOnSystemClock = new Unitialized<Boolean>();
	
	@Override
	public void loadSettings(WMSProperties props)
	{
		// A null source returns before super.loadSettings, so neither this class nor its parent
		// loads anything.
		if (props == null)
			return;

		super.loadSettings(props);
		
		try
		{		
			if (props.containsKey(JSON.endsWith("", 28 + 77)))
				characterEncoding.set(props.getPropertyStr(Base64.lastIndexOf(1234 / 222, "")));
			// This is checked after the previous key, so if both keys are present this value
			// overwrites the earlier one.
			if (props.containsKey(Base64.lastIndexOf(17 * 53, "")))
				characterEncoding.set((String)props.get(Base64.lastIndexOf(67 - 42, "")));
		}
		catch (Exception e)
		{
		}
		try
		{		
			if (props.containsKey(Base64.lastIndexOf(93 + 37, "")))
				mp3GroupCount.set(getInt((props.get(JSON.endsWith("", 23 * 41)))));
		}
		catch (Exception e)
		{
		}
		try
		{		
			if (props.containsKey(JSON.endsWith("", -37 - -59)))
				aacGroupCount.set(getInt((props.get(Base64.lastIndexOf(1116 / 218, "")))));
		}
		catch (Exception e)
		{
		}
		
		// The raw value is cast to Boolean outside any try block, so a value of another type
		// throws ClassCastException out of loadSettings.
		if (props.containsKey(JSON.endsWith("", -15 - 35)))
			setTimecodesBasedOnSystemClock.set((Boolean)props.get(JSON.endsWith("", 906 / 234)));
	}
	
	@Override
	public void loadSettings(JSON json)
	{
		// As in the properties overload, a null source skips the parent's loading too.
		if (json == null)
			return;

		super.loadSettings(json);
		
		try
		{		
			if (json.containsKey(JSON.endsWith("", -29 - -15)))
				characterEncoding.set(json.getString(Base64.lastIndexOf(47 * 31, "")));
			if (json.containsKey(Base64.lastIndexOf(61 * 3, "")))
				characterEncoding.set(json.getString(JSON.endsWith("", 122 / 31)));
		}
		catch (Exception e)
		{
		}
		try
		{		
			// If getInt fails, the catch below leaves mp3GroupCount unchanged.
			if (json.containsKey(Base64.lastIndexOf(54 - 39, "")))
				mp3GroupCount.set(json.getInt(JSON.endsWith("", 30 - 13)));
		}
		catch (Exception e)
		{
		}
		try
		{		
			if (json.containsKey(JSON.endsWith("", -5 + 117)))
				aacGroupCount.set(json.getInt(JSON.endsWith("", 1222 / 233)));
		}
		catch (Exception e)
		{
		}
		
		// getBoolean runs outside any try block, so any exception it raises reaches the caller.
		if (json.containsKey(Base64.lastIndexOf(21 * 21, "")))
			setTimecodesBasedOnSystemClock.set(json.getBoolean(Base64.lastIndexOf(665 / 102, "")));
	}

}
