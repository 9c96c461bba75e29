/*
 * Checks BufferUtils byte order conversions, sign handling and hex encoding.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BufferUtilsTest
{
	@Test
	public void numbersAreBigEndianUnlessAskedOtherwise()
	{
		assertArrayEquals(new byte[] {0x12, 0x34, 0x56}, BufferUtils.intToByteArray(0x123456, 3));
		byte[] buf = new byte[6];
		// The true flag writes little-endian: 0x02, then 0x01, starting at offset 1.
		BufferUtils.intToByteArray(0x0102, buf, 1, 2, true);
		assertArrayEquals(new byte[] {0, 0x02, 0x01, 0, 0, 0}, buf);
		assertEquals(0x0102, BufferUtils.byteArrayToInt(buf, 1, 2, true));
		// The three bytes are read unsigned, with no sign extension. The 2 byte short read below
		// is signed, so ff fe gives -2.
		assertEquals(0xfffffe, BufferUtils.byteArrayToInt(new byte[] {(byte)0xff, (byte)0xff, (byte)0xfe}, 0, 3));
		assertEquals(-2, BufferUtils.byteArrayToShort(new byte[] {(byte)0xff, (byte)0xfe}, 0));
		assertEquals(0x0102030405060708L, BufferUtils.byteArrayToLong(BufferUtils.longToByteArray(0x0102030405060708L)));
		// Only the low 4 bytes of -1 are written, and they read back as the unsigned value
		// 0xffffffff.
		assertEquals(0xffffffffL, BufferUtils.byteArrayToLong(BufferUtils.longToByteArray(-1L, 4), 0, 4));
	}

	@Test
	public void hexAndPrefixes()
	{
		byte[] data = {0x00, (byte)0xab, 0x7f};
		// Hex comes out in lower case, while decoding accepts either case.
		assertEquals("00ab7f", BufferUtils.encodeHexString(data));
		assertEquals("ab", BufferUtils.encodeHexString(data, 1, 1));
		assertArrayEquals(data, BufferUtils.decodeHexString("00AB7f"));
		assertTrue(BufferUtils.startsWith(data, new byte[] {0x00, (byte)0xab}));
		// A prefix longer than the data never matches.
		assertFalse(BufferUtils.startsWith(new byte[] {0x00}, data));
	}
}
