/*
 * Value holding one time span in a given time scale, ordered by start time so gap lists can be
 * sorted.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap>
{	
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;
	
	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	@Override
	public int compareTo(DvrSpanGap o)
	{
		// Only startTime is compared, so two gaps with equal starts but different ends compare as
		// 0 and collide in sorted sets.
		return Long.compare(startTime, o.startTime);
	}
	public String toString()
	{
		// Fills the format pattern with startTime, endTime and timeScale, in that order.
		return String.format(JSON.endsWith("", 904 / 144), startTime, endTime, timeScale);
	}

}
