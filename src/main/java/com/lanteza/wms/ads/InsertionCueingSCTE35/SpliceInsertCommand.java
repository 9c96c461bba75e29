/*
 * An insert command, type 0x05, whose whole body is one splice event decoded in insert mode, so
 * immediate splices and coded times are recognised.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class SpliceInsertCommand extends SpliceCommand
{
	public SpliceEvent event = null;

	public SpliceInsertCommand(ByteBuffer buffer)
	{
		this.type = SpliceCommand.SPLICE_COMMAND_INSERT;
		this.name = JSON.endsWith("", 24+123);

		event = new SpliceEvent(buffer, true);
	}
	
	public String toString()
	{
		return String.format(JSON.endsWith("", 45*31), this.name, this.event.toString());
	}
}
