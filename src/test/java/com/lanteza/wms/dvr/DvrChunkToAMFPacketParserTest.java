/*
 * Builds fragmented-MP4 DVR chunks byte by byte and checks what the parser gets out of them.
 * chunk() nests box() calls into moof, traf, trun and sdtp, then adds an mdat holding the payloads
 * back to back, so the sample sizes in trun follow mdat order; concat joins the two top-level
 * boxes. The second test shows that stripping rewrites the chunk, so that rawPacketsFromDvrChunk
 * sees only the samples that remain.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

/**
 * The DVR adapters turn stored chunks (moof with trun/sdtp, then mdat; times in 100ns) back into FLV packets.
 */
public class DvrChunkToAMFPacketParserTest
{
	/**
	 * Each box is a 4-byte size that counts its own 8-byte header, then the first four bytes of
	 * the name, then the parts in order; for example an sdtp of two samples (6 bytes) becomes a
	 * 14-byte box.
	 */
	private static byte[] box(String name, byte[]... parts)
	{
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		for (byte[] part : parts)
			payload.write(part, 0, part.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(BufferUtils.intToByteArray(payload.size() + 8, 4), 0, 4);
		out.write(name.getBytes(), 0, 4);
		out.write(payload.toByteArray(), 0, payload.size());
		return out.toByteArray();
	}

	// samples: {duration, ctts} in 100ns, with their payloads and key flags
	static DvrChunk chunk(long dvrStart, int[][] times, boolean[] keys, byte[]... payloads)
	{
		ByteArrayOutputStream trun = new ByteArrayOutputStream();
		// After the flags word comes the sample count, then each sample entry holds duration, size
		// and composition offset in that order, the three values the loop writes.
		trun.write(new byte[] {0, 0, 0x0B, 0}, 0, 4);
		trun.write(BufferUtils.intToByteArray(payloads.length, 4), 0, 4);
		// sdtp starts with 4 zero bytes of version and flags, then one byte per sample, with one
		// value for key samples and another for the rest.
		byte[] sdtp = new byte[4 + payloads.length];
		for (int i = 0; i < payloads.length; i++)
		{
			trun.write(BufferUtils.intToByteArray(times[i][0], 4), 0, 4);
			trun.write(BufferUtils.intToByteArray(payloads[i].length, 4), 0, 4);
			trun.write(BufferUtils.intToByteArray(times[i][1], 4), 0, 4);
			sdtp[4 + i] = (byte)(keys[i] ? 0x24 : 0x14);
		}
		DvrChunk chunk = new DvrChunk();
		chunk.setDvrStart(dvrStart);
		chunk.setBytes(concat(box("moof", box("traf", box("trun", trun.toByteArray()), box("sdtp", sdtp))), box("mdat", payloads)));
		return chunk;
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] out = new byte[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	@Test
	public void videoSamplesBecomeFlvPacketsAtTheirTimes()
	{
		// 400000 units of 100 ns are 40 ms and the first sample's 800000 are 80 ms, so with
		// dvrStart 4000 and the 100 passed to the parser the packets land at 4100 and 4100 + 40 =
		// 4140.
		DvrChunk chunk = chunk(4000, new int[][] {{400000, 800000}, {400000, 0}}, new boolean[] {true, false}, new byte[] {0, 0, 0, 1, 0x65}, new byte[] {0, 0, 0, 1, 0x41});
		List<AMFPacket> packets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(chunk, 100);

		assertEquals(2, packets.size());
		assertEquals(4100, packets.get(0).getAbsTimecode());
		assertEquals(4140, packets.get(1).getAbsTimecode());
		// key frame, AVC, NALU, composition offset 80ms, then the sample
		assertArrayEquals(new byte[] {0x17, 1, 0, 0, 80, 0, 0, 0, 1, 0x65}, packets.get(0).getData());
		// 0x27 marks the second sample, which is not flagged key, as an inter frame.
		assertEquals(0x27, packets.get(1).getData()[0]);
	}

	@Test
	public void codecConfigSamplesOfOldChunksAreStripped()
	{
		byte[] config = {1, 0x64, 0, 0x1F};
		byte[] frame = {0, 0, 0, 1, 0x65};
		// The config sample has zero duration and comes before the frame; both are flagged key, so
		// only stripping tells them apart.
		DvrChunk chunk = chunk(0, new int[][] {{0, 0}, {400000, 0}}, new boolean[] {true, true}, config, frame);
		DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);

		List<byte[]> payloads = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk);
		assertEquals(1, payloads.size());
		assertArrayEquals(frame, payloads.get(0));
	}
}
