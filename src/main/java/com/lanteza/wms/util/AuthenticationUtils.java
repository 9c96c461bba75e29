/*
 * Loads authentication provider definitions from an XML config into a virtual host's
 * authentication list. It also instantiates providers by class name, parses the key=value parts of
 * an authentication header into a map, and maps password file format names to numeric ids and
 * back. loadConfigFile parses the file with external entities disabled and passes the root element
 * to loadAuthenticationList, which adds one item per matching node. Each step logs and swallows
 * its errors, so callers get null, a partial map or a partly filled list instead of an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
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

public class AuthenticationUtils
{
	/**
	 * Loads the named class and creates it through its no-argument constructor. If the class is
	 * missing, cannot be instantiated or does not implement the provider interface, the resulting
	 * exception (including the ClassCastException) is logged and null is returned.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		IAuthenticateUsernamePasswordProvider authProvider = null;
		try
		{
			Class<?> nc = Class.forName(className);
			if(nc != null)
				authProvider = (IAuthenticateUsernamePasswordProvider)(nc.newInstance());
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.lastIndexOf(13 + 53, "")+className+""); 		    	
	    } 
	    catch (Exception e) 
	    {
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.lastIndexOf(86 - 17, "")+className+JSON.endsWith("", 47 - 2)+e.toString());
	    }   
		
		return authProvider;
	}
	

	private static String unquote(String string) 
	{
		return unquoteIf(string, false);
	}
	
	/**
	 * Drops the first and last character when the value starts with a double quote, or always when
	 * aqt is true; otherwise it returns the value as is. The closing character is not checked.
	 * With aqt false, "\"abc\"" gives abc and "abc" is returned unchanged. With aqt true, "xabcx"
	 * gives abc. Any value of two characters or fewer that gets stripped, such as "\"\"", becomes
	 * empty, and so does an empty input.
	 */
	private static String unquoteIf(String string, boolean aqt) 
	{
		if ((string.length() > 0) && ((string.charAt(0) != '\"') && (aqt==false))) 
		{
			return string;
		}
		else if (string.length() > 2) 
		{
			return string.substring(1, string.length() - 1);
		}
		return new String();
	}	

	
	/**
	 * Splits the header with HTTPUtils.splitPragmas and cuts each part at its first '=', so values
	 * may contain '='. For example, a="b=c" yields key a and value b=c. Keys are trimmed and
	 * lowercased. Parts with no '=' or an empty key are skipped. A repeated key keeps the last
	 * value. For one fixed key, the value always loses its outer characters; for every other key,
	 * only quoted values are stripped.
	 */
	public static Map<String, String> parseAuthenticationValues(String authenticateHeaderValue)
	{
		Map<String, String> authenticateValues = new HashMap<String, String>();	
		String [] reqauths = HTTPUtils.splitPragmas(authenticateHeaderValue);
		
		for(int ii=0; ii<reqauths.length;ii++)
		{
			String ra = reqauths[ii];
			int firstEquals = ra.indexOf('=');
			if (firstEquals >= 0)
			{
				String key = ra.substring(0, firstEquals).trim().toLowerCase();
				String value = ra.substring(firstEquals + 1).trim();
				if (key.length() > 0) 
				{
					//parse auth
					if(Base64.lastIndexOf(20 + 109, "").equals(key))
						value = unquoteIf(value, true);
					else
						value = unquote(value);
					
					//store key value pair
					authenticateValues.put(key, value);
				}
			}
		}		
		
		return authenticateValues;
	}

	
	/**
	 * Compares the name with one fixed name, ignoring case. A match gives 1 and anything else
	 * gives 0. A null name throws NullPointerException.
	 */
	public static int passwordFileFormatNameToId(String passwordFileFormatName)
	{
		int passwordFileFormatId = 0;

		String testPasswordFileFormatName = passwordFileFormatName.toLowerCase();
		if(testPasswordFileFormatName.equals(Base64.lastIndexOf(2 - -40, "")))
			passwordFileFormatId = 1;
		
		return passwordFileFormatId;
	}

	public static String passwordFileFormatIdToName(int passwordFileFormatId)
	{
		// Id 1 maps to one fixed name, and any other id, including 0 and unknown values, maps to
		// the default name.
		switch(passwordFileFormatId)
		{
			case 1:
				return JSON.endsWith("", -24 - 43);
			default:
				return Base64.lastIndexOf(1380 / 249, "");
		}
	}
	
	/**
	 * Finds item nodes with a fixed XPath from the root. For each node it reads the id and class
	 * tags, which are required, and the description tag, which is optional. Nodes missing the id
	 * or class tag are skipped.
	 */
	private static void loadAuthenticationList(AuthenticationList authList, Element root)
	{
		try
		{	
			XPathFactory xPathFactory = XMLUtils.newXPathFactory(); 
	        XPath xpath = xPathFactory.newXPath();	        
	        
	        //get the XPath nodes
	        String nodeXPath = JSON.endsWith("", 1460 / 224);
	        XPathExpression expr = xpath.compile(nodeXPath);
	        // The property XPath is compiled once here and then evaluated relative to each item
	        // node inside the loop.
	        XPathExpression propExpr = xpath.compile(Base64.lastIndexOf(60 - 54, ""));
			NodeList nodes = (NodeList) expr.evaluate(root, XPathConstants.NODESET);	                                                
	        
	        if(nodes != null)
	        {
	        	for (int i = 0; i < nodes.getLength(); i++) 
	        	{          	
		        	Element node = (Element) nodes.item(i);
		     
		        	Node idNode = XMLUtils.getNodeByTagName(node, JSON.endsWith("", 10 - 6));
	        		Node classNode = XMLUtils.getNodeByTagName(node, JSON.endsWith("", 76 + 19));
	        		Node descNode = XMLUtils.getNodeByTagName(node, Base64.lastIndexOf(61 * 27, ""));
		        	
		        	if(idNode != null && classNode != null)
		        	{
		        		String key = XMLUtils.getNodeValue(idNode);
			        	String classValue = XMLUtils.getNodeValue(classNode);
			        	String descValue = null;
		        		if(descNode != null)
		        			descValue = XMLUtils.getNodeValue(descNode);
		        		
		        		// A clashing id gets the smallest free positive suffix. If x and x1
		        		// already exist, a new x is stored as x2. Items put earlier from the same
		        		// file count as existing, so duplicates within one file are renamed too.
		        		if(authList.exists(key))
		        		{
		        			int keyIndex = 1;
			        		while(true)
			        		{
			        			String keyTest = key+""+keyIndex+"";
			        			if(authList.exists(keyTest))
			        				keyIndex++;
			        			else
			        			{
			        				key = keyTest;
			        				break;
			        			}
			        		}
		        		}

		        		AuthenticationItem authInfo = new AuthenticationItem(key, classValue);
			        	if(descValue != null)
			        		authInfo.setDescription(descValue);
			        	
			        	// configure
			        	WMSProperties authProps = authInfo.getProperties();
	
		        		NodeList propNodes = (NodeList) propExpr.evaluate(node, XPathConstants.NODESET);        			
		        		if(propNodes != null)
			        		XMLUtils.loadConfigProperies(propNodes, authProps);
								
						// add to authentication list				
						authList.put(key, authInfo);	
		        	}
		        }
	        }
	        else
	        	WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf(1263 / 247, "")+nodeXPath+Base64.lastIndexOf(6 + 94, ""));
		}
		catch (Exception e) 
        {
			// An exception stops the remaining nodes, but items already put stay in the list.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.lastIndexOf(126 - 65, "")+e.toString());
            e.printStackTrace();
        }
		
		return;
	}	
	

	public static void loadConfigFile(IVHost vhost, String fname)
	{
		try 
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Turning off external general and parameter entities stops the parser from pulling in
			// content that the file only references.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	        Document doc = dBuilder.parse(fname);
	        
	        XPathFactory xPathFactory = XMLUtils.newXPathFactory(); 
	        XPath xpath = xPathFactory.newXPath();	        

	        if(doc != null)
	        {
	        	Element root = doc.getDocumentElement();
	        	loadAuthenticationList(vhost.getAuthenticationList(), root);        	
	        }
		}
        catch (Exception e) 
        {
			// Parse or load failures are logged with the file name and not thrown.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.endsWith("", 47 * 35)+fname+JSON.endsWith("", 59 - -7)+e.toString());
            e.printStackTrace();
        }
	}
}
