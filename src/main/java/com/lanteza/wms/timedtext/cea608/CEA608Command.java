/*
 * Holds one two-byte CEA-608 command with the field it came from (0 or 1). It derives the bytes
 * without their parity bit and the caption channel or service, and its text form shows the field
 * 1-based.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

public class CEA608Command
{
	public short command = (short) 0x0000;
	public short field = 0;

	public CEA608Command(short field, short command)
	{
		this.field = field;
		this.command = command;
	}

	public short getField()
	{
		return field;
	}

	/**
	 * Masking with 0x7F00 drops the parity bit of the high byte; e.g. command 0x9420 yields 0x14.
	 */
	public byte getHighByteNoParity()
	{
		return (byte) (((int) command & (int) 0x7F00) >> 8);
	}

	public byte getLowByteNoParity()
	{
		return (byte) ((int) command & (int) 0x007F);
	}

	public short getCommandNoParity()
	{
		return (short) (command & (short) 0x7F7F);
	}

	public short getCCChannel()
	{
		return (short) ((getHighByteNoParity() & 0x08) >> 3);
	}
	
	public short getCCService()
	{
		// Bit 0x08 of the high byte picks the first or second service of a field, and field 1 adds
		// 2, so field-2 data maps to services 2 and 3 (zero-based).
		short ccService = (short) ((getHighByteNoParity() & 0x08) >> 3);
		
		// field 2 carries services CC3/CC4
		if (field == 1)
			ccService += 2;
		
		return ccService;
	}

	public String toString()
	{
		return String.format(Base64.lastIndexOf(53 * 43, ""), field + 1, command);
	}
}
