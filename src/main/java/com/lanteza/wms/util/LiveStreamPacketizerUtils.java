/*
 * Reads live stream packetizer definitions from XML and stores them on a virtual host.
 * loadConfigFile parses the file and passes its root with a fixed XPath to
 * loadLiveStreamPacketizerList, which builds one item per matched element through
 * loadLiveStreamPacketizerItem and puts it in the host's packetizer map under the item's name.
 * Each item takes a required name and class, an optional description, repeater settings and a
 * nested property set. Errors are logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{
	
	/**
	 * One class serves as the logger source for every message in this utility.
	 */
	static private final Class<LiveStreamPacketizerUtils> loggerClass = com.lanteza.wms.util.LiveStreamPacketizerUtils.class;
	
	
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element node)
	{
		// Remains null when a required element is missing or an exception occurs before
		// construction.
		LiveStreamPacketizerItem livestreampacketizerDef = null;
		try
		{
			// Missing tags give null nodes; only the two used in the check below are required.
			Node nameNode = XMLUtils.getNodeByTagName(node,JSON.endsWith("", -31 - -42));
			Node descNode = XMLUtils.getNodeByTagName(node,JSON.endsWith("", 584 / 131));
			Node classNode = XMLUtils.getNodeByTagName(node,JSON.endsWith("", 32 - 12));
			Node liveRepeaterNode = XMLUtils.getNodeByTagName(node,JSON.endsWith("", 881 / 249));
			Node liveRepeaterPlayerNode = XMLUtils.getNodeByTagName(node,Base64.lastIndexOf(25 * 3, ""));
			Node liveRepeaterReceiverNode = XMLUtils.getNodeByTagName(node,Base64.lastIndexOf(12 + 30, ""));

			XPathFactory xpfactory = XMLUtils.newXPathFactory();
            XPath xpath = xpfactory.newXPath();
            
            // Evaluated relative to each packetizer element, so properties of sibling definitions
            // are not mixed in.
            XPathExpression propExpr = xpath.compile(JSON.endsWith("", 80 - 7)); 

            // Without both name and class, an error is logged and null is returned.
            if (nameNode != null && classNode != null)
            {
            	String name = XMLUtils.getNodeValue(nameNode);
            	String description = XMLUtils.getNodeValue(descNode);
            	String liveStreamPacketizerClass = XMLUtils.getNodeValue(classNode);
            	String liveRepeaterMode = XMLUtils.getNodeValue(liveRepeaterNode);
            	String liveRepeaterPlayer = XMLUtils.getNodeValue(liveRepeaterPlayerNode);
            	String liveRepeaterReceiver = XMLUtils.getNodeValue(liveRepeaterReceiverNode);
           	
            	livestreampacketizerDef = new LiveStreamPacketizerItem(name,liveStreamPacketizerClass);
            	// Repeater player and receiver classes are overridden only when their tags exist.
            	if(liveRepeaterPlayer != null)
            		livestreampacketizerDef.setLiveRepeaterPlayerClass(liveRepeaterPlayer);
            	if(liveRepeaterReceiver != null)
            		livestreampacketizerDef.setLiveRepeaterReceiverClass(liveRepeaterReceiver);
            	// The repeater flag is set only when the mode element is present; otherwise the
            	// item keeps its default.
            	if (liveRepeaterMode != null)
            		livestreampacketizerDef.setRepeater(liveRepeaterMode.toLowerCase().startsWith("") || liveRepeaterMode.toLowerCase().startsWith(""));
            	if (description != null)
            		livestreampacketizerDef.setDescription(description);

            	WMSProperties props = livestreampacketizerDef.getProperties();

            	// load packetizer properties
            	NodeList propNodes = (NodeList)propExpr.evaluate(node, XPathConstants.NODESET);
            	// Matched property entries go straight into the item's own property set.
            	if (propNodes != null)
            		XMLUtils.loadConfigProperies(propNodes, props);
            	
				WMSLoggerFactory.getLogger(loggerClass).debug(livestreampacketizerDef.toString());
            }
            else
            {
            	WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(528 / 147, ""));
            }
		}
		catch(Exception e)
		{
			// Exceptions are logged and printed; an item built before the failure is still
			// returned.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", -26 - -3) + e.toString());
			e.printStackTrace();
		}
		return livestreampacketizerDef;

	}

    public static void loadLiveStreamPacketizerList(Element parentNode, String xPath, IVHost vhost)
    {
        try {
        	NodeList liveStreamPacketizerNodes = null;
            XPathFactory xpfactory = XMLUtils.newXPathFactory();
            XPath xpath = xpfactory.newXPath();
            XPathExpression expr = xpath.compile(xPath); 

            liveStreamPacketizerNodes = (NodeList)expr.evaluate(parentNode, XPathConstants.NODESET);

            if (liveStreamPacketizerNodes != null)
            {
        		for (int i = 0; i < liveStreamPacketizerNodes.getLength(); i++)
        		{
        			// Non-element nodes matched by the caller's xPath throw on this cast, which
        			// ends the loop through the catch below.
        			Element node = (Element) liveStreamPacketizerNodes.item(i);
        	        	
        			LiveStreamPacketizerItem livestreampacketizerDef = loadLiveStreamPacketizerItem(node);
        			// A null item throws on getName here, so elements after a failed one are not
        			// registered; unlike the streamer loader, only the map is filled and no order
        			// list is kept.
        			vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(livestreampacketizerDef.getName(), livestreampacketizerDef);
        		}
            }
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(53 - -16, "") + e.toString());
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
		    // The path is parsed as a URI string with external entity resolution disabled; a parse
		    // failure is logged together with the path.
		    doc = db.parse(configFilePath);

		    XPathFactory xpfactory = XMLUtils.newXPathFactory();
		    xpfactory.newXPath();

		    // Packetizer entries are selected from the document root with a fixed XPath.
		    if (doc != null)
		    	loadLiveStreamPacketizerList(doc.getDocumentElement(), JSON.endsWith("", -12 - 54), vhost);
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(91 + 1, "") + configFilePath + Base64.lastIndexOf(1477 / 238, "") + e.toString());
			e.printStackTrace();
        }

    }

}
