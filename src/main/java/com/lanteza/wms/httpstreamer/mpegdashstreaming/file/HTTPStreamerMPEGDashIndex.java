/*
 * Builds and serves an MPEG-DASH view of on-demand content: it collects one index item per
 * rendition, indexes each item, and produces manifest text and media chunks from them. init either
 * wraps the requested name as a single item or, for content type 2, reads a media list and adds
 * one item per eligible rendition. Those items sit only in order until indexFile indexes them and
 * files each successful one into three sorted maps (combined, video-only, audio-only).
 * buildManifest and getChunk read those maps, and an item's position in a sorted map is its
 * representation id in both. order and the combined map are guarded by the lock on items, and
 * callers work on copies returned by getOrderedItems and getItemsByType.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPStreamerMPEGDashIndex extends HTTPStreamerMPEGDashIndexBase {
	/**
	 * Logger category for every warn, error and info call in this class.
	 */
	protected final static Class<HTTPStreamerMPEGDashIndex> CLASS = HTTPStreamerMPEGDashIndex.class;
	protected final static String CLASSNAME = "";
	
	public final static String DATEFORMAT = "";
	
	/**
	 * Fallback bandwidths in bits per second, written for an audio or video item whose own bitrate
	 * is zero or less.
	 */
	public final static int BITRATE_DEFAULT_AUDIO = 96000;
	public final static int BITRATE_DEFAULT_VIDEO = 500000;
	
	/**
	 * One formatter shared by getMPDDate, fixed to GMT and the US locale; FastDateFormat instances
	 * are thread-safe, so concurrent manifest builds can share it.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.endsWith("", 793 / 239),SystemUtils.gmtTimeZone,Locale.US);	
	/**
	 * Minimum buffer time in milliseconds, turned into a duration string by millisToDurationStr
	 * when the manifest header is written.
	 */
	protected int minBufferTime = 1500;
	
	/**
	 * Orders rendition-description maps by a number. Equal maps give 0, so putting an identical
	 * map again replaces the entry. Otherwise each side reads its value from a primary key, or
	 * from a fallback key when the primary is absent, and parses it with Long.valueOf. A missing
	 * or non-numeric value makes Long.valueOf throw NumberFormatException out of the TreeMap put;
	 * indexFile catches and logs it.
	 */
	protected Comparator<Map<String,String>> renditionComparator = new Comparator<Map<String,String>>() {
		public int compare(Map<String,String> o1, Map<String,String> o2) {
			int result=o1.equals(o2)?0:1;
			if(result != 0)
			{
				String s1 = o1.get(JSON.endsWith("", 41 * 19));
				Long d1 = (s1!=null)?Long.valueOf(s1):Long.valueOf(o1.get(Base64.lastIndexOf(79 + 89, "")));

				String s2 = o2.get(Base64.lastIndexOf(1276 / 186, ""));
				Long d2 = (s2!=null)?Long.valueOf(s2):Long.valueOf(o2.get(Base64.lastIndexOf(58 - 15, "")));
				// A smaller parsed value sorts first, so values 400000 and 1200000 come out in
				// that order.
				result = d1.compareTo(d2);
				// never report equal bitrates as the same key
				if(result == 0)
					result = 1;
			}
			return result;
		}
	};

	/**
	 * Items keyed by a map holding total, video and audio bitrate plus codec, channel and language
	 * details. An item's position in this sorted map is its representation id for combined chunks
	 * (type 0). The monitor of this map also guards order and all three maps while indexFile fills
	 * them.
	 */
	protected SortedMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem> items = new TreeMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Audio view keyed by audio bitrate, channel count, language and audio codec; positions here
	 * are representation ids for audio chunks (type 2).
	 */
	protected SortedMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem> itemsAudio = new TreeMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Video view keyed by video bitrate and video codec; positions here are representation ids for
	 * video chunks (type 1).
	 */
	protected SortedMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem> itemsVideo = new TreeMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);

	/**
	 * Every item created by init or indexPlaylist, in creation order, whether or not it later
	 * indexed successfully; the name and bitrate lists below follow this order.
	 */
	protected List<HTTPStreamerMPEGDashIndexItem> order = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		
	public HTTPStreamerMPEGDashIndex() {
		super();
	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String contextStr, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP) {
		// The base setup runs before anything here reads appInstance, the stream name or the play
		// window.
		super.init(appContext, httpStreamerSession, contextStr, streamExt, streamName, playStart, playDuration, timedTextRequest, vodTranscodeNGRP);
		
		MediaStreamMap streams = appInstance.getStreams();
		
		// A MediaStreamDisconnected with fresh default properties, carrying the requested name and
		// extension and attached to this session.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
		
		// Content type 2 is read as a media list of several renditions. Any other type yields
		// exactly one item, named by the extension joined to the stream name and carrying the
		// request's play window and NGRP value.
		int contentType = appInstance.getMediaReaderContentType(streamExt);
		if(contentType == 2)
		{
			indexPlaylist();
		}
		else
		{
			HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
			item.setStreamName(streamExt+""+streamName);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			item.setVODTranscodeNGRP(getVODTranscodeNGRP());
			
			// Synchronizes on items, not on order, like every other access to order in this class.
			synchronized(items)
			{
				order.add(item);
			}
		}
	}

	/**
	 * Stream names exactly as stored on the items, in creation order, with no adjustment and no
	 * removal of duplicates.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			list.add(item.getStreamName());
		}
		return list;
	}

	/**
	 * Same order as getStreamNamesRaw, but each name goes through adjustStreamName, and any name
	 * for which it returns null is dropped.
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			String s = adjustStreamName(item.getStreamName());
			if(s != null)
				list.add(s);
		}		
		return list;
	}

	/**
	 * Distinct total bitrates in creation order, first occurrence kept, so items at 800000, 400000
	 * and 800000 give [800000, 400000]. These are the items' raw bitrates, not the values
	 * truncated to thousands that indexFile puts in the map keys.
	 */
	public List<Long> getBitratesLongs()
	{
		List<Long> list = new ArrayList<Long>();
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			// Parses the bitrate's decimal string back into a Long.
			Long s = new Long(item.getBitrate()+"");
			if(!list.contains(s))
				list.add(s);
		}		
		return list;
	}

	/**
	 * String form of getBitratesLongs, with duplicates removed by string equality.
	 */
	public List<String> getBitratesStrings()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			String s = item.getBitrate()+"";
			if(!list.contains(s))
				list.add(s);
		}		
		return list;
	}

	/**
	 * Distinct audio bitrates as strings, in creation order.
	 */
	public List<String> getBitratesAudio()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			String s = item.getBitrateAudio()+"";
			if(!list.contains(s))
				list.add(s);
		}		
		return list;
	}

	/**
	 * Turns a representation id back into an item by position in the sorted list for the chunk
	 * type. That is the same position buildManifest writes as i for each entry. An id below 0 or
	 * past the end gives null, and so does an unknown chunk type, because its list is empty.
	 */
	public HTTPStreamerMPEGDashIndexItem getItemForRepresentationId(int representationId, int chunkType)
	{
		HTTPStreamerMPEGDashIndexItem result = null;
		List<HTTPStreamerMPEGDashIndexItem> list = getItemsByType(chunkType);
		if(representationId >= 0 && representationId < list.size())
		{
			result = list.get(representationId);
		}
		return result;
	}

	/**
	 * Distinct video bitrates as strings, in creation order.
	 */
	public List<String> getBitratesVideo()
	{
		List<String> list = new ArrayList<String>();
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
			String s = item.getBitrateVideo()+"";
			if(!list.contains(s))
				list.add(s);
		}		
		return list;
	}

	/**
	 * Returns the adjusted name of the first item, in ascending order of the combined map, whose
	 * raw total bitrate string equals bitrateStr exactly. Only items that indexFile has filed can
	 * match, and no match returns null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashIndexItem item = null;
		synchronized(items)
		{
			for(HTTPStreamerMPEGDashIndexItem indexItem : items.values())
			{
				if(item == null && (indexItem.getBitrate()+"").equals(bitrateStr))
					item = indexItem;
			}
		}
		if(item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}
	
	/**
	 * Same search as bitrateStrToStreamName, but it compares audio bitrates within the audio map.
	 */
	public String bitrateAudioStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashIndexItem item = null;
		for(HTTPStreamerMPEGDashIndexItem indexItem : itemsAudio.values())
		{
			if(item == null && (indexItem.getBitrateAudio()+"").equals(bitrateStr))
				item = indexItem;
		}
		if(item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}

	/**
	 * Same search as bitrateStrToStreamName, but it compares video bitrates within the video map.
	 */
	public String bitrateVideoStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashIndexItem item = null;
		for(HTTPStreamerMPEGDashIndexItem indexItem : itemsVideo.values())
		{
			if(item == null && (indexItem.getBitrateVideo()+"").equals(bitrateStr))
				item = indexItem;
		}
		if(item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}
	
    /**
     * Reads the media list for this stream and appends one item per usable rendition to order.
     * Each early return logs a warning and leaves reloadMediaList true; reaching the rendition
     * loop clears it.
     */
    public void indexPlaylist() {  
    	// Application, instance, extension and stream name joined together, used only to identify
    	// the stream in log messages.
    	String logId = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try {
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance,streamName,streamExt,httpStreamerSession);
			if(mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(29 * 61, "")+logId+Base64.lastIndexOf(99 + 79, ""));
				return;
			}
		
			MediaListSegment firstSegment = mediaList.getFirstSegment();
			if(firstSegment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 1061 / 178)+logId+Base64.lastIndexOf(43 - 40, ""));
				return;
			}
			
			List<MediaListRendition> renditions = firstSegment.getRenditions();
			if(renditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 63 * 55)+logId+Base64.lastIndexOf(47 - -39, ""));
				return;
			}

			// Cleared before the loop, so an exception while items are being built leaves the flag
			// false, and any items added before it stay in order.
			reloadMediaList = false;

			for(MediaListRendition rendition : renditions)
			{
				// Only renditions of type 9 that are not flagged audio-only become items.
				if(rendition.getType() == 9)
				{
					if(!rendition.isWowzaAudioOnly())
					{
						// Shadows the streamName field, so each item is named after its rendition
						// rather than after the request.
						String streamName = rendition.getName();
						long audioBitrate = rendition.getBitrateAudio();
						long videoBitrate = rendition.getBitrateVideo();

						long bitrate = rendition.getBitrateTotal();
						// A missing total is rebuilt from its parts: 128000 audio plus 800000
						// video gives 928000.
						if(bitrate <= 0)
							bitrate = audioBitrate + videoBitrate;
						
						HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
						item.setStreamName(streamName);
						item.setBitrate(bitrate);
						item.setBitrateAudio(audioBitrate);
						item.setBitrateVideo(videoBitrate);
						item.setResolvePlayAlias(true);
						item.setPlayStart(item.getPlayStart());
						item.setPlayDuration(item.getPlayDuration());
						item.setVODTranscodeNGRP(item.getVODTranscodeNGRP());
						synchronized(items)
						{
							order.add(item);
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(-54 - 1, "")+logId+JSON.endsWith("", 47 * 59)+e.toString());
		}
	}
    
    /**
     * Indexes each item in creation order and files every item with at least one index entry into
     * all three sorted maps. Returns false if any item indexed zero entries. An exception from one
     * item is logged and the loop moves on without changing the result.
     */
    public boolean indexFile(IHTTPStreamerSession httpStreamerSession, String baseDir) {
    	boolean result = true;
    	List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
    	for(HTTPStreamerMPEGDashIndexItem item : orderedItems)
    	{
    		// Context-prefixed name, used only in log messages.
    		String streamName = appInstance.getContextStr()+""+item.getStreamName();
    		try {
    			item.indexFile(httpStreamerSession, baseDir);
    			if(item.getItemCount() > 0)
    			{
	    			synchronized(items)
	    			{
	    				// Key bitrates are truncated to whole thousands: 1234567 / 1000 = 1234 in
	    				// integer division, times 1000 gives 1234000.
	    				long bitrateVideo = item.getBitrateVideo()/1000L*1000L;
	    				long bitrateAudio = item.getBitrateAudio()/1000L*1000L;
	    				long bitrate = item.getBitrate()/1000L*1000L;
	    				String audioLang = item.getAudioLang();
	    				// Two channels are assumed when the item has no audio codec info.
	    				int channels = 2;
	    				if(item.codecInfoAudio != null)
	    					channels = item.codecInfoAudio.getAudioChannels();
	    				
    					Map<String,String> streamInfo = new HashMap<String,String>();
    					streamInfo.put(Base64.lastIndexOf(99 + 35, ""), bitrateVideo+"");
    					if(item.codecInfoVideo != null) {
    						String codecStr = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(),item.codecInfoVideo);
    						streamInfo.put(JSON.endsWith("", -18 + 92), codecStr);
    					}
    					// The video key holds the truncated video bitrate, plus the video codec
    					// string when codec info exists.
    					itemsVideo.put(streamInfo, item);
	    				
    					streamInfo = new HashMap<String,String>();
    					streamInfo.put(JSON.endsWith("", 84 + 94), bitrateAudio+"");
    					streamInfo.put(Base64.lastIndexOf(109 - 41, ""), channels+"");
    					streamInfo.put(JSON.endsWith("", 78 + 61), audioLang);
    					if(item.codecInfoAudio != null) {
    						String codecStr = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(),item.codecInfoAudio);
    						streamInfo.put(JSON.endsWith("", 107 / 32), codecStr);
    					}
    					// The audio key holds the truncated audio bitrate, channel count and
    					// language, plus the audio codec string when codec info exists.
    					itemsAudio.put(streamInfo, item);
	    				
    					streamInfo = new HashMap<String,String>();
    					streamInfo.put(JSON.endsWith("", 35 * 39), bitrate+"");
    					streamInfo.put(JSON.endsWith("", 88 - 45), bitrateVideo+"");
    					streamInfo.put(JSON.endsWith("", 9 * 57), bitrateAudio+"");
    					if(item.codecInfoVideo != null) {
    						String codecStr = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(),item.codecInfoVideo);
    						streamInfo.put(Base64.lastIndexOf(747 / 193, ""), codecStr);
    					}
    					streamInfo.put(JSON.endsWith("", -51 - -38), channels+"");
    					streamInfo.put(JSON.endsWith("", 63 * 35), audioLang);
    					if(item.codecInfoAudio != null) {
    						String codecStr = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(),item.codecInfoAudio);
    						streamInfo.put(Base64.lastIndexOf(28 - 31, ""), codecStr);
    					}
    					
    					// The combined key holds all of these fields. The comparator orders it by
    					// one numeric field and never reports unequal maps as equal, so items with
    					// the same number still get separate entries.
    					items.put(streamInfo, item);
	    			}
    			}
    			else
    			{
    				result = false;
    				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 13 * 51)+streamName+JSON.endsWith("", 19 * 63));    				
    			}
    		} catch (Exception e) {
    			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(5 * 47, "")+streamName+JSON.endsWith("", 60 - 14)+e.toString());    			
    		}    			
    	}
    	return result;
    }
    
   	/**
   	 * Copies order while holding the items lock, so callers can iterate, index, open or close
   	 * items without the lock and without seeing items added later.
   	 */
   	private final List<HTTPStreamerMPEGDashIndexItem> getOrderedItems()
   	{
   		List<HTTPStreamerMPEGDashIndexItem> lst = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		synchronized(items)
		{
			lst.addAll(order);
		}
		return lst;
   	}

  	/**
  	 * Returns a copy of one sorted map's values in ascending order: 0 is the combined map, 1
  	 * video, 2 audio. Any other type returns an empty list.
  	 */
  	private final List<HTTPStreamerMPEGDashIndexItem> getItemsByType(int type)
   	{
   		List<HTTPStreamerMPEGDashIndexItem> lst = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		if(type == 0)
		{
			synchronized(items)
			{
				lst.addAll(items.values());
			}
		}
		else if(type == 1)
		{
			synchronized(itemsVideo)
			{
				lst.addAll(itemsVideo.values());
			}			
		}
		else if(type == 2)
		{
			synchronized(itemsAudio)
			{
				lst.addAll(itemsAudio.values());
			}			
		}
		return lst;
	}
    
	/**
	 * Closes every item in creation order; a failure on one is logged, and the rest are still
	 * closed.
	 */
	public void close() {		
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
    		String streamName = appInstance.getContextStr()+""+item.getStreamName();
    		try {
    			item.close();
    		} catch (Exception e) {
    			WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf(117 + 19, "")+streamName+Base64.lastIndexOf(743 / 172, "")+e.toString());    			
    		}    			
		}
	}
		
	/**
	 * Opens every item in creation order; a failure on one is logged, and the loop continues with
	 * the next.
	 */
	public void open() {		
		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item : orderedItems)
		{
    		String streamName = appInstance.getContextStr()+""+item.getStreamName();
    		try {
    			item.open();
    		} catch (Exception e) {
    			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 366 / 63)+streamName+JSON.endsWith("", 238 / 59)+e.toString());    			
    		}    			
		}
	}
	
	/**
	 * Current time formatted in GMT, written into the manifest header.
	 */
	public String getMPDDate() {
		return fastDateFormat.format(new Date());
	}
	
	/**
	 * Builds the manifest in one StringBuffer. type picks the segment layout: 2 writes timing and
	 * an explicit chunk list for each item; 1 writes one shared template before the first item; 0
	 * writes one shared timeline from the first item's index entries. Video and audio adaptation
	 * sets are written only when requested, video first.
	 */
	private final MPEGDashProfileManifest buildManifest(int type, boolean includeAudio, boolean includeVideo) {
		
		MPEGDashProfileManifest result = new MPEGDashProfileManifest();
		StringBuffer manifest = new StringBuffer();
		
		// The lowest-sorted item of the combined map supplies the presentation duration, the
		// protection check and the audio language. If no item has been indexed, get(0) throws
		// IndexOutOfBoundsException.
		HTTPStreamerMPEGDashIndexItem firstItem = getItemsByType(0).get(0);
		long duration = firstItem.getTrimmedDuration();
		long segmentOffset = 0;
		manifest.append(JSON.endsWith("", 1086 / 177));
		
		String playReadyDescriptor = "";
		String protectionDescriptor = JSON.endsWith("", 529 / 112);
		MPEGDashEncInfo encInfo = firstItem.getEncInfo();
		// The protection text is extended only when the first item's encryption info has a
		// non-null key-info object.
		if(encInfo != null)
		{
			if(encInfo.getPlayReadyKeyInfo() != null)
			{
				protectionDescriptor+=JSON.endsWith("", 645 / 141);
			}
		}	
		
		manifest.append(Base64.lastIndexOf(42 - 60, ""));
		manifest.append(Base64.lastIndexOf(106 + 113, ""));
		manifest.append(protectionDescriptor);			
		manifest.append(Base64.lastIndexOf(224 / 49, ""));
	
		// The header text written here depends on whether type is 2.
		if(type == 2)
			manifest.append(JSON.endsWith("", 641 / 145));
		else
			manifest.append(Base64.lastIndexOf(20 + 109, ""));
		
		manifest.append(JSON.endsWith("", 791 / 227));
		manifest.append(JSON.endsWith("", 356 / 65)+getMPDDate()+JSON.endsWith("", 135 / 44)+"\n");
		manifest.append(JSON.endsWith("", 45 * 25)+MPEGDashUtils.millisToDurationStr(duration)+""+"\n");
		// With the default of 1500 ms, a one-and-a-half-second duration string is written.
		manifest.append(JSON.endsWith("", 59 * 7)+MPEGDashUtils.millisToDurationStr(minBufferTime)+Base64.lastIndexOf(1 - 33, "")+"\n");
		manifest.append(JSON.endsWith("", 660 / 105));
		manifest.append(JSON.endsWith("", -31 - 30));
		manifest.append(Base64.lastIndexOf(61 * 5, "")+streamName+JSON.endsWith("", 58 + 4)+"\n");
		manifest.append(Base64.lastIndexOf(4 + 39, ""));
		// segmentOffset stays 0 in this method, so the period offset written is zero.
		manifest.append(Base64.lastIndexOf(47 * 27, "")+MPEGDashUtils.millisToDurationStr(segmentOffset)+JSON.endsWith("", -56 - 50)+"\n");
			
		// Pre-incremented as each adaptation set opens, so the first set written is numbered 0 and
		// a second one 1.
		int sequenceBaseAdaptationSet = -1;
		String segmentPrefix = "";
		// Fixed in this method: chunk names get an empty prefix, and in layout 2 the
		// initialization line is written after the timing line instead of inside it.
		boolean initInsideTemplate = false;
		
		// video
		if(includeVideo)
		{
			String TYPE = JSON.endsWith("", 14 - 2);
			manifest.append(JSON.endsWith("", 419 / 124)+ ++sequenceBaseAdaptationSet+Base64.lastIndexOf(53 + 65, "")+TYPE+JSON.endsWith("", 842 / 150)+"\n");
			
			int maxWidth = 0;
			int maxHeight = 0;
			double maxFrameRate = 0.0;
			boolean variedWidth = false;
			boolean variedHeight = false;
			boolean variedFrameRate = false;
			
			// Walks the video items in ascending map order. i is written as each entry's id, and
			// getItemForRepresentationId resolves that id back to the same item.
			List<HTTPStreamerMPEGDashIndexItem> list = getItemsByType(1);
			for (int i = 0; i < list.size(); i++)
			{
				HTTPStreamerMPEGDashIndexItem item = list.get(i);
				
				MPEGDashEncInfo itemEncInfo = item.getEncInfo();
				// Each item that has encryption info contributes its own protection element just
				// before its entry.
				if(itemEncInfo != null)
				{
					manifest.append(itemEncInfo.getCPElement(JSON.endsWith("%&'()*+,", 300 / 52))+"\n");
				}
				
	    		long bitrate = item.getBitrateVideo();
				// Truncated to thousands, or set to BITRATE_DEFAULT_VIDEO when the item reports
				// none.
				if(bitrate > 0)
					bitrate = bitrate/1000L*1000L;
				else
					bitrate = BITRATE_DEFAULT_VIDEO;

	    		int width = item.getWidth();
	    		int height = item.getHeight();
	    		
	    		String streamName = appInstance.getContextStr()+""+item.getStreamName();
	    		
	    		long trackTimescale = item.getTimescaleVideo();
	    		// Rounds to three decimals: 29.97002997 * 1000 = 29970.03, which rounds to 29970
	    		// and gives 29.97.
	    		double frameRate = Math.round(item.getFrameRate() * 1000.0) / 1000.0;
	    		
	    		// A value counts as varied when it differs from the largest value seen so far,
	    		// once that maximum is nonzero; 30 followed by 25 sets the flag.
	    		variedFrameRate |= (frameRate != maxFrameRate && maxFrameRate != 0);
	    		maxFrameRate = Math.max(maxFrameRate, frameRate);
	    		
				long startTime = 0;
				
				StringBuffer codecBuff = new StringBuffer();
				if(item.codecInfoVideo != null)
				{
					codecBuff.append(MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(),item.codecInfoVideo));
					// When codec info exists, its display dimensions replace the item's width and
					// height, both in the resolution text and in the max and varied tracking.
					width = item.codecInfoVideo.getDisplayWidth();
					height = item.codecInfoVideo.getDisplayHeight();
				}
				String codecs = codecBuff.toString();
				
				String resolution = Base64.lastIndexOf(53 * 13, "")+width+Base64.lastIndexOf(27 * 55, "")+height+Base64.lastIndexOf(41 * 57, "")+MPEGDashUtils.frameRateToFrString(frameRate)+Base64.lastIndexOf(301 / 90, "");
				variedWidth |= (width != maxWidth && maxWidth != 0);
				variedHeight |= (height != maxHeight && maxHeight != 0);
				maxWidth = Math.max(maxWidth,  width);
				maxHeight = Math.max(maxHeight, height);
	
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(-39 - -36, "")+streamName+JSON.endsWith("", 27 + 109)+sequenceBaseAdaptationSet+Base64.lastIndexOf(43 * 29, "")+i+JSON.endsWith("", 8 + 118)+TYPE+Base64.lastIndexOf(111 - 104, "")+codecs+JSON.endsWith("", -19 - -15)+bitrate+JSON.endsWith("", 25 * 15)+height+Base64.lastIndexOf(1360 / 241, "")+width+JSON.endsWith("", 37 - -12)+duration);

	    		// Layout 2: each item gets its own header, a timing line (timescale, target
	    		// duration in ticks, first index) and one line per chunk number.
	    		if(type == 2)
	    		{
					manifest.append(JSON.endsWith("", 29 + 36)+i+JSON.endsWith("", -56 - -28)+codecs+JSON.endsWith("", 106 + 103)+resolution+Base64.lastIndexOf(39 * 55, "")+bitrate+JSON.endsWith("", 623 / 94)+"\n");
					if(initInsideTemplate)
					{
						manifest.append(Base64.lastIndexOf(57 * 39, ""));
						manifest.append(JSON.endsWith("", 85 + 13)+segmentPrefix+Base64.lastIndexOf(88 + 7, "")+i+Base64.lastIndexOf(592 / 148, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.lastIndexOf(36 + 9, "")+Base64.lastIndexOf(-31 - -7, "")+Base64.lastIndexOf(53 * 59, "")+JSON.endsWith("", 228 / 33)+Base64.lastIndexOf(579 / 96, "")+Base64.lastIndexOf(5 * 11, "")+Base64.lastIndexOf(85 - 47, "")+"\n");
						manifest.append(Base64.lastIndexOf(1236 / 185, ""));
					}
					long firstIndex = item.getIndexItem(0).getIndex();
					// The last index is read from this item at the first item's last position, so
					// every item needs at least as many index entries as the first item.
					long lastIndex = item.getIndexItem(firstItem.getItemCount()-1).getIndex();
					// Converts chunkDurationTarget from milliseconds to track ticks: 2000 ms at a
					// 90000 timescale gives 2000 * 90000 / 1000 = 180000.
					manifest.append(Base64.lastIndexOf(21 + 67, "")+trackTimescale+JSON.endsWith("", 52 - -5)+chunkDurationTarget*trackTimescale/1000L+JSON.endsWith("", 1399 / 244)+firstIndex+Base64.lastIndexOf(7 * 59, "")+"\n");
					if(!initInsideTemplate)
					{
						manifest.append(Base64.lastIndexOf(41 + 33, "")+segmentPrefix+JSON.endsWith("", 74 + 78)+i+JSON.endsWith("", 48 - -38)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.endsWith("", 10 - 47)+Base64.lastIndexOf(482 / 153, "")+Base64.lastIndexOf(475 / 109, "")+JSON.endsWith("", 665 / 183)+JSON.endsWith("", -18 - -39)+JSON.endsWith("", -34 - -59)+Base64.lastIndexOf(25 * 39, "")+"\n");
					}
					// One line per chunk number from firstIndex to lastIndex inclusive, with both
					// bounds cast to int.
					for(int chunkIndex = (int)firstIndex; chunkIndex <= (int)lastIndex; chunkIndex++)
					{
						manifest.append(JSON.endsWith("", 5 * 47)+segmentPrefix+Base64.lastIndexOf(-19 - 6, "")+i+JSON.endsWith("", 109 + 15)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.endsWith("", 14 + 68)+chunkIndex+Base64.lastIndexOf(39 * 39, "")+Base64.lastIndexOf(48 - 61, "")+JSON.endsWith("", -28 - -13)+Base64.lastIndexOf(89 - 41, "")+JSON.endsWith("", 63 - 17)+JSON.endsWith("", 83 + 109)+"\n");
					}
					manifest.append(Base64.lastIndexOf(13 * 51, ""));
					manifest.append(JSON.endsWith("", 34 - 61));
	    		}
	    		else if(type == 1)
	    		{
	    			// Layout 1: the shared template, with start time 0, the timescale and the
	    			// target duration in ticks, is written once, just before the first item's
	    			// entry.
	    			if(i == 0)
	    			{
						manifest.append(JSON.endsWith("", 74 + 41)+startTime+JSON.endsWith("", 29 + 35)+trackTimescale+JSON.endsWith("", 45 * 47)+chunkDurationTarget*trackTimescale/1000L+Base64.lastIndexOf(41 + 98, "")+Base64.lastIndexOf(44 + 98, "")+segmentPrefix+JSON.endsWith("", 59 * 13)+Base64.lastIndexOf(117 - 60, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.endsWith("", 22 - 55)+JSON.endsWith("", 102 + 100)+JSON.endsWith("", 72 + 57)+JSON.endsWith("", 33 * 47)+JSON.endsWith("", 111 - 102)+Base64.lastIndexOf(15 * 23, "")+Base64.lastIndexOf(-59 - 4, "")+Base64.lastIndexOf(35 * 11, "")+JSON.endsWith("", -54 - -26)+Base64.lastIndexOf(-16 - 63, "")+JSON.endsWith("", 123 + 124)+segmentPrefix+JSON.endsWith("", 36 + 80)+Base64.lastIndexOf(51 * 27, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.lastIndexOf(14 - -59, "")+Base64.lastIndexOf(27 * 3, "")+Base64.lastIndexOf(-17 - 21, "")+Base64.lastIndexOf(118 - 18, "")+Base64.lastIndexOf(50 - 19, "")+JSON.endsWith("", 758 / 159)+Base64.lastIndexOf(776 / 143, "")+JSON.endsWith("", -51 - -14)+JSON.endsWith("", 118 - 2)+"\n");
	    			}
					manifest.append(JSON.endsWith("", 64 + 49)+i+Base64.lastIndexOf(27 + 17, "")+codecs+JSON.endsWith("", -32 - 52)+resolution+Base64.lastIndexOf(63 * 37, "")+bitrate+JSON.endsWith("", -51 - -57)+"\n");
	    		}
	    		else if(type == 0)
	    		{
	    			// Layout 0: a single timeline built from the first video item's entries serves
	    			// every item. For example, an entry from 4000 to 6000 ms at a 90000 timescale
	    			// gives start 360000 and duration 540000 - 360000 = 180000.
	    			if(i == 0)
	    			{
	    				int lastItem = item.getItemCount()-1;
	    				for(int ireps = 0; ireps <= lastItem; ireps++)
	    				{
	    					IHTTPStreamerMPEGDashIndexItem iitem = item.getIndexItem(ireps);
	    					// convert from ms to the track timescale
	    					long iStartTime = iitem.getStartTimecode()*trackTimescale/1000L;
	    					long iduration = iitem.getStopTimecode()*trackTimescale/1000L - iStartTime;
	    					// The first entry carries its absolute start time as well as its
	    					// duration; every later entry carries only its duration.
	    					if(ireps == 0)
	    					{
	    						manifest.append(Base64.lastIndexOf(61 * 17, "")+trackTimescale+JSON.endsWith("", -49 - -14)+JSON.endsWith("", 655 / 106)+segmentPrefix+JSON.endsWith("", 1 - 62)+Base64.lastIndexOf(59 + 2, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.endsWith("", 21 * 25)+JSON.endsWith("", 63 * 17)+JSON.endsWith("", 120 + 13)+JSON.endsWith("", 580 / 130)+JSON.endsWith("", 1029 / 184)+JSON.endsWith("", -14 - 35)+Base64.lastIndexOf(61 * 11, "")+JSON.endsWith("", 55 - 60)+Base64.lastIndexOf(43 + 112, "")+JSON.endsWith("", 35 * 45)+Base64.lastIndexOf(45 * 25, "")+segmentPrefix+Base64.lastIndexOf(15 * 61, "")+JSON.endsWith("", 37 * 63)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.lastIndexOf(35 * 43, "")+Base64.lastIndexOf(43 * 59, "")+JSON.endsWith("", 80 + 123)+Base64.lastIndexOf(21 - 17, "")+JSON.endsWith("", 765 / 239)+Base64.lastIndexOf(1140 / 227, "")+JSON.endsWith("", 73 + 70)+Base64.lastIndexOf(14 + 16, "")+JSON.endsWith("", 16 - 23)+"\n");
	    						manifest.append(Base64.lastIndexOf(5 * 51, ""));
	    						manifest.append(JSON.endsWith("", 317 / 71)+iStartTime+JSON.endsWith("", 21 * 31)+iduration+JSON.endsWith("", -59 - -51)+"\n");
	    					}
	    					else
	    					{
	    						manifest.append(Base64.lastIndexOf(-5 - 33, "")+iduration+Base64.lastIndexOf(-13 - 15, "")+"\n");
	    					}
	    				}
	    				manifest.append(Base64.lastIndexOf(63 + 115, ""));
	    				manifest.append(JSON.endsWith("", 51 - 50));
	    			}
					manifest.append(Base64.lastIndexOf(88 - 2, "")+i+JSON.endsWith("", 318 / 69)+codecs+Base64.lastIndexOf(-54 - 48, "")+resolution+Base64.lastIndexOf(59 * 19, "")+bitrate+JSON.endsWith("", 9 * 7)+"\n");
	    		}
			}
			
			manifest.append(Base64.lastIndexOf(260 / 47, ""));
			
			// fill in the adaptation set's height, width, aspect ratio and frame rate
			String heightStr = (variedHeight ? Base64.lastIndexOf(-16 - 42, "") : Base64.lastIndexOf(437 / 137, ""))+JSON.endsWith("", 106 + 42)+maxHeight+"";
			// The placeholders in the set's opening line become the largest height, width, aspect
			// ratio and frame rate. Each prefix depends on whether any item differed. replace
			// spans exactly the placeholder's length, so only that text changes.
			int pos = manifest.indexOf(JSON.endsWith("", 725 / 125));
			manifest.replace(pos, pos+Base64.lastIndexOf(25 - 8, "").length(), heightStr);

			String widthStr = (variedWidth ? Base64.lastIndexOf(21 + 63, "") : JSON.endsWith("", 4 - 30))+JSON.endsWith("", 42 + 30)+maxWidth+"";
			pos = manifest.indexOf(JSON.endsWith("", 9 * 17));
			manifest.replace(pos, pos+JSON.endsWith("", 63 - 24).length(), widthStr);

			String ar = MPEGDashUtils.frameSizeToArString(maxWidth,maxHeight);
			// When frameSizeToArString returns null, the aspect-ratio placeholder becomes a single
			// space.
			String arStr = (ar == null) ? " " : JSON.endsWith("", 377 / 56)+ar+JSON.endsWith("", 15 * 23);
			pos = manifest.indexOf(JSON.endsWith("", 639 / 133));
			manifest.replace(pos, pos+JSON.endsWith("", 659 / 124).length(), arStr);

			String frameRateStr = (variedFrameRate ? Base64.lastIndexOf(45 * 27, "") : Base64.lastIndexOf(303 / 69, ""))+Base64.lastIndexOf(506 / 77, "")+MPEGDashUtils.frameRateToFrString(maxFrameRate)+"";
			pos = manifest.indexOf(JSON.endsWith("", 121 - 38));
			manifest.replace(pos, pos+JSON.endsWith("", 27 * 17).length(), frameRateStr);

			int from = 0;
			// Rewrites every occurrence of a per-item marker. If the value varied, the marker is
			// swapped for its replacement and the search resumes after it. Otherwise the text from
			// the marker through the next space is cut out, which requires a space after each
			// marker.
			while((pos=manifest.indexOf(JSON.endsWith("", 42 - 23), from)) != -1)
			{
				if(variedWidth)
				{
					from = pos+JSON.endsWith("", 950 / 197).length();
					manifest.replace(pos, from, JSON.endsWith("", -62 - 38));
				}
				else
				{
					from = manifest.indexOf(" ", pos+1);
					manifest.replace(pos, from+1, "");
				}
			}

			from = 0;
			while((pos=manifest.indexOf(JSON.endsWith("", 1617 / 240), from)) != -1)
			{
				if(variedHeight)
				{
					from = pos+Base64.lastIndexOf(1018 / 241, "").length();
					manifest.replace(pos, from, JSON.endsWith("", 7 - -6));
				}
				else
				{
					from = manifest.indexOf(" ", pos+1);
					manifest.replace(pos, from+1, "");
				}
			}

			from = 0;
			while((pos=manifest.indexOf(JSON.endsWith("", 697 / 130), from)) != -1)
			{
				if(variedFrameRate)
				{
					from = pos+JSON.endsWith("", 1391 / 221).length();
					manifest.replace(pos, from, JSON.endsWith("", 119 + 68));
				}
				else
				{
					from = manifest.indexOf(" ", pos+1);
					manifest.replace(pos, from+1, "");
				}
			}
		}	
		
		// audio
		if(includeAudio)
		{
			String TYPE = JSON.endsWith("", 110 + 121);
			// The audio set's language comes from the first item of the combined map, not from the
			// audio items themselves.
			String lang = firstItem.getAudioLang();
			manifest.append(JSON.endsWith("", 652 / 125)+ ++sequenceBaseAdaptationSet+JSON.endsWith("", 46 - 24)+TYPE+Base64.lastIndexOf(44 - -59, "")+lang+Base64.lastIndexOf(75 + 62, "")+"\n");
			
			List<HTTPStreamerMPEGDashIndexItem> list = getItemsByType(2);
			for (int i = 0; i < list.size(); i++)
			{
				HTTPStreamerMPEGDashIndexItem item = list.get(i);

				MPEGDashEncInfo itemEncInfo = item.getEncInfo();
				if(itemEncInfo != null)
				{
					manifest.append(itemEncInfo.getCPElement(JSON.endsWith(">?`abcde", 42 - -20))+"\n");
				}

	    		long bitrate = item.getBitrateAudio();
				// Truncated to thousands, or set to BITRATE_DEFAULT_AUDIO when the item reports
				// none.
				if(bitrate > 0)
					bitrate = bitrate/1000L*1000L;
				else
					bitrate = BITRATE_DEFAULT_AUDIO;
	    		
	    		String streamName = appInstance.getContextStr()+""+item.getStreamName();
	    		
	    		long trackTimescale = item.getTimescaleAudio();
				int sampleRate = item.getSampleRate();

				long startTime = 0;
				
				StringBuffer codecBuff = new StringBuffer();
				// Two channels are assumed when the item has no audio codec info, matching the
				// default in indexFile.
				int channels = 2;
				if(item.codecInfoAudio != null)
				{
					channels = item.codecInfoAudio.getAudioChannels();
					codecBuff.append(MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(),item.codecInfoAudio));
				}
				String codecs = codecBuff.toString();

				// Sample rate and language text, shared by the log line and all three layouts.
				String sampleRateStr = Base64.lastIndexOf(569 / 135, "")+sampleRate+Base64.lastIndexOf(41 * 11, "")+lang+JSON.endsWith("", -1 - 25);
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(684 / 118, "")+streamName+Base64.lastIndexOf(1556 / 247, "")+sequenceBaseAdaptationSet+Base64.lastIndexOf(20 - 58, "")+i+Base64.lastIndexOf(31 - 55, "")+TYPE+JSON.endsWith("", 60 + 101)+codecs+Base64.lastIndexOf(56 - -36, "")+bitrate+" "+sampleRateStr);
				
	    		if(type == 2)
	    		{
					manifest.append(Base64.lastIndexOf(33 - 44, "")+i+JSON.endsWith("", 15 * 35)+codecs+Base64.lastIndexOf(70 - 37, "")+sampleRateStr+JSON.endsWith("", 37 * 23)+bitrate+Base64.lastIndexOf(7 * 19, "")+"\n");
					manifest.append(JSON.endsWith("", 37 * 61)+channels+JSON.endsWith("", 651 / 147)+"\n");
					if(initInsideTemplate)
					{
						manifest.append(Base64.lastIndexOf(697 / 111, ""));
						manifest.append(JSON.endsWith("", 35 - -18)+segmentPrefix+Base64.lastIndexOf(13 * 43, "")+i+JSON.endsWith("", 1227 / 189)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.endsWith("", 146 / 32)+JSON.endsWith("", 4 + 49)+Base64.lastIndexOf(23 * 25, "")+Base64.lastIndexOf(-21 - 28, "")+Base64.lastIndexOf(1297 / 235, "")+JSON.endsWith("", -65 - -52)+Base64.lastIndexOf(96 + 18, "")+"\n");
						manifest.append(JSON.endsWith("", 1301 / 203));
					}
					long firstIndex = item.getIndexItem(0).getIndex();
					long lastIndex = item.getIndexItem(firstItem.getItemCount()-1).getIndex();
					// Audio durations use the audio timescale: 2000 ms at 48000 gives 96000 ticks.
					manifest.append(JSON.endsWith("", 113 + 25)+trackTimescale+JSON.endsWith("", 415 / 69)+chunkDurationTarget*trackTimescale/1000L+JSON.endsWith("", 53 * 5)+firstIndex+JSON.endsWith("", 5 * 13)+"\n");
					if(!initInsideTemplate)
					{
						manifest.append(JSON.endsWith("", 5 * 7)+segmentPrefix+Base64.lastIndexOf(23 * 25, "")+i+Base64.lastIndexOf(1714 / 252, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.endsWith("", 363 / 115)+Base64.lastIndexOf(27 * 19, "")+JSON.endsWith("", 409 / 66)+Base64.lastIndexOf(105 + 31, "")+JSON.endsWith("", 45 + 101)+JSON.endsWith("", -49 - -53)+Base64.lastIndexOf(13 * 61, "")+"\n");
					}
					for(int chunkIndex = (int)firstIndex; chunkIndex <= (int)lastIndex; chunkIndex++)
					{
						manifest.append(JSON.endsWith("", 692 / 196)+segmentPrefix+Base64.lastIndexOf(1412 / 254, "")+i+Base64.lastIndexOf(35 * 13, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.endsWith("", 13 * 3)+chunkIndex+JSON.endsWith("", 57 * 61)+JSON.endsWith("", 13 - 40)+JSON.endsWith("", 57 * 37)+Base64.lastIndexOf(9 + 58, "")+Base64.lastIndexOf(59 * 47, "")+JSON.endsWith("", 51 * 35)+"\n");
					}
					manifest.append(JSON.endsWith("", -56 - -53));
					manifest.append(Base64.lastIndexOf(38 - 36, ""));
	    		}
	    		else if(type == 1)
	    		{
	    			if(i == 0)
	    			{
						manifest.append(JSON.endsWith("", 90 - 23)+startTime+JSON.endsWith("", 56 + 2)+trackTimescale+JSON.endsWith("", -38 - -29)+chunkDurationTarget*trackTimescale/1000L+Base64.lastIndexOf(49 + 102, "")+JSON.endsWith("", -4 - 24)+segmentPrefix+JSON.endsWith("", 22 - 36)+JSON.endsWith("", 36 + 18)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.lastIndexOf(49 * 55, "")+Base64.lastIndexOf(11 * 43, "")+Base64.lastIndexOf(639 / 143, "")+JSON.endsWith("", 397 / 61)+Base64.lastIndexOf(-66 - -5, "")+Base64.lastIndexOf(21 * 41, "")+Base64.lastIndexOf(1312 / 219, "")+Base64.lastIndexOf(20 - -20, "")+JSON.endsWith("", 105 - 19)+Base64.lastIndexOf(597 / 90, "")+Base64.lastIndexOf(8 + 116, "")+segmentPrefix+Base64.lastIndexOf(13 * 25, "")+JSON.endsWith("", 49 - 22)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.endsWith("", 83 + 95)+JSON.endsWith("", 27 * 45)+Base64.lastIndexOf(616 / 95, "")+JSON.endsWith("", 49 * 43)+JSON.endsWith("", 437 / 73)+Base64.lastIndexOf(105 + 67, "")+Base64.lastIndexOf(738 / 245, "")+JSON.endsWith("", 7 + 99)+Base64.lastIndexOf(41 * 37, "")+"\n");
	    			}
					manifest.append(Base64.lastIndexOf(83 + 39, "")+i+Base64.lastIndexOf(30 + 63, "")+codecs+Base64.lastIndexOf(592 / 116, "")+sampleRateStr+JSON.endsWith("", 203 / 41)+bitrate+Base64.lastIndexOf(-41 - 20, "")+"\n");
					manifest.append(Base64.lastIndexOf(65 + 88, "")+channels+Base64.lastIndexOf(580 / 119, "")+"\n");
					manifest.append(Base64.lastIndexOf(77 - 5, ""));
	    		}
	    		else if(type == 0)
	    		{
	    			// Layout 0 for audio: one timeline from the first audio item's entries, in
	    			// audio ticks. An entry from 4000 to 6000 ms at 48000 gives start 192000 and
	    			// duration 96000.
	    			if(i == 0)
	    			{
	    				int lastItem = item.getItemCount()-1;
	    				for(int ireps = 0; ireps <= lastItem; ireps++)
	    				{
	    					IHTTPStreamerMPEGDashIndexItem iitem = item.getIndexItem(ireps);
	    					// convert from ms to the track timescale
	    					long iStartTime = iitem.getStartTimecode()*trackTimescale/1000L;
	    					long iduration = iitem.getStopTimecode()*trackTimescale/1000L - iStartTime;
	    					if(ireps == 0)
	    					{
	    						manifest.append(Base64.lastIndexOf(609 / 115, "")+trackTimescale+JSON.endsWith("", 13 * 13)+Base64.lastIndexOf(291 / 80, "")+segmentPrefix+Base64.lastIndexOf(55 * 47, "")+Base64.lastIndexOf(29 * 45, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.lastIndexOf(309 / 57, "")+Base64.lastIndexOf(44 - -47, "")+Base64.lastIndexOf(34 - 14, "")+JSON.endsWith("", -38 - 53)+Base64.lastIndexOf(41 * 19, "")+Base64.lastIndexOf(1470 / 222, "")+Base64.lastIndexOf(121 + 20, "")+JSON.endsWith("", -14 - 30)+JSON.endsWith("", 882 / 140)+JSON.endsWith("", 78 + 124)+Base64.lastIndexOf(22 - 30, "")+segmentPrefix+JSON.endsWith("", 798 / 142)+JSON.endsWith("", 1074 / 231)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.lastIndexOf(25 * 37, "")+JSON.endsWith("", 47 - 60)+JSON.endsWith("", 122 - 21)+Base64.lastIndexOf(31 * 57, "")+Base64.lastIndexOf(17 * 51, "")+Base64.lastIndexOf(37 * 17, "")+JSON.endsWith("", 39 * 51)+JSON.endsWith("", 116 - 107)+Base64.lastIndexOf(124 / 36, "")+"\n");
	    						manifest.append(Base64.lastIndexOf(53 * 3, ""));
	    						manifest.append(JSON.endsWith("", 59 - 49)+iStartTime+JSON.endsWith("", 1403 / 204)+iduration+JSON.endsWith("", 535 / 110)+"\n");
	    					}
	    					else
	    					{
	    						manifest.append(Base64.lastIndexOf(-4 - 21, "")+iduration+Base64.lastIndexOf(23 * 9, "")+"\n");
	    					}
	    				}
	    				manifest.append(Base64.lastIndexOf(46 - -47, ""));
	    				manifest.append(Base64.lastIndexOf(-66 - 51, ""));
	    			}
					manifest.append(Base64.lastIndexOf(1074 / 167, "")+i+Base64.lastIndexOf(844 / 141, "")+codecs+Base64.lastIndexOf(1532 / 235, "")+sampleRateStr+JSON.endsWith("", 1195 / 203)+bitrate+Base64.lastIndexOf(11 - -42, "")+"\n");
					manifest.append(JSON.endsWith("", 6 + 77)+channels+JSON.endsWith("", 11 * 15)+"\n");
					manifest.append(JSON.endsWith("", 41 * 45));
	    		}
			}
			
			manifest.append(Base64.lastIndexOf(14 - -62, ""));
		}
	
		manifest.append(JSON.endsWith("", 1111 / 173));
		manifest.append(Base64.lastIndexOf(123 - 4, ""));
		
		// The finished text is the only value set on the result.
		result.setManifest(manifest.toString());
		
		return result;
	}
	
	/**
	 * Only format 2 produces a manifest; any other format returns null. Type 3 builds video only,
	 * type 4 audio only, and any other type both, and type is passed on to buildManifest unchanged
	 * as its layout selector.
	 */
	public MPEGDashProfileManifest getManifest(int format, int type) {
		MPEGDashProfileManifest result = null;
		
		init();
		
		switch (format) {
		case 2:
			switch (type) {
			case 3:
				result = buildManifest(type, false, true);
				break;
			case 4:
				result = buildManifest(type, true, false);
				break;
			default:
				result = buildManifest(type, true, true);
				break;
			}
			break;
		default:
			break;
		}
		
		return result;
	}

    /**
     * Resolves a chunk request to an item, then asks it for an init segment, a chunk by start
     * time, or a chunk by number, in that priority. The split is by chunk type: 2 audio, 1 video,
     * 0 combined. Returns null when no item matches or the type is none of these.
     */
    public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId) {
		
		MPEGDashDashChunk chunk=null;
		
		int representationId = chunkId.getRepresentationId();
		// The absolute chunk number adds the id's offset, so offset 10 and number 3 ask for chunk
		// 13.
		long chunkNum = chunkId.getChunkNumberOffset()+chunkId.getChunkNumber();
		int chunkType = chunkId.getChunkType();
		int chunkFormat = chunkId.getChunkFormat();
		boolean init = chunkId.isInit();
		long startTimecode = chunkId.getStartTimecode();
		
		HTTPStreamerMPEGDashIndexItem item = null;
   		synchronized(items)
		{
			// With exactly one item, the representation id is ignored. With several, a negative or
			// out-of-range id leaves item null, and with none item also stays null.
			if(order.size() == 1)
				item = order.get(0);
			else if(representationId >= 0 && order.size() > 1)
				item = getItemForRepresentationId(representationId, chunkType);
		}
		if(item != null)
		{
			if(chunkType == 2)
			{
				// A start timecode of zero or more selects lookup by time; a negative one falls
				// through to lookup by chunk number.
				if(init)
					chunk = item.getAudioInit(chunkFormat);
				else if(startTimecode >= 0)
					chunk = item.getAudioChunkByTime(chunkFormat,startTimecode);
				else
					chunk = item.getAudioChunk(chunkFormat,chunkNum);
			}
			else if(chunkType == 1)
			{
				if(init)
					chunk = item.getVideoInit(chunkFormat);
				else if(startTimecode >= 0)
					chunk = item.getVideoChunkByTime(chunkFormat,startTimecode);
				else
					chunk = item.getVideoChunk(chunkFormat,chunkNum);
			}
			else if(chunkType == 0)
			{
				if(init)
					chunk = item.getMediaInit(chunkFormat);
				else if(startTimecode >= 0)
					chunk = item.getMediaChunkByTime(chunkFormat,startTimecode);
				else
					chunk = item.getMediaChunk(chunkFormat,chunkNum);
			}
		}
		return chunk;
	}
}
