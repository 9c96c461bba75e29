/*
 * String helpers that treat null as empty or as equal only to null, pad numbers to a fixed width,
 * print collections with null shown as null, and convert millisecond counts to readable durations
 * and back.
 */
package com.lanteza.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class StringUtils
{
	public static boolean isEmpty(String str)
	{
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str)
	{
		return !isEmpty(str);
	}

	public static int length(String str)
	{
		return str == null ? 0 : str.length();
	}

	public static boolean equals(String str1, String str2)
	{
		return str1 == null ? str2 == null : str1.equals(str2);
	}

	public static String valueOf(String str)
	{
		// null becomes the empty string.
		return str == null ? "" : str;
	}

	// value right aligned in a field of width characters
	public static String intToStr(int value, int width)
	{
		return pad(Integer.toString(value), width, ' ');
	}

	// value in hexadecimal with leading zeros to width digits
	public static String intToHexStr(int value, int width)
	{
		// Negative values print their 32-bit two's complement, so -1 gives ffffffff.
		return pad(Integer.toHexString(value), width, '0');
	}

	private static String pad(String str, int width, char c)
	{
		StringBuilder ret = new StringBuilder();
		// Pads only: a string already at or over width comes back whole, so intToStr(12345, 3)
		// gives 12345.
		for (int i = str.length(); i < width; i++)
			ret.append(c);
		return ret.append(str).toString();
	}

	public static String toStringList(Collection<?> items)
	{
		return items == null ? "null" : items.toString();
	}

	public static String toStringList(String[] items)
	{
		return items == null ? "null" : Arrays.asList(items).toString();
	}

	public static String toStringList(Map<?, ?> items)
	{
		return items == null ? "null" : items.toString();
	}

	// milliseconds with units, as "1 day 2 hours 3 minutes 4 seconds"
	public static String stampToString(long millis)
	{
		long seconds = millis / 1000;
		long[] values = {seconds / 86400, (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60};
		String[] units = {"day", "hour", "minute", "second"};
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < values.length; i++)
		{
			// Zero units are dropped, except seconds when nothing came before, so 0 gives 0
			// seconds and 3600000 gives 1 hour.
			if (values[i] == 0 && (ret.length() > 0 || i < values.length - 1))
				continue;
			if (ret.length() > 0)
				ret.append(' ');
			// Adds a plural s unless the value is exactly 1.
			ret.append(values[i]).append(' ').append(units[i]).append(values[i] == 1 ? "" : "s");
		}
		return ret.toString();
	}

	// milliseconds as hh:mm:ss[.mmm]
	public static String stampToStringNoUnits(long millis)
	{
		long seconds = millis / 1000;
		// Hours are not wrapped into days, so 90000000 ms gives 25:00:00.
		String ret = String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
		// Milliseconds appear only when nonzero, so 1500 gives 00:00:01.500.
		return millis % 1000 == 0 ? ret : ret + String.format(".%03d", millis % 1000);
	}

	// [[hh:]mm:]ss[.fraction] to milliseconds
	public static long stringToMilliseconds(String str)
	{
		String[] parts = str.trim().split(":");
		double seconds = 0;
		for (String part : parts)
			seconds = seconds * 60 + Double.parseDouble(part.replace(',', '.'));
		return Math.round(seconds * 1000);
	}
}
