/*
 * Records live stream chunks to a file-system-backed DVR store and serves them back for playback.
 * The constructor fixes the container path. init then optionally loads a chunk interceptor that
 * can veto individual chunks before the base class stores them. initializeStorageSystem builds the
 * file system and manifest writer once, and createManifest wraps that writer in a persisted
 * manifest. Reads resolve a manifest entry to its artifact path, while purging deletes each
 * expired chunk file and then asks the writer to purge the manifests of every distinct container
 * those chunks lived in.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Implements recording related functionality to save live stream chunks to disk or other physical storage device.
 */
public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
    private static final Class<DvrRecordableStreamStore> logClass = DvrRecordableStreamStore.class;

    /**
     * Guards the one-time setup in initializeStorageSystem; once true, later calls leave the
     * existing file system and manifest writer untouched.
     */
    protected boolean storageSystemInitialized;
    /**
     * Root location handed to the file system factory, built as the application context string,
     * the file system separator and the normalized stream name.
     */
    protected String streamContainer;

    /**
     * Stays null unless init finds a non-empty delegate class name in the properties; while null,
     * every chunk is passed to the base store.
     */
    private IDvrChunkInterceptorDelegate chunkInterceptor = null;

    public DvrRecordableStreamStore(IDvrStreamManager dvrManager, String name)
    {
        super(dvrManager, name);
        super.canRecord = true;
        super.canPlay = true;

        // Computed here so it is already set when initializeStorageSystem later passes it to the
        // file system factory.
        this.streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), name);
    }

    @Override
    public DvrChunkStorageInfo storeChunks(int audioTimecode, DvrPacketHolder videoData, int videoTimecode,
            DvrPacketHolder audioData, int metaTimecode, DvrPacketHolder metaData)
    {
        // The interceptor is consulted only when one was configured; a true answer, or no
        // interceptor, stores the chunk normally.
        if (chunkInterceptor == null || chunkInterceptor.shouldStoreChunk(audioTimecode, videoData, videoTimecode, audioData, metaTimecode, metaData))
        {
            return super.storeChunks(audioTimecode, videoData, videoTimecode, audioData, metaTimecode, metaData);
        }

        // When the interceptor declines, nothing is written and the caller gets a storage info
        // built from -1L rather than null.
        DvrChunkStorageInfo result = new DvrChunkStorageInfo(-1L);
        return result;
    }

    @Override
    public void init()
    {
        super.init();

        // A missing property yields the empty default, which leaves chunkInterceptor null.
        String chunkInterceptorDelegate = this.properties.getPropertyStr(JSON.endsWith("", 35 * 47), "");

        if (!StringUtils.isEmpty(chunkInterceptorDelegate))
        {
            this.chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, chunkInterceptorDelegate);
        }
    }

    /**
     * Creates the file system and manifest writer on the first call.
     */
    @Override
    protected void initializeStorageSystem()
    {
        if (!storageSystemInitialized)
        {
            IApplicationInstance appInst = this.dvrManager.getApplicationInstance();

            super.fileSystem = DvrFileSystemFactory.createInstance(appInst,
                    this.dvrManager.getDvrFileSystemClass(), this.dvrManager.getDvrStorageDir(), streamContainer);

            // The writer is given the file system assigned just above, so the two assignments must
            // keep this order.
            super.manifestWriter = DvrManifestWriterFactory.createInstance(appInst,
                    this.manifestPersisterClass, this.fileSystem, this);

            // check for folder existence and create it if missing
            if (!super.fileSystem.doesFileSystemExist())
            {
                if (super.fileSystem.createFileSystem())
                {
                }
                else
                {
                    String logThrs = String.format(Base64.lastIndexOf(8 + 31, ""), JSON.endsWith("", 39 - 54), getContextStr(), super.fileSystem);
                    WMSLoggerFactory.getLogger(logClass).error(logThrs);
                }
            }

            // Set even when createFileSystem failed and only an error was logged, so later calls
            // do not retry creating the storage.
            storageSystemInitialized = true;
        }
    }

    @Override
    protected void stopIfMaximumRecordingReached()
    {
        // 8 = audio, 9 = video
        int streamType = 8;

        // The video duration takes precedence whenever the stream has video; otherwise the audio
        // duration is used.
        if (hasVideo())
        {
            streamType = 9;
        }

        if (manifest == null)
        {
            return;
        }

        // Example: a maximum of 3600 seconds gives a limit of 3600 * 1000 * 1.1 = 3,960,000 ms, so
        // recording stops only once more than that is recorded. A maximum of zero or less disables
        // the check.
        long recordedDurationMs = manifest.getRecordedDuration(streamType);

        // allow 10% over the configured maximum before stopping
        if (super.maxRecordingLengthSeconds > 0L && recordedDurationMs > super.maxRecordingLengthSeconds * 1000L * 1.1)
        {
            String warn = String.format(JSON.endsWith("", 334 / 49), getContextStr(), Long.valueOf(super.maxRecordingLengthSeconds));
            WMSLoggerFactory.getLogger(logClass).warn(warn);

            this.stopRecording();
        }
    }

    /**
     * Instantiates the purge controller to manage automatic removal of stale content.
     */
    @Override
    protected void initPurgeController()
    {
        super.purgeController = DvrPurgeControllerFactory.createInstance(this, this.purgeControlClass);
    }

    /**
     * Example: a context string "app/inst" and a stream name normalizing to "cam1" give
     * "app/inst", the separator, then "cam1".
     */
    protected String initStreamContainer(IApplicationInstance appInst, String streamName)
    {
        String cleanedStreamName = normalizeStreamName(streamName);
        String result = appInst.getContextStr() + IDvrFileSystem.separator + cleanedStreamName;
        return result;
    }

    @Override
    protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry)
    {
        DvrChunk result = null;
        DvrChunkArtifact chunkArtifact = entry.getDvrArtifact();
        // Loads the chunk from the path recorded in the entry's artifact rather than from the
        // manifest itself.
        result = DvrChunkReaderUtils.retrieveChunk(this, this.dvrManager.getApplicationInstance(), chunkArtifact.getPath());
        return result;
    }

    @Override
    public void createManifest()
    {
        super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
        super.manifest.initialize();
        // The loaded flag is raised only after initialize returns.
        super.isManifestLoaded = true;
    }

    /**
     * Adds to the caller's set instead of returning a new one; a null collection leaves the set
     * unchanged.
     */
    protected void getUniqueContainerSet(SortedSet<String> result, Collection<DvrManifestEntry> dvrItems)
    {
        if (dvrItems == null)
        {
            return;
        }

        for (DvrManifestEntry entry : dvrItems)
        {
            addUniqueContainer(result, entry);
        }
    }

    protected void addUniqueContainer(SortedSet<String> result, DvrManifestEntry entry)
    {
        // Null entries and entries that are not chunk entries carry no container and are skipped,
        // as are chunk entries without an artifact.
        if (entry == null || !(entry instanceof DvrManifestChunkEntry))
        {
            return;
        }

        DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) entry;
        DvrChunkArtifact chunkArtifact = chunkEntry.getDvrArtifact();

        if (chunkArtifact != null)
        {
            // The sorted set drops duplicates, so each container appears once however many chunks
            // share it.
            result.add(chunkArtifact.container);
        }
    }

    @Override
    protected void removeArtifacts(Collection<DvrManifestEntry> expiredItems)
    {
        // Returns early for an empty batch, or when the storage system has not yet been created
        // and there is nothing to delete from.
        if (expiredItems == null || expiredItems.isEmpty() || fileSystem == null)
        {
            return;
        }

        SortedSet<String> containers = new TreeSet<String>();
        // Containers are gathered before any file is deleted, so the manifest purge below covers
        // every container touched by this batch.
        getUniqueContainerSet(containers, expiredItems);

        for (DvrManifestEntry dvrItem : expiredItems)
        {
            if (dvrItem == null || !(dvrItem instanceof DvrManifestChunkEntry))
            {
                continue;
            }

            DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) dvrItem;
            DvrChunkArtifact chunkArtifact = chunkEntry.getDvrArtifact();
            super.fileSystem.delete(chunkArtifact.getPath());
        }

        // Runs once for the whole batch, after all chunk files are deleted.
        super.manifestWriter.purgeIndividualManifests(containers);
    }

}
