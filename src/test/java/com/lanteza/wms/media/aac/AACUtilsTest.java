/*
 * Checks the AAC helpers against hand-built bytes. Two AudioSpecificConfigs are decoded, and one
 * is encoded back and wrapped in a WAVEFORMATEX. ADTS headers written by frameToDTSBuffer are read
 * back and searched for in a buffer that opens with a false sync word.
 */
package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AACUtilsTest
{
	@Test
	public void decodesAudioSpecificConfig()
	{
		// Read from offset 1, 0x12 0x10 splits into 00010 (object type 2), 0100 (rate index 4,
		// 44100 Hz), 0010 (two channels) and a clear frame length flag, which gives 1024 samples.
		AACFrame lc = AACUtils.decodeAACCodecConfig(new byte[]{0x00, 0x12, 0x10}, 1);
		assertEquals(2, lc.getProfileObjectType());
		assertEquals(44100, lc.getSampleRate());
		assertEquals(4, lc.getRateIndex());
		assertEquals(2, lc.getChannels());
		assertEquals(1024, lc.getSampleCount());

		// explicit SBR: 22050 Hz core, 44100 Hz output, twice the samples per frame
		AACFrame he = AACUtils.decodeAACCodecConfig(new byte[]{0x2b, (byte)0x92, 0x08, 0x00}, 0);
		assertEquals(5, he.getProfileObjectType());
		assertEquals(7, he.getRateIndex());
		assertEquals(44100, he.getSampleRate());
		assertEquals(2048, he.getSampleCount());

		byte[] config = new byte[2];
		AACUtils.encodeAACCodecConfig(lc, config, 0);
		// Encoding the decoded LC frame gives back exactly the two bytes it was decoded from.
		assertArrayEquals(new byte[]{0x12, 0x10}, config);

		byte[] waveFormat = AACUtils.codecConfigToWaveFormatEX(config, 0, 2);
		// 18 bytes of WAVEFORMATEX plus the 2 config bytes. Byte 0 is the low byte of format tag
		// 0x00FF, byte 2 the channel count, byte 16 the extra size of 2, and the config starts at
		// byte 18.
		assertEquals(20, waveFormat.length);
		assertEquals((byte)0xff, waveFormat[0]);
		assertEquals(2, waveFormat[2]);
		assertEquals(2, waveFormat[16]);
		assertEquals(0x12, waveFormat[18]);
		// One byte is shorter than the object type, rate index and channel fields together, and
		// decoding it yields null.
		assertNull(AACUtils.decodeAACCodecConfig(new byte[]{0x12}, 0));
	}

	@Test
	public void writesAndReadsADTSHeaders()
	{
		AACFrame config = AACUtils.decodeAACCodecConfig(new byte[]{0x11, (byte)0x88}, 0);	// LC 48000 Hz mono
		// A 7 byte ADTS header plus 100 payload bytes. Each frame written below takes 107 bytes,
		// the first at offset 3 and the second at 3 + 107 = 110.
		config.setSize(7 + 100);
		byte[] stream = new byte[3 + 2 * 107];
		stream[0] = (byte)0xff;	// junk that looks like a sync word
		stream[1] = (byte)0xf1;
		AACUtils.frameToDTSBuffer(config, stream, 3);
		AACUtils.frameToDTSBuffer(config, stream, 3 + 107);

		AACFrame frame = AACUtils.decodeFrame(stream, 3);
		assertEquals(107, frame.getSize());
		assertEquals(48000, frame.getSampleRate());
		assertEquals(1, frame.getChannels());
		assertEquals(2, frame.getProfileObjectType());
		assertTrue(frame.isErrorBitsAbsent());
		assertTrue(AACUtils.compareFrameParams(stream, 110, 3, 1));
		assertFalse(AACUtils.compareFrameParams(stream, 110, 3, 2));

		// The search passes over the fake sync word at 0 and reports the first real frame at
		// offset 3.
		assertEquals(3, AACUtils.decodeFirstChunkAACP(stream, 0, stream.length));
		assertNull(AACUtils.decodeFrame(stream, 4));
		// Only five bytes are left here, fewer than the 7 an ADTS header needs.
		assertNull(AACUtils.decodeFrame(stream, stream.length - 5));
	}
}
