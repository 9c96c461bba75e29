/*
 * Encrypts a two-NAL video sample with PlayReadyUtils.encryptVideo and checks how it is cut into
 * clear and encrypted ranges and fragments. Two results are then collected in PlayReadySampleData.
 * Its per-sample records are checked: an 8 byte IV, a subsample count, and a clear and an
 * encrypted length for each subsample.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;

import java.util.List;

import org.junit.Test;

public class PlayReadySampleDataTest
{
	// two length-prefixed NAL units as a Smooth Streaming video sample holds them: 30 bytes and 3 bytes
	private static byte[] sample()
	{
		// 41 bytes: a length of 30 at 0, that NAL unit at bytes 4 to 33, a length of 3 at 34, and
		// 3 zero bytes.
		byte[] data = new byte[4 + 30 + 4 + 3];
		BufferUtils.intToByteArray(30, data, 0, 4);
		BufferUtils.intToByteArray(3, data, 34, 4);
		for (int i = 4; i < 34; i++)
			data[i] = (byte)i;
		return data;
	}

	@Test
	public void videoSampleIsSplitIntoClearAndEncryptedRangesAndDescribedPerSample()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(BufferUtils.decodeHexString("00112233445566778899aabbccddeeff"));
		keyInfo.setContentKey(BufferUtils.decodeHexString("0f0e0d0c0b0a09080706050403020100"));
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);

		byte[] data = sample();
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor, data, 0, data.length, 5);

		// 5 clear bytes per NAL unit, plus what does not fill a whole 16 byte block
		List<PlayReadySubSampleInfo> segments = result.getSegments();
		// In the first NAL the 4 byte length and 5 bytes stay clear, leaving 25. One whole 16 byte
		// block is encrypted and the other 9 stay clear, so 4 + 5 + 9 = 18 clear and 16 encrypted.
		// The second NAL, 4 + 3 = 7 bytes, has nothing past its 5 clear bytes.
		assertEquals(2, segments.size());
		assertEquals(18, segments.get(0).bytesClear);
		assertEquals(16, segments.get(0).bytesEncrypted);
		assertEquals(7, segments.get(1).bytesClear);
		assertEquals(0, segments.get(1).bytesEncrypted);
		List<IPacketFragment> fragments = result.getFragments().getFragments();
		assertEquals(3, fragments.size());
		// The clear head is a window on the caller's array; the 16 encrypted bytes follow, and the
		// second NAL starts at offset 34.
		assertSame(data, fragments.get(0).getBuffer());
		assertEquals(18, fragments.get(0).getLen());
		assertEquals(16, fragments.get(1).getLen());
		assertEquals(34, fragments.get(2).getOffset());
		assertEquals(data.length, result.getFragments().size());

		PlayReadySampleData sampleData = new PlayReadySampleData();
		sampleData.add(result);
		PlayReadyEncryptionResult second = PlayReadyUtils.encryptVideo(encryptor, data, 0, data.length, 5);
		sampleData.add(second);
		sampleData.flush();

		assertEquals(2, sampleData.getCount());
		assertTrue(sampleData.isSubSamples());
		assertEquals(8, sampleData.getIvLen());
		assertNull(sampleData.getKeyId());
		assertEquals(1, sampleData.getFragments().size());
		byte[] written = sampleData.getFragments().get(0).getBuffer();
		// Each sample record is 8 IV bytes, a 2 byte count, and 2 subsamples of 2 clear plus 4
		// encrypted bytes. That makes 22 per sample and 44 for two.
		assertEquals(2 * (8 + 2 + 2 * 6), written.length);
		assertEquals(written.length, sampleData.getSize());
		byte[] expected = new byte[22];
		System.arraycopy(result.getIv(), 0, expected, 0, 8);
		BufferUtils.intToByteArray(2, expected, 8, 2);
		BufferUtils.intToByteArray(18, expected, 10, 2);
		BufferUtils.intToByteArray(16, expected, 12, 4);
		BufferUtils.intToByteArray(7, expected, 16, 2);
		BufferUtils.intToByteArray(0, expected, 18, 4);
		byte[] first = new byte[22];
		System.arraycopy(written, 0, first, 0, 22);
		assertArrayEquals(expected, first);

		// each sample gets its own iv: the next counter value
		assertEquals(BufferUtils.byteArrayToLong(result.getIv()) + 1, BufferUtils.byteArrayToLong(second.getIv()));
		// The second record starts at byte 22 with the second sample's IV.
		assertArrayEquals(second.getIv(), java.util.Arrays.copyOfRange(written, 22, 30));
	}
}
