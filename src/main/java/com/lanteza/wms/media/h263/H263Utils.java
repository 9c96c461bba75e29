package com.lanteza.wms.media.h263;

public class H263Utils
{
	// width and height of the source formats 1 (sub-QCIF) to 5 (16CIF)
	public static final int[][] SOURCE_FORMATS = {{0, 0}, {128, 96}, {176, 144}, {352, 288}, {704, 576}, {1408, 1152}};

	// the picture header at offset (it starts with the picture start code), null when there is none
	public static H263Frame decodeH263Header(byte[] data, int offset, int len)
	{
		if (data == null || len < 5 || offset + 5 > data.length)
			return null;
		long bits = 0;
		for (int i = 0; i < 8; i++)
			bits = (bits << 8) | (offset + i < data.length && i < len ? data[offset + i] & 0xff : 0);

		// picture start code: 0000 0000 0000 0000 1000 00
		if (((bits >>> 42) & 0x3fffff) != 0x20)
			return null;

		H263Frame frame = new H263Frame();
		frame.temporalReference = (int)((bits >>> 34) & 0xff);
		// PTYPE: bit 1 always 1, bit 2 always 0, split screen, document camera, freeze picture release
		frame.sourceFormat = (int)((bits >>> 26) & 0x07);
		// Source format 7 marks an extended PTYPE (PLUSPTYPE).
		if (frame.sourceFormat == 7)
		{
			// PLUSPTYPE: UFEP, the optional part when UFEP is 1, then the picture type code
			int ufep = (int)((bits >>> 23) & 0x07);
			// With UFEP 1 the 18-bit optional part comes before the 3-bit picture type code.
			int shift = ufep == 1 ? 23 - 18 : 23;
			frame.pictureType = (int)((bits >>> (shift - 3)) & 0x07);
			if (ufep == 1)
				frame.sourceFormat = (int)((bits >>> 20) & 0x07);
			frame.frameType = frame.pictureType == 0 ? 1 : (frame.pictureType == 3 ? 3 : 2);
		}
		else
		{
			frame.pictureType = (int)((bits >>> 25) & 0x01);
			frame.frameType = frame.pictureType == 0 ? 1 : 2;
		}
		// Format 0 and the extended formats leave width and height at 0.
		if (frame.sourceFormat >= 1 && frame.sourceFormat < SOURCE_FORMATS.length)
		{
			frame.width = SOURCE_FORMATS[frame.sourceFormat][0];
			frame.height = SOURCE_FORMATS[frame.sourceFormat][1];
		}
		return frame;
	}
}
