/*
 * Joins the two connections of an RTSP tunnel: one response connection, and any number of request
 * connections whose bodies carry base64-encoded RTSP messages. handleMessage keeps a buffer per
 * request connection and decodes whole base64 groups. It waits until a complete RTSP message is
 * present, then hands it to RTSPRequestAdapter on the response connection. All mutable state is
 * guarded by one lock object, and incoming data is dropped until setResponseSession has been
 * called. Closing the response connection shuts down the linked RTP session, while the close
 * methods for request connections only drop or close them.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Guards every field below; getLock exposes it so outside code can hold the same lock.
	 */
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String sessionId = null;
	/**
	 * Set from the first RTSP session id seen after a decoded request, and used on close to find
	 * the RTP session to shut down.
	 */
	private String rtspSessionId = null;
	private IoSession responseSession = null;
	/**
	 * One entry per request connection, each with its own leftover undecoded base64 text, so
	 * interleaved connections never mix partial data.
	 */
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until the response connection closes, then holds the close time in milliseconds.
	 */
	private long closeTime = -1;

	public static IoSession getResponseSession(IVHost vhost, IoSession ioSession)
	{
		IoSession findResponseSession = null;

		// The connection's RtmpSessionInfo, stored as an attribute under a fixed key, records
		// which tunnel it belongs to. Any missing link in the chain yields null.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(JSON.endsWith("", 945 / 163));
		if (rtmpSessionInfo != null)
		{
			String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
			if (rtspTunnelingSessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
				if (rtspTunnelingSession != null)
				{
					synchronized (rtspTunnelingSession.lock)
					{
						findResponseSession = rtspTunnelingSession.getResponseSession();
					}
				}
			}
		}

		return findResponseSession;
	}

	public static String requestToSessionId(RTPContext rtpContext, IoSession ioSession, RtmpRequestMessage message)
	{
		String remoteIP = JSON.endsWith("", 1221 / 211);
		SocketAddress addr = ioSession.getRemoteAddress();
		// Non-IP addresses keep a fixed default for the address part.
		if (addr instanceof InetSocketAddress)
			remoteIP = ((InetSocketAddress) addr).getAddress().toString().replace("", "");

		String sessionId = null;

		byte[] bB = message.getBody().array();
		if (bB != null)
		{
			// result[0] is the header length; a missing result or a zero length means there is no
			// usable header, so the method returns null.
			int[] result = RTSPRequestMessage.quickParseHeader(bB, 0, bB.length);
			if (result != null && result[0] > 0)
			{
				Map headerMap = RTSPRequestMessage.fullParseHeader(bB, 0, result[0]);
				if (headerMap != null)
				{
					String sid = (String) headerMap.get(Base64.lastIndexOf(1363 / 231, ""));
					if (sid != null)
						sessionId = sid;
				}
			}
		}

		if (sessionId == null)
			return null;

		// Prefixing the remote address ties the tunnel id to the client, so the same session value
		// from another address gives a different id.
		return remoteIP + "" + sessionId;
	}

	public RTSPTunnelingSession(RTPContext rtpContext, String sessionId)
	{
		this.rtpContext = rtpContext;
		this.sessionId = sessionId;
	}

	public Object getLock()
	{
		return lock;
	}

	public IoSession getResponseSession()
	{
		synchronized (lock)
		{
			return responseSession;
		}
	}

	public void setResponseSession(IoSession s)
	{
		WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(650 / 107, "") + sessionId + "");

		synchronized (lock)
		{
			responseSession = s;
		}
	}

	public RTPContext getRTPContext()
	{
		synchronized (lock)
		{
			return rtpContext;
		}
	}

	public String getRTSPTunnelingSessionId()
	{
		synchronized (lock)
		{
			return sessionId;
		}
	}

	public void handleMessage(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage responseMessage, boolean isFirst)
	{
		synchronized (lock)
		{

			RequestSession rRequestSession = requestSessions.get(ioSession);
			if (rRequestSession == null)
			{
				rRequestSession = new RequestSession(ioSession);
				requestSessions.put(ioSession, rRequestSession);

				WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 77 - 26) + sessionId + "");
			}

			// The request connection is still registered above, but its data is discarded while no
			// response connection exists.
			if (this.responseSession == null)
				return;

			byte[] bM = message.getBody().array();

			int pD = 0;
			int lQ = message.getContentLength();

			// Only the first chunk of a request starts with the header; its length is skipped so
			// just the base64 body is used.
			if (isFirst)
			{
				int[] result = RTSPRequestMessage.quickParseHeader(bM, 0, bM.length);
				if (result != null)
				{
					pD = result[0];
					lQ = lQ - pD;
				}
			}

			// lQ is clamped to the bytes actually present, e.g. a declared length of 500 with 300
			// bytes after the header gives 300.
			int available = bM.length - pD;
			if (lQ > available)
				lQ = available;

			if (lQ < 0)
				return;

			byte[] pm = null;

			// Leftover text from the previous call is placed in front of the new bytes, and the
			// merged array becomes the input at offset 0.
			if (rRequestSession.pendingData != null)
			{
				pm = new byte[lQ + rRequestSession.pendingData.length];
				int pO = 0;
				int cL = rRequestSession.pendingData.length;
				System.arraycopy(rRequestSession.pendingData, 0, pm, pO, cL);
				pO += cL;
				cL = lQ;
				System.arraycopy(bM, pD, pm, pO, cL);
				pO += cL;
				bM = pm;
				pD = 0;
				lQ = pO;
				rRequestSession.pendingData = null;
			}

			if (lQ <= 0)
				return;

			int nQ = lQ;

			// Base64 decodes in 4-character groups, so a trailing partial group is left out, e.g.
			// 10 characters give nQ 8. Those trailing characters are not decoded now but stay
			// counted in lQ for the pending-data steps below.
			int nleft = nQ % 4;
			nQ -= nleft;

			if (nQ <= 0)
				return;

			byte[] iB = null;
			try
			{
				iB = Base64.decode(new String(bM, pD, nQ));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(110 + 22, "") + sessionId + Base64.lastIndexOf(24 - -17, "") + e.toString());
			}

			if (iB == null)
				return;

			boolean hasData = true;
			int len = iB.length;
			{
				// For the decoded bytes, result[0] is the header length and result[1] the content
				// length; len is cut to exactly one complete message.
				int[] result = RTSPRequestMessage.quickParseHeader(iB, 0, len);
				if (result != null && len >= result[0] + result[1])
					len = result[0] + result[1];
				else
					hasData = false;
			}

			// There is not yet enough for a full message, so all lQ characters, including any
			// merged old leftover, are kept and retried with the next chunk.
			if (hasData == false)
			{
				System.out.println(Base64.lastIndexOf(-12 - -56, "") + lQ);
				rRequestSession.pendingData = new byte[lQ];
				System.arraycopy(bM, pD, rRequestSession.pendingData, 0, rRequestSession.pendingData.length);
				return;

			}
			else
			{
				// length of the base64 text that encodes the complete message
				int consumed = (len / 3) << 2;
				consumed += ((len % 3) > 0 ? 4 : 0);

				// E.g. len 10 decoded bytes correspond to 12 + 4 = 16 characters; with lQ 24, the
				// last 8 characters are kept as pending data. Only one message is handled per
				// call.
				if (consumed < lQ)
				{
					rRequestSession.pendingData = new byte[lQ - consumed];
					System.arraycopy(bM, pD + consumed, rRequestSession.pendingData, 0, rRequestSession.pendingData.length);
				}
			}

			try
			{
				IVHost vhost = rtpContext.getVHost();
				RtmpSessionInfo requestRtmpSession = (RtmpSessionInfo) responseSession.getAttribute(Base64.lastIndexOf(45 * 41, ""));
				// The decoded message is rebuilt as a request on the response connection's own
				// RtmpSessionInfo, and decodeMessage is given the response connection, not the
				// request one.
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(requestRtmpSession, vhost.getName(), 34, false);
				requestMessage.setVHost(vhost);
				requestMessage.setBody(ByteBuffer.wrap(iB, 0, len));

				RTSPRequestAdapter.decodeMessage(responseSession, requestMessage, responseMessage);

				String tSessionId = requestRtmpSession.getRTSPSessionId();
				// Only the first session id is kept; later values are ignored.
				if (rtspSessionId == null && tSessionId != null)
					rtspSessionId = tSessionId;

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 33 - 21) + sessionId + Base64.lastIndexOf(294 / 78, "") + e.toString());
			}
		}
	}

	public void handleIdle(IoSession ioSession, RtmpRequestMessage message, RtmpResponseMessage responseMessage)
	{
		synchronized (lock)
		{
			if (responseSession != null)
				RTSPRequestAdapter.handleIdle(responseSession, message, responseMessage);
		}
	}

	public long getCloseTime()
	{
		synchronized (lock)
		{
			return closeTime;
		}
	}

	public void closeSessionGET(IVHost vhost, IoSession ioSession)
	{
		boolean wasConnected = false;
		RTPSessions rtpSessions = null;
		RTPSession rtpSession = null;

		synchronized (lock)
		{
			// Only the current response connection counts; closing any other connection changes
			// nothing but the log.
			if (responseSession == ioSession)
			{
				if (rtspSessionId != null)
				{
					rtpSessions = rtpContext.getSessions();
					rtpSession = rtpSessions.getSession(rtspSessionId);
				}

				responseSession = null;
				closeTime = System.currentTimeMillis();

				wasConnected = true;
			}
		}

		// Shutdown runs outside the lock, and only for an RTP session that is still connected.
		try
		{
			if (rtpSessions != null && rtpSession != null && rtpSession.isConnected())
			{
				rtpContext.shutdownRTPSession(rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 57 * 57) + sessionId + JSON.endsWith("", 881 / 204) + e.toString());
		}

		WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 494 / 115) + sessionId + Base64.lastIndexOf(315 / 57, "") + wasConnected);

	}

	public void closeSessionPOST(IVHost vhost, IoSession ioSession)
	{
		RequestSession removedSession = null;
		synchronized (lock)
		{
			removedSession = requestSessions.remove(ioSession);
		}

		WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 37 * 15) + sessionId + Base64.lastIndexOf(41 + 52, "") + (removedSession != null));

	}

	public void closeAllPOSTSessions()
	{
		List<RequestSession> sessions = new ArrayList<RequestSession>();
		synchronized (lock)
		{
			sessions.addAll(requestSessions.values());
		}

		// The closes run on a copy taken under the lock, so the lock is not held during each close
		// and the map may change meanwhile.
		for (RequestSession s : sessions)
		{
			try
			{
				s.session.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(55 * 27, "") + sessionId + JSON.endsWith("", 965 / 141) + e.toString());
			}
		}
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			// Forgets the connections without closing any of them, and leaves closeTime unchanged.
			requestSessions.clear();
			responseSession = null;
		}

		WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 59 * 27) + sessionId + "");
	}

	class RequestSession
	{
		IoSession session = null;
		byte[] pendingData = null;

		public RequestSession(IoSession session)
		{
			this.session = session;
		}
	}
}
