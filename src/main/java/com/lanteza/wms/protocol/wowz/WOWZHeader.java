package com.lanteza.wms.protocol.wowz;

/**
 * Header of one message of the WOWZ framing (server to server). The flags byte says how long each
 * field is: bit 0 long cid, bit 1 long size, bits 2-3 timecode (0 one byte relative, 1 three bytes
 * relative, 2 four bytes absolute, 3 eight bytes absolute), bit 4 long src, bit 5 protocol message.
 */
public class WOWZHeader
{
	public int flags = 0;
	public int type = 0;
	public int cid = 0;
	public int size = 0;
	public long timecode = 0;
	public boolean isTimecodeAbs = false;
	public int src = 0;
	public boolean isProtocol = false;

	/**
	 * Builds flags from the current field values and replaces the old flags entirely.
	 */
	public void updateFlags()
	{
		int f = 0;
		if (cid > 0xff)
			f |= 0x01;
		if (size > 0xffff)
			f |= 0x02;
		if (isTimecodeAbs)
			f |= (timecode > 0xffffffffL || timecode < 0) ? 0x0c : 0x08;
		else if (timecode > 0xff || timecode < 0)
			f |= 0x04;
		if (src > 0xff || src < 0)
			f |= 0x10;
		if (isProtocol)
			f |= 0x20;
		flags = f;
	}
}
