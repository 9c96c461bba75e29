/*
 * Decodes hand-built AC-3 and E-AC-3 sync frame headers, then rebuilds each frame's codec config
 * box and reads it back. It also checks the Smooth Streaming private data built from the AC-3
 * frame and the refusal of a reserved E-AC-3 sample rate.
 */
package com.lanteza.wms.media.ac3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AC3UtilsTest
{
	@Test
	public void decodesAC3AndItsBox()
	{
		// 48 kHz, 384 kbit/s, bsid 8, 3/2 channels with cmixlev and surmixlev, LFE on
		byte[] data = {0x00, 0x0b, 0x77, 0x12, 0x34, 0x1c, 0x40, (byte)0xe1, 0x00};
		// The frame starts after the leading zero. Decoding from 0 fails further down because 0x00
		// 0x0b is not the 0x0b77 sync word.
		AC3Frame frame = AC3Utils.decodeAC3Frame(data, 1, data.length - 1);
		assertFalse(frame.isEAC3());
		assertEquals(48000, frame.getSampleRate());
		// 3/2 gives five full channels, and LFE adds a sixth.
		assertEquals(6, frame.getChannels());
		assertEquals(1536, frame.getSamplesPerFrame());
		// 384 kbit/s over 1536 samples at 48 kHz gives 384000 * 1536 / 48000 / 8 = 1536 bytes; the
		// 1536 samples are 6 blocks of 256.
		assertEquals(1536, frame.getFrameSize());

		byte[] config = AC3Utils.getCodecConfig(frame);
		// An 8 byte box header plus a 3 byte body, which is why the body is read from offset 8
		// with length 3.
		assertEquals(11, config.length);
		assertFalse(AC3Utils.isCodecConfigEAC3(config));
		AC3Frame fromBox = AC3Utils.boxToAC3Frame(config, 8, 3, false);
		assertEquals(6, fromBox.getChannels());
		assertEquals(384, fromBox.getBitrate());
		assertEquals(1536, fromBox.getFrameSize());

		byte[] privateData = AC3Utils.ac3FrameToSmoothPrivateData(frame, AC3Utils.ac3FrameToBox(frame));
		assertEquals(43, privateData.length);
		assertEquals((byte)0xfe, privateData[0]);
		// Byte 2 carries the channel count, six for 3/2 with LFE.
		assertEquals(6, privateData[2]);

		assertNull(AC3Utils.decodeAC3Frame(data, 0, data.length));
	}

	@Test
	public void decodesEAC3()
	{
		// 768 byte frame, 48 kHz, 6 blocks, 2/0 channels, bsid 16
		byte[] data = {0x0b, 0x77, 0x01, 0x7f, 0x34, (byte)0x80, 0x00};
		// Bytes 2 and 3 hold an 11 bit frame size field of 383, so (383 + 1) * 2 = 768 bytes. Byte
		// 4 (0x34) splits into fscod 0, numblkscod 3 for 6 blocks of 256 samples, acmod 2 and LFE
		// off.
		AC3Frame frame = AC3Utils.decodeAC3Frame(data, 0, data.length);
		assertTrue(frame.isEAC3());
		assertEquals(768, frame.getFrameSize());
		assertEquals(1536, frame.getSamplesPerFrame());
		assertEquals(2, frame.getChannels());
		// 768 bytes * 8 over 1536 / 48000 seconds is 192000 bit/s.
		assertEquals(192, frame.getBitrate());

		byte[] config = AC3Utils.getCodecConfig(frame);
		assertTrue(AC3Utils.isCodecConfigEAC3(config));
		// The E-AC-3 body is read from after the 8 byte header to the end of the box.
		AC3Frame fromBox = AC3Utils.boxToAC3Frame(config, 8, config.length - 8, true);
		assertEquals(2, fromBox.getChannels());
		assertEquals(48000, fromBox.getSampleRate());
		assertEquals(192, fromBox.getBitrate());
	}

	@Test
	public void decodesEAC3ReducedRateAndRefusesTheReservedOne()
	{
		// fscod 3 with fscod2 0 is 24 kHz; fscod2 3 is reserved
		byte[] data = {0x0b, 0x77, 0x01, 0x7f, (byte)0xc4, (byte)0x80, 0x00};
		// 0xc4 splits into fscod 3, fscod2 0 and acmod 2; 0xf4 below keeps the rest and sets
		// fscod2 to 3.
		assertEquals(24000, AC3Utils.decodeAC3Frame(data, 0, data.length).getSampleRate());
		data[4] = (byte)0xf4;
		assertNull(AC3Utils.decodeAC3Frame(data, 0, data.length));
	}
}
