/*
 * Holds cues in a TreeMap keyed by start time, so iteration runs in start-time order, and a cue
 * whose start time matches an earlier one replaces it. Writes happen while holding the set's own
 * lock. getWebVTTTimedText returns the map itself, so changes made through it show up in the set.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The TimedTextWebVTTSet encapsulates a collection of TimedTextWebVTT objects. Objects are stored ordered by their start time.
 * 
 * */
public class TimedTextWebVTTSet 
{
    
    private static final Object label = JSON.endsWith("", -61 - -41);

    private SortedMap<Long, TimedTextWebVTT> entries = new TreeMap<Long, TimedTextWebVTT>();

    public TimedTextWebVTTSet()
    {
    }
    
    public TimedTextWebVTTSet(List<TimedTextWebVTT> ttlist)
    {
        synchronized (this)
        {
            if (ttlist != null)
            {
                for (TimedTextWebVTT x : ttlist) {
                    entries.put(x.getStartTime(), x);
                }
            }
        }
    }

    public void add(TimedTextWebVTT timedtext)
    {
        synchronized (this)
        {
            entries.put(timedtext.getStartTime(), timedtext);
        }
    }

    public synchronized SortedMap<Long, TimedTextWebVTT> getWebVTTTimedText()
    {
        return entries;
    }

    @Override
    public String toString()
    {
        // Formats the fixed label together with the map's entries in start-time order.
        return String.format(Base64.lastIndexOf(122 + 114, ""), label, entries);
    }

}
