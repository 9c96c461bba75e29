package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

// The finished fragments of one live track (audio 8, video 9, data 18) by start timecode (100 ns units), trimmed to the buffer's target duration.
public class SmoothStreamingFragments
{
	private int type = 0;
	/**
	 * Guards every read and write of the map. getLock exposes it so other structures can
	 * synchronize on the same monitor.
	 */
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private int smoothBufferTargetDuration = 0;
	private int smoothManifestTargetDuration = 0;
	private int smoothBufferMinFragmentCount = 0;
	private int smoothManifestMinFragmentCount = 0;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized (lock)
		{
			// A fragment with the same start replaces the earlier one.
			fragments.put(startTimecode, fragment);
		}
	}

	// drops the oldest fragments that lie wholly before the buffer window, which ends at the earliest last start of the tracks (or this track's own), keeping the minimum count
	public void trim(long earliestStartTimecode)
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return;
			// A value of 0 or less means no cross-track start is known, so the window ends at this
			// track's last start.
			long windowEnd = earliestStartTimecode > 0 ? earliestStartTimecode : fragments.lastKey();
			// The target duration is in milliseconds, converted to timecode units before
			// subtracting.
			long windowStart = windowEnd - ((long)smoothBufferTargetDuration * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT);
			// Never drops the last fragment, nor goes below smoothBufferMinFragmentCount.
			while (fragments.size() > Math.max(1, smoothBufferMinFragmentCount))
			{
				SmoothStreamingFragment first = fragments.firstEntry().getValue();
				// Oldest first: the first fragment still ending after the window start overlaps
				// the window, and it stops the trim.
				if (first.getStopTimecode() > windowStart)
					break;
				fragments.pollFirstEntry();
			}
		}
	}

	public void clear()
	{
		synchronized (lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized (lock)
		{
			return fragments.size();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized (lock)
		{
			// -1 when empty.
			return fragments.isEmpty() ? -1 : fragments.lastKey();
		}
	}

	// from the first fragment's start to the last fragment's stop
	public long getDuration()
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return 0;
			// Gaps between fragments count too. For example, first start 0 and last stop
			// 60,000,000 give 60,000,000.
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstKey();
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized (lock)
		{
			return fragments.isEmpty() ? null : fragments.lastEntry().getValue().getMediaInfoAudio();
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized (lock)
		{
			return fragments.isEmpty() ? null : fragments.lastEntry().getValue().getMediaInfoVideo();
		}
	}

	// {first start, last stop, duration of the last minCount fragments}, or null when there are none
	public long[] getStartStopTimecodes(int minCount)
	{
		synchronized (lock)
		{
			if (fragments.isEmpty())
				return null;
			long stop = fragments.lastEntry().getValue().getStopTimecode();
			long minStart = fragments.firstKey();
			int count = 0;
			// Walks back from the newest start and stops at the minCount-th. With fewer fragments
			// it ends at the oldest, and a minCount of 0 or 1 stops at the last.
			for (Long start : fragments.descendingKeySet())
			{
				minStart = start;
				if (++count >= minCount)
					break;
			}
			// Starts 0, 20 and 40 with last stop 60 and minCount 2 give {0, 60, 40}.
			return new long[] {fragments.firstKey(), stop, stop - minStart};
		}
	}

	// {start, stop} of each fragment that starts in [timecodeStart, timecodeEnd] (all when no window is set), at least the last minCount
	public List<long[]> getTimeInfo(long timecodeStart, long timecodeEnd, int minCount)
	{
		List<long[]> list = new ArrayList<long[]>();
		synchronized (lock)
		{
			int count = 0;
			for (SmoothStreamingFragment fragment : fragments.descendingMap().values())
			{
				long start = fragment.getStartTimecode();
				// A negative timecodeStart means no window, so every fragment is in it.
				boolean inWindow = timecodeStart < 0 || (start >= timecodeStart && start <= timecodeEnd);
				// Newest first: out-of-window fragments are still taken until minCount are listed.
				// After that, newer ones are skipped and the first older one ends the loop.
				if (!inWindow && count >= minCount)
				{
					if (start < timecodeStart)
						break;
					continue;
				}
				// Inserted at the front so the list ends in ascending start order.
				list.add(0, new long[] {start, fragment.getStopTimecode()});
				count++;
			}
		}
		return list;
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean allowEqualTC)
	{
		return getFragmentBytes(timecode, allowEqualTC, 0);
	}

	// the fragment that starts at the timecode; else, when allowed, the one that holds it; else the nearest start within the tolerance (milliseconds)
	public PacketFragmentList getFragmentBytes(long timecode, boolean allowEqualTC, int tolerance)
	{
		synchronized (lock)
		{
			SmoothStreamingFragment fragment = fragments.get(timecode);
			if (fragment == null && allowEqualTC)
			{
				Map.Entry<Long, SmoothStreamingFragment> floor = fragments.floorEntry(timecode);
				// Only the fragment with the greatest start not after the timecode, and only if it
				// stops after it. A timecode equal to its stop is not inside.
				if (floor != null && floor.getValue().getStopTimecode() > timecode)
					fragment = floor.getValue();
			}
			if (fragment == null && tolerance > 0)
			{
				long maxDiff = (long)tolerance * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
				// Both bounds are inclusive. Keys run ascending and only a strictly smaller
				// difference replaces the best, so a tie keeps the earlier start.
				SortedMap<Long, SmoothStreamingFragment> near = fragments.subMap(timecode - maxDiff, true, timecode + maxDiff, true);
				long bestDiff = Long.MAX_VALUE;
				for (Map.Entry<Long, SmoothStreamingFragment> e : near.entrySet())
				{
					long diff = Math.abs(e.getKey() - timecode);
					if (diff < bestDiff)
					{
						bestDiff = diff;
						fragment = e.getValue();
					}
				}
			}
			// The fragment's own list, not a copy; null when nothing matched.
			return fragment == null ? null : fragment.getFragmentList();
		}
	}
}
