package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// One fragment of a Smooth Streaming index: its start timecode (100 ns units), its first sample and its end timecode (-1: runs to the track's end).
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long sample = 0;
	public long endTimecode = -1;

	/**
	 * endTimecode stays -1 here and is set only later, if at all.
	 */
	public SmoothStreamerIndexBaseFrag(long timecode, long sample)
	{
		this.timecode = timecode;
		this.sample = sample;
	}
}
