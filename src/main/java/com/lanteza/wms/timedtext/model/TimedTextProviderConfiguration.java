/*
 * Holds five separate name-keyed maps of definitions. The getters hand out the maps themselves, so
 * a change made through a returned map is seen by every later lookup. The single-name lookups
 * return null for an unknown name, and nothing here is synchronized.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;

import java.util.HashMap;
import java.util.Map;

// The vhost's timed text definitions: types, output types, live ingest types and the VOD and live providers, by name.
public class TimedTextProviderConfiguration
{
	/**
	 * Keys are definition names; putting a name twice keeps only the last definition.
	 */
	private Map<String, TimedTextTypeItem> timedTextTypeDefs = new HashMap<String, TimedTextTypeItem>();
	private Map<String, TimedTextOutputTypeItem> timedTextOutputTypeDefs = new HashMap<String, TimedTextOutputTypeItem>();
	private Map<String, TimedTextLiveIngestTypeItem> timedTextLiveIngestTypeDefs = new HashMap<String, TimedTextLiveIngestTypeItem>();
	private Map<String, VODTimedTextProviderItem> vodTimedTextProviderDefs = new HashMap<String, VODTimedTextProviderItem>();
	private Map<String, LiveTimedTextProviderItem> liveTimedTextProviderDefs = new HashMap<String, LiveTimedTextProviderItem>();

	public Map<String, TimedTextTypeItem> getTimedTextTypeDefs()
	{
		return timedTextTypeDefs;
	}

	public TimedTextTypeItem getTimedTextTypeDef(String name)
	{
		return timedTextTypeDefs.get(name);
	}

	public Map<String, TimedTextOutputTypeItem> getTimedTextOutputTypeDefs()
	{
		return timedTextOutputTypeDefs;
	}

	public TimedTextOutputTypeItem getTimedTextOutputTypeDef(String name)
	{
		return timedTextOutputTypeDefs.get(name);
	}

	/**
	 * Live ingest types and live providers have no single-name lookup, so callers read these maps
	 * directly.
	 */
	public Map<String, TimedTextLiveIngestTypeItem> getTimedTextLiveIngestTypeDefs()
	{
		return timedTextLiveIngestTypeDefs;
	}

	public Map<String, VODTimedTextProviderItem> getVODTimedTextProviderDefs()
	{
		return vodTimedTextProviderDefs;
	}

	public VODTimedTextProviderItem getVODTimedTextProviderDef(String name)
	{
		return vodTimedTextProviderDefs.get(name);
	}

	public boolean containsVODTimedTextProviderDef(String name)
	{
		// True even when the name maps to a null item, which getVODTimedTextProviderDef cannot
		// tell apart from a missing name.
		return vodTimedTextProviderDefs.containsKey(name);
	}

	public Map<String, LiveTimedTextProviderItem> getLiveTimedTextProviderDefs()
	{
		return liveTimedTextProviderDefs;
	}
}
