package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// a table of fixed size entries of long columns, held in memory or read in chunks from a reader
public interface IFastLongBuffer
{
	public void setName(String name);

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader randomAccessReader);

	public void setRandomAccessReaderStartPos(long startPos);

	public void setTotalSize(int totalSize);

	public void allocateBuffer();

	public void setData(byte[] data);

	public int length();

	public long get(int index);

	/**
	 * A binary search, so it presumes entries in ascending order.
	 */
	public int binarySearch(long key);

	public void generateIndex();
}
