/*
 * Checks fixed-stride integer buffers that read entries straight out of a byte array. The entry
 * size sets the stride, the data size sets the width of each field, and the entry count follows
 * from the array length. Each table is written with BufferUtils, then read back by entry and
 * column, summed, or binary searched.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FastTypeBufferTest
{
	@Test
	public void tablesInMemoryReadTheirColumns()
	{
		// time to sample table: (count, delta) pairs of 4 bytes
		byte[] data = new byte[24];
		int[][] entries = {{3, 1000}, {1, 500}, {2, 1001}};
		for (int i = 0; i < entries.length; i++)
		{
			BufferUtils.intToByteArray(entries[i][0], data, i * 8, 4);
			BufferUtils.intToByteArray(entries[i][1], data, i * 8 + 4, 4);
		}
		IFastIntBuffer timeToSamples = new FastIntDirect();
		timeToSamples.setEntrySize(8);
		timeToSamples.setDataSize(4);
		timeToSamples.setData(data);
		// 24 bytes at an 8 byte stride make 3 entries. Column 1 of entry 1 is the delta at byte
		// offset 12, and get without a column reads column 0.
		assertEquals(3, timeToSamples.length());
		assertEquals(500, timeToSamples.get(1, 1));
		assertEquals(2, timeToSamples.get(2));

		// sample sizes: one 4 byte size a sample
		IFastIntBuffer sampleSizes = new FastIntDirect();
		sampleSizes.setEntrySize(4);
		sampleSizes.setDataSize(4);
		sampleSizes.setData(new byte[] {0, 0, 0, 100, 0, 0, 1, 0, 0, 0, 0, 44});
		// The three big-endian sizes are 100, 256 and 44, so the sum is 400.
		assertEquals(400, sampleSizes.getIntSum());

		// sync samples: sorted sample numbers
		byte[] sync = new byte[16];
		long[] samples = {1, 31, 61, 91};
		for (int i = 0; i < samples.length; i++)
			BufferUtils.longToByteArray(samples[i], sync, i * 4, 4);
		IFastLongBuffer syncSamples = new FastLongDirect();
		syncSamples.setEntrySize(4);
		syncSamples.setDataSize(4);
		syncSamples.setData(sync);
		assertEquals(61, syncSamples.get(2));
		assertEquals(2, syncSamples.binarySearch(61));
		// 40 falls between 31 and 61, so its insertion point is index 2 and the result is -2 - 1 =
		// -3, the Arrays.binarySearch convention.
		assertEquals(-3, syncSamples.binarySearch(40));
	}
}
