/*
 * Keeps one timecode-sorted list per destination name in a map guarded by its own monitor, along
 * with the time each list was last checked; the three add methods share one path. Sorting and the
 * choice of which packets leave happen under that lock. Handing the released packets to their
 * senders happens after the lock is released, so a sender's work does not block other destinations
 * from adding packets.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts the audio, video and data packets of each destination in timecode order before they are published:
 * a packet leaves once it is sortBufferSize ms older than the newest packet of its destination; the sorter
 * looks at most every sortFlushInterval ms.
 */
public class TranscoderPacketSorterSession
{
	private Map<String, List<TranscoderPacketSorterHolder>> destinations = new HashMap<String, List<TranscoderPacketSorterHolder>>();
	private Map<String, Long> lastFlushTimes = new HashMap<String, Long>();
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;

	public TranscoderPacketSorterSession(int sortBufferSize, int sortFlushInterval)
	{
		this.sortBufferSize = sortBufferSize;
		this.sortFlushInterval = sortFlushInterval;
	}

	public void addVideoPacket(String name, TranscoderPacketSorterHolder holder)
	{
		addPacket(name, holder);
	}

	public void addAudioPacket(String name, TranscoderPacketSorterHolder holder)
	{
		addPacket(name, holder);
	}

	public void addDataPacket(String name, TranscoderPacketSorterHolder holder)
	{
		addPacket(name, holder);
	}

	private final void addPacket(String name, TranscoderPacketSorterHolder holder)
	{
		List<TranscoderPacketSorterHolder> flushed = null;
		synchronized (destinations)
		{
			List<TranscoderPacketSorterHolder> holders = destinations.get(name);
			if (holders == null)
			{
				holders = new ArrayList<TranscoderPacketSorterHolder>();
				destinations.put(name, holders);
			}
			int index = holders.size();
			// Insertion scans back from the newest packet. For example, timecodes [100, 200, 300]
			// and a new 250 stop at index 2, giving [100, 200, 250, 300]. An equal timecode goes
			// after those already held.
			while (index > 0 && holders.get(index - 1).packetTimecode > holder.packetTimecode)
				index--;
			holders.add(index, holder);

			long now = System.currentTimeMillis();
			Long lastFlush = lastFlushTimes.get(name);
			// The first packet of a name triggers a check at once. With a sortBufferSize above
			// zero, a lone packet stays, since it is newer than its own cut-off.
			if (lastFlush == null || now - lastFlush.longValue() >= sortFlushInterval)
			{
				lastFlushTimes.put(name, now);
				// For example, a newest timecode of 2000 and sortBufferSize 750 give 1250: every
				// packet at or below 1250 leaves, oldest first.
				long flushTimecode = holders.get(holders.size() - 1).packetTimecode - sortBufferSize;
				flushed = new ArrayList<TranscoderPacketSorterHolder>();
				while (holders.size() > 0 && holders.get(0).packetTimecode <= flushTimecode)
					flushed.add(holders.remove(0));
			}
		}
		send(flushed);
	}

	// hands on every packet still waiting
	public void flush()
	{
		List<TranscoderPacketSorterHolder> flushed = new ArrayList<TranscoderPacketSorterHolder>();
		synchronized (destinations)
		{
			for (List<TranscoderPacketSorterHolder> holders : destinations.values())
				flushed.addAll(holders);
			destinations.clear();
		}
		send(flushed);
	}

	private final void send(List<TranscoderPacketSorterHolder> holders)
	{
		if (holders == null)
			return;
		for (TranscoderPacketSorterHolder holder : holders)
		{
			holder.sender.addSorterPacket(holder);
			holder.sender.runIfNeeded();
		}
	}
}
