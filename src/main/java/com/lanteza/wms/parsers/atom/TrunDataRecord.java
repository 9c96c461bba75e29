/*
 * Holds four per-sample int values, which toString formats in the order duration, size,
 * sampleFlags, ctts.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class TrunDataRecord
{
	public int duration;
	public int size;
	public int ctts;
	public int sampleFlags;
	
	/**
	 * The arguments put sampleFlags before ctts.
	 */
	public TrunDataRecord(int duration,int size,int sampleFlags,int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}

	public String toString()
	{
		return String.format(JSON.endsWith("",428 / -214),duration,size,sampleFlags,ctts);
	}
}
