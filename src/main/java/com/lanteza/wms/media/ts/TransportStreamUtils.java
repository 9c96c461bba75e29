/*
 * Builds 188-byte MPEG-2 transport stream packets that carry the PAT and PMT tables, and maps FLV
 * codec ids to MPEG-2 stream types. A table is written in three steps. startSection writes the
 * packet header and table id, the caller appends the table body, and endSection fills in the
 * section length, appends the CRC and pads the packet. The PMT builder takes the stream types from
 * the mapping methods, and a negative type leaves that stream out. A section must end, CRC
 * included, within its 188-byte packet, because nothing here splits it across packets.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int PMT_PID = 0x1000;
	public static final int PROGRAM_NUMBER = 1;

	// MPEG-2 stream types of the FLV codec ids
	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
			case 7: return 0x1b;	// H.264
			case 10: return 0x10;	// MPEG-4 part 2
			case 11: return 0x02;	// MPEG-2 video
		}
		// Codec ids that are not listed give -1, and fillPMT then writes no entry for that stream.
		return -1;
	}

	public static int audioCodecToStreamType(int audioCodec)
	{
		// Passes -1 as the object type, which the two-argument form does not look at.
		return audioCodecToStreamType(audioCodec, -1);
	}

	// the stream type does not depend on the object type (AAC profile, MP3 layer) for these codecs
	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		switch (audioCodec)
		{
			case 10: return 0x0f;	// AAC in ADTS
			case 2: return 0x03;	// MPEG-1 audio
			case 1: return 0x81;	// AC-3
		}
		return -1;
	}

	/**
	 * MPEG-2 CRC-32: polynomial 0x04c11db7, processed most significant bit first, starting from
	 * all ones, with no reflection and no final inversion. The mask after each shift keeps the
	 * value within 32 bits of the long.
	 */
	public static long crc32(byte[] data, int offset, int len)
	{
		long crc = 0xffffffffL;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (long)(data[i] & 0xff) << 24;
			for (int j = 0; j < 8; j++)
				crc = (crc & 0x80000000L) != 0 ? ((crc << 1) ^ 0x04c11db7L) & 0xffffffffL : (crc << 1) & 0xffffffffL;
		}
		return crc;
	}

	// TS header of a PSI packet, pointer field and the section: its length is filled, the CRC appended and the rest stuffed
	private static int startSection(byte[] buf, int off, int pid, long counter, int tableId)
	{
		// 0x47 is the transport stream sync byte.
		buf[off] = 0x47;
		// 0x40 sets payload_unit_start_indicator, because a section starts in this packet; the low
		// 5 bits take the top of the 13-bit PID.
		buf[off + 1] = (byte)(0x40 | ((pid >> 8) & 0x1f));
		buf[off + 2] = (byte)(pid & 0xff);
		// 0x10 marks the packet as payload only; only the low 4 bits of counter are kept, so a
		// counter of 17 is written as 1.
		buf[off + 3] = (byte)(0x10 | (int)(counter & 0x0f));
		// A pointer field of 0 makes the section start at the next byte.
		buf[off + 4] = 0;
		buf[off + 5] = (byte)tableId;
		// Skips the table id and the two section_length bytes, which endSection fills in once the
		// body length is known.
		return off + 8;
	}

	private static void endSection(byte[] buf, int off, int pos)
	{
		int sectionStart = off + 5;
		// section_length counts everything after the length field up to and including the CRC. For
		// the PAT the body is 9 bytes, so pos is off+17 and the length is (off+21)-(off+8) = 13.
		int sectionLength = pos + 4 - (sectionStart + 3);
		// 0xb0 sets section_syntax_indicator and the reserved bits; only 12 bits of the length are
		// kept.
		buf[sectionStart + 1] = (byte)(0xb0 | ((sectionLength >> 8) & 0x0f));
		buf[sectionStart + 2] = (byte)(sectionLength & 0xff);
		// The CRC covers the table id through the last body byte. It must run after the length
		// bytes are written, because those bytes are inside the range it covers.
		long crc = crc32(buf, sectionStart, pos - sectionStart);
		for (int i = 0; i < 4; i++)
			buf[pos + i] = (byte)((crc >> (24 - 8 * i)) & 0xff);
		// Pads the rest of the packet with 0xff stuffing bytes.
		for (int i = pos + 4; i < off + TS_PACKETLEN; i++)
			buf[i] = (byte)0xff;
	}

	public static void fillPAT(byte[] buf, int off, long counter)
	{
		int pos = startSection(buf, off, 0, counter, 0x00);
		buf[pos++] = 0;		// transport stream id
		buf[pos++] = 1;
		buf[pos++] = (byte)0xc1;	// version 0, current
		buf[pos++] = 0;		// section number
		buf[pos++] = 0;		// last section number
		// A single program entry: PROGRAM_NUMBER points to the PMT on PMT_PID, and 0xe0 fills the
		// three reserved bits.
		buf[pos++] = (byte)(PROGRAM_NUMBER >> 8);
		buf[pos++] = (byte)PROGRAM_NUMBER;
		buf[pos++] = (byte)(0xe0 | ((PMT_PID >> 8) & 0x1f));
		buf[pos++] = (byte)(PMT_PID & 0xff);
		endSection(buf, off, pos);
	}

	public static void fillPMT(byte[] buf, int off, long counter, boolean disablePCRPID, int videoPid, int audioPid, int videoStreamType, int audioStreamType)
	{
		// The short form writes no data stream and no program descriptors, and never changes the
		// stream types.
		fillPMT(buf, off, counter, disablePCRPID, videoPid, audioPid, -1, videoStreamType, audioStreamType, null, null, false);
	}

	/**
	 * Writes only the low byte of each char, so the strings must be ASCII.
	 */
	private static int putString(byte[] buf, int pos, String str)
	{
		for (int i = 0; i < str.length(); i++)
			buf[pos++] = (byte)str.charAt(i);
		return pos;
	}

	/**
	 * Writes one PMT elementary stream entry: the type, a 13-bit PID and a 12-bit ES_info_length,
	 * each with its reserved bits set, followed by the descriptor bytes.
	 */
	private static int putStream(byte[] buf, int pos, int streamType, int pid, byte[] descriptors, int descriptorsLen)
	{
		buf[pos++] = (byte)streamType;
		buf[pos++] = (byte)(0xe0 | ((pid >> 8) & 0x1f));
		buf[pos++] = (byte)(pid & 0xff);
		buf[pos++] = (byte)(0xf0 | ((descriptorsLen >> 8) & 0x0f));
		buf[pos++] = (byte)(descriptorsLen & 0xff);
		System.arraycopy(descriptors, 0, buf, pos, descriptorsLen);
		return pos + descriptorsLen;
	}

	// with sendAudioElementaryDescription the streams are those of sample encrypted HLS: their encrypted stream types,
	// a private data indicator and, for audio, the audio setup information in an apad registration descriptor
	public static void fillPMT(byte[] buf, int off, long counter, boolean disablePCRPID, int videoPid, int audioPid, int dataPid, int videoStreamType, int audioStreamType, MediaCodecInfoVideo mediaInfoVideo, MediaCodecInfoAudio mediaInfoAudio, boolean sendAudioElementaryDescription)
	{
		// 0x1fff is the null PID, which signals no PCR PID. Otherwise the PCR rides on the video
		// PID when there is video, and on the audio PID when there is not.
		int pcrPid = disablePCRPID ? 0x1fff : (videoStreamType >= 0 ? videoPid : audioPid);
		int pos = startSection(buf, off, PMT_PID, counter, 0x02);
		buf[pos++] = (byte)(PROGRAM_NUMBER >> 8);
		buf[pos++] = (byte)PROGRAM_NUMBER;
		// Version 0, current_next set, and section and last-section numbers both 0, as in the PAT.
		buf[pos++] = (byte)0xc1;
		buf[pos++] = 0;
		buf[pos++] = 0;
		buf[pos++] = (byte)(0xe0 | ((pcrPid >> 8) & 0x1f));
		buf[pos++] = (byte)(pcrPid & 0xff);

		// One 188-byte scratch array is reused for the program descriptors and for each stream's
		// descriptors; every block sets len back to 0 before it writes. Audio setup data must stay
		// small enough for this array and for the one-byte descriptor length.
		byte[] descriptors = new byte[TS_PACKETLEN];
		int len = 0;
		if (dataPid >= 0)
		{
			// metadata pointer descriptor: ID3 timed metadata carried in PES
			descriptors[len++] = 0x25;
			// The payload length, 15, is counted as 2 + 4 ("ID3 ") + 1 + 4 ("ID3 ") + 1 + 1 + 2
			// for the bytes that follow.
			descriptors[len++] = 0x0f;
			descriptors[len++] = (byte)0xff;
			descriptors[len++] = (byte)0xff;
			len = putString(descriptors, len, "ID3 ");
			descriptors[len++] = (byte)0xff;
			len = putString(descriptors, len, "ID3 ");
			descriptors[len++] = 0;
			descriptors[len++] = 0x1f;
			descriptors[len++] = (byte)(PROGRAM_NUMBER >> 8);
			descriptors[len++] = (byte)PROGRAM_NUMBER;
		}
		// program_info_length is written even when it is 0, so the layout is the same whether or
		// not there is a data PID.
		buf[pos++] = (byte)(0xf0 | ((len >> 8) & 0x0f));
		buf[pos++] = (byte)(len & 0xff);
		System.arraycopy(descriptors, 0, buf, pos, len);
		pos += len;

		if (videoStreamType >= 0)
		{
			len = 0;
			// Only H.264 is switched to its other stream type. It gets a 4-byte tag 0x0f
			// descriptor holding "zavc".
			if (sendAudioElementaryDescription && videoStreamType == 0x1b)
			{
				videoStreamType = 0xdb;
				descriptors[len++] = 0x0f;
				descriptors[len++] = 4;
				len = putString(descriptors, len, "zavc");
			}
			pos = putStream(buf, pos, videoStreamType, videoPid, descriptors, len);
		}
		if (audioStreamType >= 0)
		{
			len = 0;
			// Only the AAC and AC-3 types get descriptors here; MPEG-1 audio keeps its type and
			// has an empty descriptor loop.
			if (sendAudioElementaryDescription && mediaInfoAudio != null && (audioStreamType == 0x0f || audioStreamType == 0x81))
			{
				byte[] codecConfig = mediaInfoAudio.getCodecConfig();
				String audioType = "zaac";
				String indicator = "aacd";
				byte[] setupData = codecConfig;
				if (audioStreamType == 0x0f)
					audioStreamType = 0xcf;
				else
				{
					boolean isEAC3 = AC3Utils.isCodecConfigEAC3(codecConfig);
					audioStreamType = isEAC3 ? 0xc2 : 0xc1;
					audioType = isEAC3 ? "zec3" : "zac3";
					indicator = isEAC3 ? "ec3d" : "ac3d";
					// For AC-3 or E-AC-3, a codec config longer than 8 bytes is sent without its
					// first 8 bytes; a config of 8 bytes or fewer is sent whole.
					if (codecConfig != null && codecConfig.length > 8)
					{
						setupData = new byte[codecConfig.length - 8];
						System.arraycopy(codecConfig, 8, setupData, 0, setupData.length);
					}
				}
				// A null codec config gives zero-length setup data and the copy is skipped.
				int setupLen = setupData == null ? 0 : setupData.length;
				descriptors[len++] = 0x0f;
				descriptors[len++] = 4;
				len = putString(descriptors, len, indicator);
				descriptors[len++] = 0x05;
				// The length covers "apad", the audio type, 2 priming bytes, the version byte, the
				// setup length byte and the setup data. A 2-byte AAC config gives 4+4+2+1+1+2 =
				// 14.
				descriptors[len++] = (byte)(4 + 4 + 2 + 1 + 1 + setupLen);
				len = putString(descriptors, len, "apad");
				len = putString(descriptors, len, audioType);
				descriptors[len++] = 0;	// priming
				descriptors[len++] = 0;
				descriptors[len++] = 1;	// version
				descriptors[len++] = (byte)setupLen;
				if (setupLen > 0)
					System.arraycopy(setupData, 0, descriptors, len, setupLen);
				len += setupLen;
			}
			pos = putStream(buf, pos, audioStreamType, audioPid, descriptors, len);
		}
		if (dataPid >= 0)
		{
			// metadata descriptor: ID3
			len = 0;
			descriptors[len++] = 0x26;
			// The payload length, 13, is 2 + 4 + 1 + 4 + 1 + 1. The data stream is listed last,
			// with stream type 0x15.
			descriptors[len++] = 0x0d;
			descriptors[len++] = (byte)0xff;
			descriptors[len++] = (byte)0xff;
			len = putString(descriptors, len, "ID3 ");
			descriptors[len++] = (byte)0xff;
			len = putString(descriptors, len, "ID3 ");
			descriptors[len++] = 0;
			descriptors[len++] = 0x0f;
			pos = putStream(buf, pos, 0x15, dataPid, descriptors, len);
		}
		// Closes the section only after every stream entry, so the length and the CRC cover all of
		// them.
		endSection(buf, off, pos);
	}
}
