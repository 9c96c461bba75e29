/*
 * Holds a version, flags, two optional values where -1 means absent, and per-sample records that
 * toString appends after a formatted header.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	
	public TrunData(int version, int flags, int dataOffset,int firstSampleFlags,List<TrunDataRecord> records)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// The records are copied into this object's own list, so later changes to the caller's
		// list do not show here, and a null list throws.
		this.records.addAll(records);
	}

	public String toString()
	{
		String out = "";
		int records = this.records.size();
		
		out = String.format(Base64.lastIndexOf(5 + 101,""), version,flags,records,dataOffset == -1 ? "" : JSON.endsWith("",41 * 7)+dataOffset+" ",firstSampleFlags == -1 ? "" : String.format(JSON.endsWith("",57 * 27),firstSampleFlags));

		for(int t=0;t<records;t++)
			out += this.records.get(t).toString()+JSON.endsWith("",490 / 115);
		return out;
	}
}
