/*
 * Checks reading across a list of fragments, each a window on an array, up to a byte limit. It
 * also checks trimming the list to a length before copying it into a PacketFragmentList.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PacketFragmentListReaderTest
{
	@Test
	public void readsAcrossFragmentsAndTrims()
	{
		List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
		fragments.add(new PacketFragment(new byte[] {9, 1, 2, 3}, 1, 3));
		fragments.add(new PacketFragment(new byte[] {4, 5}));
		fragments.add(new PacketFragment(new byte[] {6, 7, 8}));

		// The fragments hold 3 + 2 + 3 = 8 bytes but the reader is limited to 7. After 4 are read
		// and 1 is skipped, only 6 and 7 are left, so the second get returns 2.
		PacketFragmentListReader reader = new PacketFragmentListReader(fragments, 7);
		byte[] out = new byte[4];
		assertEquals(4, reader.get(out));
		assertArrayEquals(new byte[] {1, 2, 3, 4}, out);
		assertEquals(1, reader.skip(1));
		assertEquals(2, reader.get(out, 0, 4));
		assertEquals(6, out[0]);
		assertEquals(7, reader.count());
		assertEquals(0, reader.remaining());

		// Trimming to 4 keeps the 3 bytes of the first fragment, cuts the second to 1 byte and
		// drops the third.
		PacketFragmentListReader.trim(fragments, 4);
		assertEquals(2, fragments.size());
		assertEquals(1, fragments.get(1).getLen());

		PacketFragmentList list = new PacketFragmentList();
		for (IPacketFragment fragment : fragments)
			list.addPacketFragment(fragment);
		assertEquals(4, list.size());
		assertArrayEquals(new byte[] {1, 2, 3, 4}, list.toByteArray());
	}
}
