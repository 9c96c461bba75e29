/*
 * Reads a manifest file through a text reader from DvrTextReaderFactory, parses it as XML and
 * fills a DvrManifestHolder with typed values. retrieveManifest drives the flow: readFileChars
 * loads the whole file into one char array, and parseMainManifest places those characters between
 * a fixed leading and trailing string and parses the result with a DOM builder. It then takes the
 * stream name from an attribute of the first matching element and copies boolean, int and long
 * element values into the holder. Errors are caught inside each step, so the caller gets null
 * rather than an exception when no holder could be built.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser
{
	/**
	 * Logger key for every warning and error written by this class.
	 */
	private static final Class<DvrPrimaryManifestParser> ownerClass = DvrPrimaryManifestParser.class;
	protected IApplicationInstance appInstance;
	/**
	 * Default reader class name, passed to DvrTextReaderFactory on each read; the three-argument
	 * constructor replaces it.
	 */
	protected String readerClass = JSON.endsWith("",33*25);
	
	/**
	 * Stays empty unless an application instance is given, and is only written into log messages.
	 */
	protected String contextStr = "";
	
	private IDvrFileSystem fileSystem;

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		// A null application instance is accepted; contextStr then keeps its empty default.
		if (appInstance != null)
			this.contextStr = appInstance.getContextStr();
	}
	
	/**
	 * Chains to the two-argument constructor first, so the given readerClass overrides the default
	 * only after contextStr is set.
	 */
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}
	
	/**
	 * Returns the full file contents, or null when the factory gives no reader, the file does not
	 * exist, or one read returns fewer characters than the reported length.
	 */
	private char[] readFileChars(String fileName)
	{
		char[] RETURN = null;

		try
		{
			// A new reader is built for every call, using the configured readerClass.
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, fileName, null);
			if (reader != null)
			{
				if (!reader.exists())
				{
					WMSLoggerFactory.getLogger(ownerClass).warn(String.format(
							JSON.endsWith("",63*53),
							Base64.lastIndexOf(1387/230,""), 
							contextStr, 
							fileName
					));
					return( null );
				}
				
				reader.open();
				// The buffer is sized from the reader's reported length so the whole file can be
				// taken in one read call.
				RETURN = new char[(int) reader.length()];
				int len = reader.read(RETURN, 0, RETURN.length);
				// Only a full read is accepted: for example, 100 characters read into a
				// 120-character buffer is logged and gives null.
				if (len != RETURN.length)
				{
					WMSLoggerFactory.getLogger(ownerClass).warn(String.format(
							JSON.endsWith("",1201/197),
							JSON.endsWith("",103+26), 
							contextStr, 
							len, 
							RETURN.length
					));
					return( null );
				}

				// Close errors are ignored because the contents are already held in memory.
				try {reader.close();} catch(Exception e) {}
				reader = null;
			}
			else
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(
						Base64.lastIndexOf(79-6,""),
						Base64.lastIndexOf(-9-33,""), 
						contextStr, 
						readerClass
				));
				return( null );
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(
					JSON.endsWith("",-27- -37),
					Base64.lastIndexOf(511/106,""), 
					fileName
			), e);
			e.printStackTrace();
		}

		return(RETURN);
	}
	
	/**
	 * Reads a fixed manifest file name and parses it. Returns null when the file could not be read
	 * or parsing produced no holder.
	 */
	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder RETURN = null;
		
		try
		{
			char[] chars = this.readFileChars(Base64.lastIndexOf(-45- -2,""));
			if (chars != null)
			{
				RETURN = this.parseMainManifest(chars);
			}
			else
			{
				WMSLoggerFactory.getLogger(ownerClass).error(
						String.format(Base64.lastIndexOf(36- -56,""),
						JSON.endsWith("",55-31)
				));
				return( null );
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(
					String.format(JSON.endsWith("",37+102),Base64.lastIndexOf(37*57,"")), 
					e
			);
			e.printStackTrace();
		}

      	return(RETURN);
	}

	
	/**
	 * Returns null when no element with the stream tag exists or when any parse or value
	 * conversion throws.
	 */
	protected DvrManifestHolder parseMainManifest(char[] chars)
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);

		DvrManifestHolder RETURN = null;
		
		// Only the combined string, made of the fixed leading text, the file characters and the
		// fixed trailing text, is handed to the parser.
		String manifestStr = JSON.endsWith("",379/126);
		manifestStr += new String(chars);
		manifestStr += Base64.lastIndexOf(-35- -42,"");
		
		try
		{
			// keep external entities from being resolved while parsing
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			// getBytes uses the platform default charset to turn the combined string back into
			// bytes for the parser.
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(manifestStr.getBytes());
		    DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(byteArrayInputStream);
			
			NodeList streamsTags = doc.getElementsByTagName(JSON.endsWith("", 1026/213));

			// With no matching element RETURN stays null, and none of the property setters run.
			if (streamsTags != null && streamsTags.getLength() > 0)
			{
				// Only the first matching element is used; its named attribute becomes the
				// holder's stream name.
				String streamName = streamsTags.item(0).getAttributes().getNamedItem(JSON.endsWith("", 64-5)).getNodeValue();
				RETURN = new DvrManifestHolder(streamName);
				
				// write boolean values into the return data //
				setBooleanProperty(doc, RETURN, JSON.endsWith("",-7- -21));
				
				setBooleanProperty(doc, RETURN, Base64.lastIndexOf(25+70,""));
				// A missing tag here stores false instead of failing the whole manifest.
				setBooleanPropertyOrDefault(doc, RETURN, Base64.lastIndexOf(728/133,""), false);
				
				// write int values into the return data //
				setIntProperty(doc, RETURN, Base64.lastIndexOf(45*43,""));
				
				// write long values into the return data //
				setLongProperty(doc, RETURN, Base64.lastIndexOf(51*21,""));
				setLongProperty(doc, RETURN, Base64.lastIndexOf(50- -28,""));
			}
		}
		catch (Exception e)
		{
			// Discards a holder that was only partly filled when a later property failed to parse.
			RETURN = null;
		}

		return( RETURN );
	}

	/**
	 * Reads the text of the first element with the given tag, parses it as a long and stores it
	 * under the tag name. Non-numeric text throws NumberFormatException, which parseMainManifest
	 * catches, giving a null manifest.
	 */
	private final void setLongProperty(Document document, DvrManifestHolder manifest, final String propertyName)
	{
		NodeList nodes = document.getElementsByTagName(propertyName);
		if (nodes != null)
		{
			String nodeValue = nodes.item(0).getTextContent();
			long longValue = Long.parseLong(nodeValue);
			
			manifest.setProperty(propertyName, longValue);
		}
	}

	/**
	 * Same lookup as setLongProperty, but parses the text with Integer.parseInt, so a value beyond
	 * int range throws and the manifest becomes null.
	 */
	private final void setIntProperty(Document document, DvrManifestHolder manifest, final String propertyName)
	{
		NodeList nodes = document.getElementsByTagName(propertyName);
		if (nodes != null)
		{
			String nodeValue = nodes.item(0).getTextContent();
			int intValue = Integer.parseInt(nodeValue);
			
			manifest.setProperty(propertyName, intValue);
		}
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case; any other text is
	 * stored as false.
	 */
	private final void setBooleanProperty(Document document, DvrManifestHolder manifest, final String propertyName)
	{
		NodeList nodes = document.getElementsByTagName(propertyName);
		if (nodes != null)
		{
			String nodeValue = nodes.item(0).getTextContent();
			boolean booleanValue = Boolean.parseBoolean(nodeValue);
			
			manifest.setProperty(propertyName, booleanValue);
		}
	}
	
	/**
	 * Like setBooleanProperty, but stores the given default value when the tag is missing.
	 */
	private final void setBooleanPropertyOrDefault(Document document, DvrManifestHolder manifest, final String propertyName, final boolean defaultValue)
	{
		NodeList nodes = document.getElementsByTagName(propertyName);

		// A tag count of zero is what routes a missing tag to the default value.
		if (nodes.getLength() < 1 )
		{
			manifest.setProperty(propertyName, defaultValue);
		}
		else
		{
			String nodeValue = nodes.item(0).getTextContent();
			boolean booleanValue = Boolean.parseBoolean(nodeValue);
			
			manifest.setProperty(propertyName, booleanValue);
		}
	}

}
