/*
 * parseSamples is the one path into a chunk. It locates moof, traf, trun, sdtp and mdat with
 * findBox, then walks the trun entries to give each sample a start time and a payload offset. The
 * create methods wrap each payload in an FLV-style tag body and turn 100ns times into milliseconds
 * offset by the chunk's DVR start, while rawPacketsFromDvrChunk returns bare payloads.
 * stripCodecConfigPackets rewrites the chunk bytes so later parses see only media samples. No
 * state is shared between calls.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the samples of a DVR chunk (as written by DvrPacketConverter / DvrChunkCreator) back into FLV style
 * AMF packets. Sample times in the chunk are in 100ns units.
 */
public class DvrChunkToAMFPacketParser
{
	private static final String MOOF = "moof";
	private static final String TRAF = "traf";
	private static final String TRUN = "trun";
	private static final String SDTP = "sdtp";
	private static final String MDAT = "mdat";

	/**
	 * One trun entry, with its start time counted from the first sample and its payload offset
	 * within the chunk bytes.
	 */
	private static class Sample
	{
		long time = 0;
		int duration = 0;
		int ctts = 0;
		boolean key = false;
		int dataOffset = 0;
		int size = 0;
	}

	// returns {payload start, box end} of the first box with the name between start and end, or null
	private static int[] findBox(byte[] bytes, int start, int end, String name)
	{
		// A size below 8, or one that runs past end, stops the search with null, so a zero size
		// cannot loop forever.
		int pos = start;
		while (pos + 8 <= end)
		{
			int size = BufferUtils.byteArrayToInt(bytes, pos, 4);
			if (size < 8 || pos + size > end)
				return null;
			// Only the first match at this level is returned; children are not searched, so
			// callers descend level by level.
			if (name.equals(new String(bytes, pos + 4, 4)))
				return new int[] {pos + 8, pos + size};
			pos += size;
		}
		return null;
	}

	private static List<Sample> parseSamples(byte[] bytes)
	{
		List<Sample> samples = new ArrayList<Sample>();
		if (bytes == null)
			return samples;
		int[] moof = findBox(bytes, 0, bytes.length, MOOF);
		int[] mdat = findBox(bytes, 0, bytes.length, MDAT);
		// Each level is searched only inside its parent's payload.
		int[] traf = moof == null ? null : findBox(bytes, moof[0], moof[1], TRAF);
		int[] trun = traf == null ? null : findBox(bytes, traf[0], traf[1], TRUN);
		// Without mdat or trun the chunk yields no samples; sdtp is optional.
		if (mdat == null || trun == null)
			return samples;
		// The sdtp payload has 4 version/flags bytes, then one byte per sample in trun order.
		// Masking with 0x30 keeps the dependency bits, so 0x24 gives 0x20 (key) and 0x14 gives
		// 0x10. Without sdtp, or with too few bytes, a sample is not key.
		int[] sdtp = findBox(bytes, traf[0], traf[1], SDTP);

		// Skips the version byte; the flags are the next 3 bytes and the sample count the 4 after
		// them.
		int pos = trun[0] + 1;
		int flags = BufferUtils.byteArrayToInt(bytes, pos, 3);
		int count = BufferUtils.byteArrayToInt(bytes, pos + 3, 4);
		pos += 7;
		// The data offset is skipped, and payloads are instead laid out back to back from the
		// start of the mdat payload.
		if ((flags & MP4FragmentWriter.MP4_TRUN_DATA_OFFSET) != 0)
			pos += 4;
		if ((flags & MP4FragmentWriter.MP4_TRUN_FIRST_FLAGS) != 0)
			pos += 4;

		// Durations of 400000 and 400000 give times 0 and 400000, that is 0 and 40 ms.
		long time = 0;
		int dataOffset = mdat[0];
		for (int i = 0; i < count; i++)
		{
			Sample sample = new Sample();
			if ((flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION) != 0)
			{
				sample.duration = BufferUtils.byteArrayToInt(bytes, pos, 4);
				pos += 4;
			}
			if ((flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE) != 0)
			{
				sample.size = BufferUtils.byteArrayToInt(bytes, pos, 4);
				pos += 4;
			}
			// Per-sample flags are skipped, and key frames come from sdtp instead.
			if ((flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_FLAGS) != 0)
				pos += 4;
			if ((flags & MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET) != 0)
			{
				sample.ctts = BufferUtils.byteArrayToInt(bytes, pos, 4);
				pos += 4;
			}
			// sdtp: 0x24 marks a key frame, 0x14 a delta frame
			sample.key = sdtp != null && sdtp[0] + 4 + i < sdtp[1] && (bytes[sdtp[0] + 4 + i] & 0x30) == 0x20;
			sample.time = time;
			sample.dataOffset = dataOffset;
			time += sample.duration;
			dataOffset += sample.size;
			// A sample whose payload would run past the mdat ends the list, and it and all later
			// samples are dropped.
			if (dataOffset > mdat[1])
				break;
			samples.add(sample);
		}
		return samples;
	}

