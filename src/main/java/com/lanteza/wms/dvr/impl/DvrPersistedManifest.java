/*
 * Keeps a persisted copy in step with the in-memory manifest by calling the base class first and
 * then the persister. initialize and refreshManifest rewrite the main manifest, with false and
 * true respectively, and purgeEntries rewrites it with true. addToManifest persists only the
 * records just added. With a null persister the class behaves like DvrManifestBase.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

/**
 * Issues actions on the write manifest persister to update playlist persistence on add and purge of entries and forced full refreshes.
 */
public class DvrPersistedManifest extends DvrManifestBase {

	
	protected IDvrManifestPersister manifestWriter;
	
	public DvrPersistedManifest(DvrStreamStoreBase owner, IDvrManifestPersister writer) {
		super(owner);		
		manifestWriter = writer;
	}
	
	@Override
	public void initialize() {	
		super.initialize();
		if (manifestWriter != null)
			manifestWriter.persistMainManifest(false);
	}
	
	@Override
	public void refreshManifest() {
		// When refresh is disabled, neither the base refresh nor the persist runs.
		if (super.disableManifestRefresh) {
			return;
		}
		super.refreshManifest();
		if (manifestWriter != null) {
			manifestWriter.persistMainManifest(true);
		}
	}
	
	@Override
	public void addToManifest(List<DvrManifestEntry> entries) {
		// The base update runs first, so that the persisted record follows the manifest state.
		super.addToManifest(entries);
		if (manifestWriter != null) {
			manifestWriter.persistManifestRecord(entries);
		}
	}
	
	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup range) {
		List<DvrManifestEntry> out = super.purgeEntries(range);
		if (manifestWriter != null) {
			manifestWriter.persistMainManifest(true);
		}
		return out;
	}
}
