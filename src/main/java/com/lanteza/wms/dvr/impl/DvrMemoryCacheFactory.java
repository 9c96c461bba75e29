/*
 * Builds a chunk memory cache by reflection from a class name and initializes it with the given
 * stream store. It returns null, after logging an error, when the class cannot be loaded or
 * instantiated or does not implement IDvrChunkMemoryCache.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
	private static final Class<DvrMemoryCacheFactory> loggerClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore dvrStreamStore, String className)
	{
		IDvrChunkMemoryCache memCache = null;
		try
		{
			// The class needs an accessible no-argument constructor, and any reflection failure
			// goes to the catch block.
			Object memCacheObj = Class.forName(className).newInstance();
			if (!(memCacheObj instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 716 / 157) + className + JSON.endsWith("", 106 + 115));
				// Setting the object to null makes the cast below yield null instead of throwing
				// ClassCastException.
				memCacheObj = null;
			}
			memCache = (IDvrChunkMemoryCache) memCacheObj;
			if (memCache != null)
			{
				memCache.init(dvrStreamStore);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 87 + 50) + e.toString());
			e.printStackTrace();
		}
		return memCache;
	}

}
