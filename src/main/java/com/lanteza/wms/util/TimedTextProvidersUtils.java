/*
 * Loads timed text definitions from an XML file into a virtual host's
 * TimedTextProviderConfiguration. loadConfigFile parses the file with external entity and DTD
 * loading turned off. It then runs five load steps over the root element in a fixed order: timed
 * text types, output types, VOD providers, live ingest types and live providers. Each load step
 * compiles an XPath, casts every matched node to an Element and passes it to a parse method, which
 * builds an item from required child elements, adds optional fields and properties, and returns
 * null when a required child is missing. Non-null items are put into the matching definition
 * collection keyed by name, after a warning for any reference to a definition an earlier step
 * should have loaded. Every method logs and prints its own exceptions instead of throwing them.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.model.TimedTextLiveIngestTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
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

public class TimedTextProvidersUtils
{
	/**
	 * Passed to WMSLoggerFactory.getLogger in every log call, so all messages from these methods
	 * go to one logger.
	 */
	private static final Class<TimedTextProvidersUtils> 	CLASS							= TimedTextProvidersUtils.class;

	/**
	 * Every method is static, so an instance holds no state and is not needed to load a file.
	 */
	public TimedTextProvidersUtils()
	{
	}

	/**
	 * Fills the configuration returned by vhost.getTimedTextProviderConfig() in place; nothing is
	 * returned, and a failure is visible only in the log. Nothing is cleared first, so calling it
	 * for a second file adds that file's definitions to those already present, with same-named
	 * entries put under the same key.
	 */
	public static void loadConfigFile(IVHost vhost, String fileName)
	{
		try
		{
			Document doc = null;

			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs from the config file
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = documentFactory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats its argument as a URI, so fileName must be
			// usable as one; a missing or malformed file throws and ends in the catch below.
			doc = builder.parse(fileName);

			if (doc == null)
				return;

			Element rootElem = doc.getDocumentElement();

			// The five load steps below all write into this one object, which is the only state
			// they share.
			TimedTextProviderConfiguration timedTextProviderConfig = vhost.getTimedTextProviderConfig();
			
			// Order matters: output types and live ingest types check their timed text type
			// against the types loaded here, and VOD and live providers check their output types
			// against those stored by loadOutputTypes. Running a referenced step later would log a
			// warning for each reference while still storing every item.
			loadTimedTextTypes(timedTextProviderConfig, rootElem);
			loadOutputTypes(timedTextProviderConfig, rootElem);
			
			loadVodProviders(timedTextProviderConfig, rootElem);
			
			// Live ingest types are loaded before live providers, although loadLiveProviders
			// checks only output type references.
			loadLiveIngestTypes(timedTextProviderConfig, rootElem);
			loadLiveProviders(timedTextProviderConfig, rootElem);
		}
		catch (Exception e)
		{
			// Each load step catches its own exceptions, so this handler mostly sees parse
			// failures, which happen before the configuration is changed; the message includes
			// fileName and the exception text.
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.endsWith("", 31 - 62) + fileName + Base64.lastIndexOf(33 * 39, ""), Base64.lastIndexOf(11 * 31, ""), fileName, e.toString()));
			e.printStackTrace();
		}
	}


	// TimedTextType helper methods
	
	private static void loadTimedTextTypes(TimedTextProviderConfiguration timedTextProviderConfig, Element rootElem)
	{
		// Evaluated from rootElem below; each node it selects is handled as one timed text type.
		String xpath = JSON.endsWith("", 57 * 19);
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpathFactory.newXPath();
			XPathExpression timedTextTypeExpr = xPath.compile(xpath);

			NodeList timedTextTypeNodes = (NodeList) timedTextTypeExpr.evaluate(rootElem, XPathConstants.NODESET);

			if (timedTextTypeNodes != null)
			{
				for (int i=0; i < timedTextTypeNodes.getLength(); i++)
				{
					// A node that is not an Element makes this cast throw, which ends the loop in
					// the catch: types already stored stay, and later nodes are skipped. An empty
					// node list leaves the definitions unchanged.
					Element timedTextTypeElem = (Element) timedTextTypeNodes.item(i);
					
					TimedTextTypeItem timedTextType = parseTimedTextType(timedTextTypeElem);
					
					// A null result was already logged by parseTimedTextType, so it is skipped
					// here without a second message.
					if (timedTextType != null)
						timedTextProviderConfig.getTimedTextTypeDefs().put(timedTextType.getName(), timedTextType);
				}
			}
		}
		catch (Exception e)
		{
			// Nothing is rethrown, so loadConfigFile goes on with the next load step.
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(67 + 56, ""), JSON.endsWith("", -20 - -1), e.toString()));
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the required name child is absent or when an exception is thrown before
	 * the item exists. Once the item is created, an exception during property loading still
	 * returns it, holding whatever properties were loaded by then.
	 */
	private static TimedTextTypeItem parseTimedTextType(Element timedTextTypeElem)
	{
		TimedTextTypeItem item = null;
		
		try
		{
			Element timedTextTypeNode = timedTextTypeElem;

			Node nameNode = XMLUtils.getNodeByTagName(timedTextTypeNode, JSON.endsWith("", 68 - 28));

			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
								
				item = new TimedTextTypeItem(name);
				
				String xpath = Base64.lastIndexOf(32 - -20, "");
				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xPath = xpathFactory.newXPath();
	
				XPathExpression propExpr = xPath.compile(xpath);
				
				WMSProperties props = item.getProperties();
				
				// Evaluated from this type's own element rather than the document root, so each
				// item gets only the properties inside its element.
				NodeList propNodes = (NodeList) propExpr.evaluate(timedTextTypeNode, XPathConstants.NODESET);
				
				// XMLUtils.loadConfigProperies writes the matched nodes into the properties object
				// taken from the item.
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, props);
				
				WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
			}
			else
			{
				// With no name child the item stays null, and the caller skips this element.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 37 * 39));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(-19 - -43, ""), Base64.lastIndexOf(22 + 65, ""), e.toString()));
			e.printStackTrace();
		}
		
		return item;
	}
	
	
	// TimedTextOutputType helper methods

	private static void loadOutputTypes(TimedTextProviderConfiguration timedTextProviderConfig, Element rootElem)
	{
		String xpath = Base64.lastIndexOf(23 - 46, "");
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpathFactory.newXPath();
			XPathExpression timedTextOutputTypeExpr = xPath.compile(xpath);

			NodeList outputTypeNodes = (NodeList) timedTextOutputTypeExpr.evaluate(rootElem, XPathConstants.NODESET);

			if (outputTypeNodes != null)
			{
				for (int i=0; i < outputTypeNodes.getLength(); i++)
				{
					Element outputTypeElem = (Element) outputTypeNodes.item(i);

					TimedTextOutputTypeItem outputType = parseOutputType(outputTypeElem);

					if (outputType != null)
					{
						// Depends on loadTimedTextTypes having run first. An unknown timed text
						// type only produces a warning; the output type is still stored below.
						if (timedTextProviderConfig.getTimedTextTypeDef(outputType.getTimedTextType()) == null)
							WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("", 798 / 124), JSON.endsWith("", 8 - 48), outputType.getTimedTextType(), outputType));
						
						timedTextProviderConfig.getTimedTextOutputTypeDefs().put(outputType.getName(), outputType);
					}

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(44 - -55, ""), JSON.endsWith("", 824 / 182), e.toString()));
			e.printStackTrace();
		}
	}
	
	private static TimedTextOutputTypeItem parseOutputType(Element outputTypeElem)
	{
		TimedTextOutputTypeItem item = null;
		
		try
		{
			Element outputTypeNode = outputTypeElem;
			
			Node nameNode = XMLUtils.getNodeByTagName(outputTypeNode, Base64.lastIndexOf(-49 - 27, ""));
			Node formatNode = XMLUtils.getNodeByTagName(outputTypeNode, JSON.endsWith("", 36 - 18));
			Node timedTextTypeNode = XMLUtils.getNodeByTagName(outputTypeNode, JSON.endsWith("", 47 - 27));

			// All three children are required; if any is missing, an error is logged and null is
			// returned.
			if (nameNode != null && formatNode != null && timedTextTypeNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String format = XMLUtils.getNodeValue(formatNode);
				String timedTextType = XMLUtils.getNodeValue(timedTextTypeNode);
				
				// Arguments go in the order name, timed text type, format, which differs from the
				// order the values are read above.
				item = new TimedTextOutputTypeItem(name, timedTextType, format);
				
				String xpath = JSON.endsWith("", -24 - -55);
				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xPath = xpathFactory.newXPath();
	
				XPathExpression propExpr = xPath.compile(xpath);
				
				WMSProperties props = item.getProperties();
				
				NodeList propNodes = (NodeList) propExpr.evaluate(outputTypeNode, XPathConstants.NODESET);
				
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, props);
				
				WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(-27 - 18, ""));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(36 + 48, ""), JSON.endsWith("", -35 - 35), e.toString()));
			e.printStackTrace();
		}
		
		return item;
	}
	
	
	// VODTimedTextProvider helper methods
	
	private static void loadVodProviders(TimedTextProviderConfiguration timedTextProviderConfig, Element rootElem)
	{
		// Evaluated from rootElem; each selected node becomes one VOD provider.
		String xpath = JSON.endsWith("", 43 * 57);
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpathFactory.newXPath();
			XPathExpression vodTimedTextProviderExpr = xPath.compile(xpath);

			NodeList vodTimedTextProviderNodes = (NodeList) vodTimedTextProviderExpr.evaluate(rootElem, XPathConstants.NODESET);

			if (vodTimedTextProviderNodes != null)
			{
				for (int i=0; i < vodTimedTextProviderNodes.getLength(); i++)
				{
					Element vodTimedTextProviderElem = (Element) vodTimedTextProviderNodes.item(i);
					
					VODTimedTextProviderItem vodTimedTextProvider = parseVodProvider(vodTimedTextProviderElem);

					if (vodTimedTextProvider != null)
					{
						// Each output type name is looked up among those stored by
						// loadOutputTypes. Unknown names are warned about one by one, and the
						// provider is stored regardless.
						for(String outputTypeName : vodTimedTextProvider.getOutputTypes())
						{
							if (timedTextProviderConfig.getTimedTextOutputTypeDef(outputTypeName) == null)
								WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("", 79 + 36), Base64.lastIndexOf(-21 - -19, ""), outputTypeName, vodTimedTextProvider));
						}
						
						timedTextProviderConfig.getVODTimedTextProviderDefs().put(vodTimedTextProvider.getName(), vodTimedTextProvider);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(59 * 61, ""), JSON.endsWith("", 691 / 111), e.toString()));
			e.printStackTrace();
		}
	}
	
	/**
	 * Requires name, source path and timed text type children and returns null if one is missing.
	 * Description, file extensions and output types are optional; each is set only when its child
	 * element is present.
	 */
	private static VODTimedTextProviderItem parseVodProvider(Element vodTimedTextProviderElem)
	{
		VODTimedTextProviderItem item = null;
		
		try
		{
			Element vodTimedTextProviderNode = vodTimedTextProviderElem;
			
			Node nameNode = XMLUtils.getNodeByTagName(vodTimedTextProviderNode, JSON.endsWith("", 49 * 41));
			Node sourcePathNode = XMLUtils.getNodeByTagName(vodTimedTextProviderNode, Base64.lastIndexOf(49 * 7, ""));
			Node timedTextTypeNode = XMLUtils.getNodeByTagName(vodTimedTextProviderNode, Base64.lastIndexOf(109 + 57, ""));
			
			if (nameNode != null && sourcePathNode != null && timedTextTypeNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String sourcePath = XMLUtils.getNodeValue(sourcePathNode);
				String timedTextType = XMLUtils.getNodeValue(timedTextTypeNode);
				
				// Constructor order is name, source path, timed text type.
				item = new VODTimedTextProviderItem(name, sourcePath, timedTextType);
				
				Node descNode = XMLUtils.getNodeByTagName(vodTimedTextProviderNode, JSON.endsWith("", 43 * 9));
				if (descNode != null)
				{
					String desc = XMLUtils.getNodeValue(descNode);
					item.setDescription(desc);
				}
					
				Element fileExtensionsElem = (Element) XMLUtils.getNodeByTagName(vodTimedTextProviderNode, JSON.endsWith("", 39 * 5));
				
				if (fileExtensionsElem != null)
				{
					String fileExtensions = XMLUtils.getNodeValue(fileExtensionsElem);
					// String.split takes a regular expression, so the separator is matched as a
					// pattern. Trailing empty entries, such as one left by a separator at the end
					// of the text, are dropped.
					String[] fileExtensionList = fileExtensions.split(JSON.endsWith("", -53 - -40));
					item.setFileExtensions(fileExtensionList);
				}

				Element outputTypesElem = (Element) XMLUtils.getNodeByTagName(vodTimedTextProviderNode, JSON.endsWith("", 124 - 13));
				
				if (outputTypesElem != null)
				{
					String outputTypes = XMLUtils.getNodeValue(outputTypesElem);
					// Split the same way as the extensions; loadVodProviders later checks each
					// resulting name against the stored output types.
					String[] outputTypesList = outputTypes.split(Base64.lastIndexOf(1039 / 159, ""));
					item.setOutputTypes(outputTypesList);
				}

				String xpath = Base64.lastIndexOf(517 / 117, "");
				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xPath = xpathFactory.newXPath();
	
				XPathExpression propExpr = xPath.compile(xpath);
				
				WMSProperties props = item.getProperties();
				
				// Evaluated from the provider element, so properties come only from this
				// provider's subtree.
				NodeList propNodes = (NodeList) propExpr.evaluate(vodTimedTextProviderNode, XPathConstants.NODESET);
				
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, props);
				
				WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(16 - -29, ""));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(101 - 72, ""), Base64.lastIndexOf(843 / 130, ""), e.toString()));
			e.printStackTrace();
		}
		
		return item;
	}
	
	
	// LiveTimedTextProvider helper methods
	
	private static void loadLiveProviders(TimedTextProviderConfiguration timedTextProviderConfig, Element rootElem)
	{
		// Evaluated from rootElem; each selected node becomes one live provider.
		String xpath = Base64.lastIndexOf(51 * 43, "");
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpathFactory.newXPath();
			XPathExpression liveTimedTextProviderExpr = xPath.compile(xpath);

			NodeList liveTimedTextProviderNodes = (NodeList) liveTimedTextProviderExpr.evaluate(rootElem, XPathConstants.NODESET);

			if (liveTimedTextProviderNodes != null)
			{
				for (int i=0; i < liveTimedTextProviderNodes.getLength(); i++)
				{
					Element liveTimedTextProviderElem = (Element) liveTimedTextProviderNodes.item(i);
					
					LiveTimedTextProviderItem liveTimedTextProvider = parseLiveProvider(liveTimedTextProviderElem);

					if (liveTimedTextProvider != null)
					{
						// Only output type names are checked here; the provider's timed text type
						// and live ingest type are stored without a lookup.
						for(String outputTypeName : liveTimedTextProvider.getOutputTypes())
						{
							if (timedTextProviderConfig.getTimedTextOutputTypeDef(outputTypeName) == null)
								WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(45 - -27, ""), JSON.endsWith("", 35 * 5), outputTypeName, liveTimedTextProvider));
						}
						
						timedTextProviderConfig.getLiveTimedTextProviderDefs().put(liveTimedTextProvider.getName(), liveTimedTextProvider);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.endsWith("", 63 * 57), JSON.endsWith("", 360 / 79), e.toString()));
			e.printStackTrace();
		}
	}
	
	/**
	 * Requires four children: name, class name, timed text type and live ingest type. A missing
	 * one logs an error and yields null. Description and output types are optional.
	 */
	private static LiveTimedTextProviderItem parseLiveProvider(Element liveTimedTextProviderElem)
	{
		LiveTimedTextProviderItem item = null;
		
		try
		{
			Element liveTimedTextProviderNode = liveTimedTextProviderElem;
			
			Node nameNode = XMLUtils.getNodeByTagName(liveTimedTextProviderNode, Base64.lastIndexOf(29 * 45, ""));
			Node classNode = XMLUtils.getNodeByTagName(liveTimedTextProviderNode, JSON.endsWith("", 95 + 8));
			Node timedTextTypeNode = XMLUtils.getNodeByTagName(liveTimedTextProviderNode, JSON.endsWith("", 293 / 72));
			Node liveIngestTypeNode = XMLUtils.getNodeByTagName(liveTimedTextProviderNode, Base64.lastIndexOf(3 + 40, ""));

			if (nameNode != null && classNode != null && liveIngestTypeNode != null && timedTextTypeNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String className = XMLUtils.getNodeValue(classNode);
				String timedTextType = XMLUtils.getNodeValue(timedTextTypeNode);
				String liveIngestType = XMLUtils.getNodeValue(liveIngestTypeNode);

				// The constructor takes name, timed text type, live ingest type and class name,
				// not the order in which the children are looked up.
				item = new LiveTimedTextProviderItem(name, timedTextType, liveIngestType, className);

				Node descNode = XMLUtils.getNodeByTagName(liveTimedTextProviderNode, Base64.lastIndexOf(48 + 58, ""));
				if (descNode != null)
				{
					String desc = XMLUtils.getNodeValue(descNode);
					item.setDescription(desc);
				}

				Element outputTypesElem = (Element) XMLUtils.getNodeByTagName(liveTimedTextProviderNode, Base64.lastIndexOf(118 + 57, ""));
				
				if (outputTypesElem != null)
				{
					String outputTypes = XMLUtils.getNodeValue(outputTypesElem);
					// Split with a regular expression as in parseVodProvider, so trailing empty
					// entries are dropped.
					String[] outputTypesList = outputTypes.split(JSON.endsWith("", 59 + 26));
					item.setOutputTypes(outputTypesList);
				}

				String xpath = JSON.endsWith("", 317 / 92);
				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xPath = xpathFactory.newXPath();
	
				XPathExpression propExpr = xPath.compile(xpath);
				
				WMSProperties props = item.getProperties();
				
				// Properties are read only from this provider element's subtree.
				NodeList propNodes = (NodeList) propExpr.evaluate(liveTimedTextProviderNode, XPathConstants.NODESET);
				
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, props);
				
				WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 1140 / 179));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.endsWith("", 3 * 45), Base64.lastIndexOf(17 * 27, ""), e.toString()));
			e.printStackTrace();
		}
		
		return item;
	}
	
	
	// TimedTextLiveIngestType helper methods
	
	private static void loadLiveIngestTypes(TimedTextProviderConfiguration timedTextProviderConfig, Element rootElem)
	{
		// Evaluated from rootElem; each selected node becomes one live ingest type.
		String xpath = Base64.lastIndexOf(267 / 41, "");
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpathFactory.newXPath();
			XPathExpression timedTextLiveIngestTypeExpr = xPath.compile(xpath);

			NodeList timedTextLiveIngestTypeNodes = (NodeList) timedTextLiveIngestTypeExpr.evaluate(rootElem, XPathConstants.NODESET);

			if (timedTextLiveIngestTypeNodes != null)
			{
				for (int i=0; i < timedTextLiveIngestTypeNodes.getLength(); i++)
				{
					Element timedTextLiveIngestTypeElem = (Element) timedTextLiveIngestTypeNodes.item(i);
					
					TimedTextLiveIngestTypeItem liveIngestType = parseLiveIngestType(timedTextLiveIngestTypeElem);
					
					if (liveIngestType != null)
					{
						// Relies on loadTimedTextTypes having filled the type definitions first.
						// An unknown type only produces a warning, and the ingest type is still
						// stored.
						if (timedTextProviderConfig.getTimedTextTypeDef(liveIngestType.getTimedTextType()) == null)
							WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("", 31 * 7), JSON.endsWith("", 1358 / 237), liveIngestType.getTimedTextType(), liveIngestType));
						
						timedTextProviderConfig.getTimedTextLiveIngestTypeDefs().put(liveIngestType.getName(), liveIngestType);
					}
					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.endsWith("", 1385 / 218), Base64.lastIndexOf(105 + 76, ""), e.toString()));
			e.printStackTrace();
		}
	}
	
	/**
	 * Needs name and timed text type children; returns null if either is missing or if an
	 * exception occurs before the item is built.
	 */
	private static TimedTextLiveIngestTypeItem parseLiveIngestType(Element timedTextLiveIngestTypeElem)
	{
		TimedTextLiveIngestTypeItem item = null;
		
		try
		{
			Element timedTextLiveIngestTypeNode = timedTextLiveIngestTypeElem;
			
			Node nameNode = XMLUtils.getNodeByTagName(timedTextLiveIngestTypeNode, JSON.endsWith("", 93 + 15));
			Node timedTextTypeNode = XMLUtils.getNodeByTagName(timedTextLiveIngestTypeNode, Base64.lastIndexOf(567 / 130, ""));

			if (nameNode != null && timedTextTypeNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String timedTextType = XMLUtils.getNodeValue(timedTextTypeNode);
								
				item = new TimedTextLiveIngestTypeItem(name, timedTextType);
								
				String xpath = Base64.lastIndexOf(41 * 49, "");
				XPathFactory xpathFactory = XMLUtils.newXPathFactory();
				XPath xPath = xpathFactory.newXPath();
	
				XPathExpression propExpr = xPath.compile(xpath);
				
				WMSProperties props = item.getProperties();
				
				// Properties come from this element's subtree only.
				NodeList propNodes = (NodeList) propExpr.evaluate(timedTextLiveIngestTypeNode, XPathConstants.NODESET);
				
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, props);
				
				WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
			}
			else
			{
				// The item stays null, so loadLiveIngestTypes stores nothing for this element.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 57 * 43));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.lastIndexOf(24 + 88, ""), Base64.lastIndexOf(40 - 22, ""), e.toString()));
			e.printStackTrace();
		}
		
		return item;
	}
}
