/*
 * A cursor over a fragment list that copies or skips bytes across fragment boundaries while
 * counting what it has consumed, with get and skip sharing one move routine. trim is a separate
 * static helper that shortens a list in place.
 */
package com.lanteza.util;

import java.util.List;

// reads the first size bytes of a list of fragments as one stream
public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	private int size = 0;
	/**
	 * count is the bytes consumed so far; index and fragmentPos mark the current fragment and the
	 * position inside it.
	 */
	private int count = 0;
	private int index = 0;
	private int fragmentPos = 0;

	public PacketFragmentListReader(List<IPacketFragment> fragments, int size)
	{
		this.fragments = fragments;
		this.size = size;
	}

	// bytes read so far
	public int count()
	{
		return count;
	}

	public int remaining()
	{
		return size - count;
	}

	public int get(byte[] buffer)
	{
		return get(buffer, 0, buffer.length);
	}

	public int get(byte[] buffer, int offset, int len)
	{
		return move(buffer, offset, len);
	}

	public int skip(int len)
	{
		return move(null, 0, len);
	}

	private int move(byte[] buffer, int offset, int len)
	{
		int done = 0;
		// Never moves past size, even if the fragments hold more; a list shorter than size makes
		// it return fewer bytes.
		len = Math.min(len, remaining());
		while (done < len && index < fragments.size())
		{
			IPacketFragment fragment = fragments.get(index);
			int chunk = Math.min(len - done, fragment.getLen() - fragmentPos);
			// A null buffer, as skip passes, advances the position without copying.
			if (buffer != null)
				System.arraycopy(fragment.getBuffer(), fragment.getOffset() + fragmentPos, buffer, offset + done, chunk);
			done += chunk;
			fragmentPos += chunk;
			// Stepping on as soon as a fragment is used up also passes over zero length fragments.
			if (fragmentPos >= fragment.getLen())
			{
				index++;
				fragmentPos = 0;
			}
		}
		count += done;
		return done;
	}

	// cuts the list to its first len bytes
	public static void trim(List<IPacketFragment> fragments, int len)
	{
		int pos = 0;
		int i = 0;
		for (; i < fragments.size() && pos < len; i++)
		{
			IPacketFragment fragment = fragments.get(i);
			// With fragment lengths 4, 4 and 4 and len 6, the second is cut to 2 and the third
			// removed below.
			if (pos + fragment.getLen() > len)
				fragment.setLen(len - pos);
			pos += fragment.getLen();
		}
		while (fragments.size() > i)
			fragments.remove(fragments.size() - 1);
	}
}
