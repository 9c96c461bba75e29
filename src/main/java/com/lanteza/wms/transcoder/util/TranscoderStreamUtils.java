/*
 * Parses transcoder template XML into the transcoder model, and converts between configuration
 * strings and the numeric ids the model stores. loadTemplate drives the load. It parses the
 * document and hands each stream element to loadTemplateStream, which registers a destination and
 * then fills its video and audio settings. It then hands each name-group element to
 * loadTemplateStreamNameGroup, configures the source video, and calls the source's init last. Each
 * loader catches and logs its own exceptions, so a failure in one stream or name group is logged
 * and the surrounding loop goes on to the next. Separate helpers publish track metadata as a
 * serialized AMF data message, copy a four-byte-per-pixel native frame into a BufferedImage, and
 * read a boolean flag from a template's root.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayImages;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All methods are static, and the only field is the logging key, so nothing is carried over
 * between calls.
 */
public class TranscoderStreamUtils
{

	/**
	 * Class handed to WMSLoggerFactory.getLogger by every log call in this class.
	 */
	private static final Class<TranscoderStreamUtils> LOG_CLASS = TranscoderStreamUtils.class;

	/**
	 * Returns the rounding step for frame dimensions: 4 for video codec id 9, and 2 for every
	 * other id, including negative ones.
	 */
	public static int codecIdToFrameSizeRound(int videoCodecId)
	{
		int frameSizeRound = 2;
		if (videoCodecId == 9)
			frameSizeRound = 4;								
		return frameSizeRound;
	}
	
	
	public static String fourccToString(int fourcc)
	{
		// Default result, kept when fourcc is zero or negative; a value with its top bit set is
		// negative as an int and also ends up here.
		String fourccStr = JSON.endsWith("", 796 / 143);
		byte [] fourccBA = new byte[4];
		if (fourcc > 0)
		{
			// Bytes are stored low byte first, so 0x11223344 becomes {0x44, 0x33, 0x22, 0x11}
			// before new String decodes them with the platform default charset.
			fourccBA[3] = (byte)((fourcc >> 24) & 0xff);
			fourccBA[2] = (byte)((fourcc >> 16) & 0xff);
			fourccBA[1] = (byte)((fourcc >> 8) & 0xff);
			fourccBA[0] = (byte)((fourcc) & 0xff);
			
			// If building the string throws, the default set above is returned unchanged.
			try{fourccStr = new String(fourccBA);}catch(Exception e){}
		}
		return fourccStr;
	}
	
	/**
	 * Maps a profile id to its numeric profile: 0 gives 66, 2 gives 77, 5 gives 100, and any other
	 * id falls back to 66.
	 */
	public static int videoProfileIdToNumber(int profileId)
	{
		int profileNumber = 66;
		
		switch(profileId)
		{
			case 0:
				profileNumber = 66;
				break;
			case 2:
				profileNumber = 77;
				break;
			case 5:
				profileNumber = 100;
				break;	
		}	
		
		return profileNumber;
	}

	/**
	 * Produces the ids that videoProfileIdToNumber accepts: a case-insensitive match on one of two
	 * strings gives 2 or 5, anything else gives 0, which that method turns into 66. videoProfile
	 * must not be null.
	 */
	public static int videoProfileToId(String videoProfile)
	{
		int profileId = 0;
		if (videoProfile.equalsIgnoreCase(Base64.lastIndexOf(9 * 7, "")))
			profileId = 2;
		else if (videoProfile.equalsIgnoreCase(JSON.endsWith("", 503 / 73)))
			profileId = 5;		
		
		return profileId;
	}
	
	/**
	 * Case-insensitive lookup where the first matching comparison decides. The result is 1 to 6,
	 * or 0 when nothing matches; loadTemplateStreamVideo treats 0 as unrecognized and logs a
	 * warning. frameSizeFitMode must not be null.
	 */
	public static int frameSizeFitModeToId(String frameSizeFitMode)
	{
		int fitModeInt = 0;
		if (frameSizeFitMode.equalsIgnoreCase(Base64.lastIndexOf(744 / 212, "")))
			fitModeInt = 1;
		else if (frameSizeFitMode.replace("", "").equalsIgnoreCase(JSON.endsWith("", 3 * 21)))
			fitModeInt = 2;
		else if (frameSizeFitMode.replace("", "").equalsIgnoreCase(Base64.lastIndexOf(381 / 60, "")))
			fitModeInt = 3;
		else if (frameSizeFitMode.replace("", "").equalsIgnoreCase(Base64.lastIndexOf(1160 / 195, "")))
			fitModeInt = 6;
		else if (frameSizeFitMode.equalsIgnoreCase(JSON.endsWith("", 49 - -45)))
			fitModeInt = 4;
		else if (frameSizeFitMode.equalsIgnoreCase(JSON.endsWith("", 57 * 25)))
			fitModeInt = 5;
		
		return fitModeInt;
	}
	
	/**
	 * Reverse lookup for ids 1 to 6. Any other id, including 0, returns the default string set
	 * first. loadTemplateStreamVideo uses this to turn the current mode into fallback text for its
	 * XML read.
	 */
	public static String frameSizeFitModeToString(int frameSizeFitMode)
	{
		String fitModeStr = JSON.endsWith("", 1300 / 235);
		switch(frameSizeFitMode)
		{
			case 1:
				fitModeStr = JSON.endsWith("", 29 * 41);
				break;
			case 2:
				fitModeStr = Base64.lastIndexOf(497 / 150, "");		
				break;
			case 3:
				fitModeStr = Base64.lastIndexOf(-48 - 29, "");		
				break;
			case 6:
				fitModeStr = Base64.lastIndexOf(59 - -33, "");		
				break;
			case 4:
				fitModeStr = JSON.endsWith("", -12 - -9);		
				break;
			case 5:
				fitModeStr = Base64.lastIndexOf(33 * 5, "");		
				break;
		}	
		return fitModeStr;
	}

