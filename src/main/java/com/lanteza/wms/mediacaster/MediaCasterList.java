package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	/**
	 * Returns the backing map itself, so changes made by callers show up in later lookups; an
	 * unknown name gives null.
	 */
	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		return mediaCasterDefs.get(name);
	}
}
