/*
 * Turns timed-text entries that carry raw binary payloads into CEA-608 cues without changing the
 * data. Each pair of bytes becomes one command, and the entry's start and end times are copied
 * unchanged.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

public class TimedTextIdentityCEA608Converter implements ITimedTextCEA608Converter
{
	private static final Class<TimedTextIdentityCEA608Converter> loggerClass = TimedTextIdentityCEA608Converter.class;
	protected ITimedTextContext ctx = null;

	public void init(ITimedTextContext ctx)
	{
		this.ctx = ctx;
	}

	@Override
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation timedText, String renditionId, List<TimedTextEntry> entries)
	{		
		List<TimedTextCEA608> ttcLst = new ArrayList<TimedTextCEA608>();

		for (TimedTextEntry entry : entries)
		{
			byte[] data = entry.getBinaryData();
			// Entries with no payload or with fewer than two bytes produce no cue. An odd trailing
			// byte is dropped because numCodes rounds down, so a 5-byte payload gives 2 commands.
			if (data==null || data.length < 2)
				continue;
			int numCodes = data.length / 2;
			CEA608Command[] commands = new CEA608Command[numCodes];
			int ptr = 0;
			for (int i = 0; i < numCodes; i++)
			{
				// Each byte is masked with 0xFF to undo sign extension, and the first byte becomes
				// the high byte, so 0x94 then 0x2C gives 0x942C. The caption type is always 0.
				commands[i] = new CEA608Command((short)0, (short)((((int)data[ptr]&0xFF)<<8) | (int)data[ptr+1]&0xFF));
				ptr += 2;
			}
			
			ttcLst.add(new TimedTextCEA608(entry.getStartTime(), entry.getEndTime(), commands));
		}
		
		return ttcLst;
	}
}
