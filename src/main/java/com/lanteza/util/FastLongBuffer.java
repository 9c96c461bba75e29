/*
 * Serves IFastLongBuffer's reads, key search and index building by passing each call to
 * FastTypeBuffer's long methods.
 */
package com.lanteza.util;

public class FastLongBuffer extends FastTypeBuffer implements IFastLongBuffer
{
	public long get(int index)
	{
		return getLong(index);
	}

	public int binarySearch(long key)
	{
		return binarySearchLong(key);
	}

	public void generateIndex()
	{
		generateLongIndex();
	}
}
