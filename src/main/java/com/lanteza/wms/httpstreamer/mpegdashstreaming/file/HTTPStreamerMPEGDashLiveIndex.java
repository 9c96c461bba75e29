/*
 * Builds and serves a live MPEG-DASH presentation from one or more live packetizers. init either
 * takes the single requested stream or reads a media list of renditions through indexPlaylist, and
 * adds one index item per packetizer it finds to the order list. indexFile then asks each item to
 * index its stream and files each indexed item into three sorted maps: combined, audio and video.
 * buildManifest writes the manifest text from those maps, and getChunk maps a representation id
 * back to the item at the same position in the same map. The expected call order is init, then
 * indexFile, then getManifest or getChunk.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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

/**
 * Holds the live item state for one session. The lock on items guards order and all three sorted
 * maps while they are written in init, indexPlaylist and indexFile.
 */
public class HTTPStreamerMPEGDashLiveIndex extends HTTPStreamerMPEGDashIndexBase
{
	protected static final Class<HTTPStreamerMPEGDashLiveIndex> CLASS = HTTPStreamerMPEGDashLiveIndex.class;
	protected static final String CLASSNAME = "";

	public final static String DATEFORMAT = "";
	/**
	 * These defaults equal the literal fallbacks used in buildManifest when an item reports a
	 * bitrate of zero or less.
	 */
	public final static int BITRATE_DEFAULT_AUDIO = 96000;
	public final static int BITRATE_DEFAULT_VIDEO = 500000;

	/**
	 * Formats manifest dates in the GMT time zone with US locale symbols, using the pattern
	 * returned by the helper call.
	 */
	protected FastDateFormat fastDateFormat =  FastDateFormat.getInstance(JSON.endsWith("",-40 - 49),SystemUtils.gmtTimeZone,Locale.US); 
	/**
	 * A duration in milliseconds, written into the manifest header through millisToDurationStr.
	 */
	private int fallbackDuration = 6000;
	/**
	 * Computed once, when the object is constructed, from the value chunkDurationTarget has at
	 * that moment, so later changes to it do not reach these two fields. The multiplication runs
	 * before the division: a target of 6000 gives 5400 here and 9000 for the maximum below.
	 */
	private int minChunkDuration = chunkDurationTarget*9/10;
	private int maxChunkDuration = chunkDurationTarget*3/2;
	
	/**
	 * Orders rendition key maps in ascending order of a numeric entry. Only equal maps compare as
	 * 0, so distinct keys that share the same number are all kept in a TreeMap instead of
	 * overwriting each other.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
	{
		public int compare(Map<String, String> o1, Map<String, String> o2) 
		{
			// Equal maps return 0, which lets a put with an equal key replace the existing value.
			int result = o1.equals(o2) ? 0 : 1;
			if (result != 0)
			{
				String a_str = o1.get(Base64.lastIndexOf(40 + 83,""));
				// Reads the number under one key, or under a second key when the first is absent.
				// Long.parseLong throws NumberFormatException when both lookups give null or the
				// text is not a number.
				Long aValue = a_str == null ? Long.parseLong(o1.get(Base64.lastIndexOf(-34 - -45,""))) : Long.parseLong(a_str);
				
				String b_str = o2.get(Base64.lastIndexOf(-11 - -14,""));
				Long bValue = b_str == null ? Long.parseLong(o2.get(Base64.lastIndexOf(96 + 113,""))) : Long.parseLong(b_str);
				
				result = aValue.compareTo(bValue);
				// A tie between different maps is reported as greater. For example, two keys that
				// both hold 500000 stay as two separate entries, in the order they were inserted.
				result = result == 0 ? 1 :  result;
			}
			return result;
		}
	};
	
	/**
	 * The three maps are filled only by indexFile, with the combined, audio and video keys. Their
	 * iteration order defines the representation positions used by buildManifest and
	 * getItemForRepresentationId.
	 */
	protected SortedMap<Map<String,String>, HTTPStreamerMPEGDashLiveIndexItem> items = new TreeMap<Map<String,String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	protected SortedMap<Map<String,String>, HTTPStreamerMPEGDashLiveIndexItem> itemsAudio = new TreeMap<Map<String,String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	protected SortedMap<Map<String,String>, HTTPStreamerMPEGDashLiveIndexItem> itemsVideo = new TreeMap<Map<String,String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Items in the order they were created by init or indexPlaylist, whether or not they have been
	 * indexed yet. Access to this list is guarded by the lock on items.
	 */
	protected List<HTTPStreamerMPEGDashLiveIndexItem> order= new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
	
