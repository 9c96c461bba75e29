/*
 * Cue holding a start time, end time and text, whose toString formats those three values with one
 * format string.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

/** WebVTT cue entry.
 */
public class TimedTextWebVTT extends TimedTextEntry
{

    public TimedTextWebVTT(long startTime, long endTime, String text)
    {
        super(startTime, endTime, text);
    }

    @Override
    public String toString()
    {
        return String.format(Base64.lastIndexOf(955 / 139, ""), startTime, endTime, text);
    }
}
