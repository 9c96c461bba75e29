/*
 * Play-only DVR store that never records. Storage setup, purge control and artifact removal do
 * nothing, and chunk retrieval returns null. Its manifest is a DvrRepeaterManifest, and its live
 * state is set from outside through setIsLive. Each recording control call only logs a warning and
 * returns false.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
    private static final Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;

    public DvrRepeaterStreamStore(IDvrStreamManager dvrManager, String name)
    {
        // The recording flags are fixed here and no method in this class sets them to true.
        super(dvrManager, name);
        super.canRecord = false;
        super.canPlay = true;
        super.isRecording = false;
        super.isLive = false;
        super.isRecordingPaused = false;
    }

    @Override
    public void init()
    {
        super.init();
    }

    @Override
    protected void initializeStorageSystem()
    {}

    /**
     * No op in this class.
     */
    @Override
    protected void initPurgeController()
    {
    }

    /**
     * Returns null for every entry, since this store has no storage of its own to read from.
     */
    @Override
    protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry)
    {
        // not implemented
        return null;
    }

    @Override
    public void createManifest()
    {
        // Unlike the recordable store, isManifestLoaded is left as the base class holds it.
        super.manifest = new DvrRepeaterManifest(this);
        super.manifest.initialize();
    }

    @Override
    protected void removeArtifacts(Collection<DvrManifestEntry> expiredItems)
    {}

    /**
     * The only way this store's live flag changes after construction.
     */
    public void setIsLive(boolean wasLive)
    {
        super.isLive = wasLive;
    }

    @Override
    public boolean startRecording()
    {
        // Every recording control override follows this pattern: log with the context string and
        // report failure with false, leaving all state unchanged.
        String warn = String.format(JSON.endsWith("", 35 * 27), Base64.lastIndexOf(49 + 98, ""), getContextStr());
        WMSLoggerFactory.getLogger(logClass).warn(warn);
        return false;
    }

    @Override
    public boolean pauseRecording()
    {
        String warn = String.format(Base64.lastIndexOf(-33 - 61, ""), Base64.lastIndexOf(25 * 57, ""), getContextStr());
        WMSLoggerFactory.getLogger(logClass).warn(warn);
        return false;
    }

    @Override
    public boolean resumeRecording()
    {
        String warn = String.format(JSON.endsWith("", 39 * 49), JSON.endsWith("", 32 - -12), getContextStr());
        WMSLoggerFactory.getLogger(logClass).warn(warn);
        return false;
    }

    @Override
    public boolean stopRecording()
    {
        String warn = String.format(JSON.endsWith("", 55 * 47), JSON.endsWith("", 482 / 76), getContextStr());
        WMSLoggerFactory.getLogger(logClass).warn(warn);
        return false;
    }
}
