/*
 * Maps stream times in a given time scale to linear DVR time through TimeMapRecord entries, and
 * finds recorded manifest entries by time or by index range.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap
{
	public List<TimeMapRecord> getTimeMap();
	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale);
	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean include);
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
	public DvrManifestEntry getLastRecordedEntry();
}
