package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

// fragments that make one piece of data when put end to end
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private int size = 0;
	private long startTime = 0;
	private long duration = 0;

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		// size is summed only here. A fragment's length must not change after it is added, and
		// fragments must not be added through getFragments.
		size += fragment.getLen();
	}

	public void addPacketFragments(PacketFragmentList list)
	{
		// Both lists then share the same fragment objects.
		for (IPacketFragment fragment : list.getFragments())
			addPacketFragment(fragment);
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	// the length of the data in bytes
	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		return toByteArray(false);
	}

	// the data in one array; clear: the list is emptied after
	public byte[] toByteArray(boolean clear)
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			// Throws if a fragment's offset and length run past its buffer.
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		if (clear)
		{
			fragments.clear();
			size = 0;
		}
		return ret;
	}

	// the time span of the media the data holds
	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
}
