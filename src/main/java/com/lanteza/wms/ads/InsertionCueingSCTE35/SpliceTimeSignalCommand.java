/*
 * A time-signal command, type 0x06, whose body is one coded SpliceTime; toString joins the name
 * with time.toString().
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

import java.nio.ByteBuffer;

public class SpliceTimeSignalCommand extends SpliceCommand 
{
	public SpliceTime time = null;
	
	public SpliceTimeSignalCommand(ByteBuffer buffer)
	{
		this.type = SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL;
		this.name = Base64.lastIndexOf(96+109, "");
		time = new SpliceTime(buffer);
	}
	
	public String toString()
	{
		return name + Base64.lastIndexOf(65+47, "") + time.toString();
	}
}