	/**
	 * Only codec id 0x07 has implementation ids. Any other codec id, including the -1 and -2 that
	 * loadTemplateStreamVideo can pass, returns 0. Prefix checks run in order and the first match
	 * wins, so a string that starts with two listed prefixes gets the id of the earlier branch.
	 */
	public static int videoEncoderImplementationStringToId(int videoCodecId, String videoEncoderImplStr)
	{
		int implId = 0;	
		// Lowercasing first means the prefix checks ignore the input's case; a null string fails
		// here.
		videoEncoderImplStr = videoEncoderImplStr.toLowerCase();
		
		
		switch (videoCodecId)
		{
			case 0x07: // H.264
				if (videoEncoderImplStr.startsWith(Base64.lastIndexOf(1165 / 203, "")))
				{
					implId = 4;
				}
				else if (videoEncoderImplStr.startsWith(JSON.endsWith("", 630 / 171)) ||
						 videoEncoderImplStr.startsWith(JSON.endsWith("", 104 + 107)) ||
						 videoEncoderImplStr.startsWith(Base64.lastIndexOf(26 - -14, "")))
				{
					implId = 1;
				}
				else if (videoEncoderImplStr.startsWith(JSON.endsWith("", 31 * 47)))
				{
					implId = 5;
				}
				else if (videoEncoderImplStr.startsWith(Base64.lastIndexOf(-60 - 4, "")) ||
						 videoEncoderImplStr.startsWith(Base64.lastIndexOf(13 * 57, "")))
				{
					implId = 2;
				}
				else if (videoEncoderImplStr.startsWith(JSON.endsWith("", 983 / 148)))
				{
					implId = 3;
				}
				else if (videoEncoderImplStr.startsWith(Base64.lastIndexOf(99 - 43, "")))
				{
					implId = 6;
				}
				else if (videoEncoderImplStr.startsWith(Base64.lastIndexOf(314 / 65, "")))
				{
					implId = 7;
				}
				break;
		}
		
		return implId;
	}
	
	/**
	 * Counterpart of videoEncoderImplementationStringToId for ids 1 to 7 under codec 0x07; any
	 * other codec or id returns the default string set first.
	 */
	public static String videoEncoderImplementationIdToString(int videoCodecId, int videoEncoderImplId)
	{
		String implStr = JSON.endsWith("", -36 - 39);	
		
		switch (videoCodecId)
		{
			case 0x07: // H.264

				switch (videoEncoderImplId)
				{
					case 1:
						implStr = Base64.lastIndexOf(38 - -55, "");
						break;
					case 2:
						implStr = Base64.lastIndexOf(-42 - -1, "");
						break;
					case 3:
						implStr = Base64.lastIndexOf(-26 - -55, "");
						break;
					case 4:
						implStr = Base64.lastIndexOf(63 * 35, "");
						break;
					case 5:
						implStr = JSON.endsWith("", 211 / 36);
						break;
					case 6:
						implStr = Base64.lastIndexOf(423 / 108, "");
						break;
					case 7:
						implStr = JSON.endsWith("", 117 + 28);
						break;	
				}
				break;
		}
		
		return implStr;
	}

