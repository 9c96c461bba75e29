/*
 * Writes a stream's manifests to its DVR file system: the main manifest (optionally purging what
 * exists first) and records of manifest entries. It also removes the individual manifests of the
 * given chunk group paths.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore dvrStore);
	public void purgeIndividualManifests(SortedSet<String> chunkGroupPaths);
	public void persistMainManifest(boolean purgeExisting);
	public void persistManifestRecord(List<DvrManifestEntry> recordEntries);
}
