/*
 * Every method locks the instance, so loading and lookups can run on different threads.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// the vhost's depacketizers by name, in the order they were loaded
public class RTPDePacketizerList
{
	private Map<String, RTPDePacketizerItem> items = new HashMap<String, RTPDePacketizerItem>();
	/**
	 * Keys in first-insertion order; replacing an item under a known name keeps the name's place.
	 */
	private List<String> names = new ArrayList<String>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		// Map.put returns the previous item, so only a first insert of a name appends it to names.
		if (items.put(name, item) == null)
			names.add(name);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return items.get(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		// A copy, so callers can iterate it without holding the lock.
		return new ArrayList<String>(names);
	}
}
