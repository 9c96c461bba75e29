/*
 * Holds media caster stream items acquired per stream name until they are released together.
 * Locking acquires each name at most once and records it in a map, under the map's monitor.
 * Unlocking takes every item out of the map and releases them, so the two calls must be paired
 * through the same instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerMediaCasterStreamLock
{
	private Map<String, MediaCasterStreamItem> streamItems = new HashMap<String, MediaCasterStreamItem>();

	/**
	 * Wraps the name in a one-item list; a null name is later skipped.
	 */
	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String packetizer, String repeater, String streamType)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		lockRepeaterStreams(streamNames, appInstance, packetizer, repeater, streamType);
	}

	// holds a lock on the repeater media caster of each stream until unlockRepeaterStreams
	public void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String packetizer, String repeater, String streamType)
	{
		if (appInstance == null || streamNames == null)
			return;

		MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
		synchronized(streamItems)
		{
			for (String streamName : streamNames)
			{
				// A name already held is not acquired again, so repeated lock calls take a single
				// hold.
				if (streamName == null || streamItems.containsKey(streamName))
					continue;
				try
				{
					// A null item is not recorded, so that name can be tried again on a later
					// call.
					MediaCasterStreamItem streamItem = mediaCasterStreams.acquire(streamName, packetizer, repeater, streamType);
					if (streamItem != null)
						streamItems.put(streamName, streamItem);
				}
				catch (Exception e)
				{
					// A failure is only logged, and the remaining names are still tried.
					WMSLoggerFactory.getLogger(HTTPStreamerMediaCasterStreamLock.class).error("HTTPStreamerMediaCasterStreamLock.lockRepeaterStreams[" + streamName + "]: " + e.toString());
				}
			}
		}
	}

	/**
	 * Empties the map under the lock and releases the items outside it. With a null instance the
	 * items are dropped from the map and none is released.
	 */
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
		synchronized(streamItems)
		{
			items.addAll(streamItems.values());
			streamItems.clear();
		}
		if (appInstance == null)
			return;

		MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
		for (MediaCasterStreamItem streamItem : items)
			mediaCasterStreams.release(streamItem);
	}
}
