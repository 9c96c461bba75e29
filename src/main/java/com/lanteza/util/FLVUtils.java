/*
 * Reads codec, frame-type and composition-offset fields from the first bytes of AMFPacket tags,
 * maps codec ids to and from names, and parses or rewrites onMetaData and onCuePoint data packets
 * through AMFDataList. For writing, writeHeader emits the 13-byte file header and an onMetaData
 * tag, and writePackets merges per-track buffer lists and timecode-delta lists with
 * interleavePackets and emits each packet with writeChunk. getLastTC and writeDuration work on a
 * finished file in place. The only shared state is the constant tables, and IO errors are logged
 * rather than thrown.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// FLV tags: byte 0 of a video tag is frame type (high nibble) and codec (low nibble), of an audio tag the
// sound format (high nibble); byte 1 is the AVC/AAC packet type (0 = codec config) and bytes 2-4 the AVC composition offset.
public class FLVUtils
{
	/**
	 * The index is the codec id from the low nibble, so 7 is H264 and 12 is H265. Empty strings
	 * mark unused ids, which codecName reports as UNKNOWN and codecId never matches.
	 */
	private static final String[] videoCodecNames = {"", "JPEG", "H263", "SCREEN", "VP6", "VP6A", "SCREEN2", "H264", "", "VP8", "", "", "H265"};
	/**
	 * The index is the sound format from the high nibble, so 10 is AAC and 2 is MP3.
	 */
	private static final String[] audioCodecNames = {"PCM_BE", "ADPCM", "MP3", "PCM_LE", "NELLYMOSER_16K", "NELLYMOSER_8K", "NELLYMOSER", "G711_ALAW", "G711_MULAW", "", "AAC", "SPEEX", "", "", "MP3_8K", "DEVICE"};
	private static final String[] streamCodecNames = {"MPEGTS"};
	/**
	 * The index is the frame type from the high nibble of a video tag. isVideoKeyFrame checks for
	 * 1.
	 */
	private static final String[] frameTypeNames = {"", "KEY", "INTER", "DISPOSABLE", "GENERATED_KEY", "INFO"};

	/**
	 * Signature, version 1, flags 5 (audio 4 plus video 1), the 4-byte header size 9, and then
	 * four zero bytes that stand as the size of the tag before the first tag.
	 */
	private static final byte[] FLV_HEADER = {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0};
	/**
	 * 13 bytes, the offset at which the first tag starts.
	 */
	private static final int FLV_HEADER_SIZE = FLV_HEADER.length;
	/**
	 * Type (1 byte), data size (3), timestamp (3), timestamp high byte (1) and stream id (3).
	 */
	private static final int TAG_HEADER_SIZE = 11;

	/**
	 * For example, first byte 0x17 gives frame type 1 (KEY), and getVideoCodec gives 7 (H264).
	 */
	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}

	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0x0f;
	}

	/**
	 * For example, first byte 0xAF gives 10 (AAC).
	 */
	public static int getAudioCodec(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}

	/**
	 * An empty packet gives -1 so that callers can tell "no data" apart from id 0. The same holds
	 * for the two methods below.
	 */
	public static int getVideoCodec(AMFPacket packet)
	{
		return packet.getSize() > 0 ? getVideoCodec(packet.getFirstByte()) : -1;
	}

	public static int getAudioCodec(AMFPacket packet)
	{
		return packet.getSize() > 0 ? getAudioCodec(packet.getFirstByte()) : -1;
	}

	public static int getVideoFrameType(AMFPacket packet)
	{
		return packet.getSize() > 0 ? getFrameType(packet.getFirstByte()) : -1;
	}

	/**
	 * Type 9 is a video tag.
	 */
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		return packet.getType() == 9 && getVideoFrameType(packet) == 1;
	}

	/**
	 * The tag must be H264 or H265, and its second byte 0 marks the sequence header. At least two
	 * bytes are needed to read it.
	 */
	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		if (packet.getType() != 9 || packet.getSize() < 2)
			return false;
		int codec = getVideoCodec(packet.getFirstByte());
		return (codec == 7 || codec == 12) && packet.getSecondByte() == 0;
	}

	/**
	 * Type 8 is an audio tag, which must be AAC (10) with packet type 0.
	 */
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		if (packet.getType() != 8 || packet.getSize() < 2)
			return false;
		return getAudioCodec(packet.getFirstByte()) == 10 && packet.getSecondByte() == 0;
	}

	// signed 24 bit composition time offset of an AVC/HEVC tag, in milliseconds
	public static int getVideoTimecodeOffset(byte[] data)
	{
		// Bytes 2-4 hold the offset, so shorter data has none. Codecs other than 7 and 12 carry no
		// offset.
		if (data == null || data.length < 5)
			return 0;
		int codec = getVideoCodec(data[0]);
		if (codec != 7 && codec != 12)
			return 0;
		// Bytes 2-4 are read as an unsigned 24-bit number, and the shift left and arithmetic shift
		// right sign-extend it. For example, FF FF FE gives 0xFFFFFE, which becomes -2.
		return (BufferUtils.byteArrayToInt(data, 2, 3) << 8) >> 8;
	}

	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		return packet.getSize() >= 5 ? getVideoTimecodeOffset(packet.getData()) : 0;
	}

	/**
	 * Byte 0 is the FLV audio byte, so the MPEG frame header starts at byte 1. Its 11 sync bits
	 * must all be set.
	 */
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		byte[] data = packet.getData();
		if (data == null || data.length < 5 || (data[1] & 0xff) != 0xff || (data[2] & 0xe0) != 0xe0)
			return 0;
		// Layer bits 3, 2 and 1 stand for layers 1, 2 and 3. The reserved value 0 gives 0, as does
		// data without sync.
		int layer = (data[2] >> 1) & 0x03;
		return layer == 0 ? 0 : 4 - layer;
	}

	private static String codecName(String[] names, int codec)
	{
		// Ids that are negative, out of range or on an empty slot give "UNKNOWN[n]". For example,
		// video id 8 gives "UNKNOWN[8]".
		return codec >= 0 && codec < names.length && names[codec].length() > 0 ? names[codec] : "UNKNOWN[" + codec + "]";
	}

	private static int codecId(String[] names, String name)
	{
		// The name is trimmed and compared without case. A null or unknown name gives -1.
		for (int i = 0; name != null && i < names.length; i++)
		{
			if (names[i].length() > 0 && names[i].equalsIgnoreCase(name.trim()))
				return i;
		}
		return -1;
	}

	public static String videoCodecToString(int codec)
	{
		return codecName(videoCodecNames, codec);
	}

	public static String audioCodecToString(int codec)
	{
		return codecName(audioCodecNames, codec);
	}

	public static String streamCodecToString(int codec)
	{
		return codecName(streamCodecNames, codec);
	}

	public static String frameTypeToString(int frameType)
	{
		return codecName(frameTypeNames, frameType);
	}

	public static int videoCodecStringToId(String name)
	{
		return codecId(videoCodecNames, name);
	}

	public static int audioCodecStringToId(String name)
	{
		return codecId(audioCodecNames, name);
	}

	// codec names as the MP4 sample entries name them
	public static String videoCodecToMetaDataString(int codec)
	{
		switch (codec)
		{
			case 7:
				return "avc1";
			case 12:
				return "hvc1";
			default:
				// Any other id comes back as its decimal digits, so 4 gives "4".
				return String.valueOf(codec);
		}
	}

	public static String audioCodecToMetaDataString(int codec)
	{
		switch (codec)
		{
			case 10:
				return "mp4a";
			case 2:
			case 14:
				// MP3 and MP3_8K both map to ".mp3".
				return ".mp3";
			case 11:
				return "spex";
			default:
				return String.valueOf(codec);
		}
	}

	private static AMFDataList getDataList(AMFPacket packet)
	{
		// Only data tags are parsed: 18 (AMF0 data) and 15 (AMF3 data). Other types and empty
		// packets give null.
		if ((packet.getType() != 18 && packet.getType() != 15) || packet.getSize() <= 0)
			return null;
		byte[] data = packet.getData();
		// A type 15 packet that begins with a zero byte has that byte skipped before the AMF list
		// is read.
		int offset = packet.getType() == 15 && data[0] == 0 ? 1 : 0;
		return new AMFDataList(data, offset, data.length - offset);
	}

	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		try
		{
			AMFDataList list = getDataList(packet);
			if (list == null || list.size() < 1)
				return false;
			// The event name is the first item. A "@setDataFrame" wrapper moves it to the second.
			String name = list.getString(0);
			if ("@setDataFrame".equals(name) && list.size() > 1)
				name = list.getString(1);
			return "onMetaData".equals(name);
		}
		catch (Exception e)
		{
			// Parse errors or a non-string first item count as "not metadata".
			return false;
		}
	}

	public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
	{
		// The list is parsed once here for the check and again below for the values.
		if (!isOnMetadataPacket(packet))
			return null;
		AMFDataList list = getDataList(packet);
		OnMetadataBasic ret = new OnMetadataBasic();
		// Every object after the name is searched. A later object's datarate replaces an earlier
		// one, and missing keys leave the OnMetadataBasic defaults.
		for (int i = 1; i < list.size(); i++)
		{
			if (list.get(i) instanceof AMFDataObj)
			{
				AMFDataObj obj = (AMFDataObj)list.get(i);
				if (obj.containsKey("audiodatarate"))
					ret.audiodatarate = obj.getDouble("audiodatarate");
				if (obj.containsKey("videodatarate"))
					ret.videodatarate = obj.getDouble("videodatarate");
			}
		}
		return ret;
	}

	// sets the time of an onCuePoint data packet to timecode; null when the packet is no cue point
	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long timecode)
	{
		// The timecode is in milliseconds but "time" is written in seconds, so 12500 becomes 12.5.
		// Any exception is logged and gives null.
		try
		{
			AMFDataList list = getDataList(packet);
			// The packet needs the name "onCuePoint" followed by an object that holds its fields.
			if (list == null || list.size() < 2 || !"onCuePoint".equals(list.getString(0)) || !(list.get(1) instanceof AMFDataObj))
				return null;
			((AMFDataObj)list.get(1)).put("time", new AMFDataItem(timecode / 1000.0));
			byte[] data = list.serialize();
			// For type 15, a new array starts with the zero byte that getDataList skips, so the
			// result parses the same way.
			if (packet.getType() == 15)
			{
				byte[] data3 = new byte[data.length + 1];
				System.arraycopy(data, 0, data3, 1, data.length);
				data = data3;
			}
			// The result is a new packet with the same type and src. The input packet is left
			// unchanged.
			AMFPacket ret = new AMFPacket(packet.getType(), packet.getSrc(), data);
			ret.setAbsTimecode(timecode);
			return ret;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error("updateOnCuePointTimecode: " + e.toString());
			return null;
		}
	}

	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer buffer, int size, long timecode)
	{
		byte[] data = new byte[size];
		// Reading through a duplicate takes size bytes from the current position without moving
		// the caller's buffer.
		buffer.duplicate().get(data, 0, size);
		// The bytes are treated as an AMF0 data packet (type 18) with src 1.
		AMFPacket packet = updateOnCuePointTimecode(new AMFPacket(18, 1, data), timecode);
		return packet == null ? null : ByteBuffer.wrap(packet.getData());
	}

	// the smallest first timecode of the three lists, taken off the first timecode of each
	public static long adjustFirstPacketTCs(List audioTimecodes, List videoTimecodes, List dataTimecodes)
	{
		List[] lists = {audioTimecodes, videoTimecodes, dataTimecodes};
		// Example: audio starts at 100, video at 120 and data is empty. Then offset is 100, and
		// the first timecodes become 0 and 20. Only element 0 of each list changes, and elements
		// must be Long.
		long offset = Long.MAX_VALUE;
		for (List list : lists)
		{
			if (list != null && list.size() > 0)
				offset = Math.min(offset, ((Long)list.get(0)).longValue());
		}
		// Every list is null or empty, so nothing is changed.
		if (offset == Long.MAX_VALUE)
			return 0;
		for (List list : lists)
		{
			if (list != null && list.size() > 0)
				list.set(0, new Long(((Long)list.get(0)).longValue() - offset));
		}
		return offset;
	}

	// timecodes hold each packet's distance to the one before it on its track; currentTCs the last absolute
	// timecode of the audio, video and data track. Returns the packets of the three tracks in timecode order.
	public static List<AMFPacket> interleavePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, long[] currentTCs)
	{
		List[] buffers = {audioBuffers, videoBuffers, dataBuffers};
		List[] timecodes = {audioTimecodes, videoTimecodes, dataTimecodes};
		// index holds the next packet per track (0 audio, 1 video, 2 data). Each timecodes list
		// must be at least as long as its buffers list.
		int[] index = new int[3];
		long[] nextTCs = new long[3];
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		// Each pass takes the track whose next absolute time is smallest. The strict < breaks ties
		// toward audio, then video. Example: currentTCs {0,0,0}, audio deltas [0,23] and video
		// deltas [0,33] give audio@0, video@0, audio@23, video@33.
		while (true)
		{
			int track = -1;
			for (int i = 0; i < 3; i++)
			{
				if (buffers[i] == null || index[i] >= buffers[i].size())
					continue;
				// This is recomputed every pass, but only the track picked last has a changed
				// currentTCs.
				nextTCs[i] = currentTCs[i] + ((Long)timecodes[i].get(index[i])).longValue();
				if (track < 0 || nextTCs[i] < nextTCs[track])
					track = i;
			}
			// Every track is null or used up.
			if (track < 0)
				break;

			// Rewinding a duplicate copies the whole buffer, from 0 to its limit, without moving
			// the caller's position.
			ByteBuffer buffer = ((ByteBuffer)buffers[track].get(index[track])).duplicate();
			buffer.rewind();
			byte[] data = new byte[buffer.remaining()];
			buffer.get(data);
			// The track index maps to the FLV tag type: 8 audio, 9 video, 18 data.
			int type = track == 0 ? 8 : track == 1 ? 9 : 18;
			// An Integer in dataTypes, such as 15, replaces 18 for that data packet. Missing
			// entries and entries of another type keep 18.
			if (track == 2 && dataTypes != null && index[track] < dataTypes.size() && dataTypes.get(index[track]) instanceof Integer)
				type = ((Integer)dataTypes.get(index[track])).intValue();
			AMFPacket packet = new AMFPacket(type, 1, data);
			packet.setAbsTimecode(nextTCs[track]);
			ret.add(packet);
			// currentTCs is updated in place, so the caller holds each track's last absolute
			// timecode, and a later call carries on from there.
			currentTCs[track] = nextTCs[track];
			index[track]++;
		}
		return ret;
	}

	public static void writePackets(OutputStream out, List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, long[] currentTCs, IFLVWriterAdjustTimecode adjustTimecode)
	{
		for (AMFPacket packet : interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, dataTypes, currentTCs))
		{
			ByteBuffer buffer = ByteBuffer.wrap(packet.getData());
			// Only data packets go through adjustTimecode. A null result keeps the packet's own
			// bytes.
			if ((packet.getType() == 18 || packet.getType() == 15) && adjustTimecode != null)
			{
				ByteBuffer newBuffer = adjustTimecode.adjustDataTimecode(buffer, buffer.limit(), packet.getAbsTimecode());
				if (newBuffer != null)
					buffer = newBuffer;
			}
			writeChunk(out, buffer, buffer.limit(), packet.getAbsTimecode(), (byte)packet.getType());
		}
	}

	public static void writeShortHeader(OutputStream out)
	{
		try
		{
			out.write(FLV_HEADER);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error("writeShortHeader: " + e.toString());
		}
	}

	// the file header and an onMetaData tag
	public static void writeHeader(OutputStream out, double duration, int videoCodecId, int audioCodecId, String headerString, Map<String, Object> extraMetadata)
	{
		// Codec ids are written only when 0 or above, so the short overload's -1 leaves them out.
		AMFDataMixedArray metadata = new AMFDataMixedArray();
		metadata.put("duration", new AMFDataItem(duration));
		if (videoCodecId >= 0)
			metadata.put("videocodecid", new AMFDataItem(videoCodecId));
		if (audioCodecId >= 0)
			metadata.put("audiocodecid", new AMFDataItem(audioCodecId));
		if (headerString != null)
			metadata.put("description", new AMFDataItem(headerString));
		if (extraMetadata != null)
		{
			for (Map.Entry<String, Object> entry : extraMetadata.entrySet())
			{
				// Each extra value goes through AMFUtils.convertParams. A value that converts to
				// nothing is left out.
				AMFData[] value = AMFUtils.convertParams(new Object[] {entry.getValue()});
				if (value != null && value.length > 0)
					metadata.put(entry.getKey(), value[0]);
			}
		}
		AMFDataList list = new AMFDataList();
		list.add("onMetaData");
		list.add(metadata);
		byte[] data = list.serialize();
		// The onMetaData tag at timecode 0 follows the header directly, which is where
		// writeDuration looks for it.
		writeShortHeader(out);
		writeChunk(out, ByteBuffer.wrap(data), data.length, 0, (byte)18);
	}

	public static void writeHeader(OutputStream out, double duration, Map<String, Object> extraMetadata)
	{
		writeHeader(out, duration, -1, -1, null, extraMetadata);
	}

	// one FLV tag: header, data and the size of the tag behind it
	public static void writeChunk(OutputStream out, ByteBuffer data, int size, long timecode, byte type)
	{
		try
		{
			// Stream id bytes 8-10 stay 0.
			byte[] header = new byte[TAG_HEADER_SIZE];
			header[0] = type;
			// Only the low 24 bits of size fit.
			BufferUtils.intToByteArray(size, header, 1, 3);
			// Bits 0-23 of the timecode go in bytes 4-6 and bits 24-31 in byte 7. For example,
			// 0x01000005 gives 00 00 05, then 01.
			BufferUtils.longToByteArray(timecode & 0xffffff, header, 4, 3);
			header[7] = (byte)((timecode >> 24) & 0xff);
			out.write(header);
			if (data != null && size > 0)
			{
				// The body is read from the buffer's start, not its position, and the buffer must
				// hold at least size bytes.
				ByteBuffer buffer = data.duplicate();
				buffer.rewind();
				byte[] body = new byte[size];
				buffer.get(body, 0, size);
				out.write(body);
			}
			// The tag is followed by its full length as 4 big-endian bytes. For example, size 100
			// gives 111. getLastTC walks back from this value.
			out.write(BufferUtils.intToByteArray(TAG_HEADER_SIZE + size));
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error("writeChunk: " + e.toString());
		}
	}

	// the timecode of the last tag in the file
	public static long getLastTC(File file)
	{
		RandomAccessFile in = null;
		try
		{
			in = new RandomAccessFile(file, "r");
			long length = in.length();
			// The file is too short for the header, one tag header and a trailing size.
			if (length < FLV_HEADER_SIZE + TAG_HEADER_SIZE + 4)
				return 0;
			in.seek(length - 4);
			// The last 4 bytes are the size of the last tag, read as unsigned. For example, length
			// 1000 with a trailer of 111 puts the tag at 885.
			long tagStart = length - 4 - (in.readInt() & 0xffffffffL);
			// A start inside the file header means the trailer is not a tag size, and gives 0.
			if (tagStart < FLV_HEADER_SIZE)
				return 0;
			// Skips the type and the 3 size bytes to reach the 3 timestamp bytes and the high
			// byte.
			in.seek(tagStart + 4);
			byte[] tc = new byte[4];
			in.readFully(tc);
			// Puts the timecode back together as writeChunk split it. Any IO error is logged and
			// gives 0.
			return BufferUtils.byteArrayToLong(tc, 0, 3) | ((tc[3] & 0xffL) << 24);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error("getLastTC: " + file + ": " + e.toString());
			return 0;
		}
		finally
		{
			try { if (in != null) in.close(); } catch (IOException e) {}
		}
	}

	// overwrites the duration number of the onMetaData tag that follows the file header
	public static void writeDuration(File file, double duration)
	{
		RandomAccessFile out = null;
		try
		{
			out = new RandomAccessFile(file, "rw");
			if (out.length() < FLV_HEADER_SIZE + TAG_HEADER_SIZE)
				return;
			out.seek(FLV_HEADER_SIZE);
			byte[] header = new byte[TAG_HEADER_SIZE];
			out.readFully(header);
			int size = BufferUtils.byteArrayToInt(header, 1, 3);
			// The first tag must be a data tag (18), and its whole body must be in the file.
			// Otherwise the file is left untouched.
			if (header[0] != 18 || out.length() < FLV_HEADER_SIZE + TAG_HEADER_SIZE + size)
				return;
			byte[] data = new byte[size];
			out.readFully(data);
			// In AMF0 form this is a property name of length 8 ("duration") followed by the number
			// marker 0. The 8-byte value comes right after it.
			byte[] key = {0, 8, 'd', 'u', 'r', 'a', 't', 'i', 'o', 'n', 0};
			// The bound keeps the 8-byte double inside the body. Only the first match is
			// rewritten, and without a match the file is unchanged.
			for (int i = 0; i + key.length + 8 <= size; i++)
			{
				int k = 0;
				while (k < key.length && data[i + k] == key[k])
					k++;
				if (k == key.length)
				{
					// The absolute offset is 13 + 11 + the match position + 11. writeDouble writes
					// the big-endian IEEE form that AMF0 numbers use.
					out.seek(FLV_HEADER_SIZE + TAG_HEADER_SIZE + i + key.length);
					out.writeDouble(duration);
					return;
				}
			}
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error("writeDuration: " + file + ": " + e.toString());
		}
		finally
		{
			try { if (out != null) out.close(); } catch (IOException e) {}
		}
	}
}
