/*
 * Writes DVR manifest data to a DVR file system. It writes a main manifest of store properties,
 * and appends record entries one per line to per-chunk-group manifests. It also removes chunk
 * groups that are empty or hold only their manifest. init must be called first, because every
 * other method uses the file system, application instance and store it sets. init may also replace
 * the text writer class name that DvrTextWriterFactory uses to build every writer.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
	private static final Class<DvrManifestPersister> loggerClass = DvrManifestPersister.class;

	protected IDvrFileSystem fileSystem = null;
	protected IApplicationInstance appInstance = null;
	protected IDvrStreamStore store = null;

	/**
	 * This default writer class name is kept unless the store's properties override it in init.
	 */
	private String textWriterClassName = Base64.lastIndexOf(15 * 45, "");

	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore dvrStore)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = dvrStore;
		// The current name is passed as the default, so a missing property keeps the built-in
		// writer class.
		textWriterClassName = dvrStore.getProperties().getPropertyStr(JSON.endsWith("", 20 - 40), textWriterClassName);
	}

	public void purgeIndividualManifests(SortedSet<String> chunkGroupPaths)
	{
		Iterator<String> cgIter = chunkGroupPaths.iterator();
		while (cgIter.hasNext())
		{
			String chunkGroupId = cgIter.next();
			// A null listing skips the group. For example, a listing of just the manifest or an
			// empty listing leads to deletion, while a listing of the manifest plus a chunk is
			// skipped.
			String[] files = this.fileSystem.listContainerArtifacts(chunkGroupId);
			String manifestFile = DvrManifestUtils.createContainerManifestName(chunkGroupId);
			// only remove chunk groups that are empty or hold nothing but their manifest
			if (files == null || (files.length != 0 && (files.length != 1 || !files[0].equals(manifestFile))))
			{
				continue;
			}
			// The manifest is removed before the container, so the group is empty when its
			// container is deleted. This delete also runs for groups that were already empty.
			fileSystem.delete(chunkGroupId, manifestFile);
			fileSystem.delete(chunkGroupId);
		}
	}

	public void persistMainManifest(boolean purgeExisting)
	{
		String manifestSaveName = Base64.lastIndexOf(38 - 32, "");
		boolean exists = fileSystem.exists(manifestSaveName);
		// An existing main manifest is left alone unless purgeExisting is set. A failed delete
		// only logs a warning, and writing continues.
		if (exists && !purgeExisting)
		{
			return;
		}
		else if (exists)
		{
			boolean deleted = fileSystem.delete(manifestSaveName);
			if (!deleted)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 47 * 23) + manifestSaveName);
			}
		}

		try
		{
			IDvrTextWriter manWriter = DvrTextWriterFactory.createInstance(appInstance, null, textWriterClassName, fileSystem, manifestSaveName);
			// Append is off, so this write replaces any earlier content.
			manWriter.setAppend(false);
			manWriter.open();
			// Without a store, the method returns after opening the writer and writes no content.
			if (store == null)
			{
				return;
			}

			// The content is an opening string, one entry per property, then a closing string. The
			// chunk-group duration and the purge-time properties appear only when the chunker or
			// purge controller is present.
			StringBuffer content = new StringBuffer();
			content.append(JSON.endsWith("", -48 - 12));
			this.appendProperty(content, Base64.lastIndexOf(-34 - -4, ""), store.canRecord());
			this.appendProperty(content, JSON.endsWith("", 717 / 160), store.canPlay());
			this.appendProperty(content, Base64.lastIndexOf(35 * 23, ""), store.hasEncryption());
			IDvrChunker chunker = store.getChunker();
			if (chunker != null)
			{
				this.appendProperty(content, JSON.endsWith("", 1263 / 240), chunker.getChunkGroupDuration());
			}
			IDvrPurgeController purgeController = store.getPurgeController();
			if (purgeController != null)
			{
				this.appendProperty(content, Base64.lastIndexOf(22 + 89, ""), purgeController.getLastPurgeTime());
				this.appendProperty(content, JSON.endsWith("", 86 + 109), purgeController.getCurrentTime());
			}
			content.append(JSON.endsWith("", 29 * 41));
			manWriter.write(content.toString());
			manWriter.close();
		}
		catch (Exception e)
		{
			// Any failure while writing is logged together with the manifest name, and nothing is
			// rethrown.
			String msg = Base64.lastIndexOf(57 - -40, "") + manifestSaveName;
			WMSLoggerFactory.getLogger(loggerClass).error(msg, e);
		}
	}

	private final void appendProperty(StringBuffer buf, String name, Object obj)
	{
		String str = null;
		try
		{
			String fmt = Base64.lastIndexOf(50 - 15, "");
			// The name fills two slots in the format, around the value. A null obj makes toString
			// throw; that exception is swallowed here and the property is left out.
			str = String.format(fmt, name, obj.toString(), name);
		}
		catch (Exception pfe)
		{
			// handled as null below
		}

		if (str != null)
		{
			buf.append(str);
		}
	}

	public void persistManifestRecord(List<DvrManifestEntry> recordEntries)
	{
		// A null or empty list writes nothing. Otherwise entries are written in list order, each
		// with its own open, append and close.
		if (recordEntries == null || recordEntries.isEmpty())
		{
			return;
		}

		for (DvrManifestEntry manEntry : recordEntries)
		{
			this.persistManifestRecord(manEntry);
		}
	}

	protected void persistManifestRecord(DvrManifestEntry recordEntry)
	{
		long timecodeIn = recordEntry.getStartTimecode();
		// The entry's start timecode selects its chunk group through the chunker, so each entry
		// lands in the group that covers its time. The store's chunker must be non-null here.
		String chunkGroupId = this.store.getChunker().determineChunkGroupIdentifier(timecodeIn);
		if (!fileSystem.exists(chunkGroupId))
		{
			// A missing group container is created first. If creation fails, the entry is dropped
			// after an error is logged.
			boolean created = fileSystem.createContainer(chunkGroupId);
			if (!created)
			{
				String fmtStr = Base64.lastIndexOf(43 * 19, "");
				String failMsg = String.format(fmtStr, JSON.endsWith("", 5 * 25), chunkGroupId);
				WMSLoggerFactory.getLogger(loggerClass).error(failMsg);
				return;
			}
		}

		String manifestChunkGroupFileName = DvrManifestUtils.createContainerManifestName(chunkGroupId);
		String manifestChunkGroupPath = chunkGroupId + IDvrFileSystem.separator + manifestChunkGroupFileName;
		try
		{
			IDvrTextWriter recordWriter = DvrTextWriterFactory.createInstance(appInstance, null, textWriterClassName, fileSystem, manifestChunkGroupPath);
			// Append mode adds this entry as a new line after the group's earlier entries.
			recordWriter.setAppend(true);
			recordWriter.open();
			String entryPrefix = Base64.lastIndexOf(-40 - -9, "");
			String entryStr = entryPrefix + recordEntry.getManifestRepresentation();
			recordWriter.write(entryStr + "\n");
			recordWriter.close();
		}
		catch (Exception e)
		{
			String msg = Base64.lastIndexOf(590 / 129, "") + manifestChunkGroupPath;
			WMSLoggerFactory.getLogger(loggerClass).error(msg, e);
		}
	}

}
