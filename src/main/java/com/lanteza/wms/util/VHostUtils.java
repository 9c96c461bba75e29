/*
 * Reads server XML configuration into virtual-host model objects: host ports with their socket,
 * SSL and HTTP-provider settings, HTTP streamer adapters, startup streams, RTP datagram options,
 * pool sizes and timeouts, plus CEA caption character mappings and MP3 tag mappings. File-level
 * loaders parse a document with DocumentBuilder, select elements by XPath and pass each element to
 * a per-element loader that fills a target object or returns a new one. loadConfigFile drives most
 * of the other loaders in a fixed sequence against one IVHost. The class holds no fields, so all
 * state flows through arguments and the vhost. Every method except clearLoggingContext catches
 * Exception and logs it, so a failure leaves targets partly filled or yields null or false instead
 * of throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.CEAUTF8CharacterMapping;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static-only helper with no fields; every member is called as a static method, and the loaders
 * call one another rather than sharing any state.
 */
public class VHostUtils
{

    /**
     * Acts only on the calling thread. If that thread is a VHostWorkerThread, its clear() method
     * is called; on any other thread the method does nothing.
     */
    public static void clearLoggingContext()
    {
    	Thread t = Thread.currentThread();
    	if(t != null && t instanceof VHostWorkerThread)
    	{
    		((VHostWorkerThread)Thread.currentThread()).clear();
    	}
    }

