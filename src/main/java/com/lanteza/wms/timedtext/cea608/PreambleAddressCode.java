package com.lanteza.wms.timedtext.cea608;

// A CEA-608 preamble address code: the row (1 to 15) and column the next characters go to, with their color and style.
public class PreambleAddressCode
{
	public short channel = 0;
	public int row = 0;
	public int column = 0;
	public short color = 0;
	public boolean underline = false;
	public boolean italics = false;

	// the address the command sets, or null when it is no preamble address code
	public static PreambleAddressCode getPreambleAddressCode(CEA608Command command)
	{
		int hi = command.getHighByteNoParity();
		int lo = command.getLowByteNoParity();
		// Second bytes below 0x40 are not address codes.
		if (lo < 0x40)
			return null;
		for (int i = 0; i < ClosedCaptionCEA608Utils.ROW_BYTE.length; i++)
		{
			// Masking with 0x77 drops the parity and channel bits. Bit 0x20 of the second byte
			// picks between the two rows that share a first byte.
			if ((hi & 0x77) != ClosedCaptionCEA608Utils.ROW_BYTE[i] || ((lo & 0x20) != 0) != ClosedCaptionCEA608Utils.ROW_UPPER[i])
				continue;
			PreambleAddressCode pac = new PreambleAddressCode();
			pac.channel = command.getCCChannel();
			pac.row = i + 1;
			pac.underline = (lo & 0x01) != 0;
			// Values 0 to 6 are colors, 7 is italics, and 8 to 15 are indents of 4 columns: 0x54
			// gives column 8.
			int attribute = (lo & 0x1E) >> 1;
			if (attribute < 7)
				pac.color = (short)attribute;
			else if (attribute == 7)
				pac.italics = true;
			else
				pac.column = (attribute - 8) * 4;
			return pac;
		}
		return null;
	}
}
