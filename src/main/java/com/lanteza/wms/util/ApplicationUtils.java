/*
 * Reads a license key from the console and loads an application's XML configuration into an
 * IApplicationInstance. gs checks the server home directory, prompts on standard input until
 * Server.decodeSS accepts an entry, then writes that entry to a key file; several failure paths
 * end the process with System.exit(0). loadConfigFile parses the XML file, fills the instance's
 * property groups, then calls loadModules and loadAccessRights, then copies scalar, RTP,
 * transcoder, DVR and timed-text settings. All three loaders write straight into the instance
 * passed in and undo nothing on failure, so settings applied before an exception stay in place.
 */
package com.lanteza.wms.util;

import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no fields; the state it reads or changes lives in MediaStreamBase,
 * Server, Bootstrap, system properties, the console and the IApplicationInstance it is given.
 */
public class ApplicationUtils {
	/**
	 * Returns true when MediaStreamBase.sinfo holds a non-null value for the lookup key and false
	 * otherwise; the map is only read, never changed.
	 */
	public static boolean isGood() {
		if (MediaStreamBase.sinfo.get("") == null)
			return false;
		else
			return true;
	}

	/**
	 * lastKey must not be null, since its length is read before every prompt; a null value throws
	 * inside the try block, is logged by the first catch, and leaves newKey empty, so no file is
	 * written. A non-empty lastKey is echoed back before the prompt, and each rejected entry
	 * becomes the next lastKey.
	 */
	public static void gs(String lastKey) {
		// Starts empty so that, if the prompt loop fails before reading a line, the write step
		// after the loop sees length 0 and leaves the key file alone.
		String newKey = "";

		// A null home or a home path that does not exist each log an error and end the process, so
		// the key file path below is only built from an existing directory.
		String serverHome = Bootstrap
				.getServerHome(2);
		if (serverHome == null) {
			WMSLoggerFactory.getLogger(null).error(
					com.lanteza.util.Base64.lastIndexOf(
							13 * 27,
							"")
							+ com.lanteza.wms.request.RTMPRequestAdapter
									.fN(com.lanteza.wms.module.ModuleConnect.getN(0))
					+ JSON.endsWith(
							"",
							651 / 188));
			// The process ends with status 0 here, the same status as a normal exit.
			System.exit(0);
		}
		else {
			File licDir = new File(serverHome);
			if (!licDir.exists()) {
				WMSLoggerFactory.getLogger(null).error(
						JSON.endsWith(
								"",
								-18 - -57)
								+ com.lanteza.wms.request.RTMPRequestAdapter
										.fN(com.lanteza.wms.module.ModuleConnect.getN(0))
								+ JSON.endsWith("", 46 - 47));
				System.exit(0);
			}
		}
		
		// Built as server home, separator, a directory name from Base64.lastIndexOf, separator,
		// then the RTMPRequestAdapter.fN value that also appears in the error messages above.
		String licFilePath =   serverHome
						+ File.separatorChar
						+ com.lanteza.util.Base64.lastIndexOf(
								5 + 111, "")
						+ File.separatorChar
						+ com.lanteza.wms.request.RTMPRequestAdapter
								.fN(com.lanteza.wms.module.ModuleConnect.getN(0));
		// The file may not exist yet; the PrintWriter in the write step creates it if its
		// directory exists.
		File licFile = new File(licFilePath);

		try {
			boolean noKeyProvided = false;
			// If this system property equals one fixed text, the process prints a message, logs an
			// error and exits before any prompt; an unset property (null) passes.
			String nKey = System.getProperty(com.lanteza.util.Base64.lastIndexOf(
					-19 - -58, ""));
			if (nKey != null && nKey.equals(JSON.endsWith("", 31 * 59)))
				noKeyProvided = true;

			if (noKeyProvided) {
				System.out
						.println(com.lanteza.util.Base64.lastIndexOf(
								13 * 59, ""));
				WMSLoggerFactory.getLogger(null).error(
						JSON.endsWith(
								"", -54 - 63));
				System.exit(0);
			}

			// An existing file that cannot be written stops the process before prompting, because
			// an accepted key could not be saved. A missing file passes this check.
			boolean checkLicFile = false;
			if (licFile.exists() && !licFile.canWrite())
				checkLicFile = true;

			if (checkLicFile) {
				System.out
						.println(com.lanteza.util.Base64.lastIndexOf(
								22 + 45, ""));
				System.out.println(JSON.endsWith(
						"", 34 - -63)
						+ licFile.getPath());
				System.out
						.println(com.lanteza.util.Base64.lastIndexOf(
								126 - 48, ""));

				WMSLoggerFactory
						.getLogger(null)
						.error(
								JSON
										.endsWith(
												"", 116 - 68));
				System.exit(0);
			}

			while (true) {
				InputStreamReader stdin = new InputStreamReader(
						System.in);
				BufferedReader br = new BufferedReader(stdin);

				if (lastKey.length() > 0)
					System.out.println(JSON.endsWith(
							"", 13 * 7)
							+ lastKey);

				System.out
						.println(com.lanteza.util.Base64.lastIndexOf(
								50 - 55, ""));
				System.out
						.println(com.lanteza.util.Base64.lastIndexOf(
								35 * 21, ""));

				// readLine returns null at end of input. The length check then throws
				// NullPointerException, which the first catch logs; newKey is left null, so the
				// write step throws as well and its catch prints, waits and exits.
				newKey = br.readLine();
				// Entries shorter than 35 characters are never passed to decodeSS. For example, a
				// 20-character entry becomes lastKey, is echoed on the next pass, and the prompt
				// repeats.
				if (newKey.length() < 35) {
					lastKey = newKey;
					continue;
				}

				// Only an accepted entry leaves the loop, leaving newKey holding that key for the
				// write step; a rejected entry of 35 or more characters is echoed and the prompt
				// repeats.
				if (Server.decodeSS(newKey))
					break;

				lastKey = newKey;
			}

		} catch (Exception e) {
			WMSLoggerFactory
					.getLogger(null)
					.error(com.lanteza.util.Base64.lastIndexOf(
							85 + 12, "")
							+ e.toString());
		}

		// Writes the accepted key as one line. PrintWriter truncates an existing file, so any
		// previous key is replaced.
		try {
			if (newKey.length() > 0) {
				PrintWriter writer = new PrintWriter(licFile);
				writer.println(newKey);
				writer.close();
			}
		} catch (Exception e) {
			// Reached when the file cannot be opened or written, for example when its directory is
			// missing or newKey is null; the messages include the file path.
			System.out
					.println(com.lanteza.util.Base64.lastIndexOf(
							57 * 61, ""));
			System.out
					.println(com.lanteza.util.Base64.lastIndexOf(
							465 / 101, "")
							+ licFile.getPath());
			System.out
					.println(JSON.endsWith(
							"", 127 - 73));
			try {
				// Pauses 10000 ms before the process exits; an interruption ends the pause early
				// and is ignored.
				Thread.sleep(10000);
			} catch (Exception ei) {
			}
			WMSLoggerFactory
					.getLogger(null)
					.error(
							com.lanteza.util.Base64.lastIndexOf(
									116 - 34,
									""));
			System.exit(0);
		}
	}

