/*
 * Writes bits with BitWriter and reads them back with the bit readers.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitReaderTest
{
	@Test
	public void readsWhatTheBitWriterWrote()
	{
		byte[] data = new byte[4];
		BitWriter writer = new BitWriter(data);
		writer.putInt(3, 5);
		writer.putInt(1, 0);
		writer.putInt(4, 0xa);
		// The bits written, 101 0 1010 110, make byte 0 equal 0xAA and byte 1 equal 0xC0.
		writer.putInt(3, 0x6);

		// Reads 2 bytes (16 bits) from offset 0, so after 8 bits are read, 8 remain.
		IBitReader reader = new BitReaderFast(data, 0, 2);
		assertEquals(5, reader.peekInt(3));
		assertEquals(5, reader.getInt(3));
		reader.skip(1);
		assertEquals(0xa, reader.getInt(4));
		assertEquals(8, reader.remaining());
		// From byte 1 (0xC0), the top 3 bits 110 are 6, or -2 as a signed 3 bit value.
		assertEquals(-2, new BitReader(data, 1, 1).getIntSigned(3));
		// reading past the end stops at the end
		reader.skip(100);
		assertEquals(0, reader.remaining());
		assertEquals(0, reader.getInt(5));
	}

	@Test
	public void readsExpGolombCodesAndCountsBits()
	{
		// ue(v) 0 = 1, 1 = 010, 7 = 0001000
		byte[] data = new byte[2];
		BitWriter writer = new BitWriter(data);
		writer.putInt(1, 1);
		writer.putInt(3, 2);
		// The codes 1, 010 and 0001000 use 11 bits. The next bit is a zero from the freshly
		// allocated buffer.
		writer.putInt(7, 8);

		BitReader reader = new BitReader(data);
		assertEquals(0, reader.readExpGolomb());
		assertEquals(1, reader.readExpGolomb());
		assertEquals(7, reader.readExpGolomb());
		assertEquals(11, reader.count());
		assertEquals(0, reader.getBit());
	}
}
