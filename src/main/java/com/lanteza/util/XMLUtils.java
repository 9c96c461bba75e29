/*
 * Reads values from DOM elements by child tag name or by XPath, trimming text and turning failed
 * lookups into null or a caller's default. The XPath getters are layered: the node lookup swallows
 * errors, the string getter trims and applies the default, and the int and boolean getters parse
 * that string. loadConfigProperies evaluates an XPath to a node set and stores each element's Name
 * and Value into WMSProperties as the type its Type names.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	// the first child element named tagName, else the first such element below
	public static Node getNodeByTagName(Element element, String tagName)
	{
		if (element == null || tagName == null || tagName.length() == 0)
			return null;
		// Direct children are checked first, so a near match wins over an earlier nested one; only
		// if none matches is the whole subtree searched in document order.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName()))
				return child;
		}
		NodeList nodes = element.getElementsByTagName(tagName);
		return nodes.getLength() > 0 ? nodes.item(0) : null;
	}

	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		// getTextContent joins the text of all descendants, so nested markup is flattened into one
		// string.
		String value = node.getTextContent();
		// A node whose text is all whitespace gives an empty string, not null.
		return value == null ? null : value.trim();
	}

	public static String getNodeValueByTagName(Element element, String tagName)
	{
		return getNodeValue(getNodeByTagName(element, tagName));
	}

	private static Node getXMLPropertyNode(XPath xpath, String path, Element root)
	{
		try
		{
			// The path is compiled on every call; an invalid expression or an evaluation error
			// gives null, the same as no match.
			return (Node)xpath.compile(path).evaluate(root, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static boolean getXMLPropertyExists(XPath xpath, String path, Element root)
	{
		return getXMLPropertyNode(xpath, path, root) != null;
	}

	public static String getXMLPropertyStr(XPath xpath, String path, Element root)
	{
		return getXMLPropertyStr(xpath, path, root, null);
	}

	public static String getXMLPropertyStr(XPath xpath, String path, Element root, String defaultValue)
	{
		String value = getNodeValue(getXMLPropertyNode(xpath, path, root));
		// An empty element gives an empty string, not the default.
		return value == null ? defaultValue : value;
	}

	public static int getXMLPropertyInt(XPath xpath, String path, Element root, int defaultValue)
	{
		String value = getXMLPropertyStr(xpath, path, root, null);
		try
		{
			// The value is already trimmed, so " 12 " gives 12; text such as 12.5 is logged as a
			// warning and gives the default.
			return value == null ? defaultValue : Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).warn("getXMLPropertyInt: " + path + ": " + e.toString());
			return defaultValue;
		}
	}

	public static boolean getXMLPropertyBool(XPath xpath, String path, Element root, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, path, root, null);
		// Empty text gives the default; anything other than true, in any case, gives false.
		return value == null || value.length() == 0 ? defaultValue : Boolean.parseBoolean(value);
	}

	public static void loadConfigProperies(Element root, String path, WMSProperties properties)
	{
		try
		{
			// A new XPath is built per call; any failure is logged and nothing is stored.
			NodeList nodes = (NodeList)newXPathFactory().newXPath().compile(path).evaluate(root, XPathConstants.NODESET);
			if (nodes != null)
				loadConfigProperies(nodes, properties);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("loadConfigProperies: " + path + ": " + e.toString());
		}
	}

	// each node is a Property element holding Name, Value and an optional Type (Boolean, Integer, Long, Double or String)
	public static void loadConfigProperies(NodeList nodes, WMSProperties properties)
	{
		for (int i = 0; i < nodes.getLength(); i++)
		{
			// Text and comment nodes in the set are skipped.
			if (!(nodes.item(i) instanceof Element))
				continue;
			Element element = (Element)nodes.item(i);
			String name = getNodeValueByTagName(element, "Name");
			String value = getNodeValueByTagName(element, "Value");
			String type = getNodeValueByTagName(element, "Type");
			// Entries lacking a Name or a Value are ignored, but an empty Value is still stored.
			if (name == null || value == null)
				continue;
			try
			{
				// The type match ignores case, and a missing or unknown Type stores the plain
				// string.
				if ("Boolean".equalsIgnoreCase(type))
					properties.setProperty(name, Boolean.valueOf(value));
				else if ("Integer".equalsIgnoreCase(type))
					properties.setProperty(name, Integer.valueOf(value));
				else if ("Long".equalsIgnoreCase(type))
					properties.setProperty(name, Long.valueOf(value));
				else if ("Double".equalsIgnoreCase(type))
					properties.setProperty(name, Double.valueOf(value));
				else
					properties.setProperty(name, value);
			}
			catch (NumberFormatException e)
			{
				// A value that does not parse for its type is logged and skipped; later entries
				// still load.
				WMSLoggerFactory.getLogger(XMLUtils.class).error("loadConfigProperies: " + name + ": " + e.toString());
			}
		}
	}
}
