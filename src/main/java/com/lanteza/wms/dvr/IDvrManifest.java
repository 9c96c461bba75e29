/*
 * Contract that DvrManifestBase fulfils: per-type channel manifests that entries are added to,
 * purged from and imported into, plus next-index counters for new entries. Queries take an entry
 * type and a time or index, and return entries, counts or adjusted times. serialize and
 * deserialize round-trip the whole manifest, with omitEntries passed on to each channel's
 * serialization. getTimeMap exposes the type 998 channel used to convert packet or UTC time.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void addToManifest(List<DvrManifestEntry> entries);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup entryRanges);
	public void importManifest(IDvrManifest source, boolean persist);

	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();

	public int getNextChunkIndex();
	public int getNextTimeMapIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();

	public DvrChannelManifest getManifestChannel(int type);
	public IDvrTimeMap getTimeMap();
	public long getDvrTime(int type);
	public long getRecordedDuration(int type);

	public DvrManifestCodecEntry getCodecEntryForTime(long time);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time);

	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit);
	public List<DvrManifestEntry> getLiveEntries(int type, long startTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit);
	public int getNumberLiveEntries(int type, long startTime);
	public int getNumberRecordedEntries(int type, long startTime, long endTime);
	public long getClosestStartTime(int type, long time);
	public long expandStartTime(int type, long startTime);
	public long expandEndTime(int type, long endTime);

	public byte[] serialize(boolean omitEntries);
	public void deserialize(byte[] data);
}
