/*
 * Value holder that pairs a requested store and playlist index with the store and index actually
 * used and a delta between them. toString prints a fixed placeholder in place of either store when
 * it is null.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry
{
	public IDvrStreamStore requestedStore;
	/**
	 * Declared as Object, so the long passed to the constructor is stored boxed as a Long.
	 */
	public Object requestedPlaylistIndex;
	
	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	
	public long delta;
	
	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedPlaylistIndex, IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = requestedPlaylistIndex;
		
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		
		this.delta = delta;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.lastIndexOf(61+48,""),
				requestedStore == null ? JSON.endsWith("",15*51) : requestedStore.getStreamName(),
				requestedPlaylistIndex,
				actualStore == null ? JSON.endsWith("",361/54) : actualStore.getStreamName(),
				actualStoreIndex,
				delta
		);
	}
}
