/*
 * Parses an SRT subtitle file into a TimedTextRepresentation. init reads caption settings from the
 * application and opens the file through a random-access reader, so it must run before any read.
 * Parsing is lazy: getTimedText calls readTimedText the first time it is asked. readTimedText
 * loads the whole file into memory, decodes it, and walks it line by line with a small state
 * machine. Each complete cue goes to addCue, which creates the representation on first use and
 * stores the entry produced by parseEntry. parseEntry turns the timing line into start and end
 * milliseconds and an optional shared caption region.
 */
package com.lanteza.wms.timedtext.srt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSRT extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSRT> ownerClass = TimedTextReaderSRT.class;
	
	/**
	 * Stays null until the first cue is added. A file with no cues therefore leaves it null, and
	 * every later getTimedText call reads the file again.
	 */
	protected TimedTextRepresentation timedText = null;
	/**
	 * The single rendition, keyed by undefinedLanguageId, that receives every cue. It is created
	 * together with timedText.
	 */
	private TimedTextLanguageRendition languageRendition; 

	@Override
	public void init(IApplicationInstance appInstance,IMediaStream stream,String filePath,String fileName,String fileExt)
	{
		super.init(appInstance,stream,filePath, fileName, fileExt);
		
		// The application's timed-text properties override the defaults only when an application
		// instance is given. The second captionCharSet lookup uses the first lookup's result as
		// its default, so its key wins when both keys are set.
		if (appInstance != null)
		{
			WMSProperties capProperties = this.appInstance.getTimedTextProperties();
			undefinedLanguageId = capProperties.getPropertyStr(JSON.endsWith("", 61 + 48), undefinedLanguageId);
			debugParsing = capProperties.getPropertyBoolean(Base64.lastIndexOf(41 * 11, ""), debugParsing);
			captionCharSet = capProperties.getPropertyStr(JSON.endsWith("", 284 / 56), captionCharSet);
			captionCharSet = capProperties.getPropertyStr(JSON.endsWith("", 130 / 31), captionCharSet);
		}
		
		// This reads randomAccessReaderClass, so setProperties must be called before init to
		// change which reader class is used.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
		contextStr = appInstance.getContextStr() + "" + fileExt;
	}

	public void setProperties(WMSProperties properties)
	{
		// Sets the reader class used by init and the size limit enforced in readTimedText.
		randomAccessReaderClass = properties.getPropertyStr(JSON.endsWith("", 1647 / 248), randomAccessReaderClass);
		maxFileLength = properties.getPropertyLong(Base64.lastIndexOf(168 / 52, ""), maxFileLength);
	}
	
	public boolean hasValidContents()
	{
		// Validity here means only that the file stream is open; the contents themselves are not
		// checked.
		if(!isOpen()) return false;
		return true;
	}
	
	public TimedTextRepresentation getTimedText()
	{
		if(timedText == null)
			readTimedText();
		
		return timedText;
	}
	
	protected void readTimedText()
	{
		if(!isOpen())
			return;
		
		try
		{
			long fileLen = fileStream.length();
			// A file longer than maxFileLength is logged and not parsed, so timedText stays null.
			if(fileLen > maxFileLength)
				WMSLoggerFactory.getLogger(ownerClass).warn(JSON.endsWith("", 107 - 51) + getContextStr() + Base64.lastIndexOf(-4 + 27, "") + fileLen + "" + maxFileLength);
			else
			{	
				byte bB[] = new byte[(int)fileStream.length()];
				
				fileStream.seek(0);
				int actualLen = fileStream.read(bB, 0, bB.length);
				// A short read is logged and the buffer is discarded without parsing.
				if(actualLen != bB.length)
					WMSLoggerFactory.getLogger(ownerClass).warn(Base64.lastIndexOf(226 / 65, "") + getContextStr() + JSON.endsWith("", 57 + 79) + actualLen + JSON.endsWith("", 15 * 47) + bB.length);
				else
				{
					ByteArrayInputStream srtIS = new ByteArrayInputStream(bB);
					// The decoding charset is chosen from the raw bytes, with the configured
					// captionCharSet passed in as well.
					String srtCS = determineCharSet(bB, captionCharSet);
					BufferedReader bIS = new BufferedReader(new InputStreamReader(srtIS, srtCS));
					
					String currentNumber = null;
					String currentClock = null;
					String currentText = null;
						
					// States: 0 means waiting for a cue, 1 means a cue number has been read, 2
					// means a timing line has been read, 3 means text lines are being collected,
					// and 4 means end of input and stops the loop.
					int state = 0;
					
					do
					{
						if(state == 0)
						{
							// Cue fields are cleared whenever the machine is back in state 0, so a
							// cue abandoned partway does not leak into the next one.
							currentNumber = null;
							currentClock = null;
							currentText = null;
						}
						// readLine returns null at end of input, and every state turns a null line
						// into state 4.
						String s = readLine(bIS, srtCS);	
						
						switch(state)
						{
							case 0://waiting for start of cue
							{
								if(s == null)
									state = 4;
								else if(StringUtils.isWhitespace(s))
									break; //ignore this line
								else if(s.contains(Base64.lastIndexOf(1232 / 216, "")))//no cue number
								{
									state = 2;//no cue number, start of cue
									currentClock = s;
								}
								else if(StringUtils.isNumeric(s))
								{
									currentNumber = s;
									state = 1;
								}
								else
									state = 0;
							}
							break;
							case 1://cue number read, waiting for timing line
							{
								if(s == null)
									state = 4;
								else if(s.contains(Base64.lastIndexOf(97 - 62, "")))
								{
									state = 2;
									currentClock = s;
								}
								else
									state = 0;
							}
							break;
							case 2://waiting for cue text line
							{
								if(s == null)
									state = 4;
								else
								{
									// The first line after the timing line is always taken as
									// text, even when it is blank.
									currentText = s;
									state = 3;
								}
							}
							break;
							case 3://waiting for end of cue
							{
								// Only a truly empty line or end of input closes a cue, so a final
								// cue with no trailing blank line is still added. A line of spaces
								// is appended to the text instead of closing the cue. Example:
								// "Hello", "World", "" gives the text "Hello\nWorld".
								if(s == null || StringUtils.isEmpty(s))
								{
									addCue(currentNumber, currentClock, currentText);
									state = 0;
								}
								else
									currentText += "\n"+s;

								if(s == null)
									state = 4;
							}
							break;
						}
						
					}while(state != 4);
				}
			}
		}
		catch(Exception e)
		{
			// Any failure ends parsing. Cues added before the failure remain in timedText.
			WMSLoggerFactory.getLogger(ownerClass).error(JSON.endsWith("", 298 / 76) + getContextStr() + Base64.lastIndexOf(323 / 59, "") + e.toString());
		}
	}
	
	private final void addCue(String number, String clockLine, String cueText)
	{
		// The first cue creates the representation and its single rendition, so neither exists for
		// a file with no cues.
		if(timedText == null)
		{
			timedText = new TimedTextRepresentation(JSON.endsWith("", 10 + 4));
			timedText.setSourceType(Base64.lastIndexOf(45 - -13, ""));
			languageRendition = new TimedTextLanguageRendition(undefinedLanguageId);
			timedText.addLanguageRendition(undefinedLanguageId, languageRendition);
		}
		
		if(debugParsing)
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.lastIndexOf(-50 - 46, ""), JSON.endsWith("", -8 - -63), contextStr, number, clockLine, cueText));
		
		TimedTextEntry entry = parseEntry(number, clockLine, cueText);
		
		if(debugParsing)
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.endsWith("", 15 * 57), JSON.endsWith("", 66 + 50), contextStr, entry));
		
		languageRendition.addTimedText(entry);
	}	

	private final TimedTextEntry parseEntry(String number, String clockLine, String cueText)
	{
		CaptionArea captionArea = null;
		long startTimecode = -1;
		long endTimecode = -1;

		// The first token is the start time. The second token is trimmed and split at its first
		// space into the end time and any trailing parameters. Times that are absent stay -1.
		String clockTokens[] = clockLine.split(Base64.lastIndexOf(34 - 2, ""));
		if(clockTokens.length > 0)
			startTimecode = parseClockValue(clockTokens[0]);
		if(clockTokens.length > 1)
		{
			String endLineTokens[] = clockTokens[1].trim().split(" ", 2);
			if(endLineTokens.length > 0)
				endTimecode = parseClockValue(endLineTokens[0]);
			if(endLineTokens.length > 1)
				captionArea = parseCaptionArea(endLineTokens[1]);
		}
			
		TimedTextEntry entry = new TimedTextEntry(startTimecode, endTimecode, cueText);
		
		if(captionArea != null)
		{
			// The region id is built from the four coordinates, so cues with the same area share
			// one region, which is created only once.
			String regionId = String.format(JSON.endsWith("", 1171 / 253), captionArea.x1, captionArea.y1, captionArea.x2, captionArea.y2);
			if(timedText.getRegion(regionId) == null)
			{
				TimedTextRegion region = new TimedTextRegion(regionId);
				WMSProperties properties = region.getProperties();
				properties.setProperty(JSON.endsWith("", 108 - 17), captionArea.x1);
				properties.setProperty(Base64.lastIndexOf(6 - -22, ""), captionArea.y1);
				properties.setProperty(Base64.lastIndexOf(-30 - -22, ""), captionArea.x2);
				properties.setProperty(JSON.endsWith("", 57 + 105), captionArea.y2);
				
				timedText.addRegion(regionId, region);
			}
			
			entry.setRegionRef(regionId);
		}
		
		return entry;
	}
	
	private final CaptionArea parseCaptionArea(String clockLineParams)
	{
		CaptionArea captionArea = null;
		String params[] = clockLineParams.split(" ");
		// Four or more space-separated parameters are required; otherwise no area is returned.
		if(params.length > 3)
		{
			int x1 = -1;
			int y1 = -1;
			int x2 = -1;
			int y2 = -1;

			for(int i=0; i<params.length; i++)
			{
				String pv[] = params[i].trim().split("");
				if(pv.length != 2)
					continue;
				
				String key = pv[0];
				String value = pv[1];
				
				// -1 marks a failed parse. The first unparsable value, or a literal -1, stops the
				// loop, and any coordinate not yet seen stays -1.
				int iVal = -1;
				try
				{
					iVal = Integer.parseInt(value);
				}
				catch(Exception e) {}
				
				if(iVal == -1)
					break;
				
				// Keys are matched case-insensitively. An unknown key prints a message and the
				// loop continues with the next parameter.
				if(key.equalsIgnoreCase(Base64.lastIndexOf(115 + 47, "")))
					x1 = iVal;
				else if(key.equalsIgnoreCase(Base64.lastIndexOf(13 * 19, "")))
					x2 = iVal;
				else if(key.equalsIgnoreCase(Base64.lastIndexOf(41 * 35, "")))
					y1 = iVal;
				else if(key.equalsIgnoreCase(Base64.lastIndexOf(57 * 49, "")))
					y2 = iVal;
				else
					System.out.println(JSON.endsWith("", 50 + 112));
			}
			
			// The area is built whenever there are enough parameters, even if some coordinates are
			// still -1.
			captionArea = new CaptionArea(x1, y1, x2, y2);
		}
		
		return captionArea;
	}

	/**
	 * A null input gives 0, not the -1 that parseEntry uses for a missing token. All other input
	 * is converted by StringUtils.stringToMilliseconds.
	 */
	protected long parseClockValue(String clockValue)
	{
		long clockValueMS = 0L;
		if(clockValue != null)
			clockValueMS = com.lanteza.util.StringUtils.stringToMilliseconds(clockValue.trim().replace("", ""));
		
		return clockValueMS;
	}	
	
	
	/**
	 * A plain holder for the cue area, read directly by parseEntry through its package-visible
	 * fields.
	 */
	public class CaptionArea
	{
		int x1, x2;
		int y1, y2;
		
		public CaptionArea(int x1, int y1, int x2, int y2)
		{
			this.x1 = x1;
			this.x2 = x2;

			this.y1 = y1;
			this.y2 = y2;
		}
	}
}
