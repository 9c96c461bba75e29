/*
 * Adds one 12-byte sample-to-chunk row per flushed chunk, holding the first chunk number, the
 * samples in it and the sample description index, 4 bytes each. Rows are never merged here, so
 * equal neighbouring rows stay separate. The public append fields carry the last row of an
 * existing file for callers that finish the table.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 12;
	public static final String TYPESTR = "";

	// for appending to an existing file we save the last chunk information and write it out when we finish 
	public long appendSamplesAccountedFor = 0;
	public long appendLastSamplesPerChunk = 0;
	public long appendLastFirstChunk = 0;

	public QTWriterContextTrackSTSC(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	/**
	 * Example: a second chunk of 25 packets with two configs, and no appended chunks, gives row
	 * (2, 25, 2).
	 */
	public void addChunk(long firstChunk, long samplesPerChunk, long sampleDescIndex)
	{
		BufferUtils.longToByteArray(firstChunk, block, currRow * bytesPerRow + 0, 4);
		BufferUtils.longToByteArray(samplesPerChunk, block, currRow * bytesPerRow + 4, 4);
		BufferUtils.longToByteArray(sampleDescIndex, block, currRow * bytesPerRow + 8, 4);
		currRow++;
		count++;

		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, JSON.endsWith("$,*9", 33 * 23), currRow * bytesPerRow);
			currRow = 0;
		}
	}

	public long getAppendSamplesAccountedFor()
	{
		return appendSamplesAccountedFor;
	}

	public void setAppendSamplesAccountedFor(long appendSamplesAccountedFor)
	{
		this.appendSamplesAccountedFor = appendSamplesAccountedFor;
	}

	public long getAppendLastSamplesPerChunk()
	{
		return appendLastSamplesPerChunk;
	}

	public void setAppendLastSamplesPerChunk(long appendLastSamplesPerChunk)
	{
		this.appendLastSamplesPerChunk = appendLastSamplesPerChunk;
	}

	public long getAppendLastFirstChunk()
	{
		return appendLastFirstChunk;
	}

	public void setAppendLastFirstChunk(long appendLastFirstChunk)
	{
		this.appendLastFirstChunk = appendLastFirstChunk;
	}
}
