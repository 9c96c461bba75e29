/*
 * Loads live stream transcoder definitions from an XML file into a virtual host's transcoder list.
 * loadConfigFile parses the file and passes the root with a fixed XPath to
 * loadLiveStreamTranscoderList, which first reads a concurrency limit from that element and then
 * builds one item per matched element with loadLiveStreamTranscoderItem. Each item needs a name
 * and a class and may carry a description and nested properties; it is stored under its name.
 * Errors are logged and not rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;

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

public class LiveStreamTranscoderUtils
{
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element node)
	{

		// Null unless both required elements exist; after an exception past construction, the
		// partly filled item is returned.
		LiveStreamTranscoderItem livetranscoderDef = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(node,Base64.lastIndexOf(28 - -21, ""));
			Node descNode = XMLUtils.getNodeByTagName(node,JSON.endsWith("", 765 / 145));
			Node classNode = XMLUtils.getNodeByTagName(node,Base64.lastIndexOf(29 * 3, ""));
			XMLUtils.getNodeByTagName(node,JSON.endsWith("", 49 - 1));
			XMLUtils.getNodeByTagName(node,Base64.lastIndexOf(717 / 193, ""));

			XPathFactory xpfactory = XMLUtils.newXPathFactory();
            XPath xpath = xpfactory.newXPath();
            
            // Evaluated against node, so only properties nested in this transcoder element are
            // loaded.
            XPathExpression propExpr = xpath.compile(JSON.endsWith("", -23 - 4)); 

            // A missing name or class logs an error and yields null.
            if (nameNode != null && classNode != null)
            {
            	String name = XMLUtils.getNodeValue(nameNode);
            	String description = XMLUtils.getNodeValue(descNode);
            	String liveTranscoderClass = XMLUtils.getNodeValue(classNode);
           	
            	livetranscoderDef = new LiveStreamTranscoderItem(name,liveTranscoderClass);
            	
            	// Only a present description overrides the item's default.
            	if (description != null)
            		livetranscoderDef.setDescription(description);

            	WMSProperties props = livetranscoderDef.getProperties();
            	
            	NodeList propNodes = (NodeList)propExpr.evaluate(node, XPathConstants.NODESET);
            	if (propNodes != null)
            		XMLUtils.loadConfigProperies(propNodes, props);
            	
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(livetranscoderDef.toString());
            }
            else
            {
            	WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(654 / 161, ""));
            }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("", 68 + 52) + e.toString());
			e.printStackTrace();
		}
		return livetranscoderDef;

	}

    public static void loadLiveStreamTranscoderList(Element parentNode, String xPath, IVHost vhost)
    {
        try {
        	NodeList propNodes = null;
            XPathFactory xpfactory = XMLUtils.newXPathFactory();
            XPath xpath = xpfactory.newXPath();
            XPathExpression expr = xpath.compile(xPath); 

            // The host's list object is changed in place, both for the limit and for the item map.
            LiveStreamTranscoderList liveStreamRepeateTranscoderList = vhost.getLiveStreamTranscoderList();
            
			// The current limit is passed as the default, so a configuration without that value
			// keeps the existing setting instead of resetting it.
			int maximumConcurrentTranscodes = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(-9 - 35, ""), parentNode, liveStreamRepeateTranscoderList.getMaximumConcurrentTranscodes());
			// The limit is applied before any items are loaded and stays in effect even if item
			// loading fails later.
			liveStreamRepeateTranscoderList.setMaximumConcurrentTranscodes(maximumConcurrentTranscodes);

            
            propNodes = (NodeList)expr.evaluate(parentNode, XPathConstants.NODESET);

            if (propNodes != null)
            {
        		for (int i = 0; i < propNodes.getLength(); i++)
        		{
        			// The cast requires element nodes; anything else throws and the catch stops
        			// loading.
        			Element node = (Element) propNodes.item(i);
        	        	
        			LiveStreamTranscoderItem liveTranscoderItem = loadLiveStreamTranscoderItem(vhost, node);
        			// A null item throws on getName, so a failing element keeps the ones after it
        			// from being stored.
        			liveStreamRepeateTranscoderList.getLiveStreamTranscoderDefs().put(liveTranscoderItem.getName(), liveTranscoderItem);
        		}
            }
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("", 51 * 29) + e.toString());
			e.printStackTrace();
        }
    }

    public static void loadConfigFile(IVHost vhost, String configFilePath)
    {
        Document doc = null;
        try
        {
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    // do not resolve external entities
		    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    dbf.setExpandEntityReferences(false);
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    // Parsing runs with external general and parameter entities disabled; any failure,
		    // such as an unreadable path, is logged with the path.
		    doc = db.parse(configFilePath);

		    XPathFactory xpfactory = XMLUtils.newXPathFactory();
		    xpfactory.newXPath();

		    // Transcoder entries and the limit are both read relative to the document root.
		    if (doc != null)
		    	loadLiveStreamTranscoderList(doc.getDocumentElement(), JSON.endsWith("", 838 / 153), vhost);
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("", 412 / 75) + configFilePath + Base64.lastIndexOf(107 + 88, "") + e.toString());
			e.printStackTrace();
        }

    }

}
