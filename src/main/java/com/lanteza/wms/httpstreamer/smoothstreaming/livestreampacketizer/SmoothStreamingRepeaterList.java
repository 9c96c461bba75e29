package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.List;
import java.util.TreeMap;

// The repeater steps of one live track (audio 8, video 9) by sequence number, trimmed with the fragments they make.
public class SmoothStreamingRepeaterList
{
	/**
	 * Given by the caller, so the list can share one monitor with other structures.
	 */
	private Object lock = null;
	private int type = 0;
	private long nextSequence = 0;
	private TreeMap<Long, SmoothStreamingRepeaterHolder> items = new TreeMap<Long, SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder holder)
	{
		synchronized (lock)
		{
			// Sequences rise by one from 0 and are never reused, even after a trim.
			holder.setSequence(nextSequence++);
			items.put(holder.getSequence(), holder);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized (lock)
		{
			// -1 when empty.
			return items.isEmpty() ? -1 : items.lastKey();
		}
	}

	// the steps from the given sequence on (all when it is negative)
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> list, long fromSequence)
	{
		synchronized (lock)
		{
			// tailMap includes fromSequence itself.
			list.addAll(fromSequence < 0 ? items.values() : items.tailMap(fromSequence).values());
		}
	}

	// drops the steps of fragments that start before the window (target duration in milliseconds back from the earliest last start), keeping at least minFragmentCount fragment starts
	public void trim(int minFragmentCount, int targetDuration, long earliestStartTimecode)
	{
		synchronized (lock)
		{
			// No cross-track start yet, so nothing is dropped.
			if (earliestStartTimecode < 0)
				return;
			long windowStart = earliestStartTimecode - ((long)targetDuration * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT);
			int starts = 0;
			Long cut = null;
			for (SmoothStreamingRepeaterHolder holder : items.descendingMap().values())
			{
				if (holder.getRepeaterType() != 1)
					continue;
				starts++;
				// Newest first, the cut is the first fragment start past minFragmentCount that
				// begins before the window. With min 2 and starts at sequences 30, 20, 10 and 0,
				// all before the window, the cut is 10.
				if (starts > minFragmentCount && holder.getStartTime() < windowStart)
				{
					cut = holder.getSequence();
					break;
				}
			}
			if (cut != null)
				items.headMap(cut).clear();
		}
	}
}