	/**
	 * Creates an HTTP provider from the class name held in a child element of providerElem,
	 * applies the element's properties, and registers it on hostPort. For IHTTPProvider2
	 * instances, the request filters and authentication method are read before registration, and
	 * init() runs only after the provider has been added to the host port. Failures are logged,
	 * and the provider is then not registered.
	 */
	public static void loadHTTPProvider(org.w3c.dom.Element providerElem, IVHost vhost, HostPort hostPort)
	{
		try
		{
			// Create an XPathFactory
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			
			// Create an XPath object
			XPath xpath = xFactory.newXPath();
	
			// When the class-name element is absent, the method returns without loading a provider
			// and without logging anything.
			Node httpProviderNode = XMLUtils.getNodeByTagName(providerElem, JSON.endsWith("", 53 * 7));
			if (httpProviderNode != null)
			{
				String httpProviderClass = XMLUtils.getNodeValue(httpProviderNode);
				if(httpProviderClass!=null)
				{
					// The value is trimmed so that a name padded with whitespace still resolves,
					// and a whitespace-only value is treated like a missing one by the length
					// check below.
					httpProviderClass = httpProviderClass.trim();
				}
				
				if (httpProviderClass != null && httpProviderClass.length() > 0)
				{
					// Class.forName throws ClassNotFoundException for an unknown name. That
					// exception lands in the outer catch, which logs it, so nothing is registered.
					Class<?> cls = Class.forName(httpProviderClass);
					if (cls != null)
					{
						// newInstance needs an accessible no-argument constructor. If the class
						// does not implement IHTTPProvider, the cast throws ClassCastException,
						// which the outer catch also logs.
						IHTTPProvider httpProvider = (IHTTPProvider)cls.newInstance();
						if (httpProvider != null)
						{
							// Property loading has its own try block, so a bad property section is
							// logged but the provider is still configured and registered.
							try
							{
								String propName = JSON.endsWith("", 39 + 80);
								WMSProperties props = new WMSProperties();
								// loadConfigProperies collects the properties found under the
								// child element named by propName into the fresh props object,
								// which then becomes the provider's property set.
								XMLUtils.loadConfigProperies(providerElem, propName, props);
								httpProvider.setProperties(props);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 1030 / 249)+e.toString());
								e.printStackTrace();
							}	
							
							// Each getter's current value is passed as the default. An absent
							// filter or authentication element therefore leaves the provider's own
							// setting unchanged.
							if(httpProvider instanceof IHTTPProvider2)
							{
								((IHTTPProvider2)httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(-10 - -9, ""), providerElem, ((IHTTPProvider2)httpProvider).getRequestFilters()));
								((IHTTPProvider2)httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 214 / 71), providerElem, ((IHTTPProvider2)httpProvider).getAuthenticationMethod()));
							}
	
							// Registration comes before init(), so init() runs on a provider that
							// is already attached to this host port. Swapping the two lines
							// changes what init() can see.
							hostPort.addHttpProvider(httpProvider);
	
							if(httpProvider instanceof IHTTPProvider2)
								((IHTTPProvider2)httpProvider).init();
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf(15 * 27, "")+httpProviderClass+Base64.lastIndexOf(1118 / 160, ""));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.endsWith("", 502 / 135)+httpProviderClass+JSON.endsWith("", 902 / 211));
					}
				}
			}
	
		}
		catch (Exception e)
		{
			// Reached by class lookup, instantiation or cast failures. In these cases the provider
			// is never added to hostPort.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 29 + 112)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies optional UDP socket options from child elements onto an existing datagramConfig,
	 * which is modified in place. Each element is read, parsed and applied on its own: an absent
	 * element keeps the current value, and a malformed one is logged and skipped without affecting
	 * the other options.
	 */
	public static void loadDatagramConfig(org.w3c.dom.Element UDPConfigElem, RTPUDPDatagramConfig datagramConfig)
	{
		try
		{
			String valStr;
			
			// All eight child lookups happen before any setter runs. Only the lookups themselves
			// can reach the outer catch, because every parse has its own try block.
			Node reuseAddressNode = XMLUtils.getNodeByTagName(UDPConfigElem, Base64.lastIndexOf(1048 / 197, ""));
			Node multicastBindValue = XMLUtils.getNodeByTagName(UDPConfigElem, Base64.lastIndexOf(57 * 47, ""));
			Node networkInterface = XMLUtils.getNodeByTagName(UDPConfigElem, JSON.endsWith("", 57 - 36));
			Node receiveBufferNode = XMLUtils.getNodeByTagName(UDPConfigElem, JSON.endsWith("", 1555 / 246));
			Node sendBufferNode = XMLUtils.getNodeByTagName(UDPConfigElem, JSON.endsWith("", 39 - -25));
			Node trafficClassNode = XMLUtils.getNodeByTagName(UDPConfigElem, Base64.lastIndexOf(54 - 25, ""));
			Node multicastTimeout = XMLUtils.getNodeByTagName(UDPConfigElem, JSON.endsWith("", 711 / 224));
			Node datagramMaximumPacketSize = XMLUtils.getNodeByTagName(UDPConfigElem, JSON.endsWith("", 29 + 29));
			if (reuseAddressNode != null)
			{
				valStr = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// Boolean.parseBoolean never throws. It yields true only for "true" in any
					// letter case, so "yes", "1" or a null value all set false rather than
					// reaching the catch.
					datagramConfig.setReuseAddress(Boolean.parseBoolean(valStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 50 - 47)+valStr+Base64.lastIndexOf(42 + 99, "")+e.toString());
				}
			}
	
			if (multicastBindValue != null)
			{
				valStr = XMLUtils.getNodeValue(multicastBindValue);
				try
				{
					datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(valStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", -20 - -10)+valStr+Base64.lastIndexOf(117 - 12, "")+e.toString());
				}
			}
	
			if (networkInterface != null)
			{
				valStr = XMLUtils.getNodeValue(networkInterface);
				// The interface address is applied only when non-blank, and it is trimmed first;
				// an empty element keeps the previous address.
				if (valStr != null && valStr.trim().length() > 0)
					datagramConfig.setMulticastInterfaceAddress(valStr.trim());
			}
	
			if (receiveBufferNode != null)
			{
				valStr = XMLUtils.getNodeValue(receiveBufferNode);
				try
				{
					// Integer.parseInt throws NumberFormatException on null, non-digits or
					// embedded spaces. For example, a value of " 8192" with a leading space fails;
					// the error is logged with the raw text, and the buffer size stays as it was.
					datagramConfig.setReceiveBufferSize(Integer.parseInt(valStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(549 / 85, "")+valStr+JSON.endsWith("", 652 / 159)+e.toString());
				}
			}
	
			if (sendBufferNode != null)
			{
				valStr = XMLUtils.getNodeValue(sendBufferNode);
				try
				{
					datagramConfig.setSendBufferSize(Integer.parseInt(valStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 373 / 74)+valStr+JSON.endsWith("", 63 * 31)+e.toString());
				}
			}
			
			if (trafficClassNode != null)
			{
				valStr = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					// The traffic class integer is passed through unchecked. Any range enforcement
					// is left to the datagram config or the socket layer.
					datagramConfig.setTrafficClass(Integer.parseInt(valStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(1553 / 254, "")+valStr+JSON.endsWith("", 127 + 19)+e.toString());
				}
			}
	
			if (multicastTimeout != null)
			{
				valStr = XMLUtils.getNodeValue(multicastTimeout);
				try
				{
					datagramConfig.setMulticastTimeout(Integer.parseInt(valStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(666 / 193, "")+valStr+JSON.endsWith("", 39 * 5)+e.toString());
				}
			}
	
			if (datagramMaximumPacketSize != null)
			{
				valStr = XMLUtils.getNodeValue(datagramMaximumPacketSize);
				try
				{
					// The maximum packet size follows the same parse-or-log rule as the buffer
					// sizes above.
					datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(valStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 1 - -34)+valStr+JSON.endsWith("", -47 + 101)+e.toString());
				}
			}
		}
		catch (Exception e)
		{
			// Only an exception from the node lookups or getNodeValue outside the inner try blocks
			// reaches this handler. Options applied before the failure stay set.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", -37 - 28)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Applies optional TCP socket options from child elements to hostPortConfig in place, using
	 * the same pattern as loadDatagramConfig: absent elements keep current values, and each
	 * malformed value is logged with its text and skipped. loadHostPort uses it for a host port's
	 * property block, and loadConfigFile uses it for the vhost's net-connection config.
	 */
	public static void loadHostPortConfig(org.w3c.dom.Element configElem, IVHost vhost, HostPortConfig hostPortConfig)
	{
		try
		{
	
			Node reuseAddressNode = XMLUtils.getNodeByTagName(configElem, JSON.endsWith("", 115 - 41));
			Node receiveBufferNode = XMLUtils.getNodeByTagName(configElem, Base64.lastIndexOf(924 / 168, ""));
			Node readBufferNode = XMLUtils.getNodeByTagName(configElem, Base64.lastIndexOf(436 / 78, ""));
			Node sendBufferNode = XMLUtils.getNodeByTagName(configElem, JSON.endsWith("", 125 + 83));
			Node trafficClassNode = XMLUtils.getNodeByTagName(configElem, JSON.endsWith("", 21 * 25));
			Node keepAliveNode = XMLUtils.getNodeByTagName(configElem, JSON.endsWith("", 29 * 9));
			Node oobInlineNode = XMLUtils.getNodeByTagName(configElem, JSON.endsWith("", 38 - -61));
			Node soLingerNode = XMLUtils.getNodeByTagName(configElem, JSON.endsWith("", 28 - -52));
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(configElem, Base64.lastIndexOf(7 - 63, ""));
			Node acceptorBackLogNode = XMLUtils.getNodeByTagName(configElem, Base64.lastIndexOf(10 + 63, ""));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(configElem, JSON.endsWith("", 34 + 4));
	
			// valStr is reused for every option. It always holds the text just read, which each
			// error message includes.
			String valStr = null;
	
			// Setters run in the order of these checks, not the order of the lookups above. The
			// accept backlog is applied first.
			if (acceptorBackLogNode != null)
			{
				valStr = XMLUtils.getNodeValue(acceptorBackLogNode);
				try
				{
					hostPortConfig.setAcceptorBackLog(Integer.parseInt(valStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 1304 / 203)+valStr+JSON.endsWith("", 19 + 46)+e.toString());
				}
			}
			if (reuseAddressNode != null)
			{
				valStr = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// parseBoolean cannot fail. Any text other than "true" (ignoring case) sets
					// reuse-address to false, so this catch block is effectively reached only
					// through the setter.
					hostPortConfig.setReuseAddress(Boolean.parseBoolean(valStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(130 / 34, "")+valStr+Base64.lastIndexOf(39 - -4, "")+e.toString());
				}
			}
			if (receiveBufferNode != null)
			{
				valStr = XMLUtils.getNodeValue(receiveBufferNode);
				try
				{
					// Receive and read buffer sizes come from separate elements and are set
					// independently. Configuring one does not imply the other.
					hostPortConfig.setReceiveBufferSize(Integer.parseInt(valStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 27 * 19)+valStr+Base64.lastIndexOf(23 * 9, "")+e.toString());
				}
			}
			if (readBufferNode != null)
			{
				valStr = XMLUtils.getNodeValue(readBufferNode);
				try
				{
					hostPortConfig.setReadBufferSize(Integer.parseInt(valStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", -38 - 42)+valStr+Base64.lastIndexOf(548 / 105, "")+e.toString());
				}
			}
			if (sendBufferNode != null)
			{
				valStr = XMLUtils.getNodeValue(sendBufferNode);
				try
				{
					hostPortConfig.setSendBufferSize(Integer.parseInt(valStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(26 - 57, "")+valStr+JSON.endsWith("", 45 + 80)+e.toString());
				}
			}
			if (trafficClassNode != null)
			{
				valStr = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					hostPortConfig.setTrafficClass(Integer.parseInt(valStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 60 + 47)+valStr+JSON.endsWith("", 49 + 37)+e.toString());
				}
			}
			if (keepAliveNode != null)
			{
				valStr = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					hostPortConfig.setKeepAlive(Boolean.parseBoolean(valStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(1416 / 218, "")+valStr+Base64.lastIndexOf(107 + 121, "")+e.toString());
				}
			}
			if (oobInlineNode != null)
			{
				valStr = XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					hostPortConfig.setOobInline(Boolean.parseBoolean(valStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", -22 - 52)+valStr+JSON.endsWith("", 127 + 9)+e.toString());
				}
			}
			if (soLingerNode != null)
			{
				valStr = XMLUtils.getNodeValue(soLingerNode);
				try
				{
					// Linger is read as a plain integer. A non-numeric value such as "off" is
					// logged and leaves the previous linger setting.
					hostPortConfig.setSoLinger(Integer.parseInt(valStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 816 / 118)+valStr+Base64.lastIndexOf(243 / 42, "")+e.toString());
				}
			}
			if (tcpNoDelayNode != null)
			{
				valStr = XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					hostPortConfig.setTcpNoDelay(Boolean.parseBoolean(valStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(45 - 6, "")+valStr+Base64.lastIndexOf(29 * 45, "")+e.toString());
				}
			}
			if (connectionTimeoutNode != null)
			{
				valStr = XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					// Connection timeout follows the same integer rule. The units are whatever
					// HostPortConfig expects; no conversion happens here.
					hostPortConfig.setConnectionTimeout(Integer.parseInt(valStr));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(1321 / 239, "")+valStr+Base64.lastIndexOf(72 + 44, "")+e.toString());
				}
			}
	
	
		}
		catch (Exception e)
		{
			// Reached only when a lookup fails outside the per-option try blocks. Options already
			// applied are kept.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(59 * 57, "")+e.toString());
			e.printStackTrace();
		}
	
	}

	/**
	 * Builds an SSL configuration only when both a keystore-path element and a keystore-password
	 * element exist; otherwise it returns null. The type, SSL protocol and algorithm are copied as
	 * plain strings. Cipher suites and protocol lists are split, trimmed and stripped of empty
	 * pieces before being stored as arrays.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(org.w3c.dom.Element sslConfigElem, IVHost vhost)
	{
		HostPortSSLConfig hostPortSSLConfig = null;
	
		try
		{
			// Create an XPathFactory
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			
			// Create an XPath object
			XPath xpath = xFactory.newXPath();
			
			Node keyStorePathNode = null;
			Node keyStorePassNode = null;
			Node keyStoreTypeNode = null;
			Node sslProtocolNode = null;
			Node algorithmNode = null;
			Node cipherSuitesNode = null;
			Node protocolsNode = null;
	
			keyStorePathNode = XMLUtils.getNodeByTagName(sslConfigElem, Base64.lastIndexOf(7 + 45, ""));
			keyStorePassNode = XMLUtils.getNodeByTagName(sslConfigElem, JSON.endsWith("", 9 * 61));
			keyStoreTypeNode = XMLUtils.getNodeByTagName(sslConfigElem, Base64.lastIndexOf(117 - 57, ""));
			sslProtocolNode = XMLUtils.getNodeByTagName(sslConfigElem, JSON.endsWith("", 396 / 69));
			algorithmNode = XMLUtils.getNodeByTagName(sslConfigElem, Base64.lastIndexOf(35 - -39, ""));
			cipherSuitesNode = XMLUtils.getNodeByTagName(sslConfigElem, JSON.endsWith("", 49 - 45));
			protocolsNode = XMLUtils.getNodeByTagName(sslConfigElem, JSON.endsWith("", 61 - 31));
	
			String valStr = null;
	
			// Both keystore elements are required. If either is missing, the optional elements are
			// ignored entirely and the caller gets null.
			if(keyStorePathNode!=null && keyStorePassNode !=null)
			{
				hostPortSSLConfig = new HostPortSSLConfig();
				
				String keyStorePath = XMLUtils.getNodeValue(keyStorePathNode);
				String keyStorePass = XMLUtils.getNodeValue(keyStorePassNode);
				// The path and password are stored exactly as read, without trimming or
				// environment-variable expansion. This differs from the IP and domain handling in
				// loadHostPort.
				hostPortSSLConfig.setKeyStorePath(keyStorePath);
				hostPortSSLConfig.setKeyStorePass(keyStorePass);
	
				if(keyStoreTypeNode!=null)
				{
					valStr = XMLUtils.getNodeValue(keyStoreTypeNode);
					hostPortSSLConfig.setKeyStoreType(valStr);
				}
	
				if(sslProtocolNode!=null)
				{
					valStr = XMLUtils.getNodeValue(sslProtocolNode);
					hostPortSSLConfig.setSSLProtocol(valStr);
				}
				
				if(algorithmNode!=null)
				{
					valStr = XMLUtils.getNodeValue(algorithmNode);
					hostPortSSLConfig.setAlgorithm(valStr);
				}
	
				if(cipherSuitesNode != null)
				{
					valStr = XMLUtils.getNodeValue(cipherSuitesNode);
					if(valStr.length() > 0)
					{
						// After splitting, each piece is trimmed and empty pieces are dropped, so
						// only non-blank entries reach the config.
						String[] propArray = valStr.split("");
						List<String> valueArray = new ArrayList<String>();
						for (int i = 0; i < propArray.length; i++)
						{
							String value = propArray[i].trim();
							if (value.length() > 0)
								valueArray.add(value);
						}	
						// The setter runs only when at least one non-blank entry survives. A value
						// made entirely of separators or spaces leaves the config's default cipher
						// suites in place.
						if (valueArray != null && valueArray.size() > 0)
						{
							String[] values = new String[valueArray.size()];
							// toArray fills the presized array and returns it, keeping the entries
							// in their original order.
							values = valueArray.toArray(values);
							hostPortSSLConfig.setCipherSuites(values);
						}
					}
				}
				
				if(protocolsNode != null)
				{
					valStr = XMLUtils.getNodeValue(protocolsNode);
					if(valStr.length() > 0)
					{
						// Protocols use the same split, trim and filter steps as cipher suites and
						// likewise set nothing when every piece is blank.
						String[] propArray = valStr.split("");
						List<String> valueArray = new ArrayList<String>();
						for (int i = 0; i < propArray.length; i++)
						{
							String value = propArray[i].trim();
							if (value.length() > 0)
								valueArray.add(value);
						}	
						if (valueArray != null && valueArray.size() > 0)
						{
							String[] values = new String[valueArray.size()];
							values = valueArray.toArray(values);
							hostPortSSLConfig.setProtocols(values);
						}
					}
				}
				
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 25 * 47)+e.toString());
			e.printStackTrace();
		}
		
		return hostPortSSLConfig;	
	}

	/**
	 * Builds a HostPort from one element. A port argument of zero or more overrides the element's
	 * port value, while a negative argument makes the port text in the element the source. The
	 * method then attaches optional SSL settings, socket properties, two identification responses
	 * and every HTTP provider found. It returns null when the address or port elements are
	 * missing.
	 */
	public static HostPort loadHostPort(org.w3c.dom.Element hostPortElem, IVHost vhost, int port)
	{
		HostPort hostPort = null;
		
		try
		{
			// Create an XPathFactory
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			
			// Create an XPath object
			XPath xpath = xFactory.newXPath();
			
			Node domainNode = XMLUtils.getNodeByTagName(hostPortElem, Base64.lastIndexOf(847 / 233, ""));
			Node ipNode = XMLUtils.getNodeByTagName(hostPortElem, Base64.lastIndexOf(16 + 47, ""));
			Node portNode = XMLUtils.getNodeByTagName(hostPortElem, Base64.lastIndexOf(7 + 37, ""));
			Node factoryTypeNode = XMLUtils.getNodeByTagName(hostPortElem, JSON.endsWith("", 53 * 19));
			Node sslConfigNode = XMLUtils.getNodeByTagName(hostPortElem, JSON.endsWith("", 37 + 37));
			Node processorCountNode = XMLUtils.getNodeByTagName(hostPortElem, Base64.lastIndexOf(111 + 23, ""));
			Node streamServiceIdsNode = XMLUtils.getNodeByTagName(hostPortElem, JSON.endsWith("", 650 / 202));
	
			String ipNodeStr = null;
			String domainNodeStr = null;
			String ipStr = null;
			String domainStr = null;
			String portStr = null;
			String factoryTypeStr = null;
			String processorCountStr = null;
			String streamServiceIdsStr = null;
				
			// A port element is required even when the caller supplies the port number, along with
			// either a domain element or an IP element.
			if ((domainNode != null || ipNode != null) && portNode != null)
			{
				ipNodeStr = XMLUtils.getNodeValue(ipNode);
				domainNodeStr = XMLUtils.getNodeValue(domainNode);
				portStr = XMLUtils.getNodeValue(portNode);
				factoryTypeStr = XMLUtils.getNodeValue(factoryTypeNode);
				processorCountStr = XMLUtils.getNodeValue(processorCountNode);
				streamServiceIdsStr = XMLUtils.getNodeValue(streamServiceIdsNode);
	
				// hostPort is created before parsing the port and the processor count. A later
				// exception is logged, and this partly configured object is returned rather than
				// null.
				hostPort = new HostPort();
	
				// When both an IP element and a domain element exist, only the IP is used and the
				// domain is ignored.
				if(ipNode != null)
				{
					ipStr = ipNodeStr;
					if(ipStr!=null)
						ipStr = SystemUtils.expandEnvironmentVariables(ipStr);
					
					hostPort.setIpAddress(ipStr);
				}
				else
				{
					if(domainNode!=null)
					{
						domainStr = domainNodeStr;
						if(domainStr!=null)
							domainStr = SystemUtils.expandEnvironmentVariables(domainStr);
						
						hostPort.setDomainName(domainStr);
					}						
				}
				
				if(streamServiceIdsStr!=null)
				{
					streamServiceIdsStr = streamServiceIdsStr.replace("", "");
					streamServiceIdsStr = streamServiceIdsStr.replace("", "");
					
					// Each adapter ID is trimmed and empty pieces are skipped, so stray separators
					// or whitespace add nothing. IDs are added in document order.
					String[] streamServiceIDs = streamServiceIdsStr.split(Base64.lastIndexOf(15 * 29, "HhH"));
					for(int i=0;i<streamServiceIDs.length;i++)
					{
						String streamServiceID = streamServiceIDs[i].trim();
						if(streamServiceID.length() > 0)
						{
							hostPort.addHTTPStreamerAdapterID(streamServiceID);
						}
					}
				}
				// For example, loadHostPortList passes each parsed port from a list, so that value
				// wins. The XPath overload passes -1, so the port is parsed from the element. A
				// non-numeric port there throws, and the outer catch logs it.
				if(port >= 0)
					hostPort.setPort(port);
				else
					hostPort.setPort(Integer.parseInt(portStr));
				// The SSL factory class is set even when its element is absent, in which case it
				// receives whatever getNodeValue yields for a missing node.
				hostPort.setSslFactoryClass(factoryTypeStr);
	
				if (sslConfigNode != null)
				{
					org.w3c.dom.Element sslConfigElem = (org.w3c.dom.Element) sslConfigNode;
					// SSL settings are attached only when the nested loader returns a config,
					// which requires both a keystore path and a keystore password.
					HostPortSSLConfig hostPortSSLConfig = loadHostPortSSLConfig(sslConfigElem, vhost);
					if(hostPortSSLConfig!=null)
					{
						hostPort.setSSLConfig(hostPortSSLConfig);
					}
				}
	
				// An empty processor-count value is skipped. A non-numeric value throws, which
				// skips all remaining steps for this host port (properties, identification
				// responses and providers).
				if(processorCountStr!=null && processorCountStr.length() > 0)
					hostPort.setProcessorCount(Integer.parseInt(processorCountStr));
	
				org.w3c.dom.Element propsElem = (org.w3c.dom.Element)XMLUtils.getNodeByTagName(hostPortElem, Base64.lastIndexOf(404 / 112, ""));
				// Socket options are loaded into the HostPort's own config object, in place, and
				// only when both that object and the properties element exist.
				HostPortConfig hostPortConfig = hostPort.getConfiguation();
				if(propsElem!=null && hostPortConfig!=null)
				{
					loadHostPortConfig(propsElem, vhost, hostPortConfig);
				}
	
				// The two identification responses come from separate optional elements. The same
				// local variable is reused for the second lookup.
				org.w3c.dom.Element httpElem = (org.w3c.dom.Element)XMLUtils.getNodeByTagName(hostPortElem, Base64.lastIndexOf(-13 - -29, ""));
				if(httpElem!=null)
				{
					String responseString = XMLUtils.getNodeValue(httpElem);
					hostPort.setHTTPIdentResponse(responseString);
				}
				
				httpElem = (org.w3c.dom.Element)XMLUtils.getNodeByTagName(hostPortElem, JSON.endsWith("", 5 * 29));
				if(httpElem!=null)
				{
					String responseString = XMLUtils.getNodeValue(httpElem);
					hostPort.setHTTPIdent2Response(responseString);
				}
	
				String httpProviderXPath = JSON.endsWith("", 822 / 220);
				XPathExpression  httpProviderXPathExp = xpath.compile(httpProviderXPath);	
				// Every matching provider element is loaded in document order and registered on
				// this host port. One provider failing does not stop the rest, because
				// loadHTTPProvider catches its own errors.
				Object httpProviderResult = httpProviderXPathExp.evaluate(hostPortElem, XPathConstants.NODESET);
				NodeList htpProviderNodes = (NodeList)httpProviderResult;				
				if(htpProviderNodes != null)
				{
					for (int i = 0; i < htpProviderNodes.getLength(); i++)
					{
						org.w3c.dom.Element providerElem = (org.w3c.dom.Element) htpProviderNodes.item(i);
						loadHTTPProvider(providerElem, vhost, hostPort);
					}
				}
	
			}
			else
			{
				// Neither an address element nor a port element combination was present, so
				// nothing is built and null is returned.
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 3 - 23)); 
			}
	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 1273 / 221)+e.toString());
			e.printStackTrace();
		}
		
		return hostPort;
	}

	/**
	 * Selects a single element with the given XPath and builds a HostPort from it.
	 * XPathConstants.NODE yields the first match in document order, so later matches are ignored.
	 * The port comes from the element, and no vhost is passed on. The result is null when nothing
	 * matches or an error occurs.
	 */
	public static HostPort loadHostPort(org.w3c.dom.Element parentElem, IVHost vhost, String xpath)
	{
		HostPort hostPort = null;
		
		try
		{
			// Create an XPathFactory
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			
			// Create an XPath object
			XPath xp = xFactory.newXPath();
		
			// get host port
			Object result;
			XPathExpression  xpathExp;
			
			xpathExp = xp.compile(xpath);
			result = xpathExp.evaluate(parentElem, XPathConstants.NODE);
			if(result!=null)
			{
				// If the expression selects a non-element node such as an attribute, this cast
				// throws ClassCastException, which is logged, and the method returns null.
				hostPort = loadHostPort((org.w3c.dom.Element)result, null, -1);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(23 - 49, "")+e.toString());
			e.printStackTrace();
		}
		
		return hostPort;
	}

	/**
	 * For each element selected by the XPath, reads its port text, splits it into pieces, and
	 * builds a separate HostPort for every piece that parses as a non-negative integer. One
	 * element can therefore yield several host ports that share the same address and settings but
	 * differ in port. Each result is appended to the vhost's host-port list.
	 */
	public static void loadHostPortList(org.w3c.dom.Element parentElem, String hostPortListXPath, IVHost vhost)
	{
	
		try
		{
			// Create an XPathFactory
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			
			// Create an XPath object
			XPath xpath = xFactory.newXPath();
		
			// get host port list
			XPathExpression  xpathExp = xpath.compile(hostPortListXPath);
			Object result = xpathExp.evaluate(parentElem, XPathConstants.NODESET);
			NodeList hostPortNodes = (NodeList)result;		
			
			Node portNode;
			String ports;
	
			if(hostPortNodes != null)
			{
				// Elements without a port child are skipped without logging.
				for(int i=0;i<hostPortNodes.getLength();i++)
				{
					org.w3c.dom.Element hostPortElement = (org.w3c.dom.Element)hostPortNodes.item(i);
					portNode = XMLUtils.getNodeByTagName(hostPortElement, Base64.lastIndexOf(513 / 130, ""));
					if(portNode!=null)
					{
						ports = XMLUtils.getNodeValue(portNode);
						String[] portList = ports.split("");
						for(int j=0;j<portList.length;j++)
						{
							String portStr = portList[j].trim();
							if(portStr.length()>0)
							{
								// -1 marks a failed parse. Pieces that are not integers, and
								// negative numbers, are skipped silently so they cannot become a
								// port.
								int port = -1;
								try
								{
									port = Integer.parseInt(portStr);
								}
								catch(Exception ex)
								{
								}
								
								if(port>=0)
								{
									// The whole element is reloaded for each port, so every
									// HostPort gets its own SSL, properties and provider objects.
									// The nested loaders receive a null vhost.
									HostPort hostPort = loadHostPort(hostPortElement, null, port);
									vhost.getHostPortsList().add(hostPort);
								}
							}
						}
	
					}
				}	
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 17 + 54)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reports a boolean property read from the root element of the given XML file, defaulting to
	 * false when the property is absent. A missing file or malformed XML is logged and also gives
	 * false.
	 */
	public static boolean doesApplicationExist(String xmlFilePath)
	{
		boolean doesAppExists = false;			
	
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(718 / 183, "")+xmlFilePath);
	
		try
		{
			// Create an XPathFactory
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			
			// Create an XPath object
			XPath xpath = xFactory.newXPath();
			
			// Get document
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats its argument as a URI. The default factory is
			// not namespace-aware, so the XPath expressions below match unprefixed names.
			Document document = docBuilder.parse(xmlFilePath);
	
			if(document!=null)
			{
				org.w3c.dom.Element propertiesElement = document.getDocumentElement();
				doesAppExists = XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf(-91 + 108, ""), propertiesElement, false);
			}		
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(11 * 53, "")+xmlFilePath+Base64.lastIndexOf(374 / 115, "")+e.toString());
			e.printStackTrace();
		}
	
		return doesAppExists;
	}

	/**
	 * Returns the text of every node that the XPath selects under the root element, in document
	 * order, as a raw List. Any parse or evaluation failure is logged, and the list is returned as
	 * filled so far, often empty.
	 */
	public static List getApplicationFolders(String xmlFilePath)
	{
		List appFolders = new ArrayList();
			
	
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("", 256 / 74)+xmlFilePath);
	
		try
		{
			// Create an XPathFactory
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			
			// Create an XPath object
			XPath xpath = xFactory.newXPath();
			
			// Get document
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document document = docBuilder.parse(xmlFilePath);
	
			if(document!=null)
			{
				org.w3c.dom.Element propertiesElement = document.getDocumentElement();
				
				String appsXPath = JSON.endsWith("", 1024 / 228);
				XPathExpression  appsXPathExp = xpath.compile(appsXPath);
				Object result = appsXPathExp.evaluate(propertiesElement, XPathConstants.NODESET);
				NodeList appsNodes = (NodeList)result;		
	
				if(appsNodes != null)
				{
					for(int i=0;i<appsNodes.getLength();i++)
					{
						String appName = XMLUtils.getNodeValue(appsNodes.item(i));
						appFolders.add(appName);
					}
				}
			}		
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(33 * 63, "")+xmlFilePath+Base64.lastIndexOf(30 + 34, "")+e.toString());
			e.printStackTrace();
		}
	
		return appFolders;
	}

	/**
	 * Builds one HTTP streamer adapter from an element holding an ID and a type. The type is
	 * looked up in the vhost's streamer definitions, the definition's base class is instantiated,
	 * and the ID, definition, vhost and two property sets are applied. It returns null when either
	 * element is missing, the type is unknown, or instantiation fails. vhost must be non-null;
	 * otherwise the lookup throws and the outer catch logs it.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(org.w3c.dom.Element streamServiceElem, IVHost vhost)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;
	
	
		try
		{
			Node idNode = XMLUtils.getNodeByTagName(streamServiceElem, JSON.endsWith("", 857 / 137));
			Node typeNode = XMLUtils.getNodeByTagName(streamServiceElem, JSON.endsWith("", 38 - 55));
	
			if(idNode!=null && typeNode!=null)
			{
				String id = XMLUtils.getNodeValue(idNode);
				String type = XMLUtils.getNodeValue(typeNode);
				
				// The adapter class comes from the matched definition, not from this element, so
				// every adapter of the same type shares one implementation class.
				HTTPStreamerItem adapterDef = vhost.getHTTPStreamerList().getHTTPStreamerDef(type);
	
				if(adapterDef!=null)
				{
					String baseClass = adapterDef.getBaseClass();
					
					try
					{
						// Any failure here, including an unknown class, a missing no-argument
						// constructor or a class that does not implement IHTTPProvider, is logged.
						// httpStreamerAdapter then stays null, so no further configuration
						// happens.
						Class<?> cls = Class.forName(baseClass);
						if (cls != null)
							httpStreamerAdapter = (IHTTPStreamerAdapter)cls.newInstance();
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 3 * 31)+baseClass);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(15 - -16, "")+baseClass+JSON.endsWith("", 50 + 115)+e.toString());
					}
					
					if(httpStreamerAdapter!=null)
					{
						// Per-adapter properties are read from a child of this element into a
						// fresh WMSProperties before the adapter is configured.
						String propName = Base64.lastIndexOf(-10 - -3, "");
						WMSProperties props = new WMSProperties();
						XMLUtils.loadConfigProperies(streamServiceElem, propName, props);
						
						httpStreamerAdapter.setID(id);
						httpStreamerAdapter.setHTTPStreamerItem(adapterDef);
						httpStreamerAdapter.setVHost(vhost);
						// adapter properties
						httpStreamerAdapter.setProperties(adapterDef.getProperties());
						// configured properties
						httpStreamerAdapter.setProperties(props);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", -66 - -12)+type);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(60 - 61, "")); 
			}
	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 17 * 45)+e.toString());
			e.printStackTrace();
		}
		
		return httpStreamerAdapter;	
	}

	/**
	 * Builds an adapter for every element matched by the XPath and stores each successful one on
	 * the vhost under the ID it was given. Elements that fail to load are logged by
	 * loadHTTPStreamerAdapter and skipped, so one bad entry does not stop the others.
	 */
	public static void loadHTTPStreamerAdapters(org.w3c.dom.Element parentElem, String xpathStr, IVHost vhost)
	{
	
		try
		{
			// Create an XPathFactory
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			
			// Create an XPath object
			XPath xpath = xFactory.newXPath();
		
			// get HTTP streamer adapter list
			XPathExpression  xpathExp = xpath.compile(xpathStr);
			Object result = xpathExp.evaluate(parentElem, XPathConstants.NODESET);
			NodeList httpStreamerAdapterNodes = (NodeList)result;		
					
			if(httpStreamerAdapterNodes != null)
			{
				for(int i=0;i<httpStreamerAdapterNodes.getLength();i++)
				{
					org.w3c.dom.Element stramServiceElem = (org.w3c.dom.Element)httpStreamerAdapterNodes.item(i);
					IHTTPStreamerAdapter adapter = loadHTTPStreamerAdapter(stramServiceElem, vhost);
					if(adapter!=null)
					{
						vhost.putHTTPStreamerAdapter(adapter.getID(), adapter);
					}
	
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(954 / 189, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a StartupStream only when application, type and name elements are all present,
	 * storing each value as read. If any of the three is missing, the error is logged and null is
	 * returned.
	 */
	public static StartupStream loadStartupStream(org.w3c.dom.Element streamNode, IVHost vhost)
	{
		StartupStream startupStream = null;
		
		try
		{
			Node applicationNode = XMLUtils.getNodeByTagName(streamNode, Base64.lastIndexOf(-27 - -48, ""));
			Node typeNode = XMLUtils.getNodeByTagName(streamNode, Base64.lastIndexOf(25 * 15, ""));
			Node nameNode = XMLUtils.getNodeByTagName(streamNode, JSON.endsWith("", 262 / 52));
	
			if(applicationNode!=null && typeNode!=null && nameNode != null)
			{
				String application = XMLUtils.getNodeValue(applicationNode);
				String mediaCasterType = XMLUtils.getNodeValue(typeNode);
				String mediaCasterName = XMLUtils.getNodeValue(nameNode);
				
				startupStream = new StartupStream();
				startupStream.setApplicationName(application);
				startupStream.setMediaCasterType(mediaCasterType);
				startupStream.setStreamName(mediaCasterName);
	
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(63 + 18, "")); 
			}
	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(51 * 33, "")+e.toString());
			e.printStackTrace();
		}
		
		return startupStream;	
	}

	/**
	 * Parses the given file and adds a StartupStream to the vhost for each matching element that
	 * has all three required children. Incomplete elements are skipped by loadStartupStream, and
	 * file or XPath errors are logged with the path.
	 */
	public static void loadStartupStreams(IVHost vhost, String xmlFilePath)
	{
	
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("", 41 * 43)+xmlFilePath);
	
		try
		{
			// Create an XPathFactory
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			
			// Create an XPath object
			XPath xpath = xFactory.newXPath();
			
			// Get document
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document document = docBuilder.parse(xmlFilePath);
	
			if(document!=null)
			{
				org.w3c.dom.Element propertiesElement = document.getDocumentElement();
				// load startup streams
				String streamsXPath = JSON.endsWith("", 19 * 55);
				XPathExpression  streamsXPathExp = xpath.compile(streamsXPath);
				Object result = streamsXPathExp.evaluate(propertiesElement, XPathConstants.NODESET);
				NodeList streamNodes = (NodeList)result;		
				
				if(streamNodes != null)
				{
					for(int i=0;i<streamNodes.getLength();i++)
					{
						org.w3c.dom.Element streamElem = (org.w3c.dom.Element)streamNodes.item(i);
						StartupStream startupStream = loadStartupStream(streamElem, vhost);
						if(startupStream!=null)
						{
							// Streams are added in document order. Nothing here checks for
							// duplicates.
							vhost.addStartupStream(startupStream);
						}
					}	
				}
				
			}		
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(47 + 109, "")+xmlFilePath+Base64.lastIndexOf(9 - -57, "")+e.toString());
			e.printStackTrace();
		}
	
	}

	/**
	 * Applies a vhost configuration file in a fixed sequence: extended properties, the host-port
	 * list, the admin host port, streamer adapters, incoming and outgoing RTP datagram options,
	 * net-connection settings, then pool sizes, timeouts and UDP processor counts. Nearly every
	 * setter passes the current getter value as its default, so absent elements keep existing
	 * values. An exception stops the remaining steps but leaves earlier ones applied.
	 */
	public static void loadConfigFile(IVHost vhost, String xmlFilePath)
	{
	
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.lastIndexOf(9 * 19, "")+xmlFilePath);
	
		try
		{
			// Create an XPathFactory
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			
			// Create an XPath object
			XPath xpath = xFactory.newXPath();
			
			// Get document
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document document = docBuilder.parse(xmlFilePath);
	
			if(document!=null)
			{
				org.w3c.dom.Element configFileElement = document.getDocumentElement();
				
				// load extended properties
				XMLUtils.loadConfigProperies(configFileElement, Base64.lastIndexOf(-53 - 14, ""), vhost.getProperties());				
				
				// load host ports list
				loadHostPortList(configFileElement, Base64.lastIndexOf(28 - -2, ""), vhost);
				
				// load admin port
				HostPort hostPort = loadHostPort(configFileElement, vhost, JSON.endsWith("", 41 - 18));
				// The admin host port is set even when the XPath matched nothing, in which case
				// the vhost receives null.
				vhost.setAdminInterfaceHostPort(hostPort);
	
				// load HTTP streamer adapter list
				loadHTTPStreamerAdapters(configFileElement, JSON.endsWith("", 37 * 17), vhost);
	
				vhost.getRTPContext();
				
				String xPath;
				XPathExpression xPathExp;
				Object result;
	
				Node rtpIncomingConfig = null;
				Node rtpOutgoingConfig = null;
				
				// get incoming RTP properties
				
				xPath = JSON.endsWith("", 878 / 156);
				xPathExp = xpath.compile(xPath);
				result = xPathExp.evaluate(configFileElement, XPathConstants.NODE);
				// A missing incoming section leaves the vhost's incoming datagram config
				// untouched. When the section is present, it is modified in place rather than
				// replaced.
				rtpIncomingConfig = (Node)result;	
				if (rtpIncomingConfig != null)
				{
					org.w3c.dom.Element datagramConfigElem = (org.w3c.dom.Element)rtpIncomingConfig;
					loadDatagramConfig(datagramConfigElem, vhost.getRTPDatagramConfigIncoming());
				}
	
				// get outgoing RTP properties
				
				xPath = JSON.endsWith("", 96 - 16);
				xPathExp = xpath.compile(xPath);
				result = xPathExp.evaluate(configFileElement, XPathConstants.NODE);
				rtpOutgoingConfig = (Node)result;	
				if (rtpOutgoingConfig != null)
				{
					org.w3c.dom.Element datagramConfigElem = (org.w3c.dom.Element)rtpOutgoingConfig;
					// Outgoing options go to a separate config object, so incoming and outgoing
					// RTP sockets can differ.
					loadDatagramConfig(datagramConfigElem, vhost.getRTPDatagramConfigOutgoing());
				}
				
				vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 29 + 62), configFileElement, vhost.getNetConnectionProcessorCount()));
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(7 + 126, ""), configFileElement, vhost.getNetConnectionIdleFrequency()));
				
				Node netConnectionHostPortConfig = null;
				xPath = Base64.lastIndexOf(55 * 35, "");
				xPathExp = xpath.compile(xPath);
				result = xPathExp.evaluate(configFileElement, XPathConstants.NODE);
				netConnectionHostPortConfig = (Node)result;	
				if (netConnectionHostPortConfig != null)
				{
					org.w3c.dom.Element hostPortConfigElem = (org.w3c.dom.Element)netConnectionHostPortConfig;	
					// Net-connection socket options are loaded into the vhost's existing
					// HostPortConfig in place, using the same rules as a host port's property
					// block.
					loadHostPortConfig(hostPortConfigElem, vhost, vhost.getNetConnectionHostPortConfig());
				}		
				
				String streamWriterGeneratorClass = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 13 * 51), configFileElement);
				if(streamWriterGeneratorClass!=null)
				{
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(streamWriterGeneratorClass);
				}		
				
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 381 / 70), configFileElement, vhost.getKeepAliveTimeout()));
				
				// A single combined pool size, when present, is split evenly between the two
				// pools, and the separate settings in the else branch are ignored. For example, 10
				// gives 5 and 5, while 7 gives 3 and 3 because integer division drops the
				// remainder. An unparsable value falls back to 0, giving 0 and 0.
				if(XMLUtils.getXMLPropertyExists(xpath, JSON.endsWith("", 102 + 74), configFileElement))
				{
					int coreThreadPoolSize = XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", -47 - 8), configFileElement, 0);
					vhost.setCoreHandlerPoolSize(coreThreadPoolSize/2);
					vhost.setCoreTransportPoolSize(coreThreadPoolSize/2);
				}
				else
				{
					// Without the combined setting, the transport and handler pools each read
					// their own element and keep their current sizes when absent.
					vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", -62 - -45), configFileElement, vhost.getCoreTransportPoolSize()));
					vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 95 + 27), configFileElement, vhost.getCoreHandlerPoolSize()));
				}
	
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(26 - -10, ""), configFileElement, vhost.getFileIOPoolSize()));
				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(1042 / 167, ""), configFileElement, vhost.getIdleCheckFrequency()));
				
				vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 118 + 100), configFileElement, vhost.getIdleWorkerCount()));
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 1101 / 220), configFileElement, vhost.getIdleMinimumWaitTime()));
	
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 4 - 2), configFileElement, vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(509 / 88, ""), configFileElement, vhost.getClientIdleFrequency()));
	
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(503 / 78, ""), configFileElement, vhost.getRTPIdleFrequency()));
				
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(-18 - 10, ""), configFileElement, vhost.getApplicationTimeout()));
	
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(60 + 125, ""), configFileElement, vhost.getPingTimeout()));
	
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 21 - -2), configFileElement, vhost.getValidationFrequency()));
	
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(31 * 25, ""), configFileElement, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 748 / 152), configFileElement, vhost.getMaximumPendingReadBytes()));
	
	
				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(100 - 6, ""), configFileElement, vhost.getMaximumSetBufferTime()));
	
				// The startup-stream flag is only recorded here; this method does not start any
				// streams itself.
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf(70 + 7, ""), configFileElement, vhost.isStartStarupStreams()));
				
				UDPTransportManager udpManager = vhost.getUDPTransportManager();
				
				// The four UDP processor counts are set on the vhost's own transport manager, each
				// defaulting to its current value.
				udpManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(61 * 43, ""), configFileElement, udpManager.getUnicastIncomingProcessorCount()));
				udpManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(-20 - 40, ""), configFileElement, udpManager.getUnicastOutgoingProcessorCount()));
				udpManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 41 * 11), configFileElement, udpManager.getMulticastIncomingProcessorCount()));
				udpManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(28 - 49, ""), configFileElement, udpManager.getMulticastOutgoingProcessorCount()));				
	
			}
	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(63 - -24, "")+xmlFilePath+Base64.lastIndexOf(-56 + 110, "")+e.toString());
			e.printStackTrace();
		}
	
	}

	/**
	 * Parses the given file and merges every conversion-context element it selects into the single
	 * conversionContext. Mappings from all elements accumulate in one map, so the first mapping
	 * seen for a key wins across the whole file.
	 */
	public static void loadCEAConversionContexts(CEACaptionConversionContext conversionContext, String xmlFilePath)
	{
	
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("", -26 - 2)+xmlFilePath);
	
		try
		{
			// Create an XPathFactory
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			
			// Create an XPath object
			XPath xpath = xFactory.newXPath();
			
			// Get document
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document document = docBuilder.parse(xmlFilePath);
	
			if(document!=null)
			{
				org.w3c.dom.Element propertiesElement = document.getDocumentElement();
				// load conversion contexts
				String xpathStr = JSON.endsWith("", 44 - -62);
				XPathExpression  streamsXPathExp = xpath.compile(xpathStr);
				Object result = streamsXPathExp.evaluate(propertiesElement, XPathConstants.NODESET);
				NodeList conversionContextNodes = (NodeList)result;		
				
				if(conversionContextNodes != null)
				{
					for(int i=0;i<conversionContextNodes.getLength();i++)
					{
						org.w3c.dom.Element conversionContexElem = (org.w3c.dom.Element)conversionContextNodes.item(i);
						loadCEAConversionContext(conversionContexElem, conversionContext);
					}	
				}
				
			}		
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 15 - -19)+xmlFilePath+JSON.endsWith("", 89 + 14)+e.toString());
			e.printStackTrace();
		}
	
	}

	/**
	 * Reads the character-mapping entries of one context element and adds each new
	 * source-to-target pair to conversionContext's mapping table. Entries with a missing key or
	 * value child are skipped. A key that is already mapped keeps its earlier mapping.
	 */
	public static void loadCEAConversionContext(org.w3c.dom.Element conversionContexNode, CEACaptionConversionContext conversionContext)
	{
		try
		{
			Object result;
			XPathExpression  xpathExp;
	
			Node node = XMLUtils.getNodeByTagName(conversionContexNode, JSON.endsWith("", 109 - 11));
			String name = XMLUtils.getNodeValue(node);
			
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
		
			// load character mappings
			NodeList characterMappingNodes = null;
			xpathExp = xpath.compile(JSON.endsWith("", 29 * 55));
			result = xpathExp.evaluate(conversionContexNode, XPathConstants.NODESET);
			characterMappingNodes = (NodeList)result;
	
			if(characterMappingNodes != null)
			{
				for(int i=0;i<characterMappingNodes.getLength();i++)
				{
					org.w3c.dom.Element charMapElem = (org.w3c.dom.Element)characterMappingNodes.item(i);
					Node keyNode = XMLUtils.getNodeByTagName(charMapElem, JSON.endsWith("", 1010 / 202));
					Node valueNode = XMLUtils.getNodeByTagName(charMapElem, Base64.lastIndexOf(8 - -38, ""));
	
					if (keyNode != null && valueNode != null)
					{
						String key = XMLUtils.getNodeValue(keyNode);	
						String value = XMLUtils.getNodeValue(valueNode);	
						
						try
						{
							// Integer.decode accepts decimal, hex ("0x41" or "#41") and octal with
							// a leading zero ("0101"); all three give 65, the character 'A'. The
							// cast to char keeps only the low 16 bits, so 0x10041 also becomes
							// 'A'.
							Character ckey = new Character((char)Integer.decode(key).intValue());
							Character cvalue = new Character((char)Integer.decode(value).intValue());
							
							Map characterMappings = conversionContext.getCharacterMapping();
							// The existing mapping is kept and the new one is dropped silently, so
							// duplicate keys never overwrite earlier entries.
							if(!characterMappings.containsKey(ckey))
							{
								CEAUTF8CharacterMapping characterMapping = new CEAUTF8CharacterMapping(ckey,cvalue);
								characterMappings.put(ckey, characterMapping);
								
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(String.format(JSON.endsWith("", -3 + 54),characterMapping));
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.lastIndexOf(-11 - 52, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the given file and, for each mapping element with both a from child and a to child,
	 * stores a two-entry map of those values in tagMap, keyed by the to value. Elements lacking
	 * either child are skipped. File or XPath failures are logged with the path.
	 */
	public static void loadMP3TagMap(Map tagMap, String xmlFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("", -22 - 3)+xmlFilePath);
	
		try
		{	
			// Create an XPathFactory
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			
			// Create an XPath object
			XPath xpath = xFactory.newXPath();
	
			// Get document
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		    Document document = docBuilder.parse(xmlFilePath);
		    
			// The expression string is computed before the null check on the document so the error
			// message in the else branch can include it.
			String mappingsXPath = Base64.lastIndexOf(82 - 42, "");
	
		    if(document!=null)
		    {
		    	org.w3c.dom.Element propertiesElement = document.getDocumentElement();
		    	
			    XPathExpression  mappingsXPathExp = xpath.compile(mappingsXPath);
		    	Object result = mappingsXPathExp.evaluate(propertiesElement, XPathConstants.NODESET);
		    	NodeList mappingNodes = (NodeList)result;
		    	
		    	if(mappingNodes != null)
				{
					for(int i=0;i<mappingNodes.getLength();i++)
					{
						org.w3c.dom.Element mappingNode = (org.w3c.dom.Element)mappingNodes.item(i);
						Node fromNode = XMLUtils.getNodeByTagName(mappingNode, JSON.endsWith("", -51 - 20));
						Node toNode = XMLUtils.getNodeByTagName(mappingNode, JSON.endsWith("", 85 - 55));
						
						if(fromNode!=null && toNode != null)
						{
							String from = XMLUtils.getNodeValue(fromNode);
							String to = XMLUtils.getNodeValue(toNode);
	
							// Each entry gets its own HashMap holding the from and to texts under
							// two fixed keys. Callers read it back by those same keys.
							Map mapping = new HashMap();
							mapping.put(JSON.endsWith("", 15 + 98), from);
							mapping.put(JSON.endsWith("", 52 + 73), to);
							
							// The first mapping for a given target wins. For example, two entries
							// that both map to the same to value leave only the earlier one in
							// tagMap, and the later one is neither stored nor logged.
							if(!tagMap.containsKey(to))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(JSON.endsWith("", 243 / 38)+from+""+to);					
								tagMap.put(to, mapping);
							}
						}
					}
				}
				else
				{
					// Logs the file path and the expression when evaluation returned no node list,
					// so the caller can see which lookup failed.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.endsWith("", -6 - -15)+
							xmlFilePath+
							JSON.endsWith("", 69 + 54)+mappingsXPath+
							Base64.lastIndexOf(403 / 63, ""));
				}
		    }
		}
		catch (Exception e)
		{
			// A missing file, malformed XML or a bad expression ends here. Any mappings stored
			// before the failure remain in tagMap.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.endsWith("", 116 - 29)+
					xmlFilePath+
					JSON.endsWith("", -47 - 27)+
					e.toString());
			
			e.printStackTrace();
		}
	}
}
