/*
 * Tracks one client's session for this streaming protocol. It caches one index per indexKey,
 * creating VOD indexes through getIndex and live ones through getIndexLive while holding the map's
 * lock, and closes them all on shutdown. logLiveChunk and logVODChunk move the stream position to
 * the end of each served chunk, and VOD jumps are logged as seeks. indexTranscoderVOD builds a
 * transcoder VOD index listing each usable destination under a unique bitrate key.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify 
{
	/**
	 * Keyed by indexKey; the map itself is the lock for every access.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * Last VOD chunk index logged; -1 until the first one, so that chunk is never treated as a
	 * seek.
	 */
	private long lastChunkIndex = -1;
	private Set<String> firstABSTRequests = new HashSet<String>();
	
	public HTTPStreamerSessionSanJose()
	{
		super();
		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}
	
	private final void closeAllIndexes()
	{
		// Copies and clears the map under its lock, then closes the indexes outside it, so a slow
		// close does not block threads looking up or creating indexes.
		List<IHTTPStreamerSanJoseIndex> list = new ArrayList<IHTTPStreamerSanJoseIndex>();
		
		synchronized(indexes)
		{
			list.addAll(indexes.values());
			indexes.clear();
		}
		
		for (IHTTPStreamerSanJoseIndex index : list)
		{
			index.close();
		}
	}
	
	public void shutdown()
	{
		// Indexes close before the base shutdown; the disconnect entry is logged only for a
		// validated session, with logging values set just before and cleared right after.
		closeAllIndexes();
		
		super.shutdown();
		
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, JSON.endsWith("", 84 + 115), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String indexKey)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(indexKey);
		}
	}
	
	/**
	 * Builds a live index with start 0, end -1 and no timed text or audio language. On any failure
	 * it closes what was built, ignoring errors from close, and returns null.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String queryStr, String indexKey)
	{
		IHTTPStreamerSanJoseIndex index = null;
		
		boolean isOK = false;
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(appContext, httpSession, streamName, queryStr, indexKey, 0L, -1L, null, null);
			index.open();
			index.indexFile(httpSession);
			isOK = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.lastIndexOf(57 - 29, "")+e.toString());
		}
		
		if (!isOK)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e)
			{
			}
			index = null;
		}
		
		return index;
	}
	
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String queryStr, String indexKey)
	{
		IHTTPStreamerSanJoseIndex index = null;
		synchronized(indexes)
		{
			index = indexes.get(indexKey);
			// A cached index is dropped and rebuilt when the session is an HTTP origin and the
			// index reports that its media list must be reloaded.
			if (index != null && httpSession != null && (httpSession.isHTTPOrigin() && index.isReloadMediaList()))
			{
				index = null;
				indexes.remove(indexKey);
			}
			// Creation runs under the map's lock, so concurrent requests for one key wait for a
			// single build; a failed build caches nothing and the next call tries again.
			if (index == null)
			{
				index = createIndexLive(appContext, httpSession, streamName, queryStr, indexKey);
				if (index != null)
					indexes.put(indexKey, index);
			}
		}
		return index;
	}
	
	/**
	 * A cached index for indexKey is returned as is, so startTime, endTime, ttRequest and
	 * preferredAudioLanguage only take effect on the call that creates it.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String queryStr, String indexKey, long startTime, long endTime, TimedTextRequest ttRequest, String preferredAudioLanguage)
	{
		IHTTPStreamerSanJoseIndex index = null;
		appContext.getAppInstance();
		synchronized(indexes)
		{
			index = indexes.get(indexKey);
			if (index == null)
			{
				boolean isOK = false;
				try
				{
					index = new HTTPStreamerSanJoseIndex();
					index.init(appContext, httpSession, streamName, queryStr, indexKey, startTime, endTime, ttRequest, preferredAudioLanguage);
					index.open();
					index.indexFile(httpSession);
					
					// The transcoder VOD session is indexed before the new index is cached, so a
					// failure there also discards the index and returns null.
					TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
					if (transcoderVODSession != null)
					{
						transcoderVODSession.index(appContext, preferredAudioLanguage);
					}
					
					indexes.put(indexKey, index);
					isOK = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.endsWith("", 439 / 79)+e.toString());
				}
				
				if (!isOK)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
					}
			        index = null;
				}
			}
		}
		return index;
	}
	
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(47 * 45, ""), "http (sanjose)");
	}
	
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;
		
		synchronized(lock)
		{
			long chunkTC = chunk.getStartTimecode();
			long chunkDuration = chunk.getDuration();
			this.setStreamPosition(chunkTC+chunkDuration);
		}
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;
		
		synchronized(lock)
		{
			long chunkIndex = chunk.getChunkIndex();
			long chunkTC = chunk.getStartTimecode();
			long chunkDuration = chunk.getDuration();
			// A chunk index that does not follow the previous one counts as a seek: the position
			// moves to the chunk start and a seek is logged. After chunk 4, chunk 5 is sequential
			// but chunk 7 or 3 logs a seek; either way the position ends at the chunk's end.
			if (lastChunkIndex >= 0 && chunkIndex != (lastChunkIndex + 1))
			{
				this.setStreamPosition(chunkTC);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, JSON.endsWith("", 118 + 95), "seek", 200, this.stream.getName());
			}
			lastChunkIndex = chunkIndex;
			this.setStreamPosition(chunkTC+chunkDuration);
		}
	}
	
	/**
	 * True until addFirstABSTRequest has recorded the name; the check and the add each take the
	 * set's lock separately.
	 */
	public boolean isFirstABSTRequest(String streamName)
	{
		synchronized(firstABSTRequests)
		{
			return !firstABSTRequests.contains(streamName);
		}
	}
	
	public void addFirstABSTRequest(String streamName)
	{
		synchronized(firstABSTRequests)
		{
			firstABSTRequests.add(streamName);
		}
	}
	
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The session passed in is cast to this class, so it must be one.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}	


	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}

    /**
     * Does nothing without a transcoder VOD session. The new index is installed and filled while
     * holding the VOD session's lock. Each destination's bitrate is the sum of its usable audio
     * and video bitrates, and the destination is added to the order list and the map under that
     * bitrate as a string key.
     */
    public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String audioLanguage)
    {
    	TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
    	if (transcoderVODSession == null)
    		return;
    	
    	List<TranscoderVODDestination> destList = transcoderVODSession.getVODDestinations();
    	List<String> transcoderVODIndexDestinationsOrder = getTranscoderVODIndexDestinationsOrder();
    	Map transcoderVODIndexDestination = getTranscoderVODIndexDestinationsMap();
    	
    	HTTPStreamerSanJoseTranscoderVODIndex index = new HTTPStreamerSanJoseTranscoderVODIndex();
    	
   		int audioBitrate = transcoderVODSession.getAudioBitrate();
		int videoBitrate = transcoderVODSession.getVideoBitrate();
		
   		MediaCodecInfoAudio codecInfoAudio = transcoderVODSession.getCodecInfoAudio();
		MediaCodecInfoVideo codecInfoVideo = transcoderVODSession.getCodecInfoVideo();
		
		synchronized(transcoderVODSession.getLock())
		{
	    	setTranscoderVODIndex(index);
	    	
	    	for(TranscoderVODDestination vodDest : destList)
	    	{
	    		TranscoderStreamDestination streamDest = vodDest.getStreamDestination();
	    		if (streamDest == null)
	    			continue;
	    		
	    		TranscoderStreamDestinationAudio destAudio = streamDest.getAudio();
	    		TranscoderStreamDestinationVideo destVideo = streamDest.getVideo();
	    		
	    		HTTPStreamerSanJoseTranscoderVODDestinationIndex destIndex = new HTTPStreamerSanJoseTranscoderVODDestinationIndex();
	    		destIndex.setTranscoderVODDestination(vodDest);
	    		
	    		int bitrate = 0;
	    		
	    		// An enabled audio track must yield a bitrate or the whole destination is skipped:
	    		// pass-through needs a positive source audio bitrate and codec info, transcoding
	    		// needs a positive bitrate and codec id 10. A missing or disabled track adds
	    		// nothing.
	    		if (destAudio != null && !destAudio.isDisable())
	    		{
		    		if (destAudio.isPassThrough())
		    		{
		    			if (audioBitrate > 0 && codecInfoAudio != null)
		    			{
		    				int instanceBitrate = audioBitrate;
		    				bitrate += instanceBitrate;
		    				destIndex.isAudio = true;
		    			}
		    			else
		    				continue;
		    		}
		    		else
		    		{
			    		if (destAudio.getBitrate() > 0 && destAudio.getCodec() == 10)
			    		{
		    				bitrate += destAudio.getBitrate();
		    				destIndex.isAudio = true;
		    				destIndex.isAudioTranscode = true;
		    			}
		    			else
		    				continue;
		    		}
	    		}
	    		
	    		// Video follows the same rule and is ignored for audio-only destinations;
	    		// pass-through takes the source bitrate and, when both are positive, the display
	    		// size.
	    		if (destVideo != null && !destVideo.isDisable() && !vodDest.isAudioOnly())
	    		{
		    		if (destVideo.isPassThrough())
		    		{
		    			if (videoBitrate > 0 && codecInfoVideo != null)
		    			{
		    				bitrate += videoBitrate;
		    				destIndex.isVideo = true;
		    				
		    				if (codecInfoVideo.getDisplayWidth() > 0 && codecInfoVideo.getDisplayHeight() > 0)
		    				{
		    					destIndex.width = codecInfoVideo.getDisplayWidth();
		    					destIndex.height = codecInfoVideo.getDisplayHeight();
		    				}
		    			}
		    			else
		    				continue;
		    		}
		    		else
		    		{
			    		if (destVideo.getBitrate() > 0 && destVideo.getCodec() == 7)
			    		{
		    				bitrate += destVideo.getBitrate();
		    				destIndex.isVideo = true;
		    				destIndex.isVideoTranscode = true;
		    				// The frame rate comes from the source codec info, or from the
		    				// transcoder's source frame rate when that is missing or not positive,
		    				// and is divided by a positive skip frame count: 30 fps with a count
		    				// of 2 gives 15.
		    				destIndex.profile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(destVideo.getProfile()));
		    				destIndex.frameRate = (codecInfoVideo == null ? 0.0 : codecInfoVideo.getFrameRate());
		    				if (destIndex.frameRate <= 0.0)
		    					destIndex.frameRate = ((LiveStreamTranscoder)transcoderVODSession.getLiveStreamTranscoder()).getSourceStreamFrameRate();
		    				
		    				int skipFrameCount = destVideo.getSkipFrameCount();
		    				if (skipFrameCount > 0)
		    					destIndex.frameRate = destIndex.frameRate / skipFrameCount;
		    				
		    	    		TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(destVideo.getProfile()));
		    	    		// 640x360 is the default, replaced by the frame size holder's actual
		    	    		// size when both dimensions are positive; the level is then estimated
		    	    		// from size, frame rate and bitrate.
		    	    		destIndex.width = 640;
		    	    		destIndex.height = 360;
		    	    		
		    	    		TranscoderVideoFrameSizeHolder transcoderVideoFrameSizeHolder = vodDest.getVideoFrameSizeHolder();
		    				if (transcoderVideoFrameSizeHolder != null && transcoderVideoFrameSizeHolder.getActualWidth() > 0 && transcoderVideoFrameSizeHolder.getActualHeight() > 0)
		    				{
		    					destIndex.width = (int)transcoderVideoFrameSizeHolder.getActualWidth();
		    					destIndex.height = (int)transcoderVideoFrameSizeHolder.getActualHeight();
		    				}

		    				destIndex.level = H264Utils.estimateLevel(destIndex.width, destIndex.height, destIndex.frameRate, destVideo.getBitrate());
			    		}
		    			else
		    				continue;
		    		}
	    		}
	    		
	    		// A destination with no audio and no video left ends at 0 and is dropped.
	    		if (bitrate <= 0)
	    			continue;
	
	    		// The index keeps the largest destination by area: 1280x720 (921,600) replaces a
	    		// 640x360 maximum (230,400).
	    		if ((destIndex.width*destIndex.height) > (index.maxWidth*index.maxHeight))
	    		{
	    			index.maxWidth = destIndex.width;
	    			index.maxHeight = destIndex.height;
	    		}
	
	    		// bitrates serve as keys, so bump until unique
	    		while (transcoderVODIndexDestination.containsKey(bitrate+""))
	    			bitrate++;
	    			
	    		// With "800000" already present, a second 800,000 destination is stored under
	    		// "800001" and carries that bitrate.
	    		destIndex.setBitrate(bitrate);
	    		
	    		transcoderVODIndexDestinationsOrder.add(bitrate+"");
	    		transcoderVODIndexDestination.put(bitrate+"", destIndex);
	    	}
		}
    }
}
