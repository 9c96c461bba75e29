/*
 * Decodes one splice event from a command buffer, advancing the buffer past the bytes the event
 * uses. A set cancel bit ends parsing there. Otherwise flag bits decide what follows: one program
 * time or per-component times, then an optional break duration, then program ID and avail
 * counters. Insert mode reads coded SpliceTime values and honours the immediate flag. Schedule
 * mode reads raw 32-bit times.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SpliceEvent
{
	public int eventID = 0;
	public boolean cancel = false;
	public boolean outOfNetwork = false;
	public boolean programSplice = false;
	public boolean durationFlag = false;
	public boolean spliceImmediate = false;
	public SpliceTime spliceTime = null;
	public Map<Integer, ComponentSpliceTime> componentSplices = new HashMap<Integer, ComponentSpliceTime>();
	public BreakDuration breakDuration = null;
	public int programID = SpliceInformationTable.INVALID;
	public int availNum = 0;
	public int availsExpected = 0;
	
	public SpliceEvent(ByteBuffer buffer, boolean isInsertCommand)
	{
		eventID = buffer.getInt();
		// Only the top bit of the byte after the event ID is tested; when it is set, every other
		// field keeps its default.
		cancel = ((buffer.get() & 0x80) == 0x80);
		if (!cancel)
		{
			byte flags = buffer.get();
			outOfNetwork = ((flags & 0x80) == 0x80);
			programSplice = ((flags & 0x40) == 0x40);
			durationFlag = ((flags & 0x20) == 0x20);
			if (isInsertCommand)
			{
				spliceImmediate = ((flags & 0x10) == 0x10);
				// An immediate insert carries no time, so spliceTime stays null and no bytes are
				// read for it.
				if (programSplice && !spliceImmediate)
					spliceTime = new SpliceTime(buffer);
			}
			else
			{
				if (programSplice)
					spliceTime = new SpliceTime(buffer.getInt());
			}
			if (!programSplice)
			{
				byte componentCount = buffer.get();
				for(int i = 0; i < componentCount; i++)
				{
					ComponentSpliceTime componentSpliceTime = new ComponentSpliceTime(buffer, isInsertCommand);
					// Components are keyed by tag, so a repeated tag keeps only the last component
					// read.
					componentSplices.put(componentSpliceTime.componentTag, componentSpliceTime);
				}
			}
			if (durationFlag)
				breakDuration = new BreakDuration(buffer);
			// The masks read these as unsigned; for example, a short of 0xFFFF becomes 65535
			// rather than -1.
			programID = buffer.getShort() & 0xffff;
			availNum = buffer.get() & 0xff;
			availsExpected = buffer.get() & 0xff;
		}
	}
	
	public class ComponentSpliceTime
	{
		public int componentTag = 0x00;
		public SpliceTime spliceTime = null;
		
		public ComponentSpliceTime(ByteBuffer buffer, boolean isInsertCommand)
		{
			componentTag = buffer.get() & 0xff;
			// Reads the enclosing event's spliceImmediate, which the outer constructor sets before
			// it builds any component. An immediate insert leaves spliceTime null.
			if (isInsertCommand && !spliceImmediate)
				spliceTime = new SpliceTime(buffer);
			else if (!isInsertCommand)
				spliceTime = new SpliceTime(buffer.getInt());
		}
	}
	
	
	public class BreakDuration
	{
		boolean autoReturn = false;
		long duration = 0L;
		
		public BreakDuration(ByteBuffer buffer)
		{
			byte b = buffer.get();
			autoReturn = (b & 0x80) == 0x80;
			// Duration has 33 bits, with bit 0 of the first byte as bit 32. For example, byte 0x81
			// followed by int 0x00000010 gives autoReturn true and duration 4294967312.
			duration = (long)(b & 0x01) << 32;
			duration += buffer.getInt() & 0xffffffffL;
		}
	}	
}
