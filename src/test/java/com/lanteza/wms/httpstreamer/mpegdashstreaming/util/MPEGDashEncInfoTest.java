package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * MPEG-DASH encryption info as a key file gives it: a copy carries the key id and the protection scheme.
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
}
