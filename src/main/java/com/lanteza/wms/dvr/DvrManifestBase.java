/*
 * Holds one DvrChannelManifest per entry type in a TreeMap, locking on that map, and keeps four
 * next-index counters that only grow. Entries come in through addToManifest, importManifest or
 * deserialize, and each one raises its type's counter past its index. purgeEntries trims channels
 * by range, and the per-type getters delegate to the channel or return a fallback when it is
 * absent. serialize and deserialize share a layout of a version byte, a channel count, then type,
 * length and bytes per channel. The inner time-map channel converts packet or UTC times to DVR
 * time.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The manifest of a DVR stream store: one channel manifest per entry type (0 onMetadata, 8 audio, 9 video,
 * 18 data, 998 time map, 999 codec).
 */
public class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;
	/**
	 * initialize creates these six types, and importManifest copies only these, in this order.
	 */
	private static final int[] CHANNEL_TYPES = {0, 8, 9, 18, 998, 999};

	/**
	 * Passed with PLAYLIST_TRIM_COUNT to the constructor of every channel this class creates.
	 */
	protected static final int LOOKBACK = 10;
	protected static final int PLAYLIST_TRIM_COUNT = 2;

	protected DvrStreamStoreBase owner;
	protected boolean disableManifestRefresh = false;
	/**
	 * Keyed by entry type. TreeMap keeps ascending type order, which is the order serialize writes
	 * channels in.
	 */
	protected final TreeMap<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();

	/**
	 * Shared by audio (8), video (9), data (18) and any type other than 0, 998 or 999, so their
	 * chunk indexes form one sequence.
	 */
	private int nextChunkIndex = 0;
	private int nextTimeMapIndex = 0;
	private int nextCodecIndex = 0;
	private int nextMetadataIndex = 0;

	public DvrManifestBase(DvrStreamStoreBase owner)
	{
		this.owner = owner;
	}

	public void initialize()
	{
		// Creating the six channels up front lets hasVideo and the getters find an empty channel
		// instead of null.
		synchronized(channels)
		{
			for (int type : CHANNEL_TYPES)
				getOrCreateChannel(type);
		}
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.disableManifestRefresh = disable;
	}

	/**
	 * Brings the next index counters up to the content of the channels.
	 */
	public void refreshManifest()
	{
		// Counters only rise, because countIndex takes a max. Empty channels are skipped and leave
		// counters unchanged.
		synchronized(channels)
		{
			for (DvrChannelManifest channel : channels.values())
			{
				if (!channel.isEmpty())
					countIndex(channel.getType(), channel.getLastRecordedIndex());
			}
		}
	}

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		if (entries != null)
			addEntries(entries);
	}

	/**
	 * Example: nextChunkIndex 40 and an audio entry with index 41 give 42; a later video entry
	 * with index 10 leaves it at 42.
	 */
	private final void countIndex(int type, int index)
	{
		switch (type)
		{
		case 0:
			nextMetadataIndex = Math.max(nextMetadataIndex, index + 1);
			break;
		case 998:
			nextTimeMapIndex = Math.max(nextTimeMapIndex, index + 1);
			break;
		case 999:
			nextCodecIndex = Math.max(nextCodecIndex, index + 1);
			break;
		default:
			nextChunkIndex = Math.max(nextChunkIndex, index + 1);
			break;
		}
	}

	/**
	 * Purges each channel up to the end index of its range (keeping the channel's look back entries).
	 */
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup entryRanges)
	{
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		if (entryRanges == null)
			return purged;
		synchronized(channels)
		{
			// A range whose type has no channel, an empty range, or an empty channel is skipped.
			// Purged entries from all channels are gathered into one list.
			for (DvrManifestEntryRange range : entryRanges.ranges)
			{
				DvrChannelManifest channel = channels.get(range.getType());
				if (channel != null && !range.isEmpty() && !channel.isEmpty())
					purged.addAll(channel.purge(range.getEndIndex()));
			}
		}
		return purged;
	}

	public void importManifest(IDvrManifest source, boolean persist)
	{
		if (source == null)
			return;
		// Only the six known types are copied; entries of other types in the source are left
		// behind.
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int type : CHANNEL_TYPES)
			entries.addAll(source.getRecordedEntries(type));
		// With persist, the overridable public addToManifest is called, so an override takes part.
		// Without it, entries go straight to addEntries.
		if (persist)
			addToManifest(entries);
		else
			addEntries(entries);
	}

	private final void addEntries(List<DvrManifestEntry> entries)
	{
		synchronized(channels)
		{
			for (DvrManifestEntry entry : entries)
			{
				// Null entries are skipped. A channel for a new type is created on demand, so any
				// type is accepted.
				if (entry == null)
					continue;
				getOrCreateChannel(entry.getType()).addToManifest(entry);
				countIndex(entry.getType(), entry.getIndex());
			}
		}
	}

	/**
	 * Callers must already hold the lock on channels; this method does not take it, and each
	 * caller shown does.
	 */
	private final DvrChannelManifest getOrCreateChannel(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		if (channel == null)
		{
			// Type 998 gets the DvrTimeMapChannel subclass, which is what lets getTimeMap cast the
			// channel to IDvrTimeMap.
			channel = type == 998 ? new DvrTimeMapChannel() : new DvrChannelManifest(type, false, LOOKBACK, PLAYLIST_TRIM_COUNT);
			// A null owner leaves the channel without a context string.
			if (owner != null)
				channel.setContextStr(owner.getContextStr());
			channels.put(type, channel);
		}
		return channel;
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		synchronized(channels)
		{
			return channels.get(type);
		}
	}

	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	public boolean hasData()
	{
		return hasEntries(18);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel != null && !channel.isEmpty();
	}

	public int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	public int getNextTimeMapIndex()
	{
		return nextTimeMapIndex;
	}

	public int getNextCodecIndex()
	{
		return nextCodecIndex;
	}

	public int getNextMetadataIndex()
	{
		return nextMetadataIndex;
	}

	public IDvrTimeMap getTimeMap()
	{
		// The cast holds because getOrCreateChannel builds channel 998 as a DvrTimeMapChannel,
		// also during deserialize.
		return (IDvrTimeMap)getOrCreateTimeMap();
	}

	private final DvrChannelManifest getOrCreateTimeMap()
	{
		synchronized(channels)
		{
			return getOrCreateChannel(998);
		}
	}

	/**
	 * This getter and those below return -1, the given time, null, zero or a new empty list when
	 * the type has no channel.
	 */
	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? -1 : channel.getDvrTime();
	}

	public long getRecordedDuration(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? -1 : channel.getRecordedDuration();
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long time)
	{
		DvrChannelManifest channel = getManifestChannel(999);
		return channel == null ? null : (DvrManifestCodecEntry)channel.getRecordedEntryStartingBeforeTime(time, true);
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time)
	{
		DvrChannelManifest channel = getManifestChannel(0);
		return channel == null ? null : (DvrManifestOnMetadataEntry)channel.getRecordedEntryStartingBeforeTime(time, true);
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(time);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime, endTime);
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(startTime, limit);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(startTime);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(startTime, limit);
	}

	public int getNumberLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(startTime);
	}

	public int getNumberRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(startTime, endTime);
	}

	public long getClosestStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// With no channel, the requested time comes back unchanged.
		return channel == null ? time : channel.getClosestStartTime(time);
	}

	public long expandStartTime(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? startTime : channel.expandStartTime(startTime);
	}

	public long expandEndTime(int type, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? endTime : channel.expandEndTime(endTime);
	}

	public byte[] serialize(boolean omitEntries)
	{
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytesOut);
		try
		{
			List<DvrChannelManifest> channelList;
			// Only the list of channels is copied under the lock. Each channel serializes after
			// the lock is released.
			synchronized(channels)
			{
				channelList = new ArrayList<DvrChannelManifest>(channels.values());
			}
			// Version 1, channel count, then per channel: type, length, bytes. Example: two
			// channels of 10 and 20 bytes make 1 + 4 + (8 + 10) + (8 + 20) = 51 bytes.
			out.writeByte(1);
			out.writeInt(channelList.size());
			for (DvrChannelManifest channel : channelList)
			{
				byte[] data = channel.serialize(omitEntries);
				out.writeInt(channel.getType());
				out.writeInt(data.length);
				out.write(data);
			}
		}
		catch (Exception e)
		{
			// On failure the error is logged and the bytes written so far are returned, so the
			// result can be partial.
			WMSLoggerFactory.getLogger(logClass).error("serialize: " + e.toString());
		}
		return bytesOut.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		try
		{
			// ByteBuffer reads big-endian by default, matching the DataOutputStream writes in
			// serialize.
			ByteBuffer in = ByteBuffer.wrap(data);
			// Read and ignored; any version value is accepted.
			in.get(); // version
			int count = in.getInt();
			synchronized(channels)
			{
				// Old channels are dropped first, so channels missing from the data disappear. The
				// counters are not reset, and the refresh afterward can only raise them.
				channels.clear();
				for (int i = 0; i < count; i++)
				{
					int type = in.getInt();
					byte[] channelData = new byte[in.getInt()];
					in.get(channelData);
					// Rebuilding through getOrCreateChannel makes a type 998 channel a
					// DvrTimeMapChannel again.
					getOrCreateChannel(type).deserialize(channelData);
				}
			}
			// Runs after the lock is released and takes the lock itself.
			refreshManifest();
		}
		catch (Exception e)
		{
			// A short buffer throws BufferUnderflowException, which is logged here, leaving the
			// channels partly rebuilt.
			WMSLoggerFactory.getLogger(logClass).error("deserialize: " + e.toString());
		}
	}

	/**
	 * The time map channel: each time map entry starts a run of DVR time that maps linearly onto packet and UTC time.
	 */
	private final class DvrTimeMapChannel extends DvrChannelManifest implements IDvrTimeMap
	{
		DvrTimeMapChannel()
		{
			super(998, false, LOOKBACK, PLAYLIST_TRIM_COUNT);
		}

		public List<TimeMapRecord> getTimeMap()
		{
			List<TimeMapRecord> records = new ArrayList<TimeMapRecord>();
			// The cast assumes every entry in this channel is a DvrManifestTimeMapEntry. Entries
			// without a mapping are skipped.
			for (DvrManifestEntry entry : getRecordedEntries())
			{
				TimeMapRecord record = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
				if (record != null)
					records.add(record);
			}
			return records;
		}

		private final long startOf(TimeMapRecord record, IDvrConstants.DvrTimeScale timeScale)
		{
			// DVR_TIME, and any scale not listed, uses dvrTime.
			switch (timeScale)
			{
			case PACKET_TIME:
				return record.packetTimecode;
			case UTC_TIME:
				return record.utcTimecode;
			default:
				return record.dvrTime;
			}
		}

		/**
		 * A run lasts until the next record's DVR start. The last run lasts until the latest DVR
		 * time of audio, video or data, floored at 0. Example: records at DVR 0 and 5000 with
		 * video at 8000 give 5000 and 3000.
		 */
		private final long lengthOf(List<TimeMapRecord> records, int i)
		{
			if (i + 1 < records.size())
				return records.get(i + 1).dvrTime - records.get(i).dvrTime;
			long end = Math.max(DvrManifestBase.this.getDvrTime(8), Math.max(DvrManifestBase.this.getDvrTime(9), DvrManifestBase.this.getDvrTime(18)));
			return Math.max(0, end - records.get(i).dvrTime);
		}

		/**
		 * Searches from the newest record back, so where runs overlap in the chosen scale the
		 * later one wins. Both ends are inclusive, and -1 means no run holds the time.
		 */
		private final int findRecord(List<TimeMapRecord> records, long time, IDvrConstants.DvrTimeScale timeScale)
		{
			for (int i = records.size() - 1; i >= 0; i--)
			{
				long start = startOf(records.get(i), timeScale);
				if (time >= start && time <= start + lengthOf(records, i))
					return i;
			}
			return -1;
		}

		public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale)
		{
			return findRecord(getTimeMap(), time, timeScale) >= 0;
		}

		public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale)
		{
			List<TimeMapRecord> records = getTimeMap();
			// DVR_TIME requests and an empty map pass the time through unchanged.
			if (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME || records.isEmpty())
				return time;

			int i = findRecord(records, time, timeScale);
			// A time before every run clamps to the first run's DVR start. A time in a gap or past
			// the end clamps to the end of the latest run that starts before it.
			if (i < 0)
			{
				// outside every run: take the latest run starting before the time, else the first run
				i = 0;
				for (int j = 0; j < records.size(); j++)
				{
					if (startOf(records.get(j), timeScale) <= time)
						i = j;
				}
				TimeMapRecord record = records.get(i);
				if (time < startOf(record, timeScale))
					return record.dvrTime;
				return record.dvrTime + lengthOf(records, i);
			}
			TimeMapRecord record = records.get(i);
			// Example: a record mapping packet 100000 to DVR 5000, asked for packet 101500, gives
			// 6500.
			return record.dvrTime + (time - startOf(record, timeScale));
		}
	}
}
