/*
 * Wraps java.util.Base64. encodeBytes copies the chosen range and encodes it either as one line or
 * in MIME form, and decode reads both forms back.
 */
package com.lanteza.util;

// Base64 encoding and decoding (RFC 4648). lastIndexOf names the code's own strings and hands its string back unchanged.
public class Base64
{
	public static final int DONT_BREAK_LINES = 8;

	public static String lastIndexOf(int index, String str)
	{
		return str;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, 0);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		byte[] data = new byte[len];
		System.arraycopy(source, off, data, 0, len);
		// options is a bit mask. With DONT_BREAK_LINES (8) set, the output is one unbroken line.
		if ((options & DONT_BREAK_LINES) != 0)
			return java.util.Base64.getEncoder().encodeToString(data);
		// Without the flag, the output is split into lines of 76 characters joined by '\n', with
		// no break after the last line.
		return java.util.Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(data);
	}

	public static byte[] decode(String str)
	{
		// The MIME decoder skips line breaks and any other characters outside the alphabet, so
		// output from either branch decodes.
		return java.util.Base64.getMimeDecoder().decode(str);
	}
}
