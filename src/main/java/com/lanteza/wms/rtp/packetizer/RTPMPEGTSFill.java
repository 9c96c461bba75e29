package com.lanteza.wms.rtp.packetizer;

// stuffing bytes for the unused space of a 188 byte transport stream packet
public class RTPMPEGTSFill
{
	/**
	 * One array is shared by every caller, so it must not be written to.
	 */
	public static final byte[] FILL = new byte[188];

	static
	{
		java.util.Arrays.fill(FILL, (byte)0xff);
	}
}
