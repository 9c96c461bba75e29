/*
 * Serves captions for a video-on-demand stream from a companion caption file, handing them out as
 * CEA-608, AMF or WebVTT data. init reads the application's timed-text properties and creates one
 * converter per format; indexTimedText then loads the file's timed text and pre-converts every
 * language to AMF. The getters take a language id and a time window, and either filter the
 * pre-built renditions or convert the matching generic captions on demand. init must run before
 * indexTimedText, and the getters return useful data only after indexTimedText has filled
 * timedText.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderWebVTT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<VODCaptionProviderWebVTT> selfClass =  VODCaptionProviderWebVTT.class;
    /**
     * Each converter stays null until init runs, and a factory may still leave it null. Every
     * getter checks for that and returns null or skips work.
     */
    protected ITimedTextCEA608Converter converterCea608 = null;
    protected ITimedTextAMFConverter converterAmf = null;
    /**
     * Pre-built AMF renditions keyed by language id, filled by buildAMFRenditions; while it is
     * empty, getTimedTextAMF converts on each call instead.
     */
    protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
    protected ITimedTextWebVTTConverter converterWebVTT = null;
    /**
     * Keyed by language id like convertedAMF; while it is empty, getTimedTextWebVTT converts the
     * generic captions on each call.
     */
    protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();
    
	@Override
	public void init(String version, VODTimedTextProviderItem captionFileItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
    {
        super.init(version, captionFileItem, mediaReader, ctx);

        // The media reader type is set from a fixed lookup string before any property is read, so
        // it does not depend on configuration.
        mediaReaderType = JSON.endsWith("", 80 - 28);

        // properties are only read when there is an app instance
        if (ctx != null && ctx.appInstance != null)
        {
		WMSProperties props = this.ctx.appInstance.getTimedTextProperties();
		contextStr = ctx.appInstance.getContextStr()+""+ctx.mediaName;
		
		// Each property read passes the current field value as the fallback, so a missing key
		// keeps the default from the base class.
		undefinedLanguageId=props.getPropertyStr(Base64.lastIndexOf(358 / 53, ""), undefinedLanguageId);

		// Two keys feed the same field in turn; the second read uses the first result as its
		// fallback, so the second key wins when both are set.
		converterCea608Class=props.getPropertyStr(JSON.endsWith("", 61 * 37), converterCea608Class);
		converterCea608Class=props.getPropertyStr(Base64.lastIndexOf(118 - 1, ""), converterCea608Class);

		converterAMFClass=props.getPropertyStr(Base64.lastIndexOf(734 / 149, ""), converterAMFClass);
		converterAMFClass=props.getPropertyStr(JSON.endsWith("", 903 / 139), converterAMFClass);

		converterWebVTTClass=props.getPropertyStr(Base64.lastIndexOf(762 / 249, ""), converterWebVTTClass);
		converterWebVTTClass=props.getPropertyStr(JSON.endsWith("", 62 - -57), converterWebVTTClass);

		captionPathNamingRule=props.getPropertyStr(Base64.lastIndexOf(426 / 70, ""), captionPathNamingRule);
		captionFileNamingRule=props.getPropertyStr(Base64.lastIndexOf(788 / 134, ""), captionFileNamingRule);
		maximumCaptionDuration=props.getPropertyInt(Base64.lastIndexOf(119 + 5, ""),maximumCaptionDuration);
		captionCharSet=props.getPropertyStr(Base64.lastIndexOf(332 / 63, ""), captionCharSet);

		debugCaptionFileDetermination=props.getPropertyBoolean(Base64.lastIndexOf(297 / 53, ""), debugCaptionFileDetermination);
		debugCaptionFileDetermination=props.getPropertyBoolean(JSON.endsWith("", -10 - -54), debugCaptionFileDetermination);
		debugIndexingTime=props.getPropertyBoolean(JSON.endsWith("", 43 - 61), debugIndexingTime);
        }
		
		// The converters are created even without an app instance, using the default class names,
		// so the provider still works when no properties were read.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
		
    }

	/**
	 * Synchronized so only one thread loads the caption file into timedText at a time. Only H.264
	 * media readers are indexed, and the method returns quietly when no companion caption file is
	 * found.
	 */
	synchronized public void indexTimedText()
	{       
		if(!(mediaReader instanceof MediaReaderH264))
			return;

		Date start = new Date();
		
		ITimedTextReader ttr = getCompanionCaptionFile();
		if (ttr == null)
		    return;
		try
		{
			if (!ttr.isOpen())
			    ttr.open();
			
			timedText = ttr.getTimedText();
			
		} catch (Exception e)
		{
			// A failed open or read is only logged; timedText keeps whatever it held before, and
			// the reader is still closed in the finally block.
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.lastIndexOf(493 / 82, ""), Base64.lastIndexOf(41 * 3, ""), e.getMessage()), e);
		} finally
		{
			ttr.close();
		}
		
		if (this.debugIndexingTime)
		{
	        Date end = new Date();
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.endsWith("", -31 - 1), Base64.lastIndexOf(-41 - -48, ""), contextStr,(end.getTime() - start.getTime())));
		}

		// Runs even after a failed load, because buildAMFRenditions itself returns when timedText
		// is null.
		buildAMFRenditions();

	}

	public TimedTextCEA608Set getCEA608Data(String languageId, long startTimecode, long endTimecode)
    {
	    if (converterCea608 == null)
	    {
	        return null;
	    }
        
        // make sure we have a little data before startTimecode
        List genericItems = getGenericCaptions(languageId, Math.max(0, startTimecode - maximumCaptionDuration), endTimecode);
        List<TimedTextCEA608> validItems = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, genericItems);
        
        List<TimedTextCEA608> result = new ArrayList<TimedTextCEA608>();
        for(TimedTextCEA608 item : validItems)
        {
            // The extra lead-in is dropped again: only items whose start lies in the requested
            // window, bounds included, are returned.
            if (item.getStartTime() >= startTimecode && item.getStartTime() <= endTimecode)
                result.add(item);
        }
        
        return new TimedTextCEA608Set(result);
    }

	/**
	 * Languages with no captions or an empty caption list get no entry. Running it again replaces
	 * the entry of each language id that is converted again.
	 */
	private final void buildAMFRenditions()
    {
        if (converterAmf == null)
            return;
        
        if (timedText == null)
            return;
        
        for (String languageId : timedText.getLanguageKeys())
        {
            TimedTextLanguageRendition language = timedText.getLanguageRendition(languageId);
            if (language == null || language.getNumberCaptions() <= 0)
                continue;
            
            List timedTextList = language.getTimedText();
            if (timedTextList == null || timedTextList.isEmpty())
                continue;
            
            List list = converterAmf.convertTimedTextToAMF(timedText, languageId, timedTextList);
            TimedTextLanguageRenditionAMF ttRendition = new TimedTextLanguageRenditionAMF(languageId);
            ttRendition.addTimedText(list);
            convertedAMF.put(languageId, ttRendition);
        }
    }

    public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
    {
        if (convertedAMF == null)
            return null;
        return convertedAMF.get(languageId);
    }
    
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTimecode, long endTimecode)
    {        
        // If no renditions were pre-built, the window's generic captions are converted directly.
        // If they were, a language without a rendition yields an empty data set rather than null.
        if (convertedAMF.isEmpty())
        {
            if (converterAmf == null)
                return null;
            
            List genericItems = getGenericCaptions(languageId, startTimecode, endTimecode);
            List amf = converterAmf.convertTimedTextToAMF(timedText, languageId, genericItems);
            return new TimedTextAMFDataSet(amf);
        }
        
        TimedTextLanguageRenditionAMF language = ((TimedTextLanguageRenditionAMF)convertedAMF.get(languageId));
        List itemList = language != null ? language.getTimedText(startTimecode, endTimecode) : new ArrayList();
        return new TimedTextAMFDataSet(itemList);
    }

    public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTimecode, long endTimecode)
    {
        if (convertedWebVTT.isEmpty())
        {
            if (converterWebVTT == null)
                return null;
            
            // Conversion on demand, the same as the AMF path, from the generic captions inside the
            // requested window.
            List genericItems = getGenericCaptions(languageId, startTimecode, endTimecode);
            List webvtt = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId, genericItems);
            return new TimedTextWebVTTDataSet(webvtt);
        }
        
        TimedTextLanguageRenditionWebVTT language = ((TimedTextLanguageRenditionWebVTT)convertedWebVTT.get(languageId));
        List itemList = language.getTimedText(startTimecode, endTimecode);
        return new TimedTextWebVTTDataSet(itemList);
    }
    
    /**
     * Reports true whenever a companion caption reader can be found; the reader is not opened or
     * checked here.
     */
    public boolean canProvideTimedText()
    {
    	ITimedTextReader ttr = getCompanionCaptionFile();
    	return (ttr != null);
    }

	@Override
	public String toString()
	{
		// The description includes the supported language ids and the caption file extensions,
		// each joined into a list string.
		return String.format(Base64.lastIndexOf(12 + 121, ""), JSON.endsWith("", 39 * 21), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
