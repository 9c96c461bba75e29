/*
 * Notified when a DVR stream store is created, initialized and destroyed, when a manager loads its
 * storage, and when it is deleted from a file system, with or without its files.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore store);
	public void dvrStreamStoreInit(IDvrStreamStore store);
	public void dvrStreamStoreDestroy(IDvrStreamStore store);
	public void dvrStreamStorageLoaded(IDvrStreamManager dvrManager, IDvrStreamStore store);
	public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fileSystem, boolean deleteFiles);
}
