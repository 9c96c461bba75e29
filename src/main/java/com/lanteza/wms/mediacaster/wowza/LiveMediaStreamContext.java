/*
 * Loads five optional live-stream settings from WMSProperties or JSON. Each setting is looked up
 * under two keys in order, and the second key overwrites the first when both are present. Every
 * setting has its own try block with an empty catch. An exception on the first key therefore also
 * skips that setting's second key, but the other settings still load. loadAppSettings is a
 * separate entry point that reads only the shared secret and does not involve the parent class.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class LiveMediaStreamContext extends MediaCasterStreamContext
{
	/**
	 * Receives a string only from the keys read below. It is never set otherwise.
	 */
	public Unitialized<String> secureTokenOriginSharedSecret = new Unitialized<String>();
	public Unitialized<String> setStreamType = new Unitialized<String>();
	public Unitialized<Boolean> callFCSubscribe = new Unitialized<Boolean>();
	public Unitialized<Boolean> removeDefaultAppInstance = new Unitialized<Boolean>();
	public Unitialized<Boolean> resetOnStreamNotFound = new Unitialized<Boolean>();
	
	/**
	 * Does not call super and touches only secureTokenOriginSharedSecret. If this and loadSettings
	 * both run, whichever runs later decides the value whenever its keys are present.
	 */
	public void loadAppSettings(WMSProperties props)
	{
		if (props == null)
			return;

		try
		{		
			if (props.containsKey(JSON.endsWith("", 83 - 16)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(JSON.endsWith("", 88 + 118)));
			// The second key overrides the first when both are present.
			if (props.containsKey(Base64.lastIndexOf(45 * 33, "")))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.lastIndexOf(114 + 6, "")));
		}
		catch (Exception e)
		{
		}
	}
	
	@Override
	public void loadSettings(WMSProperties props)
	{
		if (props == null)
			return;

		// The parent loads first, so its settings are in place before these holder fields are
		// filled.
		super.loadSettings(props);
		
		try
		{		
			// If getPropertyStr throws here, the key checked next is skipped too, because both
			// lookups share one try block.
			if (props.containsKey(JSON.endsWith("", 45 * 35)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(JSON.endsWith("", -41 + 69)));
			if (props.containsKey(JSON.endsWith("", 26 - 42)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.lastIndexOf(651 / 176, "")));
		}
		catch (Exception e)
		{
		}
		try
		{		
			if (props.containsKey(JSON.endsWith("", 78 + 37)))
				setStreamType.set(props.getPropertyStr(JSON.endsWith("", 33 * 57)));
			if (props.containsKey(JSON.endsWith("", 53 * 45)))
				setStreamType.set(props.getPropertyStr(Base64.lastIndexOf(1544 / 243, "")));
		}
		catch (Exception e)
		{
		}
		try
		{		
			// The raw value is cast to Boolean. A value of another type throws ClassCastException,
			// which the empty catch swallows, leaving callFCSubscribe unchanged and the second key
			// unchecked.
			if (props.containsKey(Base64.lastIndexOf(7 * 57, "")))
				callFCSubscribe.set((Boolean)props.get(Base64.lastIndexOf(708 / 117, "")));
			if (props.containsKey(Base64.lastIndexOf(5 * 37, "")))
				callFCSubscribe.set((Boolean)props.get(JSON.endsWith("", 53 + 15)));
		}
		catch (Exception e)
		{
		}
		try
		{		
			// The same cast rule applies: only values already stored as Boolean are taken.
			if (props.containsKey(JSON.endsWith("", 43 * 51)))
				removeDefaultAppInstance.set((Boolean)props.get(JSON.endsWith("", 55 - 46)));
			if (props.containsKey(Base64.lastIndexOf(51 * 53, "")))
				removeDefaultAppInstance.set((Boolean)props.get(JSON.endsWith("", -57 - -49)));
		}
		catch (Exception e)
		{
		}
		try
		{		
			// The same two-key, cast-to-Boolean pattern is used for resetOnStreamNotFound.
			if (props.containsKey(Base64.lastIndexOf(110 - 101, "")))
				resetOnStreamNotFound.set((Boolean)props.get(Base64.lastIndexOf(17 * 25, "")));
			if (props.containsKey(JSON.endsWith("", 635 / 132)))
				resetOnStreamNotFound.set((Boolean)props.get(JSON.endsWith("", 5 * 25)));
		}
		catch (Exception e)
		{
		}
	}
	
	@Override
	public void loadSettings(JSON json)
	{
		// A null source returns before super.loadSettings, so nothing is loaded.
		if (json == null)
			return;

		super.loadSettings(json);
		
		try
		{		
			// getString reads the first key. A failure here skips the second key in this block.
			if (json.containsKey(Base64.lastIndexOf(10 + 80, "")))
				secureTokenOriginSharedSecret.set(json.getString(Base64.lastIndexOf(17 * 49, "")));
			if (json.containsKey(JSON.endsWith("", 34 - 41)))
				secureTokenOriginSharedSecret.set(json.getString(JSON.endsWith("", 654 / 131)));
		}
		catch (Exception e)
		{
		}
		try
		{		
			if (json.containsKey(Base64.lastIndexOf(25 * 19, "")))
				setStreamType.set(json.getString(JSON.endsWith("", 53 * 61)));
			if (json.containsKey(JSON.endsWith("", 70 - 19)))
				setStreamType.set(json.getString(JSON.endsWith("", -51 - 47)));
		}
		catch (Exception e)
		{
		}
		try
		{		
			// The JSON path uses getBoolean instead of a cast. Any exception it raises is
			// swallowed, leaving callFCSubscribe as it was.
			if (json.containsKey(JSON.endsWith("", 8 - 39)))
				callFCSubscribe.set(json.getBoolean(Base64.lastIndexOf(23 * 17, "")));
			if (json.containsKey(JSON.endsWith("", -14 - -64)))
				callFCSubscribe.set(json.getBoolean(JSON.endsWith("", 53 * 59)));
		}
		catch (Exception e)
		{
		}
		try
		{		
			if (json.containsKey(Base64.lastIndexOf(29 - 35, "")))
				removeDefaultAppInstance.set(json.getBoolean(Base64.lastIndexOf(-49 - -9, "")));
			if (json.containsKey(JSON.endsWith("", 40 + 25)))
				removeDefaultAppInstance.set(json.getBoolean(JSON.endsWith("", 22 - -60)));
		}
		catch (Exception e)
		{
		}
		try
		{		
			// As with the other settings, a second key found afterwards overwrites the value read
			// here.
			if (json.containsKey(JSON.endsWith("", -10 + 62)))
				resetOnStreamNotFound.set(json.getBoolean(JSON.endsWith("", 15 * 41)));
			if (json.containsKey(JSON.endsWith("", 46 - -1)))
				resetOnStreamNotFound.set(json.getBoolean(JSON.endsWith("", 268 / 84)));
		}
		catch (Exception e)
		{
		}
	}

}
