package com.lanteza.wms.dvr;

/**
 * An inclusive range of manifest indexes; a negative start index marks an empty range.
 */
public class IndexRange
{
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	/**
	 * A range made with the no-argument constructor is empty.
	 */
	public boolean isEmpty()
	{
		return startIndex < 0;
	}

	/**
	 * Both ends are inclusive; an empty range holds no index even when endIndex is set, so (-1, 5)
	 * does not contain 3.
	 */
	public boolean isInRange(int index)
	{
		return !isEmpty() && index >= startIndex && index <= endIndex;
	}
}