	/**
	 * The chunk's audio or video samples as FLV packets, timed from the chunk's DVR start plus the offset.
	 */
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk, long timeOffset)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		if (chunk == null)
			return packets;

		byte[] bytes = chunk.getBytes();
		int[] typeCodec = findCodec(bytes);
		// Media info on the chunk decides first. Without it, codec info of type 9, or no codec
		// info at all, means video.
		boolean isVideo = chunk.getMediaInfoVideo() != null || (chunk.getMediaInfoAudio() == null && (typeCodec == null || typeCodec[0] == 9));
		// Codec 7 applies when nothing names one, and media info, when present, overrides the
		// codec atom.
		int codec = typeCodec == null ? 7 : typeCodec[1];
		if (chunk.getMediaInfoVideo() != null || chunk.getMediaInfoAudio() != null)
			codec = isVideo ? chunk.getMediaInfoVideo().getCodecId() : chunk.getMediaInfoAudio().getCodecId();
		for (Sample sample : parseSamples(bytes))
		{
			byte[] data;
			if (isVideo)
			{
				// 5 extra bytes: frame type with codec, AVC packet type 1, and a 3-byte
				// composition offset.
				data = new byte[sample.size + 5];
				data[0] = (byte)(((sample.key ? 1 : 2) << 4) | codec);
				data[1] = 1;
				// ctts is in 100ns units, so 400000 becomes 40 ms.
				BufferUtils.intToByteArray(sample.ctts / 10000, data, 2, 3);
				System.arraycopy(bytes, sample.dataOffset, data, 5, sample.size);
			}
			else
			{
				// Codec 10 gets a second header byte of 1, and other audio codecs get only the
				// first byte.
				int headerSize = codec == 10 ? 2 : 1;
				data = new byte[sample.size + headerSize];
				// The low nibble 0x0F sets all the rate, size and channel bits.
				data[0] = (byte)((codec << 4) | 0x0F);
				if (codec == 10)
					data[1] = 1;
				System.arraycopy(bytes, sample.dataOffset, data, headerSize, sample.size);
			}
			// A sample time of 400000 with DVR start 5000 and offset 0 gives timecode 5040. Type 9
			// is video and 8 is audio.
			packets.add(createPacket(isVideo ? 9 : 8, data, chunk.getDvrStart() + sample.time / 10000 + timeOffset));
		}
		return packets;
	}

	public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk chunk, long timeOffset)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		if (chunk == null)
			return packets;

		byte[] bytes = chunk.getBytes();
		for (Sample sample : parseSamples(bytes))
		{
			byte[] data = new byte[sample.size];
			System.arraycopy(bytes, sample.dataOffset, data, 0, sample.size);
			// Each data sample becomes a type 18 packet with its payload unchanged.
			packets.add(createPacket(18, data, chunk.getDvrStart() + sample.time / 10000 + timeOffset));
		}
		return packets;
	}

	// {type, codec} from the codec info uuid atom of the moof, or null
	private static int[] findCodec(byte[] bytes)
	{
		int[] moof = bytes == null ? null : findBox(bytes, 0, bytes.length, MOOF);
		// Without a moof the loop does not run and null is returned.
		int pos = moof == null ? 0 : moof[0];
		while (moof != null && pos + 8 <= moof[1])
		{
			int[] uuid = findBox(bytes, pos, moof[1], IAtom.ATOM_ID_UUID);
			if (uuid == null)
				return null;
			byte[] guid = new byte[DvrChunkCreator.CODEC_INFO_GUID_BYTES.length];
			// Copies at most 16 bytes, fewer if the box is shorter, and the rest of the buffer
			// stays zero.
			System.arraycopy(bytes, uuid[0], guid, 0, Math.min(guid.length, uuid[1] - uuid[0]));
			// Past the 16-byte GUID and 4 version/flags bytes sit type at offset 20 and codec at
			// 24, as writeAtomUUIDCodecInfo writes them.
			if (BufferUtils.startsWith(guid, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
				return new int[] {BufferUtils.byteArrayToInt(bytes, uuid[0] + 20, 4), BufferUtils.byteArrayToInt(bytes, uuid[0] + 24, 4)};
			// Continues after this uuid box, so other uuid boxes such as the DVR header are passed
			// over.
			pos = uuid[1];
		}
		return null;
	}

	private static AMFPacket createPacket(int type, byte[] data, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, data);
		packet.setTimecodes(timecode, timecode);
		return packet;
	}

	/**
	 * The sample payloads of the chunk, in order.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk chunk)
	{
		List<byte[]> payloads = new ArrayList<byte[]>();
		if (chunk == null)
			return payloads;

		byte[] bytes = chunk.getBytes();
		for (Sample sample : parseSamples(bytes))
		{
			byte[] data = new byte[sample.size];
			System.arraycopy(bytes, sample.dataOffset, data, 0, sample.size);
			payloads.add(data);
		}
		return payloads;
	}

	/**
	 * Chunks before header version 3 carry the codec config (an AVC decoder configuration record, or a 2 byte AAC
	 * config) as samples: rewrites the chunk without them, giving their duration to the sample before.
	 */
	public static void stripCodecConfigPackets(DvrChunk chunk)
	{
		byte[] bytes = chunk == null ? null : chunk.getBytes();
		List<Sample> samples = parseSamples(bytes);
		List<Sample> kept = new ArrayList<Sample>();
		for (Sample sample : samples)
		{
			// A sample counts as config when it is 2 bytes long or its first byte is 1.
			boolean isConfig = sample.size == 2 || (sample.size > 0 && bytes[sample.dataOffset] == 1);
			// A config sample's duration moves to the previous kept sample so later times don't
			// shift: a sample of 333333 followed by a config sample of 333333 leaves 666666.
			// Config samples before any kept sample lose their duration.
			if (!isConfig)
				kept.add(sample);
			else if (!kept.isEmpty())
				kept.get(kept.size() - 1).duration += sample.duration;
		}
		// If nothing was removed the bytes are left as they are; null bytes also end here, because
		// no samples parse.
		if (kept.size() == samples.size())
			return;

		int[] moof = findBox(bytes, 0, bytes.length, MOOF);
		int[] traf = findBox(bytes, moof[0], moof[1], TRAF);
		int[] trun = findBox(bytes, traf[0], traf[1], TRUN);
		int[] sdtp = findBox(bytes, traf[0], traf[1], SDTP);
		int[] mdat = findBox(bytes, 0, bytes.length, MDAT);

		ByteArrayOutputStream newTrun = new ByteArrayOutputStream();
		write(newTrun, 0, 1);
		// The new trun is version 0 with only per-sample duration, size and time offset, and no
		// data offset, which matches parseSamples reading payloads from the mdat start.
		write(newTrun, MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION | MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE | MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET, 3);
		write(newTrun, kept.size(), 4);
		ByteArrayOutputStream newSdtp = new ByteArrayOutputStream();
		// 4 zero bytes for the sdtp version and flags, then one byte per kept sample written as
		// 0x24 or 0x14.
		write(newSdtp, 0, 4);
		ByteArrayOutputStream newMdat = new ByteArrayOutputStream();
		for (Sample sample : kept)
		{
			write(newTrun, sample.duration, 4);
			write(newTrun, sample.size, 4);
			write(newTrun, sample.ctts, 4);
			newSdtp.write(sample.key ? 0x24 : 0x14);
			newMdat.write(bytes, sample.dataOffset, sample.size);
		}

		ByteArrayOutputStream newTraf = new ByteArrayOutputStream();
		// Other traf children are copied first, then the new trun and, only if the chunk had one,
		// the new sdtp are appended.
		copyBoxesExcept(bytes, traf[0], traf[1], newTraf, TRUN, SDTP);
		writeBox(newTraf, TRUN, newTrun.toByteArray());
		if (sdtp != null)
			writeBox(newTraf, SDTP, newSdtp.toByteArray());
		ByteArrayOutputStream newMoof = new ByteArrayOutputStream();
		// Other moof children, such as the uuid atoms, are kept in order ahead of the new traf.
		copyBoxesExcept(bytes, moof[0], moof[1], newMoof, TRAF, null);
		writeBox(newMoof, TRAF, newTraf.toByteArray());

		// The result holds only moof and mdat, and any other top-level boxes are not carried over.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeBox(out, MOOF, newMoof.toByteArray());
		writeBox(out, MDAT, newMdat.toByteArray());
		chunk.setBytes(out.toByteArray());
	}

	private static void copyBoxesExcept(byte[] bytes, int start, int end, ByteArrayOutputStream out, String skip1, String skip2)
	{
		int pos = start;
		while (pos + 8 <= end)
		{
			int size = BufferUtils.byteArrayToInt(bytes, pos, 4);
			// A size below 8 ends the copy, as in findBox.
			if (size < 8)
				break;
			String name = new String(bytes, pos + 4, 4);
			if (!name.equals(skip1) && !name.equals(skip2))
				out.write(bytes, pos, size);
			pos += size;
		}
	}

	private static void writeBox(ByteArrayOutputStream out, String name, byte[] payload)
	{
		// The size includes the 8-byte header.
		write(out, payload.length + 8, 4);
		out.write(name.getBytes(), 0, 4);
		out.write(payload, 0, payload.length);
	}

	private static void write(ByteArrayOutputStream out, int value, int len)
	{
		out.write(BufferUtils.intToByteArray(value, len), 0, len);
	}

	/**
	 * The DVR header of the chunk, or null if it has none.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk chunk)
	{
		if (chunk == null || chunk.getBytes() == null)
			return null;
		// Uses the full atom tree parser instead of findBox, matching the uuid atom by the DVR
		// header GUID.
		IAtom moof = new AtomBytesToTree().bytesToAtoms(chunk.getBytes()).getAtom(MOOF);
		IAtom header = moof == null ? null : moof.getAtom(IAtom.ATOM_ID_UUID, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		return header == null ? null : AtomDetailParser.parseUUIDDvrHeader(header);
	}
}
