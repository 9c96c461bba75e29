/*
 * Holds one caption cue: a start time, an end time and an array of CEA-608 command words, with
 * null passed to the base entry in place of text. getSCCRepresentation writes the start time,
 * converted by TimedTextConversionUtils, followed by each command formatted in turn.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextCEA608 extends TimedTextEntry
{
	public CEA608Command[] ccCommands = null;

	public TimedTextCEA608(long startTime, long endTime, CEA608Command[] commands)
	{
		super(startTime, endTime, null);
		ccCommands = commands;
	}

	public CEA608Command[] getCEA608Commands()
	{
		return ccCommands;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 565/118), startTime, endTime, ArrayUtils.getLength(ccCommands));
	}

	public String getSCCRepresentation()
	{
		StringBuilder representation = new StringBuilder();
		representation.append(TimedTextConversionUtils.timeToSCCTimeUnits(startTime));
		for (int i =0; i<ccCommands.length; i++)
			representation.append(String.format(JSON.endsWith("", 1759/253), ccCommands[i]));
		
		return representation.toString();
	}

	public boolean hasParseableCommands()
	{
		if (ccCommands==null || ccCommands.length==0)
			return false;
		
		// A word of zero after parity is removed counts as filler, so the cue is parseable as soon
		// as one nonzero word is found.
		for (int i = 0; i<ccCommands.length; i++)
		{
			if (ccCommands[i].getCommandNoParity()!=(short)0)
				return true;
		}
		
		return false;
	}
}
