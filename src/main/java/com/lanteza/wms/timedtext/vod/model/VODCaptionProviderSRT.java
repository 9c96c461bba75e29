/*
 * Serves captions read from a companion caption file of an H.264 VOD asset in three output forms:
 * CEA-608, AMF and WebVTT. init reads the timed-text application properties and then creates one
 * converter per form through the factories. indexTimedText must run next to load the caption
 * document into the inherited timedText field and pre-convert every non-empty language into the
 * AMF cache. The query methods all read that shared state: CEA-608 is converted on each call,
 * while AMF and WebVTT use their per-language maps when filled and convert on demand otherwise. A
 * missing converter turns the matching on-demand path into a null result.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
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

public class VODCaptionProviderSRT extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<VODCaptionProviderSRT> loggerClass = VODCaptionProviderSRT.class;

	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter	converterAmf;
	/**
	 * Per-language AMF renditions keyed by language id, filled by buildAMFCache during indexing;
	 * while it stays empty, getTimedTextAMF converts the requested window on every call instead.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF>	convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT;
	/**
	 * Per-language WebVTT renditions keyed by language id; while this map is empty,
	 * getTimedTextWebVTT converts the generic captions for each request.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	@Override
	public void init(String providerName, VODTimedTextProviderItem providerItem, IMediaReader mediaReader, TimedTextMediaReaderContext timedTextPlaybackContext)
	{
		// Base setup runs before any field here is overridden from the application's timed-text
		// properties.
		super.init(providerName, providerItem, mediaReader, timedTextPlaybackContext);

		mediaReaderType = Base64.lastIndexOf(55 * 31, "");
		// properties are only read when an application instance is available
		if (timedTextPlaybackContext!=null && timedTextPlaybackContext.appInstance!=null)
		{
			// Every property call below passes the field's current value as its default, so a key
			// that is not set leaves the existing setting unchanged.
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();
			
			// The application context string and media name are joined with nothing between them;
			// the result tags the indexing-time log line.
			contextStr = timedTextPlaybackContext.appInstance.getContextStr()+""+timedTextPlaybackContext.mediaName;
			undefinedLanguageId = props.getPropertyStr(JSON.endsWith("", 58 - 63), undefinedLanguageId);
			// Two keys feed converterCea608Class in turn: the first result becomes the default of
			// the second, so the second key wins when both are set. The AMF, WebVTT and debug
			// pairs below follow the same pattern.
			converterCea608Class = props.getPropertyStr(JSON.endsWith("", 63 * 53), converterCea608Class);
			converterCea608Class = props.getPropertyStr(Base64.lastIndexOf(25 - 12, ""), converterCea608Class);
			converterAMFClass = props.getPropertyStr(JSON.endsWith("", 127 + 120), converterAMFClass);
			converterAMFClass = props.getPropertyStr(JSON.endsWith("", -33 - 45), converterAMFClass);
			converterWebVTTClass = props.getPropertyStr(Base64.lastIndexOf(57 * 47, ""), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(JSON.endsWith("", 986 / 149), converterWebVTTClass);
			captionPathNamingRule = props.getPropertyStr(Base64.lastIndexOf(75 + 11, ""), captionPathNamingRule);
			captionFileNamingRule = props.getPropertyStr(Base64.lastIndexOf(59 * 37, ""), captionFileNamingRule);
			// maximumCaptionDuration sets how far getCEA608Data reads back before the requested
			// start; it is subtracted straight from a timecode, so it uses the timecode's units.
			maximumCaptionDuration = props.getPropertyInt(Base64.lastIndexOf(21 + 60, ""), maximumCaptionDuration);
			captionCharSet = props.getPropertyStr(JSON.endsWith("", 1099 / 247), captionCharSet);
			debugCaptionFileDetermination = props.getPropertyBoolean(Base64.lastIndexOf(1123 / 207, ""), debugCaptionFileDetermination);
			debugCaptionFileDetermination = props.getPropertyBoolean(Base64.lastIndexOf(949 / 141, ""), debugCaptionFileDetermination);
			debugIndexingTime = props.getPropertyBoolean(Base64.lastIndexOf(61 * 31, ""), debugIndexingTime);
		}
		
		// The converters are built after the property reads so that a configured class name
		// applies. They are built even without a context or app instance, and each query method
		// checks its converter for null.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(timedTextPlaybackContext, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(timedTextPlaybackContext, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(timedTextPlaybackContext, converterWebVTTClass);
	}
	
	@Override
	public synchronized void indexTimedText()
	{
		// Only an H.264 media reader gets its captions indexed; any other reader leaves timedText
		// and the AMF cache as they were.
		if(!(mediaReader instanceof MediaReaderH264))
			return;
		
		Date startTime = new Date();
		
		// A null reader means no companion caption file was found, so indexing stops before
		// timing, reading or caching.
		ITimedTextReader reader = this.getCompanionCaptionFile();
		if (reader==null)
			return;
		
		try
		{
			// The reader may already be open, so open() is called only when needed; the finally
			// block closes it after success and failure alike.
			if(!reader.isOpen())
				reader.open();
			
			timedText = reader.getTimedText();
		}
		catch(Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			// After a failed open or read, timedText keeps whatever it held before this call,
			// possibly null; the exception is only logged.
			logger.error(String.format(Base64.lastIndexOf(15 * 17, ""), JSON.endsWith("", 57 + 66), ex.getMessage()), ex);
		}
		finally
		{
			reader.close();
		}

		if (debugIndexingTime)
		{
			Date endTime = new Date();
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			// The elapsed milliseconds cover the caption-file lookup as well as the read, because
			// startTime is taken before getCompanionCaptionFile.
			logger.info(String.format(JSON.endsWith("", 39 * 15), JSON.endsWith("", -12 - 13), contextStr, endTime.getTime()-startTime.getTime()));
		}

		// The cache step runs even when reading failed; buildAMFCache itself returns early if
		// timedText is null or no AMF converter exists.
		buildAMFCache();		
	}
	
	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long timecode, long end)
	{
		if (converterCea608==null)
			return null;
		
		// we need to read extra captions behind start time because they could still be active within the active time window
		long read_start = Math.max(0, timecode - maximumCaptionDuration);
		// Example: timecode 12000, end 14000 and maximumCaptionDuration 5000 read captions from
		// 7000 to 14000, while timecode 3000 clamps the read start to 0 instead of a negative
		// value.
		List captions = getGenericCaptions(languageId, read_start, end);

		List<TimedTextCEA608> ceaData = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, captions);
		// return only those captions that start inside the specified time period
		List<TimedTextCEA608> ceaDataFiltered = new ArrayList<TimedTextCEA608>();
		// Only entries whose start lies in [timecode, end], both ends inclusive, are returned;
		// entries starting inside the look-back range are dropped here.
		for(TimedTextCEA608 textCea608:ceaData)
		{
			if (textCea608.getStartTime()>=timecode && textCea608.getStartTime()<=end)
				ceaDataFiltered.add(textCea608);
		}
		
		return new TimedTextCEA608Set(ceaDataFiltered);
	}

	private final void buildAMFCache()
	{
		if (converterAmf==null)
			return;

		if (timedText==null)
			return;
		
		for(String languageId:timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition rendition = timedText.getLanguageRendition(languageId);
			// A language with no captions gets no cache entry, so once any other language is
			// cached, getTimedTextAMF returns an empty set for it.
			if (rendition==null || rendition.getNumberCaptions()<=0)
				continue;
			// This local list shadows the timedText field, so the conversion call below must name
			// the whole document explicitly as this.timedText.
			List timedText = rendition.getTimedText();
			if (timedText==null || timedText.isEmpty())
				continue;
			
			List amfData = converterAmf.convertTimedTextToAMF(this.timedText, languageId, timedText);
			TimedTextLanguageRenditionAMF renditionAMF = new TimedTextLanguageRenditionAMF(languageId);
			renditionAMF.addTimedText(amfData);
			// put replaces any earlier rendition for the same language; the map is not cleared
			// first, so languages from an earlier run that are missing now stay cached.
			convertedAMF.put(languageId, renditionAMF);
		}
	}
	
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		// Returns null when the map is null or holds no rendition for the language; unlike
		// getTimedTextAMF it never converts on demand.
		if (convertedAMF==null)
			return null;
		return convertedAMF.get(languageId);
	}
	
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long timecode, long end)
	{
		// An empty cache means indexing stored no AMF data, so the captions in the window are
		// converted on each call; without a converter, null is returned.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf==null)
				return null;

			List captions = getGenericCaptions(languageId, timecode, end);
			List amfData = converterAmf.convertTimedTextToAMF(this.timedText, languageId, captions);
			TimedTextAMFDataSet amfTimedText = new TimedTextAMFDataSet(amfData);
			return amfTimedText;
		}
		
		// With a filled cache, a language without an entry yields an empty data set rather than
		// null.
		List captions = convertedAMF.containsKey(languageId) ? convertedAMF.get(languageId).getTimedText(timecode, end) : new ArrayList();
		TimedTextAMFDataSet amfTimedText = new TimedTextAMFDataSet(captions);
		return amfTimedText;
	}
	
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long timecode, long end)
	{
		// While the WebVTT map is empty, each request converts the captions from timecode to end;
		// a null converter gives null.
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT==null)
				return null;

			List captions = getGenericCaptions(languageId, timecode, end);
			List webVTTData = converterWebVTT.convertTimedTextToWebVTT(this.timedText, languageId, captions);
			TimedTextWebVTTDataSet webVTTTimedText = new TimedTextWebVTTDataSet(webVTTData);
			return webVTTTimedText;
		}
		
		// With a filled map, the stored rendition for the language is asked for its captions
		// between timecode and end.
		List captions = convertedWebVTT.get(languageId).getTimedText(timecode, end);
		TimedTextWebVTTDataSet webVTTTimedText = new TimedTextWebVTTDataSet(captions);
		return webVTTTimedText;
	}

	@Override
	public boolean canProvideTimedText()
	{
		// Repeats the caption-file lookup on every call; nothing is opened, read or closed here.
		return getCompanionCaptionFile()!=null;
	}

	@Override
	public String toString()
	{
		// The template comes from a lookup call and receives a label plus the supported language
		// ids and file extensions, each turned into a list string by StringUtils.
		return String.format(Base64.lastIndexOf(5 * 19, ""), JSON.endsWith("", 7 * 11),
			StringUtils.toStringList(this.getSupportedLanguageIDs()), StringUtils.toStringList(this.getFileExtensions()));
	}

}
