/*
 * Keeps a named group of stream names along with an id, an optional media list and lazily created
 * properties. Every access to the name set is synchronized on the set itself. Each change to the
 * set clears the cached hash string. toHashString builds a key from the group name and the sorted
 * members, so groups with equal names and members give equal strings whatever the insertion order.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	/**
	 * Also serves as the lock for every method that reads or changes the members.
	 */
	private Set<String> names = new HashSet<String>();
	private String name = JSON.endsWith("a{}ywnt", 0x14);
	/**
	 * Stays -1 until setId is called.
	 */
	private long id = -1;
	private String hashString = null;
	private MediaList mediaList = null;
	private WMSProperties properties = null;
	
	public boolean add(String name)
	{
		synchronized(names)
		{
			// The cache is cleared under the same lock as the change, so toHashString cannot keep
			// serving the key for the old set.
			hashString = null;
			return names.add(name);
		}
	}

	public boolean addAll(Collection<String> arr)
	{
		synchronized(names)
		{
			hashString = null;
			return names.addAll(arr);
		}
	}

	public boolean remove(String name)
	{
		synchronized(names)
		{
			hashString = null;
			return names.remove(name);
		}
	}

	public boolean contains(String name)
	{
		synchronized(names)
		{
			return names.contains(name);
		}
	}

	public void addNamesToSet(Set<String> groupNames)
	{
		synchronized(names)
		{
			// Copies into the caller's set while holding only this group's lock. The caller's set
			// itself is not locked.
			groupNames.addAll(names);
		}
	}
	
	public List<String> getNames()
	{
		// Returns a copy, so callers can iterate it while other threads change the group.
		List<String> namesList = new ArrayList<String>();
		synchronized (names)
		{
			namesList.addAll(names);
		}
		return namesList;
	}
	
	// the hash string is cached until the set of names changes
	public String toHashString()
	{
		synchronized(names)
		{
			if (hashString != null)
				return hashString;
		}
		// For example, a group named g with members b and a gives |g|a|b|.
		String ret = "|" + name + "|";
		List<String> namesList = new ArrayList<String>();
				
		synchronized(names)
		{
			namesList.addAll(names);
			// Sorting makes the key independent of the hash set's iteration order.
			Collections.sort(namesList);
			for(String name: namesList)
				ret += name + "|";
			hashString = ret;
		}
		
		return ret;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}
	
	public MediaList getMediaList() {
		return mediaList;
	}
	
	public void setMediaList(MediaList mediaList) {
		this.mediaList = mediaList;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * With createOnNull true, an empty properties object is created on first use and kept. With
	 * false, this can return null.
	 */
	public WMSProperties getProperties(boolean createOnNull)
	{
		if (createOnNull && properties == null)
		{
			properties = new WMSProperties();
		}
		
		return properties;
	}

}
