/*
 * Holds one sequence number and prints it through a fixed format string in toString.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class MfhdData
{
	public int sequence = 0;
	
	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}
	
	public String toString()
	{
		return String.format(Base64.lastIndexOf(117 - 11,""),sequence);
	}
	
}
