/*
 * Purges stores at most once per purgeInterval of DVR time, and only when the purge point, current
 * time minus the window, has moved past the last one. Each purge gathers a range for audio, video
 * and data and hands the group to the stream manager by stream name. init must come first, since
 * setCurrentDvrTime reads the store.
 */
package com.lanteza.wms.dvr;

/**
 * Keeps a store within its DVR window: as the current DVR time advances, the audio, video and data entries that
 * ended before the start of the window are purged from the store.
 */
public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	private static final int[] PURGE_TYPES = {8, 9, 18};

	protected IDvrStreamStore store = null;
	protected long dvrWindowSize = 0;
	protected long currentDvrTime = 0;
	protected long lastDvrTimePurgeOccurred = 0;
	protected long lastPurgeTime = 0;
	protected long nextPurgeTime = 0;
	protected long purgeInterval = 1000;

	public void init(IDvrStreamStore store)
	{
		this.store = store;
	}

	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	public void setCurrentDvrTime(long dvrTime)
	{
		this.currentDvrTime = dvrTime;
		// Re-read on each call, in ms, so a changed window applies at once. A window of 0 or less
		// disables purging. Example: 60 s and 125000 give a purge point of 65000.
		this.dvrWindowSize = store.getDvrStorageWindowSeconds() * 1000L;
		if (dvrWindowSize > 0 && dvrTime >= nextPurgeTime)
			purge();
	}

	protected void purge()
	{
		long purgeDvrTime = currentDvrTime - dvrWindowSize;
		IDvrManifest manifest = store.getManifest();
		if (purgeDvrTime <= lastDvrTimePurgeOccurred || manifest == null)
			return;

		DvrManifestEntryRangeGroup rangeGroup = new DvrManifestEntryRangeGroup();
		for (int type : PURGE_TYPES)
		{
			DvrChannelManifest channel = manifest.getManifestChannel(type);
			if (channel != null && !channel.isEmpty())
				rangeGroup.addRange(channel.getLiveRangeEndingBeforeTime(purgeDvrTime));
		}

		// Recorded even when no range was found, so the same purge point is not retried.
		lastDvrTimePurgeOccurred = purgeDvrTime;
		lastPurgeTime = System.currentTimeMillis();
		nextPurgeTime = currentDvrTime + purgeInterval;

		if (!rangeGroup.isEmpty())
			store.getDvrManager().purgeManifestEntries(store.getStreamName(), rangeGroup);
	}
}
