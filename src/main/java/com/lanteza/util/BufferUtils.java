/*
 * Converts between numbers and byte ranges, big-endian unless littleEndian is set, and between
 * bytes and UTF-8 or hex text. The int, short and array-allocating forms all route through
 * longToByteArray and byteArrayToLong.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class BufferUtils
{
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	private static final char[] hexChars = "0123456789abcdef".toCharArray();

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] ret = new byte[len];
		intToByteArray(value, ret, 0, len, false);
		return ret;
	}

	public static void intToByteArray(int value, byte[] buffer, int offset, int len)
	{
		longToByteArray(value, buffer, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buffer, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value, buffer, offset, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] ret = new byte[len];
		longToByteArray(value, ret, 0, len, false);
		return ret;
	}

	public static void longToByteArray(long value, byte[] buffer, int offset, int len)
	{
		longToByteArray(value, buffer, offset, len, false);
	}

	/**
	 * Writes the low len bytes of value, lowest byte first in the loop. For example, 0x1234 with
	 * len 3 big-endian gives 00 12 34, and little-endian gives 34 12 00. Higher bytes are dropped.
	 */
	public static void longToByteArray(long value, byte[] buffer, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			int pos = littleEndian ? offset + i : offset + len - 1 - i;
			buffer[pos] = (byte)(value >> (8 * i));
		}
	}

	public static int byteArrayToInt(byte[] buffer)
	{
		return byteArrayToInt(buffer, 0, buffer.length, false);
	}

	public static int byteArrayToInt(byte[] buffer, int offset)
	{
		return byteArrayToInt(buffer, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buffer, int offset, int len)
	{
		return byteArrayToInt(buffer, offset, len, false);
	}

	/**
	 * The long result is cast to int, so four bytes FF FF FF FE give -2, while three bytes give a
	 * value from 0 to 0xFFFFFF.
	 */
	public static int byteArrayToInt(byte[] buffer, int offset, int len, boolean littleEndian)
	{
		return (int)byteArrayToLong(buffer, offset, len, littleEndian);
	}

	public static long byteArrayToLong(byte[] buffer)
	{
		return byteArrayToLong(buffer, 0, buffer.length, false);
	}

	public static long byteArrayToLong(byte[] buffer, int offset, int len)
	{
		return byteArrayToLong(buffer, offset, len, false);
	}

	/**
	 * Bytes are read as unsigned and shifted in one at a time, first the byte at offset in
	 * big-endian order. For example, 01 02 gives 258. Beyond 8 bytes, only the last 8 remain.
	 */
	public static long byteArrayToLong(byte[] buffer, int offset, int len, boolean littleEndian)
	{
		long ret = 0;
		for (int i = 0; i < len; i++)
		{
			int pos = littleEndian ? offset + len - 1 - i : offset + i;
			ret = (ret << 8) | (buffer[pos] & 0xff);
		}
		return ret;
	}

	public static short byteArrayToShort(byte[] buffer, int offset)
	{
		return byteArrayToShort(buffer, offset, 2);
	}

	/**
	 * Casting to short makes FF FE come out as -2.
	 */
	public static short byteArrayToShort(byte[] buffer, int offset, int len)
	{
		return (short)byteArrayToLong(buffer, offset, len, false);
	}

	/**
	 * Moves the buffer's position on by 2 and masks off the sign, so FF FE gives 65534.
	 */
	public static int getUnsignedShort(ByteBuffer buffer)
	{
		return buffer.getShort() & 0xffff;
	}

	public static String byteArrayToString(byte[] buffer)
	{
		return byteArrayToString(buffer, 0, buffer.length);
	}

	public static String byteArrayToString(byte[] buffer, int offset, int len)
	{
		return new String(buffer, offset, len, StandardCharsets.UTF_8);
	}

	public static String encodeHexString(byte[] buffer)
	{
		return encodeHexString(buffer, 0, buffer.length);
	}

	/**
	 * Lowercase, two characters per byte. The mask after the shift keeps negative bytes in range,
	 * so (byte)0xAB gives "ab".
	 */
	public static String encodeHexString(byte[] buffer, int offset, int len)
	{
		StringBuilder ret = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++)
		{
			ret.append(hexChars[(buffer[i] >> 4) & 0x0f]);
			ret.append(hexChars[buffer[i] & 0x0f]);
		}
		return ret.toString();
	}

	public static byte[] decodeHexString(String str)
	{
		// Two characters make one byte, so a trailing odd character is ignored.
		byte[] ret = new byte[str.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)((Character.digit(str.charAt(i * 2), 16) << 4) + Character.digit(str.charAt(i * 2 + 1), 16));
		return ret;
	}

	/**
	 * A null array gives false. An empty prefix matches any non-null array.
	 */
	public static boolean startsWith(byte[] data, byte[] prefix)
	{
		if (data == null || prefix == null || data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (data[i] != prefix[i])
				return false;
		}
		return true;
	}
}
