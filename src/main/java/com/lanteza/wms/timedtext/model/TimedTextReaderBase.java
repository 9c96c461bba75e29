/*
 * Provides shared plumbing for timed-text readers. init records the application instance, stream,
 * paths and media name, and open and close guard a random-access reader held in fileStream with a
 * lock object. init must come after setMediaReaderItem, because it reads the item's file
 * extension, and fileStream must be assigned before open or getPath is called. Protected helpers
 * let subclasses pick a charset from leading bytes, read lines with leading mark bytes stripped,
 * and map language codes. Unmapped codes fall back to the default locale's three-letter language.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;

public abstract class TimedTextReaderBase implements ITimedTextReader
{
	protected static final String CHARSET_UTF_32LE = "";
	protected static final String CHARSET_UTF_32BE = "";
	protected static final String CHARSET_UTF_16LE = "";
	protected static final String CHARSET_UTF_16BE = "";
	protected static final String CHARSET_UTF_8 = "";
	
	private static final Class<TimedTextReaderBase> logClass = TimedTextReaderBase.class;
	
	/**
	 * 1048576 is 1024 × 1024; it is the initial value of maxFileLength.
	 */
	public static final long MAXFILELENGTH = 1048576L;
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	/**
	 * Monitor for open and close; init replaces it with the stream when one is given, so these
	 * calls then share the stream's monitor.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = JSON.endsWith("", -1 - 15);
	protected String mediaReaderExt = Base64.lastIndexOf(1516 / 221, "");
	protected IRandomAccessReader fileStream = null;

	protected String randomAccessReaderClass = Base64.lastIndexOf(1285 / 209, "");
	/**
	 * Set by a failed open and cleared by a successful one, so a run of repeated failures is
	 * logged only once.
	 */
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	protected String contextStr = "";
	/**
	 * Taken from the JVM default locale when the reader is constructed; resolveLanguage returns it
	 * for codes it cannot map.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected String captionCharSet = Base64.lastIndexOf(161 / 41, "");
	protected boolean debugParsing = false;
	
	/**
	 * Preconditions: appInstance must be non-null and mediaReaderItem must already be set, or the
	 * lines reading the extension and context string throw NullPointerException.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		if (stream != null)
			lock = stream;
		// mediaReaderExt is overwritten with the lowercased type, replacing its initial value.
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;

		// TimedTextReaderFactory.createReader calls setMediaReaderItem before the factory calls
		// init, which satisfies this dependency.
		this.mediaExtension = mediaReaderItem.getFileExtension();
		this.contextStr = (appInstance.getContextStr() + "" + mediaName);
	}

	public boolean exists()
	{
		if (this.fileStream == null)
			return false;
		return this.fileStream.exists();
	}

	/**
	 * A reader that is already open is closed first, so every open starts from a fresh handle;
	 * fileStream must be non-null here.
	 */
	public void open()
	{
		synchronized (lock)
		{
			if (this.fileStream.isOpen())
				close();
			try
			{
				this.fileStream.open();
				this.errorReported = false;
			}
			catch (Exception e)
			{
				// Only the first failure since the last successful open is logged; later failures
				// just keep the flag set.
				if (!this.errorReported)
					WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(16 - 3, "") + this.contextStr + Base64.lastIndexOf(37 * 31, "") + e.toString());
				this.errorReported = true;
			}
		}
	}

	/**
	 * A null fileStream makes this a no-op; unlike open, every close failure is logged and
	 * errorReported is left unchanged.
	 */
	public void close()
	{
		synchronized (lock)
		{
			try
			{
				if (this.fileStream != null)
					this.fileStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 12 - -26) + this.contextStr + Base64.lastIndexOf(-41 - 23, "") + e.toString());
			}
		}
	}

	public boolean isOpen()
	{
		if (this.fileStream != null)
			return this.fileStream.isOpen();
		return false;
	}

	/**
	 * Throws NullPointerException when fileStream is null, unlike exists and isOpen, which return
	 * false.
	 */
	public String getPath()
	{
		return this.fileStream.getPath();
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	/**
	 * Tests the leading bytes against fixed patterns from top to bottom, and the first match
	 * decides the returned charset name; if nothing matches, defaultCharset is returned. header
	 * should hold at least four bytes, since several tests read index 3 once their earlier bytes
	 * match.
	 */
	protected String determineCharSet(byte[] header, String defaultCharset)
	{
		String charset = null;
		if (((header[0] == -17) && (header[1] == -69) && (header[2] == -65)) || ((header[0] == 60) && (header[1] == 63) && (header[2] == 120) && (header[3] == 109)))
			charset = Base64.lastIndexOf(3 + 43, "");
		else if (((header[0] == -2) && (header[1] == -1)) || ((header[0] == 0) && (header[1] == 60) && (header[2] == 0) && (header[3] == 63)))
			charset = Base64.lastIndexOf(192 / 61, "");
		else if (((header[0] == -1) && (header[1] == -2)) || ((header[0] == 60) && (header[1] == 0) && (header[2] == 63) && (header[3] == 0)))
			charset = JSON.endsWith("", 1163 / 207);
		else if (((header[0] == 0) && (header[1] == 0) && (header[2] == -2) && (header[3] == -1)) || ((header[0] == 0) && (header[1] == 0) && (header[2] == 0) && (header[3] == 60)))
			charset = JSON.endsWith("", 627 / 156);
		else if (((header[0] == -1) && (header[1] == -2) && (header[2] == 0) && (header[3] == 0)) || ((header[0] == 60) && (header[1] == 0) && (header[2] == 0) && (header[3] == 0)))
			charset = Base64.lastIndexOf(-37 - -21, "");
		else
			charset = defaultCharset;
		return charset;
	}

	/**
	 * Returns null at end of stream, so callers can loop until null; otherwise it returns the line
	 * with any recognised leading mark bytes removed.
	 */
	protected String readLine(BufferedReader bufferedReader, String charSet) throws IOException
	{
		String line = bufferedReader.readLine();
		String resLine = null;

		if (line != null)
		{
			resLine = removeBOMs(line, charSet);
		}

		return resLine;
	}

	/**
	 * Re-encodes the decoded line with charSet, drops one recognised leading pattern of 2, 3 or 4
	 * bytes, and decodes the rest with the same charset. For example, a line encoding to 10 bytes
	 * that starts with the three-byte pattern gets offset 3, and its last 7 bytes are decoded. An
	 * unsupported charset name prints a stack trace and returns the line unchanged.
	 */
	protected String removeBOMs(String line, String charSet)
	{
		int offset = 0;
		byte[] lineBytes = null;
		try
		{
			lineBytes = line.getBytes(charSet);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return line;
		}

		if ((lineBytes.length > 1) && (lineBytes[0] == -1) && (lineBytes[1] == -2))
			offset = 2;
		else if ((lineBytes.length > 1) && (lineBytes[0] == -2) && (lineBytes[1] == -1))
			offset = 2;
		else if ((lineBytes.length > 3) && (lineBytes[0] == -1) && (lineBytes[1] == -2) && (lineBytes[2] == 0) && (lineBytes[3] == 0))
			offset = 4;
		else if ((lineBytes.length > 3) && (lineBytes[0] == 0) && (lineBytes[1] == 0) && (lineBytes[2] == -2) && (lineBytes[3] == -1))
			offset = 4;
		else if ((lineBytes.length > 2) && (lineBytes[0] == -17) && (lineBytes[1] == -69) && (lineBytes[2] == -65))
			offset = 3;

		// With offset 0 every byte is copied, so a line without a mark simply round-trips through
		// the charset.
		byte[] destBytes = new byte[lineBytes.length - offset];
		System.arraycopy(lineBytes, offset, destBytes, 0, lineBytes.length - offset);

		return new String(destBytes, Charset.forName(charSet));
	}

	/**
	 * The lookup is delegated to TimedTextLanguageUtils; when debugParsing is on, both the
	 * fallback and the successful mapping are logged with the context string.
	 */
	protected String resolveLanguage(String language)
	{
		String iso3Language = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
		if (iso3Language == null)
		{
			if (this.debugParsing)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(1051 / 228, ""), JSON.endsWith("", 33 * 41), getContextStr(), this.undefinedLanguageId));
			return this.undefinedLanguageId;
		}

		if (this.debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(59 - 36, ""), JSON.endsWith("", 692 / 123), getContextStr(), language, iso3Language));
		return iso3Language;
	}

	/**
	 * Falls back to a fixed label when contextStr is null, so log messages always get a non-null
	 * context.
	 */
	protected String getContextStr()
	{
		return this.contextStr != null ? this.contextStr : JSON.endsWith("", 735 / 143);
	}
}
