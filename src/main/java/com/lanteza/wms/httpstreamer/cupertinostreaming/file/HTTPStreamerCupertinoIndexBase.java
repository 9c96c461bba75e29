/*
 * Builds playlist text for an on-demand stream from an ordered list of index items, each carrying
 * start and stop timecodes and optional encryption info, and hands out chunks by item position
 * through the abstract fillChunk that subclasses supply. Callers first run the parameterized init
 * to store the context, session, stream name and play range, then append items with addIndexItem.
 * getPlaylistStr and getSubtitlelistStr each call the no-argument init, which reads chunk-duration
 * and caption-grouping properties once. getChunk and getSubtitleChunk turn a chunk URL back into
 * an item position. The remaining accessors share bitrate, codec, encryption and play-range state
 * with the packetizer.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract base for index implementations; subclasses populate items and implement fillChunk to
 * produce chunk data for one item.
 */
@SuppressWarnings("deprecation")
abstract public class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Ordered segment items; a list position is the chunk index used by getChunk, getIndexItem,
	 * getSubtitleChunk and the playlist writers, and addIndexItem returns that position.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	
	/**
	 * Appended after the duration on every segment line of both playlists.
	 */
	protected String titleStr = "";
	
	/**
	 * Class-wide encryption setting; isDoEncryption and getEncURL read only this field, while the
	 * playlist uses each item's own encryption info.
	 */
	protected CupertinoEncInfo encInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target chunk length in milliseconds; the default of 10000 becomes a 10-second target, and
	 * the no-argument init may override it.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * True until the no-argument init has loaded its properties, so that load happens once per
	 * instance.
	 */
	protected boolean init = true;

	/**
	 * Chooses which of two URL templates each segment line uses, in both the media and the
	 * subtitle playlist.
	 */
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	
	/**
	 * Default packetizing mode; getPlaylistStr overrides it per call in single-file mode and turns
	 * it into a chunk file extension.
	 */
	protected int streamMode = 1;
	
	/**
	 * A value of -1 means the bitrate is unset; getStreamBitrates adds both values, so two unset
	 * values report -2.
	 */
	protected int audioBitrate = -1;
	/**
	 * Matches the audio codec id that init sets on codecInfoAudio; in single-file mode
	 * getPlaylistStr maps the values 1, 2 and 10 to stream modes.
	 */
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	
	protected double duration = 0;

	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected String vodTranscodeNGRP = null;

	/**
	 * Never assigned in this class, so isReloadMediaList returns false unless a subclass sets it.
	 */
	protected boolean reloadMediaList = false;
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	protected ITimedTextProviderWebVTT captionProviderWebVTT = null;
	/**
	 * Number of consecutive items merged into one subtitle segment; it is a divisor in
	 * getSubtitlelistStr, so it must be positive.
	 */
	protected int numberGroupedCaptionChunks = 25;

	public HTTPStreamerCupertinoIndexBase() 
	{
	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext appContextParam, IHTTPStreamerSession httpStreamerSessionParam, String clientId, String streamExtParam, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		appContext = appContextParam;
		appInstance = appContext.getAppInstance();

		this.streamExt = streamExtParam;
		this.streamName = streamName;
		httpStreamerSession = httpStreamerSessionParam;
		
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		this.timedTextRequest = timedTextRequest;
		
		this.vodTranscodeNGRP = vodTranscodeNGRP;
		
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);
		
		WMSProperties httpStreamerProperties = appContextParam .getProperties();
		WMSProperties appInstanceProperties = appInstance.getProperties();

		relativePlaylistItems = httpStreamerProperties.getPropertyBoolean(JSON.endsWith("", 117 + 107), relativePlaylistItems);
		relativePlaylistItems = appInstanceProperties.getPropertyBoolean(Base64.lastIndexOf(117 - 113, ""), relativePlaylistItems);
		relativePlaylistItems = httpStreamerProperties.getPropertyBoolean(JSON.endsWith("", 351 / 91), relativePlaylistItems);
		relativePlaylistItems = appInstanceProperties.getPropertyBoolean(Base64.lastIndexOf(1368 / 196, ""), relativePlaylistItems);
		
		relativePlaylistPlaylists = httpStreamerProperties.getPropertyBoolean(JSON.endsWith("", -20 - -7), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProperties.getPropertyBoolean(JSON.endsWith("", 4 - -60), relativePlaylistPlaylists);
		relativePlaylistPlaylists = httpStreamerProperties.getPropertyBoolean(Base64.lastIndexOf(73 - 44, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProperties.getPropertyBoolean(JSON.endsWith("", 5 * 43), relativePlaylistPlaylists);
	}
	
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		// Only one rendition exists, so the bitrate is ignored and the single stream name is
		// always returned.
		return streamName;
	}
	
	/**
	 * Resolves a play alias for the current session and then strips any encoded extension or query
	 * part from the result. Returns null when alias resolution returns null, and getStreamNames
	 * then leaves the name out.
	 */
	protected String adjustStreamName(String streamName)
	{
		String playStreamName = streamName;
		String queryStr = "";
		
		final String separator = Base64.lastIndexOf(-37 - -44, "");
		
		// The cast requires appInstance to be an ApplicationInstance; any other implementation
		// throws ClassCastException here.
		String realStreamName =	((ApplicationInstance) appInstance).internalResolvePlayAlias(playStreamName, httpStreamerSession);

		if (realStreamName != null)
		{
            String tmp[] = null;
            // Element 0 of the decoded array is the bare name and element 1 is the query part.
            tmp = ModuleUtils.decodeStreamExtension(realStreamName, separator);
            realStreamName = tmp[0];
            queryStr = tmp[1];

            // When the name contains this marker, the remainder of the name is kept intact and no
            // query is split off.
            boolean isNoTranscoder = realStreamName.indexOf(JSON.endsWith("", 72 + 44)) >= 0 ? true : false;

            int queryStrPos = realStreamName.indexOf("");
			if (!isNoTranscoder && queryStrPos >= 0)
			{
				queryStr = realStreamName.substring(queryStrPos + 1);
				realStreamName = realStreamName.substring(0, queryStrPos);
			}
		}
		
		return realStreamName;
	}

	@Override
	public void close()
	{
	}

	@Override
	public void open()
	{
	}

	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		// Returns the name as given, without alias resolution, so the list can hold a single null.
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		
		return streamNames;
	}

	@Override
	public List<String> getStreamNames()
	{
		// Empty when alias resolution fails, otherwise one resolved name.
		List<String> streamNames = new ArrayList<String>();
		String adaptedStreamName = adjustStreamName(streamName);
		if (adaptedStreamName != null)
			streamNames.add(adaptedStreamName);
		
		return streamNames;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> streamBitrates = new ArrayList<Long>();
		// The sum is computed in int before widening to long; for example, 800000 video plus
		// 128000 audio gives 928000.
		streamBitrates.add((long)(videoBitrate+audioBitrate));
		
		return streamBitrates;
	}

	@Override
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkURL, boolean singleFile, long bitrate, boolean doReleaseChunksImmediately)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
  		// A negative index means the URL could not be mapped to a chunk; an index past the last
  		// item also yields null.
  		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkURL);		
  		if (chunkIndex >= 0)
  		{
  			IHTTPStreamerCupertinoIndexItem chunkIndexItem = chunkIndex < items.size() ? items.get(chunkIndex) : null;
  			
  			if (chunkIndexItem != null)
  			{
	  			// The new chunk is numbered with the item position, and the subclass fills in its
	  			// content.
	  			chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		
	  			fillChunk(chunkIndexItem, chunk, singleFile, bitrate, doReleaseChunksImmediately);
  			}
  		}
		
		return chunk;
	}
	
	/**
	 * Lazy property load. Chunk duration is read from the context, then the app's HTTP streamer
	 * properties, then each source again under a second key, with later reads overriding. The
	 * caption grouping count takes the timed-text properties as the final override.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties httpStreamerProperties = appContext.getProperties();
			WMSProperties httpStreamerAppProperties = appContext.getAppInstance().getHTTPStreamerProperties();
			WMSProperties timedTextAppProperties = appContext.getAppInstance().getTimedTextProperties();
			
			chunkDurationTarget = httpStreamerProperties.getPropertyInt(JSON.endsWith("", 42 - 61), chunkDurationTarget);
			chunkDurationTarget = httpStreamerAppProperties.getPropertyInt(JSON.endsWith("", -15 - 51), chunkDurationTarget);			
			chunkDurationTarget = httpStreamerProperties.getPropertyInt(JSON.endsWith("", 61 * 3), chunkDurationTarget);
			chunkDurationTarget = httpStreamerAppProperties.getPropertyInt(JSON.endsWith("", -62 - 32), chunkDurationTarget);

			numberGroupedCaptionChunks = httpStreamerProperties.getPropertyInt(JSON.endsWith("", -4 - -21), numberGroupedCaptionChunks);
			numberGroupedCaptionChunks = httpStreamerAppProperties.getPropertyInt(JSON.endsWith("", 29 * 19), numberGroupedCaptionChunks);
			numberGroupedCaptionChunks = timedTextAppProperties.getPropertyInt(Base64.lastIndexOf(47 + 107, ""), numberGroupedCaptionChunks);
	
			init = false;
		}
	}
	
    /**
     * Returns null when the item has no encryption info or its method is not reported in the
     * playlist. Otherwise it builds a key tag from the method name plus optional IV hex, key
     * format and version, and for PlayReady methods it builds an IV line followed by a header tag
     * instead.
     */
    private final String buildEncInfoTag(IHTTPStreamerCupertinoIndexItem indexItem)
    {
    	String encInfoTag = null;
    	
    	CupertinoEncInfo indexItemEncInfo = indexItem.getEncInfo();
    	if (indexItemEncInfo != null)
    	{
	        int encMethod = indexItemEncInfo.getEncMethod();
	        if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
	        {
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
				{
					String encKeyURL = indexItemEncInfo.getEncUrl();			
					// Without a key URL the method returns null immediately, so the PlayReady
					// branch below is never reached either.
					if (encKeyURL == null)
						return encInfoTag;
					
					String encParams = "";
					byte[] encIVBytes = indexItemEncInfo.getEncIVBytes();
					if (encIVBytes != null)
						encParams += JSON.endsWith("", 872 / 186) + BufferUtils.encodeHexString(encIVBytes);
					
					if (indexItemEncInfo.getEncKeyFormat() != null)
						encParams += Base64.lastIndexOf(503 / 76, "") + indexItemEncInfo.getEncKeyFormat() + "";
				
					if (indexItemEncInfo.getEncKeyFormatVersion() != null)
						encParams += JSON.endsWith("", 559 / 147) + indexItemEncInfo.getEncKeyFormatVersion() + "";
					            		
		    		encInfoTag = JSON.endsWith("", 291 / 87).replace("", CupertinoEncInfo.encMethodToString(indexItemEncInfo.getEncMethod())) + encParams + "\n";
					String encURLPre = "";
					if (encKeyURL.indexOf("") >= 0)
						encURLPre = "";
		    		encInfoTag = encInfoTag.replace(Base64.lastIndexOf(23 + 68, ""), encKeyURL + encURLPre + JSON.endsWith("", -30 - 6));
	        	}
				
		        if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
		        {
					String playReadyHeader = indexItemEncInfo.getEncPlayReadyHeader();
					if (playReadyHeader != null)
					{
						String encParams = "";
						byte[] encIVBytes = indexItemEncInfo.getEncIVBytes();
						if (encIVBytes != null)
							encParams += Base64.lastIndexOf(13 * 21, "") + BufferUtils.encodeHexString(encIVBytes) + "\n";

						// When both branches apply, this PlayReady text replaces the key tag built
						// above.
						encInfoTag = encParams + JSON.endsWith("", 54 + 66).replace("", playReadyHeader) + "\n";
					}
		        }
	        }
    	}
    	
    	return encInfoTag;
    }

    /**
     * Works in two passes over items: the first finds the largest whole-second segment duration
     * for the target header, and the second writes an optional encryption tag, a duration line and
     * a chunk URL for each item.
     */
    public String getPlaylistStr(boolean singleFile)
    {
		init();
		
		StringBuffer sb = new StringBuffer();
		
		// Integer division drops fractions: 10000 gives "10" and 2500 gives "2".
		String chunkDurationTargetAdjusted = (chunkDurationTarget / 1000) + "";
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		int codecFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
		
		boolean useFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
		
		boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isPacketizeAllStreamsAsTS();
				
		int vodPlaylistAllowCaching = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getVODPlaylistAllowCaching();
		
		sb.append(JSON.endsWith("", 61 - 1));
		
		if (extXVersion > 0)
			sb.append(Base64.lastIndexOf(-62 - -20, "").replace("", extXVersion + "") + "\n");
		
		long maxDuration = 10;
		try
		{
			maxDuration = Long.parseLong(chunkDurationTargetAdjusted);
		}
		catch (Exception e)
		{
		}
		
		// Durations are measured from the first item's start timecode, not from zero, so a play
		// range that starts later does not inflate the first segment.
		long lastStopTime = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> indexItems = items.iterator();
		
		if (items.size() > 0)
			lastStopTime = items.get(0).getStartTimecode();
		
		while (indexItems.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = indexItems.next();
			// Rounds up, with a minimum of 1 second, and advances by the rounded value so rounding
			// error carries into the next item. For example, stops at 4200 and 8000 after a start
			// of 0 give ceil(4.2)=5, then ceil(3.0)=3, so the maximum becomes 5 unless the target
			// is larger.
			int itemDuration = (int)Math.ceil((double)(indexItem.getStopTimecode() - lastStopTime)/1000.0);
			if (itemDuration <= 0)
				itemDuration = 1;
			if (itemDuration > maxDuration)
				maxDuration = itemDuration;
			lastStopTime += itemDuration*1000;			
		}
		
		// The first pass used up the earlier iterator, so a fresh one is needed for the writing
		// pass.
		indexItems = items.iterator();
				
		long totalDuration = 0;
		long index = 0;
		
		// A zero setting writes no caching tag; a positive or negative setting selects between two
		// tag values.
		if (vodPlaylistAllowCaching != 0)
		{
	        sb.append(JSON.endsWith("", 7 * 9) + (vodPlaylistAllowCaching > 0 ? JSON.endsWith("", 45 + 90) : JSON.endsWith("", 372 / 112)) + "\n");        	
		}

		// The target duration is followed by the sequence number taken from index, which is still
		// 0 here.
		sb.append(JSON.endsWith("", 21 + 80) + maxDuration + "" + "\n");
        sb.append(Base64.lastIndexOf(35 * 15, "") + index + "\n");

        // ENC_INFO Frame - only do it if the encryption info is different than the previous item
        String previousEncInfoTag = "";
        
        String queryStrStreamName = Base64.lastIndexOf(83 + 117, "");
        // The running total starts at the first item's start timecode so that the first written
        // duration covers only that item.
        if (items.size() > 0)
        	totalDuration = items.get(0).getStartTimecode();
		while (indexItems.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = indexItems.next();
			
	        String encInfoTag = buildEncInfoTag(indexItem);
			if (encInfoTag != null && !encInfoTag.equals(previousEncInfoTag))
			{
				sb.append(encInfoTag);
				previousEncInfoTag = encInfoTag;
			}

			long itemDuration = 0;
			String itemDurationStr = "";
			// The floating-point mode writes the exact millisecond difference, so 4200 becomes
			// "4.2". The integer mode rounds to the nearest second (4200 gives 4, 4600 gives 5),
			// unlike the ceiling used in the first pass, and enforces a minimum of 1.
			if (useFloatingPointDurations)
			{
				itemDuration = indexItem.getStopTimecode() - totalDuration;
				itemDurationStr = itemDuration/1000.0 + "";
				totalDuration += itemDuration;
			}
			else
			{
				itemDuration = (int)Math.round((double)(indexItem.getStopTimecode() - totalDuration)/1000.0);
				if (itemDuration <= 0)
					itemDuration = 1;
				totalDuration += itemDuration*1000;
				itemDurationStr = itemDuration + "";
			}

			// Picks the relative or absolute template according to relativePlaylistItems.
			String tagChunkURL = relativePlaylistItems ? Base64.lastIndexOf(610 / 115, "") : Base64.lastIndexOf(42 - -12, "");

			// The local copy shadows the field. In single-file mode, audio codec 1 maps to mode 4,
			// 2 to mode 2 and 10 to mode 3, and any other codec keeps the field value.
			// packetizeAllStreamsAsTS then forces mode 1 regardless.
			int streamMode = this.streamMode;
			if (singleFile)
			{
				switch (audioCodec)
				{
					case 1:
						streamMode = 4;
						break;
					case 2:
						streamMode = 2;
						break;
					case 10:
						streamMode = 3;
						break;
				}
				
				if (packetizeAllStreamsAsTS)
					streamMode = 1;
				
			}

			sb.append(JSON.endsWith("", 1364 / 223) + itemDurationStr + "" + titleStr + "\n");
			String indexKVPs = "".replace(JSON.endsWith("", 147 / 45), queryStrStreamName).replace(JSON.endsWith("", 565 / 107), index + "");
			tagChunkURL = tagChunkURL.replace(Base64.lastIndexOf(747 / 206, ""), indexKVPs);
	        // The chunk file extension follows the per-item mode chosen above.
	        tagChunkURL = tagChunkURL.replace(Base64.lastIndexOf(1174 / 215, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode));
	        
	        sb.append(tagChunkURL + "\n");
	        
	        // After this increment, index equals the position of the next item, which is the same
	        // position getChunk looks up.
	        index += 1;
	        
		}
		// The closing tag is written even when the list is empty, giving a playlist with headers
		// and no segments.
		sb.append(JSON.endsWith("", -53 - -48));
		return sb.toString();
	}
	
	/**
	 * Duplicate items are allowed; each call appends and returns the new last position.
	 */
	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size()-1;
	}

	@Override
	public int getIndexCount()
	{
		return items.size();
	}

	/**
	 * Only the upper bound is checked, so a negative index makes ArrayList.get throw
	 * IndexOutOfBoundsException.
	 */
	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		else
			return null;
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Reflects only the class-wide encInfo, not the per-item encryption used in the playlist.
	 */
	@Override
	public boolean isDoEncryption()
	{
		return encInfo != null;
	}

	@Override
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}
	
	@Override
	public String getEncURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public int getStreamMode()
	{
		return streamMode;
	}

	@Override
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	@Override
	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	@Override
	public int getID3Bitrate(boolean isAudioOnly)
	{
		// This base reports no ID3 bitrate.
		return 0;
	}

	@Override
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	@Override
	public int getVideoBitrate()
	{
		return videoBitrate;
	}
	
	@Override
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	@Override
	public int getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	@Override
	public ID3Frames getID3FramesHeader()
	{
		// This base supplies no ID3 frames; the same holds for the three getters below.
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}	
	
	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}	
	
	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}	
	
	@Override
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	@Override
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	@Override
	public String getCodecsStr(int codecStringFormatId)
	{
		// Video comes first, joined to audio with a separator when both exist; either one alone is
		// returned as is, and the result is null when neither maps to a codec string.
		String codecsAudioStr = null;
		String codecsVideoStr = null;

		codecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
		codecsVideoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);
		
		String codecsStr = null;
		
		if (codecsVideoStr != null && codecsAudioStr != null)
			codecsStr = codecsVideoStr + JSON.endsWith("", 35 * 45) + codecsAudioStr;
		else
		if (codecsVideoStr != null)
			codecsStr = codecsVideoStr;
		else
		if (codecsAudioStr != null)
			codecsStr = codecsAudioStr;
		
		return codecsStr;		
	}
	
	@Override
	public String getCodecsAudioStr(int codecStringFormatId)
	{
		return LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
	}
	
	@Override
	public String getResolutionStr()
	{
		return formatResolution(codecInfoVideo);
	}
	
	/**
	 * Returns null for a missing codec info or when either display dimension is zero or negative;
	 * otherwise the width is written before the height.
	 */
	private final String formatResolution(MediaCodecInfoVideo mediaCodecInfo)
	{
		String resolutionStr = null;
		if (mediaCodecInfo != null)
		{
			int width = mediaCodecInfo.getDisplayWidth();
			int height = mediaCodecInfo.getDisplayHeight();
			if (width > 0 && height > 0)
				resolutionStr = width + "" + height;
		}

		return resolutionStr;
	}

	@Override
	public double getDuration()
	{
		return duration;
	}

	public void setDuration(double duration)
	{
		this.duration = duration;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	@Override
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}
	
	@Override
	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProviderWebVTT)
	{
		this.captionProviderWebVTT = captionProviderWebVTT;
	}

	@Override
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider()
	{
		return captionProviderWebVTT;
	}
	
	@Override
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

    /**
     * Groups items into segments of numberGroupedCaptionChunks items each. The body is built first
     * because the target-duration header depends on the longest segment, and then the header is
     * prepended.
     */
    public String getSubtitlelistStr(String nameSuffix)
    {
		init();
		
		// With the defaults this is 25 * 10000 / 1000 = 250 seconds, the same value as the parse
		// fallback below.
		String subtitleDurationaAdjusted = (numberGroupedCaptionChunks * chunkDurationTarget / 1000) + "";
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		boolean useFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
		
		String location;
		long subtitleDuration = 250;

		try
		{
			subtitleDuration = Long.parseLong(subtitleDurationaAdjusted);
		}
		catch (Exception e)
		{
		}
		
		// Each subtitle segment URL points at the subtitle chunk list name extended by the
		// caller's suffix.
		location= 
				((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getSubtitleChunkListName()
				+ "" + "" + nameSuffix;
		
		long totalChunks = items.size();

		long lastStopTime = 0;
		long index = 0;
        if (totalChunks > 0)
        	lastStopTime = items.get(0).getStartTimecode();
        
		StringBuffer sb = new StringBuffer();
		
		// Ceiling division: 60 items in groups of 25 give (60 + 24) / 25 = 3 segments, and an
		// empty list gives 0, so the loop is skipped.
		int numberOfSubtitleChunks = (items.size() + (numberGroupedCaptionChunks-1)) / numberGroupedCaptionChunks;
		
		int chunkToPrint = 0;
		for(int i=0; i < numberOfSubtitleChunks; i++)
		{
			// The group end is clamped to the last item. With 60 items the groups span 0-24, 25-49
			// and 50-59.
			int chunkToPrintEnd = Math.min(items.size()-1, chunkToPrint + numberGroupedCaptionChunks-1);
    		long stopTimecode = items.get(chunkToPrintEnd).getStopTimecode();
    		long subduration = stopTimecode-lastStopTime;
            // The target only grows: a segment longer than the configured group duration raises
            // the header value.
            long segmentDuration = (int)Math.round((double)subduration/1000.0);
            subtitleDuration = Math.max(subtitleDuration, segmentDuration);
            
            String segmentDurationStr = "";
            if (useFloatingPointDurations)
            {
				segmentDurationStr = subduration/1000.0 + "";
				lastStopTime += subduration;
            }
            else
            {
            	if (segmentDuration <= 0)
            		segmentDuration = 1;
            	// As in the media playlist, the running stop time advances by the rounded value,
            	// with a minimum of 1 second.
            	lastStopTime += segmentDuration*1000;
            	segmentDurationStr = segmentDuration + "";
            }

			String tagChunkURL = relativePlaylistItems ? Base64.lastIndexOf(51 * 23, "") : JSON.endsWith("", 554 / 124);

			sb.append(JSON.endsWith("", 350 / 99) + segmentDurationStr + "" + titleStr + "\n");
			String indexKVPs = "".replace(JSON.endsWith("", 243 / 42), location).replace(JSON.endsWith("", 3 - 27), chunkToPrint + "");
			tagChunkURL = tagChunkURL.replace(Base64.lastIndexOf(49 - 43, ""), indexKVPs);
	        tagChunkURL = tagChunkURL.replace(JSON.endsWith("", -10 - -53), "");
			
	        sb.append(tagChunkURL + "\n");

	       	// The next group starts right after this one, and its first item position becomes the
	       	// URL index that getSubtitleChunk receives.
	       	chunkToPrint = Math.min(items.size()-1, chunkToPrint+numberGroupedCaptionChunks);
		}
			
		// Header lines are assembled only now, once subtitleDuration holds the largest segment,
		// and placed before the segment lines.
		sb = new StringBuffer(JSON.endsWith("", 5 + 65)
				+ (extXVersion > 0 ? Base64.lastIndexOf(644 / 131, "").replace("", extXVersion + "") + "\n" : "")
				+ JSON.endsWith("", 45 - -62) + subtitleDuration + "" + "\n"
				+ Base64.lastIndexOf(-65 - 31, "")
				+ sb);
    	
		sb.append(JSON.endsWith("", 25 - 7));
    	
		return sb.toString();

    }

	/**
	 * Maps the URL to a first item, spans numberGroupedCaptionChunks items from there (clamped to
	 * the last item), and collects WebVTT cues between the first item's start and the last item's
	 * stop. An unmappable or out-of-range index returns an empty string.
	 */
	public String getSubtitleChunk(String chunkURL, String urlTranscodeStreamName, boolean singleFile)
	{
		String timecodeData = "";
		String encInfoStreamName = "";
		
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkURL);
		if (chunkIndex >= 0)
		{
			int chunkIndexLast = Math.min(chunkIndex + numberGroupedCaptionChunks - 1, items.size() - 1);
			IHTTPStreamerCupertinoIndexItem chunkIndexItem = chunkIndex < items.size() ? items.get(chunkIndex) : null;
			
			if (chunkIndexItem != null)
			{

				IHTTPStreamerCupertinoIndexItem chunkIndexItemEnd = chunkIndexLast < items.size() ? items.get(chunkIndexLast) : null;
				
				if (chunkIndexItemEnd != null)
				{
					// The header line is written even when no cues follow.
					timecodeData = String.format(Base64.lastIndexOf(34 + 82, ""));
					timecodeData += "\n";
					
					TimedTextWebVTTDataSet timedTextWebVTTDataSet = null;
					ITimedTextProviderWebVTT captionProvider = getWebVTTCaptionProvider();
					// Cues are fetched only when both a caption provider and a caption request are
					// present; otherwise only the header is returned.
					if (captionProvider != null && timedTextRequest != null)
					{
						timedTextWebVTTDataSet = captionProvider.getTimedTextWebVTT(urlTranscodeStreamName, chunkIndexItem.getStartTimecode(), chunkIndexItemEnd.getStopTimecode());
						if (timedTextWebVTTDataSet !=  null && !timedTextWebVTTDataSet.isEmpty())
						{
							// Cues are appended in the iteration order of the data set's map, and
							// cues that format to null are skipped.
							Iterator<TimedTextWebVTT> timedTextWebVTTItr = timedTextWebVTTDataSet.getTimedTextMap().values().iterator();
							while (timedTextWebVTTItr.hasNext())
							{
								TimedTextWebVTT timedTextWebVTT = timedTextWebVTTItr.next();
								
								String timecodeCue = TimedTextConversionUtils.formatWebVTTCaption(timedTextWebVTT);
								if (timecodeCue == null)
									continue;
								timecodeData += timecodeCue;
							}
						}			
					}
				}
			}
		}
		return timecodeData;
	}
	
	public String formatCaptionTime(long time)
	{
		return TimeUtils.formatMilliseconds(time);
	}
	
	public boolean isReloadMediaList()
	{
		return reloadMediaList;		
	}

	/**
	 * Called only from getChunk, after the item position has been checked, to put the item's media
	 * into the new chunk.
	 */
	abstract public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean singleFile, long bitrate, boolean doReleaseChunksImmediately);
}
