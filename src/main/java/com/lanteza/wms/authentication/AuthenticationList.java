/*
 * Maps names to AuthenticationItem objects. Every method synchronizes on the list, so lookups and
 * puts from several threads see one consistent map.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * The authentication methods of a vhost, by name.
 */
public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new HashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return items.get(name);
	}

	/**
	 * Putting a name that is already present replaces its item.
	 */
	public synchronized void put(String name, AuthenticationItem item)
	{
		items.put(name, item);
	}
}
