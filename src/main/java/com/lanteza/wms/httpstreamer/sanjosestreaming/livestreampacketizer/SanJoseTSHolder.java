package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;

// A tag block of an HDS fragment (type 8 audio, 9 video, 18 data): the holder of a chunk block, with the duration a repeater carries.
public class SanJoseTSHolder extends CupertinoTSHolder
{
	private int duration = 0;

	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		// The second timecode is the first times 90, e.g. 40 gives 3600: the 90 kHz clock of
		// MPEG-TS if the first is in milliseconds.
		super(type, codec, block, offset, len, timecode, timecode * 90);
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}
}
