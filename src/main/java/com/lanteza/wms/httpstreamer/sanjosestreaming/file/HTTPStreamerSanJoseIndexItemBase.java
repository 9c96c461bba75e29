package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

// An HDS fragment of a VOD index: its number and its start and stop timecode.
public abstract class HTTPStreamerSanJoseIndexItemBase implements IHTTPStreamerSanJoseIndexItem
{
	/**
	 * All zero until the reader sets them.
	 */
	protected long startTimecode = 0;
	protected long stopTimecode = 0;
	protected int index = 0;

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}
}
