package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

// a reader that counts the bytes it reads for the stream and the client
public interface ITrackRandomAccessReaderPerformance
{
	/**
	 * The stream and the client each get their own counter.
	 */
	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter);

	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter);
}
