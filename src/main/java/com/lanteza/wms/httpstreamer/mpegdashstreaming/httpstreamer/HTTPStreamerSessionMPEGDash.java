/*
 * Runs one MPEG-DASH HTTP streaming session, keeping the indexes it has opened in a map keyed by
 * index name and guarded by synchronizing on that map. getIndex returns a cached VOD index or
 * builds, indexes and caches a new one, while getIndexLive always builds a fresh live index and
 * replaces the cached entry. logLiveChunk and logVODChunk move the stream position to the end of
 * each delivered chunk under the base lock, and the VOD variant treats a break in chunk numbering
 * as a seek. shutdown closes every cached index before the base shutdown and logs a disconnect
 * only for validated sessions.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionMPEGDash extends HTTPStreamerSessionBase {

	/**
	 * Every read and write of this map happens inside synchronized(indexes).
	 */
	private Map<String,IHTTPStreamerMPEGDashIndex> indexes = new HashMap<String,IHTTPStreamerMPEGDashIndex>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk is never reported as a seek.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionMPEGDash() {
		super();

		super.connectionHolder.setConnectionType(6);
		setSessionProtocol(4);
	}

	/**
	 * The map is copied and cleared under the lock, then the indexes are closed outside it, so
	 * close calls never hold the map lock and a concurrent lookup already sees an empty map.
	 */
	private final void closeIndexes(){
		List<IHTTPStreamerMPEGDashIndex> tmpIndexes = new ArrayList<IHTTPStreamerMPEGDashIndex>();
		synchronized(indexes)
		{
			tmpIndexes.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerMPEGDashIndex index:tmpIndexes)
			index.close();
	}

	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeIndexes();
		super.shutdown();

		// Logging values are set just before the disconnect entry and cleared right after it, so
		// they apply only to that entry.
		if (isValidated())
		{
			updateLoggingValues();
			IApplicationInstance appInstance = getAppInstance();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.endsWith("", 238 / 57), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String ngrp)
	{
	}

	public boolean containsIndex(String indexName){
		boolean ret = false;
		synchronized(indexes)
		{
			ret = indexes.containsKey(indexName);
		}
		return ret;
	}
	
	/**
	 * Builds, opens and indexes a live index; when indexFile returns false the index is closed,
	 * any error from close is ignored, and null is returned.
	 */
	public static IHTTPStreamerMPEGDashIndex createIndexLive(IHTTPStreamerApplicationContext appContext,IHTTPStreamerSession session,String indexRoot, String indexPath, String indexName)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		boolean ret = true;
		
		try
		{
			index = new HTTPStreamerMPEGDashLiveIndex();
			index.init(appContext, session, indexRoot, indexPath, indexName,0,-1,null,null);
			index.open();
			ret &= index.indexFile(session, indexName);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(JSON.endsWith("", 744 / 189)+e.toString());
		}
		
		if(ret == false)
		{
			try{if(index != null)index.close();}catch(Exception e){}
			index = null;
		}
		
		return index;
	}
	
	/**
	 * Always rebuilds: the old entry is removed first, so when the build returns null no entry
	 * remains under this name; the whole build runs inside the map lock.
	 */
	public IHTTPStreamerMPEGDashIndex getIndexLive(IHTTPStreamerApplicationContext appContext,IHTTPStreamerSession session,String indexRoot, String indexPath, String indexName)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		
		synchronized(indexes)
		{
			indexes.remove(indexName);
			index = createIndexLive(appContext, session, indexRoot, indexPath, indexName);
			if (index != null)
				indexes.put(indexName, index);
		}
		
		return index;
	}
	
	/**
	 * A cached index is returned as is, and the bandwidth, play-time, timed-text and VOD-type
	 * arguments then go unused; only a missing index is built from them.
	 */
	public IHTTPStreamerMPEGDashIndex getIndex(IHTTPStreamerApplicationContext appContext,IHTTPStreamerSession session,String indexRoot, String indexPath, String indexName, long bandwidth, long avgPlayTime,TimedTextRequest timedTextRequest,String indexVodType)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		
		synchronized(indexes)
		{
			index = indexes.get(indexName);
			boolean ret = false;

			if(index == null)
			{
				
				try
				{
					index = new HTTPStreamerMPEGDashIndex();
					index.init(appContext, session, indexRoot, indexPath, indexName,bandwidth,avgPlayTime,timedTextRequest,indexVodType);
					index.open();
					index.indexFile(session, indexName);
					
					// When the session has a transcoder VOD session, it is indexed with the same
					// VOD type before the new index is cached.
					TranscoderVODSession transcoderVODSession = session.getTranscoderVODSession();
					if(transcoderVODSession != null)
						transcoderVODSession.index(appContext, indexVodType);

					// Cached only after every step above has completed, so an exception leaves the
					// name uncached and the partly built index is closed.
					indexes.put(indexName, index);
					ret = true;
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(JSON.endsWith("", -56 - 53)+e.toString());
				}
				
				if(ret == false)
				{
					try{if(index != null)index.close();}catch(Exception e){}
					index = null;
				}
				
			}
		}
		
		return index;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds the protocol label on top of the base values; clearLoggingValues only delegates to
		// the base.
		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf(-34 - 1, ""), "http (mpegdash)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(MPEGDashDashChunk chunk)
	{
		if(chunk != null)
		{
			synchronized (lock)
			{
				// The position becomes the chunk's end, for example timecode 10000 plus duration
				// 2000 gives 12000.
				setStreamPosition(chunk.getTimecode() + chunk.getDuration());			
			}
		}
	}

	public void logVODChunk(MPEGDashDashChunk chunk)
	{
		if(chunk != null)
		{
			synchronized (lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long timecode = chunk.getTimecode();
				long duration = chunk.getDuration();
				// A seek is any chunk that does not directly follow the last one: after chunk 5,
				// chunk 9 first sets the position to its timecode and logs a seek, then the
				// position moves to the chunk's end; chunk 6 skips the seek step.
				if(lastChunkIndex >= 0 && chunkIndex != lastChunkIndex+1)
				{
					setStreamPosition(timecode);				
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 23 * 47), "seek", 200, stream.getName());
				}
				lastChunkIndex = chunkIndex;
				setStreamPosition(timecode + duration);			
			}
		}
	}


	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession baseSession)
	{
		
	}
	
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession baseSession)
	{
		
	}
	
}
