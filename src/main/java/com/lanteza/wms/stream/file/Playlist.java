/*
 * Keeps the play list nodes in the order they were added; every method locks the list object, so
 * adds, clears and reads never interleave.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

// The items a file play stream plays one after another.
public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized PlaylistNode get(int index)
	{
		// An index outside 0 to size minus 1 gives null instead of throwing.
		return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	public synchronized void clear()
	{
		nodes.clear();
	}
}
