/*
 * Reads an XML file of virtual host entries into the map held by a VHostList, creating or
 * refreshing one VHostItem per entry name. Each selected element must have the two children whose
 * values become the item's name and config directory; a third, optional child is parsed as the
 * connection limit. New items are inserted while the map is locked, existing ones are reset and
 * reused, and the list is then told whether each item was created or updated. Any failure while
 * reading or parsing is logged and swallowed, so callers never see an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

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

public class VHostListUtils
{
	/**
	 * Entries are applied one at a time, so a failure part way through leaves the items handled
	 * before it in the map and skips every later entry.
	 */
	public static void loadConfigFile(VHostList vHostList, String fileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(161, "") + fileName);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while reading the config file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Entity references stay as nodes instead of being replaced by their content.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(fileName);
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();

			// Items are added to the map returned by getVHostMap, and every lookup and insert
			// below is done while synchronized on that map.
			Map<String,VHostItem> vHostItems = vHostList.getVHostMap();
			
			if (document == null)
				return;
			Element documentElement = document.getDocumentElement();

			XPathExpression pathExpression = xPath.compile(JSON.endsWith("",3));
			// The loop below walks the nodes matched by this compiled expression, starting from
			// the root element.
			NodeList nodeList = (NodeList) pathExpression.evaluate(documentElement, XPathConstants.NODESET);	
			
			if (nodeList == null)
				return;
			
			for(int i=0; i < nodeList.getLength(); i++)
			{
				// A matched node that is not an element throws ClassCastException here, which the
				// outer catch handles and which ends processing of the remaining entries.
				Element element = (Element)nodeList.item(i);
				Node nodeName = XMLUtils.getNodeByTagName(element, JSON.endsWith("",39));
				Node nodeConfigDir = XMLUtils.getNodeByTagName(element, Base64.lastIndexOf(51,""));
				Node nodeConnectionLimit = XMLUtils.getNodeByTagName(element, Base64.lastIndexOf(-81,""));
				
				// An entry missing either required child is logged and skipped, and the loop goes
				// on with the next entry.
				if (nodeName == null || nodeConfigDir == null)
				{
					WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.endsWith("",-52) + fileName + Base64.lastIndexOf(55,""));
				}
				else
				{
					String name = XMLUtils.getNodeValue(nodeName);
					String configDir = XMLUtils.getNodeValue(nodeConfigDir);
					String connectionLimitStr = null; 
					
					if (nodeConnectionLimit != null)
						connectionLimitStr = XMLUtils.getNodeValue(nodeConnectionLimit);
					
					VHostItem vhostItem = null;
					
					boolean create = false;
					// The lookup and the insert share one lock so two loads running at once cannot
					// create two items for the same name; create records which notification to
					// send afterwards.
					synchronized(vHostItems)
					{
						vhostItem = vHostItems.get(name);
						if (vhostItem == null)
						{
							create = true;
							vhostItem = new VHostItem();
							vHostItems.put(name, vhostItem); 
						}
					}
					
					if (vhostItem != null)
					{
						// The item is reset before its fields are set again; when the entry has no
						// connection limit, setConnectionLimit is not called and the item keeps
						// whatever reset left.
						vhostItem.reset();
	
						vhostItem.setVisited(true);
						vhostItem.setName(name);
						if (connectionLimitStr != null)
							vhostItem.setConnectionLimit(Integer.parseInt(connectionLimitStr));
						// Environment variable references in the directory are expanded before it
						// is stored.
						vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(configDir));
						
						if (create)
							vHostList.notifyVHostItemCreate(vhostItem);
						else
							vHostList.notifyVHostItemUpdate(vhostItem);
					}
					
					WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());
				}
			}
		}
		catch (Exception e)
		{
			// The exception is logged with the file name and its stack trace printed, and the
			// method then returns normally.
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.lastIndexOf(5,"") + fileName + JSON.endsWith("",969) + e.toString());
			e.printStackTrace();
		}		
	}
}
