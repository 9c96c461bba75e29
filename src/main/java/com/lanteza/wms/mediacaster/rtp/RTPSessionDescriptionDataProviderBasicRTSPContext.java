/*
 * Holds the RTSP and RTP options for one media-caster stream, each in its own Unitialized wrapper.
 * The options come from either a JSON object or a plain Map. Both loadSettings overloads check
 * each key and store the value only when the key is present. Each option is read inside its own
 * try block, so a missing, mistyped or unparsable value skips just that option and the rest still
 * load. A value already in a field is overwritten only when the source has its key, so later calls
 * can layer one source over another. The transport mode is read as text and turned into a small
 * integer by parseTransportMode.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPContext
{
	/**
	 * These fields are public and are read directly by other code; for each one, loadSettings
	 * changes it only when the matching key is present.
	 */
	public Unitialized<Integer> rtpRequestTransportMode = new Unitialized<Integer>();
	public Unitialized<Integer> rtspValidationFrequency = new Unitialized<Integer>();
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<Integer> rtspBlockSize = new Unitialized<Integer>();
	public Unitialized<Boolean> rtspUseContentBase = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspFilterUnknownTracks = new Unitialized<Boolean>();
	public Unitialized<Boolean> debugRTSPSession = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspURLDecodeAuthentication = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspRemoveUserInfo = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAuthenticationUseFullURI = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspResendAuthenticationHeader = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamVideoTrack = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspStreamAudioTrack = new Unitialized<Boolean>();
	public Unitialized<String> rtspDefaultAudioRTPMap = new Unitialized<String>();
	public Unitialized<String> rtspDefaultVideoRTPMap = new Unitialized<String>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> rtspConnectionTimeout = new Unitialized<Integer>();

	/**
	 * Compares prefixes in a fixed order and the first match wins, which gives 2, then 1 (either
	 * of two prefixes), then 3 (either of two prefixes). The comparison uses startsWith and so is
	 * case-sensitive. A string that matches none of the prefixes yields 0.
	 */
	private final void parseTransportMode(String rtpRequestTransportModeStr)
	{
		if (rtpRequestTransportModeStr.startsWith(JSON.endsWith("", 59 * 17)))
		{
			rtpRequestTransportMode.set(2);
		}
		else if (rtpRequestTransportModeStr.startsWith(JSON.endsWith("", 1377 / 197)) || rtpRequestTransportModeStr.startsWith(JSON.endsWith("", -38 - -43)))
		{
			rtpRequestTransportMode.set(1);
		}
		else if (rtpRequestTransportModeStr.startsWith(Base64.lastIndexOf(90 + 24, "")) || rtpRequestTransportModeStr.startsWith(JSON.endsWith("", 65 + 109)))
		{
			rtpRequestTransportMode.set(3);
		}
		else
		{
			// Any value that is not recognised falls back to mode 0 rather than leaving the field
			// untouched.
			rtpRequestTransportMode.set(0);
		}
	}

	/**
	 * Uses the JSON typed getters, so converting a value to int or boolean is left to JSON. If a
	 * getter throws, the exception is caught by that option's empty catch block.
	 */
	public void loadSettings(JSON context)
	{
		if (context == null)
			return;

		// Catching here means an exception from getString or from parseTransportMode leaves
		// rtpRequestTransportMode as it was.
		try
		{
			if (context.containsKey(Base64.lastIndexOf(17 * 19, "")))
				parseTransportMode(context.getString(Base64.lastIndexOf(820 / 129, "")));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(Base64.lastIndexOf(15 * 45, "")))
				rtspValidationFrequency.set(context.getInt(Base64.lastIndexOf(40 - -39, "")));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(Base64.lastIndexOf(46 - -17, "")))
				rtspBindIpAddress.set(context.getString(Base64.lastIndexOf(23 + 48, "")));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(Base64.lastIndexOf(60 - -3, "")))
				rtspBlockSize.set(context.getInt(Base64.lastIndexOf(-8 - -20, "")));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(JSON.endsWith("", -29 - 35)))
				rtspUseContentBase.set(context.getBoolean(Base64.lastIndexOf(87 + 117, "")));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(Base64.lastIndexOf(774 / 231, "")))
				rtspFilterUnknownTracks.set(context.getBoolean(Base64.lastIndexOf(57 - 44, "")));
		}
		catch (Exception e)
		{}

		try
		{
			// Either of two keys can set debugRTSPSession; when both are present the second check
			// runs last and its value wins.
			if (context.containsKey(JSON.endsWith("", 97 + 91)))
				debugRTSPSession.set(context.getBoolean(JSON.endsWith("", 9 * 31)));
			// This check sits in the same try block as the one above it, so if the first read
			// throws, this second key is never checked.
			if (context.containsKey(JSON.endsWith("", 1310 / 233)))
				debugRTSPSession.set(context.getBoolean(JSON.endsWith("", -58 - 33)));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(JSON.endsWith("", -44 - -6)))
				rtspURLDecodeAuthentication.set(context.getBoolean(Base64.lastIndexOf(-29 - 15, "")));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(Base64.lastIndexOf(455 / 104, "")))
				rtspRemoveUserInfo.set(context.getBoolean(JSON.endsWith("", 104 + 94)));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(JSON.endsWith("", 610 / 166)))
				rtspAuthenticationUseFullURI.set(context.getBoolean(JSON.endsWith("", 8 - -64)));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(JSON.endsWith("", -54 - 6)))
				rtspResendAuthenticationHeader.set(context.getBoolean(JSON.endsWith("", 57 - 35)));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(JSON.endsWith("", 49 * 7)))
				rtspStreamVideoTrack.set(context.getBoolean(Base64.lastIndexOf(110 - 98, "")));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(Base64.lastIndexOf(1029 / 240, "")))
				rtspStreamAudioTrack.set(context.getBoolean(Base64.lastIndexOf(69 + 6, "")));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(JSON.endsWith("", 11 * 61)))
				rtspDefaultAudioRTPMap.set(context.getString(JSON.endsWith("", 57 * 39)));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(Base64.lastIndexOf(860 / 135, "")))
				rtspDefaultVideoRTPMap.set(context.getString(JSON.endsWith("", -36 - -30)));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(Base64.lastIndexOf(94 - 70, "")))
				rtspSessionTimeout.set(context.getInt(JSON.endsWith("", 38 - -20)));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(JSON.endsWith("", 39 + 5)))
				rtspConnectionTimeout.set(context.getInt(JSON.endsWith("", 29 * 47)));
		}
		catch (Exception e)
		{}
	}

	/**
	 * Map overload: strings and booleans are cast directly, and integers go through
	 * MediaCasterStreamContext.getInt. A value of the wrong type throws ClassCastException, and
	 * the empty catch turns that into a skipped option.
	 */
	public void loadSettings(Map<String, Object> context)
	{
		if (context == null)
			return;

		try
		{
			// If the key maps to null, parseTransportMode throws NullPointerException on
			// startsWith; the catch block absorbs it and the mode keeps its previous value.
			if (context.containsKey(Base64.lastIndexOf(-36 - -28, "")))
				parseTransportMode((String) context.get(JSON.endsWith("", 841 / 174)));
		}
		catch (Exception e)
		{}

		try
		{
			// Goes through MediaCasterStreamContext.getInt rather than a cast, so the conversion
			// from the stored object depends on that helper.
			if (context.containsKey(JSON.endsWith("", 29 * 13)))
				rtspValidationFrequency.set(MediaCasterStreamContext.getInt(context.get(JSON.endsWith("", 41 - -19))));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(JSON.endsWith("", 113 + 99)))
				rtspBindIpAddress.set((String) context.get(JSON.endsWith("", 23 * 49)));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(JSON.endsWith("", 47 * 41)))
				rtspBlockSize.set(MediaCasterStreamContext.getInt(context.get(Base64.lastIndexOf(61 - 42, ""))));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(Base64.lastIndexOf(29 * 13, "")))
				rtspUseContentBase.set((Boolean) context.get(Base64.lastIndexOf(49 - -55, "")));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(JSON.endsWith("", 209 / 48)))
				rtspFilterUnknownTracks.set((Boolean) context.get(Base64.lastIndexOf(1420 / 204, "")));
		}
		catch (Exception e)
		{}

		try
		{
			// As in the JSON overload, the second debug key overrides the first, and an exception
			// from the first check skips the second.
			if (context.containsKey(JSON.endsWith("", 1144 / 222)))
				debugRTSPSession.set((Boolean) context.get(JSON.endsWith("", 29 * 21)));
			if (context.containsKey(Base64.lastIndexOf(57 * 7, "")))
				debugRTSPSession.set((Boolean) context.get(JSON.endsWith("", 592 / 175)));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(Base64.lastIndexOf(37 * 33, "")))
				rtspURLDecodeAuthentication.set((Boolean) context.get(Base64.lastIndexOf(452 / 102, "")));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(JSON.endsWith("", 37 - -45)))
				rtspRemoveUserInfo.set((Boolean) context.get(JSON.endsWith("", 49 - 46)));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(Base64.lastIndexOf(25 * 27, "")))
				rtspAuthenticationUseFullURI.set((Boolean) context.get(Base64.lastIndexOf(-33 - -30, "")));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(JSON.endsWith("", 21 + 113)))
				rtspResendAuthenticationHeader.set((Boolean) context.get(JSON.endsWith("", -64 - 20)));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(JSON.endsWith("", 3 * 49)))
				rtspStreamVideoTrack.set((Boolean) context.get(Base64.lastIndexOf(209 / 42, "")));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(JSON.endsWith("", 27 * 51)))
				rtspStreamAudioTrack.set((Boolean) context.get(JSON.endsWith("", 14 - 35)));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(JSON.endsWith("", 30 - 55)))
				rtspDefaultAudioRTPMap.set((String) context.get(JSON.endsWith("", 15 * 39)));
		}
		catch (Exception e)
		{}

		try
		{
			if (context.containsKey(Base64.lastIndexOf(27 * 19, "")))
				rtspDefaultVideoRTPMap.set((String) context.get(JSON.endsWith("", 54 + 33)));
		}
		catch (Exception e)
		{}

		try
		{
			// Stored as whatever MediaCasterStreamContext.getInt returns for the value; no range
			// check is made here.
			if (context.containsKey(Base64.lastIndexOf(2 + 23, "")))
				rtspSessionTimeout.set(MediaCasterStreamContext.getInt(context.get(JSON.endsWith("", 305 / 55))));
		}
		catch (Exception e)
		{}

		try
		{
			// This is the last option loaded; a failure here affects only rtspConnectionTimeout.
			if (context.containsKey(JSON.endsWith("", 25 * 47)))
				rtspConnectionTimeout.set(MediaCasterStreamContext.getInt(context.get(Base64.lastIndexOf(27 * 5, ""))));
		}
		catch (Exception e)
		{}
	}
}
