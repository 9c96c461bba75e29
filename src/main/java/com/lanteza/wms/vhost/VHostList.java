/*
 * Keeps the virtual host items in a name-keyed map, along with listeners that are told when items
 * are created, updated or destroyed. loadConfig passes this object and a URL from Bootstrap to
 * VHostListUtils, which fills the map. reloadConfig wraps that load in a mark-and-sweep over each
 * item's visited flag. The map and the listener list are each guarded by locking the collection
 * itself.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vhostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

	public void loadConfig()
	{
		String url = Bootstrap.getVHostsXMLURL();
		// With no URL nothing is loaded, and only a message goes to standard output.
		if (url != null)
			VHostListUtils.loadConfigFile(this, url);
		else
			System.out.println(JSON.endsWith("", 6));
	}

	public void reloadConfig()
	{
		// The order matters: flags are cleared first, so only items that the load marks visited
		// survive the sweep in removeUnvisited.
		resetVisited();
		loadConfig();
		removeUnvisited();
	}

	private final void resetVisited()
	{
		synchronized(vhostMap)
		{
			for(VHostItem item : vhostMap.values())
				item.setVisited(false);
		}
	}

	private final void removeUnvisited()
	{
		synchronized(vhostMap)
		{
			// The keys are copied so that entries can be removed while looping without breaking
			// the iteration.
			List<String> keyList = new ArrayList<String>(vhostMap.keySet());
			for(String name : keyList)
			{
				VHostItem item = vhostMap.get(name);
				if (!item.isVisited())
				{
					// Listeners hear of the item before it leaves the map, and they run while the
					// map lock is still held.
					notifyVHostItemDestroy(item);
					vhostMap.remove(name);
				}
			}
		}
	}

	public Map<String, VHostItem> getVHostMap()
	{
		// Returns the live map, not a copy; callers who iterate it should lock on it as this class
		// does.
		return vhostMap;
	}

	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	public void notifyVHostItemCreate(VHostItem item)
	{
		ArrayList<IVHostItemNotify> list = null;
		synchronized(listeners)
		{
			// Callbacks run on a copy made under the lock, so a listener may add or remove
			// listeners during a callback without a concurrent modification.
			list = new ArrayList<IVHostItemNotify>(listeners);
		}
		
		for(IVHostItemNotify notify : list)
			notify.onVHostItemCreate(item);
	}

	public void notifyVHostItemUpdate(VHostItem item)
	{
		ArrayList<IVHostItemNotify> list = null;
		synchronized(listeners)
		{
			list = new ArrayList<IVHostItemNotify>(listeners);
		}

		for(IVHostItemNotify notify : list)
			notify.onVHostItemUpdate(item);
	}

	public void notifyVHostItemDestroy(VHostItem item)
	{
		ArrayList<IVHostItemNotify> list = null;
		synchronized(listeners)
		{
			list = new ArrayList<IVHostItemNotify>(listeners);
		}

		for(IVHostItemNotify notify : list)
			notify.onVHostItemDestroy(item);
	}

	public List<String> getVHostNames()
	{
		synchronized(vhostMap)
		{
			return new ArrayList<String>(vhostMap.keySet());
		}
	}

	public List<VHostItem> getVHostItems()
	{
		synchronized(vhostMap)
		{
			return new ArrayList<VHostItem>(vhostMap.values());
		}
	}
}
