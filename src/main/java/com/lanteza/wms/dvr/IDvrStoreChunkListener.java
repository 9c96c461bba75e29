/*
 * Called before and after chunks are added to or purged from a store; the post-purge call also
 * gets the entries purged.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamStore store);
	public void postChunkAdded(IDvrStreamStore store);
	public void preChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup entryRanges);
	public void postChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup entryRanges, List<DvrManifestEntry> purgedEntries);
}
