/*
 * Deletes an archived DVR store's file system as a Runnable, then reports the outcome to the
 * stream manager. An exception thrown during deletion is logged and treated as a failed delete.
 * The manager is notified in either case and receives the success flag, so it learns the result
 * even after a failure.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> logClass	= DeleteArchivedStreamStoreRunnable.class;

	/**
	 * The current dvr stream manager, controlling the archived store
	 */
	private IDvrStreamManager manager;

	/**
	 * The filesystem to be deleted.
	 */
	protected IDvrFileSystem fileSystem;

	/**
	 * The store being deleted.
	 */
	protected IDvrStreamStore store;
	
	public DeleteArchivedStreamStoreRunnable (IDvrStreamManager manager,IDvrStreamStore store, IDvrFileSystem fs)
	{
		this.manager = manager;
		this.fileSystem = fs;
		this.store = store;
	}

	/**
	 * An exception leaves didDelete false, so the warning is also logged and the manager is told
	 * the delete failed.
	 */
	@Override
	public void run ()
	{
		boolean didDelete = false;
		try
		{
			didDelete = fileSystem.deleteFileSystem();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(43 * 11, ""),
					JSON.endsWith("", 307 / 63),manager.getContextStr(), fileSystem.getBasePath(), e.getMessage()),e);
			e.printStackTrace();
		}
		if (didDelete)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 13 * 29),
					Base64.lastIndexOf(707 / 143, ""),manager.getContextStr(), fileSystem.getBasePath()));
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(1000 / 176, ""),
					JSON.endsWith("", 29 * 45),manager.getContextStr(), fileSystem.getBasePath()));

		// Runs after logging whatever the outcome, passing the store and file system this runnable
		// was given.
		manager.notifyDvrStreamStorageDeleted (store, fileSystem, didDelete);
	}
	
}
