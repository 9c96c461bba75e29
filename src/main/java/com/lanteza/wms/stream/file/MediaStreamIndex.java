package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

// The file positions a media reader indexed, and whether the index reached the end of the file.
public class MediaStreamIndex
{
	private List<Long> positions = new ArrayList<Long>();
	private boolean hitEnd = false;

	public int getLength()
	{
		return positions.size();
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	/**
	 * The copy gets its own list, so later changes to either index do not show in the other. The
	 * Long entries are shared, but they are immutable.
	 */
	public MediaStreamIndex clone()
	{
		MediaStreamIndex cloned = new MediaStreamIndex();
		cloned.positions.addAll(positions);
		cloned.hitEnd = hitEnd;
		return cloned;
	}
}
