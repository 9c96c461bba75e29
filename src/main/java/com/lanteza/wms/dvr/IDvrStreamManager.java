/*
 * Manages the DVR stores of one stream base name in an application instance. It tracks which store
 * records and which streams by default, starts, stops, pauses and resumes recording, and loads or
 * deletes archived stores. Packets reach storage through storeChunks, which takes the last, new
 * and next packet groups with their sequence numbers, and through storeOnMetadata. It registers
 * recording and store listeners and offers notify calls for time resets and storage deletion. It
 * exposes settings such as the DVR window, minimum available chunks, archive strategy, storage
 * directory and the reader, writer and file system class names. A further group of calls carries
 * manifests, added entries, purges and state changes by stream name, and supplies repeater items
 * by sequence; DvrPurgeControllerBase sends its purge ranges through purgeManifestEntries.
 * Encryption is reached through a delegate, a repeater shared secret and the list of current
 * encryptions.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;

import java.util.List;

public interface IDvrStreamManager
{
	public String getContextStr();
	public IApplicationInstance getApplicationInstance();
	public WMSProperties getProperties();
	public void touch(long timeNow);
	public boolean isActive();

	public String getStreamBaseName();
	public String getPacketizerName();

	public IDvrStreamStore getRecordingStreamStore();
	public void setRecordingStreamStore(IDvrStreamStore store);
	public IDvrStreamStore getDefaultStreamingStore();
	public void setDefaultStreamingStore(IDvrStreamStore store);
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getHighestVersionedStore();
	public int getHighestVersion();
	public IDvrStreamStore getStreamStore(String streamName);

	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public void resetStream();

	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder manifestHolder);
	public void deleteArchivedStore(String streamName);

	public DvrChunkStorageInfo storeChunks(int lastSequence, DvrPacketHolder lastPackets, int newSequence, DvrPacketHolder newPackets, int nextSequence, DvrPacketHolder nextPackets);
	public boolean storeOnMetadata(long seqToStore, long absPacketTimestamp, AMFPacket metaDataPacket);

	public void addDvrRecordingListener(IDvrRecordingListener l);
	public void removeDvrRecordingListener(IDvrRecordingListener l);
	public void notifyTimeReset(IDvrStreamStore recordingStore, long previousAbsEpochTime, long currentAbsEpochTime, TimeMapRecord timeMapRecord);

	public void addDvrStoreListener(IDvrStoreListener l);
	public void removeDvrStoreListener(IDvrStoreListener l);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean deleteFiles);

	public int getDvrStorageWindowSeconds();
	public int getMinimumAvailableChunks();
	public String getArchiveStrategy();
	public String getDvrStorageDir();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler);
	public String getChunkReaderClass();
	public String getChunkWriterClass();
	public String getDvrFileSystemClass();

	public void initialManifest(String sourceStreamName, IDvrManifest manifest);
	public void initialManifestEnd(String streamNameBase);
	public void initialAttributes(String streamNameBase, int dvrWindowSecs);
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterList);
	public void purgeManifestEntries(String streamNameBase, DvrManifestEntryRangeGroup rangeGroup);
	public void addManifestEntries(String streamNameBase, List<DvrManifestEntry> manifestEntries);
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterList, long lowSeqId);
	public long getRepeaterLastSeqence();
	public void addRepeaterHeartBeatItem();
	public void stateChange(String streamName, DvrStreamStoreState state);

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();
	public List<IDvrEncryptionInfo> getCurrentEncryptions();
}
