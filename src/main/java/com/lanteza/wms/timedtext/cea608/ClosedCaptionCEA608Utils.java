package com.lanteza.wms.timedtext.cea608;

import java.util.HashMap;
import java.util.Map;

// CEA-608 codes: the control and attribute codes, the row addresses, parity, and the character sets.
public class ClosedCaptionCEA608Utils
{
	// ITU-T T.35 prefix of an ATSC A/53 caption SEI message: country (USA), provider, user identifier "GA94"
	public static final byte[] SEI_STARTCODE = {(byte)0xB5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34};

	// miscellaneous control codes by caption channel CC1, CC2, CC3, CC4
	public static final short[] CONTROLCODES_RCL = miscCodes(0x20);
	public static final short[] CONTROLCODES_EDM = miscCodes(0x2C);
	public static final short[] CONTROLCODES_ENM = miscCodes(0x2E);
	public static final short[] CONTROLCODES_EOC = miscCodes(0x2F);

	// background and foreground attribute codes by data channel 1, 2
	public static final short[] CONTROLCODES_BWO = {0x1020, 0x1820};
	public static final short[] CONTROLCODES_BWS = {0x1021, 0x1821};
	public static final short[] CONTROLCODES_BGO = {0x1022, 0x1822};
	public static final short[] CONTROLCODES_BGS = {0x1023, 0x1823};
	public static final short[] CONTROLCODES_BBO = {0x1024, 0x1824};
	public static final short[] CONTROLCODES_BBS = {0x1025, 0x1825};
	public static final short[] CONTROLCODES_BCO = {0x1026, 0x1826};
	public static final short[] CONTROLCODES_BCS = {0x1027, 0x1827};
	public static final short[] CONTROLCODES_BRO = {0x1028, 0x1828};
	public static final short[] CONTROLCODES_BRS = {0x1029, 0x1829};
	public static final short[] CONTROLCODES_BYO = {0x102A, 0x182A};
	public static final short[] CONTROLCODES_BYS = {0x102B, 0x182B};
	public static final short[] CONTROLCODES_BMO = {0x102C, 0x182C};
	public static final short[] CONTROLCODES_BMS = {0x102D, 0x182D};
	public static final short[] CONTROLCODES_BAO = {0x102E, 0x182E};
	public static final short[] CONTROLCODES_BAS = {0x102F, 0x182F};
	public static final short[] CONTROLCODES_BT = {0x172D, 0x1F2D};
	public static final short[] CONTROLCODES_FA = {0x172E, 0x1F2E};
	public static final short[] CONTROLCODES_FAU = {0x172F, 0x1F2F};

	// preamble address codes of column 0: the first byte by caption channel and row (1 to 15), the second byte by color and row
	public static final short[][] COL0_HIBYTE = new short[4][15];
	/**
	 * Both tables are indexed by row minus 1, in the order of ROW_BYTE and ROW_UPPER.
	 */
	public static final short[][] COL0_LOWBYTE = new short[8][15];

	// the first byte of each row's address (data channel 1), and whether the row takes the upper half (0x60) of the second byte
	static final int[] ROW_BYTE = {0x11, 0x11, 0x12, 0x12, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x10, 0x13, 0x13, 0x14, 0x14};
	/**
	 * Index i is row i+1. Both arrays must keep the same order and length 15. Row 11 is the only
	 * row with first byte 0x10.
	 */
	static final boolean[] ROW_UPPER = {false, true, false, true, false, true, false, true, false, true, false, false, true, false, true};

	/**
	 * The position in the string is the code. SPECIAL must hold 16 characters for 0x30 to 0x3F,
	 * and EXTENDED_12 and EXTENDED_13 must hold 32 each for 0x20 to 0x3F.
	 */
	private static final String SPECIAL = "\u00AE\u00B0\u00BD\u00BF\u2122\u00A2\u00A3\u266A\u00E0\u00A0\u00E8\u00E2\u00EA\u00EE\u00F4\u00FB";
	private static final String EXTENDED_12 = "\u00C1\u00C9\u00D3\u00DA\u00DC\u00FC\u2018\u00A1*'\u2014\u00A9\u2120\u2022\u201C\u201D\u00C0\u00C2\u00C7\u00C8\u00CA\u00CB\u00EB\u00CE\u00CF\u00EF\u00D4\u00D9\u00F9\u00DB\u00AB\u00BB";
	private static final String EXTENDED_13 = "\u00C3\u00E3\u00CD\u00CC\u00EC\u00D2\u00F2\u00D5\u00F5{}\\^_|~\u00C4\u00E4\u00D6\u00F6\u00DF\u00A5\u00A4\u00A6\u00C5\u00E5\u00D8\u00F8\u250C\u2510\u2514\u2518";
	// the basic characters that differ from ASCII
	private static final Map<Integer, Character> BASIC = new HashMap<Integer, Character>();

