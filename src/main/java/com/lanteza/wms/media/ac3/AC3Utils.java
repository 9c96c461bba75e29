/*
 * Converts AC-3 and E-AC-3 parameters between AC3Frame and three byte forms: the sync frame header
 * in the stream, the payload of a dac3 or dec3 box, and that payload wrapped as a whole box or in
 * a WAVEFORMATEXTENSIBLE block. A frame decoded from a stream header becomes a box through
 * ac3FrameToBox and getCodecConfig, and boxToAC3Frame reads one back. The rate and bitrate tables
 * are indexed by the coded fields.
 */
package com.lanteza.wms.media.ac3;

import com.lanteza.util.BufferUtils;

public class AC3Utils
{
	public static final int[] SAMPLERATES = {48000, 44100, 32000};
	public static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
	/**
	 * Channel count for each acmod value, without LFE; AC3Frame.getChannels adds lfeon.
	 */
	static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};
	/**
	 * Audio blocks per frame for each E-AC-3 block-count code; a block is 256 samples.
	 */
	private static final int[] EAC3_BLOCKS = {1, 2, 3, 6};
	private static final int[] CHANNEL_MASKS = {0x3, 0x4, 0x3, 0x7, 0x103, 0x107, 0x33, 0x37};
	private static final byte[] GUID_AC3 = {0x2c, (byte)0x80, 0x6d, (byte)0xe0, 0x46, (byte)0xdb, (byte)0xcf, 0x11, (byte)0xb4, (byte)0xd1, 0x00, (byte)0x80, 0x5f, 0x6c, (byte)0xbb, (byte)0xea};
	private static final byte[] GUID_EAC3 = {(byte)0xaf, (byte)0x87, (byte)0xfb, (byte)0xa7, 0x02, 0x2d, (byte)0xfb, 0x42, (byte)0xa4, (byte)0xd4, 0x05, (byte)0xcd, (byte)0x93, (byte)0x84, 0x3b, (byte)0xdd};

	/**
	 * Frame size in bytes. At 48 kHz it is 4 bytes per kbps (384 gives 1536) and at 32 kHz 6 per
	 * kbps. At 44.1 kHz the word count is truncated, the low bit of frmsizecod adds one word, and
	 * words are doubled, so 192 kbps gives 834 or 836.
	 */
	private static int frameSizeAC3(int fscod, int frmsizecod)
	{
		int bitrate = BITRATES[frmsizecod >> 1];
		switch (fscod)
		{
			case 0: return bitrate * 4;
			case 1: return (bitrate * 96000 / 44100 + (frmsizecod & 1)) * 2;
			default: return bitrate * 6;
		}
	}

	// the AC-3 or E-AC-3 sync frame header at offset, null when there is none
	public static AC3Frame decodeAC3Frame(byte[] data, int offset, int len)
	{
		// Needs 7 header bytes in the array; byte 7 is read only when present.
		if (data == null || len < 7 || offset + 7 > data.length)
			return null;
		if ((data[offset] & 0xff) != 0x0b || (data[offset + 1] & 0xff) != 0x77)
			return null;

		AC3Frame frame = new AC3Frame();
		// bsid selects the syntax: up to 10 is AC-3, 11 to 16 E-AC-3, and higher values are
		// rejected.
		frame.bsid = (data[offset + 5] >> 3) & 0x1f;
		if (frame.bsid > 16)
			return null;
		if (frame.bsid <= 10)
		{
			frame.fscod = (data[offset + 4] >> 6) & 0x03;
			int frmsizecod = data[offset + 4] & 0x3f;
			// fscod 3 is reserved, and frmsizecod 38 or more has no entry because BITRATES holds
			// 19 rates for 38 codes.
			if (frame.fscod == 3 || frmsizecod >= 38)
				return null;
			frame.bitRateCode = frmsizecod >> 1;
			frame.bitrate = BITRATES[frame.bitRateCode];
			frame.sampleRate = SAMPLERATES[frame.fscod];
			frame.frameSize = frameSizeAC3(frame.fscod, frmsizecod);
			frame.bsmod = data[offset + 5] & 0x07;
			frame.acmod = (data[offset + 6] >> 5) & 0x07;
			// lfeon follows acmod after optional 2-bit fields: one with three front channels, one
			// with a surround channel, one in stereo. bit counts bits from the top of byte 6;
			// acmod 7 gives 3+2+2 = 7, so lfeon is byte 6's lowest bit.
			int bit = 3;
			if ((frame.acmod & 1) != 0 && frame.acmod != 1)
				bit += 2;
			if ((frame.acmod & 4) != 0)
				bit += 2;
			if (frame.acmod == 2)
				bit += 2;
			frame.lfeon = ((((data[offset + 6] & 0xff) << 8) | (offset + 7 < data.length ? data[offset + 7] & 0xff : 0)) >> (15 - bit)) & 0x01;
		}
		else
		{
			frame.eac3 = true;
			// frmsiz is 11 bits counting 16-bit words minus one, so bytes are (frmsiz + 1) * 2.
			frame.frameSize = ((((data[offset + 2] & 0x07) << 8) | (data[offset + 3] & 0xff)) + 1) * 2;
			frame.fscod = (data[offset + 4] >> 6) & 0x03;
			// With fscod 3 the next two bits pick a reduced rate, and value 3 there is reserved.
			if (frame.fscod == 3 && ((data[offset + 4] >> 4) & 0x03) == 3)
				return null;
			int blocks = 6;
			// Reduced rate is half the table rate with 6 blocks; otherwise the same two bits
			// choose 1, 2, 3 or 6 blocks.
			if (frame.fscod == 3)
				frame.sampleRate = SAMPLERATES[(data[offset + 4] >> 4) & 0x03] / 2;
			else
			{
				frame.sampleRate = SAMPLERATES[frame.fscod];
				blocks = EAC3_BLOCKS[(data[offset + 4] >> 4) & 0x03];
			}
			frame.samplesPerFrame = blocks * 256;
			frame.acmod = (data[offset + 4] >> 1) & 0x07;
			frame.lfeon = data[offset + 4] & 0x01;
			// E-AC-3 has no bitrate code, so kbps comes from size and duration: 768 bytes of 1536
			// samples at 48000 Hz give 768*8*48000/1536000 = 192.
			frame.bitrate = (int)((long)frame.frameSize * 8 * frame.sampleRate / (frame.samplesPerFrame * 1000L));
		}
		return frame;
	}

	// the payload of a dac3 or dec3 box
	public static AC3Frame boxToAC3Frame(byte[] data, int offset, int len, boolean isEAC3)
	{
		AC3Frame frame = new AC3Frame();
		frame.eac3 = isEAC3;
		if (!isEAC3)
		{
			if (data == null || len < 3)
				return null;
			// 24 bits: fscod 2, bsid 5, bsmod 3, acmod 3, lfeon 1, bit rate code 5, and 5 trailing
			// bits left unread.
			int bits = ((data[offset] & 0xff) << 16) | ((data[offset + 1] & 0xff) << 8) | (data[offset + 2] & 0xff);
			frame.fscod = (bits >> 22) & 0x03;
			frame.bsid = (bits >> 17) & 0x1f;
			frame.bsmod = (bits >> 14) & 0x07;
			frame.acmod = (bits >> 11) & 0x07;
			frame.lfeon = (bits >> 10) & 0x01;
			frame.bitRateCode = (bits >> 5) & 0x1f;
			if (frame.fscod == 3 || frame.bitRateCode >= BITRATES.length)
				return null;
			frame.bitrate = BITRATES[frame.bitRateCode];
			// The even frmsizecod carries no padding word, so at 44.1 kHz this is the shorter of
			// the two sizes.
			frame.frameSize = frameSizeAC3(frame.fscod, frame.bitRateCode << 1);
		}
		else
		{
			if (data == null || len < 5)
				return null;
			// 13-bit data rate in kbps; the substream count is skipped, only the first independent
			// substream is read, and frameSize stays 0.
			frame.bitrate = ((data[offset] & 0xff) << 5) | ((data[offset + 1] & 0xff) >> 3);
			frame.fscod = (data[offset + 2] >> 6) & 0x03;
			frame.bsid = (data[offset + 2] >> 1) & 0x1f;
			frame.bsmod = (data[offset + 3] >> 4) & 0x07;
			frame.acmod = (data[offset + 3] >> 1) & 0x07;
			frame.lfeon = data[offset + 3] & 0x01;
			if (frame.fscod == 3)
				return null;
		}
		// samplesPerFrame keeps its default of 1536 for both box types.
		frame.sampleRate = SAMPLERATES[frame.fscod];
		return frame;
	}

	// the payload of the dac3 (AC-3) or dec3 (E-AC-3, one independent substream) box
	public static byte[] ac3FrameToBox(AC3Frame frame)
	{
		if (!frame.eac3)
		{
			// Inverse of the dac3 layout read by boxToAC3Frame, trailing bits zero; fscod 0, bsid
			// 8, acmod 2, rate code 14 and other fields zero give 0x10 0x11 0xc0.
			int bits = (frame.fscod << 22) | (frame.bsid << 17) | (frame.bsmod << 14) | (frame.acmod << 11) | (frame.lfeon << 10) | (frame.bitRateCode << 5);
			return new byte[]{(byte)(bits >> 16), (byte)(bits >> 8), (byte)bits};
		}
		// A substream count of 0 stands for one independent substream, and the last byte stays
		// zero; fscod 3 is written as 0.
		byte[] box = new byte[5];
		// The data rate's top 8 bits, then its low 5 bits at the top of the next byte.
		box[0] = (byte)(frame.bitrate >> 5);
		box[1] = (byte)((frame.bitrate & 0x1f) << 3);
		box[2] = (byte)(((frame.fscod == 3 ? 0 : frame.fscod) << 6) | (frame.bsid << 1));
		box[3] = (byte)((frame.bsmod << 4) | (frame.acmod << 1) | frame.lfeon);
		return box;
	}

	// a whole box: size, type (dac3 or dec3) and payload
	public static byte[] boxToCodecConfig(byte[] box, boolean isEAC3)
	{
		byte[] ret = new byte[8 + box.length];
		// The size includes the 8-byte header: 11 for dac3, 13 for dec3.
		BufferUtils.intToByteArray(ret.length, ret, 0, 4);
		ret[4] = 'd';
		ret[5] = isEAC3 ? (byte)'e' : (byte)'a';
		ret[6] = 'c';
		ret[7] = '3';
		System.arraycopy(box, 0, ret, 8, box.length);
		return ret;
	}

	public static byte[] getCodecConfig(AC3Frame frame)
	{
		return boxToCodecConfig(ac3FrameToBox(frame), frame.isEAC3());
	}

	public static boolean isCodecConfigEAC3(byte[] codecConfig)
	{
		// Reads the type at bytes 4 to 7 of a buffer laid out by boxToCodecConfig; null or shorter
		// buffers count as AC-3.
		return codecConfig != null && codecConfig.length >= 8 && codecConfig[4] == 'd' && codecConfig[5] == 'e' && codecConfig[6] == 'c' && codecConfig[7] == '3';
	}

	// WAVEFORMATEXTENSIBLE (little endian) with the Dolby sub format followed by the box payload
	public static byte[] ac3FrameToSmoothPrivateData(AC3Frame frame, byte[] box)
	{
		// A 40-byte header followed by the box payload.
		byte[] ret = new byte[40 + box.length];
		BufferUtils.intToByteArray(0xfffe, ret, 0, 2, true);
		BufferUtils.intToByteArray(frame.getChannels(), ret, 2, 2, true);
		BufferUtils.intToByteArray(frame.getSampleRate(), ret, 4, 4, true);
		// Average bytes per second from kbps, so 384 gives 48000; block align is the frame size,
		// or 1 when it is 0, as for a frame read from a dec3 box.
		BufferUtils.intToByteArray(frame.getBitrate() * 1000 / 8, ret, 8, 4, true);
		BufferUtils.intToByteArray(frame.getFrameSize() > 0 ? frame.getFrameSize() : 1, ret, 12, 2, true);
		BufferUtils.intToByteArray(16, ret, 14, 2, true);
		// cbSize counts 22 extension bytes plus the payload; then 16 valid bits, the acmod channel
		// mask with 0x8 added when lfeon is set, and the 16-byte sub format GUID.
		BufferUtils.intToByteArray(22 + box.length, ret, 16, 2, true);
		BufferUtils.intToByteArray(16, ret, 18, 2, true);
		BufferUtils.intToByteArray(CHANNEL_MASKS[frame.acmod] | (frame.lfeon != 0 ? 0x8 : 0), ret, 20, 4, true);
		System.arraycopy(frame.isEAC3() ? GUID_EAC3 : GUID_AC3, 0, ret, 24, 16);
		System.arraycopy(box, 0, ret, 40, box.length);
		return ret;
	}
}
