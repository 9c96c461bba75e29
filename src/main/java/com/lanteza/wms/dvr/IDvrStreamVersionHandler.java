/*
 * Decides, for a stream name, which archive strategy applies and which existing store a recording
 * or a player should use. It also decides whether a stored stream found on storage is handled,
 * loaded or deleted; those calls receive the sorted version numbers and the main manifest
 * properties.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamName);
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamName, String streamFileName, SortedSet<Integer> versionList, DvrManifestHolder streamManifest);
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamName, String streamFileName, SortedSet<Integer> versionList, DvrManifestHolder streamManifest);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore store);
}
