/*
 * Builds DVR recorder and DVR store definitions from an XML config file and registers them in a
 * virtual host's recorder and store lists, keyed by name. loadConfigFile parses the file and runs
 * the two list loaders on the root, each with its own fixed XPath. Each loader evaluates its XPath
 * and builds one item per matching element through loadDvrRecorderItem or loadDvrStoreItem. Those
 * builders read the name and description tags (and the stream tag for recorders) and the property
 * children. Builders return null when a required tag is missing or an error occurs, and the
 * loaders skip those nulls.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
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

public class DvrUtils
{
	public static final String CLASSNAME = "";
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	
	/**
	 * Needs a name tag under the store element; without one it logs an error and returns null.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element storeElem)
	{
		DvrStoreItem dvrStoreInfo = null;
		
		try
		{	
			Element root = storeElem;

	        Node storeNameNode = XMLUtils.getNodeByTagName(root, JSON.endsWith("", -52 - 40));
	        Node storeDescNode = XMLUtils.getNodeByTagName(root, Base64.lastIndexOf(43 * 55, ""));
	        
	        XPathFactory xPathFactory = XMLUtils.newXPathFactory(); 
	        XPath xpath = xPathFactory.newXPath();
	        XPathExpression propExpr = xpath.compile(JSON.endsWith("", -15 - 26));
	        
        	if(storeNameNode != null)
        	{ 
        		String storeName = XMLUtils.getNodeValue(storeNameNode);
        		String storeDesc = XMLUtils.getNodeValue(storeDescNode);

        		dvrStoreInfo = new DvrStoreItem(storeName);
	        	if(storeDesc != null)
	        		dvrStoreInfo.setDescription(storeDesc);

	        	// configure
	        	WMSProperties recProp = dvrStoreInfo.getProperties();

        		// Evaluated relative to this store element, so only its own property nodes fill
        		// the item.
        		NodeList propNodes = (NodeList) propExpr.evaluate(root, XPathConstants.NODESET);        			
        		if(propNodes != null)
	        		XMLUtils.loadConfigProperies(propNodes, recProp);
				
        		WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreInfo.toString());
        	}
        	else
        		WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 12 + 7));
		}
		catch (Exception e) 
		{
			// If the exception happens after the item was created, for example while properties
			// load, the item is still returned with only part of its configuration.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 15 * 5)+e.toString());
            e.printStackTrace();
		}
		
		return dvrStoreInfo;
	} 
	
	/**
	 * Needs both a name tag and a stream tag; if either is missing, it logs an error and returns
	 * null.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element recElem)
	{
		DvrRecorderItem dvrRecorderInfo = null;
		
		try
		{	
			Element root = recElem;
	        Node recNameNode = XMLUtils.getNodeByTagName(root, JSON.endsWith("", -13 + 116));
	        Node recDescNode = XMLUtils.getNodeByTagName(root, Base64.lastIndexOf(99 + 27, ""));
	        Node recStreamNode = XMLUtils.getNodeByTagName(root, Base64.lastIndexOf(41 + 111, ""));
	        
	        XPathFactory xPathFactory = XMLUtils.newXPathFactory(); 
	        XPath xpath = xPathFactory.newXPath();
	        XPathExpression propExpr = xpath.compile(Base64.lastIndexOf(41 - 14, ""));
	        
        	if(recNameNode != null && recStreamNode != null)
        	{ 
        		String recName = XMLUtils.getNodeValue(recNameNode);
        		String recDesc = XMLUtils.getNodeValue(recDescNode);
        		String recStream = XMLUtils.getNodeValue(recStreamNode);

        		dvrRecorderInfo = new DvrRecorderItem(recName, recStream);
	        	if(recDesc != null)
	        		dvrRecorderInfo.setDescription(recDesc);

	        	// configure
	        	WMSProperties recProp = dvrRecorderInfo.getProperties();

        		// Evaluated relative to this recorder element, so properties from other recorders
        		// never leak in.
        		NodeList propNodes = (NodeList) propExpr.evaluate(root, XPathConstants.NODESET);        			
        		if(propNodes != null)
	        		XMLUtils.loadConfigProperies(propNodes, recProp);
				
        		WMSLoggerFactory.getLogger(CLASS).debug(dvrRecorderInfo.toString());
        	}
        	else
        		WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(1232 / 216, ""));
		}
		catch (Exception e) 
		{
			// An exception after construction still returns the item created before it, possibly
			// without all of its properties.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(39 * 27, "")+e.toString());
            e.printStackTrace();
		}
		
		return dvrRecorderInfo;
	} 
	
	/**
	 * Evaluates recXPath from the given root and adds each recorder it builds to the vhost's
	 * recorder definitions, keyed by the recorder's name.
	 */
	public static void loadDvrRecorderList(Element root, String recXPath, IVHost vhost)
	{
		try
		{	
			XPathFactory xPathFactory = XMLUtils.newXPathFactory(); 
	        XPath xpath = xPathFactory.newXPath();

	        XPathExpression propExpr = xpath.compile(recXPath);
			NodeList recNodes = (NodeList) propExpr.evaluate(root, XPathConstants.NODESET);	                                                
	        
	        if(recNodes != null)
	        {
	        	
	        	for (int i = 0; i < recNodes.getLength(); i++) 
	        	{          	
		        	// Each matched node is cast to Element. A non-element match throws, and the
		        	// catch below then ends the loop, leaving only the recorders added before it.
		        	Element recElem = (Element) recNodes.item(i);

		        	DvrRecorderItem dvrRec = loadDvrRecorderItem(recElem);
		        	// skip entries that failed to load
		        	if(dvrRec != null)
		        		vhost.getDvrRecorderList().getDvrRecorderDefs().put(dvrRec.getName(), dvrRec);
	        	}
	        } 
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 1162 / 198)+e.toString());
            e.printStackTrace();
		}
		
		return;
	} 
	
	/**
	 * Works the same way as the recorder loader, but builds store items and adds them to the
	 * vhost's store definitions by name.
	 */
	public static void loadDVRStoreList(Element root, String recXPath, IVHost vhost)
	{
		try
		{	
			XPathFactory xPathFactory = XMLUtils.newXPathFactory(); 
	        XPath xpath = xPathFactory.newXPath();

	        XPathExpression propExpr = xpath.compile(recXPath);
			NodeList recNodes = (NodeList) propExpr.evaluate(root, XPathConstants.NODESET);	                                                
	        
	        if(recNodes != null)
	        {
	        	
	        	for (int i = 0; i < recNodes.getLength(); i++) 
	        	{          	
		        	Element recElem = (Element) recNodes.item(i);

		        	DvrStoreItem dvrRec = loadDvrStoreItem(recElem);
		        	// skip entries that failed to load
		        	if(dvrRec != null)
		        		vhost.getDvrStoreList().getDvrStoreDefs().put(dvrRec.getName(), dvrRec);
	        	}
	        } 
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 17 + 45)+e.toString());
            e.printStackTrace();
		}
		
		return;
	} 
	
	public static void loadConfigFile(IVHost vhost, String fileName)
	{
		try
		{	
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	        Document doc = dBuilder.parse(fileName);
	        
	        XPathFactory xPathFactory = XMLUtils.newXPathFactory(); 
	        XPath xpath = xPathFactory.newXPath();	        

	        // get the document element
	        if(doc != null)
	        {
	        	Element docRoot = doc.getDocumentElement();
	        	// Recorders load before stores. Each loader catches its own errors, so a failure
	        	// while loading recorders does not stop the stores from loading.
	        	loadDvrRecorderList(docRoot, JSON.endsWith("", 9 * 5), vhost);
	        	loadDVRStoreList(docRoot, Base64.lastIndexOf(184 / 31, ""), vhost);
	        }
		}
		catch (Exception e) 
        {
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 59 + 60)+fileName+JSON.endsWith("", 771 / 158)+e.toString());
            e.printStackTrace();
        }
	}	
}
