/*
 * Checks how RTSP and SIP requests are framed and handled. quickParseHeader reports where a header
 * ends (just past the empty line) and returns null while that line has not arrived. A DESCRIBE on
 * a redirected session produces exactly one response. When a request is waiting and part of a new
 * request arrives, the partial bytes are kept as leftovers exactly once. The last two tests each
 * build their own RTPTestSupport and shut it down in finally.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTestSupport;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.sip.SIPRequestMessage;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * RTSP and SIP requests are framed by the end of their header (an empty line) before they are parsed; each request
 * gets one reply, and each received byte is read once.
 */
public class RTSPRequestMessageTest
{
	@Test
	public void headerEndsAtEmptyLine() throws Exception
	{
		byte[] options = "OPTIONS rtsp://127.0.0.1/live/stream RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes("UTF-8");
		int[] rtsp = RTSPRequestMessage.quickParseHeader(options, 0, options.length);
		// The header ends just after the final CRLF CRLF, so with no body the end is the whole
		// buffer.
		assertEquals(options.length, rtsp[0]);
		// Cutting off the last CRLF removes the empty line, so no complete header is found.
		assertNull(RTSPRequestMessage.quickParseHeader(options, 0, options.length - 2));

		byte[] invite = "INVITE sip:stream@127.0.0.1 SIP/2.0\r\nCSeq: 1 INVITE\r\n\r\nv=0".getBytes("UTF-8");
		int[] sip = SIPRequestMessage.quickParseHeader(invite, 0, invite.length);
		// The 3-byte body "v=0" follows the empty line, so the header ends 3 bytes before the end
		// of the buffer.
		assertEquals(invite.length - 3, sip[0]);
	}

	/**
	 * Wraps a request text in an RtmpRequestMessage for the support vhost. The callers pass 34
	 * with the RTSP adapter and 40 with the SIP adapter.
	 */
	private static RtmpRequestMessage request(RTPTestSupport support, RtmpSessionInfo info, int protocol, String text)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(info, support.vhostName, protocol, false);
		request.setVHost(support.vhost);
		request.setType(2);
		request.setBody(ByteBuffer.wrap(text.getBytes()));
		return request;
	}

	@Test
	public void redirectSessionGetsOneReplyToDescribe() throws Exception
	{
		RTPTestSupport support = new RTPTestSupport("rtspredirect");
		try
		{
			// a session that a module redirects
			RTPSession session = support.createStream("stream", 1).getSession();
			session.redirectSession("rtsp://127.0.0.2/rtpapp/stream", 302);
			RtmpRequestMessage describe = request(support, new RtmpSessionInfo(false, "RTSP/1.0"), 34, "DESCRIBE rtsp://127.0.0.1/rtpapp/stream RTSP/1.0\r\nCSeq: 2\r\n\r\n");
			RTSPResponseMessages responses = new RTSPResponseMessages(new RtmpResponseMessage(support.vhostName));
			// The RTSP request spans the whole body, from 0 to its limit.
			RTSPCore.describe(session, new RTSPRequestMessage(describe, describe.getBody().array(), 0, describe.getBody().limit()), responses);
			// Exactly one response is counted, so the redirect does not add a second reply to the
			// DESCRIBE.
			assertEquals(1, responses.getMessageCount());
		}
		finally
		{
			support.shutdown();
		}
	}

	@Test
	public void dataThatComesWhileARequestWaitsIsReadOnce() throws Exception
	{
		RTPTestSupport support = new RTPTestSupport("rtsppending");
		try
		{
			String sessionId = support.createStream("stream", 1).getSession().getSessionId();
			String part = "OPTIONS rtsp://127.0.0.1/rtpapp/stream RTSP/1.0\r\nCSeq: 3\r\n";
			for (int protocol : new int[] { 34, 40 })
			{
				// a waiting request is answered when the next message (a part of another request) comes
				RtmpSessionInfo info = new RtmpSessionInfo(false, "RTSP/1.0");
				info.setRTSPSessionId(sessionId);
				RtmpRequestMessage waiting = request(support, info, protocol, "DESCRIBE rtsp://127.0.0.1/rtpapp/stream RTSP/1.0\r\nCSeq: 2\r\n\r\n");
				// A full DESCRIBE is left waiting in the session info, as a clone of its own body.
				info.setPendingRequest(waiting.clone(waiting.getBody().array(), 0, waiting.getBody().limit()));
				if (protocol == 34)
					RTSPRequestAdapter.service(null, request(support, info, protocol, part), new RtmpResponseMessage(support.vhostName));
				else
					SIPRequestAdapter.service(null, request(support, info, protocol, part), new RtmpResponseMessage(support.vhostName));
				// The partial OPTIONS, which has no empty line, is kept whole as the first
				// leftover. Its length equals the part's length, not twice it, so its bytes are
				// read once.
				assertEquals("protocol " + protocol, part.length(), info.getLeftovers().get(0).len);
			}
		}
		finally
		{
			support.shutdown();
		}
	}
}