	/**
	 * After the base init runs, a disconnected stream object is set up for this session. Then
	 * either the playlist is indexed or the single live stream is looked up.
	 */
	public void init(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String contextStr, String streamExt, String streamName, long clipStartTime, long clipEndTime, TimedTextRequest timedTextRequest, String queryStr)
	{
		super.init(httpStreamerApplicationContext, httpStreamerSession, contextStr, streamExt, streamName, clipStartTime, clipEndTime, timedTextRequest, queryStr);
	
		MediaStreamMap streams = appInstance.getStreams();

		// The stream is not taken from the stream map. It is a MediaStreamDisconnected tied to
		// this session and named after the request.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
		
		// Content type 2 takes the media-list path, which can add several rendition items. Any
		// other type treats the request as one live stream.
		if (appInstance.getMediaReaderContentType(streamExt) == 2)
			indexPlaylist();
		else
		{
			String streamNamePlusExt = streamExt + "" + streamName;
			String streamDirPrefix = Base64.lastIndexOf(242 / 43,"");
			// A leading directory prefix is stripped before the packetizer lookup, so the name
			// matches the one the packetizer is registered under.
			String requestedStreamName = streamNamePlusExt.startsWith(streamDirPrefix)?streamNamePlusExt.substring(streamDirPrefix.length()):streamNamePlusExt;
			
			// The false argument is passed through to getLiveStreamPacketizer. When it returns
			// null, a warning is logged and no item is added, which leaves order empty.
			LiveStreamPacketizerMPEGDash liveStreamPacketizer = (LiveStreamPacketizerMPEGDash)streams.getLiveStreamPacketizer(requestedStreamName, httpStreamerSession.getLiveStreamingPacketizer(), false);
			if (liveStreamPacketizer == null)
			{
				String streamPath = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("",264 / 57) + streamPath + Base64.lastIndexOf(141 / 37,"") + requestedStreamName + Base64.lastIndexOf(47 + 27,""));
			}
			else
			{
				// The item keeps only its name and packetizer. Bitrates and codec data are not set
				// here and are read after indexStream runs in indexFile.
				HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);
				item.setStreamName(requestedStreamName);
				item.setLivePacketizer(liveStreamPacketizer);
				
				// Writers to order lock on items, the same monitor that getOrderedItems and
				// getChunk use.
				synchronized(this.items)
				{
					this.order.add(item);
				}

			}
			
		}
	}
	
	/**
	 * Reads the media list for this stream and creates one item for each rendition of type 9 that
	 * is not marked audio-only. Any exception is logged and not rethrown.
	 */
	public void indexPlaylist()
	{
		String appInstanceContextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+this.streamExt+""+streamName;
		String liveStreamingPacketizerName = this.httpStreamerSession.getLiveStreamingPacketizer();
		MediaStreamMap streams = this.appInstance.getStreams();

		try
		{
			// A null list, a missing first segment or zero renditions each set reloadMediaList to
			// true and log a warning. In those cases no item is created.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				this.reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("",112 + 45) + appInstanceContextStr + Base64.lastIndexOf(9 * 19,""));
			}
			else
			{
				MediaListSegment firstSegment = mediaList.getFirstSegment();
				if (firstSegment==null)
				{
					this.reloadMediaList = true;
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("",673 / 155) + appInstanceContextStr + JSON.endsWith("",84 + 88));
				}
				else
				{
					List<MediaListRendition> mediaListRenditions = firstSegment.getRenditions();
					int numRenditions = mediaListRenditions.size();
					if (numRenditions <= 0)
					{
						this.reloadMediaList = true;
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("",7 + 66) + appInstanceContextStr + JSON.endsWith("",43 * 53));
					}
					else
					{
						// The flag is cleared once renditions exist, even if the loop below finds
						// no packetizer for any of them.
						this.reloadMediaList = false;

						for (MediaListRendition mediaListRendition : mediaListRenditions)
						{
							// Renditions with other type codes, and audio-only ones, are skipped
							// without a log entry.
							if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
							{
								String requestedStreamName = mediaListRendition.getName();
								// The same prefix stripping as in init, so rendition names match
								// registered packetizers.
								String streamDirPrefix = Base64.lastIndexOf(263 / 56,"");
								if (requestedStreamName.startsWith(streamDirPrefix))
									requestedStreamName = requestedStreamName.substring(streamDirPrefix.length());

								long audioBitrate = mediaListRendition.getBitrateAudio();
								long videoBitrate = mediaListRendition.getBitrateVideo();
								long renditionTotalBitrate = mediaListRendition.getBitrateTotal();
								// The rendition total is used when it is positive, otherwise audio
								// plus video. For example, a total of 0 with audio 128000 and
								// video 1500000 gives 1628000.
								long totalBitrate = renditionTotalBitrate>0?renditionTotalBitrate:audioBitrate+videoBitrate;
								String audioLanguage = mediaListRendition.getLanguage();

								// A rendition without a live packetizer is logged and left out.
								// The other renditions are still processed.
								LiveStreamPacketizerMPEGDash liveStreamPacketizer = (LiveStreamPacketizerMPEGDash)streams.getLiveStreamPacketizer(requestedStreamName, liveStreamingPacketizerName, false);
								if (liveStreamPacketizer == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("",7 * 21) + appInstanceContextStr + JSON.endsWith("",25 - -48) + requestedStreamName + JSON.endsWith("",-60 - -17));
								}
								else
								{
									HTTPStreamerMPEGDashLiveIndexItem item = new HTTPStreamerMPEGDashLiveIndexItem(this);
									item.setStreamName(requestedStreamName);
									item.setBitrate(totalBitrate);
									item.setBitrateAudio(audioBitrate);
									item.setBitrateVideo(videoBitrate);
									item.setAudioLang(audioLanguage);
									item.setLivePacketizer(liveStreamPacketizer);
										
									synchronized(this.items)
									{
										this.order.add(item);
									}
								}
							}
						}
	 				}
				}
			}
				
		}
		catch (Exception e)
		{
			// A failure while parsing or walking the list leaves any items added so far in order.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("",1518 / 235) + appInstanceContextStr + JSON.endsWith("",973 / 146) + e.toString());
		}
	}
	
	
	/**
	 * Indexes every item in order and files each one that has at least one index item into items,
	 * itemsAudio and itemsVideo. Returns true if any item was filed. An item with no index items
	 * is logged as a warning, and an exception from one item is logged so the loop goes on to the
	 * next.
	 */
	public boolean indexFile(IHTTPStreamerSession httpSession, String path)
	{
		boolean result = false;
		String liveStreamingPacketizerName = httpSession.getLiveStreamingPacketizer();
		MediaStreamMap streams = this.appInstance.getStreams();
		
		String appInstanceContextPath = appInstance.getContextStr()+""+path;

		// The loop runs over a copy of order, so indexStream is called without holding the lock on
		// items.
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashLiveIndexItem item:orderedItems)
		{
			String requestedStreamName = item.getStreamName();
			
			try
			{
				item.indexStream(httpSession, requestedStreamName);
				if (item.getItemCount()>0)
				{
					synchronized(items)
					{
						// The keys use bitrates rounded down to a multiple of 1000. For example,
						// 1499999 becomes 1499000. The item itself keeps its unrounded values.
						long bitrateVideo = item.getBitrateVideo()/1000*1000;	// round bitrate down to a multiple of 1000
						long bitrateAudio = item.getBitrateAudio()/1000*1000;	// round bitrate down to a multiple of 1000
						long bitrate = item.getBitrate()/1000*1000;		// round bitrate down to a multiple of 1000
						String audioLang = item.getAudioLang();
						
						MediaCodecInfoVideo codecInfoVideo = item.getCodecInfoVideo();
						MediaCodecInfoAudio codecInfoAudio = item.getCodecInfoAudio();
						
						// Two channels is assumed when the item has no audio codec info.
						int numAudioChannels = 2;
						
						if (codecInfoAudio != null)
						{
							numAudioChannels = codecInfoAudio.getAudioChannels();
						}

						// The video key holds the rounded video bitrate, plus the codec string
						// only when codec info is known.
						Map<String,String> videoKey = new HashMap<String,String>();
						videoKey.put(Base64.lastIndexOf(274 / 54,""), bitrateVideo + "");
						if (codecInfoVideo != null)
						{
							String videoCodecStr = MPEGDashUtils.videoCodecIdToString(codecInfoVideo.getCodecId(), codecInfoVideo);
							videoKey.put(JSON.endsWith("",23 * 13), videoCodecStr);
						}
						itemsVideo.put(videoKey,item);

						// The audio key holds the rounded audio bitrate, the channel count and the
						// language, plus the codec string when known.
						Map<String,String> audioKey = new HashMap<String,String>();
						audioKey.put(JSON.endsWith("",123 + 6),bitrateAudio + "");
						audioKey.put(Base64.lastIndexOf(56 - 38,""),numAudioChannels + "");
						audioKey.put(Base64.lastIndexOf(31 * 7,""),audioLang);
						if (codecInfoAudio != null)
						{
							String audioCodecStr = MPEGDashUtils.audioCodecIdToString(codecInfoAudio.getCodecId(), codecInfoAudio);
							audioKey.put(JSON.endsWith("",53 - -1), audioCodecStr);
						}
						itemsAudio.put(audioKey,item);

						// The combined key mixes the total, video and audio bitrates with the
						// codec, channel and language fields. Items that differ in any of these
						// get separate entries.
						Map<String,String> totalKey = new HashMap<String,String>();
						totalKey.put(JSON.endsWith("",53 * 33), bitrate + "");
						totalKey.put(JSON.endsWith("",368 / 88), bitrateVideo + "");
						totalKey.put(Base64.lastIndexOf(37 * 45,""), bitrateAudio + "");
						if (codecInfoVideo != null)
						{
							String videoCodecStr = MPEGDashUtils.videoCodecIdToString(codecInfoVideo.getCodecId(), codecInfoVideo);
							totalKey.put(JSON.endsWith("",464 / 80), videoCodecStr);
						}
						totalKey.put(JSON.endsWith("",53 * 23),numAudioChannels + "");
						totalKey.put(Base64.lastIndexOf(202 / 50,""),audioLang);
						if (codecInfoAudio != null)
						{
							String audioCodecStr = MPEGDashUtils.audioCodecIdToString(codecInfoAudio.getCodecId(), codecInfoAudio);
							totalKey.put(Base64.lastIndexOf(-35 - 29,""), audioCodecStr);
						}
						
						// Because of renditionComparator, this map's order follows the number read
						// from the key, which fixes the representation positions in the manifest.
						items.put(totalKey,item);
						
						// Set inside the loop, so one indexed item is enough for a true result.
						result = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(604 / 149,"") + appInstanceContextPath + JSON.endsWith("",11 * 7));
				}
			}
			catch (Exception e)
			{
				// The error is logged and the remaining items are still indexed.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("",53 * 11) + appInstanceContextPath + Base64.lastIndexOf(28 - 42,"") + e.toString());
			}
		}
		
		return result;
	}
	

	/**
	 * Counts the created items, including those that indexFile has not filed into the sorted maps.
	 */
	public int getNumStreams()
	{
		int result = 0;
		result = getOrderedItems().size();
		return result;
	}
	
	/**
	 * Returns the stored stream names in creation order, without adjustStreamName.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> result = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashLiveIndexItem item:orderedItems)
		{
			String streamName = item.getStreamName();
			result.add(streamName);
		}
		return result;		
	}
	
	
	/**
	 * Returns a snapshot copy taken under the lock on items, so callers can iterate it while init
	 * or indexFile adds more items.
	 */
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getOrderedItems()
	{
		List<HTTPStreamerMPEGDashLiveIndexItem> result = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		synchronized(this.items)
		{
			result.addAll(this.order);
		}
		return result;		
	}

	/**
	 * Passes each name through adjustStreamName and drops any name for which it returns null.
	 */
	public List<String> getStreamNames()
	{
		List<String> result = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashLiveIndexItem item:orderedItems)
		{
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				result.add(streamName);
		}
		return result;
	}
	
	/**
	 * Lists distinct total bitrates in creation order. The value is built by parsing the number's
	 * string form, and contains removes duplicates.
	 */
	public List<Long> getBitratesLongs()
	{
		List<Long> result = new ArrayList<Long>();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashLiveIndexItem item:orderedItems)
		{
			Long bitrate = new Long(item.getBitrate()+"");
			if (!result.contains(bitrate))
				result.add(bitrate);		
		}
		return result;
	}
	
	/**
	 * Same distinct, creation-order list as getBitratesLongs, but as strings.
	 */
	public List<String> getBitratesStrings()
	{
		List<String> result = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashLiveIndexItem item:orderedItems)
		{
			String bitrateStr = item.getBitrate()+"";
			if (!result.contains(bitrateStr))
				result.add(bitrateStr);		
		}
		return result;		
	}
	
	/**
	 * Distinct audio bitrates in creation order, unrounded.
	 */
	public List<String> getBitratesAudio()
	{
		List<String> result = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashLiveIndexItem item:orderedItems)
		{
			String bitrateStr = item.getBitrateAudio()+"";
			if (!result.contains(bitrateStr))
				result.add(bitrateStr);		
		}
		return result;		
	}
	
	
	/**
	 * Distinct video bitrates in creation order, unrounded.
	 */
	public List<String> getBitratesVideo()
	{
		List<String> result = new ArrayList<String>();
		List<HTTPStreamerMPEGDashLiveIndexItem> orderedItems = getOrderedItems();
		for(HTTPStreamerMPEGDashLiveIndexItem item:orderedItems)
		{
			String bitrateStr = item.getBitrateVideo()+"";
			if (!result.contains(bitrateStr))
				result.add(bitrateStr);		
		}
		return result;		
	}
	
	
	/**
	 * Maps a representation position to the item at that index in the sorted list for the given
	 * chunk type. For example, video items at 500000 and 1500000 give position 0 for the 500000
	 * item.
	 */
	public HTTPStreamerMPEGDashLiveIndexItem getItemForRepresentationId(int representationId, int chunkType)
	{
		HTTPStreamerMPEGDashLiveIndexItem result = null;
		List<HTTPStreamerMPEGDashLiveIndexItem> items = getItemsByType(chunkType);
		// A negative or too-large id, or an unknown chunk type (which gives an empty list),
		// returns null.
		if (representationId >=0 && representationId < items.size())
			result = items.get(representationId);
		return result;
	}
	
	/**
	 * Returns the adjusted name of the first combined item, in comparator order, whose unrounded
	 * total bitrate prints exactly as bitrateStr. Returns null when none matches.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized(items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem indexItem : items.values())
			{
				// The item == null test keeps the first match, and iteration continues without
				// changing it.
				if (item == null && (indexItem.getBitrate()+"").equals(bitrateStr))
					item = indexItem;
			}
		}
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}
	
	/**
	 * The same lookup over itemsAudio by audio bitrate. It runs under the lock on items, the
	 * monitor indexFile holds when writing itemsAudio.
	 */
	public String bitrateAudioStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized(items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem indexItem : itemsAudio.values())
			{
				if (item == null && (indexItem.getBitrateAudio()+"").equals(bitrateStr))
					item = indexItem;
			}
		}
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}

	/**
	 * The same lookup over itemsVideo by video bitrate.
	 */
	public String bitrateVideoStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized(items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem indexItem : itemsVideo.values())
			{
				if (item == null && (indexItem.getBitrateVideo()+"").equals(bitrateStr))
					item = indexItem;
			}
		}
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}

	/**
	 * Copies the sorted values for type 0 (combined), 1 (video) or 2 (audio). Any other type gives
	 * an empty list.
	 */
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemsByType(int chunkType)
	{
		List<HTTPStreamerMPEGDashLiveIndexItem> result = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		
		if (chunkType==0)		// combined
		{
			synchronized(items)
			{
				result.addAll(items.values());
			}
		}
		else if (chunkType==1)	// video
		{
			// Types 1 and 2 lock their own map rather than items, which is the monitor indexFile
			// holds when it writes them.
			synchronized(itemsVideo)
			{
				result.addAll(itemsVideo.values());
			}
		}
		else if (chunkType==2)	// audio
		{
			synchronized(itemsAudio)
			{
				result.addAll(itemsAudio.values());
			}
		}

		return result;
	}

	public void close()
	{	
	}

	public void open()
	{		
	}

	public MPEGDashDashChunk getChunk(int representationId, long chunkIndex)
	{
		MPEGDashDashChunk result = null;
		return result;
	}
	
	/**
	 * Formats with the shared FastDateFormat, which can be used from several threads.
	 */
	public String getDateString(Date dt)
	{
		return fastDateFormat.format(dt);
	}
	
	/**
	 * Logs a warning naming the application context and returns null, so callers get no manifest
	 * for this profile.
	 */
	private final MPEGDashProfileManifest unsupportedManifest(int profile, boolean audio, boolean video)
	{
		WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(-9 - -20,"")
				+ appInstance.getContextStr()
				+ JSON.endsWith("",104 + 82)
				);
		
		return null;
	}
	
	/**
	 * Builds the manifest text in a StringBuffer, with one video adaptation set and one audio
	 * adaptation set as requested. The profile value picks layout 2, 1 or 0 for the representation
	 * and segment entries. At least one item must already be filed by indexFile, or get(0) below
	 * throws IndexOutOfBoundsException.
	 */
	private final MPEGDashProfileManifest buildManifest(int profile, boolean audio, boolean video)
	{
		MPEGDashProfileManifest result = new MPEGDashProfileManifest();
		StringBuffer manifest = new StringBuffer();
		
		// The first combined item, the lowest in comparator order, supplies the duration,
		// encryption info, availability start and audio language used at the presentation and
		// adaptation-set level.
		HTTPStreamerMPEGDashLiveIndexItem firstItem = getItemsByType(0).get(0);
		long duration = firstItem.getDuration();

		boolean hasAudio = firstItem.getCodecInfoAudio()!=null;
		boolean hasVideo = firstItem.getCodecInfoVideo()!=null;

		// The first index item sets the availability start. It is the creation time minus that
		// chunk's length. For example, a creation time of 1000000 ms with timecodes 0 to 6000
		// gives 994000.
		IHTTPStreamerMPEGDashIndexItem segment = firstItem.getIndexItem(0);
		long clockMillisOffset = 0;

		Date availabilityStartTime = null;
		long firstChunkTimeMillis = 0;
	
		if (segment != null)
		{
			long firstChunkDurationStartTime = segment.getStartTimecode();
			long firstChunkDurationStopTime = segment.getStopTimecode();
			long firstChunkDuration = firstChunkDurationStopTime-firstChunkDurationStartTime;
			long firstChunkIndex = segment.getIndex();
			
			firstChunkTimeMillis = segment.getCreationDate().getTime() - firstChunkDuration;
			availabilityStartTime = new Date(firstChunkTimeMillis);
		}
		else
		{
			// With no index item yet, the current time is used as the availability start.
			availabilityStartTime = new Date();
		}
		
		manifest.append(Base64.lastIndexOf(98 + 48,""));
		
		String scheme = "";
		String profileAttr = Base64.lastIndexOf(55 - 60,"");
		
		MPEGDashEncInfo encInfo = firstItem.getEncInfo();
		// The profile attribute is extended only when PlayReady key info is present on the first
		// item.
		if (encInfo != null && encInfo.getPlayReadyKeyInfo() != null)
			profileAttr += JSON.endsWith("",58 + 56);
		
		manifest.append(JSON.endsWith("",-58 - -12));
		manifest.append(JSON.endsWith("",48 - -52));
		manifest.append(profileAttr);
		manifest.append(JSON.endsWith("",69 + 77));
		
		// The two branches append different header text, chosen by the layout value.
		if (profile == 2)
			manifest.append(Base64.lastIndexOf(61 * 63,""));
		else
			manifest.append(Base64.lastIndexOf(34 + 112,""));
		
		manifest.append(Base64.lastIndexOf(26 - -17,""));
		// The header carries minChunkDuration, the current time, the availability start,
		// maxChunkDuration, fallbackDuration, the stream name and the zero clock offset, each
		// converted by millisToDurationStr or getDateString.
		manifest.append(JSON.endsWith("",-64 - -53)+MPEGDashUtils.millisToDurationStr(minChunkDuration)+JSON.endsWith("",63 - 49) + "\n");
		manifest.append(JSON.endsWith("",33 * 5)+ getDateString(new Date()) + Base64.lastIndexOf(497 / 115,"") + "\n");
		manifest.append(JSON.endsWith("",-30 - -43)+ getDateString(availabilityStartTime)+JSON.endsWith("",1336 / 204) + "\n");
		manifest.append(Base64.lastIndexOf(1022 / 160,"")+MPEGDashUtils.millisToDurationStr(maxChunkDuration)+Base64.lastIndexOf(12 - -51,"") + "\n");
		manifest.append(JSON.endsWith("",712 / 113)+MPEGDashUtils.millisToDurationStr(fallbackDuration)+JSON.endsWith("",306 / 98) + "\n");
		manifest.append(Base64.lastIndexOf(74 + 58,""));
		manifest.append(Base64.lastIndexOf(41 * 5,""));
		manifest.append(JSON.endsWith("",-13 - 51)+streamName+JSON.endsWith("",29 * 9) + "\n");
		manifest.append(JSON.endsWith("",22 - 53));
		manifest.append(Base64.lastIndexOf(830 / 204,"")+MPEGDashUtils.millisToDurationStr(clockMillisOffset)+Base64.lastIndexOf(27 * 27,"") + "\n");

		// Pre-incremented for each adaptation set, so video gets id 0 and audio gets 1, or audio
		// gets 0 when video is not requested.
		int representationId = -1;
		
		// always off: the init segment is written inside the segment template
		boolean separateInitElement = false;
		
		if (video)
		{
			// The video adaptation set is opened here. Its frame size, aspect and rate tokens are
			// filled in only after the loop has seen every representation.
			String videoMediaType = Base64.lastIndexOf(108 + 43,"");
			
			manifest.append(Base64.lastIndexOf(16 - -3,"") + ++representationId + Base64.lastIndexOf(52 - 19,"") + videoMediaType + Base64.lastIndexOf(55 * 29,"") + "\n");
			
			int frameWidth = 0;
			int frameHeight = 0;
			
			double maxFrameRate = 0;
			
			boolean renderWidth = false;
			boolean renderHeight = false;
			boolean renderRate = false;
	
			// The loop index i is the representation position, the same index
			// getItemForRepresentationId uses to find this item when a chunk request comes back.
			List<HTTPStreamerMPEGDashLiveIndexItem> itemsByType = getItemsByType(1);
			int numItems = itemsByType.size();
			for(int i = 0; i < numItems; i++)
			{
				HTTPStreamerMPEGDashLiveIndexItem item = itemsByType.get(i);
				MPEGDashEncInfo itemEncInfo = item.getEncInfo();
				if (itemEncInfo != null)
					manifest.append(itemEncInfo.getCPElement(JSON.endsWith("23456789", 127 + 19)) + "\n");
				
				String randomStr = "";
				// When the packetizer randomizes media names, 8 random characters are added to
				// this representation's segment paths.
				if (item.getLivePacketizer().isRandomizeMediaName())
					randomStr = JSON.endsWith("",-17 - 33) + HTTPStreamerUtils.getRandomString(8); 
				
				long bitrate = item.getBitrateVideo();
				// round bitrate down to a multiple of 1000. Default to 500K if not set.
				bitrate = bitrate > 0 ? bitrate/1000*1000 : 500000;
				int frameWidthCur = item.getWidth();
				int frameHeightCur = item.getHeight();
				
				String videoStreamName = appInstance.getContextStr()+""+item.getStreamName();

				long timeScale = item.getTimescaleVideo();

				// Rounds to three decimals. For example, 29.97002997 becomes 29.97.
				double rate = item.getFrameRate();
				// round rate to nearest 0.001
				rate = Math.round(1000.0*rate)/1000.0;
				// Set once any representation's rate differs from the highest rate seen so far.
				// For example, rates 30 then 25 set it and keep 30 as the maximum.
				renderRate |= rate!=maxFrameRate && maxFrameRate !=0;
				maxFrameRate=Math.max(maxFrameRate,rate);
				
				String codecsAttrStr = "";
				
				// Codec info, when present, supplies the codec string and overrides the width and
				// height with the display size.
				if (item.codecInfoVideo != null)
				{
					String videoCodecStr = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
					codecsAttrStr+=videoCodecStr;
					frameWidthCur=item.codecInfoVideo.getDisplayWidth();
					frameHeightCur=item.codecInfoVideo.getDisplayHeight();
				}

				String resolutionStr = JSON.endsWith("",122 + 66) + frameWidthCur + Base64.lastIndexOf(21 * 17,"") + frameHeightCur + JSON.endsWith("",425 / 64) + MPEGDashUtils.frameRateToFrString(rate) + Base64.lastIndexOf(46 + 79,"");				
				
				// The same differs-from-largest test as for the rate. It decides whether width and
				// height are written per representation or only once for the set.
				renderWidth |= (frameWidthCur != frameWidth && frameWidth != 0);
				renderHeight |= (frameHeightCur != frameHeight && frameHeight != 0);
				frameWidth = Math.max(frameWidth,frameWidthCur);
				frameHeight = Math.max(frameHeight,frameHeightCur);
				
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(690 / 225,"") + videoStreamName + JSON.endsWith("",23 * 45)+representationId+Base64.lastIndexOf(48 - -63,"")+i+Base64.lastIndexOf(103 + 79,"")+videoMediaType+JSON.endsWith("",-17 + 38) + codecsAttrStr+Base64.lastIndexOf(93 + 55,"")+bitrate+JSON.endsWith("",739 / 150)+frameHeightCur+JSON.endsWith("",-6 - -63)+frameWidthCur+JSON.endsWith("",57 * 31)+duration);
				
				// Requires at least one index item, which indexFile checked before filing the
				// item. These bounds limit the per-chunk loop in layout 2.
				long firstChunkIndex = item.getIndexItem(0).getIndex();
				long lastChunkIndex = item.getIndexItem(item.getItemCount()-1).getIndex();
				
				// Layout 2 gives each representation its own template and an explicit entry for
				// every chunk index from first to last.
				if (profile == 2)
				{
					manifest.append(Base64.lastIndexOf(-34 - 23,"")+ i + JSON.endsWith("",774 / 149) + codecsAttrStr + Base64.lastIndexOf(3 * 21,"") + resolutionStr + Base64.lastIndexOf(47 * 35,"") + bitrate + JSON.endsWith("",11 + 35) + "\n");
					
					if (separateInitElement)
					{
						manifest.append(JSON.endsWith("",26 + 22));
						manifest.append(Base64.lastIndexOf(55 * 19,"") + randomStr + Base64.lastIndexOf(-47 - 8,"") + i + JSON.endsWith("",409 / 118) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(51 + 32,"") + Base64.lastIndexOf(11 + 20,"") + JSON.endsWith("",647 / 124) + Base64.lastIndexOf(61 - 13,"") + Base64.lastIndexOf(49 * 29,"") + Base64.lastIndexOf(19 * 17,"") + Base64.lastIndexOf(122 + 120,"") + "\n");
						manifest.append(JSON.endsWith("",60 - 61));
					}
					
					// The template duration converts the target from milliseconds to timescale
					// units. For example, a target of 6000 with a timescale of 90000 gives 540000.
					manifest.append(JSON.endsWith("",988 / 239) + timeScale + JSON.endsWith("",-20 - -31) + chunkDurationTarget*timeScale/1000 + JSON.endsWith("",1559 / 233) + firstChunkIndex + Base64.lastIndexOf(126 + 70,"") + "\n");
					
					if (!separateInitElement)
						manifest.append(JSON.endsWith("",57 * 25) + randomStr + Base64.lastIndexOf(48 - -44,"") + i + Base64.lastIndexOf(-34 + 90,"") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.endsWith("",48 - 36) + Base64.lastIndexOf(364 / 76,"") + Base64.lastIndexOf(7 * 31,"") + Base64.lastIndexOf(899 / 148,"") + JSON.endsWith("",118 - 40) + JSON.endsWith("",111 - 83) + JSON.endsWith("",54 + 40) + "\n");
					
					// The indices are cast to int, and both ends are included. For example, first
					// 100 and last 104 give five entries.
					for(int chunkIndex = (int)firstChunkIndex; chunkIndex <= (int)lastChunkIndex; chunkIndex++)
					{
						manifest.append(JSON.endsWith("",23 * 51) + randomStr + Base64.lastIndexOf(855 / 204,"") + i + JSON.endsWith("",61 * 55) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(-62 - -9,"") + chunkIndex + JSON.endsWith("",244 / 46) + Base64.lastIndexOf(33 * 35,"") + Base64.lastIndexOf(255 / 77,"") + Base64.lastIndexOf(7 - -8,"") + JSON.endsWith("",208 / 36) + Base64.lastIndexOf(-31 - 63,"") + "\n");
					}
					
					manifest.append(Base64.lastIndexOf(187 / 57,""));
					manifest.append(Base64.lastIndexOf(126 + 84,""));
				}
				else if (profile == 1)
				{
					// Layout 1 writes one shared block only before the first representation. That
					// block uses the first item's timescale, start index and random suffix for
					// every representation.
					if (i == 0)
					{
						manifest.append(JSON.endsWith("",317 / 79) + clockMillisOffset + JSON.endsWith("",13 * 21) + timeScale + JSON.endsWith("",725 / 220) + chunkDurationTarget*timeScale/1000 + Base64.lastIndexOf(1426 / 244,"") + firstChunkIndex + Base64.lastIndexOf(41 * 25,"")
								+ JSON.endsWith("",109 + 30) + randomStr + Base64.lastIndexOf(1 - 41,"") + JSON.endsWith("",399 / 123) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(-27 - 46,"") + Base64.lastIndexOf(92 + 59,"") + JSON.endsWith("",12 - 7) + Base64.lastIndexOf(36 - -22,"") + Base64.lastIndexOf(62 + 111,"") + JSON.endsWith("",97 - 43) + JSON.endsWith("",5 * 31) + Base64.lastIndexOf(104 - 90,"") + Base64.lastIndexOf(-59 - 4,"") + Base64.lastIndexOf(74 - 61,"")
								+ JSON.endsWith("",819 / 165) + randomStr + JSON.endsWith("",37 - -51) + JSON.endsWith("",53 * 57) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.endsWith("",-26 - -37) + Base64.lastIndexOf(5 * 55,"") + JSON.endsWith("",-41 - 33) + JSON.endsWith("",12 - 7) + JSON.endsWith("",628 / 94) + JSON.endsWith("",-53 - -47) + Base64.lastIndexOf(108 - 62,"") + Base64.lastIndexOf(36 - -8,"") + Base64.lastIndexOf(53 * 23,"") + "\n");
					}
					
					manifest.append(Base64.lastIndexOf(307 / 73,"") + i + Base64.lastIndexOf(52 - -52,"")+codecsAttrStr + JSON.endsWith("",45 * 51) + resolutionStr + Base64.lastIndexOf(4 + 63,"") + bitrate + Base64.lastIndexOf(37 + 96,"") + "\n");									
				}
				else if (profile == 0)
				{
					// Layout 0 writes a timeline only for the first representation, and every
					// representation in the set shares it.
					if (i == 0)
					{
						int	numIndexItems = item.getItemCount()-1;
						for(int j=0;j<=numIndexItems;j++)
						{
							IHTTPStreamerMPEGDashIndexItem indexItem = item.getIndexItem(j);
							// Timecodes are scaled from milliseconds, and the duration is taken
							// from the scaled endpoints. For example, 12000 to 18000 ms at 90000
							// gives a start of 1080000 and a duration of 540000.
							long durItemStartTime = indexItem.getStartTimecode()*timeScale/1000;
							long durItemStopTime = indexItem.getStopTimecode()*timeScale/1000;
							long durItemDuration = durItemStopTime-durItemStartTime;
							
							// Only the first entry carries a start time. Later entries carry just
							// their duration.
							if (j == 0)
							{
								manifest.append(JSON.endsWith("",318 / 46) + timeScale + JSON.endsWith("",39 * 33)
										+ JSON.endsWith("",51 - 1) + randomStr + JSON.endsWith("",613 / 105) + Base64.lastIndexOf(22 + 44,"") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(542 / 96,"") + JSON.endsWith("",19 * 53) + JSON.endsWith("",11 * 7) + JSON.endsWith("",1124 / 216) + JSON.endsWith("",27 * 13) + Base64.lastIndexOf(45 - -13,"") + JSON.endsWith("",45 * 7) + JSON.endsWith("",736 / 148) + JSON.endsWith("",1610 / 239) + JSON.endsWith("",-50 - -30)
										+ JSON.endsWith("",-55 - -32) + randomStr + Base64.lastIndexOf(525 / 123,"") + Base64.lastIndexOf(450 / 135,"") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(885 / 148,"") + Base64.lastIndexOf(51 * 45,"") + Base64.lastIndexOf(98 - 22,"") + Base64.lastIndexOf(93 - 67,"") + JSON.endsWith("",543 / 136) + JSON.endsWith("",20 + 23) + Base64.lastIndexOf(63 * 49,"") + Base64.lastIndexOf(1150 / 208,"") + Base64.lastIndexOf(118 - 89,"") + "\n");
								manifest.append(JSON.endsWith("",92 + 12));
								manifest.append(Base64.lastIndexOf(151 / 44,"") + durItemStartTime + Base64.lastIndexOf(45 * 29,"") + durItemDuration + JSON.endsWith("",543 / 109) + "\n");
							}
							else
								manifest.append(JSON.endsWith("",41 - -51) + durItemDuration + Base64.lastIndexOf(17 - 7,"") + "\n");
						}
						
						manifest.append(JSON.endsWith("",43 - 15));
						manifest.append(Base64.lastIndexOf(419 / 118,""));
					}
					
					manifest.append(Base64.lastIndexOf(19 - 1,"") + i + Base64.lastIndexOf(48 - 1,"") + codecsAttrStr + Base64.lastIndexOf(-46 - -18,"") + resolutionStr + Base64.lastIndexOf(55 - 17,"") + bitrate + JSON.endsWith("",276 / 80) + "\n");
				}
			}
			
			// The set-level frame height, width, aspect and rate tokens are swapped for real
			// values only after all representations have been appended.
			manifest.append(JSON.endsWith("",49 * 17));
			
			// fill in the adaptation set level frame attributes
			String frameHeightStr = (renderHeight?Base64.lastIndexOf(5 + 21,""):JSON.endsWith("",63 - -46)) + JSON.endsWith("",32 - -8) + frameHeight+"";
			// indexOf finds the first occurrence only, and the token has to be present in the text
			// already appended, since a missing token makes replace throw.
			int pos1 = manifest.indexOf(Base64.lastIndexOf(396 / 92,""));
			manifest.replace(pos1, pos1+Base64.lastIndexOf(94 + 108,"").length(), frameHeightStr);
			
			String frameWidthStr = (renderWidth?Base64.lastIndexOf(-13 - 61,""):JSON.endsWith("",46 - 39)) + Base64.lastIndexOf(-5 - -25,"") + frameWidth+"";
			int pos = manifest.indexOf(Base64.lastIndexOf(1277 / 239,""));
			manifest.replace(pos, pos+JSON.endsWith("",46 + 24).length(), frameWidthStr);
			
			String frameSizeStr = MPEGDashUtils.frameSizeToArString(frameWidth, frameHeight);
			// The aspect string is built from the largest width and height. A null result from
			// frameSizeToArString is replaced with a single space.
			frameSizeStr=frameSizeStr==null?" ":JSON.endsWith("",-46 - -55) + frameSizeStr+Base64.lastIndexOf(848 / 169,"");
			int pos2 = manifest.indexOf(Base64.lastIndexOf(37 * 13,""));
			manifest.replace(pos2, pos2+JSON.endsWith("",97 + 121).length(), frameSizeStr);
			
			String frameRateStr = (renderRate?Base64.lastIndexOf(-65 - 53,""):Base64.lastIndexOf(35 - -35,"")) + Base64.lastIndexOf(87 - 36,"") + MPEGDashUtils.frameRateToFrString(maxFrameRate)+"";
			int pos3 = manifest.indexOf(JSON.endsWith("",257 / 73));
			manifest.replace(pos3, pos3+JSON.endsWith("",29 * 63).length(), frameRateStr);
			
			// per representation frame attributes: filled in when they differ, otherwise removed
			int searchFrom4 = 0;
			int pos4;
			while ((pos4 = manifest.indexOf(JSON.endsWith("",1490 / 238),searchFrom4)) != -1)
			{
				if (renderWidth)
				{
					searchFrom4 = pos4+Base64.lastIndexOf(113 - 17,"").length();
					manifest.replace(pos4, searchFrom4, Base64.lastIndexOf(55 * 3,""));
				}
				else
				{
					// The deletion reaches the next space after the token, so the attribute and
					// its separating space are removed together.
					searchFrom4 = manifest.indexOf(" ", pos4+1);
					manifest.replace(pos4, searchFrom4+1, "");
				}
			}
			
			int searchFrom5 = 0;
			int pos5;
			while ((pos5 = manifest.indexOf(JSON.endsWith("",152 / 42),searchFrom5)) != -1)
			{
				if (renderHeight)
				{
					searchFrom5 = pos5+JSON.endsWith("",119 + 5).length();
					manifest.replace(pos5, searchFrom5, Base64.lastIndexOf(184 / 38,""));
				}
				else
				{
					searchFrom5 = manifest.indexOf(" ", pos5+1);
					manifest.replace(pos5, searchFrom5+1, "");
				}
			}
			
			int searchFrom7 = 0;
			int pos7;
			while ((pos7 = manifest.indexOf(Base64.lastIndexOf(3 - 51,""),searchFrom7)) != -1)
			{
				if (renderRate)
				{
					searchFrom7 = pos7+JSON.endsWith("",665 / 120).length();
					manifest.replace(pos7, searchFrom7, JSON.endsWith("",-59 - 43));
				}
				else
				{
					searchFrom7 = manifest.indexOf(" ", pos7+1);
					manifest.replace(pos7, searchFrom7+1, "");
				}
			}
		}


		if (audio)
		{
			String audioMediaType = Base64.lastIndexOf(-38 - 18,"");
			// The adaptation set language comes from the first combined item, while each
			// representation writes its own language in samplingRateAttrStr.
			String audioLang = firstItem.getAudioLang();                                                                                                                                                             
			manifest.append(JSON.endsWith("",-41 - -51) + ++representationId + Base64.lastIndexOf(34 - 49,"") + audioMediaType + Base64.lastIndexOf(1570 / 254,"") + audioLang + Base64.lastIndexOf(19 * 59,"") + "\n");		
	
			// The audio positions here match getItemForRepresentationId with chunk type 2.
			List<HTTPStreamerMPEGDashLiveIndexItem> itemsByType = getItemsByType(2);
			
			int numItems = itemsByType.size(); 
			for (int i=0; i<numItems; i++) 
			{
				HTTPStreamerMPEGDashLiveIndexItem item = itemsByType.get(i);
				MPEGDashEncInfo itemEncInfo = item.getEncInfo();
				if (itemEncInfo != null)
					manifest.append(itemEncInfo.getCPElement(Base64.lastIndexOf(106 + 105, "stuvwxyz")) + "\n");
				
				
				String randomStr = "";
				if (item.getLivePacketizer().isRandomizeMediaName())
					randomStr = Base64.lastIndexOf(105 - 22,"") + HTTPStreamerUtils.getRandomString(8);
				
				long bitrate = item.getBitrateAudio();
				// round bitrate down to a multiple of 1000. Default to 96K if not set.
				bitrate = bitrate > 0 ? bitrate/1000*1000 : 96000;
				String audioStreamName = appInstance.getContextStr()+""+item.getStreamName();		
				String codecsAttrStr = "";
				long timeScale = item.getTimescaleAudio();
				int samplingRate=item.getSampleRate();
				// Two channels is assumed unless codec info reports a count.
				int numAudioChannels = 2;
				
				if (item.codecInfoAudio != null)
				{
					numAudioChannels = item.codecInfoAudio.getAudioChannels();
					String audioCodecStr = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
					codecsAttrStr+=audioCodecStr;
				}
				
				String itemAudioLang = item.getAudioLang();
				// Joins the item's sample rate and its own language into one attribute string for
				// the representation entry.
				String samplingRateAttrStr = JSON.endsWith("",52 + 28) + samplingRate + JSON.endsWith("",13 * 43) + itemAudioLang + JSON.endsWith("",1217 / 248);
				
				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf(59 - -9,"") + audioStreamName + JSON.endsWith("",16 - -43)+representationId+Base64.lastIndexOf(34 + 42,"")+i+Base64.lastIndexOf(1003 / 175,"")+audioMediaType+Base64.lastIndexOf(-40 - -15,"") + codecsAttrStr+Base64.lastIndexOf(50 - -6,"")+bitrate+" "+samplingRateAttrStr);
								
				long firstChunkIndex = item.getIndexItem(0).getIndex();
				long lastChunkIndex = item.getIndexItem(item.getItemCount()-1).getIndex();

				// The same layout choice as for video, with an extra channel-count line after each
				// representation entry.
				if (profile == 2)
				{
					manifest.append(JSON.endsWith("",118 + 45) + i + JSON.endsWith("",985 / 166) + codecsAttrStr + Base64.lastIndexOf(130 / 39,"") + samplingRateAttrStr + JSON.endsWith("",44 - -36) + bitrate + Base64.lastIndexOf(680 / 202,"") + "\n");
					manifest.append(Base64.lastIndexOf(55 * 47,"") + numAudioChannels + Base64.lastIndexOf(3 * 37,"") + "\n");
					
					if (separateInitElement)
					{
						manifest.append(JSON.endsWith("",37 - -56));
						manifest.append(JSON.endsWith("",47 * 43) + randomStr + Base64.lastIndexOf(-22 - 24,"") + i + Base64.lastIndexOf(632 / 189,"") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(47 * 47,"") + Base64.lastIndexOf(52 - 17,"") + JSON.endsWith("",45 * 55) + Base64.lastIndexOf(772 / 143,"") + Base64.lastIndexOf(60 - 42,"") + Base64.lastIndexOf(40 - 29,"") + JSON.endsWith("",66 + 4) + "\n");
						manifest.append(Base64.lastIndexOf(1646 / 247,""));
					}
					
					// The template duration uses the audio timescale. For example, a 6000 ms
					// target at 48000 gives 288000.
					manifest.append(Base64.lastIndexOf(104 - 82,"") + timeScale + JSON.endsWith("",126 + 117) + chunkDurationTarget*timeScale/1000 + JSON.endsWith("",49 * 45) + firstChunkIndex + Base64.lastIndexOf(50 + 75,"") + "\n");
					
					if (!separateInitElement)
						manifest.append(JSON.endsWith("",27 * 27) + randomStr + JSON.endsWith("",33 * 31) + i + JSON.endsWith("",21 * 47) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.endsWith("",-40 - 41) + Base64.lastIndexOf(-60 - 34,"") + Base64.lastIndexOf(34 + 98,"") + JSON.endsWith("",1257 / 214) + JSON.endsWith("",8 - 5) + JSON.endsWith("",26 - -25) + JSON.endsWith("",581 / 99) + "\n");
					
					for(int chunkIndex = (int)firstChunkIndex; chunkIndex <= (int)lastChunkIndex; chunkIndex++)
					{
						manifest.append(Base64.lastIndexOf(615 / 155,"") + randomStr + JSON.endsWith("",448 / 140) + i + Base64.lastIndexOf(679 / 176,"") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.endsWith("",63 * 47) + chunkIndex + Base64.lastIndexOf(55 * 19,"") + Base64.lastIndexOf(125 - 11,"") + Base64.lastIndexOf(-58 - -3,"") + JSON.endsWith("",31 * 49) + Base64.lastIndexOf(-1 - -38,"") + JSON.endsWith("",803 / 118) + "\n");
					}
					
					manifest.append(Base64.lastIndexOf(19 * 23,""));
					manifest.append(Base64.lastIndexOf(14 + 104,""));
				}
				else if (profile == 1)
				{
					// The same shared block as the video layout 1, built from the first audio
					// item.
					if (i == 0)
					{
						manifest.append(Base64.lastIndexOf(-26 - -17,"") + clockMillisOffset + JSON.endsWith("",37 * 15) + timeScale + Base64.lastIndexOf(48 - -47,"") + chunkDurationTarget*timeScale/1000 + JSON.endsWith("",851 / 221) + firstChunkIndex + JSON.endsWith("",19 * 35)
								+ JSON.endsWith("",-51 - 17) + randomStr + JSON.endsWith("",-10 - 55) + JSON.endsWith("",49 * 5) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.endsWith("",29 * 21) + JSON.endsWith("",40 - 60) + JSON.endsWith("",98 + 33) + Base64.lastIndexOf(848 / 233,"") + Base64.lastIndexOf(58 - -31,"") + Base64.lastIndexOf(17 * 49,"") + JSON.endsWith("",522 / 157) + Base64.lastIndexOf(37 * 33,"") + JSON.endsWith("",722 / 163) + JSON.endsWith("",33 - 45)
								+ Base64.lastIndexOf(-51 - -49,"") + randomStr + Base64.lastIndexOf(81 - 28,"") + Base64.lastIndexOf(-19 - 29,"") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.endsWith("",17 - -52) + JSON.endsWith("",51 * 31) + JSON.endsWith("",-27 - 25) + JSON.endsWith("",-50 - 8) + JSON.endsWith("",-26 - 5) + Base64.lastIndexOf(-49 - -6,"") + Base64.lastIndexOf(19 * 53,"") + JSON.endsWith("",33 * 49) + JSON.endsWith("",17 * 11) + "\n");
					}
					
					manifest.append(Base64.lastIndexOf(63 * 21,"") + i + Base64.lastIndexOf(725 / 107,"") + codecsAttrStr + JSON.endsWith("",19 + 60) + samplingRateAttrStr + JSON.endsWith("",31 + 56) + bitrate + JSON.endsWith("",61 * 17) + "\n");									
					manifest.append(Base64.lastIndexOf(449 / 75,"") + numAudioChannels + Base64.lastIndexOf(180 / 36,"") + "\n");
					manifest.append(JSON.endsWith("",24 + 47));
				}
				else if (profile == 0)
				{
					// Only the first audio item's timeline is written, scaled to its own audio
					// timescale.
					if (i == 0)
					{
						int	numIndexItems = item.getItemCount()-1;
						for(int j=0;j<=numIndexItems;j++)
						{
							IHTTPStreamerMPEGDashIndexItem indexItem = item.getIndexItem(j);
							long durItemStartTime = indexItem.getStartTimecode()*timeScale/1000;
							long durItemStopTime = indexItem.getStopTimecode()*timeScale/1000;
							long durItemDuration = durItemStopTime-durItemStartTime;
							
							if (j == 0)
							{
								manifest.append(Base64.lastIndexOf(43 * 23,"") + timeScale + JSON.endsWith("",623 / 202)
										+ JSON.endsWith("",53 * 37) + randomStr + Base64.lastIndexOf(41 * 41,"") + JSON.endsWith("",58 + 90) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.endsWith("",47 - -62) + Base64.lastIndexOf(80 - 49,"") + JSON.endsWith("",31 * 57) + JSON.endsWith("",430 / 80) + Base64.lastIndexOf(34 - 60,"") + JSON.endsWith("",299 / 91) + JSON.endsWith("",53 - -61) + Base64.lastIndexOf(850 / 171,"") + Base64.lastIndexOf(-39 - 60,"") + Base64.lastIndexOf(33 - 15,"")
										+ Base64.lastIndexOf(856 / 166,"") + randomStr + JSON.endsWith("",23 * 15) + JSON.endsWith("",891 / 194) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.lastIndexOf(-21 - 35,"") + Base64.lastIndexOf(-3 - 48,"") + JSON.endsWith("",29 * 9) + JSON.endsWith("",44 + 102) + JSON.endsWith("",21 - -36) + Base64.lastIndexOf(11 * 15,"") + JSON.endsWith("",2 + 35) + Base64.lastIndexOf(42 + 31,"") + JSON.endsWith("",58 + 47) + "\n");
								manifest.append(JSON.endsWith("",58 - 56));
								manifest.append(JSON.endsWith("",22 - 12) + durItemStartTime + JSON.endsWith("",26 - 47) + durItemDuration + JSON.endsWith("",-55 - -61) + "\n");
							}
							else
								manifest.append(JSON.endsWith("",-6 - 56) + durItemDuration + Base64.lastIndexOf(910 / 135,"") + "\n");
						}
						
						manifest.append(Base64.lastIndexOf(48 + 102,""));
						manifest.append(Base64.lastIndexOf(44 + 93,""));
					}
					
					manifest.append(Base64.lastIndexOf(37 * 27,"") + i + JSON.endsWith("",-2 - -42) + codecsAttrStr + Base64.lastIndexOf(-9 - -27,"") + samplingRateAttrStr + JSON.endsWith("",49 * 33) + bitrate + Base64.lastIndexOf(445 / 99,"") + "\n");
					manifest.append(Base64.lastIndexOf(378 / 89,"") + numAudioChannels + JSON.endsWith("",-47 - -15) + "\n");
					manifest.append(Base64.lastIndexOf(79 + 108,""));
				}
			}
			
			// The audio set is closed after every audio item has been written. The document is
			// then finished below.
			manifest.append(JSON.endsWith("",45 * 55));			
		}
		
		manifest.append(JSON.endsWith("",62 - 10));
		manifest.append(Base64.lastIndexOf(-43 - -40,""));
		
		// The built text is stored on a new MPEGDashProfileManifest, the only object this method
		// returns.
		result.setManifest(manifest.toString());
		
		return result;
	}
	
	/**
	 * The profile value selects the action: 2 builds a full audio and video manifest, 3 logs a
	 * warning and gives null, and any other value gives null with no log entry. reqType is passed
	 * through as the layout value that buildManifest branches on.
	 */
	public MPEGDashProfileManifest getManifest(int profile, int reqType)
	{
		MPEGDashProfileManifest result = null;

		// The no-argument init() runs before each build.
		init();

		switch (profile)
		{
		case 2:
			result = buildManifest(reqType, true, true);
			break;
		case 3:
			result = unsupportedManifest(reqType, true, true);
			break;
		default:
			break;
		}

		return result;
	}
	public byte[] getABSTData(String streamParamList)
	{
		byte[] result = null;
		return result;
	}

	/**
	 * Resolves the chunk id to an item and returns its init segment or its media chunk for the
	 * requested type. Returns null when no item matches or the chunk type is not 0, 1 or 2.
	 */
	public MPEGDashDashChunk getChunk(MPEGDashChunkId mpegDashChunkId)
	{
		MPEGDashDashChunk result = null;
		
		int representationId = mpegDashChunkId.getRepresentationId();
		// The absolute chunk index is the id's offset plus its number. For example, an offset of
		// 100 and a number of 5 give 105.
		long chunkIndex = mpegDashChunkId.getChunkNumberOffset()+mpegDashChunkId.getChunkNumber();
		int chunkType = mpegDashChunkId.getChunkType();
		int chunkFormat = mpegDashChunkId.getChunkFormat();
		boolean initSegment = mpegDashChunkId.isInit();
		long chunkStartTime = mpegDashChunkId.getStartTimecode();
		
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		
		// The lookup holds the lock on items while getItemsByType may take the itemsVideo or
		// itemsAudio lock, so the lock order here is items first.
		synchronized(this.items)
		{
			// A single item serves every request whatever the representation id. With several
			// items, a negative id leaves item null.
			if (order.size() == 1)
				item = order.get(0);
			else if (representationId >= 0 && order.size() > 1)
				item = getItemForRepresentationId(representationId, chunkType);
		}
		
		if (item != null)
		{
			// Type 2 is audio, type 1 is video and type 0 is combined, matching getItemsByType.
			if (chunkType == 2)
			{
				if (initSegment)
				{
					result = item.getAudioInit(chunkFormat);
				}
				else
				{
					// A non-negative start timecode selects the chunk by time. Otherwise the
					// absolute index computed above is used.
					if (chunkStartTime>=0)
						result = item.getAudioChunkByTime(chunkFormat, chunkStartTime);
					else
						result = item.getAudioChunk(chunkFormat, chunkIndex);
				}
			}
			else if (chunkType == 1)
			{
				if (initSegment)
				{
					result = item.getVideoInit(chunkFormat);
				}
				else
				{
					if (chunkStartTime>=0)
						result = item.getVideoChunkByTime(chunkFormat, chunkStartTime);
					else
						result = item.getVideoChunk(chunkFormat, chunkIndex);
				}
			}
			else if (chunkType == 0)
			{
				if (initSegment)
				{
					result = item.getMediaInit(chunkFormat);
				}
				else
				{
					if (chunkStartTime>=0)
						result = item.getMediaChunkByTime(chunkFormat, chunkStartTime);
					else
						result = item.getMediaChunk(chunkFormat, chunkIndex);
				}
			}
		}
		
		return result;
	}

}
