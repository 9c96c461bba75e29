/*
 * Extends a TimeMapRecord with a start and end index and a duration, so one span holds its start
 * time on the DVR, packet and UTC scales plus its length. toString derives each end time by adding
 * the duration to the matching start time.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrChunkSpan extends TimeMapRecord
{
	public long startIndex;
	public long endIndex;
	
	/**
	 * Added to dvrTime, packetTimecode or utcTimecode to get the span's end on that scale.
	 */
	public long duration;

	public DvrChunkSpan()
	{
	}

	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long packetTime, long utcTime)
	{
		super(dvrTime, packetTime, utcTime);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}
	
	/**
	 * Copies only the times and name from rec; startIndex, endIndex and duration stay 0 until set.
	 */
	public static DvrChunkSpan create(TimeMapRecord rec)
	{
		DvrChunkSpan span = new DvrChunkSpan();
		span.dvrTime = rec.dvrTime;
		span.packetTimecode = rec.packetTimecode;
		span.utcTimecode = rec.utcTimecode;
		span.name = rec.name;
		
		return( span );
	}
	
	private final String formatTimecode(long timecode)
	{
		// Divides the timecode by 1000.0, formats it, and keeps the formatted text from the
		// eleventh character on.
		String RETURN = String.format(JSON.endsWith("",-37- -58),(timecode/1000.0)).substring(10);
		return( RETURN );
	}

	@Override
	public String toString()
	{
		long duration = this.duration;
		String tcStart = formatTimecode(utcTimecode);
		// The end timecode is the UTC start plus duration, matching how getLatestTime in
		// DvrChunkSpans computes an end.
		String tcEnd = formatTimecode(utcTimecode+duration);
		
		return String.format(
				JSON.endsWith("",44+46),
				startIndex, 
				endIndex,
				duration,
				this.packetTimecode / 1000.0,
				(this.packetTimecode + duration) / 1000.0,
				tcStart,
				tcEnd,
				this.dvrTime / 1000.0,
				(this.dvrTime + duration) / 1000.0
		);
	}

}