	/**
	 * Each element matched by the module XPath gives one ModuleItem, but only when it has both a
	 * name child and a class child; description and component children are optional. Elements
	 * missing a name or class are skipped without a message.
	 */
	private static void loadModules(IApplicationInstance appInstance,
			Element rootNode) 
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
			// get the list of all module elements
			String xpathStr = JSON.endsWith(
					"", 124 - 102);
			XPathExpression xpathModuleRoot = xpath.compile(xpathStr);
			NodeList moduleNodes = (NodeList) xpathModuleRoot.evaluate(rootNode,
					XPathConstants.NODESET);
	
			// loop through each of the module elements
			if (moduleNodes != null)
			{
				// Each matched node is cast to Element. A non-element node throws
				// ClassCastException, which the outer catch logs, and the remaining modules are
				// not loaded.
				for (int m = 0; m < moduleNodes.getLength(); m++)
				{
					Element moduleElement = (Element) moduleNodes.item(m);
	
					Node nodeTemp = null;
					String moduleName = null;
					String moduleClassName = null;
					String moduleDescription = null;
					String component = null;
	
					// XMLUtils.getNodeByTagName is called four times on the same element, once per
					// child tag. A null result means the tag is absent.
					nodeTemp = XMLUtils.getNodeByTagName(moduleElement,
							com.lanteza.util.Base64.lastIndexOf(
									-10 - -45, ""));
					Node nodeModuleName = nodeTemp;
	
					nodeTemp = XMLUtils.getNodeByTagName(moduleElement,
							com.lanteza.util.Base64.lastIndexOf(
									23 * 59, ""));
					Node nodeModuleClass = nodeTemp;
	
					nodeTemp = XMLUtils.getNodeByTagName(moduleElement,
							com.lanteza.util.Base64.lastIndexOf(
									88 + 108, ""));
					Node nodeModuleDescription = nodeTemp;
	
					nodeTemp = XMLUtils.getNodeByTagName(moduleElement, JSON.endsWith("", 1082 / 234));
					Node nodeComponent = nodeTemp;
	
					ModuleList moduleList = appInstance.getModuleList();
	
					if (nodeModuleName != null && nodeModuleClass != null)
					{
						moduleName = XMLUtils.getNodeValue(nodeModuleName);
						moduleClassName = XMLUtils.getNodeValue(nodeModuleClass);
	
						if (nodeModuleDescription != null)
						{
							moduleDescription = XMLUtils.getNodeValue(nodeModuleDescription);
						}
	
						if (nodeComponent != null)
						{
							component = XMLUtils.getNodeValue(nodeComponent);
						}
	
						// A name already in the list gets a counter appended, starting at 1. For
						// example, if "auth" and "auth1" exist, the loop tries "auth1", then takes
						// "auth2".
						if (moduleList.exists(moduleName))
						{
							int dupCount = 1;
							while (true)
							{
								String newModuleName = moduleName + "" + dupCount + "";
								if (moduleList.exists(newModuleName) == false)
								{
									moduleName = newModuleName;
									break;
								}
								dupCount++;
							}
						}
	
						Object instance = null;
	
						// Without a component, the object returned by addModuleToApp is kept as
						// the item's instance. With a component, the result of
						// addComponentModuleToApp is not kept, so instance stays null on the
						// ModuleItem.
						if (component == null)
						{
							instance = ModuleUtils.addModuleToApp(appInstance, moduleName, moduleClassName);
						}
						else
						{
							ModuleUtils.addComponentModuleToApp(appInstance, component, moduleName, moduleClassName);
						}
	
						// The item is stored under the possibly renamed name, so its key in the
						// list matches the name it carries.
						ModuleItem moduleItem = new ModuleItem(moduleName, moduleClassName);
						if (moduleDescription != null)
							moduleItem.setDescription(moduleDescription);
						if (component != null)
							moduleItem.setComponent(component);
						moduleItem.setInstance(instance);
	
						moduleList.put(moduleName, moduleItem);
					}
	
				}
			}
			else
			{
				// A null node set is logged together with the XPath text that produced it, so a
				// wrong expression can be traced from the log.
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(
						com.lanteza.util.Base64.lastIndexOf(
								39 * 13, "") + xpathStr + com.lanteza.util.Base64.lastIndexOf(
								61 * 29, ""));
			}
		}
		catch (Exception e)
		{
			// Modules added before the exception stay in both the application and the module list.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(com.lanteza.util.Base64.lastIndexOf(
					1360 / 197, "") + e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Finds one node by xpathStr and reads six child values from it. Each setter runs only when
	 * its tag is present, so a missing tag keeps the instance's current value. A missing node
	 * changes nothing and logs nothing.
	 */
	private static void loadAccessRights(IApplicationInstance appInstance,
			Element rootNode, String xpathStr) 
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
			
			XPathExpression sharedObjectsRightsRoot = xpath.compile(xpathStr);
			Node accessRightsNode = (Node) sharedObjectsRightsRoot.evaluate(rootNode, XPathConstants.NODE);
			if (accessRightsNode != null)
			{
				// A matched node that is not an Element throws ClassCastException here, and the
				// catch below logs it before any access setting is changed.
				Element accessRightsElement = (Element)accessRightsNode;

				String readSOAccess = XMLUtils.getNodeValueByTagName(accessRightsElement,
						JSON.endsWith(
								"", -38 - -36));
				if (readSOAccess != null)
					appInstance.setSharedObjectReadAccess(readSOAccess);
	
				String writeSOAccess = XMLUtils.getNodeValueByTagName(accessRightsElement,
						JSON.endsWith(
								"", 16 - -14));
				if (writeSOAccess != null)
					appInstance.setSharedObjectWriteAccess(writeSOAccess);
				
				String readStreamAccess = XMLUtils.getNodeValueByTagName(accessRightsElement,
						JSON.endsWith(
								"", 383 / 71));
				if (readStreamAccess != null)
					appInstance.setStreamReadAccess(readStreamAccess);
	
				String writeStreamAccess = XMLUtils.getNodeValueByTagName(accessRightsElement,
						com.lanteza.util.Base64.lastIndexOf(
								7 + 102, ""));
				if (writeStreamAccess != null)
					appInstance.setStreamWriteAccess(writeStreamAccess);
	
				String readAudioSampleAccess = XMLUtils.getNodeValueByTagName(accessRightsElement,
						com.lanteza.util.Base64.lastIndexOf(
								114 + 65, ""));
				if (readAudioSampleAccess != null)
					appInstance.setStreamAudioSampleAccess(readAudioSampleAccess);
	
				String readVideoSampleAccess = XMLUtils.getNodeValueByTagName(accessRightsElement,
						com.lanteza.util.Base64.lastIndexOf(
								53 + 14, ""));
				if (readVideoSampleAccess != null)
					appInstance.setStreamVideoSampleAccess(readVideoSampleAccess);
				
	
				// Logs all six access values as they stand after the update, including values kept
				// from before because their tag was absent.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith(
							"", 912 / 140) + appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(com.lanteza.util.Base64.lastIndexOf(
							5 * 5, "") + appInstance.getSharedObjectWriteAccess());

					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(com.lanteza.util.Base64.lastIndexOf(
							345 / 107, "") + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(com.lanteza.util.Base64.lastIndexOf(
							120 + 55, "") + appInstance.getStreamWriteAccess());
					
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(com.lanteza.util.Base64.lastIndexOf(
							20 - 7, "") + appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith(
							"", -6 - 30) + appInstance.getStreamVideoSampleAccess());


				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.endsWith(
					"", 1253 / 205) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Any exception is caught and logged with fullPath. Settings applied before the failure stay
	 * on appInstance, so a bad entry partway through leaves a partly updated instance.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String fullPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith(
				"", 542 / 122) + fullPath);

		try
		{
			// external entities are not resolved when reading the configuration
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setExpandEntityReferences(false);
			// parse(String) treats its argument as a URI, so fullPath has to be a path or URI that
			// the parser can resolve.
			Document doc = docFactory.newDocumentBuilder().parse(fullPath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
			Element rootNode;
			// A null document returns without touching appInstance; otherwise every later step
			// reads from this root element.
			if (doc != null)
			{
				rootNode = doc.getDocumentElement();
			}
			else
			{
				return;
			}
	
			// Each loadConfigProperies call is given a path text and one of the instance's
			// property containers, so each group from the file lands in its own container.
			XMLUtils.loadConfigProperies(rootNode, JSON.endsWith(
					"", 795 / 143), appInstance.getProperties());
	
			XMLUtils
					.loadConfigProperies(
							rootNode,
							com.lanteza.util.Base64.lastIndexOf(
									45 - -40, ""),
							appInstance.getStreamProperties());
	
			XMLUtils
					.loadConfigProperies(
							rootNode,
							JSON.endsWith("",
									18 + 23), appInstance.getMediaCasterProperties());
	
			XMLUtils
					.loadConfigProperies(
							rootNode,
							com.lanteza.util.Base64.lastIndexOf(
									965 / 177, ""),
							appInstance.getMediaReaderProperties());
	
			XMLUtils
					.loadConfigProperies(
							rootNode,
							com.lanteza.util.Base64.lastIndexOf(
									6 + 120, ""),
							appInstance.getMediaWriterProperties());
	
			XMLUtils.loadConfigProperies(rootNode, JSON.endsWith(
					"", 40 + 86), appInstance.getRTPProperties());
	
			XMLUtils
					.loadConfigProperies(
							rootNode,
							com.lanteza.util.Base64.lastIndexOf(
									1478 / 241, ""),
							appInstance.getLiveStreamPacketizerProperties());
	
			XMLUtils
					.loadConfigProperies(
							rootNode,
							com.lanteza.util.Base64.lastIndexOf(
									17 * 29, ""),
							appInstance.getHTTPStreamerProperties());
	
			// Modules and access rights are loaded before the scalar settings below. A failure
			// inside either loader is caught there, so the settings that follow still load.
			loadModules(appInstance, rootNode);
	
			loadAccessRights(appInstance, rootNode, com.lanteza.util.Base64.lastIndexOf(
					309 / 48, ""));
	
			// Each setting below passes the instance's current value as the last argument, the
			// value the call is given to fall back on, so the getter and setter pair must refer to
			// the same setting.
			appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, com.lanteza.util.Base64.lastIndexOf(
					78 - 39, ""), rootNode, appInstance
					.getClientIdleFrequency()));
			appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.lastIndexOf(
					51 * 27, ""), rootNode, appInstance.getStreamType()));
			appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith(
					"", 644 / 113), rootNode, appInstance.getHTTPStreamerList()));
			appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith(
					"", 274 / 74), rootNode, appInstance
					.getLiveStreamPacketizerList()));
			appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.lastIndexOf(
					35 * 11, ""), rootNode, appInstance
					.getLiveStreamTranscoderList()));
	
			appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, com.lanteza.util.Base64.lastIndexOf(
					117 + 96, ""), rootNode, appInstance
					.getMaxStorageDirDepth()));
			appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.lastIndexOf(
					708 / 216, ""), rootNode, appInstance
					.getStreamStorageDir()));
			appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith(
					"", 500 / 75), rootNode, appInstance.getStreamKeyDir()));
			appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.lastIndexOf(
					18 - 1, ""), rootNode, appInstance.getRsoStorageDir()));
	
			appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, com.lanteza.util.Base64.lastIndexOf(
					749 / 139, ""), rootNode, appInstance
					.isAcceptConnection()));
	
			appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith(
					"", 49 + 2), rootNode, appInstance.getApplicationTimeout()));
			appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",
					37 * 33), rootNode, appInstance.getPingTimeout()));
			appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith(
					"", 768 / 233), rootNode, appInstance
					.getValidationFrequency()));
	
			appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, com.lanteza.util.Base64.lastIndexOf(
					354 / 70, ""), rootNode, appInstance
					.getMaximumPendingWriteBytes()));
			appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, com.lanteza.util.Base64.lastIndexOf(
					88 - 3, ""), rootNode, appInstance
					.getMaximumPendingReadBytes()));
			appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith(
					"", 20 - 8), rootNode, appInstance.getMaximumSetBufferTime()));
	
			appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath,
					JSON.endsWith("", 305 / 58), rootNode,
					appInstance.getRepeaterOriginUrl()));
			appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith(
					"", 31 + 48), rootNode, appInstance
					.getRepeaterQueryString()));
			appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, com.lanteza.util.Base64.lastIndexOf(
					96 + 61, ""), rootNode, appInstance
					.getRTPMaxRTCPWaitTime()));
			appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith(
					"", 69 + 8), rootNode, appInstance.getRTPIdleFrequency()));
			appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, com.lanteza.util.Base64.lastIndexOf(
					75 + 42, ""), rootNode, appInstance
					.getRTSPSessionTimeout()));
			appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith(
					"", 323 / 79), rootNode, appInstance
					.getRTSPMaximumPendingWriteBytes()));
			appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.lastIndexOf(
					736 / 127, ""), rootNode, appInstance
					.getRTSPBindIpAddress()));
			appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.lastIndexOf(
					-48 - -51, ""), rootNode, appInstance
					.getRTSPConnectionIpAddress()));
			appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.lastIndexOf(
					37 * 35, ""), rootNode, appInstance
					.getRTSPConnectionAddressType()));
			appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.lastIndexOf(
					17 + 107, ""), rootNode, appInstance
					.getRTSPOriginIpAddress()));
			appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.lastIndexOf(
					-51 - -63, ""), rootNode, appInstance
					.getRTSPOriginAddressType()));
	
			// Read with a null fallback, then lowercased so that letter case in the file does not
			// matter. The first matching prefix picks mode 2, 1 or 3; an unmatched value logs a
			// warning and leaves the mode unchanged.
			String rtspRTPTransport = XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.lastIndexOf(
					9 + 58, ""), rootNode, null);
			if (rtspRTPTransport != null)
			{
				rtspRTPTransport = rtspRTPTransport.toLowerCase();
				if (rtspRTPTransport.startsWith(JSON.endsWith(
						"", 37 * 11)))
				{
					appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
				}
				else if (rtspRTPTransport.startsWith(com.lanteza.util.Base64
						.lastIndexOf(-10 - -58, "")) || rtspRTPTransport.startsWith(com.lanteza.util.Base64
						.lastIndexOf(519 / 123,""))  )
				{
					appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
				}
				else if (rtspRTPTransport.startsWith(JSON.endsWith(
						"", 596 / 143))|| rtspRTPTransport.startsWith(com.lanteza.util.Base64.lastIndexOf(
						57 * 7, "")))
				{
					appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(com.lanteza.util.Base64.lastIndexOf(
							491 / 85, "") + fullPath + JSON.endsWith(
							"", 43 + 31) + rtspRTPTransport);
				}
			}
	
			// A non-null shared method sets both publish and play. The separate publish and play
			// reads further down run afterwards and can replace either side.
			String rtpAuthenticationMethod = XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.lastIndexOf(4
					- 56, ""), rootNode);
			if (rtpAuthenticationMethod != null)
			{
				appInstance.setRTPPublishAuthenticationMethod(rtpAuthenticationMethod);
				appInstance.setRTPPlayAuthenticationMethod(rtpAuthenticationMethod);
			}
	
			String xpathStr3 = com.lanteza.util.Base64.lastIndexOf(25 + 50,
					"");
			XPathExpression evalXpathIncomingDatagramPorts = xpath.compile(xpathStr3);
			Node evalIncomingDatagramPorts = (Node) evalXpathIncomingDatagramPorts.evaluate(rootNode,
					XPathConstants.NODE);
	
			// With no matching node, all incoming datagram ports are allowed. With a node, only
			// the ports parsed from its text are added.
			if (evalIncomingDatagramPorts == null)
			{
				appInstance.addRTPIncomingDatagramPortAll();
			}
			else
			{
	
				String ports = XMLUtils.getXMLPropertyStr(xpath, xpathStr3, rootNode, null);
				if (ports != null)
				{
					ports = ports.replace("", "");
					String[] portSet = ports.split(com.lanteza.util.Base64.lastIndexOf(
							641 / 160, ""));
					for (int i = 0; i < portSet.length; i++)
					{
						// Entries are trimmed, and entries that are blank after trimming are
						// skipped, so doubled separators or trailing separators add nothing.
						String portEntry = portSet[i].trim();
						if (portEntry.length() > 0)
						{
							if (portEntry.equals(""))
							{
								appInstance.addRTPIncomingDatagramPortAll();
							}
							else
							{
								int pos = portEntry.indexOf("");
								if (pos >= 0)
								{
									String udpPort1 = portEntry.substring(0, pos).trim();
									String udpPort2 = portEntry.substring(pos + 1).trim();
	
									// A value of -1 marks a failed parse. A range is added only
									// when both ends parse to non-negative numbers, so one bad end
									// drops the whole entry.
									int port1Int = -1;
									try
									{
										port1Int = Integer.parseInt(udpPort1);
									}
									catch (Exception e)
									{
									}
									int port2Int = -1;
									try
									{
										port2Int = Integer.parseInt(udpPort2);
									}
									catch (Exception e)
									{
									}
	
									if (port1Int >= 0 && port2Int >= 0)
										appInstance.addRTPIncomingDatagramPortRange(port1Int, port2Int);
								}
								else
								{
									int portInt = -1;
									try
									{
										portInt = Integer.parseInt(portEntry);
									}
									catch (Exception e)
									{
									}
									// A single port is added as a range that starts and ends at
									// that port, so 6970 becomes 6970 to 6970.
									if (portInt >= 0)
										appInstance.addRTPIncomingDatagramPortRange(portInt, portInt);
								}
							}
						}
	
					}
				}
			}
	
			// Runs after the shared method above, so a publish-specific entry overrides only the
			// publish side; the play side keeps the shared value.
			rtpAuthenticationMethod = XMLUtils.getXMLPropertyStr(xpath,
					com.lanteza.util.Base64.lastIndexOf(-62 - -13, ""), rootNode);
			if (rtpAuthenticationMethod != null)
			{
				appInstance.setRTPPublishAuthenticationMethod(rtpAuthenticationMethod);
			}
	
			rtpAuthenticationMethod = XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.lastIndexOf(
					27 * 23, ""), rootNode);
			if (rtpAuthenticationMethod != null)
			{
				appInstance.setRTPPlayAuthenticationMethod(rtpAuthenticationMethod);
			}
	
			// The name from the file is converted to an id by RTPStream.avSyncNameToId before it
			// is stored; an absent entry leaves the current method.
			String rtpAVSyncMethod = XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.lastIndexOf(1476
					/ 227, ""), rootNode);
			if (rtpAVSyncMethod != null)
				appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(rtpAVSyncMethod));
	
			// A blank value is logged but otherwise ignored. When the system property is unset,
			// hasSysPropAdmin stays true and the domains are parsed. When it is set, only the two
			// accepted texts allow parsing, after trimming and lowercasing; any other value logs a
			// warning naming fullPath and the domains.
			String allowDomains = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith(
					"", 25 * 9), rootNode, null);
			if (allowDomains != null)
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(com.lanteza.util.Base64.lastIndexOf(
						19 - 1, "") + allowDomains);
				if (allowDomains.trim().length() > 0)
				{
					boolean hasSysPropAdmin = true;
	
					String propAdmin = System.getProperty(com.lanteza.util.Base64.lastIndexOf(
							-19 - -12, ""));
					if (propAdmin != null)
						if (propAdmin.trim().toLowerCase().equals(JSON.endsWith(
								"", 563 / 110)) || propAdmin.trim().toLowerCase().equals(JSON.endsWith(
								"", 63 * 23)))
							hasSysPropAdmin = true;
						else
							hasSysPropAdmin = false;
	
					if (hasSysPropAdmin)
					{
						appInstance.parseAllowDomains(allowDomains);
					}
					else
					{
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(JSON.endsWith(
								"", 958 / 152) + fullPath + com.lanteza.util.Base64.lastIndexOf(
								23 * 19, "") + allowDomains);
					}
				}
	
			}
	
			// getTranscoderApplicationContext must not return null. A null context throws
			// NullPointerException at the next line, and the catch below skips the rest, including
			// DVR and timed-text settings.
			LiveStreamTranscoderApplicationContext transcoderContext = appInstance
					.getTranscoderApplicationContext();
			transcoderContext.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.lastIndexOf(
					-22 - 34, ""), rootNode, transcoderContext
					.getTemplateName()));
			transcoderContext.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith(
					"", 420 / 91), rootNode, transcoderContext.getProfileDir()));
			transcoderContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.lastIndexOf(
					47 * 29, ""), rootNode, transcoderContext
					.getTemplateDir()));
			XMLUtils
					.loadConfigProperies(
							rootNode,
							JSON.endsWith("",
									894 / 160),
							appInstance.getTranscoderProperties());
	
			// If this path exists in the file, only an error naming fullPath is logged; nothing on
			// the instance changes.
			if (XMLUtils.getXMLPropertyExists(xpath, com.lanteza.util.Base64.lastIndexOf(
					102 + 39, ""), rootNode))
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.endsWith(
						"", -24 - -33) + fullPath + JSON.endsWith(
						"", -47 - -19) + fullPath + "");
			}
	
			// The same non-null requirement applies to the DVR context; the recorder list itself
			// is stored on appInstance, not on the context.
			DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
			appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith(
					"", 92 + 18), rootNode, appInstance.getDvrRecorderList()));
			dvrApplicationContext.setStoreName(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith(
					"", 60 - 5), rootNode, dvrApplicationContext.getStoreName()));
			dvrApplicationContext.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.lastIndexOf(
					21 + 120, ""), rootNode, dvrApplicationContext
					.getStorageDir()));
			dvrApplicationContext.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith(
					"", 35 * 15), rootNode, dvrApplicationContext
					.getArchiveStrategy()));
			dvrApplicationContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith(
					"", 561 / 81), rootNode, dvrApplicationContext.getWindowDuration()));
			dvrApplicationContext.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.lastIndexOf(
					73 + 75, ""), rootNode, dvrApplicationContext
					.getRepeaterChunkOriginUrl()));
	
			// The DVR and timed-text property groups are filled last, so a failure anywhere
			// earlier leaves them untouched.
			XMLUtils.loadConfigProperies(rootNode,
					com.lanteza.util.Base64.lastIndexOf(
							-6 - -54, ""), appInstance
							.getDvrProperties());
			appInstance.setVODTimedTextProviderList(XMLUtils.getXMLPropertyStr(xpath,
					com.lanteza.util.Base64.lastIndexOf(
							37 + 44, ""), rootNode, appInstance
							.getVODTimedTextProviderList()));
			XMLUtils.loadConfigProperies(rootNode,
					com.lanteza.util.Base64.lastIndexOf(
							431 / 109, ""),
					appInstance.getTimedTextProperties());
	
		}
		catch (Exception e)
		{
			// The message carries fullPath and the exception text, and the stack trace follows, so
			// a partly applied configuration can be traced to its file.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.endsWith(
					"", -5 - 63) + fullPath + com.lanteza.util.Base64.lastIndexOf(
					-33 - -36, "") + e.toString());
			e.printStackTrace();
		}

	}
	
}
