package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * The AES-128 key of an HLS stream: HTTPStreamerCupertinoIndexFile (VOD) and LiveStreamPacketizerCupertino (live)
 * take it from the vhost's HTTPStreamerContext when a key URL prefix is set.
 */
public class HTTPStreamerContextTest
{
	private HTTPStreamerTestSupport support = new HTTPStreamerTestSupport();

	@After
	public void tearDown()
	{
		support.shutdown();
	}

	@Test
	public void encryptionKeyIsStablePerStreamAndChangesWithTheGuid()
	{
		HTTPStreamerContext context = new HTTPStreamerContext(support.vhost);
		// An AES-128 key is 16 bytes. It depends on the stream name and the context's GUID, so the
		// same name gives the same key and a new GUID changes it.
		byte[] key = context.getEncKey(support.appInstance, "sample.mp4");
		assertEquals(16, key.length);
		assertArrayEquals(key, context.getEncKey(support.appInstance, "sample.mp4"));
		assertFalse(Arrays.equals(key, context.getEncKey(support.appInstance, "other.mp4")));

		context.regenerateGuid();
		assertFalse(Arrays.equals(key, context.getEncKey(support.appInstance, "sample.mp4")));
	}
}