	static
	{
		for (int row = 0; row < 15; row++)
		{
			// Only the lowest channel bit sets 0x08, so channels 0 and 2 share bytes, as do 1 and
			// 3. Row 1 on channel 1 gives 0x1900.
			for (int channel = 0; channel < 4; channel++)
				COL0_HIBYTE[channel][row] = (short)((ROW_BYTE[row] | ((channel & 1) << 3)) << 8);
			// The color goes into bits 1 to 3, and a row in the upper half adds 0x60: color 2 on
			// row 2 gives 0x64.
			for (int color = 0; color < 8; color++)
				COL0_LOWBYTE[color][row] = (short)((ROW_UPPER[row] ? 0x60 : 0x40) | (color << 1));
		}
		String ascii = "*\\^_`{|}~\u007F";
		String cea = "\u00E1\u00E9\u00ED\u00F3\u00FA\u00E7\u00F7\u00D1\u00F1\u2588";
		// codes[i] pairs with cea.charAt(i), so both must keep the same order.
		int[] codes = {0x2A, 0x5C, 0x5E, 0x5F, 0x60, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F};
		for (int i = 0; i < codes.length; i++)
			BASIC.put(codes[i], cea.charAt(i));
	}

	private static short[] miscCodes(int code)
	{
		// CC1 and CC2 use 0x14 and 0x1C, CC3 and CC4 use 0x15 and 0x1D. For example,
		// miscCodes(0x2C) gives 0x142C, 0x1C2C, 0x152C and 0x1D2C. Neither byte carries parity.
		return new short[] {(short)(0x1400 | code), (short)(0x1C00 | code), (short)(0x1500 | code), (short)(0x1D00 | code)};
	}

	// sets bit 7 so that the byte has odd parity
	public static byte calcParity(byte b)
	{
		int v = b & 0x7F;
		// 0x41 has two bits set and becomes 0xC1. 0x43 has three and stays as it is.
		return (byte)((Integer.bitCount(v) % 2 == 0) ? (v | 0x80) : v);
	}

	// true when both bytes of the code have odd parity
	public static boolean checkParity(short command)
	{
		return Integer.bitCount(command & 0xFF) % 2 == 1 && Integer.bitCount((command >> 8) & 0xFF) % 2 == 1;
	}

	// a basic character (0x20 to 0x7F) as Unicode, or null
	public static Character cea608CharToCharUTF8(short code)
	{
		// The parity bit is dropped. Bytes below 0x20 are control codes.
		int c = code & 0x7F;
		if (c < 0x20)
			return null;
		Character mapped = BASIC.get(c);
		return mapped != null ? mapped : Character.valueOf((char)c);
	}

	// a special (0x11 0x30-0x3F) or extended (0x12/0x13 0x20-0x3F) character code as Unicode, or null
	public static Character cea608ExtendedCharacterToUTF8(short command)
	{
		// Masking with 0x77 drops the parity bit and the data channel bit 0x08, so both channels
		// decode alike: 0x1A25 reads as EXTENDED_12 index 5.
		int hi = (command >> 8) & 0x77;
		int lo = command & 0x7F;
		if (hi == 0x11 && lo >= 0x30 && lo <= 0x3F)
			return SPECIAL.charAt(lo - 0x30);
		if (hi == 0x12 && lo >= 0x20 && lo <= 0x3F)
			return EXTENDED_12.charAt(lo - 0x20);
		if (hi == 0x13 && lo >= 0x20 && lo <= 0x3F)
			return EXTENDED_13.charAt(lo - 0x20);
		return null;
	}

	// the bytes that write the character at pos in the caption channel: one basic byte, or a special or extended code pair (an extended pair after a basic stand-in it replaces); nothing for a character CEA-608 lacks
	public static byte[] charUTF8ToCAE608(CEACaptionConversionContext context, String line, int pos, String characterSet, int channel)
	{
		char c = line.charAt(pos);
		if (context != null)
		{
			// A configured replacement is encoded instead of the character itself.
			CEAUTF8CharacterMapping mapping = context.getCharacterMapping().get(c);
			if (mapping != null)
				c = mapping.getReplacement();
		}
		// Odd channels (data channel 2) set 0x08 in the first byte of a code pair.
		int channelBit = (channel & 1) << 3;
		for (Map.Entry<Integer, Character> e : BASIC.entrySet())
		{
			if (e.getValue() == c)
				return new byte[] {(byte)(int)e.getKey()};
		}
		// An ASCII character whose code BASIC reassigns, such as '*', falls through to the tables
		// below: '*' becomes a space, 0x12, 0x28.
		if (c >= 0x20 && c < 0x7F && !BASIC.containsKey((int)c))
			return new byte[] {(byte)c};
		int i = SPECIAL.indexOf(c);
		if (i >= 0)
			return new byte[] {(byte)(0x11 | channelBit), (byte)(0x30 + i)};
		i = EXTENDED_12.indexOf(c);
		int hi = 0x12;
		if (i < 0)
		{
			i = EXTENDED_13.indexOf(c);
			hi = 0x13;
		}
		if (i >= 0)
			return new byte[] {(byte)' ', (byte)(hi | channelBit), (byte)(0x20 + i)};
		// An empty array means nothing is written for the character.
		return new byte[0];
	}
}
