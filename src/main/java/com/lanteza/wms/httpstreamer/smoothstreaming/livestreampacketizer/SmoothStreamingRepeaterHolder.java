/*
 * Plain holder filled through setters. SmoothStreamingRepeaterList overwrites sequence on add, and
 * when trimming it reads repeaterType and startTime to count fragment starts and find the cut.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// One step of a live track as an edge repeats it: a fragment's start (1), sample (2), header (3), end, or a clear (5); sequenced by the repeater list.
public class SmoothStreamingRepeaterHolder
{
	/**
	 * Set by the repeater list from its own counter, replacing any earlier value, and used as the
	 * step's key there.
	 */
	private long sequence = 0;
	private int type = 0;
	/**
	 * Trim counts only steps of type 1 as fragment starts.
	 */
	private int repeaterType = 0;
	private long fragmentId = 0;
	/**
	 * Trim compares this with the window start: the earliest last start minus the target duration
	 * in milliseconds times MILLISTOSILVERLIGHT.
	 */
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
}
