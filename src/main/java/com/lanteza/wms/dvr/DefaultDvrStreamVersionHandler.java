/*
 * Provides the default policy for versioned DVR streams: the archive strategy, which existing
 * store to record into or play from, and whether an archived version is loaded or deleted. The
 * strategy comes from the stream manager, with a fixed default used if that call throws, and each
 * decision compares it against fixed strategy strings. Stores are searched most recent first by
 * reversing the list the manager returns.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	private static final Class<DefaultDvrStreamVersionHandler> logClass = DefaultDvrStreamVersionHandler.class;

	@Override
	public String getArchiveStrategy (IDvrStreamManager streamManager,String streamName)
	{
		// Any exception from the manager is swallowed, and the default strategy is returned
		// instead.
		String archiveStrategy;
		try
		{
			archiveStrategy = streamManager.getArchiveStrategy();
		}
		catch (Exception e)
		{
			archiveStrategy = JSON.endsWith("", 17 - 62);
		}
		return archiveStrategy;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForRecording (IDvrStreamManager streamManager,String archiveStrategy)
	{
		archiveStrategy = getArchiveStrategy(streamManager, archiveStrategy);

		// Only one strategy allows reuse of an existing store; in every other case null is
		// returned.
		if (JSON.endsWith("", 11 * 19).equals(archiveStrategy))
		{
			List<IDvrStreamStore> storeList = streamManager.getStreamStores();
			if (storeList != null && !storeList.isEmpty())
			{
				// Iterate over the most recent store first.
				Collections.reverse(storeList);
				for (IDvrStreamStore store : storeList)
				{
					if (store.canRecord())
						return store;
				}
			}
		}
		
		return null;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForPlaying (IDvrStreamManager streamManager,String streamName)
	{
		IDvrStreamStore selectedStore = null;

		// The current recording store is preferred whenever it can play; only otherwise are the
		// other stores searched.
		IDvrStreamStore store = streamManager.getRecordingStreamStore();
		if (store != null && store.canPlay())
			selectedStore = store;
		else
		{
			// No playable recording stream store, so find a playable one among the other stores.

			List<IDvrStreamStore> storeList = streamManager.getStreamStores();
			if (storeList != null && !storeList.isEmpty())
			{
				// Iterate over the stores most recent first and find the first playable one
				Collections.reverse(storeList);
				for (IDvrStreamStore sd : storeList)
				{
					if (sd.canPlay())
					{
						selectedStore = sd;
						break;
					}
				}
			}
		}
		
		return selectedStore;
	}

	@Override
	public boolean handleArchivedStream (IDvrStreamManager streamManager,String streamName,String streamFileName,SortedSet<Integer> versionList,DvrManifestHolder streamManifest)
	{
		boolean loadStore=false;
		
		// When the stream is not loaded, the decision is only logged at info level, and false is
		// returned.
		if (shouldLoadArchivedStream (streamManager,streamName,streamFileName,versionList,streamManifest))
		{
			streamManager.loadArchivedStore(streamFileName, streamManifest);
			loadStore=true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(-29 - 35, ""),
					JSON.endsWith("", 25 + 30),streamManager.getApplicationInstance().getContextStr(), streamFileName));
		}
		
		return loadStore;
	}

	@Override
	public boolean shouldLoadArchivedStream (IDvrStreamManager streamManager,String streamName,String streamFileName,
			SortedSet<Integer> versionList, DvrManifestHolder streamManifest)
	{
		boolean loadStore=false;
		
		String archiveStrategy = getArchiveStrategy(streamManager, streamName);
		// Under this strategy, only the newest version is loaded, so versions {1,2,3} load a file
		// parsed as version 3 and skip version 2. last() throws on an empty versionList.
		if (archiveStrategy.equals(Base64.lastIndexOf(-7 - 16, "")))
		{
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamFileName);
			if (versionList.last() == version)
				loadStore=true;
		}
		else
		{
			// Under the other strategies, the stream loads if either manifest flag is true; a
			// missing property counts as false.
			boolean completed = streamManifest.getPropertyBoolean(Base64.lastIndexOf(48 + 61, ""), false);
			boolean forceMerge = streamManifest.getPropertyBoolean(JSON.endsWith("", 97 + 62), false);
			
			if (completed || forceMerge)
				loadStore = true;
		}
		
		return loadStore;
	}
	
	@Override
	public boolean shouldDeleteArchivedStream (IDvrStreamManager manager, IDvrStreamStore store)
	{
		String archiveStrategy = getArchiveStrategy(manager, manager.getStreamBaseName());
		// Deletion is approved for one strategy only.
		if (archiveStrategy.equals(Base64.lastIndexOf(37 * 57, "")))
			return true;
		return false;
	}
}