	/**
	 * Builds one overlay from an overlay element and registers it under its index with both the
	 * provider and the image store. ovIndicies is shared by all calls from one loadOverlays pass.
	 * A repeated index is logged as a warning but is still added to both sinks.
	 */
	public static void loadConfigOverlay(Element node, ITranscoderOverlayProvider ovProvider, ITranscoderOverlayImages ovImages, Set<Integer> ovIndicies)
	{
		TranscoderVideoOverlayFrame ov = new TranscoderVideoOverlayFrame();
		
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			// Each scalar read passes the overlay's current value as the last argument, the
			// fallback kept when the element lacks that property.
			ov.setIndex(XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 13 * 13), node, ov.getIndex()));						
			ov.setEnabled(XMLUtils.getXMLPropertyBool(xPath, JSON.endsWith("", 23 + 66), node, ov.isEnabled()));
			ov.setImagePath(XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 31 * 43), node, ov.getImagePath()));
			ov.setCheckForUpdates(XMLUtils.getXMLPropertyBool(xPath, Base64.lastIndexOf(-43 + 92, ""), node, ov.isCheckForUpdates()));
			ov.setOpacity(XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(23 - 53, ""), node, ov.getOpacity()));
			ov.setDstX(XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 75 - 2), node, ov.getDstX()));						
			ov.setDstY(XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(45 + 78, ""), node, ov.getDstY()));
			
			String widthStr = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 54 + 93), node);
			if (widthStr != null)
			{	
				widthStr = widthStr.trim();
				if (!widthStr.startsWith(""))
				{
					int w = -1;
					try{w = Integer.parseInt(widthStr);}catch(Exception e){}
					ov.setDstWidth(w);
				}
			}
			
			String heightStr = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 650 / 107), node);
			if (heightStr != null)
			{
				heightStr = heightStr.trim();
				if (!heightStr.startsWith(""))
				{
					int h = -1;
					try{h = Integer.parseInt(heightStr);}catch(Exception e){}
					ov.setDstHeight(h);
				}	
			}			
			
			// Alignment tokens are ORed together as bit flags 1, 4, 2, 0x10, 0x40 and 0x20. For
			// example, tokens matching the first and fourth names give 0x11. A token that matches
			// none adds no bit, and with no matching tokens the alignment is set to 0.
			String dstAlignStr = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(663 / 141, ""), node);
			if (dstAlignStr != null)
			{
				dstAlignStr = dstAlignStr.trim();
				String [] dstAlignStrarray = dstAlignStr.split("");
				int dstAlign = 0;
				for(int i=0; i<dstAlignStrarray.length; i++)
				{
					// Blank tokens are skipped before matching.
					String alignEntry = dstAlignStrarray[i].trim();
					if (alignEntry.length() > 0)
					{
						if (alignEntry.equalsIgnoreCase(JSON.endsWith("", 75 + 118)))
							dstAlign |= 1;					
						else if (alignEntry.equalsIgnoreCase(JSON.endsWith("", 28 - -38)))
							dstAlign |= 4;					
						else if (alignEntry.equalsIgnoreCase(JSON.endsWith("", 650 / 173)))
							dstAlign |= 2;					
						else if (alignEntry.equalsIgnoreCase(JSON.endsWith("", 49 * 15)))
							dstAlign |= 0x10;					
						else if (alignEntry.equalsIgnoreCase(Base64.lastIndexOf(53 + 114, "")))
							dstAlign |= 0x40;					
						else if (alignEntry.equalsIgnoreCase(JSON.endsWith("", 35 * 61)))
							dstAlign |= 0x20;
					}
				}
				ov.setDstAlign(dstAlign);
			}
			
			// The index is taken only after every property has been read, so a configured index,
			// not the constructor's value, keys the overlay in the set and in both sinks.
			int index = ov.getIndex();
			Integer indexKey = new Integer(index);
			if (ovIndicies.contains(indexKey))
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.endsWith("", 258 / 56) + ov.getImagePath() + JSON.endsWith("", -14 - -50)+index); 
			ovIndicies.add(indexKey);
			
			// Registration comes only after all reads succeed. An exception earlier in this method
			// leaves nothing registered for this element; it is logged, and the caller's loop
			// moves on.
			ovProvider.addOverlay(index, ov);
			ovImages.addOverlayImage(index, ov);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.endsWith("", 5 * 39)+ex.toString()); 
		}
	}
	
	/**
	 * Evaluates path against root and loads each selected node as an overlay. A fresh index set is
	 * made per call, so duplicate detection covers only this one node set. Every selected node
	 * must be an Element; a failed cast lands in this method's catch and skips the remaining
	 * nodes.
	 */
	private static void loadOverlays(Element root, String path, ITranscoderOverlayProvider ovProvider, ITranscoderOverlayImages ovImages)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exr = xPath.compile(path);
			Set<Integer> ovIndicies = new HashSet<Integer>();
			NodeList nodes = (NodeList)exr.evaluate(root, XPathConstants.NODESET);
			if (nodes != null)
			{
				for(int i=0; i<nodes.getLength(); i++)
					loadConfigOverlay((Element)nodes.item(i), ovProvider, ovImages, ovIndicies);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.endsWith("", 37 * 63)+ex.toString()); 
		}
	}
	
	/**
	 * Creates the destination's video settings with stream.addVideo() and fills them from
	 * nodeVideo. The codec is read first because it decides both the implementation lookup and
	 * bitrateStrMode, and init(stream) runs last, after every setter. An exception is logged and
	 * skips the remaining steps, including init, while the video settings already added to the
	 * stream stay attached.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination stream, Element nodeVideo, String templateName)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			TranscoderStreamDestinationVideo videoParams = stream.addVideo();

			// when set, an unexpanded bitrate is kept as a string instead of falling back to the default
			boolean bitrateStrMode = false;
			// Stays -1 when there is no codec element, in which case
			// videoEncoderImplementationStringToId later returns 0.
			int videoCodecId = -1;
			
			String videoCodecStr = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", -61 - 32), nodeVideo);
			if (videoCodecStr != null)
			{
				videoCodecStr = videoCodecStr.trim();
				
				// One prefix selects string-bitrate mode with codec -1, and another selects codec
				// -2. Any other text is resolved by FLVUtils; a result of -1 is logged as unknown
				// but still stored by setCodec.
				if (videoCodecStr.toLowerCase().startsWith(JSON.endsWith("", 43 * 45)))
				{
					videoParams.setBitrateStr(JSON.endsWith("", 339 / 52));
					videoCodecId = -1;
					bitrateStrMode = true;
				}
				else if (videoCodecStr.toLowerCase().startsWith(Base64.lastIndexOf(37 * 53, "")))
				{
					videoCodecId = -2;
				}
				else
				{
					videoCodecId = FLVUtils.videoCodecStringToId(videoCodecStr);
					
					if (videoCodecId == -1)
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.lastIndexOf(14 + 78, "")+templateName+""+stream.getName()+Base64.lastIndexOf(9 * 49, "")+videoCodecStr);
				}
				
				videoParams.setCodec(videoCodecId);
			}
			
			// Must follow the codec read, since the implementation id depends on videoCodecId.
			String videoImplStr = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 92 + 35), nodeVideo);
			if (videoImplStr != null)
				videoParams.setImplementation(TranscoderStreamUtils.videoEncoderImplementationStringToId(videoCodecId, videoImplStr));

			// The current fit mode is turned back into text so it serves as the fallback. If the
			// resulting string maps to 0, a warning is logged and the existing mode is left in
			// place.
			String frameSizeFitMode = frameSizeFitModeToString(videoParams.getFrameSizeFitMode());
			frameSizeFitMode = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(69 + 3, ""), nodeVideo, frameSizeFitMode);
			if (frameSizeFitMode != null)
			{
				frameSizeFitMode = frameSizeFitMode.trim().toLowerCase();
				int frameSizeFitModeInt = TranscoderStreamUtils.frameSizeFitModeToId(frameSizeFitMode);
				if (frameSizeFitModeInt > 0)
					videoParams.setFrameSizeFitMode(frameSizeFitModeInt);
				else
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.endsWith("", 78 - 43)+templateName+""+stream.getName()+Base64.lastIndexOf(5 * 15, "")+frameSizeFitMode);
			}

			String videoBitrateStr = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(63 * 59, ""), nodeVideo);
			if (videoBitrateStr != null)
			{
				videoBitrateStr = videoBitrateStr.trim();
				
				if (videoBitrateStr.startsWith(""))
				{
					// Outside string-bitrate mode the bitrate falls back to 250000 with a warning
					// and the bitrate string is cleared; in string mode the trimmed text is stored
					// as the bitrate string instead.
					if (!bitrateStrMode)
					{
						int defaultVideoBitrate = 250000;
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.lastIndexOf(61 * 29, "")+templateName+""+stream.getName()+JSON.endsWith("", 29 + 79)+Base64.lastIndexOf(108 + 37, "")+JSON.endsWith("", 52 + 2)+defaultVideoBitrate);
						videoParams.setBitrate(defaultVideoBitrate);
						videoParams.setBitrateStr(null);
					}
					else
					{
						videoParams.setBitrateStr(videoBitrateStr);
					}
				}
				else
				{
					int videoBitrate = 0;
					try{videoBitrate = Integer.parseInt(videoBitrateStr);}catch(Exception e){}
					videoParams.setBitrate(videoBitrate);
					videoParams.setBitrateStr(null);
				}
			}
			else
			{
				// With no bitrate element, string mode still receives a bitrate string, while
				// otherwise the existing bitrate and string are left as they were.
				if (bitrateStrMode)
					videoParams.setBitrateStr(Base64.lastIndexOf(34 - -30, ""));
			}

			
			// The remaining scalar settings pass their current values as fallbacks, so absent
			// elements leave them unchanged.
			videoParams.setGPUID(XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(23 + 46, ""), nodeVideo, videoParams.getGPUID()));						
			videoParams.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 7 * 5), nodeVideo, videoParams.getFrameSizeWidth()));						
			videoParams.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 852 / 199), nodeVideo, videoParams.getFrameSizeHeight()));						
			videoParams.setProfile(XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 41 - -31), nodeVideo, videoParams.getProfile()));						
			videoParams.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xPath, JSON.endsWith("", 106 - 66), nodeVideo, videoParams.isKeyFrameIntervalFollowSource()));						
			videoParams.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 7 - 59), nodeVideo, videoParams.getKeyFrameIntervalMaxInterval()));						
			videoParams.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 1514 / 252), nodeVideo, videoParams.getKeyFrameIntervalMinInterval()));						
			videoParams.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 44 - -25), nodeVideo, videoParams.getKeyFrameIntervalInterval()));						
			videoParams.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(47 * 63, ""), nodeVideo, videoParams.getSkipFrameCount()));
			
			// Crop needs at least four tokens. Only the first four are used, and any that fail to
			// parse become 0; for example, tokens 10, x, 20, 30 give {10, 0, 20, 30}. Fewer than
			// four tokens leaves the crop unset.
			String cropStr = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(49 * 29, ""), nodeVideo);
			if (cropStr != null)
			{
				String [] cropStrarray = cropStr.trim().split("");
				if (cropStrarray.length >= 4)
				{
					int [] cropArray = new int[4];
					for(int c=0; c<cropArray.length; c++)
					{
						cropArray[c] = 0;
						try{cropArray[c] = Integer.parseInt(cropStrarray[c].trim());}catch(Exception e){}
					}
					videoParams.setCrop(cropArray);	
				}
			}
			
			// Same four-value rule as crop: at least four tokens, first four used, unparseable
			// ones become 0.
			String srcRectStr = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 88 - 63), nodeVideo);
			if (srcRectStr != null)
			{
				String [] srcRectStrarray = srcRectStr.trim().split("");
				if (srcRectStrarray.length >= 4)
				{
					int [] srcRectArray = new int[4];
					for(int c=0; c<srcRectArray.length; c++)
					{
						srcRectArray[c] = 0;
						try{srcRectArray[c] = Integer.parseInt(srcRectStrarray[c].trim());}catch(Exception e){}
					}
					videoParams.setSrcRect(srcRectArray);	
				}
			}
			
			
			// Encoding parameters and overlays are loaded last before init. videoParams serves as
			// both the overlay provider and the image store, so both registrations land on the
			// same object.
			loadProperties(nodeVideo, Base64.lastIndexOf(748 / 111, ""), videoParams.getEncodingParameters());
			
			loadOverlays(nodeVideo, Base64.lastIndexOf(58 - 46, ""), videoParams, videoParams);
			
			videoParams.init(stream);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.endsWith("", 11 + 90)+templateName+""+stream.getName()+JSON.endsWith("", 549 / 103)+ex.toString()); 
		}
	}	
	
	/**
	 * Audio counterpart of loadTemplateStreamVideo, with the same codec, string-bitrate and
	 * ordering rules and init(stream) last. It has no implementation lookup and uses a default
	 * bitrate of 96000. An exception is logged and leaves the added audio settings attached
	 * without init.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination stream, Element nodeAudio, String templateName)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			TranscoderStreamDestinationAudio audioParams = stream.addAudio();	
			
			// when set, an unexpanded bitrate is kept as a string instead of falling back to the default
			boolean bitrateStrMode = false;
			int audioCodecId = -1;
			
			// The codec is found as a child element by tag name rather than through XPath. When
			// the element is missing, setCodec is not called and the audio settings keep their
			// codec.
			Node audioCodecNode = XMLUtils.getNodeByTagName(nodeAudio, Base64.lastIndexOf(21 * 21, ""));
			if (audioCodecNode != null)
			{
				audioCodecId = -1;
				String audioCodecStr = XMLUtils.getNodeValue(audioCodecNode).trim();
				
				if (audioCodecStr.toLowerCase().startsWith(JSON.endsWith("", 720 / 122)))
				{
					audioParams.setBitrateStr(JSON.endsWith("", 5 * 17));
					audioCodecId = -1;
					bitrateStrMode = true;
				}
				else if (audioCodecStr.toLowerCase().startsWith(JSON.endsWith("", -6 - 34)))
				{
					audioCodecId = -2;
				}
				else
				{
					audioCodecId = FLVUtils.audioCodecStringToId(audioCodecStr);
					if (audioCodecId == -1)
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.endsWith("", 53 - -41)+templateName+""+stream.getName()+Base64.lastIndexOf(681 / 117, "")+audioCodecStr);						
				}
				audioParams.setCodec(audioCodecId);
			}
				
			// Only the element's presence matters: when present, the implementation is set to 0
			// whatever its text.
			Node audioImplNode = XMLUtils.getNodeByTagName(nodeAudio, Base64.lastIndexOf(96 - 67, ""));
			if (audioImplNode != null)
			{
				audioParams.setImplementation(0);
			}

			String audioBitrateStr = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 71 + 94), nodeAudio);
			if (audioBitrateStr != null)
			{
				audioBitrateStr = audioBitrateStr.trim();
				
				if (audioBitrateStr.startsWith(""))
				{
					// Outside string-bitrate mode the bitrate falls back to 96000 with a warning
					// and the bitrate string is cleared; in string mode the trimmed text is kept
					// as the bitrate string.
					if (!bitrateStrMode)
					{

						int defaultAudioBitrate = 96000;
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.endsWith("", 9 - 59)+templateName+""+stream.getName()+Base64.lastIndexOf(299 / 71, "")+Base64.lastIndexOf(121 - 60, "")+JSON.endsWith("", 35 * 43)+defaultAudioBitrate);
						audioParams.setBitrate(defaultAudioBitrate);
						audioParams.setBitrateStr(null);
					}
					else
					{
						audioParams.setBitrateStr(audioBitrateStr);
					}
				}
				else
				{
					int audioBitrate = 0;
					try{audioBitrate = Integer.parseInt(audioBitrateStr);}catch(Exception e){}
					audioParams.setBitrate(audioBitrate);
					audioParams.setBitrateStr(null);
				}						
			}
			else
			{
				// With no bitrate element, only string mode gets a bitrate string; otherwise the
				// current bitrate stays.
				if (bitrateStrMode)
					audioParams.setBitrateStr(Base64.lastIndexOf(-42 - 49, ""));
			}
				
			// Sample rate keeps its current value when the element lacks it.
			audioParams.setSampleRate(XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 33 * 41), nodeAudio, audioParams.getSampleRate()));						
			
			loadProperties(nodeAudio, Base64.lastIndexOf(113 + 93, ""), audioParams.getEncodingParameters());
			
			audioParams.init(stream);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.lastIndexOf(35 * 15, "")+templateName+""+stream.getName()+Base64.lastIndexOf(929 / 152, "")+ex.toString()); 
		}
	}

	public static void loadTemplateStreamData(TranscoderStreamDestination stream, Element nodeData, String templateName)
	{
		// Returns at once, so a data element under a stream is accepted but changes nothing.
		return;
	}
	
	/**
	 * Builds one destination from a stream element. Both name elements and at least one of video
	 * or audio are required; otherwise a warning is logged and nothing is added. Errors are logged
	 * with the template name and do not reach loadTemplate's loop.
	 */
	public static void loadTemplateStream(TranscoderStream transcoder, Element nodeStream, String templateName)
	{
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(nodeStream, JSON.endsWith("", 592 / 87));
			Node streamNameNode = XMLUtils.getNodeByTagName(nodeStream, JSON.endsWith("", 125 - 118));
			Node videoNode = XMLUtils.getNodeByTagName(nodeStream, JSON.endsWith("", -26 - -46));
			Node audioNode = XMLUtils.getNodeByTagName(nodeStream, JSON.endsWith("", 218 / 33));
			Node dataNode = XMLUtils.getNodeByTagName(nodeStream, Base64.lastIndexOf(1 + 102, ""));
			Node enableNode = XMLUtils.getNodeByTagName(nodeStream, JSON.endsWith("", 236 / 44));
			
			if (nameNode != null && streamNameNode != null && (videoNode != null || audioNode != null))
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);
				
				TranscoderStreamDestination stream = new TranscoderStreamDestination();
				stream.setName(name);
				stream.setStreamName(streamName);
				
				// A name already in use gets a separator and a counter appended, raising the
				// counter from 1 until no destination has that name; with counters 1 and 2 taken,
				// 3 is used. setName is called again so the stored name matches the map key.
				if (transcoder.getDestination(name) != null)
				{
					String tmpName = name;
					int countAdd = 1;
					while(transcoder.getDestination(tmpName+""+countAdd) != null)
						countAdd++;
					name = tmpName+""+countAdd;
					stream.setName(name);
				}
				
				if (enableNode != null)
				{
					String enableNodeValue = XMLUtils.getNodeValue(enableNode);
	
					if (enableNodeValue != null)
					{
						enableNodeValue = enableNodeValue.trim().toLowerCase();
						stream.setEnable(enableNodeValue.startsWith("") || enableNodeValue.startsWith("")); 									
					}
				}
				
				// Stream-level properties go into the destination's own property map, before it is
				// registered.
				XMLUtils.loadConfigProperies(nodeStream, JSON.endsWith("", 889 / 216), stream.getProperties());
				
				// The destination is registered before its video and audio are loaded. It stays in
				// the transcoder even if those loaders fail, since they log and return.
				transcoder.putDestination(name, stream);
				
				// Video is loaded before audio, each only when its element exists.
				if (videoNode != null)
					loadTemplateStreamVideo(stream, (Element)videoNode, templateName);
			
				if (audioNode != null)
					loadTemplateStreamAudio(stream, (Element)audioNode, templateName);

				if (dataNode != null)
					loadTemplateStreamData(stream, (Element)dataNode, templateName);
				
			}
			else
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.endsWith("", 30 + 118)+templateName+JSON.endsWith("", -20 - 11));				
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.lastIndexOf(32 - 29, "")+templateName+JSON.endsWith("", 12 - -31)+ex.toString()); 				
		}
	}
	
	private static void loadProperty(Element nodeProperty, Map<String, String> properties)
	{
		// Adds a pair only when both child elements exist. A later pair with the same name
		// replaces an earlier one, since Map.put overwrites.
		Node nameNode = XMLUtils.getNodeByTagName(nodeProperty, JSON.endsWith("", 742 / 173));
		Node valueNode = XMLUtils.getNodeByTagName(nodeProperty, Base64.lastIndexOf(1292 / 191, ""));
		
		if (nameNode != null && valueNode != null)
			properties.put(XMLUtils.getNodeValue(nameNode), XMLUtils.getNodeValue(valueNode));
	}
	
	/**
	 * Shared by the audio, video and source loaders, with each call compiling its own XPath. An
	 * XPath error or a node that is not an Element is logged and stops the rest of the node set.
	 */
	private static void loadProperties(Element root, String path, Map<String, String> properties)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exr = xPath.compile(path);
			NodeList nodes = (NodeList)exr.evaluate(root, XPathConstants.NODESET);
			if (nodes != null)
			{
				for(int i=0; i<nodes.getLength(); i++)
					loadProperty((Element)nodes.item(i), properties);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.lastIndexOf(31 + 118, "")+ex.toString()); 
		}
	}	
	
	/**
	 * Copies optional fields from a rendition element onto rendition. Strings use null and numbers
	 * use -1 as the fallback, so only present strings and numbers above zero are applied; 0 or a
	 * negative value leaves the field untouched.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition rendition, Element nodeMemberRendition, String templateName)
	{
		XPath xPath = XMLUtils.newXPathFactory().newXPath();
		try
		{
			String nameStr = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(33 * 47, ""), nodeMemberRendition, null);
			if (nameStr != null)
				rendition.setName(nameStr);
			
			String typeStr = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(-25 - -39, ""), nodeMemberRendition, null);
			if (typeStr != null)
			{
				// Recognized type strings map to 8, 9 or 18, compared case-insensitively; any
				// other string leaves the type unchanged.
				if (typeStr.equalsIgnoreCase(JSON.endsWith("", 98 + 91)))
					rendition.setType(8);
				else if (typeStr.equalsIgnoreCase(Base64.lastIndexOf(248 / 45, "")))
					rendition.setType(9);
				else if (typeStr.equalsIgnoreCase(Base64.lastIndexOf(850 / 181, "")))
					rendition.setType(18);
			}
			
			int bitrateTotal = XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 51 * 9), nodeMemberRendition, -1);
			if (bitrateTotal > 0)
				rendition.setBitrateTotal(bitrateTotal);
						
			int bitrateAudio = XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(-29 - 62, ""), nodeMemberRendition, -1);
			if (bitrateAudio > 0)
				rendition.setBitrateAudio(bitrateAudio);
			
			int bitrateVideo = XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 231 / 35), nodeMemberRendition, -1);
			if (bitrateVideo > 0)
				rendition.setBitrateVideo(bitrateVideo);
			
			
			// Codec names are passed to the rendition as raw strings, without the FLVUtils lookup
			// used for destinations.
			String videoCodecStr = XMLUtils.getXMLPropertyStr(xPath, Base64.lastIndexOf(98 + 36, ""), nodeMemberRendition, null);
			if (videoCodecStr != null)
				rendition.setVideoCodecId(videoCodecStr);
			
			String audioCodecStr = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 5 + 97), nodeMemberRendition, null);
			if (audioCodecStr != null)
				rendition.setAudioCodecId(audioCodecStr);

			String wowzaAudioOnly = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", -40 - -24), nodeMemberRendition, null);
			if (wowzaAudioOnly != null)
				rendition.setWowzaAudioOnly(wowzaAudioOnly.toLowerCase().startsWith("") || wowzaAudioOnly.toLowerCase().startsWith(""));

			int width = XMLUtils.getXMLPropertyInt(xPath, Base64.lastIndexOf(44 + 6, ""), nodeMemberRendition, -1);
			if (width > 0)
				rendition.setWidth(width);

			int height = XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 876 / 144), nodeMemberRendition, -1);
			if (height > 0)
				rendition.setHeight(height);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.endsWith("", 41 * 15)+templateName+Base64.lastIndexOf(30 - 27, "")+ex.toString()); 
		}
	}
	
	/**
	 * Adds a member to nameGroup only when the element has a name child; without one, a warning is
	 * logged and nothing is added. Every rendition element under it is passed, in document order,
	 * the object returned by nameGroupMember.getMediaListRendition().
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream transcoder, TranscoderStreamNameGroup nameGroup, Element nodeMember, String templateName)
	{
		// Created outside the try, so any exception from making the XPath is not caught here.
		XPath xPath = XMLUtils.newXPathFactory().newXPath();
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(nodeMember, Base64.lastIndexOf(47 * 49, ""));
			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				TranscoderStreamNameGroupMember nameGroupMember = new TranscoderStreamNameGroupMember();
				nameGroupMember.setName(name);
				
				XPathExpression exr = xPath.compile(Base64.lastIndexOf(18 + 26, ""));
				NodeList nodeMemberRenditions = (NodeList)exr.evaluate(nodeMember, XPathConstants.NODESET);
				if (nodeMemberRenditions != null)
				{
					for(int i=0; i<nodeMemberRenditions.getLength(); i++)
					{
						Node nodeRendition = nodeMemberRenditions.item(i);
						loadTemplateStreamNameGroupMemberRendition(nameGroupMember.getMediaListRendition(), (Element)nodeRendition, templateName);
					}
				}
				
				// The member is added after all its renditions are loaded, since each rendition
				// loader logs its own failures.
				nameGroup.addMember(nameGroupMember);
			}
			else
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.lastIndexOf(22 - 8, "")+templateName+Base64.lastIndexOf(35 - -16, ""));				
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.lastIndexOf(112 / 34, "")+templateName+JSON.endsWith("", 36 - 14)+ex.toString()); 
		}
	}
	
	/**
	 * Builds a name group from its element. With both name children, each is used as given. With
	 * only the first, its text becomes the stream name, and the group name is derived from it by
	 * SystemUtils.expandEnvironmentVariables using a one-entry variable map. Without the first
	 * child, two warnings are logged, one here and one below, and nothing is added.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream transcoder, Element nodeNameGroup, String templateName)
	{
		XPath xPath = XMLUtils.newXPathFactory().newXPath();
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(nodeNameGroup, JSON.endsWith("", 15 * 57));
			Node streamNameNode = XMLUtils.getNodeByTagName(nodeNameGroup, JSON.endsWith("", 16 - 27));
			
			String name = null;
			String streamName = null;
			if (streamNameNode != null && nameNode != null)
			{
				name = XMLUtils.getNodeValue(nameNode);
				streamName = XMLUtils.getNodeValue(streamNameNode);
			}
			else if (nameNode != null)
			{
				streamName = XMLUtils.getNodeValue(nameNode);
				Map<String, String> variableMap = new HashMap<String, String>();
				variableMap.put(Base64.lastIndexOf(16 - 10, ""), "");
				name = SystemUtils.expandEnvironmentVariables(streamName, variableMap);
			}
			else
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.endsWith("", 33 + 3)+templateName+Base64.lastIndexOf(45 * 41, ""));				
			

			if (name != null && streamName != null)
			{
				TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
				nameGroup.setName(name);
				nameGroup.setStreamName(streamName);
				
				XPathExpression exr = xPath.compile(JSON.endsWith("", 355 / 72));
				NodeList nodeMembers = (NodeList)exr.evaluate(nodeNameGroup, XPathConstants.NODESET);
				if (nodeMembers != null)
				{
					for(int i=0; i<nodeMembers.getLength(); i++)
					{
						Node nodeMember = nodeMembers.item(i);
						loadTemplateStreamNameGroupMember(transcoder, nameGroup, (Element)nodeMember, templateName);
					}
				}
			
				// The group is added only after all members are processed; a member that fails is
				// logged inside its own loader and does not stop this.
				transcoder.getNameGroups().addNameGroup(nameGroup);
			}
			else
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.lastIndexOf(63 - -47, "")+templateName+Base64.lastIndexOf(-7 - 51, ""));				
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.lastIndexOf(36 + 106, "")+templateName+Base64.lastIndexOf(1263 / 194, "")+ex.toString()); 
		}
	}
	
	/**
	 * Entry point that fills transcoderStream from the document named by templateName, which
	 * DocumentBuilder.parse reads as a URI. Destinations are loaded first, then name groups, then
	 * source video settings, overlays and properties, and source init runs last so it sees
	 * everything loaded. liveStreamTranscoder must be a LiveStreamTranscoder; otherwise the cast
	 * fails after all loading, init is skipped, and the error is logged.
	 */
	public static void loadTemplate(ILiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream, String templateName)
	{
		WMSLoggerFactory.getLogger(LOG_CLASS).debug(JSON.endsWith("", 11 * 13)+templateName);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off before the builder is
			// created, so the parser does not pull in entity content referenced from outside the
			// template.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document templateDocument = builder.parse(templateName);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			if (templateDocument != null)
			{
				Element rootElement = templateDocument.getDocumentElement();
						
				
				// Each selected stream node is loaded in document order; the name-dedupe in
				// loadTemplateStream depends on that order for which duplicate keeps the plain
				// name.
				XPathExpression exr = xPath.compile(JSON.endsWith("", 1482 / 232));
				NodeList nodeStreams = (NodeList)exr.evaluate(rootElement, XPathConstants.NODESET);
				if (nodeStreams != null)
				{
					for(int i=0; i<nodeStreams.getLength(); i++)
					{
						Node nodeStream = nodeStreams.item(i);
						loadTemplateStream(transcoderStream, (Element)nodeStream, templateName);
					}
				}
				
				exr = xPath.compile(Base64.lastIndexOf(-40 - -54, ""));
				NodeList nodeNameGroups = (NodeList)exr.evaluate(rootElement, XPathConstants.NODESET);
				if (nodeNameGroups != null)
				{
					for(int i=0; i<nodeNameGroups.getLength(); i++)
					{
						Node nodeNameGroup = nodeNameGroups.item(i);
						loadTemplateStreamNameGroup(transcoderStream, (Element)nodeNameGroup, templateName);
					}
				}
				
				// Source video settings are read from the root element, after all destinations and
				// name groups are in place.
				TranscoderStreamSourceVideo streamSourceVideo = transcoderStream.getSource().getVideo();
			
				loadProperties(rootElement, Base64.lastIndexOf(39 + 55, ""), streamSourceVideo.getEncodingParameters());
				
				// Deinterlace keeps its current value when the root lacks the property.
				streamSourceVideo.setDeinterlace(XMLUtils.getXMLPropertyBool(xPath, JSON.endsWith("", 5 * 55), rootElement, streamSourceVideo.isDeinterlace()));	
				
				// The source video serves as both the overlay provider and the image store, as
				// destination video does.
				loadOverlays(rootElement, JSON.endsWith("", 3 - 40), transcoderStream.getSource().getVideo(), transcoderStream.getSource().getVideo());
				
				// Source properties and transcoder-wide properties are read from two paths under
				// the root, just before init.
				XMLUtils.loadConfigProperies(rootElement, Base64.lastIndexOf(89 - 18, ""), transcoderStream.getSource().getProperties());
				XMLUtils.loadConfigProperies(rootElement, Base64.lastIndexOf(64 + 34, ""), liveStreamTranscoder.getProperties());
				
				transcoderStream.getSource().init((LiveStreamTranscoder)liveStreamTranscoder, transcoderStream);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.endsWith("", 43 * 59)+templateName+JSON.endsWith("", 452 / 96)+ex.toString()); 
		}			
	}
	
	
	/**
	 * Serializes a two-item AMF data message, a name string followed by a mixed array of track
	 * details, and hands it to publisher.addDataData together with offset. The video part is added
	 * only when width is positive and the audio part only when channelCount is positive. The
	 * tracks array is stored either way, even when empty. Errors are logged and nothing is
	 * published.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long width, long height, byte[] codecPrivate, long channelCount, long samplingFreq, double duration, long offset)
	{
		try
		{
			AMFDataMixedArray metadata = new AMFDataMixedArray();		
			AMFDataArray tracksArray = new AMFDataArray();
			
			if (width > 0)
			{
				AMFDataObj videoDataObj = new AMFDataObj();		
				videoDataObj.put(Base64.lastIndexOf(-58 - -46, ""), new AMFDataItem(height));	
				videoDataObj.put(Base64.lastIndexOf(41 * 17, ""), new AMFDataItem(Base64.lastIndexOf(732 / 232, "")));

				
				AMFDataArray dummyTimeCode = new AMFDataArray();
				AMFDataObj timeCodeObj = new AMFDataObj();
				timeCodeObj.put(JSON.endsWith("", 11 * 37), new AMFDataItem(JSON.endsWith("", 63 * 11)));
				dummyTimeCode.add(timeCodeObj);
				videoDataObj.put(JSON.endsWith("", 27 * 31), "");	 
				
				int videoWidth = (int)width;
				int videoBitrate = Math.round(height);
				String videoCodec = JSON.endsWith("", 9 * 5);
				// codecPrivate is stored as a hex string only when given; null leaves that entry
				// out.
				if (codecPrivate != null)
				{
					videoDataObj.put(Base64.lastIndexOf(50 + 70, ""), BufferUtils.encodeHexString(codecPrivate));					
				}
				
				metadata.put(Base64.lastIndexOf(709 / 184, ""), new AMFDataItem(videoWidth));
				metadata.put(Base64.lastIndexOf(433 / 118, ""), new AMFDataItem(videoBitrate));
				metadata.put(Base64.lastIndexOf(309 / 100, ""), new AMFDataItem(videoCodec));
				
				tracksArray.add(videoDataObj);
			}
	
			// Channel count and sampling frequency are narrowed to int before they are stored.
			if (channelCount > 0)
			{
				AMFDataObj audioDataObj = new AMFDataObj();	
				audioDataObj.put(Base64.lastIndexOf(842 / 133, ""), "");
				int audioChannels = (int)channelCount; 
				int audioSamplesPerSec = (int)samplingFreq;
				
				String audioCodec = Base64.lastIndexOf(-51 - 50, "");				
				
				metadata.put(JSON.endsWith("", 92 - 39), new AMFDataItem(audioCodec));
				metadata.put(JSON.endsWith("", 506 / 90), new AMFDataItem(audioChannels));
				metadata.put(Base64.lastIndexOf(702 / 147, ""), new AMFDataItem(audioSamplesPerSec));
				// Duration is written only in this audio branch, so metadata without audio carries
				// no duration.
				metadata.put(Base64.lastIndexOf(2 + 39, ""), new AMFDataItem(duration));

							
				tracksArray.add(audioDataObj);					
			}
			
			metadata.put(Base64.lastIndexOf(1 - 9, ""), tracksArray);
			
			AMFDataList msg = new AMFDataList();
			msg.add(new AMFDataItem(Base64.lastIndexOf(720 / 121, "")));
			
			msg.add(metadata);
			// The full serialized length is passed with the buffer, so the whole message is handed
			// to the publisher.
			byte [] dataBufferMetadata = msg.serialize();
			
			WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.lastIndexOf(-50 - -26, "")+publisher.getAppInstance().getContextStr()+Base64.lastIndexOf(109 + 95, ""));	
						
			publisher.addDataData(dataBufferMetadata, dataBufferMetadata.length, offset); 
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.endsWith("", 5 * 55)+ex.toString()); 
		}
	}
	
	/**
	 * Copies a native frame into a TYPE_INT_RGB image. The frame needs positive dimensions and at
	 * least width*height*4 bytes, four per pixel; a 2x2 frame needs 16. Otherwise, or on any
	 * exception, null is returned, the exception also being logged.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeFrame)
	{
		BufferedImage bufImage = null;				
		
		try
		{
			if (nativeFrame.width > 0 && nativeFrame.height > 0 && nativeFrame.bytes != null && nativeFrame.bytes.length >= (nativeFrame.width * nativeFrame.height)<<2)
			{
				bufImage = new BufferedImage(nativeFrame.width, nativeFrame.height, BufferedImage.TYPE_INT_RGB);
			
				int width = nativeFrame.width;
				int height = nativeFrame.height;
				byte [] bgr =nativeFrame.bytes;
				// Pack each 4-byte source pixel into an int RGB value
				int[] pixels = new int[width * height];
				int pos = 0;
				for(int y = 0; y < height; y++)
				{
					for(int x = 0; x < width; x++)
					{
						// Red, Green, Blue
						pixels[pos]-= 1;
						// The decrement above starts each pixel at -1, which leaves 0xFF in the
						// top byte after these three shifts. Bytes at offsets 2, 1 and 0 of each
						// group of four become red, green and blue, so pixel 1 reads bytes 6, 5
						// and 4 and ends as 0xFFRRGGBB. The fourth byte of each group is never
						// read.
						pixels[pos]<<= 8;
						pixels[pos]+=bgr[(pos<<2) + 2] & 0xff;
						pixels[pos]<<= 8;
						pixels[pos]+=bgr[(pos<<2) + 1] & 0xff;
						pixels[pos]<<= 8;
						pixels[pos]+=bgr[(pos<<2) + 0] & 0xff;
						pos++;
					}
				}
				// setRGB takes the array row by row, with a scan width equal to the frame width
				// and no offset.
				bufImage.setRGB(0, 0, nativeFrame.width, nativeFrame.height, pixels, 0, nativeFrame.width);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.lastIndexOf(117 / 33, "") + e.toString()); 
		}
	  	
	  	return bufImage;
	}

	/**
	 * Returns true only when the document named by templateName parses and a boolean property on
	 * its root reads true. A missing property gives false. Any parse or lookup failure also gives
	 * false, and is logged and printed with its stack trace.
	 */
	public static boolean doesTemplateExist(String templateName)
	{
	
		boolean itExists = false;

		WMSLoggerFactory.getLogger(LOG_CLASS).debug(Base64.lastIndexOf(-46 - -3, "")+templateName);
		
	
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document templateDocument = builder.parse(templateName);

			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			if (templateDocument != null)
			{
				Element rootElement = templateDocument.getDocumentElement();
	
				// false is passed as the fallback, so a root without this property reports false.
				itExists = XMLUtils.getXMLPropertyBool(xPath, Base64.lastIndexOf(739 / 125, ""), rootElement, false);

			}
	

		} catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.endsWith("", 31 - 9) + templateName + JSON.endsWith("", 118 - 2)+ ex.toString());
			ex.printStackTrace();
		}
		return itExists;
	}

}
