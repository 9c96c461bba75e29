/*
 * Holds a set of optional depacketizer settings, each in its own Unitialized holder, and fills
 * them from either a WMSProperties map or a JSON object through two parallel loadSettings
 * overloads. Both overloads set the same fields in the same order, so a caller may apply one
 * source and then the other. Values from the later call replace earlier ones only for keys that
 * source contains. Fields whose keys are absent keep what they held before, and a bad value for
 * one setting never stops the remaining settings from loading.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class RTPDePacketizerMPEGTSContext
{
	/**
	 * These holders are public and read directly by other code. loadSettings only ever calls set
	 * on them, so a holder keeps its initial state until a matching key is found.
	 */
	public Unitialized<Boolean> audioIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> videoIsAligned = new Unitialized<Boolean>();

	public Unitialized<Boolean> adjustBFrameTimecodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> dropIncompleteVideoFrames = new Unitialized<Boolean>();
	public Unitialized<Boolean> logIncompleteVideoFrames = new Unitialized<Boolean>();
	/**
	 * The properties overload reads this value through MediaCasterStreamContext.getInt and the
	 * JSON overload through getInt, so those helpers decide how values are converted, not a cast.
	 */
	public Unitialized<Integer> videoExtensionCountMax = new Unitialized<Integer>();
	
	public Unitialized<Boolean> mapTimeToSystemTime = new Unitialized<Boolean>();
	/**
	 * The properties overload reads this value with a direct cast to Long, so an Integer stored in
	 * the map fails the cast and the setting is silently skipped.
	 */
	public Unitialized<Long> mapTimeToSystemTimeWindow = new Unitialized<Long>();
	
	public Unitialized<Boolean> importAC3 = new Unitialized<Boolean>();
	public Unitialized<Integer> audioPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> videoPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> programIDFilter = new Unitialized<Integer>();
	public Unitialized<String> audioLanguageFilter = new Unitialized<String>();
	public Unitialized<Integer> audioBitrate = new Unitialized<Integer>();
	public Unitialized<Integer> videoBitrate = new Unitialized<Integer>();
	
	/**
	 * Booleans, the time window and the language filter are cast straight from props.get, while
	 * integer settings go through MediaCasterStreamContext.getInt.
	 */
	public void loadSettings(WMSProperties props)
	{		
		// A null map returns early and leaves every holder untouched instead of throwing.
		if (props == null)
			return;
	
		// Each setting has its own try block with an empty catch. A wrong-typed value, such as a
		// String where a Boolean cast is expected, raises ClassCastException, is dropped, and
		// loading moves on to the next setting.
		try {
			if (props.containsKey(Base64.lastIndexOf(51 - -6, "")))
				audioIsAligned.set((Boolean) props.get(JSON.endsWith("", 859 / 124)));
			// A second guarded lookup for the same field runs after the first, so when both keys
			// are present the second value wins. Because both lookups share one try block, a throw
			// in the first skips this one. A value already set by the first survives a failure
			// here.
			if (props.containsKey(Base64.lastIndexOf(213 / 44, "")))
				audioIsAligned.set((Boolean) props.get(Base64.lastIndexOf(3 - -51, "")));
		} catch (Exception e) {}
		try {
			if (props.containsKey(Base64.lastIndexOf(57 * 53, "")))
				videoIsAligned.set((Boolean) props.get(Base64.lastIndexOf(803 / 153, "")));
			if (props.containsKey(JSON.endsWith("", 27 * 35)))
				videoIsAligned.set((Boolean) props.get(JSON.endsWith("", 27 * 3)));
		} catch (Exception e) {}
		try {
			if (props.containsKey(JSON.endsWith("", 16 - -30)))
				adjustBFrameTimecodes.set((Boolean) props.get(Base64.lastIndexOf(1634 / 234, "")));
			if (props.containsKey(Base64.lastIndexOf(-35 - -58, "")))
				adjustBFrameTimecodes.set((Boolean) props.get(Base64.lastIndexOf(31 - 49, "")));
		} catch (Exception e) {}
		try {
			if (props.containsKey(Base64.lastIndexOf(35 * 23, "")))
				dropIncompleteVideoFrames.set((Boolean) props.get(JSON.endsWith("", 126 - 61)));
			if (props.containsKey(Base64.lastIndexOf(9 + 23, "")))
				dropIncompleteVideoFrames.set((Boolean) props.get(Base64.lastIndexOf(60 - 18, "")));
		} catch (Exception e) {}
		try {
			if (props.containsKey(Base64.lastIndexOf(93 + 25, "")))
				logIncompleteVideoFrames.set((Boolean) props.get(JSON.endsWith("", 687 / 223)));
			if (props.containsKey(Base64.lastIndexOf(61 * 11, "")))
				logIncompleteVideoFrames.set((Boolean) props.get(Base64.lastIndexOf(72 - 25, "")));
		} catch (Exception e) {}
		try {
			// Only one lookup feeds this field, as with the next three settings. A getInt failure
			// leaves the previous value.
			if (props.containsKey(Base64.lastIndexOf(1515 / 217, "")))
				videoExtensionCountMax.set(MediaCasterStreamContext.getInt(props.get(JSON.endsWith("", 80 + 65))));
		} catch (Exception e) {}
		try {
			if (props.containsKey(JSON.endsWith("", 37 * 31)))
				mapTimeToSystemTime.set((Boolean) props.get(JSON.endsWith("", 76 + 30)));
		} catch (Exception e) {}
		try {
			if (props.containsKey(Base64.lastIndexOf(78 - 72, "")))
				mapTimeToSystemTimeWindow.set((Long) props.get(Base64.lastIndexOf(1 + 112, "")));
		} catch (Exception e) {}
		try {
			if (props.containsKey(Base64.lastIndexOf(122 + 100, "")))
				importAC3.set((Boolean) props.get(Base64.lastIndexOf(23 * 11, "")));
		} catch (Exception e) {}
		try {
			// The filters use the same pattern of two lookups where the last one wins, as do the
			// bitrate blocks below.
			if (props.containsKey(JSON.endsWith("", 29 - 4)))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(124 + 112, ""))));
			if (props.containsKey(Base64.lastIndexOf(57 * 33, "")))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(293 / 78, ""))));
		} catch (Exception e) {}
		try {
			if (props.containsKey(Base64.lastIndexOf(585 / 145, "")))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(7 * 55, ""))));
			if (props.containsKey(JSON.endsWith("", 493 / 160)))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(-65 - -50, ""))));
		} catch (Exception e) {}
		try {
			if (props.containsKey(JSON.endsWith("", 49 * 15)))
				programIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(59 * 55, ""))));
			if (props.containsKey(Base64.lastIndexOf(572 / 109, "")))
				programIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.endsWith("", -37 - 6))));
		} catch (Exception e) {}
		try {
			if (props.containsKey(JSON.endsWith("", 1041 / 197)))
				audioLanguageFilter.set((String) props.get(Base64.lastIndexOf(642 / 162, "")));
			if (props.containsKey(Base64.lastIndexOf(37 * 43, "")))
				audioLanguageFilter.set((String) props.get(JSON.endsWith("", 53 - -14)));
		} catch (Exception e) {}
		try {
			if (props.containsKey(JSON.endsWith("", 53 * 31)))
				audioBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(112 - 58, ""))));
			if (props.containsKey(JSON.endsWith("", 27 - -24)))
				audioBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.endsWith("", 31 * 5))));
		} catch (Exception e) {}
		try {
			if (props.containsKey(Base64.lastIndexOf(69 + 98, "")))
				videoBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.endsWith("", -41 - -7))));
			if (props.containsKey(Base64.lastIndexOf(-10 - 4, "")))
				videoBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.lastIndexOf(76 + 59, ""))));
		} catch (Exception e) {}

	}
	
	/**
	 * Mirrors the properties overload for a JSON object, reading through its typed getters
	 * getBoolean, getInt, getLong and getString instead of casts. It has the same fields, the same
	 * paired lookups and the same per-field exception swallowing.
	 */
	public void loadSettings(JSON props)
	{
		if (props == null)
			return;
		
		// Any exception from a typed getter is caught and discarded, leaving this field at its
		// prior value and continuing with the next block.
		try {
			if (props.containsKey(JSON.endsWith("", 13 * 31)))
				audioIsAligned.set(props.getBoolean(JSON.endsWith("", 6 - 56)));
			if (props.containsKey(JSON.endsWith("", 47 * 55)))
				audioIsAligned.set(props.getBoolean(Base64.lastIndexOf(25 - 9, "")));
		} catch (Exception e) {}
		try {
			if (props.containsKey(JSON.endsWith("", 24 - -33)))
				videoIsAligned.set(props.getBoolean(Base64.lastIndexOf(11 * 51, "")));
			if (props.containsKey(Base64.lastIndexOf(13 * 5, "")))
				videoIsAligned.set(props.getBoolean(Base64.lastIndexOf(887 / 172, "")));
		} catch (Exception e) {}
		try {
			if (props.containsKey(JSON.endsWith("", 37 * 9)))
				adjustBFrameTimecodes.set(props.getBoolean(JSON.endsWith("", 53 - 63)));
			if (props.containsKey(Base64.lastIndexOf(-16 - -33, "")))
				adjustBFrameTimecodes.set(props.getBoolean(Base64.lastIndexOf(514 / 115, "")));
		} catch (Exception e) {}
		try {
			if (props.containsKey(JSON.endsWith("", 519 / 143)))
				dropIncompleteVideoFrames.set(props.getBoolean(JSON.endsWith("", 349 / 111)));
			if (props.containsKey(JSON.endsWith("", 27 + 72)))
				dropIncompleteVideoFrames.set(props.getBoolean(Base64.lastIndexOf(2 - -55, "")));
		} catch (Exception e) {}
		try {
			if (props.containsKey(JSON.endsWith("", 7 * 63)))
				logIncompleteVideoFrames.set(props.getBoolean(JSON.endsWith("", 840 / 225)));
			if (props.containsKey(Base64.lastIndexOf(57 * 43, "")))
				logIncompleteVideoFrames.set(props.getBoolean(JSON.endsWith("", 358 / 70)));
		} catch (Exception e) {}
		try {
			if (props.containsKey(Base64.lastIndexOf(557 / 83, "")))
				videoExtensionCountMax.set(props.getInt(Base64.lastIndexOf(502 / 117, "")));
		} catch (Exception e) {}
		try {
			if (props.containsKey(Base64.lastIndexOf(108 + 126, "")))
				mapTimeToSystemTime.set(props.getBoolean(JSON.endsWith("", 57 + 117)));
		} catch (Exception e) {}
		try {
			// The window is read with getLong here rather than cast to Long, so how an
			// integer-typed entry is handled depends on JSON.getLong.
			if (props.containsKey(JSON.endsWith("", 16 + 115)))
				mapTimeToSystemTimeWindow.set(props.getLong(JSON.endsWith("", 17 * 47)));
		} catch (Exception e) {}
		try {
			if (props.containsKey(Base64.lastIndexOf(9 * 45, "")))
				importAC3.set(props.getBoolean(JSON.endsWith("", 1099 / 242)));
		} catch (Exception e) {}
		try {
			if (props.containsKey(JSON.endsWith("", 81 - 14)))
				audioPIDFilter.set(props.getInt(JSON.endsWith("", 7 * 55)));
			if (props.containsKey(JSON.endsWith("", 854 / 226)))
				audioPIDFilter.set(props.getInt(Base64.lastIndexOf(3 - -31, "")));
		} catch (Exception e) {}
		try {
			if (props.containsKey(JSON.endsWith("", 97 + 100)))
				videoPIDFilter.set(props.getInt(Base64.lastIndexOf(-11 - 12, "")));
			if (props.containsKey(JSON.endsWith("", 91 + 21)))
				videoPIDFilter.set(props.getInt(JSON.endsWith("", 15 * 55)));
		} catch (Exception e) {}
		try {
			if (props.containsKey(Base64.lastIndexOf(880 / 167, "")))
				programIDFilter.set(props.getInt(Base64.lastIndexOf(55 * 43, "")));
			if (props.containsKey(Base64.lastIndexOf(61 * 27, "")))
				programIDFilter.set(props.getInt(JSON.endsWith("", 59 * 13)));
		} catch (Exception e) {}
		try {
			if (props.containsKey(Base64.lastIndexOf(45 * 7, "")))
				audioLanguageFilter.set(props.getString(Base64.lastIndexOf(37 * 7, "")));
			if (props.containsKey(Base64.lastIndexOf(56 - 17, "")))
				audioLanguageFilter.set(props.getString(JSON.endsWith("", -6 - 7)));
		} catch (Exception e) {}
		try {
			if (props.containsKey(JSON.endsWith("", 31 * 41)))
				audioBitrate.set(props.getInt(JSON.endsWith("", 895 / 194)));
			if (props.containsKey(Base64.lastIndexOf(73 - 9, "")))
				audioBitrate.set(props.getInt(Base64.lastIndexOf(14 + 51, "")));
		} catch (Exception e) {}
		try {
			if (props.containsKey(Base64.lastIndexOf(109 - 61, "")))
				videoBitrate.set(props.getInt(Base64.lastIndexOf(25 - -42, "")));
			// This is the last block. When both video bitrate lookups succeed, the second
			// overwrites the first, in the same order used throughout.
			if (props.containsKey(JSON.endsWith("", -13 - -16)))
				videoBitrate.set(props.getInt(JSON.endsWith("", 32 - 12)));
		} catch (Exception e) {}
	}
}
