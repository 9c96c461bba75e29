/*
 * Carries the caption-related parts of a request: the query parameter names used for language and
 * file, the raw values read for them, and a list of language IDs. The static
 * parseTimedTextLanguageIDs turns a raw language string into such a list. The list is held by
 * reference, so changes made through getLanguageIDs are visible here.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TimedTextRequest
{
	private static final Class<TimedTextRequest> logClass = TimedTextRequest.class;
	/**
	 * Fixed label passed as the first argument to toString's format.
	 */
	private static final Object sentinel = Base64.lastIndexOf(48 - -42, "");
	
	protected List<String> languageIDs = new ArrayList();
	protected String captionLanguageQueryParameter;
	protected String captionLanguageStr;
	protected String filenameQueryParameter = "";
	protected String filename = null;

	public String getLanguageUrlRequestName()
	{
		return this.captionLanguageQueryParameter;
	}

	public void setLanguageURLRequestName(String requestName)
	{
		this.captionLanguageQueryParameter = requestName;
	}

	public String getLanguageRequestStr()
	{
		return this.captionLanguageStr;
	}

	public void setLanguageRequestStr(String requestStr)
	{
		this.captionLanguageStr = requestStr;
	}

	public void setFilenameQueryParam(String filenameQueryParam)
	{
		this.filenameQueryParameter = filenameQueryParam;
	}

	public String getFilenameQueryParameter()
	{
		return this.filenameQueryParameter;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public String getFilename()
	{
		return this.filename;
	}

	public List<String> getLanguageIDs()
	{
		return this.languageIDs;
	}

	/**
	 * A null argument is ignored, so languageIDs never becomes null; the given list is stored
	 * itself, not copied.
	 */
	public void setLanguageIDs(List<String> languageIDs)
	{
		if (languageIDs != null)
			this.languageIDs = languageIDs;
	}

	/**
	 * Returns an empty list for empty or blank input. Otherwise it removes spaces, so " eng , fra
	 * " loses its spaces before splitting, and it splits on a fixed separator. One reserved token
	 * is replaced by the default locale's three-letter language. Any exception returns the entries
	 * collected so far.
	 */
	public static List<String> parseTimedTextLanguageIDs(String queryStr)
	{
		ArrayList<String> languages = new ArrayList<String>();
		try
		{
			if (((StringUtils.isEmpty(queryStr)) || (StringUtils.isBlank(queryStr))))
				return languages;
			// Only space characters are removed; whitespace-only input was already rejected by the
			// blank check above.
			String trimmedQueryStr = queryStr.replaceAll(" ", "");
			if (((StringUtils.isEmpty(trimmedQueryStr)) || (StringUtils.isBlank(trimmedQueryStr))))
				return languages;
			// String.split treats the separator as a regular expression and drops trailing empty
			// strings, so a trailing separator adds no empty entry.
			String[] langArray = trimmedQueryStr.split(JSON.endsWith("", 19 * 35));
			for (String lang : langArray)
			{
				if (JSON.endsWith("", 5 * 37).equals(lang))
					lang = Locale.getDefault().getISO3Language();
				languages.add(lang);
			}
		}
		catch (Exception e)
		{
			return languages;
		}
		return languages;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(44 - 54, ""), new Object[] { sentinel, this.languageIDs });
	}
}
