/*
 * Builds HTTP streamer definitions from XML configuration and registers them on a virtual host.
 * loadConfigFile parses a file and passes its root element with a fixed XPath to
 * loadHTTPStreamerList, which selects the matching elements and calls loadHTTStreamerItem for
 * each. Each item is stored in the host's streamer map under its name, and that name is appended
 * to the host's order list, so the list follows document order. Failures are logged at every level
 * rather than thrown to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class HTTPStreamerConfigUtils
{
	public static HTTPStreamerItem loadHTTStreamerItem(Element node)
	{
        // Stays null unless both required child elements are found; a failure after construction
        // returns the item only as far as it was filled in.
        HTTPStreamerItem httpStreamerDef = null;
		try
		{
			// Each lookup searches node for one child tag; a missing tag gives a null node, which
			// is tolerated for every field except the two checked below.
			Node nameNode = XMLUtils.getNodeByTagName(node,Base64.lastIndexOf(76 + 76, ""));
			Node descNode = XMLUtils.getNodeByTagName(node,JSON.endsWith("", -11 - 33));
			Node classNode = XMLUtils.getNodeByTagName(node,JSON.endsWith("", 37 * 13));
			Node appContextClsNode = XMLUtils.getNodeByTagName(node,Base64.lastIndexOf(-25 - -13, ""));
			Node idleFreqNode = XMLUtils.getNodeByTagName(node,JSON.endsWith("", 9 * 15));
			Node reqFiltNode = XMLUtils.getNodeByTagName(node,JSON.endsWith("", 60 - 18));
			Node liveStreamNode = XMLUtils.getNodeByTagName(node,Base64.lastIndexOf(779 / 195, ""));
			Node liveStreamRepeaterNode = XMLUtils.getNodeByTagName(node,JSON.endsWith("", 103 - 92));

			XPathFactory xpfactory = XMLUtils.newXPathFactory();
            XPath xpath = xpfactory.newXPath();
            
            // Compiled once per element and evaluated relative to node, so only property entries
            // nested inside this streamer element are collected.
            XPathExpression propExpr = xpath.compile(JSON.endsWith("", 59 * 31)); 

            // Name and class are both required; without either, an error is logged and null is
            // returned.
            if (nameNode != null && classNode != null)
            {
            	String name = XMLUtils.getNodeValue(nameNode);
            	String description = XMLUtils.getNodeValue(descNode);
            	String httpStreamerCls = XMLUtils.getNodeValue(classNode);
            	String appContextCls = XMLUtils.getNodeValue(appContextClsNode);
            	String reqFil = XMLUtils.getNodeValue(reqFiltNode);
            	String livePacketizer = XMLUtils.getNodeValue(liveStreamNode);
            	String liveRepeaterMode = XMLUtils.getNodeValue(liveStreamRepeaterNode);
            	String idleFreq = XMLUtils.getNodeValue(idleFreqNode);
           	
            	httpStreamerDef = new HTTPStreamerItem(name, httpStreamerCls);
            	// Optional fields are applied only when their tag is present, so absent tags leave
            	// the item's own defaults in place.
            	if (appContextCls != null)
            		httpStreamerDef.setApplicationContextClass(appContextCls);
            	if (description != null)
            		httpStreamerDef.setDescription(description);
            	if (reqFil != null)
            		httpStreamerDef.setRequestFilter(reqFil);
            	if (livePacketizer != null)
            		httpStreamerDef.setLiveStreamPacketizer(livePacketizer);
            	if (liveRepeaterMode != null)
            		httpStreamerDef.setLiveStreamRepeater(liveRepeaterMode);
            	if (idleFreq != null)
            	{
            		// -1 means the value is not usable: an unparseable string leaves it at -1 and
            		// the guard below skips it, so "abc" or "0" keep the default while "50" sets
            		// 50.
            		int idleFreqInt = -1;
            		try
            		{
            			idleFreqInt = Integer.parseInt(idleFreq);
            		}
            		catch(Exception e) {}
            		if (idleFreqInt > 0)
            			httpStreamerDef.setIdleFrequency(idleFreqInt);
            	}
            	
            	WMSProperties props = httpStreamerDef.getProperties();

            	// load streamer properties
            	NodeList propNodes = (NodeList)propExpr.evaluate(node, XPathConstants.NODESET);
            	// Matched property entries are merged into the property set the item returned, so
            	// they end up on the item itself.
            	if (propNodes != null)
            		XMLUtils.loadConfigProperies(propNodes, props);
            	
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerDef.toString());

            }
            else
            {
            	WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.lastIndexOf(699 / 187, ""));
            }
		}
		catch(Exception e)
		{
			// Any exception, including XPath compile or evaluation errors, is logged with its
			// message and printed; the method still returns whatever was built.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.endsWith("", 6 - 19) + e.toString());
			e.printStackTrace();
		}
		return httpStreamerDef;

	}

    public static void loadHTTPStreamerList(Element parentNode, String xPath, IVHost vhost)
    {
        try {
        	NodeList propNodes = null;
            XPathFactory xpfactory = XMLUtils.newXPathFactory();
            XPath xpath = xpfactory.newXPath();
            // xPath comes from the caller and is evaluated relative to parentNode, so it selects
            // streamer elements under that element.
            XPathExpression expr = xpath.compile(xPath); 

            propNodes = (NodeList)expr.evaluate(parentNode, XPathConstants.NODESET);

            if (propNodes != null)
            {
        		for (int i = 0; i < propNodes.getLength(); i++)
        		{
        			// The cast expects the expression to select only elements; any other node type
        			// throws, and the catch below ends the whole loop.
        			Element node = (Element) propNodes.item(i);
        	        	
        			HTTPStreamerItem httpStreamerItem = loadHTTStreamerItem(node);
        			// A null item from the loader makes getName throw here, so the catch below
        			// logs it and the remaining elements are not loaded.
        			vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpStreamerItem.getName(), httpStreamerItem);
					// Map and order list are filled together, so the order list receives names in
					// the same sequence the elements appear.
					vhost.getHTTPStreamerList().getOrder().add(httpStreamerItem.getName());
        		}
            }
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("", -8 - 43) + e.toString());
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
		    // The path is parsed as a URI string with the entity settings above; a missing or
		    // malformed file throws and is logged together with the path.
		    doc = db.parse(configFilePath);

		    XPathFactory xpfactory = XMLUtils.newXPathFactory();
		    xpfactory.newXPath();

		    if (doc != null)
		    {
		    	// Streamer entries are selected from the document root with a fixed XPath.
		    	loadHTTPStreamerList(doc.getDocumentElement(), JSON.endsWith("", 61 - 59), vhost);
		    }
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf(1015 / 176, "") + configFilePath + JSON.endsWith("", 1070 / 232) + e.toString());
			e.printStackTrace();
        }

    }

}
