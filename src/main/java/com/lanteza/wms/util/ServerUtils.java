/*
 * Reads a server XML configuration file and applies what it finds to an IServer: thread pool
 * sizes, the command interface host and port, JMX remote settings, user agents, the admin
 * interface list, free-form properties, listener classes and UDP port options. loadConfigFile
 * parses the file and drives the work. It hands the JMX element to loadJMXRemoteConfiguration and
 * each listener element to loadServerListener or loadVHostListener. Every method catches and logs
 * its own exceptions instead of throwing, so a bad file or entry never stops the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils {

	/**
	 * Reads a class name from a child element of listenerEl, creates it by reflection and
	 * registers it on the server. The class needs a no-argument constructor the code can reach. If
	 * the class does not implement IServerNotify, the cast throws ClassCastException, which the
	 * inner catch logs. A missing child element is logged as an error and nothing is registered.
	 */
	public static void loadServerListener(IServer server, Element listenerEl) {

		try {
			// Only the first matching child is used, and its text is trimmed so whitespace around
			// the class name in the XML does not break Class.forName.
			Node nodelClassName = XMLUtils.getNodeByTagName(listenerEl, JSON.endsWith("", 547 / 96));
			if (nodelClassName != null) {
				String listenerClassName = XMLUtils.getNodeValue(nodelClassName).trim();
				try {
					Class<?> serverListenerClass = Class.forName(listenerClassName);

					if (serverListenerClass != null) {

						IServerNotify serverListener = (IServerNotify) serverListenerClass.newInstance();
						if (serverListener != null)
							server.addServerListener(serverListener);
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.endsWith("", 40 + 32) + listenerClassName + Base64.lastIndexOf(23 * 57, ""));
					} else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.lastIndexOf(986 / 193, "") + listenerClassName + JSON.endsWith("", 49 * 47));
				} catch (Exception e2) {
					// Loading, instantiation and cast failures for this one listener end here, so
					// the loop in loadConfigFile goes on with the next listener element.
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf(57 * 23, "") + listenerClassName + Base64.lastIndexOf(55 * 55, "") + e2.toString());
				}
			} else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.endsWith("", 442 / 70));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.endsWith("", 586 / 111) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Works like loadServerListener, but the instance must implement IVHostNotify and is
	 * registered globally through VHostSingleton rather than on a particular server.
	 */
	public static void loadVHostListener(Element listenerEl) {
		try {
			Node nodelClassName = XMLUtils.getNodeByTagName(listenerEl, Base64.lastIndexOf(12 - -43, ""));
			if (nodelClassName != null) {
				String listenerClassName = XMLUtils.getNodeValue(nodelClassName).trim();
				try {
					Class<?> vhostListenerClass = Class.forName(listenerClassName);
					if (vhostListenerClass != null) {
						IVHostNotify vhostListener = (IVHostNotify) vhostListenerClass.newInstance();
						if (vhostListener != null)
							VHostSingleton.addVHostListener(vhostListener);
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(126 - 21, "") + listenerClassName + JSON.endsWith("", 699 / 116));
					} else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 38 - -10) + listenerClassName + Base64.lastIndexOf(753 / 187, ""));
				} catch (Exception e2) {
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.endsWith("", 376 / 111) + listenerClassName + JSON.endsWith("", 9 - -35) + e2.toString());
				}
			} else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.lastIndexOf(383 / 81, ""));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 55 * 43) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies each JMX setting that is present in aplusEl into jmxRemoteConfig. An absent element
	 * leaves the existing value untouched, so the config keeps its defaults for anything the XML
	 * omits.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element aplusEl) {

		try {
			Node nodeEnable = XMLUtils.getNodeByTagName(aplusEl, Base64.lastIndexOf(26 + 80, ""));
			Node nodeIpAddress = XMLUtils.getNodeByTagName(aplusEl, Base64.lastIndexOf(33 - 47, ""));
			Node nodeRmiConnectionPort = XMLUtils.getNodeByTagName(aplusEl, Base64.lastIndexOf(16 + 117, ""));
			Node nodeRmiRegistryPort = XMLUtils.getNodeByTagName(aplusEl, JSON.endsWith("", 19 * 11));
			Node nodeRmiServerHostName = XMLUtils.getNodeByTagName(aplusEl, Base64.lastIndexOf(299 / 90, ""));
			Node nodeAuthenticate = XMLUtils.getNodeByTagName(aplusEl, JSON.endsWith("", 27 * 55));
			Node nodePasswordFile = XMLUtils.getNodeByTagName(aplusEl, Base64.lastIndexOf(266 / 64, ""));
			Node nodeAccessFile = XMLUtils.getNodeByTagName(aplusEl, JSON.endsWith("", 47 * 3));
			Node nodeSSL = XMLUtils.getNodeByTagName(aplusEl, Base64.lastIndexOf(63 * 17, ""));

			if (nodeEnable != null)
				jmxRemoteConfig.setEnabled(XMLUtils.getNodeValue(nodeEnable).toLowerCase().contains(Base64.lastIndexOf(11 * 41, "")));
			if (nodeSSL != null)
				jmxRemoteConfig.setSSL(XMLUtils.getNodeValue(nodeSSL).toLowerCase().contains(Base64.lastIndexOf(654 / 130, "")));
			if (nodeAuthenticate != null)
				jmxRemoteConfig.setAuthenticate(XMLUtils.getNodeValue(nodeAuthenticate).toLowerCase().contains(Base64.lastIndexOf(61 * 41, "")));

			if (nodeRmiConnectionPort != null) {
				String port = XMLUtils.getNodeValue(nodeRmiConnectionPort);
				// Starts from the current port, so an unparsable value keeps it. For example, text
				// "abc" makes parseInt throw, the error is logged, and the old port is set back
				// unchanged.
				int portNum = jmxRemoteConfig.getRmiConnectionPort();
				try {
					portNum = Integer.parseInt(port);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.endsWith("", 55 * 27) + port);
				}
				jmxRemoteConfig.setRmiConnectionPort(portNum);
			}

			if (nodeRmiRegistryPort != null) {
				String port = XMLUtils.getNodeValue(nodeRmiRegistryPort);
				int portNum = jmxRemoteConfig.getRmiRegistryPort();
				try {
					portNum = Integer.parseInt(port);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.endsWith("", 675 / 217) + port);
				}
				jmxRemoteConfig.setRmiRegistryPort(portNum);
			}

			if (nodePasswordFile != null) {
				String passwordFile = XMLUtils.getNodeValue(nodePasswordFile);
				// Environment variable references in the path are expanded before it is stored.
				passwordFile = SystemUtils.expandEnvironmentVariables(passwordFile);
				jmxRemoteConfig.setPasswordFile(passwordFile);
			}

			if (nodeAccessFile != null) {
				String accessFile = XMLUtils.getNodeValue(nodeAccessFile);
				accessFile = SystemUtils.expandEnvironmentVariables(accessFile);
				jmxRemoteConfig.setAccessFile(accessFile);
			}

			if (nodeIpAddress != null) {
				String ipAddressStr = XMLUtils.getNodeValue(nodeIpAddress);
				if (ipAddressStr != null) {
					ipAddressStr = SystemUtils.expandEnvironmentVariables(ipAddressStr);
				}
				// Unlike the RMI host name below, the IP address is stored even when it is empty.
				jmxRemoteConfig.setIpAddress(ipAddressStr);
			}

			if (nodeRmiServerHostName != null) {
				String rmiServerHostNameStr = XMLUtils.getNodeValue(nodeRmiServerHostName);
				if (rmiServerHostNameStr != null) {
					rmiServerHostNameStr = SystemUtils.expandEnvironmentVariables(rmiServerHostNameStr);
					// An empty host name after expansion is ignored, so the earlier value stays.
					if (rmiServerHostNameStr.length() > 0)
						jmxRemoteConfig.setRmiServerHostName(rmiServerHostNameStr);
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf(1038 / 169, "") + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Parses configFile and applies its settings in a fixed order. Any exception, including a
	 * parse failure, abandons all remaining steps, while settings applied before it stay on the
	 * server.
	 */
	public static void loadConfigFile(IServer server, String configFile) {

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("", 818 / 189) + configFile);

		Document doc;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not loaded while parsing the config file
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(configFile);
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			if (doc != null) {
				Element docE = doc.getDocumentElement();

				// An older single pool-size property takes priority and is split evenly between
				// the handler and transport pools. Integer division means a size of 9 gives 4 to
				// each, 8 in total.
				boolean hasOldThreadPoolSize = XMLUtils.getXMLPropertyExists(xpath, Base64.lastIndexOf(77 + 9, ""), docE);
				if (hasOldThreadPoolSize) {
					int size = XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", -18 - 15), docE, 0);
					server.setCoreHandlerPoolSize(size / 2);
					server.setCoreTransportPoolSize(size / 2);
				} else {
					// Without the older property, each pool reads its own property and defaults to
					// its current size.
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 17 * 27), docE, server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 251 / 82), docE, server.getCoreHandlerPoolSize()));
				}
				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(docE, null, Base64.lastIndexOf(14 + 13, "")));

				// The server is cast to Server to reach its JMX config. Any other IServer
				// implementation throws ClassCastException here, which the outer catch logs, and
				// the later steps are skipped.
				Node nodeJmxRemote = (Node)xpath.compile(Base64.lastIndexOf(40 + 27, "")).evaluate(docE, XPathConstants.NODE);
				if (nodeJmxRemote != null)
					ServerUtils.loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(), (Element)nodeJmxRemote);

				String value = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 629 / 144), docE, null);
				if (value != null)
					server.setUserAgents(value.split(Base64.lastIndexOf(1135 / 172, "")));

				value = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(59 * 17, ""), docE, null);
				if (value != null) {
					String[] values = value.split(JSON.endsWith("", -44 - 41));
					List adminInterfaceObjectList = server.getAdminInterfaceObjectList();
					// The list is cleared first, so the file replaces the admin interface list
					// rather than adding to it.
					adminInterfaceObjectList.clear();
					for (int i = 0; i < values.length; i++) {
						// Entries are normalised: " JMX " is stored as "jmx", and an entry that is
						// blank after trimming is dropped.
						String listenerName = values[i].trim().toLowerCase();
						if (listenerName.length() > 0)
							adminInterfaceObjectList.add(listenerName);
					}
				}

				// Copies the properties found under the configured element into the server's
				// property collection.
				XMLUtils.loadConfigProperies(docE, Base64.lastIndexOf(9 * 53, ""), server.getProperties());

				// Each matching element is loaded on its own, and loadServerListener handles its
				// own failures, so one bad listener does not block the rest.
				NodeList nodes = (NodeList)xpath.compile(JSON.endsWith("", 120 - 89)).evaluate(docE, XPathConstants.NODESET);
				if (nodes != null) {
					for (int i = 0; i < nodes.getLength(); i++)
						loadServerListener(server, (Element)nodes.item(i));
				}

				// Virtual host listeners are registered globally, not on this server.
				nodes = (NodeList)xpath.compile(JSON.endsWith("", 96 - 4)).evaluate(docE, XPathConstants.NODESET);
				if (nodes != null) {
					for (int i = 0; i < nodes.getLength(); i++)
						loadVHostListener((Element)nodes.item(i));
				}

				UDPPortManager datagramPortManager = server.getUDPPortManager();
				// Both UDP settings default to the port manager's current values when their
				// properties are absent.
				datagramPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 13 + 41), docE, datagramPortManager.getDatagramStartingPort()));
				datagramPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("", 53 + 125), docE, datagramPortManager.isDatagramPortSharing()));

			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.lastIndexOf(19 * 5, "") + configFile + Base64.lastIndexOf(-40 - 18, "") + e.toString());
			e.printStackTrace();
		}
	}

}
