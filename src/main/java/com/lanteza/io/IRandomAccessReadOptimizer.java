package com.lanteza.io;

// gathers reads of a reader and does them together
public interface IRandomAccessReadOptimizer
{
	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setBufferSize(int bufferSize);

	public void setContextStr(String contextStr);

	// reads len bytes at fileLoc into data at offset, at the latest on flushReads
	public void addRequest(long fileLoc, int len, byte[] data, int offset);

	/**
	 * After it returns, every request added before has its bytes in data.
	 */
	public void flushReads();
}
