/*
 * Builds a sorted map of AMF captions from a list once; callers then read that map directly.
 */
package com.lanteza.wms.timedtext.amf;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

// AMF captions ordered by their start time.
public class TimedTextAMFDataSet
{
	/**
	 * Keyed by start time, so of two listed captions with the same start the later replaces the
	 * earlier.
	 */
	private SortedMap<Long, TimedTextAMF> entries = new TreeMap<Long, TimedTextAMF>();

	public TimedTextAMFDataSet(List<TimedTextAMF> list)
	{
		// A null list leaves the set empty instead of failing.
		if (list != null)
		{
			for (TimedTextAMF x : list)
				entries.put(x.getStartTime(), x);
		}
	}

	public synchronized SortedMap<Long, TimedTextAMF> getTimedTextMap()
	{
		return entries;
	}
}
