/*
 * Holds per-session DVR playback state. That state is the application instance and DVR manager id
 * used to find stores, a map from base stream names to stream version names, the playlist request,
 * the alignment id and the first chunk index. getStreamVersionName reads the map first. When
 * asked, it falls back to the manager's default streaming store through findStreamStore and caches
 * any name it finds there, so later calls skip the lookup. The map is a plain HashMap with no
 * locking.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	protected IApplicationInstance appInstance;
	
	private String dvrManagerId;
	/**
	 * Keys are base stream names and values are version names. The constructor copies entries into
	 * this map rather than keeping the caller's map, so later changes to the caller's map are not
	 * seen here.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();
	protected DvrPlaylistRequest playlistRequest;
	protected String playlistAlignmentId = null;
	private long firstChunkIndex = 0;
	
	
	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}


	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this(appInstance, dvrManagerId, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping)
	{
		this(appInstance, dvrManagerId, baseToVersionMapping, null, null);
	}
	/**
	 * A null mapping leaves the map empty. The playlist request and alignment id may be null, as
	 * the shorter constructors pass them.
	 */
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		if (baseToVersionMapping != null)
			this.baseToVersionMapping.putAll(baseToVersionMapping);
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Searches the values, not the keys, so the cost grows with the number of mappings.
	 */
	public boolean hasStreamVersion(String streamVersion)
	{
		return baseToVersionMapping.containsValue(streamVersion);
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public void putStreamVersionMapping(String base, String streamVersion)
	{
		baseToVersionMapping.put(base, streamVersion);
	}
	
	/**
	 * Returns null when there is no mapping and either the store lookup is not allowed or no store
	 * is found. A null result is not cached, so the store lookup runs again on the next call for
	 * that name.
	 */
	public String getStreamVersionName(String streamName, boolean allowBaseStreamLookup)
	{
		String streamVersionName = baseToVersionMapping.get(streamName);
		if (allowBaseStreamLookup && streamVersionName == null)
		{
			IDvrStreamStore dvrStreamStore = findStreamStore(streamName);
			if (dvrStreamStore != null)
			{
				streamVersionName = dvrStreamStore.getStreamName();
				putStreamVersionMapping(streamName, streamVersionName);
			}
		}
		return streamVersionName;
	}
	
	/**
	 * Returns null when no stream manager exists for this application, manager id and stream name;
	 * otherwise it returns that manager's default streaming store.
	 */
	private final IDvrStreamStore findStreamStore(String streamName)
	{
		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamName, false);
		
		if (dvrStreamManager == null)
			return null;
		
		return dvrStreamManager.getDefaultStreamingStore();
	}
	
	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}

	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}

	@Override
	public String toString()
	{
		// The format string is built at runtime and receives five values in this order: manager
		// id, playlist request, alignment id, version map and first chunk index.
		return String.format(JSON.endsWith("", 51 * 55), dvrManagerId, playlistRequest, playlistAlignmentId, baseToVersionMapping, firstChunkIndex);
	}

}
