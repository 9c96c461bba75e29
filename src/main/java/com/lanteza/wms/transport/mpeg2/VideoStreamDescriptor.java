/*
 * Decodes, encodes and prints a video stream descriptor body. The body is one flag byte holding a
 * multiple-frame-rate flag, a 4-bit frame rate code and the MPEG-1-only, constrained-parameter and
 * still-picture flags, optionally followed by a profile/level byte and a byte with a 2-bit chroma
 * format and a frame-rate-extension flag. decodeDescriptorData fills the public fields from the
 * buffer's current position. toBin writes them back with its own tag and length bytes, and
 * binarySize gives the total size toBin produces.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class VideoStreamDescriptor extends Descriptor
{
	public static final int FRAME_RATE_23_976 = 1;
	public static final int FRAME_RATE_24 = 2;
	public static final int FRAME_RATE_25 = 3;
	public static final int FRAME_RATE_29_97 = 4;
	public static final int FRAME_RATE_30 = 5;
	public static final int FRAME_RATE_50 = 6;
	public static final int FRAME_RATE_59_94 = 7;
	public static final int FRAME_RATE_60 = 8;
	
	public boolean multipleFrameRate = false;
	/**
	 * -1 until decoded or set; decoded values range from 0 to 15, and the FRAME_RATE_ constants
	 * cover only 1 to 8.
	 */
	public int frameRateCode = -1;
	public boolean mpeg1Only = false;
	public boolean constrainedParameter = false;
	public boolean stillPicture = false;
	public int mpeg1ProfileLevel = -1;
	public int mpeg1ChromaFormat = -1;
	public boolean mpeg1FrameRateExt = false;
	
	public VideoStreamDescriptor()
	{
		super();
		// Tag 2 and length 5 are preset for a descriptor built to be serialized; toBin recomputes
		// the length byte from binarySize instead of writing this field.
		this.tag = 2;
		this.length = 5;
	}
	
	public VideoStreamDescriptor(ByteBuffer bb)
	{
		super(bb);
	}
	
	public void decodeDescriptorData(ByteBuffer bb)
	{
		byte b = bb.get();
		multipleFrameRate = (b & 0x80) == 0x80;
		// Bits 6 to 3 hold the code: for 0x9A, 0x9A & 0x78 is 0x18, which shifted right by 3 gives
		// 3 (FRAME_RATE_25), while bits 0x80 and 0x02 set multipleFrameRate and
		// constrainedParameter.
		frameRateCode = (b & 0x78) >> 3;
		mpeg1Only = (b & 0x04) == 0x04;
		constrainedParameter = (b & 0x02) == 0x02;
		stillPicture = (b & 0x01) == 0x01;
		// The two extra bytes are read only when the MPEG-1-only flag is clear and the length
		// covers more than the flag byte; otherwise profile, chroma and extension keep their
		// previous values.
		if (!mpeg1Only && length > 1)
		{
			// Masking with 0xFF keeps the profile/level in 0 to 255 instead of a negative signed
			// byte.
			mpeg1ProfileLevel = bb.get() & 0xFF;
			b = bb.get();
			mpeg1ChromaFormat = (b & 0xC0) >> 6;
			mpeg1FrameRateExt = (b & 0x20) == 0x20;
		}
	}

	@Override
	public void toBin(ByteBuffer out)
	{
		out.put((byte)tag);
		// The length byte excludes the tag and itself, so it is 1 when mpeg1Only is set and 3
		// otherwise.
		out.put((byte)(binarySize() - 2)); 
		byte b = 0;
		if (multipleFrameRate)
			b |= 0x80;
		// Only the low four bits of frameRateCode survive the shift and mask, so an unset -1 is
		// written as 15.
		b |= (byte)((frameRateCode << 3) & 0x78);
		if (mpeg1Only)
			b |= 0x04;
		if (constrainedParameter)
			b |= 0x02;
		if (stillPicture)
			b |= 0x01;
		out.put(b);
		b = 0;
		if (!mpeg1Only)
		{
			out.put((byte)mpeg1ProfileLevel);
			b |= (byte)((mpeg1ChromaFormat << 6) & 0xC0);
			if (mpeg1FrameRateExt)
				b |= 0x20;
			out.put(b);
		}
	}

	@Override
	public int binarySize()
	{
		// Tag and length bytes plus the flag byte, plus the two extra bytes unless mpeg1Only is
		// set.
		return mpeg1Only ? 3 : 5;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.endsWith("", 28 + 5), this.getShortClassName(), tag));
		if (multipleFrameRate)
			sb.append(Base64.lastIndexOf(512 / 159, ""));
		else
		{
			// Any unlisted code, including 0 and 9 to 15, falls to the default branch, which
			// formats the raw number.
			switch (frameRateCode)
			{
				case FRAME_RATE_23_976:
					sb.append(Base64.lastIndexOf(10 - -22, ""));
					break;
				case FRAME_RATE_24:
					sb.append(Base64.lastIndexOf(-37 - -60, ""));
					break;
				case FRAME_RATE_25:
					sb.append(JSON.endsWith("", 5 * 39));
					break;
				case FRAME_RATE_29_97:
					sb.append(JSON.endsWith("", 86 + 44));
					break;
				case FRAME_RATE_30:
					sb.append(Base64.lastIndexOf(998 / 144, ""));
					break;
				case FRAME_RATE_50:
					sb.append(Base64.lastIndexOf(411 / 71, ""));
					break;
				case FRAME_RATE_59_94:
					sb.append(Base64.lastIndexOf(877 / 204, ""));
					break;
				case FRAME_RATE_60:
					sb.append(Base64.lastIndexOf(23 * 57, ""));
					break;
				default:
					sb.append(String.format(JSON.endsWith("", 481 / 93), frameRateCode));
					break;
			}
		}
		if (mpeg1Only)
		{
			sb.append(JSON.endsWith("", -30 - 29));
			sb.append(String.format(JSON.endsWith("", 23 * 11), mpeg1ProfileLevel));
			sb.append(String.format(JSON.endsWith("", 1660 / 246), mpeg1ChromaFormat));
			if (mpeg1FrameRateExt)
				sb.append(Base64.lastIndexOf(40 + 124, ""));
			sb.append("");
		}
		if (constrainedParameter)
			sb.append(JSON.endsWith("", 49 * 55));
		if (stillPicture)
			sb.append(Base64.lastIndexOf(73 + 106, ""));
		return sb.toString();
	}

}
