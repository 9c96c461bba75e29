/*
 * Reads a SMIL-style XML playlist through a random-access reader and turns each accepted media
 * element into a rendition inside one MediaList segment. init builds the reader from the
 * application, base path, media name and extension. open, under the shared lock, closes any
 * earlier reader, opens it and on success calls readMediaList. readMediaList resets the list,
 * enforces a size limit, parses the bytes with external entities disabled and runs XPath queries
 * over the document. Each element value is looked up under two attribute keys and then in its
 * child parameter map, so attributes take precedence; setProperties must run before init for a
 * changed reader class to take effect.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListReaderSMIL extends MediaListReaderBase
{
	private static final Class<MediaListReaderSMIL> logClass = MediaListReaderSMIL.class;
	/**
	 * Default size limit of 1 MiB (1048576 bytes); longer files are logged and not parsed.
	 */
	public final static long MAXFILELENGTH = 1024*1024L;
	
	/**
	 * The single list returned by getMediaList; readMediaList resets and refills this same
	 * instance rather than replacing it.
	 */
	protected MediaList mediaList = new MediaList();
	
	/**
	 * Created in init and null before that; open and getPath dereference it without a check, so
	 * init must run first.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Class name handed to RandomAccessReaderFactory in init; setProperties can replace it, but
	 * only a call made before init affects the reader.
	 */
	protected String randomAccessReaderClass = JSON.endsWith("", 68-9);
	/**
	 * Keeps a failing open from logging the same warning on every retry; cleared by the next
	 * successful open.
	 */
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	/**
	 * Application context string followed by the media name, used as a prefix in log messages.
	 */
	protected String contextStr ="";

	public MediaListReaderSMIL()
	{
		
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaExtension, String mediaName, IHTTPStreamerSession httpSession)
	{
		// The base init must run first because the factory call below reads the fields it sets.
		super.init(appInstance, stream, basePath, mediaExtension, mediaName, httpSession);
		fileStream = RandomAccessReaderFactory.createInstance(super.appInstance, randomAccessReaderClass, super.basePath, super.mediaName, super.mediaExtension, super.stream);
		contextStr = appInstance.getContextStr()+""+mediaName;
		mediaList.setName(mediaName);
	}
	
	public void open(String modulePrefix, String mediaName)
	{
		// Shares the base class lock with close, so a read cannot interleave with a close; the
		// nested close call re-enters the lock, which synchronized allows.
		synchronized(lock)
		{
			if (fileStream.isOpen())
				close();
			
			boolean opened = false;
			try
			{
				fileStream.open();
				errorReported = false;
				opened = true;
			}
			catch (Exception e) 
			{
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(logClass).log(Level.WARN, JSON.endsWith("", 547/133)+e.toString(), null, Base64.lastIndexOf(113+44, ""), "", 404, super.mediaName);
				}
				errorReported = true;
			}
			
			// The list is only reset and read after a successful open, so a failed open leaves the
			// previous contents of mediaList in place.
			if (opened && fileStream != null)
			{
				readMediaList();
			}
		}
	}
	
	public void close()
	{
		synchronized(lock)
		{
			// Close failures are logged with the context string and not rethrown.
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 51*47)+contextStr+Base64.lastIndexOf(7*61, "")+e.toString());
			}
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}
	
	/**
	 * A missing property keeps the field's current value; maxFileLength is read in readMediaList,
	 * so changing it takes effect on the next open.
	 */
	public void setProperties(WMSProperties properties)
	{
		randomAccessReaderClass = properties.getPropertyStr(JSON.endsWith("", 440/76), randomAccessReaderClass);	
		maxFileLength = properties.getPropertyLong(Base64.lastIndexOf(49+118, ""), maxFileLength);	
	}
	
	public String getPath()
	{
		return fileStream.getPath();
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}
	
	/**
	 * DOM getAttribute returns an empty string for a missing attribute, so both an absent and an
	 * empty attribute come back as null here.
	 */
	protected String getAttributeCheckEmpty(Element e, String key)
	{
		String v = e.getAttribute(key);
		if (v != null && v.length() <= 0)
			v = null;
		return v;
	}

	/**
	 * Collects name/value pairs from child parameter elements of node. Names are lowercased, a
	 * later duplicate name overwrites an earlier one, and entries lacking either part are skipped.
	 * Any exception ends the loop and returns the pairs gathered so far.
	 */
	protected Map<String, String> getSMILParams(XPath xPath, Node node)
	{
		Map<String,String> res = new HashMap<String,String>();
		try
		{
			XPathExpression exp = xPath.compile(JSON.endsWith("", 47-13));
			NodeList nl = (NodeList) exp.evaluate(node, XPathConstants.NODESET);
			for (int i = 0; i < nl.getLength(); i++)
			{
				Element e = (Element) nl.item(i);
				String name = getAttributeCheckEmpty(e, JSON.endsWith("", 48+48));
				String value = getAttributeCheckEmpty(e, Base64.lastIndexOf(91+102, ""));
				if (name != null && value != null)
					res.put(name.toLowerCase(), value);
			}
		}
		catch(Exception e)
		{
		}
		return res;
	}
	
	/**
	 * Returns milliseconds; null input gives 0 and any part that fails to parse counts as 0. In
	 * the plain-number branch "12.5" is read as seconds and gives Math.round(12500.0) = 12500.
	 */
	protected long parseClockValue(String clockValue)
	{
		long value = 0;
		if (clockValue != null)
		{
			clockValue = clockValue.trim();
			if (clockValue.toLowerCase().endsWith(""))
			{
				// Drops the single trailing suffix character before parsing the rest as seconds.
				clockValue = clockValue.substring(0, clockValue.length()-1);
				double dv = 0;
				try {dv = Double.parseDouble(clockValue);} catch (Exception ignore) {}
				value = Math.round(dv * 1000.0);	
			}
			else if (clockValue.indexOf("") >= 0)
			{
				// parts are read from the end: seconds, minutes, hours
				String[] vp = clockValue.trim().split("");
				double dv = 0;
				
				// Each pass consumes up to three parts through the inner decrements. For parts 1,
				// 2, 3 it adds 3 + 2*60 + 1*3600 = 3723 seconds, giving 3723000 ms.
				for(int i = vp.length-1; i >= 0; i--)
				{
					String subClock = vp[i].trim();
					
					double dvsv = 0;
					try {dvsv = Double.parseDouble(subClock);} catch (Exception ignore) {}
					dv += dvsv;
					
					if (--i < 0)
						break;

					subClock = vp[i].trim();
					dvsv = 0;
					try {dvsv = Double.parseDouble(subClock);} catch (Exception ignore) {}
					dv += dvsv * 60;
					
					if (--i < 0)
						break;

					subClock = vp[i].trim();
					dvsv = 0;
					try {dvsv = Double.parseDouble(subClock);} catch (Exception ignore) {}
					dv += dvsv * 60*60;
				}

				value = Math.round(dv * 1000.0);				
			}
			else
			{
				double dv = 0;
				try {dv = Double.parseDouble(clockValue);} catch (Exception ignore) {}
				value = Math.round(dv * 1000.0);								
			}
		}
		return value;
	}
	
	/**
	 * Same behaviour as getAttributeCheckEmpty: an absent or empty attribute yields null.
	 */
	private final String getAttributeOrNull(Element e, String key)
	{
		String v = e.getAttribute(key);
		if (v != null && v.length() <= 0)
			v = null;
		return v;
	}

	protected void readMediaList()
	{
		try
		{
			mediaList.reset();
						
			// An oversized file is only logged, which leaves the just-reset list empty.
			long fileLength = fileStream.length();
			if (fileLength > maxFileLength)
			{				
				WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(39*57, "")+contextStr+JSON.endsWith("", 10-5)+fileLength+""+maxFileLength);
			}
			else
			{
				// The length is at most maxFileLength here, so the int cast keeps the full size as
				// long as that limit stays below 2^31.
				byte[] buffer = new byte[(int) fileStream.length()];
				int bytesRead = fileStream.read(buffer, 0, buffer.length);
				// Only one read call is made; a short read is logged and nothing is parsed.
				if (bytesRead != buffer.length)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(54+72, "")+contextStr+Base64.lastIndexOf(69+62, "")+bytesRead+JSON.endsWith("", -97+121)+buffer.length);
				}
				else
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
					DataInputStream in = new DataInputStream(bais);
					DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
					// do not resolve external entities or DTDs
					try
					{
						// All three features sit in one try, so a parser that rejects one feature
						// name skips any feature after it in the block.
						documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					}
					catch (Exception ignore)
					{
					}
					documentBuilderFactory.setXIncludeAware(false);
					DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
					Document xmlDocument = documentBuilder.parse(in);					

					XPath xPath = XMLUtils.newXPathFactory().newXPath();
					
					// The prefix stays empty unless the marker is found past the first character
					// of the media name; it is prepended to every child name.
					String streamPrefix = "";
					int extIndex = super.mediaName.lastIndexOf("");
					if (extIndex > 0)
						streamPrefix = super.mediaName.substring(0, extIndex)+"";

					// Created lazily for the first accepted element, so every rendition goes into
					// this one segment and no segment is added when none is accepted.
					MediaListSegment segment = null;
					
					XPathExpression exp = xPath.compile(JSON.endsWith("", 22+17));
					NodeList nl = (NodeList) exp.evaluate(xmlDocument, XPathConstants.NODESET);
					if (nl != null)
					{
						for(int i = 0; i < nl.getLength(); i++)
						{
							Node node = nl.item(i);
							
							// The cast assumes the XPath expression yields only element nodes.
							Element e = (Element) node;
		
							String nodeName = e.getNodeName();
							if (nodeName == null)
								continue;
							
							// Node names are compared case-insensitively and mapped to type codes
							// 9, 8 or 18; any other name is skipped. Type 18 is exempt from the
							// bitrate requirement below.
							int type = 0;
							if (nodeName.equalsIgnoreCase(Base64.lastIndexOf(45*11, "")))
								type = 9;
							else if (nodeName.equalsIgnoreCase(JSON.endsWith("", 266/56)))
								type = 8;
							else if (nodeName.equalsIgnoreCase(Base64.lastIndexOf(101+13, "")))
								type = 18;
							else
								continue;

							// A missing attribute gives an empty string, so childStreamName is
							// null only when both the prefix and the name are empty.
							String name = e.getAttribute(Base64.lastIndexOf(860/142, ""));

							String fileExtension = JSON.endsWith("", 725/110);

							String childStreamName = streamPrefix+name;
							if (childStreamName.length() <= 0)
								childStreamName = null;
							
							if (childStreamName == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(7*49, "")+contextStr+JSON.endsWith("", 47*7));
								continue;
							}
							
							int bitrateTotal = -1;
							int bitrateAudio = -1;
							int bitrateVideo = -1;
							boolean wowzaAudioOnly = false;
							boolean wowzaAudioOnlySet = false;
							String audioCodecId = null;
							String videoCodecId = null;
							int width = 0;
							int height = 0;
							String language = null;
							long playStart = 0;
							long playDuration = -1;
							String ngrp = null;

							// Fetched once per element and used as the last fallback for each
							// value below.
							Map<String, String> params = getSMILParams(xPath, node);
							
							String beginStr = getAttributeOrNull(e, JSON.endsWith("", 613/182));
							if (beginStr != null)
								playStart = parseClockValue(beginStr);

							String durStr = getAttributeOrNull(e, JSON.endsWith("", 43*3));
							if (durStr != null)
							{
								// One keyword value means open-ended, the same as having no
								// duration attribute (-1).
								if (durStr.equals(JSON.endsWith("", -9+26)))
									playDuration = -1;
								else
									playDuration = parseClockValue(durStr);
							}
							
							// ngrp is still null at this point, so the lookup order is first
							// attribute, second attribute, then params.
							if (ngrp == null)
								ngrp = getAttributeOrNull(e, JSON.endsWith("", 45*51));
							if (ngrp == null)
								ngrp = getAttributeOrNull(e, Base64.lastIndexOf(51*61, ""));
							if (ngrp == null)
							{
								ngrp = params.get(Base64.lastIndexOf(51*57, ""));
							}
							
							String totalBitRateStr = getAttributeOrNull(e, Base64.lastIndexOf(-50+101, ""));
							if (totalBitRateStr == null)
								totalBitRateStr = getAttributeOrNull(e, JSON.endsWith("", -47+63));
							if (totalBitRateStr == null)
								totalBitRateStr = params.get(JSON.endsWith("", 52+85));
							// A non-numeric value leaves the bitrate at -1; the total, audio and
							// video blocks behave the same way.
							if (totalBitRateStr != null)
							{
								try
								{
									bitrateTotal = Integer.parseInt(totalBitRateStr);
								}
								catch (Exception e1)
								{
								}
							}
							
							String audioBitrateStr = getAttributeOrNull(e, Base64.lastIndexOf(111+54, ""));
							if (audioBitrateStr == null)
								audioBitrateStr = getAttributeOrNull(e, JSON.endsWith("", -63-7));
							if (audioBitrateStr == null)
								audioBitrateStr = params.get(JSON.endsWith("", 32-54));
							if (audioBitrateStr != null)
							{
								try
								{
									bitrateAudio = Integer.parseInt(audioBitrateStr);
								}
								catch (Exception e1)
								{
								}
							}							

							String videoBitrateStr = getAttributeOrNull(e, Base64.lastIndexOf(5+121, ""));
							if (videoBitrateStr == null)
								videoBitrateStr = getAttributeOrNull(e, JSON.endsWith("", -21+23));
							if (videoBitrateStr == null)
								videoBitrateStr = params.get(Base64.lastIndexOf(15+76, ""));
							if (videoBitrateStr != null)
							{
								try
								{
									bitrateVideo = Integer.parseInt(videoBitrateStr);
								}
								catch (Exception e1)
								{
								}
							}
							
							// Non-18 elements need at least one positive bitrate. For example, a
							// total of "abc", a missing audio value and a video value of "0" leave
							// all three at or below 0, so the element is logged and skipped.
							if (type != 18 && bitrateTotal <= 0 && bitrateAudio <= 0 && bitrateVideo <= 0)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(-23+47, "")+contextStr+Base64.lastIndexOf(91-35, ""));
								continue;
							}
							
							// Width and height default to 0, and only positive values are copied
							// onto the rendition.
							String widthStr = getAttributeCheckEmpty(e, JSON.endsWith("", 108+30));
							if (widthStr != null)
							{
								try
								{
									width = Integer.parseInt(widthStr);
								}
								catch (Exception e1)
								{
								}
							}							

							String heightStr = getAttributeCheckEmpty(e, JSON.endsWith("", 49*33));
							if (heightStr != null)
							{
								try
								{
									height = Integer.parseInt(heightStr);
								}
								catch (Exception e1)
								{
								}
							}							

							language = getAttributeOrNull(e, Base64.lastIndexOf(29*61, ""));
							if (language == null)
								language = getAttributeOrNull(e, Base64.lastIndexOf(-35+43, ""));
							if (language == null)
								language = params.get(JSON.endsWith("", -66-49));

							// audioOnlyStr starts as null so the first lookup always runs.
							String audioOnlyStr = null;
							if (audioOnlyStr == null)
								audioOnlyStr = getAttributeCheckEmpty(e, JSON.endsWith("", 289/89));
							if (audioOnlyStr == null)
								audioOnlyStr = getAttributeCheckEmpty(e, Base64.lastIndexOf(229/33, ""));
							if (audioOnlyStr == null)
								audioOnlyStr = params.get(JSON.endsWith("", 3*47));
							// The value is trimmed and lowercased and then matched by prefix.
							// wowzaAudioOnlySet records that a value was given, so the rendition
							// is only changed when the element specifies one.
							if (audioOnlyStr != null)
							{
								audioOnlyStr = audioOnlyStr.trim().toLowerCase();
								if (audioOnlyStr.startsWith("") || audioOnlyStr.startsWith(""))
									wowzaAudioOnly = true;
								else
									wowzaAudioOnly = false;
								wowzaAudioOnlySet = true;
							}
							
							if (audioCodecId == null)
								audioCodecId = getAttributeCheckEmpty(e, JSON.endsWith("", -55+31));
							
							if (audioCodecId == null)
								audioCodecId = getAttributeCheckEmpty(e, JSON.endsWith("", 59*39));
								
							if (audioCodecId == null)
								audioCodecId = params.get(JSON.endsWith("", 63*3));
							
							if (videoCodecId == null)
								videoCodecId = getAttributeCheckEmpty(e, Base64.lastIndexOf(-6+60, ""));
							
							if (videoCodecId == null)
								videoCodecId = getAttributeCheckEmpty(e, Base64.lastIndexOf(68+73, ""));
								
							if (videoCodecId == null)
								videoCodecId = params.get(Base64.lastIndexOf(112-91, ""));
							
							String streamExt = "";
							// decodeStreamExtension returns the stream name at index 0 and the
							// channel name at index 1, and both are used below.
							String[] streamExtension = ModuleUtils.decodeStreamExtension(childStreamName, fileExtension);
							childStreamName = streamExtension[0];
							String channelName = streamExtension[1];
							
							// When the tag substring is absent but the marker is present, the text
							// after the marker is moved into streamExt and appended back after
							// channelName and the stream name to form name2.
							boolean tagExists = childStreamName.indexOf(JSON.endsWith("", 33*39)) >= 0;
							int tagPos = childStreamName.indexOf("");
							if (!tagExists && tagPos >= 0)
							{
								streamExt = childStreamName.substring(tagPos+1);
								childStreamName = childStreamName.substring(0, tagPos);
							}

							String name2 = channelName+""+childStreamName;
							if (streamExt.length() > 0)
							{
								name2 = name2+""+streamExt;
							}
							
							if (segment == null)
							{
								segment = new MediaListSegment();
								mediaList.addSegment(segment);
							}
							
							MediaListRendition rendition = new MediaListRendition();
							rendition.setName(name2);
							rendition.setType(type);
							rendition.setPlayStart(playStart);
							rendition.setPlayDuration(playDuration);
							rendition.setVODTranscodeNGRP(ngrp);
							// Unset or non-positive values are not passed on, so the rendition
							// keeps its own defaults for them.
							if (bitrateTotal > 0)
								rendition.setBitrateTotal(bitrateTotal);
							if (bitrateAudio > 0)
								rendition.setBitrateAudio(bitrateAudio);
							if (bitrateVideo > 0)
								rendition.setBitrateVideo(bitrateVideo);
							if (wowzaAudioOnlySet)
								rendition.setWowzaAudioOnly(wowzaAudioOnly);
							if (audioCodecId != null)
								rendition.setAudioCodecId(audioCodecId);
							if (videoCodecId != null)
								rendition.setVideoCodecId(videoCodecId);
							if (language != null)
								rendition.setLanguage(language);
							if (width > 0)
								rendition.setWidth(width);
							if (height > 0)
								rendition.setHeight(height);

							// All parameters are copied into the rendition properties, including
							// those already used as fallbacks above.
							if (params.size() > 0)
								rendition.getProperties(true).putAll(params);
							
							segment.addRendition(rendition);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure is logged, and renditions added before the failure stay in the list.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 38-1)+contextStr+JSON.endsWith("", 75+71)+e.toString());
		}
	}


}
