/*
 * Null-safe helpers in which a null array counts as empty with length 0.
 */
package com.lanteza.util;

public class ArrayUtils
{
	public static boolean isEmpty(Object[] array)
	{
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(byte[] array)
	{
		return array == null || array.length == 0;
	}

	public static int length(byte[] array)
	{
		return array == null ? 0 : array.length;
	}
}
