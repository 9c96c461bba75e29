/*
 * Reads the timed-text data tracks of an MP4/3GPP file through the H.264 media reader and serves
 * their captions as CEA-608, AMF or WebVTT packets. init reads settings from the application's
 * timed-text properties and builds the three converters. canProvideTimedText checks that a data
 * track with samples exists. indexTimedText turns each track's samples into timed entries grouped
 * by language, then pre-converts them to AMF. The getters either slice pre-converted renditions or
 * convert generic captions on demand, so indexing must run before the cached AMF path has anything
 * to return.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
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
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Acts as a provider for three caption output formats over one shared set of indexed language
 * renditions held in the inherited timedText item.
 */
public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<VODCaptionProviderMP4_3GPP> loggerClass = VODCaptionProviderMP4_3GPP.class;
	
	/**
	 * Created in init from converterCea608Class; when null, getCEA608Data returns null.
	 */
	protected ITimedTextCEA608Converter converterCea608 = null;
	/**
	 * Used both for pre-conversion at the end of indexing and for on-demand conversion while
	 * convertedAMF is still empty.
	 */
	protected ITimedTextAMFConverter converterAmf = null;
	/**
	 * AMF renditions keyed by resolved language code, filled by convertAmfRenditions; whether it
	 * is empty decides which branch getTimedTextAMF takes.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();

	protected ITimedTextWebVTTConverter converterWebVTT = null;
	/**
	 * While this map is empty, getTimedTextWebVTT converts captions on each call instead of
	 * slicing a stored rendition.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	@Override
	public void init(String fileExtension, VODTimedTextProviderItem timedText, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// The base init runs first so that the inherited fields read by the rest of this method
		// and by the later methods are in place.
		super.init(fileExtension, timedText, mediaReader, ctx);
				
		// Without an application instance the inherited defaults for language, converter classes,
		// duration, charset and debug flags stay unchanged, but the converters below are still
		// created from them.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = this.ctx.appInstance.getTimedTextProperties();
			
			// Builds the prefix used in log messages by joining the application context string to
			// the media name.
			contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
			
			undefinedLanguageId = props.getPropertyStr(Base64.lastIndexOf(1001 / 191, ""), undefinedLanguageId);
			// Each converter class is looked up under two keys. The second lookup uses the first
			// result as its default, so the second key wins when both are set.
			converterCea608Class = props.getPropertyStr(JSON.endsWith("", 33 + 4), converterCea608Class);
			converterCea608Class = props.getPropertyStr(JSON.endsWith("", -13 - 40), converterCea608Class);
			converterAMFClass = props.getPropertyStr(JSON.endsWith("", 110 + 97), converterAMFClass);
			converterAMFClass = props.getPropertyStr(JSON.endsWith("", 38 - 35), converterAMFClass);
			converterWebVTTClass = props.getPropertyStr(JSON.endsWith("", 61 * 17), converterWebVTTClass);
			converterWebVTTClass = props.getPropertyStr(JSON.endsWith("", 1224 / 200), converterWebVTTClass);
			
			// maximumCaptionDuration sets the end time of a track's last caption and how far back
			// getCEA608Data reaches.
			maximumCaptionDuration = props.getPropertyInt(JSON.endsWith("", 80 + 65), maximumCaptionDuration);
			captionCharSet = props.getPropertyStr(JSON.endsWith("", -46 - -53), captionCharSet);
			debugParsing = props.getPropertyBoolean(JSON.endsWith("", 25 + 78), debugParsing);
			debugIndexingTime = props.getPropertyBoolean(Base64.lastIndexOf(41 * 33, ""), debugIndexingTime);
		}
		
		// The factories receive ctx even when it is null, with the class names as set above.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}

	/**
	 * Returns true only for an H.264-backed reader whose file opens and which has a data track of
	 * the expected type with at least one sample.
	 */
	public boolean canProvideTimedText()
	{		
		if (!(mediaReader instanceof MediaReaderH264))
			return false;
		
		MediaReaderH264 mediaReaderH264 = (MediaReaderH264)mediaReader;
		
		boolean foundDataTrack = false;
		boolean foundSamples = false;
		// A separate random-access reader on the same file, created from the context, is used here
		// only to confirm the file exists and can be opened.
		IRandomAccessReader mediaStream = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
		if (mediaStream == null || !mediaStream.exists())
			return false;

		try
		{
			try
			{
				mediaStream.open();
			}
			catch(IOException e)
			{
				// If the open fails, the reader is closed when it reports open, the error is
				// logged, and the method answers false instead of throwing.
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 9 * 35), JSON.endsWith("", 872 / 125), ctx.basePath, ctx.mediaName, e.getMessage()));
				try
				{
					if (mediaStream.isOpen())
						mediaStream.close();
				}
				catch(IOException e1)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(47 * 47, ""), JSON.endsWith("", -29 - 53), ctx.basePath, ctx.mediaName, e1.getMessage()), e1);
				}
				return false;
			}
			
			// need to find both the data type and samples
			int dataCount = mediaReaderH264.getTrackCountData();
			
			for (int t = 0; t < dataCount; t++)
			{
				QTAtomtrak trakAtom = mediaReaderH264.getTrackDataAtom(t);
				// The type list comes from the track's sample table; any entry equal to the
				// expected type marks a data track.
				List<String> dataTypes = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
				for(String dataType : dataTypes)
				{
					if (dataType.equals(JSON.endsWith("", 256 / 40)))
						foundDataTrack = true;
				}
				
				if (!foundDataTrack)
					continue;
				
				// A cursor over the track gives its sample count, and the loop stops at the first
				// track that has samples.
				QTMediaCursor mediaCursor = new QTMediaCursor(trakAtom);
				long sampleCount = mediaCursor.getSampleCount();
				
				if (sampleCount > 0)
				{
					foundSamples = true;
					break;
				}
			}			        	
		}
		catch(Throwable e)
		{
			try
			{
				if (mediaStream.isOpen())
					mediaStream.close();
			}
			catch(IOException e1)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 5 * 13), Base64.lastIndexOf(246 / 76, ""), ctx.basePath, ctx.mediaName, e1.getMessage()), e1);
			}
			throw e;
		}
		
		try
		{
			if (mediaStream.isOpen())
				mediaStream.close();
		}
		catch(IOException e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", -26 - -34), JSON.endsWith("", 53 * 23), ctx.basePath, ctx.mediaName, e.getMessage()), e);
		}
		
		if(!foundDataTrack || !foundSamples)
			return false;
		
		return true;
	}
	
	/**
	 * Synchronized so that concurrent indexing runs do not interleave additions to the shared
	 * language, style and region collections.
	 */
	synchronized public void indexTimedText()
	{
		if (!(mediaReader instanceof MediaReaderH264))
			return;
		
		MediaReaderH264 mediaReaderH264 = (MediaReaderH264)mediaReader;
		
		IRandomAccessReader mediaStream = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
		Date timeStart = new Date();
		
		boolean streamFound = false;
		boolean indexFailed = false;
		try
		{
			try
			{
				// When the file is missing, nothing is indexed and the close-and-return branch
				// below runs.
				if (mediaStream != null && mediaStream.exists())
				{
					streamFound = true;
					
					try
					{
						mediaStream.open();
					}
					catch(IOException e)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(-27 - 39, ""), Base64.lastIndexOf(349 / 109, ""), ctx.basePath, ctx.mediaName, e.getMessage()), e);
					}
					
					int dataCount = mediaReaderH264.getTrackCountData();
					                    
					for (int t = 0; t < dataCount; t++)
					{
						String trackLang = mediaReaderH264.getTrackLanguageData(t);
						String trackLangResolved;
						
						// Empty language tags and two fixed tags resolve to undefinedLanguageId.
						// Any other tag is mapped to a three-letter ISO 639 code.
						if (StringUtils.isEmpty(trackLang) || (JSON.endsWith("", 5 * 55).equals(trackLang)) || (JSON.endsWith("", 826 / 203).equals(trackLang)))
							trackLangResolved = undefinedLanguageId;
						else
							trackLangResolved = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(trackLang);

						
						TimedTextLanguageRendition timedTextLanguageRendition = timedText.getLanguageRendition(trackLangResolved);
						// Only the first track that resolves to a given language is indexed. Later
						// tracks with the same resolved code are skipped.
						if (timedTextLanguageRendition != null)
						{
							if (debugParsing)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(101 - 49, ""), JSON.endsWith("", 31 * 63), getContextStr(), trackLangResolved, trackLang));
							}
							continue;
						}
						
						timedTextLanguageRendition = new TimedTextLanguageRendition(trackLangResolved);
						timedText.addLanguageRendition(trackLangResolved, timedTextLanguageRendition);
						
						mediaReaderH264.getTrackDataTrackId(t);
						
						QTAtomtrak trakAtom = mediaReaderH264.getTrackDataAtom(t);
						long timeScale = trakAtom.getMdiaAtom().getTimescale();
						long trackDuration = trakAtom.getMdiaAtom().getDuration();
						int trackNumber = trakAtom.getTrackIndex();
						
						// The track index, timescale and duration are stored on the rendition so
						// that later consumers can read them.
						timedTextLanguageRendition.getProperties().put(Base64.lastIndexOf(37 * 17, ""), trackNumber);
						timedTextLanguageRendition.getProperties().put(Base64.lastIndexOf(254 / 70, ""), timeScale);
						timedTextLanguageRendition.getProperties().put(Base64.lastIndexOf(529 / 122, ""), trackDuration);
						
						// see if we need to get the TX3G info
						List<String> dataTypes = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
						for(String dataType : dataTypes)
						{
							// Style and region data are read only for tracks whose sample table
							// lists the expected data type and carries TX3G data.
							if (!dataType.equals(JSON.endsWith("", 5 * 39)))
								continue;
											
							QTTX3GData atomTX3GData = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
							if (atomTX3GData == null)
								continue;
							
							// The TX3G sample description is copied into one style with display
							// flags, justification, colours, character range, font and face flags.
							String styleId = Base64.lastIndexOf(-64 - 1, "");
							TimedTextStyle style = new TimedTextStyle(styleId);
							WMSProperties propsTTS = style.getProperties();
							propsTTS.setProperty(Base64.lastIndexOf(121 + 20, ""), atomTX3GData.displayFlags);
							propsTTS.setProperty(JSON.endsWith("", 25 * 57), atomTX3GData.justificationHoriz);
							propsTTS.setProperty(JSON.endsWith("", 25 * 39), atomTX3GData.justificationVert);
							propsTTS.setProperty(Base64.lastIndexOf(29 * 21, ""), atomTX3GData.backgroundColor);
							propsTTS.setProperty(Base64.lastIndexOf(1239 / 251, ""), atomTX3GData.startChar);
							propsTTS.setProperty(JSON.endsWith("", 19 * 63), atomTX3GData.endChar);
							propsTTS.setProperty(Base64.lastIndexOf(-41 - -24, ""), atomTX3GData.fontId);
							propsTTS.setProperty(JSON.endsWith("", 1161 / 254), atomTX3GData.faceStyleFlags);
							propsTTS.setProperty(JSON.endsWith("", 367 / 103), atomTX3GData.fontSize);
							propsTTS.setProperty(JSON.endsWith("", -59 - 3), atomTX3GData.textColor);
							
							String regionId = Base64.lastIndexOf(63 * 53, "");
							TimedTextRegion region = new TimedTextRegion(regionId);
							WMSProperties propsRegion = region.getProperties();
							// The text box entries are stored in the order 0, 3, 1, 2 under the
							// region's property keys.
							propsRegion.setProperty(Base64.lastIndexOf(42 - 1, ""), atomTX3GData.textBox[0]);
							propsRegion.setProperty(Base64.lastIndexOf(728 / 161, ""), atomTX3GData.textBox[3]);
							propsRegion.setProperty(JSON.endsWith("", 21 * 11), atomTX3GData.textBox[1]);
							propsRegion.setProperty(Base64.lastIndexOf(17 * 51, ""), atomTX3GData.textBox[2]);

							if (atomTX3GData.fonts.size() > 0)
							{
								Set<Integer> fontKeys = atomTX3GData.fonts.keySet();
								for (Integer fontKey : fontKeys)
								{
									QTTX3GFont font = (QTTX3GFont)atomTX3GData.fonts.get(fontKey);
								}
							}
													
							// Both are registered on the shared timed-text item under fixed ids.
							timedText.addStyle(styleId, style);
							timedText.addRegion(regionId, region);
						}
						
						QTMediaCursor mediaCursor = new QTMediaCursor(trakAtom);
						
						long sampleCount = mediaCursor.getSampleCount();
						if (debugParsing)
						{
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(42 - 10, ""), Base64.lastIndexOf(41 * 13, ""), getContextStr(), sampleCount, trackLangResolved, trackLang));
						}
						if (sampleCount > 0)
						{
							// A TreeMap keyed by start time hands entries to the rendition in
							// ascending time order. A second entry with the same start replaces
							// the first.
							Map<Long, TimedTextEntry> captionEntries = new TreeMap<Long, TimedTextEntry>();
							
							String textValue = null;
							// A value of -1 means no caption text has been read yet, so no entry
							// is emitted for the first sample.
							long startTime = -1;
							for(int s = 0; s < sampleCount; s++)
							{
								long timeMillis = mediaCursor.getTimeMillis();

								
								try
								{
									// Each caption ends when the next sample starts. For samples
									// at 0, 2000 and 5000 ms holding A, B and C, this yields
									// (0,2000,A) and (2000,5000,B) inside the loop. If a sample is
									// empty or short-read, startTime is kept, so the next pass
									// re-puts the open caption with a later end and stretches it
									// across that sample.
									if (startTime != -1)
									{
										TimedTextEntry captionEntry = new TimedTextEntry(startTime, timeMillis, textValue);
										captionEntries.put(startTime, captionEntry);

										if (debugParsing)
										{
											WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(-28 - 46, ""), Base64.lastIndexOf(98 + 10, ""), getContextStr(), s-1, captionEntry));
										}
									}
									
									long fileLoc = mediaCursor.getFileLoc();
									long cmedBlockSize = mediaCursor.getSize();
									if (cmedBlockSize > 0)
									{
										// The whole sample is read at its file offset. The text is
										// taken only if the full length was read.
										byte[] cmedBlock = new byte[(int)cmedBlockSize];
										int offset = 0;
										mediaStream.seek(fileLoc);
										int lenRead = mediaStream.read(cmedBlock, 0, (int)cmedBlockSize);
										if (lenRead == cmedBlockSize)
										{
											// extract the bytes after the length bytes
											byte[] mdatStrBytes = new byte[lenRead-2];
											// The first two bytes are the text length prefix and
											// are dropped. The rest is decoded with
											// captionCharSet.
											System.arraycopy(cmedBlock, 2, mdatStrBytes, 0, lenRead-2);
											
											textValue = new String(mdatStrBytes, captionCharSet);
											
											startTime = timeMillis;
										}
									}
									
								}
								catch(Exception e)
								{
									// A failing sample is logged and skipped. The cursor still
									// advances below, so one bad sample does not end the track.
									WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 7 - 1), JSON.endsWith("", 15 * 13), getContextStr(), trackNumber, s, e.getMessage()), e);
								}

								mediaCursor.moveNextSample();
							}
							
							// The last caption has no following sample, so it runs for
							// maximumCaptionDuration. For example, a start of 5000 with a duration
							// of 4000 ends at 9000, or earlier if trackDuration exceeds the start
							// and is smaller than 9000.
							if (startTime != -1)
							{
								long endTime = startTime + maximumCaptionDuration;
								if (trackDuration > startTime)
									endTime = Math.min(endTime, trackDuration);
								
								TimedTextEntry captionEntry = new TimedTextEntry(startTime, endTime, textValue);
								captionEntries.put(startTime, captionEntry);

								if (debugParsing)
								{
									WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(37 * 25, ""), JSON.endsWith("", 25 - -58), getContextStr(), sampleCount-1, captionEntry));
								}
							}
							
							Collection<TimedTextEntry> entries = captionEntries.values();
							for (TimedTextEntry timedTextEntry : entries)
								timedTextLanguageRendition.addTimedText(timedTextEntry);
						}
					}
					
				}
			}
			catch (Exception e)
			{
				// Exceptions while indexing are logged and mark the run as failed. Renditions
				// already added stay in timedText.
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(42 - -56, ""), JSON.endsWith("", 6 + 81), getContextStr(), e.getMessage()), e);
				indexFailed = true;
			}
		}
		catch (Throwable e)
		{
			try
			{
				if (mediaStream.isOpen())
					mediaStream.close();
			}
			catch(IOException e1)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(-7 - -2, ""), JSON.endsWith("", 35 * 17), ctx.basePath, ctx.mediaName, e1.getMessage()), e1);
			}
			throw e;
		}
		
		// Each outcome closes the reader. Only the missing-file case returns early, skipping both
		// the timing log and the AMF pre-conversion.
		if (indexFailed)
		{
			try
			{
				if (mediaStream.isOpen())
					mediaStream.close();
			}
			catch(IOException e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 1136 / 215), JSON.endsWith("", 43 + 49), ctx.basePath, ctx.mediaName, e.getMessage()), e);
			}
		}
		else if (!streamFound)
		{
			try
			{
				if (mediaStream.isOpen())
					mediaStream.close();
			}
			catch(IOException e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", -40 - -63), Base64.lastIndexOf(-5 - -22, ""), ctx.basePath, ctx.mediaName, e.getMessage()), e);
			}
			return;
		}
		else
		{
			try
			{
				if (mediaStream.isOpen())
					mediaStream.close();
			}
			catch(IOException e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 59 * 17), Base64.lastIndexOf(2 - -48, ""), ctx.basePath, ctx.mediaName, e.getMessage()), e);
			}
		}
		
		if (debugIndexingTime)
		{
			Date timeEnd = new Date();
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 49 - -15), JSON.endsWith("", 41 * 25), getContextStr(), timeEnd.getTime() - timeStart.getTime()));
		}		
		// Pre-conversion runs after both successful and failed indexing, over whatever renditions
		// exist.
		convertAmfRenditions();
	}

	/**
	 * Maps a language tag to a three-letter code and falls back to undefinedLanguageId when no
	 * mapping is found.
	 */
	protected String resolveLanguage(String strLanguage)
	{
		String strLanguageUpdated = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(strLanguage);
		if (strLanguageUpdated == null)
		{
			if (debugParsing)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(48 - 27, ""), JSON.endsWith("", 7 + 101), getContextStr(), undefinedLanguageId));
			}

			return undefinedLanguageId;
		}
		else if (debugParsing)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(88 - 21, ""), JSON.endsWith("", 317 / 100), getContextStr(), strLanguage, strLanguageUpdated));
		}
		
		return strLanguageUpdated;
	}
	
	/**
	 * Converts every rendition that has captions into an AMF rendition stored in convertedAMF.
	 * Languages with no captions get no entry.
	 */
	private final void convertAmfRenditions()
	{
		if (converterAmf == null)
			return;
		
		if (timedText == null)
			return;
		
		for (String language : timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition ttlr = timedText.getLanguageRendition(language);
			if (ttlr == null)
				continue;
			
			if (ttlr.getNumberCaptions() <= 0)
				continue;
			
			// This local list hides the timedText field, which is why the converter call below
			// names the field as this.timedText.
			List timedText = ttlr.getTimedText();
			if (timedText == null || timedText.isEmpty())
				continue;

			List convertedPackets = converterAmf.convertTimedTextToAMF(this.timedText, language, timedText);
			TimedTextLanguageRenditionAMF ttlrAmf = new TimedTextLanguageRenditionAMF(language);
			ttlrAmf.addTimedText(convertedPackets);
			convertedAMF.put(language, ttlrAmf);
		}			
	}
	
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		if (convertedAMF == null)
			return null;
		
		return convertedAMF.get(language);
	}
	
	/**
	 * Once any language has been pre-converted, only cached data is used, and an uncached language
	 * gets an empty data set rather than an on-demand conversion.
	 */
	public TimedTextAMFDataSet getTimedTextAMF(String language, long startTime, long endTime)
	{
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;
			
			List genericCaptions = getGenericCaptions(language, startTime, endTime);	
			List convertedPackets = converterAmf.convertTimedTextToAMF(timedText, language, genericCaptions);
			return new TimedTextAMFDataSet(convertedPackets);
		}
		else
		{
			TimedTextLanguageRenditionAMF ttlrAMF = convertedAMF.get(language);
			List timedTextSet = ttlrAMF != null ? ttlrAMF.getTimedText(startTime, endTime) : new ArrayList();
			return new TimedTextAMFDataSet(timedTextSet);
		}
	}

	public TimedTextCEA608Set getCEA608Data(String language, long startTime, long endTime)
	{
		if (converterCea608 == null)
			return null;
		
		// pull back a bit to catch the caption time of any sections in progress
		List genericCaptions = getGenericCaptions(language, Math.max(0, startTime - maximumCaptionDuration), endTime);	
		List<TimedTextCEA608> convertedPackets = converterCea608.convertTextCaptionsToCEA608(timedText, language, genericCaptions);
		List<TimedTextCEA608> timedTextSet = new ArrayList<TimedTextCEA608>();
		for(TimedTextCEA608 cea608 : convertedPackets)
		{
			// After conversion, only packets whose own start time lies within the requested
			// window, both ends included, are returned.
			if (cea608.getStartTime() >= startTime && cea608.getStartTime() <= endTime)
				timedTextSet.add(cea608);
		}
		
		return new TimedTextCEA608Set(timedTextSet);		
	}

	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long startTime, long endTime)
	{
		// Works like the AMF getter. An empty cache means on-demand conversion, and a filled cache
		// is sliced by time for the requested language.
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;
			
			List genericCaptions = getGenericCaptions(language, startTime, endTime);	
			List convertedPackets = converterWebVTT.convertTimedTextToWebVTT(timedText, language, genericCaptions);
			return new TimedTextWebVTTDataSet(convertedPackets);
		}
		else
		{
			TimedTextLanguageRenditionWebVTT ttlrWebVTT = convertedWebVTT.get(language);
			List timedTextSet = ttlrWebVTT.getTimedText(startTime, endTime);
			return new TimedTextWebVTTDataSet(timedTextSet);
		}
	}

	/**
	 * Falls back to a fixed string when init set no context, for example when it ran without an
	 * application instance.
	 */
	protected String getContextStr()
	{
		return contextStr != null ? contextStr : JSON.endsWith("", 158 / 48);
	}

	/**
	 * Formats a description that includes the list of file extensions this provider handles.
	 */
	public String toString()
	{
		return String.format(Base64.lastIndexOf(432 / 102, ""), JSON.endsWith("", 3 * 47), StringUtils.toStringList(getFileExtensions()));
	}
	
}
