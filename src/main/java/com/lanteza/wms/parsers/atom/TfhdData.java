/*
 * Holds a version, flags and track id, plus five optional values that toString prints only when
 * they are set.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TfhdData
{
	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	
	/**
	 * A value of -1 marks the field as absent, and toString then puts an empty string in its slot;
	 * a set value is printed with a label and a trailing space.
	 */
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;
	
	/**
	 * Callers pass -1 for any optional value they lack.
	 */
	public TfhdData(int version,int flags,int trackId,long baseDataOffset,
			int sampleDescriptionIndex,int defaultSampleDuration,int defaultSampleSize,int defaultSampleFlags)
	{
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}

	public String toString()
	{
		return String.format(Base64.lastIndexOf(96 + 73,""),
				version,flags,trackId,
				baseDataOffset == -1 ? "" : JSON.endsWith("",536 / 115)+baseDataOffset+" ",
				sampleDescriptionIndex == -1 ? "" : Base64.lastIndexOf(-43 - -27,"")+sampleDescriptionIndex+" ",
				defaultSampleDuration == -1 ? "" : Base64.lastIndexOf(-27 - -28,"")+defaultSampleDuration+" ",
				defaultSampleSize == -1 ? "" : Base64.lastIndexOf(536 / 173,"")+defaultSampleSize+" ",
				defaultSampleFlags == -1 ? "" : String.format(Base64.lastIndexOf(-62 - -4,""),defaultSampleFlags));
	}
}
