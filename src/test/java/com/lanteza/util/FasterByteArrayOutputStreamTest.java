/*
 * Exercises the output stream that gathers its writes as a list of buffers. Its RTMP write splits
 * a message body into chunks with a one-byte continuation header between them. The bytes are read
 * back as one array, as a MINA ByteBuffer and as the buffer list. A protocol number can also be
 * attached to any OutputStream through static helpers on the interface.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.OutputStream;

import org.apache.mina.common.ByteBuffer;

import org.junit.Test;

public class FasterByteArrayOutputStreamTest
{
	@Test
	public void writesAnRTMPMessageInChunksWithAOneByteHeaderBetween()
	{
		byte[] body = new byte[300];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte)i;
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		out.setBlockSize(100);

		// chunk stream 3, chunks of 128 bytes, the message starts at the beginning of a chunk
		assertEquals(302, out.write(body, 0, body.length, 0, 3, 128));

		// 300 body bytes at a chunk size of 128 give chunks of 128, 128 and 44, with a header
		// before the second and third, so 302 bytes are written. 0xc3 is a fmt 3 basic header (top
		// bits 11) for chunk stream 3.
		byte[] expected = new byte[302];
		System.arraycopy(body, 0, expected, 0, 128);
		expected[128] = (byte)0xc3;
		System.arraycopy(body, 128, expected, 129, 128);
		expected[257] = (byte)0xc3;
		System.arraycopy(body, 256, expected, 258, 44);
		assertEquals(302, out.size());
		assertArrayEquals(expected, out.toByteArray());

		ByteBuffer buffer = out.toByteBuffer();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		assertArrayEquals(expected, bytes);
	}

	@Test
	public void keepsReferencesToWrappedArraysInOrder()
	{
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		out.write(new byte[] {1, 2});
		// Offset 1 and length 2 take just 3 and 4 from the array. The later check expects one
		// buffer for each of the three writes.
		out.write(new byte[] {9, 3, 4, 9}, 1, 2, true);
		out.write(5);
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, out.toByteArray());
		assertEquals(3, out.getBuffers().size());
		out.reset();
		assertEquals(0, out.size());
	}

	@Test
	public void theProtocolTravelsWithTheStream()
	{
		OutputStream out = new FasterByteArrayOutputStream();
		// A stream that never had a protocol set, including a plain ByteArrayOutputStream, reports
		// 1.
		assertEquals(1, IFasterByteArrayOutputStream.getProtocol(out));
		IFasterByteArrayOutputStream.setProtocol(out, 4);
		assertEquals(4, IFasterByteArrayOutputStream.getProtocol(out));
		assertEquals(1, IFasterByteArrayOutputStream.getProtocol(new java.io.ByteArrayOutputStream()));
	}
}
