/*
 * Caches DVR chunks in memory by their manifest chunk entry; init binds the cache to a store.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore store);
	public void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk);
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry);
}
