/*
 * Collects the parsed contents of one timed-text source: styles and regions keyed by id, language
 * renditions keyed by language, free-form properties, and data-track indexes keyed by type. Map
 * access goes through the object's lock, and the key getters return copies taken under that lock,
 * so callers can iterate them without holding it. The data-track methods synchronize on the
 * instance instead, which is a separate monitor. Adds ignore an empty key or a null value, and
 * removals ignore an empty key.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TimedTextRepresentation
{
	private static final Class<TimedTextRepresentation> logClass = TimedTextRepresentation.class;

	protected String name = null;
	protected String sourceType = null;
	protected String timedTextType = null;
	/**
	 * HashMap keeps no order, so getStyleKeys and getRegionKeys list ids in no particular
	 * sequence.
	 */
	protected Map<String, TimedTextStyle> styles = new HashMap();
	protected Map<String, TimedTextRegion> regions = new HashMap();
	/**
	 * LinkedHashMap keeps insertion order, so getLanguageKeys lists languages in the order they
	 * were first added; replacing an existing key keeps its position.
	 */
	protected Map<String, TimedTextLanguageRendition> renditions = new LinkedHashMap();
	protected WMSProperties properties = new WMSProperties();
	private HashMap<String, Integer> dataTrackIndexes = new HashMap();
	protected Object lock = new Object();

	public TimedTextRepresentation(String type)
	{
		this.timedTextType = type;
	}

	public Object getLock()
	{
		return this.lock;
	}

	public WMSProperties getProperties()
	{
		synchronized (this.lock)
		{
			return this.properties;
		}
	}
	
	public String getName()
	{
		synchronized (this.lock)
		{
			return this.name;
		}
	}

	public void setName(String name)
	{
		synchronized (this.lock)
		{
			this.name = name;
		}
	}

	/**
	 * Returns null both when no renditions exist and when the key is unknown.
	 */
	public TimedTextLanguageRendition getLanguageRendition(String languageKey)
	{
		synchronized (this.lock)
		{
			if ((this.renditions == null) || (this.renditions.isEmpty()))
				return null;
			return this.renditions.get(languageKey);
		}
	}

	/**
	 * Adding under an existing key replaces the earlier rendition.
	 */
	public void addLanguageRendition(String languageKey, TimedTextLanguageRendition rendition)
	{
		synchronized (this.lock)
		{
			if ((StringUtils.isEmpty(languageKey)) || (rendition == null))
				return;
			this.renditions.put(languageKey, rendition);
		}
	}

	public void removeLanguageRendition(String languageKey)
	{
		synchronized (this.lock)
		{
			if (StringUtils.isEmpty(languageKey))
				return;
			this.renditions.remove(languageKey);
		}
	}

	/**
	 * The returned list is a snapshot; later adds or removes do not change it.
	 */
	public List<String> getLanguageKeys()
	{
		List languageKeys = new ArrayList();
		synchronized (this.lock)
		{
			languageKeys.addAll(this.renditions.keySet());
		}
		return languageKeys;
	}

	public void clearLanguageRenditions()
	{
		synchronized (this.lock)
		{
			this.renditions.clear();
		}
	}

	public TimedTextStyle getStyle(String styleId)
	{
		synchronized (this.lock)
		{
			if ((this.styles == null) || (this.styles.isEmpty()))
				return null;
			return this.styles.get(styleId);
		}
	}

	public void addStyle(String styleId, TimedTextStyle style)
	{
		synchronized (this.lock)
		{
			if ((StringUtils.isEmpty(styleId)) || (style == null))
				return;
			this.styles.put(styleId, style);
		}
	}

	public void removeStyle(String styleId)
	{
		synchronized (this.lock)
		{
			if (StringUtils.isEmpty(styleId))
				return;
			this.styles.remove(styleId);
		}
	}

	public List<String> getStyleKeys()
	{
		List styleIds = new ArrayList();
		synchronized (this.lock)
		{
			styleIds.addAll(this.styles.keySet());
		}
		return styleIds;
	}

	public void clearStyles()
	{
		synchronized (this.lock)
		{
			this.styles.clear();
		}
	}

	public TimedTextRegion getRegion(String regionId)
	{
		synchronized (this.lock)
		{
			if ((this.regions == null) || (this.regions.isEmpty()))
				return null;
			return this.regions.get(regionId);
		}
	}

	public void addRegion(String regionId, TimedTextRegion region)
	{
		synchronized (this.lock)
		{
			if ((StringUtils.isEmpty(regionId)) || (region == null))
				return;
			this.regions.put(regionId, region);
		}
	}

	public void removeRegion(String regionId)
	{
		synchronized (this.lock)
		{
			if (StringUtils.isEmpty(regionId))
				return;
			this.regions.remove(regionId);
		}
	}

	public List<String> getRegionKeys()
	{
		List regionIds = new ArrayList();
		synchronized (this.lock)
		{
			regionIds.addAll(this.regions.keySet());
		}
		return regionIds;
	}

	public void clearRegions()
	{
		synchronized (this.lock)
		{
			this.regions.clear();
		}
	}

	public String getTimedTextType()
	{
		return this.timedTextType;
	}

	public void setSourceType(String sourceType)
	{
		this.sourceType = sourceType;
	}

	public String getSourceType()
	{
		return this.sourceType;
	}

	/**
	 * Returns the live map rather than a copy; it is guarded by the instance monitor, not by lock.
	 */
	public synchronized Map<String, Integer> getSourceDataTracksInfo()
	{
		return this.dataTrackIndexes;
	}

	/**
	 * Adding a type that is already present overwrites its index.
	 */
	public synchronized void addDataTrackIndex(String type, int index)
	{
		this.dataTrackIndexes.put(type, Integer.valueOf(index));
	}

	/**
	 * The type must have been added first; for an unknown type, get returns null and unboxing
	 * throws NullPointerException.
	 */
	public synchronized int getDataTrackIndex(String type)
	{
		return ((Integer) this.dataTrackIndexes.get(type)).intValue();
	}

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", -74 + 83), new Object[] { JSON.endsWith("", -22 - 24), this.name, com.lanteza.util.StringUtils.toStringList(this.properties) });
	}
}
