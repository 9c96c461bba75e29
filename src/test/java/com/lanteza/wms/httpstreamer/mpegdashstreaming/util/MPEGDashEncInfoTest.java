package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * MPEG-DASH encryption info as a key file gives it: a copy carries the key id and the protection scheme; an encryptor
 * made from it whose cipher can't be made hands back no data, as its callers expect, rather than a zeroed buffer.
 */
public class MPEGDashEncInfoTest
{
	@Test
	public void cloneKeepsKeyIdAndScheme()
	{
		MPEGDashEncInfo info = new MPEGDashEncInfo("0x000102030405060708090a0b0c0d0e0f", "http://localhost/key", "9a04f079-9840-4286-ab92-e65be0885f95", "101112131415161718191a1b1c1d1e1f", MPEGDashEncInfo.ALGORITHMID_CTR);
		MPEGDashEncInfo clone = info.clone();

		assertArrayEquals(info.getKIDBytes(), clone.getKIDBytes());
		assertEquals(info.getCPElement(""), clone.getCPElement(""));
	}

	@Test
	public void encryptorWithoutCipherReturnsNoData()
	{
		MPEGDashEncInfo info = new MPEGDashEncInfo("0x000102030405060708090a0b0c0d0e0f", "http://localhost/key", "9a04f079-9840-4286-ab92-e65be0885f95", "101112131415161718191a1b1c1d1e1f", MPEGDashEncInfo.ALGORITHMID_CTR);
		IMPEGDashEncryptor encryptor = MPEGDashEncryptorFactory.createEncryptor(info);
		encryptor.startEncryption();

		assertNull(encryptor.encryptData(new byte[] {1, 2, 3, 4}, 0, 4));
	}
}
