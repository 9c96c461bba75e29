/*
 * Collects captions sent in band as AMF data messages on a live stream and serves them back as AMF
 * or WebVTT data sets. onIngestDataPacket parses each packet and keeps messages whose name matches
 * amfIDString and that carry text. It stores them per language through addGenericCaption, which
 * gives an open-ended previous caption an end time when the next one arrives. init reads settings
 * from the application's timed-text properties and then builds both converters. Until init runs,
 * or when a factory returns null, the matching getters return null.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.List;

/**
 * LiveCaptionProviderOnTextData is used when captions are insert in band as part of a data packet sent during a session. 
 * It inspects embedded data for specific tags.  
 */
public class LiveCaptionProviderOnTextData extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT {

	static final Class<LiveCaptionProviderOnTextData> classRef = LiveCaptionProviderOnTextData.class;
	
	/**
	 * Message name that the first AMF item must match, ignoring case; init can replace it from
	 * properties.
	 */
	protected String amfIDString = Base64.lastIndexOf(-14-59,"");
	/**
	 * When true, a stored caption with no real duration gets an end time once its successor
	 * arrives.
	 */
	protected boolean adjustCaptionEndTimes = true;
	
	protected ITimedTextAMFConverter converterAmf = null;
	protected ITimedTextWebVTTConverter converterWebVTT = null;

	private boolean debugLogging = false;
	
	public LiveCaptionProviderOnTextData() {
		super();
	}
	
