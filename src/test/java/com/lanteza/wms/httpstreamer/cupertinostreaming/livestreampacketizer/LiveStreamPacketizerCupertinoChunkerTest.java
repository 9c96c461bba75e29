/*
 * Builds AMF packets for audio and video config, H.264 key and delta frames and audio frames,
 * wraps each in a holder with its time in 90 kHz units, and runs them through
 * LiveStreamPacketizerCupertinoChunker.fillChunk into a fresh chunk. The chunk's blocks are joined
 * into one byte array and checked either as MPEG-TS packets or as an ID3 tag followed by ADTS
 * frames. A test's fills share the packets list, and fillChunk rewrites the holders' times, so a
 * test that fills twice clears and rebuilds the list first.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexItemH264;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * A VOD chunk as MediaReaderH264Cupertino.fillChunk hands it to its chunker: the packets read from the file
 * (one CupertinoPacketHolder per AMF packet, with its 90 kHz time) turned into the chunk's blocks.
 */
public class LiveStreamPacketizerCupertinoChunkerTest
{
	// baseline profile SPS/PPS of a 320x240 stream
	private static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x0D, (byte)0xD9, 0x41, 0x41, (byte)0xFA, 0x10, 0x00, 0x00, 0x03, 0x00, 0x10, 0x00, 0x00, 0x03, 0x03, (byte)0xC8, (byte)0xF1, 0x42, (byte)0xA4, (byte)0x80};
	private static final byte[] PPS = {0x68, (byte)0xCB, (byte)0x83, (byte)0xCB, 0x20};

	private List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();

	private void add(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data);
		packet.setAbsTimecode(timecode);
		// Milliseconds here, 90 kHz in the holder: 40 ms becomes 3600.
		packets.add(new CupertinoPacketHolder(packet, timecode * 90L));
	}

	private void addAACConfig()
	{
		add(8, 0, new byte[] {(byte)0xAF, 0x00, 0x12, 0x10});
	}

	private void addAACFrame(long timecode)
	{
		// Two header bytes followed by 40 zero payload bytes.
		byte[] data = new byte[2 + 40];
		data[0] = (byte)0xAF;
		data[1] = 0x01;
		add(8, timecode, data);
	}

	private void addVideoConfig()
	{
		// A five-byte header, then a record of a version byte, three bytes copied from the SPS
		// after its first byte, two fixed bytes, the SPS with a two-byte length, and one PPS with
		// a count and a two-byte length.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(0x17);
		bos.write(0);
		bos.write(0); bos.write(0); bos.write(0);
		bos.write(1); bos.write(SPS[1]); bos.write(SPS[2]); bos.write(SPS[3]); bos.write(0xFF); bos.write(0xE1);
		// The length goes out as a zero byte then SPS.length, which holds only while the SPS is
		// under 256 bytes; it is 23.
		bos.write(0); bos.write(SPS.length); bos.write(SPS, 0, SPS.length);
		bos.write(1); bos.write(0); bos.write(PPS.length); bos.write(PPS, 0, PPS.length);
		add(9, 0, bos.toByteArray());
	}

	private void addVideoFrame(long timecode, boolean key)
	{
		int nalLen = 300;
		// Five header bytes, a four-byte big-endian NAL length, and a zero-filled NAL of nalLen
		// bytes whose first byte marks it as key or delta.
		byte[] data = new byte[5 + 4 + nalLen];
		data[0] = (byte)(key ? 0x17 : 0x27);
		data[1] = 1;
		// 300 splits into 1 in byte 7 and 44 in byte 8; bytes 5 and 6 stay zero.
		data[8] = (byte)nalLen;
		data[7] = (byte)(nalLen >> 8);
		data[9] = (byte)(key ? 0x65 : 0x41);
		add(9, timecode, data);
	}

	private LiveStreamPacketizerCupertinoChunk fill(int streamMode, int videoCodec, LiveStreamPacketizerCupertinoChunker chunker)
	{
		HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
		item.setStartTimecode(0);
		item.setStopTimecode(1000);
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(0);
		chunk.setStreamMode(streamMode);
		// The boolean is true exactly when the video codec is -1, as in the audio-only tests; the
		// index item spans 0 to 1000 ms.
		chunker.fillChunk(null, new HTTPStreamerCupertinoIndexFile(), item, videoCodec == -1, chunk, packets, videoCodec, 10, new ID3Frames(), new ID3Frames(), null, false);
		return chunk;
	}

	private static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			bos.write(block.getBuffer(), block.getOffset(), block.getLen());
		// Checks that the blocks add up to the size the chunk reports.
		assertEquals(chunk.getSize(), bos.size());
		return bos.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] part, int from)
	{
		// Returns the first match at or after from, or -1; callers assert > 0, so a match must
		// exist and must not be at the very start.
		for (int i = from; i + part.length <= data.length; i++)
		{
			int j = 0;
			while (j < part.length && data[i + j] == part[j])
				j++;
			if (j == part.length)
				return i;
		}
		return -1;
	}

	@Test
	public void videoAndAudioOfAVODChunkBecomeMPEGTS()
	{
		addVideoConfig();
		addAACConfig();
		addVideoFrame(0, true);
		for (int i = 0; i < 6; i++)
			addAACFrame(i * 23);
		addVideoFrame(40, false);
		addVideoFrame(80, false);

		LiveStreamPacketizerCupertinoChunk chunk = fill(LiveStreamPacketizerCupertino.STREAMMODE_TS, 7, new LiveStreamPacketizerCupertinoChunker());
		byte[] ts = bytes(chunk);

		assertEquals(0, ts.length % 188);
		Set<Integer> pids = new HashSet<Integer>();
		// Every 188-byte packet must start with the 0x47 sync byte. The PID is the low 5 bits of
		// byte 1 followed by byte 2, so bytes 0x41 0x00 give 0x100.
		for (int off = 0; off < ts.length; off += 188)
		{
			assertEquals(0x47, ts[off] & 0xFF);
			pids.add(((ts[off + 1] & 0x1F) << 8) | (ts[off + 2] & 0xFF));
		}
		// PID 0 carries the program association table.
		assertTrue(pids.contains(0));
		assertTrue(pids.contains(0x100));
		assertTrue(pids.contains(0x101));
		assertEquals(3, chunk.getVideoCount());
		assertEquals(1, chunk.getVideoKeyCount());
		assertEquals(2, chunk.getAudioCount());
		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_TS, chunk.getStreamMode());
		// the key frame carries the SPS/PPS of the codec config, in Annex B form
		assertTrue(indexOf(ts, new byte[] {0, 0, 0, 1, 0x67}, 0) > 0);
		assertTrue(indexOf(ts, new byte[] {0, 0, 0, 1, 0x68}, 0) > 0);
	}

	@Test
	public void audioOnlyChunkIsID3TaggedADTSUnlessAllStreamsArePacketizedAsTS()
	{
		addAACConfig();
		for (int i = 0; i < 5; i++)
			addAACFrame(i * 23);

		LiveStreamPacketizerCupertinoChunk chunk = fill(LiveStreamPacketizerCupertino.STREAMMODE_AAC, -1, new LiveStreamPacketizerCupertinoChunker());
		byte[] aac = bytes(chunk);
		// an ID3 tag with the first frame's time, then ADTS frames, no transport stream packets
		assertTrue(aac[0] != 0x47);
		int adts = 0;
		// Scans for the ADTS sync, a 0xFF byte followed by a byte whose top four bits are set;
		// adts > 0 means something, the ID3 tag, comes before the first frame.
		while (adts + 1 < aac.length && !((aac[adts] & 0xFF) == 0xFF && (aac[adts + 1] & 0xF0) == 0xF0))
			adts++;
		assertTrue(adts > 0 && adts + 1 < aac.length);
		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_AAC, chunk.getStreamMode());
		assertEquals(2, chunk.getAudioCount());

		LiveStreamPacketizerCupertinoChunker tsChunker = new LiveStreamPacketizerCupertinoChunker();
		// With this flag the chunk comes out as TS even though it was set to AAC mode.
		tsChunker.setPacketizeAllStreamsAsTS(true);
		packets.clear();
		addAACConfig();
		addAACFrame(0);
		chunk = fill(LiveStreamPacketizerCupertino.STREAMMODE_AAC, -1, tsChunker);
		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_TS, chunk.getStreamMode());
		assertEquals(0x47, bytes(chunk)[0] & 0xFF);
	}

	@Test
	public void timestampsAreOffsetOnlyWhenAsked()
	{
		addAACConfig();
		addAACFrame(1000);
		LiveStreamPacketizerCupertinoChunker chunker = new LiveStreamPacketizerCupertinoChunker();
		// fillChunk rewrites the holders' 90 kHz times. Holder 1 is the frame, since holder 0 is
		// the config: 1000 ms, that is 90000, gains TS_OFFSET90.
		fill(LiveStreamPacketizerCupertino.STREAMMODE_TS, -1, chunker);
		assertEquals(1000 * 90L + LiveStreamPacketizerCupertinoChunker.TS_OFFSET90, packets.get(1).getTimecode90());

		// The list is rebuilt because the first fill already shifted those holders; the same
		// chunker is then reused with the offset turned off.
		packets.clear();
		addAACConfig();
		addAACFrame(1000);
		chunker.setAddTSOffset(false);
		fill(LiveStreamPacketizerCupertino.STREAMMODE_TS, -1, chunker);
		assertEquals(1000 * 90L, packets.get(1).getTimecode90());
	}
}
