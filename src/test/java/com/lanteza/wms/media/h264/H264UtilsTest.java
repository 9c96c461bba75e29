/*
 * Builds an SPS bit by bit and wraps it with a PPS in an avcC record, then checks what the H.264
 * helpers read from it. It also covers frame type detection, NAL size rewriting, start code
 * conversion, emulation prevention, and SEI extraction and injection on small length-prefixed
 * frames. Bits and the static builders produce every input, so each expected number traces back to
 * a value written there.
 */
package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class H264UtilsTest
{
	// writes the bits of an SPS as the standard orders them
	static class Bits
	{
		/**
		 * Finished bytes go to out; cur holds the count bits written since the last full byte,
		 * most significant first.
		 */
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int cur = 0;
		int count = 0;

		/**
		 * Writes the low n bits of v, highest first, and flushes each byte as it fills. With n 0
		 * nothing is written.
		 */
		Bits u(int n, long v)
		{
			for (int i = n - 1; i >= 0; i--)
			{
				cur = (cur << 1) | (int)((v >> i) & 1);
				if (++count == 8)
				{
					out.write(cur);
					cur = 0;
					count = 0;
				}
			}
			return this;
		}

		/**
		 * Exp-Golomb code: bits - 1 zeros, then v + 1 in bits bits. So ue(4) writes 5 = 101 behind
		 * two zeros as 00101, and ue(0) writes a single 1.
		 */
		Bits ue(int v)
		{
			int bits = 32 - Integer.numberOfLeadingZeros(v + 1);
			return u(bits - 1, 0).u(bits, v + 1);
		}

		/**
		 * Appends the stop bit and zero-pads to a byte boundary, forming the RBSP trailing bits.
		 * Writing to the same Bits afterwards would add bits behind that padding.
		 */
		byte[] bytes()
		{
			u(1, 1);
			while (count != 0)
				u(1, 0);
			return out.toByteArray();
		}
	}

	// High profile 1920x1080 (1088 cropped by 8), 4:3 sample aspect ratio, 25 frames per second
	static byte[] sps()
	{
		Bits b = new Bits();
		b.u(8, 0x67).u(8, 100).u(8, 0).u(8, 40).ue(0);
		b.ue(1).ue(0).ue(0).u(1, 0).u(1, 0);	// chroma 4:2:0, 8 bit, no scaling matrix
		b.ue(0).ue(0).ue(0);			// log2_max_frame_num, poc type 0, log2_max_poc_lsb
		b.ue(4).u(1, 0);
		b.ue(119).ue(67).u(1, 1).u(1, 1);	// 120x68 macroblocks, frame mbs only, direct 8x8
		b.u(1, 1).ue(0).ue(0).ue(0).ue(4);	// crop bottom 4 (x2 rows)
		b.u(1, 1);				// vui
		b.u(1, 1).u(8, 14);			// aspect_ratio_idc 14: 4:3
		b.u(1, 0).u(1, 0).u(1, 0);
		b.u(1, 1).u(32, 1).u(32, 50).u(1, 1);	// 50 / (2 * 1) = 25 fps
		byte[] rbsp = b.bytes();
		// The NAL header byte is left out of escaping and put back in front, so only the payload
		// gets emulation prevention bytes.
		byte[] escaped = H264Utils.nalEscape(rbsp, 1, rbsp.length - 1);
		byte[] nal = new byte[escaped.length + 1];
		nal[0] = rbsp[0];
		System.arraycopy(escaped, 0, nal, 1, escaped.length);
		return nal;
	}

	/**
	 * An avcC record with one SPS and one PPS. Profile, compatibility and level are copied from
	 * SPS bytes 1 to 3, and each parameter set's size is written as 2 big-endian bytes.
	 */
	static byte[] avcc(byte[] sps, byte[] pps)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(sps, 1, 3);
		out.write(0xfe);	// 3 byte NAL unit lengths
		// The low 5 bits of 0xe1 give a count of one SPS.
		out.write(0xe1);
		out.write(sps.length >> 8);
		out.write(sps.length);
		out.write(sps, 0, sps.length);
		out.write(1);
		out.write(pps.length >> 8);
		out.write(pps.length);
		out.write(pps, 0, pps.length);
		return out.toByteArray();
	}

	/**
	 * Each unit is preceded by its size in len big-endian bytes; a size too large for len bytes
	 * keeps only its low bytes.
	 */
	static byte[] lengthPrefixed(int len, byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] nal : nals)
		{
			for (int i = len - 1; i >= 0; i--)
				out.write(nal.length >> (8 * i));
			out.write(nal, 0, nal.length);
		}
		return out.toByteArray();
	}

	@Test
	public void decodesCodecConfig()
	{
		byte[] sps = sps();
		byte[] pps = {0x68, (byte)0xee, 0x3c, (byte)0x80};
		byte[] avcc = avcc(sps, pps);

		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc);
		assertNotNull(info);
		assertEquals(100, info.profileIDC);
		assertEquals(40, info.levelIDC);
		// 120 * 16 = 1920 wide; 68 * 16 = 1088 high, less 2 * 4 cropped rows, gives 1080.
		assertEquals(1920, info.width);
		assertEquals(1080, info.height);
		// The 4:3 sample aspect ratio widens 1920 to 1920 * 4 / 3 = 2560 for display.
		assertEquals(2560, info.displayWidth);
		assertEquals(1080, info.displayHeight);
		assertEquals(25.0, info.frameRate, 0.001);
		assertEquals(3, info.nalUnitLen);
		assertEquals("4", H264Utils.levelIDCToString(info.levelIDC));

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
		assertArrayEquals(sps, parts.sps);
		assertEquals(1, parts.ppss.size());
		assertArrayEquals(pps, parts.ppss.get(0));
		// Hex of profile 100 (0x64), compatibility 0 and level 40 (0x28).
		assertEquals("640028", parts.getProfileLevelIdStr());

		byte[] smooth = H264Utils.configPartsToSmoothPrivateData(parts);
		// Each parameter set gets a 4 byte start code in front, so the SPS header byte sits at
		// index 4.
		assertEquals(4 + sps.length + 4 + pps.length, smooth.length);
		assertEquals(0x67, smooth[4]);
	}

	@Test
	public void rejectsBrokenCodecConfig()
	{
		byte[] avcc = avcc(sps(), new byte[]{0x68, 1});
		// The 8 header bytes and an SPS of more than 20 bytes do not fit in 20, so the declared
		// SPS length runs past the end.
		assertNull(H264Utils.breakApartAVCC(avcc, 0, 20));
		// A configuration version other than 1 is refused.
		avcc[0] = 2;
		assertNull(H264Utils.decodeAVCC(avcc, 0));
	}

	static int frameType(byte[] data, int nalUnitLen)
	{
		return H264Utils.extractFrameType(data, 0, data.length, nalUnitLen);
	}

	@Test
	public void readsFrameTypesAndResizesLengths()
	{
		byte[] idr = {0x65, (byte)0x88, 0x40};
		byte[] nonRef = {0x01, (byte)0x9a, 0x10};
		byte[] ref = {0x41, (byte)0x9a, 0x10};
		byte[] aud = {0x09, (byte)0xf0};
		// The IDR unit (type 5 in 0x65) gives 1, a slice with nal_ref_idc 0 (0x01) gives 3, and a
		// reference slice (0x41) gives 2. A frame with only a delimiter gives -1, and the
		// delimiter ahead of a slice does not change the result.
		assertEquals(1, frameType(lengthPrefixed(4, aud, idr), 4));
		assertEquals(3, frameType(lengthPrefixed(4, nonRef), 4));
		assertEquals(2, frameType(lengthPrefixed(2, aud, ref), 2));
		assertEquals(-1, frameType(lengthPrefixed(4, aud), 4));

		byte[] two = lengthPrefixed(2, aud, idr);
		// Rewriting 2 byte sizes as 4 byte sizes must equal building the frame with 4 byte sizes
		// directly.
		assertArrayEquals(lengthPrefixed(4, aud, idr), H264Utils.fixNALUnitSizeLen(two, 0, two.length, 2, 4));

		// start code delimited units and a length prefixed unit that holds a start code both become length prefixed
		byte[] annexB = {0, 0, 0, 1, 0x09, (byte)0xf0, 0, 0, 1, 0x65, (byte)0x88, 0x40};
		byte[] packet = new byte[5 + annexB.length];
		System.arraycopy(annexB, 0, packet, 5, annexB.length);
		byte[] fixed = H264Utils.fixH264VideoNALLenStartcodeMix(packet, 5, annexB.length, 3);
		// The 5 bytes before the given offset are kept. The delimiter becomes 4 + 2 bytes and the
		// IDR unit 4 + 3, though one had a 4 byte and the other a 3 byte start code.
		assertEquals(5 + 6 + 7, fixed.length);
		assertEquals(1, H264Utils.extractFrameType(fixed, 5, fixed.length - 5, 4));
		// a first unit of 256 to 511 bytes has a size that begins like a start code
		byte[] sei = new byte[300];
		sei[0] = 0x06;
		byte[] frame = lengthPrefixed(4, sei, idr);
		// 300 as 4 bytes is 00 00 01 2c, which begins like a 3 byte start code, yet the frame
		// comes back unchanged.
		assertEquals(1, frameType(frame, 4));
		assertArrayEquals(frame, H264Utils.fixH264VideoNALLenStartcodeMix(frame, 0, frame.length, 3));
		byte[] mixed = lengthPrefixed(4, new byte[]{0x09, (byte)0xf0, 0, 0, 1, 0x65, (byte)0x88});
		byte[] split = H264Utils.fixH264VideoNALLenStartcodeMix(mixed, 0, mixed.length, 2);
		// The start code inside the single unit splits it in two, each with its own 4 byte size.
		assertArrayEquals(lengthPrefixed(4, aud, new byte[]{0x65, (byte)0x88}), split);
	}

	@Test
	public void escapesEmulatedStartCodes()
	{
		byte[] raw = {0x11, 0, 0, 1, 0, 0, 3, 0, 0};
		assertTrue(H264Utils.needsNALEscape(raw, 0, raw.length));
		byte[] escaped = H264Utils.nalEscape(raw, 0, raw.length);
		// Each 00 00 followed by a byte of 3 or less gets a 03 inserted, so 00 00 01 becomes 00 00
		// 03 01 and 00 00 03 becomes 00 00 03 03. The closing 00 00 has no byte after it and stays
		// as it is.
		assertArrayEquals(new byte[]{0x11, 0, 0, 3, 1, 0, 0, 3, 3, 0, 0}, escaped);
		// The byte after 00 00 is 4, above 3, so nothing needs escaping.
		assertFalse(H264Utils.needsNALEscape(new byte[]{0, 0, 4, 0, 1, 0}, 0, 6));
		assertArrayEquals(raw, H264Utils.removeEmulationPrevention(escaped, 0, escaped.length));
	}

	@Test
	public void extractsAndInjectsSEIMessages()
	{
		byte[] aud = {0x09, (byte)0xf0};
		byte[] idr = {0x65, (byte)0x88, 0x40};
		// user data (type 4) of 3 bytes holding 00 00 03 escaped, then rbsp trailing bits
		byte[] sei = {0x06, 0x04, 0x03, 0x00, 0x00, 0x03, 0x01, (byte)0x80};
		byte[] frame = lengthPrefixed(4, aud, sei, idr);

		H264SEIMessages messages = H264SEIMessages.extractSEIMessages(frame, 0, frame.length, 4);
		assertEquals(1, messages.getMessageCount());
		H264SEIMessage message = messages.getMessage(0);
		assertEquals(4, message.getPayloadType());
		// The escaped payload 00 00 03 01 is unescaped to 00 00 01.
		assertArrayEquals(new byte[]{0, 0, 1}, message.getPayloadBuffer());

		byte[] big = new byte[300];
		big[299] = 7;
		// A 300 byte payload needs a multi-byte SEI size field, 255 + 45, and its runs of zeros
		// need escaping; extraction must undo both.
		messages.addMessage(new H264SEIMessage(5, big, 0, big.length));
		messages.setModified(true);
		PacketFragmentList nals = messages.injectSEIMessages(frame, 0, frame.length, 4);
		byte[] out = nals.toByteArray();

		H264SEIMessages again = H264SEIMessages.extractSEIMessages(out, 0, out.length, 4);
		// The extracted message comes back first and unchanged, with the added one after it.
		assertEquals(2, again.getMessageCount());
		assertArrayEquals(new byte[]{0, 0, 1}, again.getMessage(0).getPayloadBuffer());
		assertEquals(5, again.getMessage(1).getPayloadType());
		assertArrayEquals(big, again.getMessage(1).getPayloadBuffer());
		assertEquals(1, H264Utils.extractFrameType(out, 0, out.length, 4));

		List<IPacketFragment> seiUnits = new ArrayList<IPacketFragment>();
		H264Utils.getSEINALUnits(out, 0, out.length, seiUnits, 4);
		// The rewritten frame holds two SEI NAL units.
		assertEquals(2, seiUnits.size());
	}
}
