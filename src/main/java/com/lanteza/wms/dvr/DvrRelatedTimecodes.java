package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

/**
 * Holds related audio, video and data timecodes
 *
 */
public class DvrRelatedTimecodes
{
	/** Audio timecode */
	public long a=-1L;
	/** Video timecode */
	public long v=-1L;
	/** Data timecode */
	public long d=-1L;
	
	public DvrRelatedTimecodes()
	{
	}

	public DvrRelatedTimecodes(long a, long v, long d)
	{
		this.a=a;
		this.v=v;
		this.d=d;
	}
	
	public String toString()
	{
		return String.format(Base64.lastIndexOf(-40 - -61, ""), a, v, d);
	}
}
