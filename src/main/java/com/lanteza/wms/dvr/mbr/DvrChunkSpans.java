/*
 * Collects the chunk spans and gaps for one identifier. Spans are kept in a list in the order they
 * were added, and the first and last entries are taken as the overall range by fallsOutside,
 * getEarliestTime and getLatestTime. Gaps are kept in a TreeSet ordered by DvrSpanGap's own
 * ordering. getSpansAndGaps merges both into one sequence sorted by start time.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrChunkSpans 
{
	public String identifier;
	
	/**
	 * Add order matters: the first and last entries are read as the bounds of the whole range.
	 */
	public ArrayList<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	/**
	 * A gap that compares equal to one already present is not added again.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	
	private long bitrate;
	
	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}
	
	public void addSpan(DvrChunkSpan span)
	{
		this.spans.add(span);
	}
	
	public int size()
	{
		return( spans.size() );
	}
	
	/**
	 * An index out of range, such as 0 on an empty list, returns null instead of throwing.
	 */
	public DvrChunkSpan get(int i)
	{
		DvrChunkSpan rec = null;
		try {rec = this.spans.get(i);}
		catch (Exception e) {}
		return( rec );
	}
	
	public void addGap(DvrSpanGap gap)
	{
		this.gaps.add(gap);
	}
	
	public TreeSet<DvrSpanGap> getGaps()
	{
		return( this.gaps );
	}
	
	public ArrayList<DvrChunkSpan> getSpans()
	{
		return( this.spans );
	}
	
	/**
	 * Returns true when the span ends at or before the first span's start, or begins at or after
	 * the last span's end. With a master range of 1000 to 5000, a span from 5000 to 5600 is
	 * outside, since touching counts, while one from 900 to 1100 overlaps and is inside.
	 */
	public boolean fallsOutside(DvrChunkSpan span,DvrTimeScale timeScale)
	{
		// check this span to see if it falls within OR outside the overall span range //
		long spanBegin = -1;
		long spanEnd = -1;
		
		long masterBegin = -1;
		long masterEnd = -1;
		
		DvrChunkSpan firstSpan = this.get(0);
		DvrChunkSpan lastSpan = this.get(this.size()-1);
		
		switch (timeScale)
		{
			case DVR_TIME:
				spanBegin = span.dvrTime;
				spanEnd = span.dvrTime + span.duration;
				
				masterBegin = firstSpan.dvrTime;
				masterEnd = lastSpan.dvrTime + lastSpan.duration;
				
				break;
			case PACKET_TIME:
				spanBegin = span.packetTimecode;
				spanEnd = span.packetTimecode + span.duration;
				
				masterBegin = firstSpan.packetTimecode;
				masterEnd = lastSpan.packetTimecode + lastSpan.duration;
				break;
			case UTC_TIME:
				spanBegin = span.utcTimecode;
				spanEnd = span.utcTimecode + span.duration;
				
				masterBegin = firstSpan.utcTimecode;
				masterEnd = lastSpan.utcTimecode + lastSpan.duration;
				break;
			// For an unhandled scale all four bounds stay -1, and since -1 >= -1 the result is
			// true.
			default:
				break;
		}

		boolean RETURN = false;

		if (spanBegin >= masterEnd)
			RETURN = true;
		
		if (spanEnd <= masterBegin)
			RETURN = true;
		
		return( RETURN );
	}

	/**
	 * Returns the start time of the first span in the given time scale, or -1 if there are no spans.
	 */
	public long getEarliestTime(DvrTimeScale timeScale)
	{
		long RETURN = -1;
		
		TimeMapRecord span = getFirstSpan();
		
		if (span == null)
			return( -1 );
		
		switch (timeScale)
		{
			case DVR_TIME:
				RETURN = span.dvrTime;
				break;
			case PACKET_TIME:
				RETURN = span.packetTimecode;
				break;
			case UTC_TIME:
				RETURN = span.utcTimecode;
				break;
			default:
				break;
		}
		
		return( RETURN );
	}
	
	public DvrChunkSpan getFirstSpan()
	{
		return( this.get(0) );
	}

	public DvrChunkSpan getLastSpan()
	{
		return( this.get(size()-1) );
	}

	/**
	 * Returns the end time (start plus duration) of the last span in the given time scale, or -1 if there are no spans.
	 */
	public long getLatestTime(DvrTimeScale timeScale)
	{
		long RETURN = -1;

		DvrChunkSpan span = getLastSpan();
		
		// An empty span list gives -1, the same value returned for an unhandled time scale.
		if (span == null)
			return( -1 );
		
		// For example, a last span with utcTimecode 9000 and duration 2000 gives a UTC end of
		// 11000.
		long duration = span.duration;
		
		switch (timeScale)
		{
			case DVR_TIME:
				RETURN = span.dvrTime + duration;
				break;
			case PACKET_TIME:
				RETURN = span.packetTimecode + duration;
				break;
			case UTC_TIME:
				RETURN = span.utcTimecode + duration;
				break;
			default:
				break;
		}
		
		return( RETURN );
	}
	
	/**
	 * Keys are start times: packet timecode for PACKET_TIME, otherwise UTC timecode, including for
	 * DVR_TIME. Gaps are added after spans, so a gap with the same start time as a span replaces
	 * that span in the result.
	 */
	public Collection<Object> getSpansAndGaps(DvrTimeScale timeScale)
	{
		TreeMap<Long,Object> map = new TreeMap<Long,Object>();

		for (DvrChunkSpan span : this.spans)
		{
			if (timeScale == DvrTimeScale.PACKET_TIME)
				map.put(span.packetTimecode, span);
			else
				map.put(span.utcTimecode, span);
		}
		
		for (DvrSpanGap gap : this.gaps)
		{
			map.put(gap.startTime, gap);
		}

		return( map.values() );
	}
	
	public void setBitrate(Long bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public long getBitrate()
	{
		return( this.bitrate );
	}

}
