/*
 * Loads media reader definitions from an XML file into a MediaReaderList. It also supplies the
 * parser factory used by this loader and by MediaCasterUtils. Entries lacking Name or Class are
 * skipped, and any failure is logged, not rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MediaReaderUtils
{
	// reads each MediaReader element (Name, Class, Description, FileExtension, Properties/Property) into the list
	public static void loadConfigFile(MediaReaderList mediaReaderList, String filePath)
	{
		try
		{
			Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(filePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList nodes = (NodeList)xpath.evaluate("//MediaReader", doc.getDocumentElement(), XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element elem = (Element)nodes.item(i);
				String name = XMLUtils.getNodeValueByTagName(elem, "Name");
				String className = XMLUtils.getNodeValueByTagName(elem, "Class");
				// Both Name and Class are needed; Description and FileExtension are optional.
				if (name == null || className == null)
					continue;
				MediaReaderItem item = new MediaReaderItem(name, className);
				String description = XMLUtils.getNodeValueByTagName(elem, "Description");
				if (description != null)
					item.setDescription(description);
				String fileExtension = XMLUtils.getNodeValueByTagName(elem, "FileExtension");
				if (fileExtension != null)
					item.setFileExtension(fileExtension);
				XMLUtils.loadConfigProperies((NodeList)xpath.evaluate("Properties/Property", elem, XPathConstants.NODESET), item.getProperties());
				// Keyed by name, so a repeated name overwrites the earlier definition.
				mediaReaderList.getMediaReaderDefs().put(name, item);
				WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(item.toString());
			}
		}
		catch (Exception e)
		{
			// An exception stops the loop; definitions stored before it remain.
			WMSLoggerFactory.getLogger(MediaReaderUtils.class).error("MediaReaderUtils.loadConfigFile: " + filePath + ": " + e.toString());
		}
	}

	// a parser that resolves no external entities
	static DocumentBuilderFactory newDocumentBuilderFactory() throws Exception
	{
		// A new factory on each call. setFeature throws if the parser lacks a feature, and the
		// callers catch and log that.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// These two features keep the parser from loading external general and parameter entities.
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Entity references are kept as nodes rather than replaced by their text.
		dbFactory.setExpandEntityReferences(false);
		return dbFactory;
	}
}
