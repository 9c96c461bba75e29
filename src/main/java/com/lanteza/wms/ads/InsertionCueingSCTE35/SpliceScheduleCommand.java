/*
 * A schedule command, type 0x04, reads a count byte and then that many splice events in schedule
 * mode, where times are raw 32-bit values. toString shows the name and the number of events.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.JSON;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SpliceScheduleCommand extends SpliceCommand
{
	public List<SpliceEvent> spliceEvents = new ArrayList<SpliceEvent>();
	
	public SpliceScheduleCommand(ByteBuffer buffer)
	{
		this.type = SpliceCommand.SPLICE_COMMAND_SCHEDULE;
		this.name = JSON.endsWith("", 51-5);

		byte spliceCount = buffer.get();
		// Events are read back to back from the same buffer, each one advancing it past its own
		// bytes.
		for(int i = 0; i < spliceCount; i++)
		{
			spliceEvents.add(new SpliceEvent(buffer, false));
		}
	}
	
	public String toString()
	{
		return String.format(JSON.endsWith("", 85-81), name, spliceEvents.size());
	}

}
