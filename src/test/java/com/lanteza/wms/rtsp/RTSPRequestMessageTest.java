package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.sip.SIPRequestMessage;

import org.junit.Test;

/**
 * RTSP and SIP requests are framed by the end of their header (an empty line) before they are parsed.
 */
public class RTSPRequestMessageTest
{
	@Test
	public void headerEndsAtEmptyLine() throws Exception
	{
		byte[] options = "OPTIONS rtsp://127.0.0.1/live/stream RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes("UTF-8");
		// Element 0 is the offset just past the empty line, which here is the whole message.
		int[] rtsp = RTSPRequestMessage.quickParseHeader(options, 0, options.length);
		assertEquals(options.length, rtsp[0]);
		// Without the final CRLF the header has not ended yet, so the result is null.
		assertNull(RTSPRequestMessage.quickParseHeader(options, 0, options.length - 2));

		byte[] invite = "INVITE sip:stream@127.0.0.1 SIP/2.0\r\nCSeq: 1 INVITE\r\n\r\nv=0".getBytes("UTF-8");
		int[] sip = SIPRequestMessage.quickParseHeader(invite, 0, invite.length);
		// The body "v=0" lies past the header, which accounts for the 3 bytes.
		assertEquals(invite.length - 3, sip[0]);
	}
}
