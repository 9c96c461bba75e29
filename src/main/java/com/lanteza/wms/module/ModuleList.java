package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The modules of an application, by name, in the order they are configured (and loaded).
 */
public class ModuleList
{
	/**
	 * LinkedHashMap keeps insertion order; a put with a name already present replaces the item but
	 * keeps its place.
	 */
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, ModuleItem> getModuleItems()
	{
		return moduleItems;
	}

	public ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public void put(String name, ModuleItem moduleItem)
	{
		moduleItems.put(name, moduleItem);
	}
}
