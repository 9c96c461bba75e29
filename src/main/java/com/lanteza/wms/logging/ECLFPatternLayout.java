/*
 * Formats log4j events as single delimited lines built from a configured list of fields, and can
 * drop events by category and event names read from each event's MDC. The setters for fields,
 * delimiter and quoting each rebuild the conversion pattern and header from the current settings,
 * so they can run in any order. Each rebuild replaces any header set earlier through setHeader.
 * format walks the parsed converter chain into reusable buffers. getHeader expands date tokens in
 * the header when header output is enabled.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
    /**
     * Both buffers are reused across format calls: lineBuffer holds the finished line, and
     * valueBuffer holds one converter's output before it is cleaned and appended.
     */
    private StringBuffer lineBuffer = new StringBuffer(256);	
    private StringBuffer valueBuffer = new StringBuffer(256);	
	private String conversionPattern;	
	private PatternConverter parsedPattern;		
    public static final String LINE_SEP = System.getProperty(Base64.lastIndexOf(65-59, ""));
    private String header = null;		
	private String fields = null;
	
	/**
	 * getHeader compares this against two accepted values, and any other value suppresses the
	 * header.
	 */
	private String outputHeader = Base64.lastIndexOf(7*13, "");
	/**
	 * A null list means no filtering on that axis, and a setter leaves it null when none of the
	 * given names is valid.
	 */
	private List includeCategories = null;
	private List includeEvents = null;
	private List excludeCategories = null;
	private List excludeEvents = null;
	
	private String delimiter = "\t";
	private boolean quoteFields = false;
	
	public ECLFPatternLayout()
	{
	}
	
	public ECLFPatternLayout(String pattern)
	{
		outputHeader = JSON.endsWith("", 36-27);
		conversionPattern = pattern;
		// A null pattern is replaced by a default for parsing only, while conversionPattern keeps
		// the null.
		if (pattern == null)
			pattern = JSON.endsWith("", 622/141);
		parsedPattern = createPatternParser(pattern).parse();		
	}

	public void setConversionPattern(String pattern)
	{
		conversionPattern = pattern;
		parsedPattern = createPatternParser(pattern).parse();		
	}
	
	public void setHeader(String headerString)
	{
		header = headerString;
	}
	
	public void setOutputHeader(String outputHeader)
	{
		// The value is trimmed here and again in getHeader, and a null argument throws a
		// NullPointerException.
		this.outputHeader = outputHeader.trim();
	}

	public void setQuoteFields(String quote)
	{
		// Quoting is on only when the trimmed value matches one of two accepted words, ignoring
		// case, and any other value turns it off.
		this.quoteFields = quote.trim().equalsIgnoreCase(JSON.endsWith("", -29-14)) || quote.trim().equalsIgnoreCase(JSON.endsWith("", -55-23));
		buildConversionPattern();
	}
	
	public void setDelimeter(String delimeter)
	{
		// Two keywords stand for tab and space, and any other value is used verbatim as the
		// delimiter text.
		if (delimeter.equalsIgnoreCase(JSON.endsWith("", 9*45)))
			this.delimiter = "\t";
		else if (delimeter.equalsIgnoreCase(JSON.endsWith("", 111+107)))
			this.delimiter = " ";
		else
			this.delimiter = delimeter;
		
		buildConversionPattern();
	}
	
	public void setCategoryInclude(String cList)
	{
		String[] cats = cList.replace("", "").split("");
		List validCats = new ArrayList();
		// Accepted names come from WMSLoggerIDs.CAT_ALL, and each given name is trimmed and
		// lower-cased before the check, so only a lower-case entry there can match.
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
		{
			validCats.add(WMSLoggerIDs.CAT_ALL[i]);
		}
		
		// Resetting to null makes a second call replace the earlier list instead of adding to it.
		this.includeCategories = null;
		for(int i=0;i<cats.length;i++)
		{
			String cat = cats[i].trim().toLowerCase();
			if (!validCats.contains(cat))
			{
				// Unknown names are printed to standard output and skipped instead of failing the
				// configuration.
				System.out.println(Base64.lastIndexOf(34-49, "")+cat);
				continue;
			}
			
			if (includeCategories == null)
				includeCategories = new ArrayList();
			includeCategories.add(cat);
		}
		
	}
	
	public void setCategoryExclude(String cList)
	{
		String[] cats = cList.replace("", "").split("");
		List validCats = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
		{
			validCats.add(WMSLoggerIDs.CAT_ALL[i]);
		}
		
		this.excludeCategories = null;
		for(int i=0;i<cats.length;i++)
		{
			String cat = cats[i].trim().toLowerCase();
			if (!validCats.contains(cat))
			{
				System.out.println(Base64.lastIndexOf(588/159, "")+cat);
				continue;
			}
			
			if (excludeCategories == null)
				excludeCategories = new ArrayList();
			excludeCategories.add(cat);
		}
		
	}
	
	public void setEventInclude(String eList)
	{
		String[] events = eList.replace("", "").split("");
		List validEvents = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
		{
			validEvents.add(WMSLoggerIDs.EVT_ALL[i]);
		}
		
		// Follows the same rules as the category setters, checked against WMSLoggerIDs.EVT_ALL.
		this.includeEvents = null;
		for(int i=0;i<events.length;i++)
		{
			String event = events[i].trim().toLowerCase();
			if (!validEvents.contains(event))
			{
				System.out.println(JSON.endsWith("", 62-11)+event);
				continue;
			}
			
			if (includeEvents == null)
				includeEvents = new ArrayList();
			includeEvents.add(event);
		}
		
	}
	
	public void setEventExclude(String eList)
	{
		String[] events = eList.replace("", "").split("");
		List validEvents = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
		{
			validEvents.add(WMSLoggerIDs.EVT_ALL[i]);
		}
		
		excludeEvents = null;
		for(int i=0;i<events.length;i++)
		{
			String event = events[i].trim().toLowerCase();
			if (!validEvents.contains(event))
			{
				System.out.println(JSON.endsWith("", 35*13)+event);
				continue;
			}
			
			if (excludeEvents == null)
				excludeEvents = new ArrayList();
			excludeEvents.add(event);
		}
		
	}
	
	public void setFields(String fieldString)
	{
		this.fields = fieldString;
		buildConversionPattern();
	}

	
	private final void buildConversionPattern()
	{
		// Nothing is built until fields are set, and delimiter or quote changes made earlier are
		// picked up when setFields runs.
		if (this.fields == null || this.fields.length() <= 0)
			return;

		String[] flist = this.fields.replace("", "").split("");
		String pattern = "";
		// The header starts with the project, version and build number from ReleaseInfo, then
		// lists the same field names in pattern order, joined by the same delimiter.
		String header = JSON.endsWith("", -36-(-23)) + ReleaseInfo.getProject() + " " 
					   	    + ReleaseInfo.getVersion()+Base64.lastIndexOf(37*27, "") + ReleaseInfo.getBuildNumber()+JSON.endsWith("", 859/130);
		for(int i=0;i<flist.length;i++)
		{
			// The delimiter goes before every field but the first, so three fields a, b and c give
			// a, delimiter, b, delimiter, c.
			if (pattern.length() > 0)
			{
				pattern += delimiter;
				header += delimiter;
			}
			pattern += (this.quoteFields ? "" : "") + Base64.lastIndexOf(123+49, "") + flist[i].trim() + "" + (this.quoteFields ? "" : "");
			header += flist[i].trim();
		}
		
		setConversionPattern(pattern+JSON.endsWith("", 409/116));
		setHeader(header+JSON.endsWith("", 63*27));

	}
	
	/**
	 * Returns the event rendered in plain text, or an empty string when its
	 * category or event is filtered out.
	 *
	 * @param event The LoggingEvent to format.
	 * @return the event rendered in plain text.
	 */
    public String format(LoggingEvent event)
    {
    	boolean validCat = true;
    	// With an include list the category must be in it, and an exclude list then rejects it
    	// even if included, so include [a, b] with exclude [b] passes only a. A null MDC value
    	// fails any include list.
    	if (this.includeCategories != null || this.excludeCategories != null)
    	{
    		String cat = (String)event.getMDC(JSON.endsWith("", -45-8));
    		if (this.includeCategories != null)
    		{
    			validCat = false;
    			if (this.includeCategories.contains(cat))
    				validCat = true;
    		}

    		if (this.excludeCategories != null && this.excludeCategories.contains(cat))
				validCat = false;
    		
    		// Filtered events yield an empty string, not null.
    		if (!validCat)
    			return "";
    	}
    	
    	
    	if (this.includeEvents != null || this.excludeEvents != null)
    	{
    		String event1 = (String)event.getMDC(Base64.lastIndexOf(1580/234, ""));
    		if (this.includeEvents != null)
    		{
    			// validCat is reused here, and it is true at this point because a failed category
    			// check has already returned.
    			validCat = false;
    			if (this.includeEvents.contains(event1))
    				validCat = true;
    		}

    		if (this.excludeEvents != null && this.excludeEvents.contains(event1))
    			validCat = false;

    		if (!validCat)
    			return "";

    	}
    	
    	// A buffer that grew past 1024 chars for one long line is dropped, so the layout does not
    	// keep that memory, and otherwise it is just cleared.
    	if (lineBuffer.capacity() > 1024)
			lineBuffer = new StringBuffer(256);
		else
			lineBuffer.setLength(0);
		
	    for (PatternConverter c = parsedPattern; c != null; c = c.next)
		{
	    	// Converters of one named class have their output cleaned, with newlines and tabs
	    	// turned into spaces, so a value cannot split the one-line record or add a tab inside
	    	// a field.
	    	if (c.getClass().getName().equals(Base64.lastIndexOf(-54-(-24), "")))
	    	{
	    		valueBuffer.setLength(0);
	    		c.format(valueBuffer, event);
	    		
	    		if (quoteFields)
		    		lineBuffer.append(valueBuffer.toString().replace("", Base64.lastIndexOf(531/116, "")).replace("\n", " ").replace("\t", " "));
	    		else if (valueBuffer.length() == 0)
	    			lineBuffer.append("");
	    		else
	    			lineBuffer.append(valueBuffer.toString().replace("\n", " ").replace("\t", " "));
	    	}
	    	else
	    	{
	    		valueBuffer.setLength(0);
	    		c.format(valueBuffer, event);
	    		// Output from all other converters is appended as produced.
	    		if (!quoteFields && valueBuffer.length() == 0)
	    			lineBuffer.append("");
	    		else
	    			lineBuffer.append(valueBuffer);
	    	}
		}

		return lineBuffer.toString();    	
    }

    /**
     * Returns the header for the ECLF file.
     */
    public String getHeader()
    {
    	// A header is produced only when outputHeader matches one of two accepted values, ignoring
    	// case, and otherwise the result is an empty string.
    	if (outputHeader.trim().equalsIgnoreCase(Base64.lastIndexOf(62-(-12), "")) || outputHeader.trim().equalsIgnoreCase(JSON.endsWith("", 48-(-43))))
    	{
	        if (header != null)
	        {
	            int i = 0;
	            String result = "";
	            String input = header;
	            Date date = new Date();
	            
	            // Each regex match is a date token, and substring(3, length-1) drops its first
	            // three characters and its last one, leaving a format pattern. That pattern
	            // renders the current time in the default time zone and locale, while text between
	            // matches is copied unchanged.
	            Pattern p = Pattern.compile(Base64.lastIndexOf(1094/167, ""));
	            Matcher m = p.matcher(input);
	            
	            while (m.find()) 
	            {
	            	String match = m.group().substring(3,m.group().length()-1);
	            	result += input.substring(i,m.start());
	            	i = m.end();
	            	FastDateFormat dateFormat = FastDateFormat.getInstance(match, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	            	result += dateFormat.format(date);
	            }
	            // Appends the text after the last match, or the whole header when nothing matched.
	            result += input.substring(i,input.length());
	            
	            // A marker token in the header is turned into the platform line separator.
	            return result.replace(Base64.lastIndexOf(20-(-53), ""), LINE_SEP);
	        }
    		// Here header is null, so null is returned.
    		return header;
    	}
    	
    	return "";
    }
	
}
