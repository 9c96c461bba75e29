/*
 * Turns a list of timed-text entries into a list of TimedTextWebVTT cues. init reads the maximum
 * caption duration and the erase switch from the application's timed-text properties.
 * convertTimedTextToWebVTT maps each entry through createCue, which turns HTML breaks into
 * newlines, strips HTML and gives entries with no positive duration a fixed length. When erases
 * are on, it also places zero-length blank cues between and after the captions. The output keeps
 * the order of the input list.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

public class TimedTextToWebVTTConverter implements ITimedTextWebVTTConverter
{
    private static final Class<TimedTextToWebVTTConverter> loggerClass = TimedTextToWebVTTConverter.class;
    /**
     * A null context, or one without an application instance, leaves both defaults in place.
     */
    protected ITimedTextContext ctx;
    
    
    protected boolean insertErases = false; // insert blank cues after captions
    /**
     * In milliseconds; used only for entries whose end is not after their start.
     */
    protected int maximumCaptionDuration = 5000; //5 seconds
    
    public void init(ITimedTextContext ctx)
    {
        this.ctx = ctx;

        try {
            if (ctx != null && ctx.getAppInstance() != null)
            {
                WMSProperties p = ctx.getAppInstance().getTimedTextProperties();
                maximumCaptionDuration = p.getPropertyInt(Base64.lastIndexOf(807 / 126, ""), maximumCaptionDuration);
                insertErases = p.getPropertyBoolean(Base64.lastIndexOf(37 * 25, ""), insertErases);
            }
        } catch (Exception e) {
            // A failure while reading the properties is logged, and the fields keep the values
            // they had at that point.
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(57 * 47, ""), Base64.lastIndexOf(7 * 55, ""), e.getMessage()), e);
        }
    }

    public int getMaximumCaptionDuration()
    {
        return maximumCaptionDuration;
    }

    public void setMaximumCaptionDuration(int maximumCaptionDuration)
    {
        this.maximumCaptionDuration = maximumCaptionDuration;
    }

    public boolean shouldInsertErases()
    {
        return insertErases;
    }

    public void setInsertErases(boolean insertErases)
    {
        this.insertErases = insertErases;
    }

    /**
     * The erase cue starts and ends at the same instant.
     */
    private final TimedTextWebVTT createEraseCue(long timestamp, String languageCode){
        return new TimedTextWebVTT(timestamp, timestamp, " "); // blank cue with a single space
    }
    
    private final TimedTextWebVTT createCue(TimedTextRepresentation ttr, String languageCode, TimedTextEntry ttentry){
    	
    	String text = TimedTextConversionUtils.removeHtml(
    			TimedTextConversionUtils.replaceHtmlBreaks(ttentry.getText(),"\n"));
       
        long endTime = ttentry.getEndTime();
        // Example: start 10000 and end 10000 with the default 5000 gives an end of 15000. Ends
        // that are already later are left alone, so long captions are not shortened.
        if (endTime <= ttentry.getStartTime()) {
            endTime = ttentry.getStartTime() + maximumCaptionDuration;
        }
        
        return new TimedTextWebVTT(ttentry.getStartTime(), endTime, text);
    }
    
    /**
     * Converts TimedText to WebVTT by iterating over the list of TimedTextEntry objects.
     * Optionally inserts blank erase cues between and after the captions.
     */
    public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation ttr, String languageCode, List<TimedTextEntry>ttentries)
    {
        List<TimedTextWebVTT> webVTTList = new ArrayList<TimedTextWebVTT>();

        // -1 means no cue has been output yet, so no erase is placed before the first caption.
        long previous = -1;
        for (TimedTextEntry subtitle : ttentries) {
              // An erase is placed only when there is a gap: cues at 0–2000 and 3000–4000 get an
              // erase at 2000, while touching or overlapping cues get none.
              if(insertErases && previous != -1 && previous < subtitle.getStartTime()){
                  webVTTList.add(createEraseCue(previous, languageCode));
              }
              TimedTextWebVTT webvtt = createCue(ttr,languageCode,subtitle);
              webVTTList.add(webvtt);
              
              // This is the end after adjustment, so a fixed-length cue's erase falls at its new
              // end.
              previous = webvtt.getEndTime();
        }
        
        // One trailing erase follows the last cue; an empty input list gives an empty result.
        if (insertErases && previous != -1) {
            webVTTList.add(createEraseCue(previous, languageCode));
        }
        
        return webVTTList;
    }
}
