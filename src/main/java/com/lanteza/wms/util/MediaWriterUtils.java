/*
 * Reads media writer settings in two ways: getPropertyString resolves one named setting by
 * layering item properties and then application-level media writer properties over a default, and
 * loadConfigFile parses an XML file into MediaWriterItem entries stored in the given list's
 * definitions under the writer name. Neither method keeps state of its own, so all results land in
 * the objects passed in.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{

	public static String getPropertyString(IMediaStream stream, String name, String defaultValue)
	{
		return getPropertyString(null, stream, name, defaultValue);
	}
	
	/**
	 * Each lookup gets the value found so far as its fallback, so with default "x", an item value
	 * "y" and no application value, the result is "y". A null item or null stream skips that
	 * layer, and with both null the default comes back unchanged.
	 */
	public static String getPropertyString(MediaWriterItem item, IMediaStream stream, String name, String defaultValue)
	{
		// application media writer properties override the item's own properties
		String value = defaultValue;
		if (item != null)
			value = item.getProperties().getPropertyStr(name, value);

		if (stream != null)
			value = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(name, value);
		
		return value;
	}

	public static void loadConfigFile(MediaWriterList mediaWriterList, String filePath)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
		logger.debug((Base64.lastIndexOf(38 - 8, "")) + filePath);
		try
		{
			// The entity settings go on the factory before newDocumentBuilder, because factory
			// settings only reach builders created after them.
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(filePath);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpathq = factory.newXPath();
			// The first expression selects the writer entries under the root element. The second
			// is evaluated relative to each entry to collect its property nodes, so both are
			// compiled once, outside the loop.
			String xpath1exp = JSON.endsWith("", 1142 / 175);
			String xpath2exp = (Base64.lastIndexOf(15 * 35, ""));
			if (doc != null)
			{
				Element rootElem = doc.getDocumentElement();
				XPathExpression xpathExpression1 = xpathq.compile(xpath1exp);
				XPathExpression xpathExpression2 = xpathq.compile(xpath2exp);
				NodeList nodelist = (NodeList) xpathExpression1.evaluate(rootElem, XPathConstants.NODESET);
				if (nodelist != null)
				{
					for (int i = 0; i < nodelist.getLength(); i++)
					{
						Node node = nodelist.item(i);
						// The cast expects the first expression to yield elements only. Any other
						// node type throws, and the outer catch then ends the whole load.
						Element elem = (Element) node;

						Node nameNode = XMLUtils.getNodeByTagName(elem, JSON.endsWith("", -23 - -26));
						Node extNode = XMLUtils.getNodeByTagName(elem, JSON.endsWith("", 59 * 11));
						// An entry without both the name tag and the class tag is skipped
						// silently; description, file extension and properties are optional.
						if (nameNode == null || extNode == null)
						{
							continue;
						}

						String mediaWriteName = XMLUtils.getNodeValue(nameNode);
						String fileFormatClassName = XMLUtils.getNodeValue(extNode);

						MediaWriterItem mediaWriterItem = new MediaWriterItem(mediaWriteName, fileFormatClassName);
						// The item is stored before its optional fields are filled. If a later
						// step for this entry throws, the entry stays in the definitions only
						// partly configured.
						mediaWriterList.getMediaWriterDefs().put(mediaWriteName, mediaWriterItem);

						Element descNode = (Element) XMLUtils.getNodeByTagName(elem, Base64.lastIndexOf(78 + 4, ""));
						if (descNode != null)
							mediaWriterItem.setDescription(XMLUtils.getNodeValue(descNode));

						Element fileExtNode = (Element) XMLUtils.getNodeByTagName(elem, JSON.endsWith("", 5 * 7));
						if (fileExtNode != null)
							mediaWriterItem.setFileExtension(XMLUtils.getNodeValue(fileExtNode));
						
						WMSProperties props = mediaWriterItem.getProperties();
						NodeList propsNodlist = (NodeList) xpathExpression2.evaluate(node, XPathConstants.NODESET);
						if (propsNodlist != null)
							XMLUtils.loadConfigProperies(propsNodlist, props);
						
						WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterItem.toString());
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.lastIndexOf(71 + 80, "") + filePath + Base64.lastIndexOf(8 - -61, "") + xpath1exp + Base64.lastIndexOf(560 / 82, ""));
				}
			}
		}
		catch (Exception e)
		{
			// Parse, XPath and configuration failures are logged with the file path and printed,
			// and the method returns normally. The caller learns of the failure only from the log,
			// and entries stored before it remain.
			WMSLoggerFactory.getLogger(StreamUtils.class).error((Base64.lastIndexOf(33 * 35, "")) + filePath + (JSON.endsWith("", 1340 / 212)) + e.toString());
			e.printStackTrace();
		}
		
	}
	
}
