package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayList;
import java.util.List;

// the start locations of the atoms that are open while a fragment is written
public class MP4FragmentWriterContext
{
	private List<Integer> startLocs = new ArrayList<Integer>();

	public void pushStartLoc(int startLoc)
	{
		startLocs.add(startLoc);
	}

	public int popStartLoc()
	{
		return startLocs.remove(startLocs.size() - 1);
	}
}
