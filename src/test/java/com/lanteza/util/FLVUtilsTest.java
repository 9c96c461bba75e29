/*
 * Checks FLVUtils on three things: parsing the first bytes of FLV audio and video tag bodies,
 * interleaving audio and video packets by timecode, and writing an FLV file whose last timecode
 * and duration read back.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FLVUtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsTheFLVTagBytes()
	{
		AMFPacket keyConfig = new AMFPacket(9, 1, new byte[] {0x17, 0, 0, 0, 0});
		AMFPacket inter = new AMFPacket(9, 1, new byte[] {0x27, 1, (byte)0xff, (byte)0xff, (byte)0xd8});
		AMFPacket aacConfig = new AMFPacket(8, 1, new byte[] {(byte)0xaf, 0, 0x12, 0x10});
		// Video byte 0x17 has frame type 1 (key frame) in its high nibble and codec 7 in its low
		// nibble. The 0 after it marks a codec config packet.
		assertEquals(7, FLVUtils.getVideoCodec(keyConfig));
		assertTrue(FLVUtils.isVideoKeyFrame(keyConfig));
		assertTrue(FLVUtils.isVideoCodecConfig(keyConfig));
		assertFalse(FLVUtils.isVideoKeyFrame(inter));
		// 0x27 marks an inter frame. Its 24 bit composition offset ff ff d8 is signed, so it reads
		// as -40.
		assertEquals(-40, FLVUtils.getVideoTimecodeOffset(inter));
		// 0xaf has audio codec 10 in its high nibble, and the 0 after it marks codec config.
		assertEquals(10, FLVUtils.getAudioCodec(aacConfig));
		assertTrue(FLVUtils.isAudioCodecConfig(aacConfig));
		assertEquals("H264", FLVUtils.videoCodecToString(7));
		assertEquals(10, FLVUtils.audioCodecStringToId("aac"));
		assertEquals(-1, FLVUtils.videoCodecStringToId("nonesuch"));
	}

	@Test
	public void interleavesTheTracksByTimecode()
	{
		List audio = Arrays.asList(ByteBuffer.wrap(new byte[] {(byte)0xaf, 1}), ByteBuffer.wrap(new byte[] {(byte)0xaf, 1}));
		List video = Arrays.asList(ByteBuffer.wrap(new byte[] {0x17, 1}));
		List audioTCs = new ArrayList(Arrays.asList(100L, 40L));
		List videoTCs = new ArrayList(Arrays.asList(120L));
		// The first timecodes are audio 100 and video 120, and the earlier one, 100, is returned.
		assertEquals(100, FLVUtils.adjustFirstPacketTCs(audioTCs, videoTCs, new ArrayList()));
		long[] currentTCs = new long[3];
		// The result puts audio at 0, video at 20 and the next packet at 40, in timecode order.
		// currentTCs[0] ends at 40.
		List<AMFPacket> packets = FLVUtils.interleavePackets(audio, video, new ArrayList(), audioTCs, videoTCs, new ArrayList(), new ArrayList(), currentTCs);
		assertEquals(3, packets.size());
		assertEquals(8, packets.get(0).getType());
		assertEquals(0, packets.get(0).getAbsTimecode());
		assertEquals(9, packets.get(1).getType());
		assertEquals(20, packets.get(1).getAbsTimecode());
		assertEquals(40, packets.get(2).getAbsTimecode());
		assertEquals(40, currentTCs[0]);
	}

	@Test
	public void writesAFileWhoseLastTimecodeAndDurationReadBack() throws Exception
	{
		File file = new File(folder.getRoot(), "rec.flv");
		FileOutputStream out = new FileOutputStream(file);
		FLVUtils.writeHeader(out, 0.0, 7, 10, null, null);
		FLVUtils.writeChunk(out, ByteBuffer.wrap(new byte[] {(byte)0xaf, 1, 5}), 3, 1000, (byte)8);
		// The third argument becomes the tag's 3 byte size. This timecode needs more than 24 bits.
		FLVUtils.writeChunk(out, ByteBuffer.wrap(new byte[] {0x27, 1, 0, 0, 0, 9}), 6, 0x1234567, (byte)9);
		out.close();

		byte[] data = new byte[(int)file.length()];
		RandomAccessFile in = new RandomAccessFile(file, "r");
		in.readFully(data);
		in.close();
		assertEquals("FLV", new String(data, 0, 3, "US-ASCII"));
		// Byte 13 follows the 9 byte file header and the 4 byte zero previous-tag size, so it is
		// the first tag's type: 18, script data.
		assertEquals(18, data[13]);
		// the last tag: type, 3 byte size, timecode (low 24 bits, then the high byte), stream id, data, size behind
		int last = data.length - 4 - 17;
		// 11 header bytes plus 6 data bytes give 17. That is both the trailing size and the
		// distance back to the tag's start.
		assertEquals(17, BufferUtils.byteArrayToInt(data, data.length - 4, 4));
		assertEquals(9, data[last]);
		assertEquals(6, BufferUtils.byteArrayToInt(data, last + 1, 3));

		// getLastTC rejoins the extended high byte with the low 24 bits.
		assertEquals(0x1234567, FLVUtils.getLastTC(file));
		FLVUtils.writeDuration(file, 19.5);
		in = new RandomAccessFile(file, "r");
		in.readFully(data);
		in.close();
		// Past the 8 letters of "duration" sits one AMF type byte, then the 8 byte big-endian
		// double.
		int pos = new String(data, "ISO-8859-1").indexOf("duration") + 9;
		assertEquals(19.5, ByteBuffer.wrap(data, pos, 8).getDouble(), 0.0);
	}
}
