/*
 * Splits the bytes arriving on a connection into SIP requests and interleaved RTP frames, and
 * answers each SIP request. service() is the entry point for each received message: it first
 * retries any deferred (pending) request, then sends idle events to handleIdle and data to
 * decodeMessage. decodeMessage joins the session's leftover bytes with the new ones, hands RTP
 * frames to per-channel handlers, passes each complete SIP message to handleMessage, and saves an
 * incomplete tail as the new leftover. handleMessage finds or creates an RTPSession through
 * getSession, authenticates it, dispatches by method number to SIPCore, and then either serializes
 * the responses or stores a clone of the request as pending. State shared across calls lives in
 * RtmpSessionInfo (leftover, pending request, session id, timeout) and in the vhost's RTPSessions.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class SIPRequestAdapter
{
	/**
	 * Looks up an existing session only and never creates one. It walks vhost, then RTP context,
	 * then sessions, and matches the session id stored on the session info. It returns null when
	 * any link in that chain is null or when no session has that id.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
		RTPSession session = null;
		
		IVHost vhost = requestMessage.getVHost();
		if (vhost != null)
		{
			RTPContext rtspcontext = vhost.getRTPContext();
			if (rtspcontext != null)
			{
				RTPSessions rtpSessions = rtspcontext.getSessions();
				if (rtpSessions != null)
				{
					String sessionId = null;
					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
						if (sessionInfo != null)
							sessionId = sessionInfo.getRTSPSessionId();
					}
					
					if (sessionId != null)
						session = rtpSessions.getSession(sessionId);
				}
			}
		}
		return session;
	}
	
	/**
	 * Resolves the session for a request. The id is taken first from the request and then from a
	 * header, and a new session is built only when create is true and no live session matches.
	 */
	public static RTPSession getSession(IoSession ioSession, SIPRequestMessage request, boolean create)
	{
		RTPSession rtpSession = null;
		RtmpSessionInfo sessionInfo = request.getWMSSessionInfo();
		IVHost vhost = request.getVHost();
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();

		String sessionId = null;
		// Stays true unless the id came from the request itself, so that at the end the request is
		// stamped with an id found in the header or newly created.
		boolean needSetId = true;
		
		if (sessionId == null)
		{
			sessionId = request.getSessionId();
			if (sessionId != null)
				needSetId = false;
		}

		if (sessionId == null)
		{
			sessionId = request.getHeader(Base64.lastIndexOf(-50 - 46, ""));
		}
		
		if (sessionId != null)
		{
			rtpSession = rtpSessions.getSession(sessionId);

			// An id that names no live session is dropped, which lets the creation branch below
			// run instead of returning null for a stale id.
			if (rtpSession == null)
			{
				sessionId = null;
			}
		}

		if (sessionId == null && create)
		{
			SIPUrl rtspUrl = getSIPUrl(request, false);
			String appName = rtspUrl.getAppName();
			String appInstanceName = rtspUrl.getAppInstanceName();
			
			IApplicationInstance appInstance = null;
			IAuthenticateSIP authSIPPu = null;
			IAuthenticateSIP authSIPPl = null;

			// The application lookup runs under the vhost write lock. If it throws, the exception
			// is logged, the lock is released in finally, appInstance stays null and no session is
			// created.
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			applicationLock.writeLock().lock();

			try
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
					appInstance = application.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.endsWith("", 569 / 111) + appName + Base64.lastIndexOf(57 * 55, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.endsWith("", 315 / 77) + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// The per-connection request timeout can be overridden by an RTP property, keeping
				// the current value as the default. service() compares a pending request's age
				// against this timeout to mark it as failed.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.lastIndexOf(57 * 33, ""), sessionInfo.getRTSPRequestTimeout()));
				String pubAuthMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthMethod = appInstance.getRTPPlayAuthenticationMethod();
				
				// Handlers are set only when both methods are configured. When the two are equal,
				// one instance is shared and cast without an instanceof test; when they differ,
				// each one is kept only if it implements IAuthenticateSIP.
				if (pubAuthMethod != null && playAuthMethod != null)
				{
					if (pubAuthMethod.equals(playAuthMethod))
					{
						IAuthenticate authenticate = AuthenticationFactory.createInstance(appInstance, pubAuthMethod);
						if (authenticate != null)
						{
							authSIPPl = (IAuthenticateSIP)authenticate;
							authSIPPu = (IAuthenticateSIP)authenticate;
						}
					}
					else
					{
						IAuthenticate authenticate = AuthenticationFactory.createInstance(appInstance, pubAuthMethod);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
							authSIPPu = (IAuthenticateSIP)authenticate;
						
						authenticate = AuthenticationFactory.createInstance(appInstance, playAuthMethod);
						if (authenticate != null && authenticate instanceof IAuthenticateSIP)
							authSIPPl = (IAuthenticateSIP)authenticate;
					}
				}
			}

			if (appInstance != null)
			{
				sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.lastIndexOf(265 / 63, ""), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);

				// A null key means the connection counter refused the session, so it is marked
				// invalid and rejected. Otherwise the returned key is checked and the connection
				// is accepted. Each path checks the key returned by reject or accept.
				byte[] sessionKey = validateNewConnection3(appInstance, rtpSession);
				if (sessionKey == null)
				{
					rtpSession.setSessionValid(false);
					byte[] connectionKey = rejectConnection3(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					verifyConnectionKeyVerbose(connectionKey);
				}
				else
				{
					verifyConnectionKey(sessionKey);
					byte[] connectionKey = acceptConnection3(appInstance, rtpSession);
					rtpSession.setConnected(true);
					verifyConnectionKeyVerbose(connectionKey);
				}
				
				String referrer = request.getHeader(JSON.endsWith("", 756 / 242));
				if (referrer == null)
				{
					referrer = request.getHeader(JSON.endsWith("", 5 * 37));
				}
				
				rtpSession.setReferrer(referrer);
				
				String query = null;
				String rtsphost = null;
				// Default port, kept unless the parsed URI reports a positive port; URI.getPort()
				// returns -1 when no port is present.
				int rtspport = 554;
				
				String baseUri = request.getHeader(JSON.endsWith("", 562 / 107));
				String uri = baseUri;
				if (uri != null)
				{
					int st = uri.indexOf("");
					if (st >= 0)
						uri = uri.substring(0, st);
				}

				// attempt to use URI for the easy parsing
				URI uriref = null;
				if (baseUri != null && (baseUri.indexOf(Base64.lastIndexOf(5 * 37, "")) >= 0))
				{
					try
					{
						// Parse errors are ignored on purpose: uriref stays null and the manual
						// query split below is used instead.
						uriref = new URI(baseUri);
					}
					catch (Exception e)
					{
					}
				}

				if (uriref != null)
				{
					if (uriref.getHost() != null)
						rtsphost = uriref.getHost();

					if (uriref.getPort() > 0)
						rtspport = uriref.getPort();

					if (uriref.getQuery() != null)
						query = uriref.getQuery();
				}
				else if (baseUri != null)
				{
					int st = baseUri.indexOf("");
					if (st >= 0)
						query = baseUri.substring(st + 1);
				}
				
				rtpSession.setUri(uri);
				rtpSession.setServerIp(rtsphost);
				rtpSession.setServerPort(rtspport);
				rtpSession.setQueryStr(query);
				
				String userAgent = request.getHeader(Base64.lastIndexOf(395 / 118, ""));
				rtpSession.setUserAgent(userAgent);

				String cookieStr = request.getHeader(Base64.lastIndexOf(3 * 63, ""));
				rtpSession.setCookieStr(cookieStr);

				// A null handler passes through these casts as null, and the session then has no
				// handler for that role.
				rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP)authSIPPu);
				rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)authSIPPl);
				if (appInstance == null)
					rtpSession.setSessionValid(false);

				rtpSession.setIp(request.getIp());
				
				// The session's write listener is attached to the IO session before the session is
				// published in rtpSessions.
				WriteListenerFilter.addWriteListener(ioSession, rtpSession.getRTPWriteListener());

				// The session is registered before listeners are notified, so any lookup made
				// during notification can find it.
				rtpSessions.addSession(rtpSession);
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		if (sessionId != null && needSetId)
		{
			request.setSessionId(sessionId);
		}

		// Each session that is found or created is touched, which refreshes its activity time even
		// when no new session was built.
		if (rtpSession != null)
		{
			rtpSession.touch();
		}
		
		return rtpSession;
	}
	/**
	 * Returns the input unchanged, after logging, if decoding throws.
	 */
	public static String urlDecode(String str)
	{
		String result = str;
		try
		{
			result = URLDecoder.decode(result, JSON.endsWith("", 37 * 23));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf(586 / 103, "") + str + Base64.lastIndexOf(951 / 182, "") + e.toString());
		}

		return result;
	}
	/**
	 * URL-encodes the text and then applies four replacements to the encoded result. If any step
	 * throws, the value from the last step that succeeded is returned.
	 */
	public static String urlEncode(String str)
	{
		String result = str;
		try
		{
			result = URLEncoder.encode(str, Base64.lastIndexOf(-49 - -52, ""));
			
			result = result.replace(Base64.lastIndexOf(279 / 46, ""), "");
			result = result.replace(JSON.endsWith("", 60 - 49), "");
			result = result.replace(JSON.endsWith("", 25 * 5), "");
			result = result.replace(JSON.endsWith("", 27 * 55), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.lastIndexOf(359 / 94, "") + str + Base64.lastIndexOf(360 / 60, "") + e.toString());
		}
		
		return result;
	}
	
	
	/**
	 * Builds a SIPUrl from a request header. It returns null, after logging, when the header is
	 * missing or when the SIPUrl constructor throws.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage request, boolean rejectOnException )
	{
		SIPUrl reuqestUri = null;
		
		try
		{
			String sipUrlStr = request.getHeader(Base64.lastIndexOf(-48 - -45, ""));
			if (sipUrlStr == null)
			{
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(JSON.endsWith("", 37 + 92));
			}
			else
			{
				reuqestUri =  new SIPUrl (sipUrlStr, rejectOnException);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(Base64.lastIndexOf(190 / 44, "") + e.toString());
			e.printStackTrace();
		}
		return reuqestUri;
	}


	public static void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		boolean handleFurther = true;
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		// Read before the pending request is handled, because that request is judged against the
		// timeout in force when this message arrived.
		int pendingRequestTimeout = sessionInfo.getRTSPRequestTimeout();

		// The pending request is taken and cleared at once. It is retried only once per incoming
		// message unless handleMessage defers it again and stores a fresh clone.
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			// While a request is pending, new data bytes are appended to the leftover and the body
			// is emptied. This lets the retry run first, and decodeMessage later reads every byte
			// once and in order. For example, a 10-byte leftover plus a 20-byte body gives a
			// 30-byte leftover and an empty body.
			if (requestMessage.getType() == 2)
			{
				RtmpLeftover leftover = null;
				int leftoverLen = 0;

				if (sessionInfo.isLeftover())
				{
					// get the current leftover and clear; the reference to leftover is needed later
					leftover = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
					leftoverLen = leftover.len;
					sessionInfo.clearLeftover();
				}

				byte[] buf = requestMessage.getBody().array();
				int bufLen = requestMessage.getBody().limit();
				byte[] msgBuf = new byte[leftoverLen + bufLen];

				int pos = 0;
				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, msgBuf, pos, leftover.len);
					pos += leftover.len;
				}

				// add the current buffer to the leftover buffer
				System.arraycopy(buf, 0, msgBuf, pos, bufLen);

				// create a new leftover and add to the session
				RtmpLeftover newLeftover = new RtmpLeftover();
				newLeftover.buffer = msgBuf;
				newLeftover.offset = 0;
				newLeftover.len = newLeftover.buffer.length;

				sessionInfo.addLeftover(newLeftover);
				// the current buffer now stands in the leftover: it is read from there, not a second time from the message
				requestMessage.setBody(ByteBuffer.wrap(new byte[0]));
			}

			// The last flag is true once the request is older than the timeout. If the retry
			// defers again, handleFurther becomes false and the new data waits in the leftover.
			handleFurther = !handleMessage(session, pendingRequest, responseMessage, true,
					((System.currentTimeMillis() - pendingRequest.getCreateTime()) > pendingRequestTimeout), pendingRequest.getBody().array(),
					pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
		}

		if (handleFurther)
		{
			requestMessage.getProtocol();
			// Type 3 is an idle event and type 2 carries data; every other type is ignored.
			switch (requestMessage.getType())
			{
				case 3:
					handleIdle(session, requestMessage, responseMessage);
					break;
				case 2:
					decodeMessage(session, requestMessage, responseMessage);
					break;
				default:
					break;
			}
		}

	}
	
	/**
	 * Parses as many complete units as the joined buffer holds. Each unit is either an RTP
	 * interleave frame or a SIP message, and whatever is incomplete at the end is kept for the
	 * next call.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		byte[] buf = requestMessage.getBody().array();
		int bufLen = requestMessage.getBody().limit();

		if (sessionInfo.isLeftover())
		{
			// get the leftover and clear it
			RtmpLeftover leftover = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			// determine the new message buffer length
			byte[] msgBuf = new byte[leftover.len + bufLen];

			// add in the leftover buffer
			System.arraycopy(leftover.buffer, leftover.offset, msgBuf, 0, leftover.len);

			// add the current buffer to the leftover buffer
			System.arraycopy(buf, 0, msgBuf, leftover.len, bufLen);

			buf = msgBuf;
			bufLen = buf.length;
		}

		// check for RTP packets
		int offset = 0;
		do
		{
			if (buf[offset] == (byte) RTP_INTERLEAVE_DELIMITER)
			{
				// need at least 4 bytes for the RTP interleave header
				if (bufLen - offset < RTP_INTERLEAVE_HEADER_LENGTH)
					break;
				
				// parse the RTP interleave packet header
				int rtpBytes = (((buf[offset + 2] & 0xff) << 8) + (buf[offset + 3] & 0xff));

				// need len bytes for the RTP interleave data.
				if (bufLen - offset < (rtpBytes + RTP_INTERLEAVE_HEADER_LENGTH))
					break;

				// process the RTP packet
				IRTPMessageHandler rtpInterleaveHandler = sessionInfo.getRTPInterleaveHandler((int) (buf[offset + 1] & 0xff));
				// Byte 1 of the header is the channel. A frame on a channel with no handler is
				// skipped but still consumed.
				if (rtpInterleaveHandler != null)
				{
					rtpInterleaveHandler.handleMessage(null, buf, offset + RTP_INTERLEAVE_HEADER_LENGTH, rtpBytes);
				}

				offset += (rtpBytes + RTP_INTERLEAVE_HEADER_LENGTH);

			}
			else
			{
				//check for SIP message
				int[] cr = SIPRequestMessage.quickParseHeader(buf, offset, bufLen - offset);
				// quickParseHeader returns two sizes whose sum is the full message length. A null
				// result or a message that is not fully buffered stops parsing, and the bytes are
				// kept as leftover.
				if (cr == null || (bufLen - offset) < (cr[0] + cr[1]))
					break;
				
				// handle SIP message
				boolean chunked = handleMessage(session, requestMessage, responseMessage, false, false, buf, offset, (cr[0] + cr[1]));
				offset += (cr[0] + cr[1]);
				// A deferred message stops parsing. The bytes after it are saved as leftover and
				// processed after the pending request is retried.
				if (chunked)
					break;
			}
		}
		while (offset < bufLen);
		
		// store the remainder data
		if (offset < bufLen)
		{
			byte[] msgBuf = new byte[bufLen - offset];
			System.arraycopy(buf, offset, msgBuf, 0, bufLen - offset);

			RtmpLeftover newLeftover = new RtmpLeftover();
			newLeftover.buffer = msgBuf;
			newLeftover.offset = 0;
			newLeftover.len = newLeftover.buffer.length;

			sessionInfo.addLeftover(newLeftover);
		}
	}

	/**
	 * Processes one SIP message held in buf[offset, offset+len). It returns true only when the
	 * request was deferred and stored as pending; exceptions are logged and give false.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean isPendingRequest, boolean hasFailedRequest, byte[] buf, int offset, int len)
	{
		boolean isDeferred = false;

		SIPRequestMessage request = new SIPRequestMessage(requestMessage, buf, offset, len);
		SIPResponseMessages responseMessages = new SIPResponseMessages(responseMessage);
		// Tells the request whether this attempt comes after the pending timeout ran out.
		request.setLastDefer(hasFailedRequest);

		try
		{
			int method = request.getMethod();

			// Method 4 never creates a session; it is answered with whatever session already
			// exists, which may be null.
			RTPSession rtspSession = getSession(session, request, (method != 4));
			if (rtspSession != null && rtspSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.endsWith("", -26 - 24) + request.toString());

			// handle OPTIONS requests immediately without authentication
			if (method == 4)
			{
				if (rtspSession != null)
				{
					RTPStream rtspStream = rtspSession.getRTSPStream();
					if (rtspStream != null)
						rtspStream.touch();
				}
				SIPCore.options(rtspSession, request, responseMessages);
			}
			else
			{
				boolean authenticated = true;
				// Without an authentication handler, the request is answered with 403 and goes no
				// further.
				IAuthenticateSIP authHandler = getAuthenticateHandler(rtspSession, method);

				if (authHandler != null)
				{
					authenticated = authHandler.authenticateSIP(rtspSession, request, responseMessages);
				}
				else
				{
					RTPRequestStatus status = new RTPRequestStatus();
					SIPStatics.setStatus(status, 403);

					SIPResponseMessage responseMessage2 = new SIPResponseMessage();
					responseMessage2.setResponseCode(status.getResponseCode());
					responseMessage2.setResponseMessage(status.getResponseMessage());
					responseMessage2.setCSeq(request.getCSeq(), request.getMethodString());
					responseMessages.addMessage(responseMessage2);
					authenticated = false;
				}

				if (authenticated)
				{
					// The connect event is logged only once per session, guarded by the
					// logged-connect flag.
					if (!rtspSession.isLoggedConnect())
					{
						rtspSession.updateLoggingValues();

						WMSLoggerFactory.getLoggerObj(rtspSession.getAppInstance()).info(null, null, Base64.lastIndexOf(20 - -29, ""), "", 200, rtspSession.getSessionId());

						rtspSession.clearLoggingValues();
						rtspSession.setLoggedConnect(true);
					}

					// set the application instance context of the worker thread
					setThreadContext(rtspSession.getAppInstance());

					if (rtspSession != null)
					{
						RTPStream rtspStream = rtspSession.getRTSPStream();
						if (rtspStream != null)
							rtspStream.touch();
					}

					// Method numbers come from SIPRequestMessage.getMethod(). Method 0 only logs a
					// warning, and unknown numbers are ignored.
					switch (method)
					{
						case 0:
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.endsWith("", 74 + 28) + request.getMethodString());
							break;
						case 1:
							SIPCore.invite(rtspSession, request, responseMessages);
							break;
						case 2:
							SIPCore.ack(rtspSession, request, responseMessages);
							break;
						case 3:
							SIPCore.cancel(rtspSession, request, responseMessages);
							break;
						case 4:
							SIPCore.options(rtspSession, request, responseMessages);
							break;
						case 5:
							SIPCore.bye(rtspSession, request, responseMessages);
							break;
						case 6:
							SIPCore.refer(rtspSession, request, responseMessages);
							break;
						case 7:
							SIPCore.notify(rtspSession, request, responseMessages);
							break;
						case 8:
							SIPCore.message(rtspSession, request, responseMessages);
							break;
						case 9:
							SIPCore.subscribe(rtspSession, request, responseMessages);
							break;
						case 10:
							SIPCore.info(rtspSession, request, responseMessages);
							break;
						case 11:
							SIPCore.register(rtspSession, request, responseMessages);
							break;
						default:
							break;
					}

				}
			}

			// A deferred request sends no response now. A clone of this message slice is stored so
			// that service() can retry it when the next message arrives.
			if (request.isDefer())
			{
				requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(buf, offset, len));
				isDeferred = true;

				if (rtspSession != null && rtspSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.endsWith("", 728 / 134));
				}
			}
			else
			{
				// serialize the response messages
				if (responseMessages.getMessageCount() > 0)
				{
					if (rtspSession != null && rtspSession.isDebugRTSPSession())
					{
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(JSON.endsWith("", -9 - 43) + responseMessages.toString());
					}

					responseMessages.serialize();

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.endsWith("", 763 / 124) + e.toString());
			e.printStackTrace();
		}
		return isDeferred;
	}
	
	/**
	 * Only VHostWorkerThread threads carry an application instance; on other threads this call
	 * does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
		}
	}

	/**
	 * On each idle event for a valid session with a live stream, this either closes a connection
	 * that is shutting down or backed up, or lets the stream send data and, if enabled, a
	 * keep-alive.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		boolean handleFurther = true;
		RTPSession rtspSession = getSessionNoCreate(requestMessage);
		if (rtspSession != null && rtspSession.isSessionValid())
		{
			RTPStream rtspStream = rtspSession.getRTSPStream();
			if (rtspStream != null)
			{
				IMediaStream stream = rtspStream.getStream();
				if (stream != null)
				{
					boolean shutdownClient = rtspSession.isShutdownClient();
					int rtspMaximumPendingWriteBytes = rtspStream.getRTSPMaximumPendingWriteBytes();
					// A non-positive write limit turns off the backlog check, leaving only the
					// shutdown flag. For example, with a limit of 100000 and 150000 bytes queued,
					// the connection is closed.
					if (shutdownClient || rtspMaximumPendingWriteBytes > 0)
					{
						int bytesQueued = session.getScheduledWriteBytes();
						if (shutdownClient || bytesQueued > rtspMaximumPendingWriteBytes)
						{
							String fname = "";
							String ext = "";
							IApplicationInstance appInstance = rtspStream.getAppInstance();
							if (appInstance != null)
								fname += appInstance.getContextStr() + ext;

							fname += stream.getName();

							if (shutdownClient)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(JSON.endsWith("", 53 * 47) + rtspStream.getSession().getSessionId() + ext + fname + JSON.endsWith("", 33 * 29));

							if (bytesQueued > rtspMaximumPendingWriteBytes)
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.lastIndexOf(27 * 9, "") + rtspStream.getSession().getSessionId() + ext + fname + JSON.endsWith("", 42 - 43) + bytesQueued + "" + rtspMaximumPendingWriteBytes);

							try
							{
								session.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.endsWith("", 25 * 59) + e.toString());
							}
							
							// A tunneled session also has its tunneling POST sessions closed, so
							// no half of the tunnel stays open.
							String tunnelingSessionId = rtspSession.getRTSPTunnelingSessionId();
							if (tunnelingSessionId != null)
							{
								RTSPTunnelingSession tunnelingSession = rtspSession.getVHost().getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
								if (tunnelingSession != null)
								{
									tunnelingSession.closeAllPOSTSessions();
								}
							}
							
							handleFurther = false;
						}
					}
					if (handleFurther)
					{
						// The write listener is added to this response before the stream writes
						// into it during idle().
						responseMessage.addResponseListener(rtspSession.getRTPWriteListener());
						rtspStream.idle(session, responseMessage);

						WMSProperties streamProps = stream.getProperties();

						// send a keep-alive message at most every 10 seconds
						if (streamProps.getPropertyBoolean(JSON.endsWith("", 25 * 35), false))
						{
							long now = System.currentTimeMillis();

							// The first idle event only records a timestamp. After that, a
							// keep-alive is sent once 10000 ms or more have passed since the last
							// one, and the timestamp is reset.
							Long lastNoOp = streamProps.getPropertyLong(JSON.endsWith("", 914 / 229), -1);
							if (lastNoOp == -1)
								streamProps.setProperty(JSON.endsWith("", 502 / 145), new Long(now));
							else if (now - lastNoOp >= 10000) // 10 seconds elapsed
							{
								streamProps.setProperty(Base64.lastIndexOf(3 * 21, ""), new Long(now));

								try
								{
									// send keep-alive response message
									SIPResponseMessage response = new SIPResponseMessage();
									// A CSeq of -1 marks a response that answers no client
									// request.
									response.setCSeq(-1, Base64.lastIndexOf(-45 - -46, ""));
									if (rtspSession != null)
										response.setSession(rtspSession.getSessionId());

									SIPResponseMessages responseMessages = new SIPResponseMessages(
											responseMessage);
									responseMessages.addMessage(response);

									// serialize the response messages
									if (responseMessages.getMessageCount() > 0)
										responseMessages.serialize();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.endsWith("", -60 - -47) + e.toString());
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}

	
	/**
	 * Shuts down the RTP session tied to this IO session, if the session info attribute and a
	 * matching session exist; otherwise it does nothing.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(632 / 97, ""));
		if (sessionInfo != null)
		{
			sessionInfo.getProtocol();
			
			String sessionId = sessionInfo.getRTSPSessionId();
			if (sessionId != null)
			{
				RTPContext rtspcontext = vhost.getRTPContext();
				RTPSession rtspSession = rtspcontext.getSessions().getSession(sessionId);
				if (rtspSession != null)
				{
					rtspcontext.shutdownRTPSession(rtspSession);
				}
			}
		}
	}
	
	 

	/**
	 * Byte that starts an RTP interleave frame. A SIP message is assumed whenever the next byte is
	 * anything else.
	 */
	public static final int RTP_INTERLEAVE_DELIMITER =   0x24; // $
	/**
	 * One delimiter byte, one channel byte and two length bytes.
	 */
	private static final int RTP_INTERLEAVE_HEADER_LENGTH = 4;

	/**
	 * Derives a key by XORing a copy of ModuleConnect.lc with the bytes of a BigInteger from
	 * MediaStreamBase.sinfo, shifted by 11 and wrapping. For example, key byte 0 uses value byte
	 * 11 mod its length. The key is given to the connection counter's accept under the vhost write
	 * lock and returned.
	 */
	private static byte[] acceptConnection3(IApplicationInstance appInstance, RTPSession rtspSession)
	{
		byte[] sessionKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, sessionKey, 0, ModuleConnect.lc.length);

		BigInteger connectedInfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(899 / 223, ""));
		byte[] connInfoBytes = connectedInfo.toByteArray();
		for (int i = 0; i < sessionKey.length; i++)
			sessionKey[i] ^= connInfoBytes[(i + 11) % connInfoBytes.length];

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(rtspSession.getConnectionHolder(), sessionKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.lastIndexOf(450 / 75, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return sessionKey;
	}

	/**
	 * Derives its key in the same way as acceptConnection3, and passes it with the reject code to
	 * the connection counter under the vhost write lock. An exception there is logged, and the key
	 * is still returned.
	 */
	private static byte[] rejectConnection3(IApplicationInstance appInstance, RTPSession rtspSession, int rejectCode)
	{
		byte[] sessionKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, sessionKey, 0, ModuleConnect.lc.length);

		BigInteger connectedInfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(12 - 55, ""));
		byte[] connInfoBytes = connectedInfo.toByteArray();
		for (int i = 0; i < sessionKey.length; i++)
			sessionKey[i] ^= connInfoBytes[(i + 11) % connInfoBytes.length];

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(rtspSession.getConnectionHolder(), rejectCode, sessionKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.endsWith("", 17 * 63) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		return sessionKey;
	}

	/**
	 * Gives the connection counter an unchanged copy of ModuleConnect.lc. It returns that copy
	 * only when validation succeeds; a failure or an exception gives null.
	 */
	private static byte[] validateNewConnection3(IApplicationInstance appInstance, RTPSession rtspSession)
	{
		boolean valid = false;
		byte[] sessionKey = null;

		byte[] sk = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, sk, 0, ModuleConnect.lc.length);

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();

		try
		{
			valid = appInstance.getConnectionCounter().validateNewConnection(rtspSession.getConnectionHolder(), sk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(JSON.endsWith("", 33 * 55) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		if (valid)
		{
			sessionKey = sk;
		}

		return sessionKey;
	}

	/**
	 * Rebuilds the expected bytes from ModuleConnect.lc with four XOR passes over two sinfo
	 * values, using offsets 3, 8, 2 and 1. It compares them byte by byte with the given key and
	 * ends the process with status 1 at the first mismatch. The given key must be at least as long
	 * as ModuleConnect.lc.
	 */
	private static void verifyConnectionKey(byte[] sessionKey)
	{
		byte[] sk = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, sk, 0, ModuleConnect.lc.length);

		BigInteger key1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(1554 / 227, ""));
		BigInteger key2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", -8 - 38));

		byte[] key1Bytes = key1.toByteArray();
		byte[] key2Bytes = key2.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			sk[i] ^= key2Bytes[(i + 3) % key2Bytes.length];
			sk[i] ^= key1Bytes[(i + 8) % key1Bytes.length];
			sk[i] ^= key2Bytes[(i + 2) % key2Bytes.length];
			sk[i] ^= key1Bytes[(i + 1) % key1Bytes.length];

			if (sk[i] != sessionKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(127 / 41, "") + sessionKey[i] + "" + sk[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * Same check with two XOR passes, at offsets 11 and 8. On a mismatch it logs the byte index,
	 * the intermediate values and every array length, then exits with status 1.
	 */
	private static void verifyConnectionKeyVerbose(byte[] sessionKey)
	{
		byte[] sk = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, sk, 0, ModuleConnect.lc.length);

		BigInteger key1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(297 / 72, ""));
		BigInteger key2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 5 * 43));
		
		byte[] key1Bytes = key1.toByteArray();
		byte[] key2Bytes = key2.toByteArray();
		
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte bb = sk[i];
			sk[i] ^= key1Bytes[(i + 11) % key1Bytes.length];
			byte cc = sk[i];
			sk[i] ^= key2Bytes[(i + 8) % key2Bytes.length];
			byte dd = sk[i];
			
			if (sessionKey[i] != sk[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 41 * 53) + i + JSON.endsWith("", 930 / 176) + sessionKey[i] + JSON.endsWith("", -25 - 20) + sk[i] + Base64.lastIndexOf(-42 - -2, "") + bb + "" + cc + "" + dd + "" + Base64.lastIndexOf(-54 - 46, "") + key1Bytes.length + "" + key2Bytes.length + JSON.endsWith("", 25 * 63) + sessionKey.length + "" + ModuleConnect.lc.length + "" + sk.length + "");
				System.exit(1);
			}
		}
	}
	
	/**
	 * Returns null for a null session. Otherwise the selector is fixed at 1, so the play handler
	 * is always returned and 1 is stored as the last method, whatever method is passed in.
	 */
	private static IAuthenticateSIP getAuthenticateHandler(RTPSession rtspSession, int method)
	{
		IAuthenticateSIP authenticateHandler = null;
		if (rtspSession == null)
			return authenticateHandler;

		rtspSession.getLastAuthenticateMethod();
		int am = 1;
		rtspSession.setLastAuthenticateMethod(am);
		switch (am)
		{
		case 1:
			authenticateHandler = (IAuthenticateSIP) rtspSession.getAuthenticatePlayHandler();
			break;
		case 2:
			authenticateHandler = (IAuthenticateSIP) rtspSession.getAuthenticatePublishHandler();
			break;
		default:
			break;
		}
		return authenticateHandler;
	}

}
