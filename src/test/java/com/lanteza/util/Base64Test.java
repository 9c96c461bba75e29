/*
 * Checks Base64 encoding against known strings, padding, line breaks and round trips.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Base64Test
{
	@Test
	public void encodesAndDecodesAsRFC4648()
	{
		assertEquals("Zm9vYmFy", Base64.encodeBytes("foobar".getBytes(StandardCharsets.US_ASCII)));
		// Four bytes leave one spare byte in the last group, which is padded with ==.
		assertEquals("Zm9vYg==", Base64.encodeBytes("foob".getBytes(StandardCharsets.US_ASCII), Base64.DONT_BREAK_LINES));

		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 7);
		String encoded = Base64.encodeBytes(data);
		// Without DONT_BREAK_LINES, a newline follows the first 76 output characters.
		assertEquals("long output is broken into lines", '\n', encoded.charAt(76));
		assertArrayEquals(data, Base64.decode(encoded));
		assertArrayEquals(data, Base64.decode(Base64.encodeBytes(data, Base64.DONT_BREAK_LINES)));
	}

	@Test
	public void hiddenStringCallsHandTheirStringBack()
	{
		String str = "x";
		// Both calls must return the very same String instance they were given.
		assertSame(str, Base64.lastIndexOf(42, str));
		assertSame(str, JSON.endsWith(str, 42));
		assertEquals("", JSON.endsWith("", 7 * 3));
	}
}
