/*
 * Converts AAC parameters between AACFrame and three byte forms: the 7-byte ADTS header in front
 * of each frame, the AudioSpecificConfig codec config, and a WAVEFORMATEX block built from that
 * config. Rates travel as indexes into AAC_SAMPLERATES and layouts as the channel index, so a
 * frame decoded from one form can be written to another. The ADTS decoder also drives the search
 * for where a run of consistent frames starts.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.BufferUtils;

public class AACUtils
{
	/**
	 * Indexed by the 4-bit sampling frequency index of both header forms; with 13 entries, indexes
	 * 13 to 15 have no rate here.
	 */
	public static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	public static String profileObjectTypeToString(int profileObjectType)
	{
		switch (profileObjectType)
		{
			case 1: return "Main";
			case 2: return "LC";
			case 3: return "SSR";
			case 4: return "LTP";
			case 5: return "HE-AAC";
			case 6: return "Scalable";
			case 17: return "ER LC";
			case 23: return "ER LD";
			case 29: return "HE-AACv2";
			case 39: return "ER ELD";
		}
		// Unknown object types print as their number.
		return "" + profileObjectType;
	}

	private static int indexToRate(int rateIndex)
	{
		// Out-of-range indexes, including the escape index 15, give 0 instead of throwing.
		return rateIndex >= 0 && rateIndex < AAC_SAMPLERATES.length ? AAC_SAMPLERATES[rateIndex] : 0;
	}

	// the 7 byte ADTS header at offset, null when there is none
	public static AACFrame decodeFrame(byte[] data, long position)
	{
		int offset = (int)position;
		// All 7 header bytes must lie inside the array; position is cut to int before the check.
		if (data == null || offset < 0 || offset + 7 > data.length)
			return null;
		// Syncword: first byte 0xff, top four bits of the second byte set and layer bits zero; the
		// mask ignores the MPEG version bit and the protection-absent bit.
		if ((data[offset] & 0xff) != 0xff || (data[offset + 1] & 0xf6) != 0xf0)
			return null;
		int rateIndex = (data[offset + 2] >> 2) & 0x0f;
		if (rateIndex >= AAC_SAMPLERATES.length)
			return null;

		AACFrame frame = new AACFrame();
		frame.setErrorBitsAbsent((data[offset + 1] & 0x01) != 0);
		// The 2-bit ADTS profile is one less than the object type, so ADTS profile 1 becomes
		// object type 2 (LC).
		frame.setProfileObjectType(((data[offset + 2] >> 6) & 0x03) + 1);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(indexToRate(rateIndex));
		// The channel index straddles bytes: the low bit of the third byte and the top two bits of
		// the fourth.
		frame.setChannelIndex(((data[offset + 2] & 0x01) << 2) | ((data[offset + 3] >> 6) & 0x03));
		// 13-bit frame length, header included, spread over bytes 3 to 5; for example byte 4 =
		// 0x19 with the other bits zero gives 200.
		frame.setSize(((data[offset + 3] & 0x03) << 11) | ((data[offset + 4] & 0xff) << 3) | ((data[offset + 5] >> 5) & 0x07));
		// The low two bits count raw data blocks minus one, each of 1024 samples.
		frame.setSampleCount(1024 * ((data[offset + 6] & 0x03) + 1));
		return frame;
	}

	public static boolean compareFrameParams(byte[] data, int offset, int rateIndex, int channelIndex)
	{
		AACFrame frame = decodeFrame(data, offset);
		return frame != null && frame.getRateIndex() == rateIndex && frame.getChannelIndex() == channelIndex;
	}

	// offset of the first ADTS frame that is followed by another one of the same kind
	public static int decodeFirstChunkAACP(byte[] data, int offset, long len)
	{
		// Scan bound is the smaller of the array end and offset + len; a whole header must fit
		// before it.
		int end = (int)Math.min(data.length, offset + len);
		for (int pos = offset; pos + 7 <= end; pos++)
		{
			AACFrame frame = decodeFrame(data, pos);
			// Sizes below 7 are skipped: no frame is shorter than its header, and size 0 would
			// compare the header with itself.
			if (frame == null || frame.getSize() < 7)
				continue;
			// A candidate counts only if another header with the same rate and channel index
			// starts right after it; a 200-byte frame at 10 needs a match at 210.
			if (compareFrameParams(data, pos + frame.getSize(), frame.getRateIndex(), frame.getChannelIndex()))
				return pos;
		}
		// With no pair found the starting offset is returned, the same value as a match at offset.
		return offset;
	}

	// AudioSpecificConfig
	public static AACFrame decodeAACCodecConfig(byte[] data, int offset)
	{
		if (data == null || offset < 0 || offset + 2 > data.length)
			return null;
		// Loads up to 8 bytes big-endian into one 64-bit word, zero-padded past the array end, so
		// fields are read by shifting from the top while pos counts bits used.
		long bits = 0;
		int count = Math.min(8, data.length - offset);
		for (int i = 0; i < 8; i++)
			bits = (bits << 8) | (i < count ? (data[offset + i] & 0xff) : 0);
		int pos = 0;

		int objectType = (int)((bits >>> (64 - 5)) & 0x1f);
		pos += 5;
		// Object type 31 is the escape: the real type is 32 plus the next 6 bits.
		if (objectType == 31)
		{
			objectType = 32 + (int)((bits >>> (64 - pos - 6)) & 0x3f);
			pos += 6;
		}
		int rateIndex = (int)((bits >>> (64 - pos - 4)) & 0x0f);
		pos += 4;
		int sampleRate = indexToRate(rateIndex);
		// Index 15 means the rate follows as an explicit 24-bit value.
		if (rateIndex == 15)
		{
			sampleRate = (int)((bits >>> (64 - pos - 24)) & 0xffffff);
			pos += 24;
		}
		// Example: bytes 0x12 0x10 give object type 2, rate index 4 (44100 Hz) and channel index
		// 2, using 13 bits.
		int channelIndex = (int)((bits >>> (64 - pos - 4)) & 0x0f);
		pos += 4;
		// Rejects a config whose fields ran into the zero padding instead of real bytes.
		if (pos > count * 8)
			return null;

		AACFrame frame = new AACFrame();
		frame.setProfileObjectType(objectType);
		frame.setRateIndex(rateIndex);
		frame.setSampleRate(sampleRate);
		frame.setChannelIndex(channelIndex);
		if (objectType == 5 || objectType == 29)
		{
			// explicit SBR: the output runs at the extension rate with twice the samples per frame
			int extIndex = (int)((bits >>> (64 - pos - 4)) & 0x0f);
			pos += 4;
			int extRate = indexToRate(extIndex);
			// An explicit extension rate is read only while its 24 bits still fit in the word; a
			// zero rate keeps the core rate.
			if (extIndex == 15 && pos + 24 <= 64)
				extRate = (int)((bits >>> (64 - pos - 24)) & 0xffffff);
			if (extRate > 0)
				frame.setSampleRate(extRate);
			frame.setSampleCount(2048);
		}
		else if (objectType >= 1 && objectType <= 4 && pos < count * 8)
		{
			// GASpecificConfig frameLengthFlag
			if (((bits >>> (64 - pos - 1)) & 0x01) != 0)
				frame.setSampleCount(960);
		}
		return frame;
	}

	public static void encodeAACCodecConfig(AACFrame frame, byte[] data, int offset)
	{
		// Packs 5 bits of object type, 4 of rate index and 4 of channel index, leaving three zero
		// bits; type 2, index 4, channel 2 give 0x1210, which decodeAACCodecConfig reads back as
		// above.
		int config = ((frame.getProfileObjectType() & 0x1f) << 11) | ((frame.getRateIndex() & 0x0f) << 7) | ((frame.getChannelIndex() & 0x0f) << 3);
		data[offset] = (byte)((config >> 8) & 0xff);
		data[offset + 1] = (byte)(config & 0xff);
	}

	// 7 byte ADTS header without CRC for a frame of frame.getSize() bytes (header included)
	public static void frameToDTSBuffer(AACFrame frame, byte[] data, int offset)
	{
		int profile = frame.getProfileObjectType();
		// ADTS has two profile bits, so object types 1 to 4 become 0 to 3 and anything else is
		// written as 1.
		profile = (profile >= 1 && profile <= 4) ? profile - 1 : 1;
		int channelIndex = frame.getChannelIndex();
		int size = frame.getSize();
		data[offset] = (byte)0xff;
		// 0xf1 completes the syncword with MPEG-4, layer 0 and protection absent, so no CRC
		// follows.
		data[offset + 1] = (byte)0xf1;
		data[offset + 2] = (byte)((profile << 6) | ((frame.getRateIndex() & 0x0f) << 2) | ((channelIndex >> 2) & 0x01));
		// The size is split 2, 8 and 3 bits over bytes 3 to 5; only its low 13 bits fit.
		data[offset + 3] = (byte)(((channelIndex & 0x03) << 6) | ((size >> 11) & 0x03));
		data[offset + 4] = (byte)((size >> 3) & 0xff);
		// These five bits and the top six of the next byte set buffer fullness to all ones; the
		// last two bits are zero, meaning one raw data block.
		data[offset + 5] = (byte)(((size & 0x07) << 5) | 0x1f);
		data[offset + 6] = (byte)0xfc;
	}

	// WAVEFORMATEX (little endian) for raw AAC followed by the AudioSpecificConfig
	public static byte[] codecConfigToWaveFormatEX(byte[] data, int offset, int len)
	{
		// Returns null when the config cannot be decoded.
		AACFrame frame = decodeAACCodecConfig(data, offset);
		if (frame == null)
			return null;
		// An 18-byte header, then the len config bytes; len must not exceed the bytes data holds
		// after offset.
		byte[] ret = new byte[18 + len];
		// Format tag 0xff, then channels and sample rate from the decoded config, 0 average bytes
		// per second, block align 1, 16 bits per sample, and the size of the trailing config.
		BufferUtils.intToByteArray(0xff, ret, 0, 2, true);
		BufferUtils.intToByteArray(frame.getChannels(), ret, 2, 2, true);
		BufferUtils.intToByteArray(frame.getSampleRate(), ret, 4, 4, true);
		BufferUtils.intToByteArray(0, ret, 8, 4, true);
		BufferUtils.intToByteArray(1, ret, 12, 2, true);
		BufferUtils.intToByteArray(16, ret, 14, 2, true);
		BufferUtils.intToByteArray(len, ret, 16, 2, true);
		System.arraycopy(data, offset, ret, 18, len);
		return ret;
	}
}
