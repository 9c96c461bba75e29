/*
 * Passes parsed Range headers to the Cupertino adapter's setResponseBody with a fixed 100-byte
 * body and reads back what went into the RtmpResponseMessage. respond() makes a fresh response on
 * each call and keeps it in rtmpResponse, so the status code can be checked afterwards; the count
 * of bytes sent must equal the body length. The last test merges ranges directly.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.Arrays;

import org.junit.Test;

/**
 * A media response with a Range request: HTTPStreamerRequest reads the range, the adapter writes only that part
 * of the chunk (206), all of it (200) or nothing (416).
 */
public class HTTPStreamerByteRangeResponseTest
{
	/**
	 * Each byte holds its own index, so a sent slice shows which offsets were chosen.
	 */
	private static final byte[] BODY = new byte[100];
	static
	{
		for (int i = 0; i < BODY.length; i++)
			BODY[i] = (byte)i;
	}

	private RtmpResponseMessage rtmpResponse;

	private byte[] respond(String range) throws Exception
	{
		rtmpResponse = new RtmpResponseMessage("none");
		HTTPStreamerResponse response = new HTTPStreamerResponse(rtmpResponse);
		int sent = new HTTPStreamerAdapterCupertinoStreamer().setResponseBody(BODY, HTTPStreamerRequest.parseByteRange(range), response);
		byte[] body = new byte[rtmpResponse.getBodyLength()];
		// An empty body is not read from the buffer; 416 answers have none.
		if (body.length > 0)
			rtmpResponse.getBody().get(body);
		assertEquals(body.length, sent);
		return body;
	}

	@Test
	public void rangesSelectThePartSent() throws Exception
	{
		// "bytes=10-19" is inclusive: 10 bytes, offsets 10 to 19.
		assertArrayEquals(Arrays.copyOfRange(BODY, 10, 20), respond("bytes=10-19"));
		assertEquals(206, rtmpResponse.getResponseCode());

		// A suffix range takes the last 20 bytes: 100 - 20 = 80 up to 99.
		assertArrayEquals(Arrays.copyOfRange(BODY, 80, 100), respond("bytes=-20"));
		assertEquals(206, rtmpResponse.getResponseCode());

		assertArrayEquals(Arrays.copyOfRange(BODY, 50, 100), respond("bytes=50-"));
		assertEquals(206, rtmpResponse.getResponseCode());

		// A range covering the whole body is answered with 200, not 206.
		assertArrayEquals(BODY, respond("bytes=0-"));
		assertEquals(200, rtmpResponse.getResponseCode());

		assertArrayEquals(BODY, respond(null));
		assertEquals(200, rtmpResponse.getResponseCode());
	}

	@Test
	public void rangeBeyondTheContentIsNotSatisfiable() throws Exception
	{
		// A start of 200 is past the 100 bytes, with or without an end.
		assertEquals(0, respond("bytes=200-299").length);
		assertEquals(416, rtmpResponse.getResponseCode());
		assertEquals(0, respond("bytes=200-").length);
		assertEquals(416, rtmpResponse.getResponseCode());
		// A unit other than bytes, or a start that is not a number, parses to null.
		assertNull(HTTPStreamerRequest.parseByteRange("items=1-2"));
		assertNull(HTTPStreamerRequest.parseByteRange("bytes=x-2"));
	}

	@Test
	public void overlappingRangesMergeIntoOne()
	{
		HTTPStreamerByteRange range = HTTPStreamerRequest.parseByteRange("bytes=10-");
		// An open range absorbs a later bounded one and stays open, with length -1.
		assertTrue(range.testForOverlapAndExtend(HTTPStreamerRequest.parseByteRange("bytes=20-29")));
		assertEquals(10, range.getRangeStart());
		assertEquals(-1, range.getRangeLen());

		range = HTTPStreamerRequest.parseByteRange("bytes=0-9");
		// Touching ranges 0-9 and 10-19 join into 20 bytes; 5-6 lies inside and leaves the length
		// at 20.
		assertTrue(range.testForOverlapAndExtend(HTTPStreamerRequest.parseByteRange("bytes=10-19")));
		assertEquals(20, range.getRangeLen());
		assertTrue(range.testForOverlapAndExtend(HTTPStreamerRequest.parseByteRange("bytes=5-6")));
		assertEquals(20, range.getRangeLen());
	}
}
