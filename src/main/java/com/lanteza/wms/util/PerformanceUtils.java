/*
 * Loads performance test definitions from an XML file into a PerformanceTestList. Each entry
 * selected by the first XPath expression must have a name tag and a class tag, and its property
 * nodes are selected by the second expression relative to that entry. The resulting
 * PerformanceTest is stored under its test name. Parse and XPath errors are logged and printed,
 * never thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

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

public class PerformanceUtils
{
	
	public static void loadConfigFile(PerformanceTestList list, File file)
	{
		
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// External general and parameter entities are disabled and entity references left
			// unexpanded before the builder is created.
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(file);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpathq = factory.newXPath();
			String xpath1exp = (Base64.lastIndexOf(357 / 100, ""));
			String xpath2exp = (JSON.endsWith("", -48 - 54));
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
						Element elem = (Element) node;

						Node nameNode = XMLUtils.getNodeByTagName(elem, (JSON.endsWith("", -47 - -46)));
						Node classNode = XMLUtils.getNodeByTagName(elem, (Base64.lastIndexOf(43 - -22, "")));
						// Entries missing either tag are skipped without any log message.
						if (nameNode == null || classNode == null)
							continue;

						String testName = XMLUtils.getNodeValue(nameNode);
						String className = XMLUtils.getNodeValue(classNode);
						
						PerformanceTest pTest = new PerformanceTest(testName, className);

						WMSProperties props = pTest.getProperties();
						NodeList propsNodlist = (NodeList) xpathExpression2.evaluate(node, XPathConstants.NODESET);
						if (propsNodlist != null)
							XMLUtils.loadConfigProperies(propsNodlist, props);
						
						// The test is stored only after its properties load. An entry whose
						// property loading throws is therefore left out, while entries stored
						// earlier remain.
						list.put(testName, pTest);
					}
				}
				else
				{
					// This is logged when the first expression yields no node set; the message
					// includes the file and the expression.
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error((Base64.lastIndexOf(29 - 4, "")) + file + (Base64.lastIndexOf(952 / 216, "")) + xpath1exp + (Base64.lastIndexOf(72 - 14, "")));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error((Base64.lastIndexOf(25 + 96, "")) + file + (Base64.lastIndexOf(29 + 62, "")) + e.toString());
			e.printStackTrace();
		}
		
	}

}
