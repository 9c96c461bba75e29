/*
 * Declares what a DVR store for one stream offers: lifecycle calls, recording control, storing
 * chunks and onMetadata packets, and looking up chunks and manifest entries by time or index. It
 * also hands out the parts a store is built from, such as the file system, manifest, chunker, time
 * mapper and purge controller, so other components reach them through the store.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

public interface IDvrStreamStore
{
	public void init();
	public void start();
	public void shutdown();
	public void reset();
	public void createManifest();

	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();

	public boolean canRecord();
	public void setCanRecord(boolean canRecord);
	public boolean canPlay();
	public void setCanPlay(boolean canPlay);
	public boolean hasEncryption();
	public void setHasEncryption(boolean hasEncryption);

	public boolean isRecordingPaused();
	public boolean isRecording();
	public boolean isLive();
	public boolean isLoaded();

	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();

	/**
	 * Video, audio and data each come as a duration and packet holder pair in one call, so one
	 * call covers all three tracks of the same span.
	 */
	public DvrChunkStorageInfo storeChunks(int videoChunkDuration, DvrPacketHolder videoPacketHolder, int audioChunkDuration, DvrPacketHolder audioPacketHolder, int dataChunkDuration, DvrPacketHolder dataPacketHolder);
	public boolean storeOnMetadata(long timecode, long utcTime, AMFPacket packet);

	public DvrChunk getDvrChunkAtTime(int dvrType, long time);
	/**
	 * Takes a threshold in addition to the time, unlike getDvrChunkAtTime.
	 */
	public DvrChunk getDvrChunkNearTime(int dvrType, long time, long threshold);
	public DvrChunk getDvrChunkByIndex(int dvrType, int index);

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTime(int type, long time);
	/**
	 * Live and recorded entries are queried separately; each query starts from a timecode and is
	 * capped at limit entries.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int dvrType, long timecode, int limit);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int dvrType, long timecode, int limit);
	public long getClosestStartTime(int dvrType, long time);

	public void purgeEntries(DvrManifestEntryRangeGroup entryRanges);
	public void addManifestEntries(List<DvrManifestEntry> entries);

	public void addDvrChunkListener(IDvrStoreChunkListener listener);
	public void removeDvrChunkListener(IDvrStoreChunkListener listener);

	public String getStreamName();
	public String getContextStr();
	public DvrTimeMapper getTimeMapper();
	public IDvrPurgeController getPurgeController();
	public int getDvrStorageWindowSeconds();
	public void setDvrStorageWindowSeconds(int windowSeconds);
	public IDvrChunker getChunker();
	public IDvrFileSystem getFileSystem();
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public IDvrManifest getManifest();
	public IDvrStreamManager getDvrManager();

	public String getCupertinoMediaName();
	public String getSmoothRandomString();
	public String getSanJoseRandomString();
}
