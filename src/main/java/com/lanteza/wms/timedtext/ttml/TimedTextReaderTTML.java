/*
 * Reads a subtitle file, held through a random-access reader, into a TimedTextRepresentation of
 * styles, regions and per-language timed entries. The entry point getTimedText parses the file on
 * first use. It first runs the cached content check in detectValidContents, then parses the whole
 * file as XML. The root, head and body are walked in that order, so the styles and regions from
 * the head exist before body paragraphs look them up. Timing, language, region, style and styling
 * attributes cascade from parent elements to children through cloned TTMLInheritableAttributes
 * objects. A running start time is threaded through sequential containers so that each child
 * starts where the one before it ended.
 */
package com.lanteza.wms.timedtext.ttml;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextStyle;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TimedTextReaderTTML extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderTTML> logClass = TimedTextReaderTTML.class;
	
	// set from properties
	private boolean includeTagNames = false; // use the full text that includes the original xml tags
	
	/**
	 * One XPath instance per reader, shared by readTimedText, parseStyling and parseLayout; all of
	 * them compile or evaluate their expressions on it.
	 */
	private XPathFactory xPathFactory = XMLUtils.newXPathFactory();
	private XPath xPath = xPathFactory.newXPath();

	/**
	 * Together with validContents this caches the content check, so the file is read and scanned
	 * at most once per reader, even when the check failed or threw.
	 */
	private boolean contentChecked = false;
	private boolean validContents = false;

	/**
	 * Stays null until readTimedText reaches the root element; getTimedText keeps retrying while
	 * it is null.
	 */
	protected TimedTextRepresentation timedText = null;
	
	/**
	 * Carries the values an element passes down to its children. The times are in milliseconds and
	 * -1 means unset. Each child works on its own clone, so changes to the string and long fields
	 * stay with that child's subtree.
	 */
	class TTMLInheritableAttributes implements Cloneable
	{		
		protected long begin = -1;			// timed text entry
		protected long end = -1;			// timed text entry
		protected long dur = -1;			// timed text entry
		protected String timeContainer = null;
		protected String region = null;
		protected String style = null;
		protected String lang = null;
		protected String space = null;
		
		/**
		 * super.clone() copies this reference rather than the map, so a clone and its source share
		 * one stylingProps object.
		 */
		protected WMSProperties stylingProps = new WMSProperties();
		
		/**
		 * Widened only to make the copy reachable from parseDiv and parseBody; it relies on the
		 * field-by-field copy of Object.clone.
		 */
		@Override
		protected Object clone() throws CloneNotSupportedException
		{
			return super.clone();
		}
	}
	
	/**
	 * Reads the timed-text properties of the application when one is given, then creates the file
	 * reader. setProperties must therefore run before init for its reader class to take effect.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);
		if (appInstance != null)
		{
			WMSProperties props = this.appInstance.getTimedTextProperties();
			// Each lookup passes the current field value as the default, so a missing key keeps
			// whatever the base class or an earlier call set.
			undefinedLanguageId = props.getPropertyStr(JSON.endsWith("", 86 - 45), undefinedLanguageId);
			debugParsing = props.getPropertyBoolean(Base64.lastIndexOf(33 + 82, ""), debugParsing);
			includeTagNames = props.getPropertyBoolean(JSON.endsWith("", 32 + 11), includeTagNames);
			captionCharSet = props.getPropertyStr(JSON.endsWith("", 106 - 74), captionCharSet);
			// A second key for the caption charset is read after the first one, so when both keys
			// are present this one decides the value.
			captionCharSet = props.getPropertyStr(Base64.lastIndexOf(1250 / 215, ""), captionCharSet);
		}
		// Uses the randomAccessReaderClass from setProperties, or the base-class value if
		// setProperties was not called first.
		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		// The context string is prefixed to every log line of this reader.
		contextStr = appInstance.getContextStr() + "" + mediaExtension;
	}

	/**
	 * Sets the reader class used by init and the size cap used by both full-file reads; call it
	 * before init.
	 */
	public void setProperties(WMSProperties props)
	{
		randomAccessReaderClass = props.getPropertyStr(JSON.endsWith("", 47 + 20), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(JSON.endsWith("", 13 * 49), maxFileLength);
	}
	
	/**
	 * Decides whether the file looks like this format by reading the whole file into memory,
	 * decoding it with captionCharSet and scanning at most its first 10 lines for a marker string.
	 * The answer is cached after the first call.
	 */
	private final boolean detectValidContents()
	{
		if (contentChecked)
			return validContents;
	
		// The flag is set before any I/O, so a size error, a short read or an exception is also
		// cached as invalid, and the file is not read again.
		contentChecked = true;
		validContents = false;
		
		try
		{
			long fLength = this.fileStream.length();
			// Files larger than maxFileLength are rejected before any buffer is allocated; the
			// buffer size below is the length cast to int.
			if (fLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(520 / 75, "")+getContextStr()+JSON.endsWith("", 127 + 98)+fLength+""+maxFileLength);
				return this.validContents;
			}
			
			byte fileBuf[] = new byte[(int)this.fileStream.length()];

			this.fileStream.seek(0);
			int readLen = this.fileStream.read(fileBuf, 0, fileBuf.length);
			// A short read counts as invalid content, not as a partial file.
			if (readLen != fileBuf.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 29 * 57)+getContextStr()+Base64.lastIndexOf(1350 / 219, "")+readLen+JSON.endsWith("", 1555 / 240)+fileBuf.length);
				return this.validContents;
			}
			
			ByteArrayInputStream bais = new ByteArrayInputStream(fileBuf);
			// The detected hint is passed only to readLine; the stream decoder itself always uses
			// the configured captionCharSet.
			String charSetHint = determineCharSet(fileBuf, captionCharSet); 
			BufferedReader br = new BufferedReader(new InputStreamReader(bais, captionCharSet));

			// scan the first 10 lines for the marker text
			for(int i=0; i<10; i++)
			{
				// readLine returns null at end of input, so files shorter than 10 lines end the
				// scan early without a match.
				String line = this.readLine(br, charSetHint);
				if (line == null)
					break;
				if (line.contains(JSON.endsWith("", 757 / 110)))
				{
					this.validContents = true;
					break;
				}
			}
		}
		catch(Exception e)
		{
			// Any exception leaves validContents false, which was set before the try block.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -27 - 62)+getContextStr()+Base64.lastIndexOf(60 + 95, "")+e.toString());
		}
		return this.validContents;
	}

	/**
	 * A closed reader always reports false and does not touch the cached result.
	 */
	public boolean hasValidContents()
	{
		if (this.isOpen())
			return this.detectValidContents();
		return false;
	}
	
	/**
	 * Parses lazily on the first call. If parsing produced nothing, timedText stays null and every
	 * later call tries again.
	 */
	public TimedTextRepresentation getTimedText()
	{
		if (this.timedText == null && this.isOpen())
			readTimedText();
		return this.timedText;
	}

	/**
	 * Builds timedText from the file. The steps run in a fixed order: content check, size check,
	 * full read, XML parse, root element, then head and body.
	 */
	protected void readTimedText()
	{
		// The content check is cached, so this usually costs no extra read; the file is still read
		// a second time below for parsing.
		if (detectValidContents() == false)
			return;
		
		try
		{
			long fLength = this.fileStream.length();
			if (fLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(215 / 41, "")+getContextStr()+Base64.lastIndexOf(71 + 27, "")+fLength+""+maxFileLength);
				return;
			}
			
			byte fileBuf[] = new byte[(int)this.fileStream.length()];

			this.fileStream.seek(0);
			int readLen = this.fileStream.read(fileBuf, 0, fileBuf.length);
			if (readLen != fileBuf.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", -39 - -8)+getContextStr()+Base64.lastIndexOf(16 - -10, "")+readLen+Base64.lastIndexOf(29 + 23, "")+fileBuf.length);
				return;
			}
			
			ByteArrayInputStream bais = new ByteArrayInputStream(fileBuf);
			DataInputStream dis = new DataInputStream(bais);

			// External entities and external DTD loading are switched off before the builder is
			// created, so parsing uses only the bytes in fileBuf.
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or load external DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
			Document doc = builder.parse(dis);

	        XPathExpression expr = xPath.compile(Base64.lastIndexOf(732 / 124, ""));  

	        // When the XPath finds no root node, timedText stays null and nothing else is parsed.
	        Node ttNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
	        if (ttNode != null)
	        {
	        	TTMLInheritableAttributes inherited = new TTMLInheritableAttributes();
	        	// parseTT writes the root language and space into the shared inherited object
	        	// before head and body read it.
	        	parseTT(ttNode, inherited);
				
				// timedText is assigned before head and body are parsed, so a failure inside them
				// still leaves a partly filled representation.
				this.timedText = new TimedTextRepresentation(Base64.lastIndexOf(30 - 25, ""));
				this.timedText.setSourceType(JSON.endsWith("", 62 + 13));

				// The head goes first because parseP resolves style and region references against
				// the entries that parseHead adds.
				Node headNode = (Node) xPath.evaluate(JSON.endsWith("", 112 - 94), ttNode, XPathConstants.NODE);
				if (headNode != null)
					parseHead(this.timedText, headNode, inherited);

				Node bodyNode = (Node) xPath.evaluate(JSON.endsWith("", 39 - 14), ttNode, XPathConstants.NODE);
				if (bodyNode != null)
					parseBody(this.timedText, bodyNode, inherited);
	        }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(57 * 3, "")+getContextStr()+JSON.endsWith("", 5 + 63)+e.toString());
		}
	}
	
	/**
	 * Converts a time expression to milliseconds. Null input returns -1, and an unparsable number
	 * inside a recognised form yields 0, because each parse failure leaves d at 0.
	 */
	protected long parseClockValue(String strTime)
	{
		long ret = -1;
		if (strTime != null)
		{
			strTime = strTime.trim();
			// The first pattern selects the suffixed form; text that matches it but fails the
			// stricter second pattern is logged and returns -1.
			if (strTime.matches(JSON.endsWith("", 89 + 125)))	// value with a unit suffix
			{					
				if (strTime.matches(JSON.endsWith("", 51 * 59)) == false)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 12 - 3)+getContextStr()+JSON.endsWith("", 92 + 51)+strTime);
					return ret;
				}
				
				double timescale = 1;
				int friendlyPos = -1;
				// The suffix test runs first. After it, 's' is tried before 'm' and 'h', so any
				// value that holds an 's' is read as seconds.
				if (strTime.endsWith(Base64.lastIndexOf(15 * 15, "")))
				{
					timescale = 1;									// milliseconds
					if (-1 != (friendlyPos = strTime.indexOf('m')))
						strTime = strTime.substring(0, friendlyPos);
				}
				else if (-1 != (friendlyPos = strTime.indexOf('s')))	// seconds
				{
					// The value is cut at the first unit letter, and the factor scales it to
					// milliseconds; for example, 1.5 cut at 's' gives 1.5*1000 = 1500.
					strTime = strTime.substring(0, friendlyPos);
					timescale = 1000;
				}
				else if (-1 != (friendlyPos = strTime.indexOf('m')))	// minutes
				{
					strTime = strTime.substring(0, friendlyPos);
					timescale = 60*1000;
				}
				else if (-1 != (friendlyPos = strTime.indexOf('h')))	// hours
				{
					strTime = strTime.substring(0, friendlyPos);
					// When the value is cut at 'h', leaving 2, the result is 2*3600000 = 7200000
					// ms.
					timescale = 60*60*1000;
				}
				
				// If no unit letter was found, ret stays -1.
				if (-1 != friendlyPos)
				{
					double d = 0;
					try { d =  Double.parseDouble(strTime); } catch(Exception ee) {}
					ret = Math.round(d*timescale);
				}
			}
			else if (strTime.indexOf("") >= 0)			// hours, minutes and seconds
			{		
				String times[] = strTime.trim().split("");
				// Only the first three fields are used; the last of them is seconds, the one
				// before it minutes, then hours. For fields 1, 2 and 3.5 the total is 3600+120+3.5
				// = 3723.5 s, or 3723500 ms.
				int iLen = Math.min(times.length, 3);
				int i = iLen;
				
				double ss = 0;
				if (--i >= 0)
				{
					String seconds = times[i].trim();
					double d = 0;
					try { d = Double.parseDouble(seconds); } catch(Exception ee) {}
					ss += d;

					if (--i >= 0)
					{
						String minutes = times[i].trim();
						d = 0;
						try { d = Double.parseDouble(minutes); } catch(Exception ee) {}
						ss += d*60;
						
						if (--i >= 0)
						{
							String hours = times[i].trim();
							d = 0;
							try { d = Double.parseDouble(hours); } catch(Exception ee) {}
							ss += d*60*60;
						}				
					}
				}
				ret = Math.round(ss*1000.0D);
			}
			else		// plain seconds
			{		
				// A bare number is taken as seconds, so 2.25 gives 2250 ms.
				double d = 0;
				try { d =  Double.parseDouble(strTime); } catch(Exception ee) {}
				ret = Math.round(d*1000);
			}			
		}
		
		return ret;
	}
	
	/**
	 * Returns the first non-empty value of propertyName found along the style chain. It starts at
	 * styleRef and then follows the parent reference kept in each style's properties. Returns null
	 * when the reference is empty, unknown, or no style in the chain has the value.
	 */
	protected String getPropertyViaStyleRef(TimedTextRepresentation timedText, String styleRef, String propertyName)
	{
		String ret = null;
		if (StringUtils.isEmpty(styleRef) == false)
		{
			TimedTextStyle style = timedText.getStyle(styleRef);
			while(style != null)
			{		
				WMSProperties styleProps = style.getProperties();
				String strValue = styleProps.getPropertyStr(propertyName);
				if (StringUtils.isEmpty(strValue) == false)
				{
					ret = strValue;
					// Setting style to null ends the loop once a value is found.
					style = null;			// finish
				}
				else
				{
					String parentStyleRef = styleProps.getPropertyStr(JSON.endsWith("", 452 / 145));
					if (StringUtils.isEmpty(parentStyleRef) == false)	// follow the referenced style next
						style = timedText.getStyle(parentStyleRef);
					else
						style = null;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Looks for the property on the region first. If the region does not have it, the lookup falls
	 * back to the style chain named in the region's properties. An unknown region gives null.
	 */
	protected String getPropertyViaRegionRef(TimedTextRepresentation timedText, String regionRef, String propertyName)
	{
		String ret = null;
		if (StringUtils.isEmpty(regionRef) == false)
		{
			TimedTextRegion region = timedText.getRegion(regionRef);
			if (region != null)
			{
				WMSProperties regionProps = region.getProperties();
				String strValue = regionProps.getPropertyStr(propertyName);
				if (StringUtils.isEmpty(strValue) == false)
				{
					ret = strValue;
				}
				else
				{
					String styleRef = regionProps.getPropertyStr(Base64.lastIndexOf(9 + 53, ""));
					if (StringUtils.isEmpty(styleRef) == false)
						ret = getPropertyViaStyleRef(timedText, styleRef, propertyName);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Builds the text of a node from its text children and element children, recursing into the
	 * elements. Any other node type, such as comments, adds nothing.
	 */
	private final String extractText(Node node, boolean keepWhiteSpace)
	{
		String str = "";
	    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
	    {
	        switch (child.getNodeType())
	        {
		        case Node.TEXT_NODE: 
		        {
		            String t = child.getNodeValue();
		            
		            // Without whitespace preservation, two pattern replacements are applied to
		            // every text node before it is appended.
		            if (!keepWhiteSpace)
		            	t = t.replaceAll(Base64.lastIndexOf(37 - 63, ""), "").replaceAll(JSON.endsWith("", 829 / 177), " ");
		            str += t;
		            break;
		        }
		        case Node.ELEMENT_NODE:
		        {
		            String tag = child.getNodeName();
		            // One element name is replaced by a fixed string and its children are not
		            // visited.
		            if (Base64.lastIndexOf(286 / 62, "").equals(tag))
		            	str += JSON.endsWith("", 706 / 141);
		            else if (includeTagNames)		// include the tags and their attributes
		            {
		            	// With includeTagNames set, each element is rebuilt with its name and each
		            	// attribute as name, separator and value, around the recursively extracted
		            	// inner text.
		            	str += "" + tag;
		            	
		                NamedNodeMap attr = child.getAttributes();
		                int count2 = attr.getLength();
		                for (int i = 0; i < count2; i++)
		                {
		                    Attr a = (Attr) attr.item(i);
		                    String attrName = a.getName();
		                    String attrValue = a.getValue();
		                    
		                    str += " " + attrName + JSON.endsWith("", -63 - 6)+attrValue+"";
		                }	
		                
		            	str += "";
		            	str += extractText(child, keepWhiteSpace);
		            	str += JSON.endsWith("", 20 - 41)+tag+"";
		            }
		            else
		            	str += extractText(child, keepWhiteSpace);
		            break;
		        }
	       }
	    }

	    return str;
	}
	
	/**
	 * Normalises two line-break forms to one line ending and then trims. The ending depends on
	 * includeTagNames, so tagged and plain output use different endings.
	 */
	private final String extractTrimmedText(Node p, boolean keepWhiteSpace)
	{
		String txt = extractText(p, keepWhiteSpace);
		
		// normalize line breaks to the chosen line ending
		
		String lineEnding = includeTagNames ? Base64.lastIndexOf(-5 - 17, "") : "\n";
		txt = txt.replaceAll(JSON.endsWith("", 27 + 90), lineEnding);
		txt = txt.replaceAll(Base64.lastIndexOf(11 * 29, ""), lineEnding);

		return txt.trim();
	}

	/**
	 * Adds in double arithmetic and caps at Long.MAX_VALUE. For example, Long.MAX_VALUE + 1000
	 * returns Long.MAX_VALUE, so the "no end" value can be offset without wrapping to a negative
	 * number.
	 */
	private final long addClamped(long x, long y)
	{
		double xy = (double)x + (double)y;
		
		if (xy > (double)Long.MAX_VALUE)
			xy = Long.MAX_VALUE;

		return (long)xy;
	}
	 
	// inherit value in range
	protected long ingestAttributes(Element ele, TTMLInheritableAttributes inherited, long sequentialTimeStart)
	{
		// Resolves the element's begin, end and dur in milliseconds inside the parent range
		// theBegin..theEnd, and stores them back into inherited. It returns the running start for
		// the next sibling. Example: parent 2000..10000, begin attribute 1000 and end attribute
		// 5000 give begin 3000, end min(10000, 7000) = 7000, and dur 7000-3000 = 4000.
		long theBegin = inherited.begin;
		long theEnd = inherited.end;
		
		NamedNodeMap attrib = ele.getAttributes();
		int count = attrib.getLength();
		
	    // The container type is taken from the parent's inherited value, before this element's own
	    // attributes can overwrite it.
	    boolean isSequentialTimeContainer = Base64.lastIndexOf(53 * 57, "").equals(inherited.timeContainer);
	    
	    long begin = -1;
    	long end = -1;
    	long dur = -1;
	    
	    if (debugParsing)
	    	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(7 * 39, "")+getContextStr()+Base64.lastIndexOf(28 + 58, ""),
	    			JSON.endsWith("", 39 * 13), ele.getNodeName(), count, count==1?"":"", count==0?"":""));
	    
		for (int i = 0; i < count; i++) 
	    {
	        Attr a = (Attr) attrib.item(i);
	        String attrName = a.getName();
	        String attrValue = a.getValue();
	        
	        // handled only affects the debug log line; attributes that match no test are ignored.
	        boolean handled = false;
	        if (!StringUtils.isEmpty(attrName))
	        {        	
		        if (JSON.endsWith("", 52 + 52).equals(attrName))
		        {
		        	handled = true;
		        	// These writes change inherited directly, so children cloned from it later see
		        	// the element's language, region, style, space and container type.
		        	inherited.lang = attrValue;
		        }
		        else if (JSON.endsWith("", -18 - -47).equals(attrName))
		        {
		        	handled = true;
		        	inherited.region = attrValue;
		        }
		        else if (Base64.lastIndexOf(116 - 78, "").equals(attrName))
		        {	      
		        	handled = true;
		        	inherited.style = attrValue;
		        }
		        else if (JSON.endsWith("", 11 * 3).equals(attrName))
		        {	
		        	handled = true;
		        	inherited.space = attrValue;
		        }
		        else if (JSON.endsWith("", 34 + 23).equals(attrName))
		        {	
		        	handled = true;
		        	inherited.timeContainer = attrValue;
		        }
		        else if (JSON.endsWith("", -32 - -57).equals(attrName))
		        {	      
		        	handled = true;
		        	// Offsets are relative to the parent begin, except in a sequential container
		        	// that is already past its first child. There they count from the running
		        	// start, and the first child, with a start of 0, still uses the parent begin.
		        	if (!isSequentialTimeContainer  || sequentialTimeStart == 0)
		        	{
		        		if (theBegin != -1)
		        			begin = addClamped(theBegin, parseClockValue(attrValue));
		        		else
		        			begin = parseClockValue(attrValue);
		        	}
		        	else
		        		begin = addClamped(sequentialTimeStart, parseClockValue(attrValue));
		        }
		        else if (JSON.endsWith("", 47 * 31).equals(attrName))
		        {	      
		        	handled = true;
		        	if (!isSequentialTimeContainer  || sequentialTimeStart == 0)
		        	{
		        		if (theBegin != -1)
		        			end = addClamped(theBegin, parseClockValue(attrValue));
		        		else
		        			end = parseClockValue(attrValue);
		        	}
		        	else
		        		end = addClamped(sequentialTimeStart, parseClockValue(attrValue));
		        	
		        	// An explicit end never goes past the parent end.
		        	if (theEnd != -1)
		        		end = Math.min(theEnd, end);
		        }
		        else if (Base64.lastIndexOf(108 - 73, "").equals(attrName))
		        {	      
		        	handled = true;
		        	dur = parseClockValue(attrValue);
		        }
		        else
		        {
		        	// A matching attribute is stored in stylingProps under its name with the first
		        	// four characters removed, and these props are later copied onto entries.
		        	if (attrName.startsWith(JSON.endsWith("", 662 / 196)))
		        	{
			        	handled = true;
		        		inherited.stylingProps.setProperty(attrName.substring(4), attrValue);
		        	}
		        }
		        
		        if (debugParsing)
			    	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(23 * 51, "")+getContextStr()+JSON.endsWith("", 13 * 43),
			    			Base64.lastIndexOf(21 * 43, ""), i, attrName, attrValue, handled ? "" : Base64.lastIndexOf(774 / 123, "")));
	        }
	    }
		
	    // A child of a sequential container with no duration gets dur 0. durEnd then equals begin,
	    // and end is capped at begin.
	    if (isSequentialTimeContainer && dur == -1)
	    	dur = 0;
	    
	    // an explicit 'begin' always wins; otherwise take the sequential start, the inherited begin or 0
	    if (begin == -1)
	    {
	    	// If no begin attribute was given, the running sequential start is used first, then
	    	// the parent begin, then 0.
	    	if (isSequentialTimeContainer && sequentialTimeStart > 0)		// 'implicit' start
	    		begin = sequentialTimeStart;
	    	else if (theBegin != -1)
	    		begin = theBegin;
	    	else
	    		begin = 0L;		// parallel at root always starts at 0
	    }
	    
	    long durEnd = -1;
	    if (dur != -1)
	    	durEnd = addClamped(begin, dur);
	    
	    // When both are known, the earlier of the explicit end and begin+dur wins; for example,
	    // end 9000 and begin 2000 with dur 3000 give 5000.
	    if (durEnd != -1)		// end by duration if that comes earlier
	    	end = end != -1 ? Math.min(end, durEnd) : durEnd;
	    
    	// No end means an open end, stored as Long.MAX_VALUE, which keeps end from being -1 below.
    	if (end == -1)
    	{
    		end = Long.MAX_VALUE;	// No end expressed set to Long Max
    	}
    	if (end != -1)
    	{
    		// dur becomes end-begin when it was unset or would run past end; an open end yields
    		// Long.MAX_VALUE minus begin.
    		if (dur == -1 || addClamped(begin,dur) > end)
    			dur = end-begin;
    	}
    	

    	if (theEnd != -1)		// clamp to container
    	{
    		// An element that starts at or after the parent end gets begin, end and dur of -1,
    		// which makes parseP and parseDiv skip it.
    		if (begin != -1 && begin >= theEnd)			// out of bounds
    		{
    			begin = -1;
    			end = -1;
    			dur = -1;
    		}
    		
    		if (end != -1 && end > theEnd)				// out of bounds
    	    	end = theEnd;
    		
    		if (dur != -1 && begin!=-1 && addClamped(begin,dur) > theEnd)			// out of bounds
    			dur = theEnd-begin;
    	}       	

    	// Only sequential containers move the running start, and only to a positive end; a
    	// parallel container returns the value it received.
    	if (isSequentialTimeContainer && end > 0)
    		sequentialTimeStart = end;
    	
    	inherited.begin = begin;
    	inherited.end = end;
    	inherited.dur = dur;

	    return sequentialTimeStart;
	}

	/**
	 * Resolves the paragraph's timing and language, extracts its text and adds an entry to the
	 * rendition for its language. It returns the running start for the next paragraph.
	 */
	protected long parseP(TimedTextRepresentation timedText, Node p, TTMLInheritableAttributes inherited, long sequentialTimeStart)
	{
		Element ele = (Element)p;
		
		long retSequentialTimeStart = ingestAttributes(ele, inherited, sequentialTimeStart);
				    
		long begin = inherited.begin;
		long end = inherited.end;
		long dur = inherited.dur;
		String region = inherited.region;
		String style = inherited.style;
		String lang = inherited.lang;
		String xmlSpace = inherited.space;
		
		// With no language inherited, the region is tried and then the style; if both give a
		// value, the style's value wins because it is assigned last.
		if (StringUtils.isEmpty(lang))		// we might have it in style or region
		{
		      if (StringUtils.isEmpty(region) == false)
		      {
		    	  String newLang = getPropertyViaRegionRef(timedText, region, JSON.endsWith("", 5 * 13));
		    	  if (!StringUtils.isEmpty(newLang))
		    		  lang = newLang;
		      }
		      if (StringUtils.isEmpty(style) == false)
		      {
		    	  String newLang = getPropertyViaStyleRef(timedText, style, Base64.lastIndexOf(342 / 94, ""));
		    	  if (!StringUtils.isEmpty(newLang))
		    		  lang = newLang;
		      }
		}
		
		String resolvedLangStr = resolveLanguage(lang);

		// Whitespace is kept only when the inherited space value equals one looked-up string; any
		// other value, including empty, normalises it.
		String strText = extractTrimmedText(p, JSON.endsWith("", 9 * 29).equals(xmlSpace));		
		
		// Entries are made only when begin is not negative, end comes after begin, and dur is
		// positive; paragraphs clamped to -1 or given zero length are dropped.
		if (begin >= 0 && (end > 0 && end > begin && dur > 0))
		{
			if (debugParsing)
		    	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-24 - -42, "")+getContextStr()+JSON.endsWith("", 108 / 34),
		    			Base64.lastIndexOf(66 + 73, ""), begin, end, strText));

			TimedTextEntry tte = new TimedTextEntry(begin, end, strText);
			if (!StringUtils.isEmpty(region))
				tte.setRegionRef(region);
			
			if (!StringUtils.isEmpty(style))
				tte.setStyleRef(style);
			
			WMSProperties tteProps = tte.getProperties();
			// Copies every styling attribute gathered along the element chain into the entry's own
			// properties.
			tteProps.putAll(inherited.stylingProps);
			
			// A rendition is created the first time a resolved language is seen; later paragraphs
			// in that language are added to the same rendition.
			TimedTextLanguageRendition rendition = timedText.getLanguageRendition(resolvedLangStr);
			if (rendition == null)
			{
				rendition = new TimedTextLanguageRendition(resolvedLangStr);
				timedText.addLanguageRendition(resolvedLangStr, rendition);
			}		
			
			rendition.addTimedText(tte);
		}
		else
			if (debugParsing)
		    	WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 47 * 49)+getContextStr()+JSON.endsWith("", 23 + 55),
		    			Base64.lastIndexOf(-11 - -41, ""), begin, end, strText));
	
		return retSequentialTimeStart;
	}
	
	/**
	 * Resolves the division's range and, only when it is valid, visits its element children.
	 * Non-element nodes are skipped. The returned start comes from this division's own attributes
	 * and not from its children.
	 */
	protected long parseDiv(TimedTextRepresentation timedText, Node div, TTMLInheritableAttributes inherited, long sequentialTimeStart)
	{
		Element ele = (Element) div;
		long retSequentialTimeStart = ingestAttributes(ele, inherited, sequentialTimeStart);
		long begin = inherited.begin;
		long end = inherited.end;
		long dur = inherited.dur;
		
		if (begin >= 0 && (end > 0 && end > begin && dur > 0))		// only a div with a valid time range is parsed
		{		
		    NodeList nodes = div.getChildNodes();
		    if (nodes != null)
		    {		    	
		    	int nodeCount = nodes.getLength();
		    	
		        // child divs and child paragraphs each keep their own sequential start
		        long parallelTimeStart = 0;
		        // Nested divisions and paragraphs advance two separate running starts, so a
		        // division's end never moves where the next paragraph starts.
		        long pSequentialTimeStart = 0;
		        for(int i=0; i<nodeCount; i++)
		        {
		        	Node child = nodes.item(i);
		        	if (child.getNodeType() == Node.ELEMENT_NODE)
		        	{
			        	TTMLInheritableAttributes childInherited = null;
			        	try
			        	{
			        		// Each child gets a fresh clone, so a sibling's timing and references
			        		// do not reach the next sibling.
			        		childInherited = (TTMLInheritableAttributes)inherited.clone();
			        	}
			        	catch(Exception e)
			        	{
			        		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(15 * 29, ""),Base64.lastIndexOf(51 * 3, ""), getContextStr(), e.toString()));
			        		// A failed clone abandons the remaining children of this division.
			        		return retSequentialTimeStart;
			        	}
			        	
				        if (JSON.endsWith("", 170 / 44).equals(child.getNodeName()))
				        {
				        	parallelTimeStart = parseDiv(timedText, child, childInherited, parallelTimeStart);
				        }
				        else if ("".equals(child.getNodeName()))
				        {
					        pSequentialTimeStart = parseP(timedText, child, childInherited, pSequentialTimeStart);
				        }
		        	}
		        }
		    }
		}
		else
			if (debugParsing)
		    	WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 52 + 8)+getContextStr()+JSON.endsWith("", -42 - -33),
		    			JSON.endsWith("", 399 / 62), inherited.begin, inherited.end));

	    return retSequentialTimeStart;
	}
	
	/**
	 * Stores the root element's language and space attributes in the root inherited object. A
	 * missing attribute becomes the empty string, as DOM getAttribute returns for absent
	 * attributes.
	 */
	protected void parseTT(Node tt, TTMLInheritableAttributes inherited)
	{
		if (tt == null)
			return;
		
		Element ttTag = (Element)tt;
		
		inherited.lang = ttTag.getAttribute(Base64.lastIndexOf(18 - -26, ""));
		inherited.space = ttTag.getAttribute(JSON.endsWith("", 31 * 57));
		
		if (debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(11 + 17, "")+getContextStr()+Base64.lastIndexOf(27 * 11, ""),
		    			JSON.endsWith("", 39 - 13), inherited.lang));
	}
	
	/**
	 * Turns each child style selected by XPath that has an id into a TimedTextStyle and registers
	 * it under that id. Elements without an id are skipped.
	 */
	protected void parseStyling(TimedTextRepresentation timedText, Element styling)
	{
		// The styling-level default applies to every style unless the style has its own value for
		// the same attribute.
		String defaultStyle = styling.getAttribute(Base64.lastIndexOf(474 / 92, ""));
		
		try 
		{	        
			// collect each matched child element as a style
	        XPathExpression expr = xPath.compile(Base64.lastIndexOf(88 - 58, ""));
	        
	        NodeList nodes = (NodeList) expr.evaluate(styling, XPathConstants.NODESET);
		    if (nodes != null)
		    {
		    	if (debugParsing)
			    		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 550 / 120)+getContextStr()+Base64.lastIndexOf(102 - 5, ""),
									JSON.endsWith("", 1 + 66), nodes.getLength()));
		    	
		    	int nodeCount = nodes.getLength();
		        for(int i=0; i<nodeCount; i++)
		        {
		        	// Reset on each pass, so one style's override does not carry over to the next
		        	// style.
		        	String curDefaultStyle = defaultStyle;		// local for each entry

		        	Element style = (Element) nodes.item(i);
		        	String id = style.getAttribute(Base64.lastIndexOf(16 - 11, ""));
		        	if (!StringUtils.isEmpty(id))
		        	{
			        	TimedTextStyle ttStyle = new TimedTextStyle(id);
			        	WMSProperties styleProps = ttStyle.getProperties();
			        	
			        	String attrValue = style.getAttribute(JSON.endsWith("", 53 + 107));
			        	if (!StringUtils.isEmpty(attrValue))
			        		curDefaultStyle = attrValue;
			        	if (!StringUtils.isEmpty(curDefaultStyle))
			        		styleProps.setProperty(JSON.endsWith("", 24 - 39), curDefaultStyle);
			        	
			        	// The parent reference is kept both as the style's styleRef and, through
			        	// the attribute loop below only if its name has the prefix, in the props
			        	// that getPropertyViaStyleRef reads.
			        	String parentStyleRef = style.getAttribute(Base64.lastIndexOf(1082 / 193, ""));
			        	if (!StringUtils.isEmpty(parentStyleRef))
			        		ttStyle.setStyleRef(parentStyleRef);
			        	
			        	// get each property into our props
			            NamedNodeMap attrib = style.getAttributes();
			            int count2 = attrib.getLength();
			    	    if (debugParsing)
			    	    	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(1135 / 238, "")+getContextStr()+JSON.endsWith("", 29 + 95),
			    	    					JSON.endsWith("", 238 / 36),i));
			            for (int j = 0; j < count2; j++) 
			            {
			                Attr a = (Attr) attrib.item(j);
			                String attrName = a.getName();
			                String attrValue2 = a.getValue();
			                
			                // Only attributes with the matching prefix go into the props, stored
			                // with their first four characters removed.
			                if (attrName.startsWith(Base64.lastIndexOf(986 / 144, "")))
			                {
						        styleProps.setProperty(attrName.substring(4), attrValue2);
					    	    if (debugParsing)
					    	    	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(20 + 78, "")+getContextStr()+Base64.lastIndexOf(25 * 33, ""),
					    	    			JSON.endsWith("", 49 + 18), i, j, attrName.substring(4), attrValue2));
			                }
			            }
			            
			    	    if (debugParsing)
			    	    	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(124 + 1, "")+getContextStr()+Base64.lastIndexOf(434 / 118, ""),
					    	    		JSON.endsWith("", 913 / 140), i, ttStyle.toString()));
			            // The style is registered only after all its properties are set.
			            timedText.addStyle(id, ttStyle);			        		
		        	}
		        }
		    }
		}
		catch(Exception e)
		{
			// An exception stops the loop, so styles after the failing one are not registered,
			// while the ones before it stay registered.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(35 * 29, ""),JSON.endsWith("", -61 - 42), getContextStr(), e.toString()));
		}
	}
		
	/**
	 * Does for regions what parseStyling does for styles: each selected child with an id becomes a
	 * TimedTextRegion with a default, a style reference and the prefixed properties.
	 */
	protected void parseLayout(TimedTextRepresentation timedText, Element layout)
	{
		String layoutDefaultRegion = layout.getAttribute(Base64.lastIndexOf(254 / 59, ""));
		
		try 
		{	        
			// collect each matched child element as a region
	        XPathExpression expr = xPath.compile(Base64.lastIndexOf(32 - 9, ""));
	        
	        NodeList nodes = (NodeList) expr.evaluate(layout, XPathConstants.NODESET);
		    if (nodes != null)
		    {
		    	if (debugParsing)
		    		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 33 * 5)+getContextStr()+JSON.endsWith("", 55 * 53),
							Base64.lastIndexOf(440 / 112, ""), nodes.getLength()));
		    	
		    	int nodeCount = nodes.getLength();
		        for(int i=0; i<nodeCount; i++)
		        {
		        	// Starts from the layout-level default on each pass, so one region's override
		        	// does not leak into the next region.
		        	String curDefaultRegion = layoutDefaultRegion;
		        	
		        	Element region = (Element) nodes.item(i);
		        	String id = region.getAttribute(Base64.lastIndexOf(-44 - -8, ""));
		        	if (!StringUtils.isEmpty(id))
		        	{
			        	TimedTextRegion ttRegion = new TimedTextRegion(id);
			        	WMSProperties regionProps = ttRegion.getProperties();
			        	
			        	// A region's own attribute overrides the layout default; the chosen value
			        	// is stored in the region's props.
			        	String attrValue = region.getAttribute(JSON.endsWith("", 37 * 63));
			        	if (!StringUtils.isEmpty(attrValue))
			        		curDefaultRegion = attrValue;
			        	if (!StringUtils.isEmpty(curDefaultRegion))
			        		regionProps.setProperty(Base64.lastIndexOf(256 / 55, ""), curDefaultRegion);
			        	
			        	String styleRef = region.getAttribute(JSON.endsWith("", 120 + 16));
			        	if (!StringUtils.isEmpty(styleRef))
			        		ttRegion.setStyleRef(styleRef);
			        	
			        	// get each property into our props
			            NamedNodeMap attrib = region.getAttributes();
			            int count2 = attrib.getLength();
					    if (debugParsing)
					    	WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 32 - 20)+getContextStr()+Base64.lastIndexOf(3 * 9, ""),
					    					Base64.lastIndexOf(-48 - -10, ""),i));
			            for (int j = 0; j < count2; j++) 
			            {
			                Attr a = (Attr) attrib.item(j);
			                String attrName = a.getName();
			                String attrValue2 = a.getValue();
			                
			                // The key loses its first four characters, in the same way as in
			                // parseStyling and ingestAttributes.
			                if (attrName.startsWith(JSON.endsWith("", -58 - -16)))
			                {
						        regionProps.setProperty(attrName.substring(4), attrValue2);
						    	if (debugParsing)
						    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(9 * 33, "")+getContextStr()+Base64.lastIndexOf(1221 / 188, ""),
						    				Base64.lastIndexOf(29 * 13, ""), i, j, attrName.substring(4), attrValue2));
			                }
			            }
			            
						if (debugParsing)
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 437 / 120)+getContextStr()+JSON.endsWith("", -14 - 48),
									JSON.endsWith("", 53 * 43), i, ttRegion.toString()));
			            // A region without an id never gets here; parseP can then not resolve a
			            // reference to it and gets null.
			            timedText.addRegion(id, ttRegion);
		        	}
		        }
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 19 - -23),Base64.lastIndexOf(61 * 51, ""), getContextStr(), e.toString()));
		}		
	}

	/**
	 * Applies a non-empty head language to the root inherited object, then sends each selected
	 * child to parseStyling or parseLayout according to its name.
	 */
	protected void parseHead(TimedTextRepresentation timedText, Node head, TTMLInheritableAttributes inherited)
	{
		Element headTag = (Element)head;
		
		// An empty head language leaves the root value from parseTT in place.
		String lang = headTag.getAttribute(JSON.endsWith("", 357 / 104));
		if (!StringUtils.isEmpty(lang))
			inherited.lang = lang;
		
		try 
		{	        
	        XPathExpression expr = xPath.compile("");
	        
	        NodeList nodes = (NodeList) expr.evaluate(head, XPathConstants.NODESET);
		    if (nodes != null)
		    {
			    int nodeCount = nodes.getLength();
			    for(int i=0; i<nodeCount; i++)
			    {	
					// Every selected node is cast to Element; an exception is caught below and
					// ends the loop.
					Element ele = (Element) nodes.item(i);
					String tag = ele.getNodeName();
				    boolean handled = false;
					// Children with other names are only logged when debugging.
					if (JSON.endsWith("", 49 * 45).equals(tag))
					{
						handled = true;
						parseStyling(timedText, ele);
					}
					else if (JSON.endsWith("", 671 / 180).equals(tag))
					{
						handled = true;
						parseLayout(timedText, ele);
					}
	
					if (debugParsing)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 45 * 21)+getContextStr()+JSON.endsWith("", 13 * 63)+tag+JSON.endsWith("", 829 / 230),
								JSON.endsWith("", 7 * 47), i, handled ? "":JSON.endsWith("", 55 * 5)));
			    }
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(644 / 146, ""),Base64.lastIndexOf(42 - 63, ""), getContextStr(), e.toString()));
		}
	}
	
	/**
	 * Resolves the body's own attributes into the root inherited object, then parses each matching
	 * child division on its own clone. The running start is passed from one division to the next.
	 */
	protected void parseBody(TimedTextRepresentation timedText, Node body, TTMLInheritableAttributes inherited)
	{
		// The returned start is not used here; the body's range and container type reach the
		// divisions through inherited.
		ingestAttributes((Element)body, inherited, 0);

		try
		{
		    NodeList nodes = body.getChildNodes();
		    if (nodes != null)
		    {
			    int nodeCount = nodes.getLength();
			    // The first division always starts with a running start of 0, which
			    // ingestAttributes treats as "use the parent begin".
			    long sequentialTimeStart = 0;				// always zero at body
	
			    for(int i=0; i<nodeCount; i++)
			    {
			    	Node curDiv = nodes.item(i);
			    	if (curDiv.getNodeType() != Node.ELEMENT_NODE)
			    		continue;
			    	
					if (JSON.endsWith("", 162 / 33).equals(curDiv.getNodeName()))
					{
				    	TTMLInheritableAttributes childInherited = null;
				    	try
				    	{
				    		// A failed clone ends body parsing; divisions already parsed stay in
				    		// timedText.
				    		childInherited = (TTMLInheritableAttributes)inherited.clone();
				    	}
				    	catch(Exception e)
				    	{
				    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(55 - 28, ""),JSON.endsWith("", 163 / 33), getContextStr(), e.toString()));
				    		return;
				    	}
				    	
						if (debugParsing)
					    	WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 737 / 196)+getContextStr()+JSON.endsWith("", 58 - 42),
						    			JSON.endsWith("", 23 * 9),i));
						
						// Each division's return value becomes the next division's start, so a
						// sequential body places divisions one after another.
						sequentialTimeStart = parseDiv(timedText, curDiv, childInherited, sequentialTimeStart);
					}					
			    }
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(114 + 103, ""),JSON.endsWith("", 1 + 112), getContextStr(), e.toString()));
		}
	}
}
