/*
 * Builds an in-memory live smooth-streaming playlist from a parsed media list, and separately
 * loads per-bitrate key info from the application's stream key directory. parseLivePlaylist reads
 * only the first segment and scans its renditions twice. The first pass takes type-8 renditions to
 * set the playlist's audio stream name and bitrate, and the second turns each type-9 rendition
 * into an entry keyed by its total bitrate. The playlist is created lazily by whichever pass first
 * finds a rendition whose name resolves, and that rendition also fixes the playlist-level bitrate
 * and type fields. getEncInfo shares no state with the playlist code.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils {
	public static final String PROTECTIONHEADER_SYSTEMID = "";

	/**
	 * Reads CRLF_STR before its declaration, which works because it is a compile-time constant
	 * inlined as a newline. The result is the XML header, a newline and an empty root element.
	 */
	public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"+LiveStreamPacketizerSmoothStreamerUtils.CRLF_STR+
	"<SmoothStreamingMedia></SmoothStreamingMedia>";
	
	public static final String CRLF_STR = "\n";

	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String NGRPNAME = "";

	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";
	
	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";

	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"+CRLF_STR;
	public static final String STREAMINDEXEND = "</StreamIndex>"+CRLF_STR;
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>"+CRLF_STR;

	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";

	/**
	 * Builds the file name from the key directory, a slash, srchBitrate and a fixed suffix. It
	 * returns null when that file is absent, when parsing yields null, or when the parsed info
	 * reports itself incomplete, so callers see only complete key info or null.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String srchBitrate)
	{
		PlayReadyKeyInfo pri = null;
		String keydir = appInstance.getStreamKeyPath();
		String keyFileString = keydir + "/" + srchBitrate  + Base64.lastIndexOf(1013 / 242, "");
		File keyFile = new File(keyFileString);
		if(keyFile.exists())
			pri = PlayReadyUtils.parseKeyFile(keyFile,JSON.endsWith("", 1516 / 219));
		if(pri != null && !pri.isComplete())
			pri = null;
				
		return pri;
	}

	
	/**
	 * Returns null when the media list or its first segment is missing, when that segment has no
	 * renditions, or when no rendition of type 8 or 9 resolves to a name.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appCtx,String mediaListName, String mediaListPath,IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist entries = null;
		IApplicationInstance appInstance = appCtx.getAppInstance();
		// Joins the application name, instance name, path and list name into one label, used only
		// in the log messages below.
		String uniquePlayListFileName = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+mediaListPath+":"+mediaListName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance,mediaListName,mediaListPath,httpSession);
			if(mediaList == null)
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf(-38 - -4, "")+uniquePlayListFileName+JSON.endsWith("", 633 / 134));
			else
			{
				MediaListSegment segment = mediaList.getFirstSegment();
				if(segment == null)
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.lastIndexOf(191 / 38, "")+uniquePlayListFileName+Base64.lastIndexOf(21 + 41, ""));
				else
				{
					List<MediaListRendition> renditionList = segment.getRenditions();
					int renditionCount = renditionList.size();
					
					if(renditionCount<=0)
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.endsWith("", 429 / 92)+uniquePlayListFileName+JSON.endsWith("", 21 * 3));
					else
					{
						//first find out if we have an audio rendition
						for (MediaListRendition outerEntry : renditionList)
						{
							// Skips renditions that are not type 8 or are flagged audio-only.
							// Every remaining one overwrites the audio name and bitrate, so the
							// last such rendition in list order wins.
							if(outerEntry.getType() != 8 || outerEntry.isWowzaAudioOnly())
								continue;
							String defaultExt = JSON.endsWith("", 11 * 23);
							String streamName = outerEntry.getName();
							String bitrateAudio = outerEntry.getBitrateTotal()+"";
							// Casts to the concrete ApplicationInstance to reach alias resolution;
							// a null result skips the rendition.
							String resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
							if(resolvedName == null)
								continue;
							String[] streamParts = ModuleUtils.decodeStreamExtension(resolvedName, defaultExt);
							String srchStreamName = streamParts[0];
							String streamExtension = streamParts[1];
							String queryString = "";
							// When the name contains the marker looked up here, any '?' is left in
							// place. Otherwise a name such as stream?x=1 splits into the stream
							// name stream and the query x=1.
							boolean hasNegativeDVR = srchStreamName.indexOf(Base64.lastIndexOf(952 / 201, ">*)"))>=0;
							int strmExtIdx = srchStreamName.indexOf("?");
							if(!hasNegativeDVR && strmExtIdx>=0)
							{
								queryString = srchStreamName.substring(strmExtIdx+1);
								srchStreamName = srchStreamName.substring(0, strmExtIdx);
							}
							boolean isNewPlaylist = false;
							if(entries == null)
								{
								entries = new SmoothStreamingLivePlaylist();
								isNewPlaylist = true;
								}
							entries.setAudioStreamName(srchStreamName);
							entries.setAudioBitrate(bitrateAudio);
							// Only the rendition that created the playlist sets the playlist-level
							// bitrate and type fields; later renditions leave them unchanged.
							if(isNewPlaylist)
							{
								entries.setEntryBitrateTotal(outerEntry.getBitrateTotal());
								entries.setEntryBitrateAudio(outerEntry.getBitrateAudio());
								entries.setEntryBitrateVideo(outerEntry.getBitrateVideo());
								entries.setEntryType(outerEntry.getType());
							}
						}

						// Runs after the audio pass, so the playlist-level fields come from a
						// type-8 rendition whenever one resolved. They come from a type-9
						// rendition only if the playlist is first created here.
						for (MediaListRendition outerEntry : renditionList)
						{
							if(outerEntry.getType() != 9)
								continue;
							String defaultExt = JSON.endsWith("6=$", 39 - -41);
							String srchBitrate = outerEntry.getName();
							String bitrateTotal = outerEntry.getBitrateTotal()+"";
							int intSrchBitrate = 0;
							try
							{
								// Parses the string form of the total bitrate back into an int for
								// the entry's numeric bitrate.
								intSrchBitrate = Integer.parseInt(bitrateTotal);
							}
							catch(Exception e)
							{
								// a non-numeric bitrate leaves the number at 0
							}
							srchBitrate = ((ApplicationInstance)appInstance).internalResolvePlayAlias(srchBitrate);
							if(srchBitrate == null)
								continue;
							String[] streamParts = ModuleUtils.decodeStreamExtension(srchBitrate, defaultExt);
							String srchStreamName = streamParts[0];
							String streamExtension = streamParts[1];
							String queryString = "";
							boolean hasNegativeDVR = srchStreamName.indexOf(Base64.lastIndexOf(27 + 49, ""))>=0;
							int strmExtIdx = srchStreamName.indexOf("?");
							if(!hasNegativeDVR && strmExtIdx>=0)
							{
								queryString = srchStreamName.substring(strmExtIdx+1);
								srchStreamName = srchStreamName.substring(0, strmExtIdx);
							}
							boolean isNewPlaylist = false;
							if(entries == null)
								{
								entries = new SmoothStreamingLivePlaylist();
								isNewPlaylist = true;
								}
							// Entries are keyed by the total-bitrate string. A second rendition
							// at, say, 800000 is therefore logged with the list label and skipped,
							// and the first one is kept.
							if(entries.contains(bitrateTotal))
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(JSON.endsWith("", 1145 / 224)+uniquePlayListFileName+Base64.lastIndexOf(642 / 203, "")+bitrateTotal);
								continue;
							}
							SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();
							entry.setBitrate(bitrateTotal);
							// The same total-bitrate string serves as both the entry's bitrate and
							// its playlist bitrate.
							entry.setPlaylistBitrate(bitrateTotal);
							entry.setStreamName(srchStreamName);
							entry.setStreamExt(streamExtension);
							entry.setBitrateNum(intSrchBitrate);
							entry.setEntryBitrateTotal(outerEntry.getBitrateTotal());
							entry.setEntryBitrateAudio(outerEntry.getBitrateAudio());
							entry.setEntryBitrateVideo(outerEntry.getBitrateVideo());
							entry.setEntryType(outerEntry.getType());
							if(isNewPlaylist)
							{
								entries.setEntryBitrateTotal(outerEntry.getBitrateTotal());
								entries.setEntryBitrateAudio(outerEntry.getBitrateAudio());
								entries.setEntryBitrateVideo(outerEntry.getBitrateVideo());
								entries.setEntryType(outerEntry.getType());
							}
							entries.put(bitrateTotal, entry);
					
						}
					}
				} 
	
			}
		}
		catch (Exception ex) {
			// Logs the list label and the exception text instead of rethrowing. If the playlist
			// was already created before the failure, it is still returned holding whatever
			// entries were added.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(JSON.endsWith("", 39 - 60)+uniquePlayListFileName+Base64.lastIndexOf(43 + 110, "")+ex.toString());
		}
		
		return entries;
	}
}
