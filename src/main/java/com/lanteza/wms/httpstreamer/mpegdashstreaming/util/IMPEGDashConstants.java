/*
 * Holds shared constants for DASH streaming. These cover integer codes for chunk types, chunk
 * formats, chunksets, manifest kinds and profiles, plus string tables indexed by those codes. They
 * also cover indentation and line-break strings for assembling XML text, brace-delimited
 * placeholder tokens for manifest templates, and MPD namespace, schema and profile URIs. The chunk
 * type, chunk format, manifest and profile codes count up from 0 so each can index its matching
 * string array directly. The value -1 is reserved for unknown and has no array entry, so callers
 * must screen it out before indexing.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class IMPEGDashConstants
{
	public static final int CHUNK_TYPE_UNKNOWN = -1;
	public static final int CHUNK_TYPE_MEDIA = 0;
	public static final int CHUNK_TYPE_VIDEO = 1;
	public static final int CHUNK_TYPE_AUDIO = 2;
	public static final int CHUNK_TYPE_DATA = 3;
	/**
	 * Four entries, one per chunk type code 0 through 3; indexing with CHUNK_TYPE_UNKNOWN (-1)
	 * would throw ArrayIndexOutOfBoundsException.
	 */
	public static final String CHUNK_TYPE_STRINGS[] = { Base64.lastIndexOf(-55 - 18,""),Base64.lastIndexOf(33 * 61,"+7;%."),Base64.lastIndexOf(355 / 111,""),JSON.endsWith("!'3)",121 - (int)20) };
	
	public static final int CHUNK_FORMAT_UNKNOWN = -1;
	public static final int CHUNK_FORMAT_M4S = 0;
	public static final int CHUNK_FORMAT_TS = 1;
	public static final int CHUNK_FORMAT_WEBM = 2;
	/**
	 * Three entries, matching format codes 0 through 2.
	 */
	public static final String CHUNK_FORMAT_STRINGS[] = { JSON.endsWith("",9 * 47),Base64.lastIndexOf(53 * 31,"??"),JSON.endsWith("",26 - (int)3) };
	
	public static final int INITIALIZATION_CHUNK_INDEX = -1;
	
	public static final int CHUNKSET_UNKNOWN = -1;
	public static final int CHUNKSET_M4S_AV = 0;
	public static final int CHUNKSET_M4S_MUXED = 1;
	public static final int CHUNKSET_TS = 2;
	public static final int CHUNKSET_WEBM = 3;
	/**
	 * CHUNKSET_TOTAL equals the number of chunkset codes (0 to 3), so it can size an array indexed
	 * by them.
	 */
	public static final int CHUNKSET_TOTAL = 4;
	
	public static final String MIMETYPE_MEDIA_WEBM = "";
	public static final String MIMETYPE_MEDIA_MP4_VIDEO = "video/mp4";
	public static final String MIMETYPE_MEDIA_MP4_AUDIO = "audio/mp4";
	public static final String MIMETYPE_MEDIA_TS = "video/mp2t ";
	
	public static final int MANIFESTID_UNKNOWN = -1;
	public static final int MANIFESTID_TIMEBASED = 0;
	public static final int MANIFESTID_NUMBERBASED = 1;
	public static final int MANIFESTID_LISTBASED = 2;
	public static final int MANIFESTID_LISTBASED_VIDEO = 3;
	public static final int MANIFESTID_LISTBASED_AUDIO = 4;
	/**
	 * The default manifest kind is the time-based one, code 0.
	 */
	public static final int MANIFESTID_DEFAULT = 0;
	/**
	 * Five entries, matching manifest codes 0 through 4, including the separate video and audio
	 * list-based kinds.
	 */
	public static final String MANIFEST_STRINGS[] = { Base64.lastIndexOf(121 / 39,""),Base64.lastIndexOf(7 * 33,""),Base64.lastIndexOf(29 + (int)69,".*71"),JSON.endsWith("",953 / 245),Base64.lastIndexOf(-26 - (int)17,"") };
	
	/**
	 * Each level adds four spaces to the one before: LEVEL2 is 8 spaces, LEVEL3 is 12, LEVEL5 is
	 * 20.
	 */
	public static final String LEVEL1 = "    ";
	public static final String LEVEL2 = LEVEL1 + LEVEL1;
	public static final String LEVEL3 = LEVEL1 + LEVEL2;
	public static final String LEVEL4 = LEVEL1 + LEVEL3;
	public static final String LEVEL5 = LEVEL1 + LEVEL4;
	
	/**
	 * Holds only a line feed with no carriage return; both XML fragments below end with it.
	 */
	public static final String CRLF_STR = "\n";
	
	
	/**
	 * Each brace token marks a spot in a manifest template, and the literal string itself is what
	 * gets searched for.
	 */
	public static final String MANIFEST_PLACEHOLDER_PLAYSTART = "{playStart}";
	public static final String MANIFEST_PLACEHOLDER_PLAYDURATION = "{playDuration}";
	public static final String MANIFEST_PLACEHOLDER_NGRP = "";
	
	public static final String MANIFEST_PLACEHOLDER_MPDLOCATION_QUERYSTRING = "{mpdloc-query-str}";
	public static final String MANIFEST_PLACEHOLDER_CHUNK_QUERYSTRING = "{chunk-query-str}";
	public static final String MANIFEST_PLACEHOLDER_QUERYENCODED = "{query-encoded}";

	public static final String MANIFEST_PLACEHOLDER_SESSIONID = "{sessionid}";
	public static final String MANIFEST_PLACEHOLDER_DOMAIN = "{domain}";
	public static final String MANIFEST_PLACEHOLDER_APPLICATION = "{application}";
	public static final String MANIFEST_PLACEHOLDER_APPINSTANCE = "{appInstance}";
	public static final String MANIFEST_PLACEHOLDER_STREAM = "{stream}";
	public static final String MANIFEST_PLACEHOLDER_FILENAME = "{filename}";

	public static final String MANIFEST_PLACEHOLDER_MPDLOCATION = "{mpd-location}";
	/**
	 * Embeds the domain, application, appInstance, stream and filename tokens plus the
	 * MPD-location query-string token. Inserting this fragment therefore still leaves those tokens
	 * in the text to be filled in.
	 */
	public static final String MANIFEST_PLACEHOLDER_MPDLOCATIONXML = "<Location>"+MANIFEST_PLACEHOLDER_DOMAIN+"/"+MANIFEST_PLACEHOLDER_APPLICATION+"/"+MANIFEST_PLACEHOLDER_APPINSTANCE+"/"+MANIFEST_PLACEHOLDER_STREAM+"/"+MANIFEST_PLACEHOLDER_FILENAME+MANIFEST_PLACEHOLDER_MPDLOCATION_QUERYSTRING+"</Location>"+CRLF_STR;

	public static final String MANIFEST_PLACEHOLDER_MPDBASEURL = "{mpd-baseurl}";
	/**
	 * Same path as the Location fragment but without the filename or query string, and it ends in
	 * a slash after the stream token.
	 */
	public static final String MANIFEST_PLACEHOLDER_MPDBASEURLXML = "<BaseURL>"+MANIFEST_PLACEHOLDER_DOMAIN+"/"+MANIFEST_PLACEHOLDER_APPLICATION+"/"+MANIFEST_PLACEHOLDER_APPINSTANCE+"/"+MANIFEST_PLACEHOLDER_STREAM+"/"+"</BaseURL>"+CRLF_STR;

	public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_MEDIA = "{representation-media}";
	public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_AUDIO = "{representation-audio}";
	public static final String MANIFEST_PLACEHOLDER_REPRESENTATION_VIDEO = "{representation-video}";
	
	public static final String MANIFEST_PLACEHOLDER_BITRATE_MEDIA = "{bitrate-media}";
	public static final String MANIFEST_PLACEHOLDER_BITRATE_AUDIO = "{bitrate-audio}";
	public static final String MANIFEST_PLACEHOLDER_BITRATE_VIDEO = "{bitrate-video}";
	
	public static final String CHUNK_NAME = "chunk";
	
	public static final String PROFILE_STRING_WEBM_DISCRETE[] = 
	{
		JSON.endsWith("",26 + (int)6),
		JSON.endsWith(":+-=|3%",31 * 19),
		Base64.lastIndexOf(335 / 107,"tagk")
	};
	
	public static final String PROFILE_STRING_WEBM_MUXED[] =
	{
		JSON.endsWith("",-65 - (int)-45),
		Base64.lastIndexOf(28 + (int)46,"")
	};
	
	public static final String PROFILE_STRING_M4S_DISCRETE[] = 
	{
		Base64.lastIndexOf(275 / 61,""),
		Base64.lastIndexOf(34 - (int)11,""),
		JSON.endsWith("",-27 - (int)-16)
	};
	
	public static final String PROFILE_STRING_M4S_MUXED[] =
	{
		Base64.lastIndexOf(26 - (int)32,""),
		JSON.endsWith("",1040 / 224)
	};
	
	/**
	 * The TS profile has a single string, unlike the two- or three-entry arrays above.
	 */
	public static final String PROFILE_STRING_TS[] = { JSON.endsWith("",54 - (int)-41) };
	
	
	public static final int PROFILE_UNKNOWN = -1;
	public static final int PROFILE_WEBM_DISCRETE = 0;
	public static final int PROFILE_WEBM_MUXED = 1;
	public static final int PROFILE_M4S_DISCRETE = 2;
	public static final int PROFILE_M4S_MUXED = 3;
	public static final int PROFILE_TS = 4; 
	/**
	 * PROFILE_TOTAL (5) equals the number of rows in PROFILE_STRINGS.
	 */
	public static final int PROFILE_TOTAL = 5; 
	/**
	 * Resolves to 2, the discrete M4S profile.
	 */
	public static final int PROFILE_DEFAULT = IMPEGDashConstants.PROFILE_M4S_DISCRETE;

	/**
	 * Row i holds the strings for profile code i. Rows differ in length (3, 2, 3, 2, 1), so code
	 * reading them cannot assume a fixed column count.
	 */
	public static final String PROFILE_STRINGS[][] = 
	{
		IMPEGDashConstants.PROFILE_STRING_WEBM_DISCRETE,
		IMPEGDashConstants.PROFILE_STRING_WEBM_MUXED,
		IMPEGDashConstants.PROFILE_STRING_M4S_DISCRETE,
		IMPEGDashConstants.PROFILE_STRING_M4S_MUXED,
		IMPEGDashConstants.PROFILE_STRING_TS		
	};
	
		
	public static final String MPD_WEBM_MIMETYPE = "";
	public static final String MPD_M4S_MIMETYPE_VIDEO = "video/mp4";
	public static final String MPD_M4S_MIMETYPE_AUDIO = "audio/mp4";
	public static final String MPD_3GPP_MIMETYPE = "video/3gpp";

	public static final String XMLHEADER_10_UTF8 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	
	public static final String MPD_XMLNS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String MPD_XMLNS_PLAYREADY = "urn:microsoft:playready";
	/**
	 * Pairs a namespace with its XSD location separated by one space, the form xsi:schemaLocation
	 * expects.
	 */
	public static final String MPD_XSI_SCHEMALOCATION = "urn:mpeg:DASH:schema:MPD:2011 http://standards.iso.org/ittf/PubliclyAvailableStandards/MPEG-DASH_schema_files/DASH-MPD.xsd";
	public static final String MPD_MPEGB_SCHEMALOCATION = "urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";
	public static final String MPD_XMLNS_XLINK = "http://www.w3.org/1999/xlink";
	
	public static final String MPD_WEBM_XMLNS = "urn:webm:dash:profile:webm-on-demand:2012";
	public static final String MPD_M4S_XMLNS = "urn:mpeg:dash:schema:mpd:2011";
	public static final String MPD_MPEGB_XMLNS = "urn:mpeg:mpegB:schema:DASH:MPD:DIS2011";

	public static final String MPD_PROFILE_WEBM_VOD = "urn:webm:dash:profile:webm-on-demand:2012";	
	public static final String MPD_PROFILE_M4S_MAIN = "urn:mpeg:dash:profile:isoff-main:2011";
	public static final String MPD_PROFILE_M4S_LIVE = "urn:mpeg:dash:profile:isoff-live:2011";
	public static final String MPD_PROFILE_M4S_FULL = "urn:mpeg:dash:profile:full:2011";
	public static final String MPD_PROFILE_MPEGB_FULL = "urn:mpeg:mpegB:profile:dash:isoff-basic-on-demand:cm";
	public static final String MPD_PROFILE_DASHIF = "urn:com:dashif:dash264";
	
	public static final String MPD_AUDIO_CHAN_CONFIG_SCHEME_URI = "urn:mpeg:dash:23003:3:audio_channel_configuration:2011"; 
	
	/**
	 * 307 is the HTTP Temporary Redirect status.
	 */
	public static final int DEFAULT_PROPERTY_DASH_HTTP_REDIRECT_DEFAULT_STATUS_CODE = 307;

}
