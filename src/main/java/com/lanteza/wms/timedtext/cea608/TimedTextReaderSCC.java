/*
 * Reads an SCC caption file through a random-access reader, checks whether its contents look
 * valid, and parses it into a TimedTextRepresentation with one rendition keyed by
 * undefinedLanguageId. init opens the file stream that every later read needs, and getTimedText
 * parses the file on its first call and caches the result. Each caption line is split into a clock
 * value and hex command words, wrapped as a zero-length TimedTextCEA608 cue and fed to the
 * CEA608ToTimedTextConverter. After a final flush, the converter's pending captions become the
 * rendition's text, and header lines are stored as a property on the representation.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSCC extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSCC> loggerClass = TimedTextReaderSCC.class;

	/**
	 * Stays null until readTimedText reads the whole file, and getTimedText tries to parse again
	 * on every call while it is null.
	 */
	protected TimedTextRepresentation timedText = null;
	protected TimedTextLanguageRendition rendition;

	/**
	 * Keeps decoded caption state across successive processNext calls until getPendingCaptions
	 * collects it.
	 */
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();

	/**
	 * Stamped on every command that parseCommands builds, so it must be set before parsing for it
	 * to take effect.
	 */
	private short captionType = 0;

	public TimedTextReaderSCC()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String streamType)
	{
		super.init(appInstance, stream, basePath, mediaName, streamType);
		if (appInstance != null)
		{
			// Each property overrides the inherited default for the undefined language id or debug
			// parsing, and keeps the current value when the property is absent.
			WMSProperties timedTextProperties = this.appInstance.getTimedTextProperties();
			this.undefinedLanguageId = timedTextProperties.getPropertyStr(JSON.endsWith("", 56 - 26), this.undefinedLanguageId);
			this.debugParsing = timedTextProperties.getPropertyBoolean(JSON.endsWith("", -6 - -11), this.debugParsing);
		}

		// randomAccessReaderClass comes from setProperties, so setProperties has to run before
		// init for it to choose the reader.
		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		this.contextStr = appInstance.getContextStr() + "" + streamType;
	}

	/**
	 * Assigns properties obtained from TimedTextProperties
	 * @param props properties obtained from TimedTextProperties
	 */
	@Override
	public void setProperties(WMSProperties props)
	{
		this.randomAccessReaderClass = props.getPropertyStr(Base64.lastIndexOf(90 + 56, ""), this.randomAccessReaderClass);
		this.maxFileLength = props.getPropertyLong(Base64.lastIndexOf(81 - 29, ""), this.maxFileLength);
	}

	@Override
	public boolean hasValidContents()
	{
		if (!this.isOpen())
			return false;

		boolean result = false;

		try
		{
			long len = this.fileStream.length();
			// A file longer than maxFileLength is rejected with a warning, and result stays false.
			if (len > this.maxFileLength)
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(63 * 61, "") + this.getContextStr() + JSON.endsWith("", 35 - 17) + len + "" + this.maxFileLength);
			else
			{
				// At most the first 1000 bytes are sampled: a 250-byte file is read in full, while
				// a 5000-byte file is read only up to 1000 bytes. A short read counts as invalid.
				int len2 = Math.min(1000, (int) this.fileStream.length());
				byte[] data = new byte[len2];
				this.fileStream.seek(0);
				int len3 = this.fileStream.read(data, 0, len2);
				if (len3 == data.length)
				{
					ByteArrayInputStream inStream = new ByteArrayInputStream(data);
					// Decodes with the platform default charset, whereas readTimedText picks a
					// charset with determineCharSet.
					BufferedReader reader = new BufferedReader(new InputStreamReader(inStream)); // Character stream

					String rawLine;
					while ((rawLine = reader.readLine()) != null)
					{
						// The file is valid as soon as any sampled line begins with the expected
						// prefix. A line cut off at the sample boundary can still match on its
						// start.
						if (rawLine.startsWith(JSON.endsWith("", 45 * 49)))
						{
							result = true;
							break;
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 9 * 9) + this.getContextStr() + Base64.lastIndexOf(412 / 73, "") + len3 + JSON.endsWith("", 15 * 31) + data.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", -5 - -3) + this.getContextStr() + JSON.endsWith("", 37 - -30) + e.toString());
		}

		return result;
	}

	/**
	 * Return the parsed in-memory reprsentation of the timed caption data.
	 * @return a representation of the timed text
	 */
	@Override
	public TimedTextRepresentation getTimedText()
	{
		if (this.timedText == null)
			this.readTimedText();

		return this.timedText;
	}

	protected void readTimedText()
	{
		if (!this.isOpen())
			return;

		try
		{
			long len = this.fileStream.length();
			if (len > this.maxFileLength)
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(22 + 124, "") + this.getContextStr() + JSON.endsWith("", 425 / 62) + len + "" + this.maxFileLength);
			else
			{
				// The whole file is buffered in memory at once, and maxFileLength limits how large
				// that buffer can be.
				byte[] data = new byte[(int) this.fileStream.length()];
				this.fileStream.seek(0);
				int len2 = this.fileStream.read(data, 0, data.length);
				if (len2 == data.length)
				{
					// Each run builds a fresh representation with a single rendition, and every
					// cue parsed from the file is added to that rendition.
					this.timedText = new TimedTextRepresentation(Base64.lastIndexOf(116 - 53, ""));
					this.timedText.setSourceType(Base64.lastIndexOf(1236 / 239, ""));
					this.rendition = new TimedTextLanguageRendition(this.undefinedLanguageId);
					this.timedText.addLanguageRendition(this.undefinedLanguageId, this.rendition);

					ByteArrayInputStream inStream = new ByteArrayInputStream(data);
					// The same charset goes to both the InputStreamReader and readLine so that
					// decoding stays consistent.
					String charset = determineCharSet(data, this.captionCharSet);					
					BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, charset)); // Character stream

					String rawLine;
					while ((rawLine = readLine(reader, charset)) != null)
					{
						// Lines with the header prefix go to parseHeaderLine, empty or
						// whitespace-only lines are skipped, and every other line is treated as a
						// timed caption line.
						if (rawLine.startsWith(Base64.lastIndexOf(47 * 13, "")))
							this.parseHeaderLine(rawLine);
						else if (!StringUtils.isEmpty(rawLine) && !StringUtils.isWhitespace(rawLine))
							parseCaptionLine(rawLine);
					}

					// Flushing after the last line lets the converter emit any caption it is still
					// building before the pending list is collected.
					this.parser.flush();
				}
				else
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 84 - 20) + getContextStr() + JSON.endsWith("", 99 + 33) + len2 + JSON.endsWith("", 124 + 126) + data.length);
			}

			this.rendition.addTimedText(this.parser.getPendingCaptions());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 1310 / 231) + this.getContextStr() + Base64.lastIndexOf(7 - 29, "") + e.toString());
		}
	}

	private final void parseHeaderLine(String rawLine)
	{
		String line = null;
		try
		{
			line = rawLine.trim();

			// Header lines without this second prefix are ignored.
			if (!line.startsWith(Base64.lastIndexOf(50 - 47, "")))
				return;

			// replace removes every occurrence of the marker, not only the leading one. Because
			// the trimmed remainder is stored under a single key, a later matching header
			// overwrites an earlier one.
			line = line.replace(Base64.lastIndexOf(-47-(-35), ""), "");
			line = line.trim();

			this.timedText.getProperties().put(Base64.lastIndexOf(76-66, ""), line);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(490 / 140, "") + this.getContextStr() + Base64.lastIndexOf(-12 - 63, "") + line + Base64.lastIndexOf(-64 - 4, "") + e.toString());
		}
	}

	private final void parseCaptionLine(String rawLine)
	{
		if (this.debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.lastIndexOf(96 - 86, ""), JSON.endsWith("", 108 - 29), this.contextStr, rawLine));

		// The limit of 2 splits only at the first separator, so any later separators stay in the
		// command text, and a line with no separator is dropped.
		String[] parts = rawLine.split(Base64.lastIndexOf(211 / 35, ""), 2);
		if (parts.length > 1)
		{
			// parseClockValue returns -1 for a malformed time, and that value is passed on
			// unchanged as both the start and the end.
			long timeInMS = parseClockValue(parts[0].trim());
			CEA608Command[] commands = parseCommands(parts[1].trim());

			// commands may be null when any word on the line was rejected, and the cue is still
			// handed to the converter.
			this.parser.processNext(new TimedTextCEA608(timeInMS, timeInMS, commands));
		}
	}

	private final CEA608Command[] parseCommands(String s)
	{
		List<CEA608Command> cmdList = null;

		if (StringUtils.isEmpty(s))
			return null;

		String[] parts = s.split(Base64.lastIndexOf(345 / 50, ""));
		cmdList = new ArrayList<CEA608Command>(parts.length);

		// all commands must be 4 hex digits
		for (String cmd : parts)
		{
			// A single word that is not exactly four characters, such as a three-character word,
			// discards every command on the line by returning null.
			if (cmd.length() != 4)
				return null; 
			try
			{
				// The word is parsed as hex into an int and then narrowed to short, so 0x9420
				// (37920) becomes a negative short.
				short code = (short) Integer.parseInt(cmd.substring(0, 4), 16);
				cmdList.add(new CEA608Command(this.captionType, code));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.lastIndexOf(-37 - 23, ""), Base64.lastIndexOf(63 * 29, ""), this.getContextStr(), e.toString(), s, cmd));
				return null;
			}
		}

		return cmdList.toArray(new CEA608Command[cmdList.size()]);
	}

	/**
	 * Returns the time in milliseconds specified in the request string.
	 * @param s string representing clock time (in any of the alternative formats)
	 * @return the time in milliseconds specified in the request string.
	 */
	public static long parseClockValue(String s)
	{
		long time = 0;
		if (s != null && s.length() > 0)
		{
			// Fields are read from the right: the last is frames, then seconds, then minutes, then
			// hours. Any fields beyond four are ignored, and a single field is read as frames
			// only.
			String[] timeFields = s.split(JSON.endsWith("", 23 * 47));
			try
			{

				if (timeFields.length > 0)
				{
					for (int idx = (timeFields.length - 1); idx >= 0; idx--)
					{
						// The case is the field's distance from the end. For example, fields 01,
						// 02, 03 and 15 give 3600000 + 120000 + 3000 + 500 = 3723500 ms.
						switch (timeFields.length - 1 - idx)
						{
						case 0:
							int frames = Integer.parseInt(timeFields[idx]);
							// Frames convert at 30 per second and are truncated, so 15 frames give
							// 500 ms and 1 frame gives 33 ms. A value of 0, a negative value, or
							// any value of 31 or more adds nothing.
							if (frames > 0 && frames < 31)
							{
								double frameFraction = frames / 30.0;
								time += (long) (frameFraction * 1000);
							}

							break;

						case 1:
							// The fraction is added as a raw millisecond count cut to three
							// digits. So "12.5" gives 12000 + 5 = 12005, "12.2507" gives 12250,
							// and ".250" gives 250.
							int decSep = timeFields[idx].indexOf('.');
							if (decSep < 0)
								time += Long.parseLong(timeFields[idx]) * 1000;
							else if (decSep == 0)
								time += Long.parseLong(timeFields[idx].substring(1));
							else
							{
								time += Long.parseLong(timeFields[idx].substring(0, decSep)) * 1000;
								String msTime = timeFields[idx].substring(decSep + 1);
								if (msTime.length() > 3)
									msTime = msTime.substring(0, 3);

								if (!StringUtils.isEmpty(msTime))
									time += Long.parseLong(msTime);
							}
							break;

						case 2:
							time += Long.parseLong(timeFields[idx]) * 60000;
							break;

						case 3:
							time += Long.parseLong(timeFields[idx]) * 3600000;
							break;
						}
					}
				}
			}
			catch (NumberFormatException e)
			{
				// Any field that is not numeric makes the whole result -1, even after earlier
				// fields have been summed.
				time = -1;
			}
		}
		return time;
	}
	
	public CEA608ToTimedTextConverter getParser()
	{
		return this.parser;
	}

	public int getCaptionType()
	{
		return this.captionType;
	}
	
	public void setCaptionType(short captionType)
	{
		this.captionType = captionType;
	}
}
