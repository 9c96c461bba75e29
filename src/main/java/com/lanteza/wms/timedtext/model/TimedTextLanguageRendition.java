/*
 * Keeps one language's captions in a TreeMap keyed by start time, and every method here that reads
 * or changes the map is synchronized on the rendition. Lookups by time use headMap(t + 1), so a
 * caption starting exactly at t counts. Lists handed out are new copies of the values.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

// The captions of one language, ordered by their start time.
public class TimedTextLanguageRendition
{
	protected String languageId = null;
	protected SortedMap<Long, TimedTextEntry> entries = new TreeMap<Long, TimedTextEntry>();
	protected WMSProperties properties = new WMSProperties();

	public TimedTextLanguageRendition(String languageId)
	{
		this.languageId = languageId;
	}

	public synchronized void addTimedText(TimedTextEntry entry)
	{
		// A start time already present replaces the earlier caption, so at most one caption is
		// kept per start time.
		entries.put(entry.getStartTime(), entry);
	}

	public synchronized void addTimedText(List<? extends TimedTextEntry> list)
	{
		// Added in list order, so of two with the same start the later wins; a null list throws
		// NullPointerException.
		for (TimedTextEntry entry : list)
			entries.put(entry.getStartTime(), entry);
	}

	public synchronized void removeTimedText(long startTime)
	{
		entries.remove(startTime);
	}

	public synchronized int getNumberCaptions()
	{
		return entries.size();
	}

	public synchronized List<TimedTextEntry> getTimedText()
	{
		return new ArrayList<TimedTextEntry>(entries.values());
	}

	// the captions shown at any time from startTime to endTime
	public synchronized List<TimedTextEntry> getTimedText(long startTime, long endTime)
	{
		List<TimedTextEntry> list = new ArrayList<TimedTextEntry>();
		// Keeps captions starting at or before endTime; with endTime 5000 a start of 5000 stays
		// and 5001 is left out.
		for (Map.Entry<Long, TimedTextEntry> e : entries.headMap(endTime + 1).entrySet())
		{
			// With window 2000 to 5000, a caption 1000 to 2500 stays, 1000 to 1800 is dropped, and
			// one starting inside the window stays whatever its end.
			if (e.getValue().getEndTime() >= startTime || e.getKey() >= startTime)
				list.add(e.getValue());
		}
		return list;
	}

	// the caption shown at the given time
	public synchronized TimedTextEntry getTimedText(long time)
	{
		SortedMap<Long, TimedTextEntry> head = entries.headMap(time + 1);
		if (head.isEmpty())
			return null;
		// With captions 2500 to 4000 and 1000 to 2000, time 3000 picks 2500 and returns it; at
		// 4500 it has ended, so null.
		TimedTextEntry entry = head.get(head.lastKey());
		return entry.getEndTime() >= time ? entry : null;
	}

	public synchronized TimedTextEntry getLastTimedText()
	{
		// Null when the rendition has no captions.
		return entries.isEmpty() ? null : entries.get(entries.lastKey());
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
