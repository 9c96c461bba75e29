/*
 * Loads media caster definitions from an XML file into the vhost, and rewrites stream names
 * through the play and stream alias files of an application. Config loading skips incomplete
 * entries and logs, without rethrowing, any failure. Alias lookup turns each pattern into a regex,
 * returns the rewritten alias for the first match and otherwise returns the name unchanged.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	public static final String PLAY_ALIAS_FILE = "aliasmap.play.txt";
	public static final String STREAM_ALIAS_FILE = "aliasmap.stream.txt";

	// reads each MediaCaster element (Name, StreamType, Class, Description, ConnectionTimeout, KeepAliveTime,
	// Properties/Property) into the vhost's media caster list
	public static void loadConfigFile(IVHost vhost, String filePath)
	{
		try
		{
			// Uses the parser factory from MediaReaderUtils, which has external entity resolution
			// turned off.
			Document doc = MediaReaderUtils.newDocumentBuilderFactory().newDocumentBuilder().parse(filePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList nodes = (NodeList)xpath.evaluate("//MediaCaster", doc.getDocumentElement(), XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element elem = (Element)nodes.item(i);
				String name = XMLUtils.getNodeValueByTagName(elem, "Name");
				String className = XMLUtils.getNodeValueByTagName(elem, "Class");
				// Entries without Name or Class are skipped. StreamType may be missing and is
				// passed on as it is.
				if (name == null || className == null)
					continue;
				MediaCasterItem item = new MediaCasterItem(name, XMLUtils.getNodeValueByTagName(elem, "StreamType"), className);
				String description = XMLUtils.getNodeValueByTagName(elem, "Description");
				if (description != null)
					item.setDescription(description);
				// A missing ConnectionTimeout or KeepAliveTime keeps the item's own value, which
				// is passed in as the default.
				item.setConnectionTimeout(XMLUtils.getXMLPropertyInt(xpath, "ConnectionTimeout", elem, item.getConnectionTimeout()));
				item.setKeepAliveTime(XMLUtils.getXMLPropertyInt(xpath, "KeepAliveTime", elem, item.getKeepAliveTime()));
				XMLUtils.loadConfigProperies((NodeList)xpath.evaluate("Properties/Property", elem, XPathConstants.NODESET), item.getProperties());
				// Keyed by name, so a later entry with the same name replaces an earlier one.
				vhost.getMediaCasterList().getMediaCasterDefs().put(name, item);
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(item.toString());
			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop; entries stored before it stay in the list.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error("MediaCasterUtils.loadConfigFile: " + filePath + ": " + e.toString());
		}
	}

	public static String handlePlayAliasFile(IApplicationInstance appInstance, String streamName)
	{
		return handleAliasFile(appInstance, PLAY_ALIAS_FILE, streamName);
	}

	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
	{
		return handleAliasFile(appInstance, STREAM_ALIAS_FILE, streamName);
	}

	// the alias of streamName from the alias file in the application's conf folder: lines "pattern=alias"
	// (# starts a comment) where * in the pattern matches anything and ${Stream.Name} and ${Wildcard.MatchN}
	// in the alias stand for the name and the part the Nth * matched. The first line that matches wins;
	// without a file or a match the name stays as it is.
	private static String handleAliasFile(IApplicationInstance appInstance, String fileName, String streamName)
	{
		String configPath = appInstance.getApplication().getConfigPath();
		// With no config path, the file is looked up relative to the working directory.
		File file = new File(configPath == null ? "." : configPath, fileName);
		// A null name or a missing file returns the name unchanged without reading anything.
		if (streamName == null || !file.exists())
			return streamName;
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				int pos = line.indexOf('=');
				// Skips comments and lines where '=' is missing or comes first, such as "=alias".
				if (line.startsWith("#") || pos <= 0)
					continue;
				String[] parts = line.substring(0, pos).trim().split("\\*", -1);
				StringBuilder regex = new StringBuilder();
				for (int i = 0; i < parts.length; i++)
					regex.append(i > 0 ? "(.*)" : "").append(Pattern.quote(parts[i]));
				Matcher matcher = Pattern.compile(regex.toString()).matcher(streamName);
				// matches needs the whole name to fit. "live/cam1_hd" matches the pattern above
				// with group 1 "cam1".
				if (!matcher.matches())
					continue;
				// Splits at the first '=' only, so the alias may itself contain '='.
				// "hd/${Wildcard.Match1}" becomes "hd/cam1".
				String alias = line.substring(pos + 1).trim().replace("${Stream.Name}", streamName);
				for (int g = 1; g <= matcher.groupCount(); g++)
					alias = alias.replace("${Wildcard.Match" + g + "}", matcher.group(g));
				return alias;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error("MediaCasterUtils.handleAliasFile: " + file + ": " + e.toString());
		}
		finally
		{
			// Close errors are swallowed so they cannot replace the result.
			try { if (reader != null) reader.close(); } catch (Exception e) {}
		}
		// Reached when no line matched or reading failed; either way the name comes back
		// unchanged.
		return streamName;
	}
}
