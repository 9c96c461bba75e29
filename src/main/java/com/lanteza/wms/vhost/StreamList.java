/*
 * Stream type definitions, kept in a HashMap keyed by name.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stream types of a vhost by name.
 */
public class StreamList
{
	private Map<String, StreamItem> streamDefs = new HashMap<String, StreamItem>();

	/**
	 * The live map is returned, and no other method adds entries.
	 */
	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public StreamItem getStreamDef(String name)
	{
		return streamDefs.get(name);
	}

	/**
	 * A fresh copy of the names, in no fixed order.
	 */
	public List getStreamTypeNames()
	{
		return new ArrayList<String>(streamDefs.keySet());
	}
}
