package com.lanteza.wms.security.encryption;

import java.nio.charset.Charset;

/**
 * Corrected Block TEA (XXTEA) on the UTF-8 bytes of a text, with a key made from the first 16
 * bytes of a pass phrase; the result is written in hex.
 */
public class TEA
{
	private static final int DELTA = 0x9E3779B9;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encrypt(String text, String password)
	{
		// Empty text gives an empty result.
		if (text.length() == 0)
			return "";
		int[] v = toInts(text.getBytes(UTF8));
		// The algorithm needs at least two words, so text of 1 to 4 bytes gets a zero second word.
		// For example, "ab" gives 8 bytes, which is 16 hex digits.
		if (v.length == 1)
			v = new int[] { v[0], 0 };
		// Pass phrase bytes beyond the first 16 are ignored. A shorter phrase is padded with zero
		// bytes.
		int[] k = toInts(padKey(password.getBytes(UTF8)));
		int n = v.length;
		int z = v[n - 1];
		int y = v[0];
		int sum = 0;
		// Fewer rounds are used as the block grows. For example, 2 words give 32 rounds and 13
		// words give 10.
		int q = 6 + 52 / n;
		while (q-- > 0)
		{
			sum += DELTA;
			int e = (sum >>> 2) & 3;
			for (int p = 0; p < n; p++)
			{
				y = v[(p + 1) % n];
				int mx = ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
				z = v[p] += mx;
			}
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++)
		{
			for (int b = 0; b < 4; b++)
			{
				// Each word is written low byte first, two hex digits per byte, which is the same
				// order toInts reads.
				String hex = Integer.toHexString((v[i] >>> (8 * b)) & 0xff);
				if (hex.length() < 2)
					sb.append('0');
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	private static byte[] padKey(byte[] key)
	{
		byte[] padded = new byte[16];
		System.arraycopy(key, 0, padded, 0, Math.min(16, key.length));
		return padded;
	}

	/**
	 * Bytes to little endian ints, the last one filled with zeros.
	 */
	private static int[] toInts(byte[] bytes)
	{
		int[] ints = new int[(bytes.length + 3) / 4];
		for (int i = 0; i < bytes.length; i++)
			ints[i / 4] |= (bytes[i] & 0xff) << (8 * (i % 4));
		return ints;
	}
}
