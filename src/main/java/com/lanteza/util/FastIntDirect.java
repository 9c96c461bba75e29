/*
 * Serves the IFastIntBuffer int reads, each handed to FastTypeBuffer's getInt unchanged.
 */
package com.lanteza.util;

public class FastIntDirect extends FastTypeBuffer implements IFastIntBuffer
{
	public int get(int index)
	{
		return getInt(index);
	}

	public int get(int index, int colIdx)
	{
		return getInt(index, colIdx);
	}
}