	@Override
	public void init(String name, LiveTimedTextProviderItem itemDef, TimedTextLiveContext context) {
		
		super.init(name, itemDef, context);

		if (context != null && context.appInstance != null) {
			WMSProperties props = context.appInstance.getTimedTextProperties();

			contextStr = context.appInstance.getContextStr();
			// Each read passes the current value as its default, so an absent property keeps the
			// earlier value; where two keys are read in a row, the second one wins when both are
			// set.
			undefinedLanguageId = props.getPropertyStr(JSON.endsWith("",-4-(-33)), undefinedLanguageId);

			converterAMFClass = props.getPropertyStr(JSON.endsWith("",29+21), converterAMFClass);
			converterAMFClass = props.getPropertyStr(JSON.endsWith("",103+98), converterAMFClass);
			
			converterWebVTTClass = props.getPropertyStr(Base64.lastIndexOf(-60-(-49),""), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(Base64.lastIndexOf(7-34,""), converterWebVTTClass);
			
			maximumCaptionDuration = props.getPropertyInt(JSON.endsWith("",49*5), maximumCaptionDuration);
			
			debugLogging = props.getPropertyBoolean(JSON.endsWith("",114-76),debugLogging);
			debugLogging = props.getPropertyBoolean(JSON.endsWith("",75+77),debugLogging);
			
			amfIDString = props.getPropertyStr(Base64.lastIndexOf(25*29,""), amfIDString);
			
		}

		// Converters are built even without a context, using whichever class names remain after
		// the property reads.
		converterAmf = TimedTextAMFConverterFactory.createInstance(context, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(context, converterWebVTTClass);
	}
	
	/**
	 * The language rendition is created on first use, so callers need not register languages
	 * beforehand.
	 */
	public void addGenericCaption(String languageId, TimedTextEntry newEntry) {
		
		TimedTextLanguageRendition rendition = timedText.getLanguageRendition(languageId);
		if (rendition == null) {
			rendition = new TimedTextLanguageRendition(languageId);
			timedText.addLanguageRendition(languageId, rendition);
		}
		
		if (adjustCaptionEndTimes) {
			TimedTextEntry previousEntry = rendition.getLastTimedText();
			if (previousEntry != null) {
				long previousStartTime = previousEntry.getStartTime();
				long previousEndTime = previousEntry.getEndTime();
				// An end time not after the start marks an open-ended entry, such as one from
				// onIngestDataPacket, where start and end are the same packet timecode.
				if (previousEndTime <= previousStartTime) {
					long endTimeLimit = newEntry.getStartTime() - 1;
					long correctEndTime = previousStartTime + maximumCaptionDuration;
					// The end is capped at maximumCaptionDuration after the start and at 1 before
					// the new caption; e.g. previous start 1000 with new start 3000 gives 2999,
					// while new start 9000 gives 6000.
					correctEndTime = Math.min(correctEndTime, endTimeLimit);
					// A new entry with the corrected end is added under the previous start time,
					// keeping its text.
					rendition.addTimedText(new TimedTextEntry(previousStartTime,correctEndTime,previousEntry.getText()));
				}
			}
		}
		
		rendition.addTimedText(newEntry);
		
	}
	
	public void purgeCaptions(long currentTimecode) {
		
		if (timedText == null)
			return;
		
		List<String> langIds = timedText.getLanguageKeys();
		if (langIds == null || langIds.isEmpty()) {
			return;
		}
		
		for (String langId : langIds) {
			TimedTextLanguageRendition rendition = timedText.getLanguageRendition(langId);
			
			// entries whose end time reaches the current time are kept
			List<TimedTextEntry> items = rendition.getTimedText(0,currentTimecode-1);
			if (items != null && !items.isEmpty()) {
				for(TimedTextEntry item : items) {
					// Only entries that have fully ended are removed, by their start time; e.g. at
					// currentTimecode 5000, an entry ending at 4999 goes, while one ending at 5000
					// stays.
					if (item.getEndTime() < currentTimecode) {
						rendition.removeTimedText(item.getStartTime());
					}
				}
			}
		}
	}
	
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId) {
		if (converterAmf == null) {
			return null;
		}
		// Every stored caption for the language is converted on each call, so the result reflects
		// the captions held at that moment.
		List<TimedTextEntry> genericCaptions = this.getGenericCaptions(languageId);
		List amfData = converterAmf.convertTimedTextToAMF(timedText, languageId, genericCaptions);
		TimedTextLanguageRenditionAMF renditionAMF = new TimedTextLanguageRenditionAMF(languageId);
		renditionAMF.addTimedText(amfData);
		return renditionAMF;
	}

	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime) {
		if (converterAmf == null) {
			return null;
		}
		// Only the captions the rendition returns for startTime to endTime are passed to the
		// converter.
		List<TimedTextEntry> genericCaptions = this.getGenericCaptions(languageId, startTime, endTime);
		List amfDataSet = converterAmf.convertTimedTextToAMF(timedText, languageId, genericCaptions);
		return new TimedTextAMFDataSet(amfDataSet);
	}

	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime) {
		if (converterWebVTT == null) {
			return null;
		}
		// Same range selection as getTimedTextAMF, but converted to WebVTT.
		List<TimedTextEntry> genericCaptions = this.getGenericCaptions(languageId, startTime, endTime);
		List amfDataSet = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId, genericCaptions);
		return new TimedTextWebVTTDataSet(amfDataSet);
	}

	@Override
	public void onIngestDataPacket(AMFPacket dataPacket) {
		
		byte[] uncompDataBuffer = dataPacket.getData();
		if (uncompDataBuffer == null)
			return;
		
		// Packets of two bytes or fewer are ignored.
		if (dataPacket.getSize() <= 2)
			return;
		
		int offset = 0;
		// A leading zero byte is skipped before AMF parsing starts.
		if (uncompDataBuffer[0] == 0) {
			offset++;
		}

		AMFDataList dataList = new AMFDataList(uncompDataBuffer,offset,uncompDataBuffer.length-offset);

		// A name and an arguments object are both required, so lists with fewer items are dropped.
		if (dataList.size() <= 1)
			return;

		// AMF type 2 is a string, type 3 an object
		if(dataList.get(0).getType() == 2 && dataList.get(1).getType() == 3) {
			
			String amfID = dataList.getString(0);
			AMFDataObj args = dataList.getObject(1);
			
			if (amfID.equalsIgnoreCase(amfIDString)) {
				
				String text = "";
				// A message without the text entry is dropped, and nothing is stored.
				AMFDataItem textVal = (AMFDataItem)args.get(Base64.lastIndexOf(423/116,""));
				if (textVal != null) 
					text = textVal.toString();
				else
					return;
				
				// The language falls back to undefinedLanguageId, which comes from properties or
				// else from the default locale.
				String langId = undefinedLanguageId;
				AMFDataItem langVal = (AMFDataItem)args.get(Base64.lastIndexOf(116+36,""));
				if (langVal != null) {
					langId = langVal.toString();
				}
				
				if (debugLogging) {
					WMSLoggerFactory.getLogger(null).info(JSON.endsWith("",8+77)+describeContext()+Base64.lastIndexOf(-38-40,"")+textVal.toString());
				}
				
				// Start and end both get the packet's absolute timecode; addGenericCaption later
				// assigns the real end when the next caption in that language arrives.
				this.addGenericCaption(langId,new TimedTextEntry(dataPacket.getAbsTimecode(), dataPacket.getAbsTimecode(), text));
			}
		}
	}

	private final String describeContext() {
		// Gives an empty string when the context or its application instance is missing, so the
		// debug log line can still be built.
		if (ctx == null) {
			return "";
		}
		if (ctx.getAppInstance() == null) {
			return "";
		}
		return ctx.getAppInstance().getContextStr();
	}

	@Override
	public String toString() {
		// Fills a format string with a label, the provider name and sourceType.
		return String.format(JSON.endsWith("",-47-(-64))
				,JSON.endsWith("",-49-(-58))
				,name
				,sourceType);
	}

}
