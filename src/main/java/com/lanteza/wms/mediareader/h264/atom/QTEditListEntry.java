/*
 * A mutable holder for three values, trackDuration, mediaTime and mediaRate, which callers can
 * reach through the public fields or through the getters and setters; toString joins all three
 * into one string.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.JSON;

public class QTEditListEntry
{
	public long trackDuration = 0;
	/**
	 * Kept as an int while trackDuration is a long, so any media time given to this class must fit
	 * in int range.
	 */
	public int mediaTime = 0;
	public double mediaRate = 0;

	public long getTrackDuration()
	{
		return trackDuration;
	}

	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}

	public String toString()
	{
		// Places the three field values, in declared order, between label strings from
		// JSON.endsWith, then closes the result with a brace.
		return JSON.endsWith("\u007fTRBl`~Ge~zJ~e`j.5beyzq_io\u007fkinl9", 822 / 184)
				+ trackDuration
				+ JSON.endsWith(")&'elnbmYgbu+", -27 + 32) + mediaTime + JSON.endsWith("jg%,.\"-\u001f/;5k", -3 - 23) + mediaRate + "}";
	}

	public int getMediaTime()
	{
		return mediaTime;
	}

	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}

	public double getMediaRate()
	{
		return mediaRate;
	}

	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}

}
