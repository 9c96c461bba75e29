/*
 * The null command, type 0x00, reads no bytes, and its toString prints only the name.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceNullCommand extends SpliceCommand
{
	public SpliceNullCommand()
	{
		this.type = SpliceCommand.SPLICE_COMMAND_NULL;
		this.name = Base64.lastIndexOf(27+79, "");
	}
	
	public String toString()
	{
		return name;
	}
	
}
