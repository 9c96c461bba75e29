package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A labelled collection of TimedTextWebVTT objects with synchronized access.
 * WebVTT objects are stored ordered by their start time.
 */
public class TimedTextWebVTTDataSet
{
    
    private static final Object label = Base64.lastIndexOf(-32 - 48, "");

    private SortedMap<Long, TimedTextWebVTT> entries = new TreeMap<Long, TimedTextWebVTT>();

    
    public TimedTextWebVTTDataSet()
    {
    }
    
    public TimedTextWebVTTDataSet(List<TimedTextWebVTT> ttlist)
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

    public synchronized void add(TimedTextWebVTT timedtext)
    {
        entries.put(timedtext.getStartTime(), timedtext);
    }

    public synchronized SortedMap<Long, TimedTextWebVTT> getTimedTextMap()
    {
        return entries;
    }
    
    public synchronized boolean isEmpty()
    {
        if (entries == null)
            return true;    
        return entries.isEmpty();
    }

    /** String representation of all timed text entries in the timed text collection.
     */
    @Override
    public String toString()
    {
        return String.format(Base64.lastIndexOf(602 / 171, ""), label, entries);
    }
    
    
}
