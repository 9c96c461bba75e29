/*
 * Turns RTSP traffic that arrives on a server connection into RTP sessions and RTSPCore calls.
 * service is the entry point. It first replays any request that an earlier call deferred, then
 * routes the current message by type and protocol: to byte-stream decoding, to HTTP-tunnel GET or
 * POST handling, or to idle processing. decodeMessage splits the bytes into '$' interleaved frames
 * and RTSP requests, and stores any incomplete tail as a leftover on RtmpSessionInfo for the next
 * call. handleMessage finds or creates the RTPSession through getSession, picks an authentication
 * handler, dispatches by method number, and then either serializes the queued responses or saves
 * the request as pending.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostRTSPRequestValidator;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Holds only static methods and no state of its own; all state lives in RtmpSessionInfo,
 * RTPContext, RTPSession and the tunneling sessions.
 */
public class RTSPRequestAdapter
{
    
	/**
	 * Finds an existing session from the RTSP session id stored on the connection's
	 * RtmpSessionInfo. It never creates one, and returns null when the vhost, context, session
	 * table, session info or id is missing, or when no session has that id.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage rtmpMessage)
	{
		RTPSession session = null;
		
		IVHost vhost = rtmpMessage.getVHost();
		
		if(vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if(rtpContext != null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if(rtpSessions != null)
				{
					String sessionId = null;

					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = rtmpMessage.getSessionInfo();
						if (sessionInfo != null)
							sessionId = sessionInfo.getRTSPSessionId();
					}
					
					if(sessionId != null)
						session = rtpSessions.getSession(sessionId);
				}
			}
		}
		
		return session;
	}
	
	/**
	 * Resolves the session for a parsed request. The id is taken from the request's own session
	 * id, or failing that from a header. An id that matches no known session is dropped. If create
	 * is true and nothing was found, a new session is built for the application instance named in
	 * the request URL; alt is passed to getRTPUrl as the full-path flag. Unlike
	 * getSessionNoCreate, this method does not null-check the vhost, context or session table.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage requestMessage, boolean create, boolean alt)
	{		
		RTPSession session = null;

		RtmpSessionInfo rtmpSessionInfo = requestMessage.getWMSSessionInfo();

		IVHost vhost = requestMessage.getVHost();
		
		RTPContext rtpContext = vhost.getRTPContext();
		
		RTPSessions rtpSessions = rtpContext.getSessions();
		
		String sessionId = null;
		
		// Starts true and becomes false only when the request carried its own id. Only in the true
		// case is the resolved id written back to the request at the end. For example, a request
		// that sends unknown id X gets a new session Y, but the request still reports X.
		boolean didCloseSessionId = true;
		if (sessionId == null)
		{
			sessionId = requestMessage.getSessionId();
			if(sessionId != null)
				didCloseSessionId = false;
		}
		
		if (sessionId == null)
		{
			sessionId = requestMessage.getHeader(Base64.lastIndexOf(-24 - 42,""));
		}

		//find the session
		if (sessionId != null)
		{
			session = rtpSessions.getSession(sessionId);
			// if it doesn't exist keep a null session but create a new session
			if(session == null)
			{
				// Clearing the id sends the unknown-id case into the creation branch, so a stale
				// id yields a fresh session when create is true and null otherwise.
				sessionId = null;
			}
		}

		if(sessionId == null && create)
		{
			RTPUrl rtpUrl = getRTPUrl(requestMessage,alt);
			String appName = rtpUrl.getAppName();
			String appInstanceName = rtpUrl.getAppInstanceName();

			IAuthenticateRTSP publishAuthenticateHandler = null;
			IAuthenticateRTSP playAuthenticateHandler = null;
			
			IApplicationInstance appInstance = null;
			
			// The application lookup runs under the vhost's write lock. The unlock in finally
			// releases it even when the lookup throws.
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				IApplication application = vhost.getApplication(appName);
				if(application != null)
				{
					appInstance = application.getAppInstance(appInstanceName);
				}
				else
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.endsWith("",74 + 27)+appName+JSON.endsWith("",959/251));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.endsWith("",59 - -48)+e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			if(appInstance != null)
			{
				// Sets the per-connection timeout that service compares against a pending
				// request's age; the current value is the default when the property is absent.
				rtmpSessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(Base64.lastIndexOf(35*29,""), rtmpSessionInfo.getRTSPRequestTimeout()));
				String publishAuthMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthMethod = appInstance.getRTPPlayAuthenticationMethod();
				IAuthenticate auth = null;
				// Handlers are set only when both methods are configured. If either is null, both
				// handlers stay null, and handleMessage answers every non-OPTIONS,
				// non-GET_PARAMETER request with 403.
				if(publishAuthMethod != null && playAuthMethod != null)
				{
					auth = null;
					// With equal methods, one instance serves both roles and is cast without an
					// instanceof check. With different methods, each instance is kept only if it
					// implements IAuthenticateRTSP.
					if(publishAuthMethod.equals(playAuthMethod))
					{
						auth = AuthenticationFactory.createInstance(appInstance, publishAuthMethod);
						if(auth != null)
						{
							publishAuthenticateHandler = (IAuthenticateRTSP)auth;
							playAuthenticateHandler = (IAuthenticateRTSP)auth;
						}
						
					}
					else
					{
						auth = AuthenticationFactory.createInstance(appInstance, publishAuthMethod);
						if(auth != null && auth instanceof IAuthenticateRTSP)
							publishAuthenticateHandler = (IAuthenticateRTSP)auth;
						auth = AuthenticationFactory.createInstance(appInstance, playAuthMethod);
						if(auth != null && auth instanceof IAuthenticateRTSP)
							playAuthenticateHandler = (IAuthenticateRTSP)auth;
					}
				}
			}
			
			if(appInstance != null)
			{
				sessionId = rtpSessions.getNextSessionId();
				session = new RTPSession(sessionId);
				session.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(JSON.endsWith("",100 + 80), session.isDebugRTSPSession()));
				session.setRTSPTunnelingSessionId(rtmpSessionInfo.getRTSPTunnelingSessionId());
				session.setAppInstance(appInstance);
				session.setIoSession((BaseIoSession)ioSession);
				
				// validateNewConnection2 returns a key only on success. On failure the session is
				// marked invalid and not connected, and the rejection is recorded with redirect 0.
				// On success the key is checked and then the acceptance is recorded. Both branches
				// pass the returned key to a check that ends the process on mismatch. A rejected
				// session is still filled in and added to the session table below.
				byte conKey[] = validateNewConnection2(appInstance, session);
				if (conKey == null)
				{
					session.setSessionValid(false);
					byte rejectKey[] = rejectConnection2(appInstance, session, 0);
					session.setConnected(false);
					verifyConnectionKeyWithDump(rejectKey);
				}
				else
				{
					verifyConnectionKey(conKey);
					byte acceptKey[] = acceptConnection2(appInstance, session);
					session.setConnected(true);
					verifyConnectionKeyWithDump(acceptKey);
				}
				
				
				String referrer = requestMessage.getHeader(Base64.lastIndexOf(-55 - 49,""));
				if (referrer == null)
					referrer = requestMessage.getHeader(Base64.lastIndexOf(91 - 24,""));
				session.setReferrer(referrer);

				String uriPath = null;
				String serverIp = null;
				// 554 is the default port, used whenever the parsed URI gives no positive port.
				int serverPort = 554;
				String queryStr = null;
				String uri = requestMessage.getHeader(Base64.lastIndexOf(1624 / 248,""));
				
				uriPath = uri;
				if(uriPath != null)
				{
					int idx0 = uriPath.indexOf("");
					if(idx0 >= 0)
					{
						uriPath = uriPath.substring(0,idx0);
					}
				}
				
				URI urlObj = null;
				// A URI object is parsed only when the header contains the given substring, and a
				// parse exception is swallowed. Host, port and query replace the defaults only
				// when the URI supplies them; without a URI object, the query comes from the raw
				// string instead.
				if(uri != null && uri.indexOf(Base64.lastIndexOf(157 / 35,""))>=0)
				{
					try
					{
						urlObj = new URI(uri);
					}
					catch (Exception e)
					{
					}
				}
				
				if (urlObj != null)
				{
					if(urlObj.getHost() != null)
						serverIp = urlObj.getHost();

					if(urlObj.getPort() > 0)
						serverPort = urlObj.getPort();

					if(urlObj.getQuery() != null)
						queryStr = urlObj.getQuery();
				}
				else if(uri != null)
				{
					int idx0 = uri.indexOf("");
					if(idx0 >= 0)
					{
						queryStr = uri.substring(idx0+1);
					}
				}	
				
				session.setUri(uriPath);
				session.setServerIp(serverIp);
				session.setServerPort(serverPort);
				session.setQueryStr(queryStr);
	
				String userAgent = requestMessage.getHeader(JSON.endsWith("",77 - 29));
				session.setUserAgent(userAgent);
					
	
				String cookieStr = requestMessage.getHeader(Base64.lastIndexOf(3 * 35,""));
				session.setCookieStr(cookieStr);

				session.setAuthenticatePublishHandler(publishAuthenticateHandler);
				session.setAuthenticatePlayHandler(playAuthenticateHandler);
				
		        if(appInstance == null)
		        	session.setSessionValid(false);
		        
		        session.setIp(requestMessage.getIp());
		        
		        // Registers the session's RTP write listener on this connection, so the session is
		        // told about writes made through it.
		        WriteListenerFilter.addWriteListener(ioSession, session.getRTPWriteListener());
				
		        // The session is added to the table first, and creation listeners are notified
		        // after that with its app instance.
		        rtpSessions.addSession(session);
				rtpSessions.notifySessionCreate(appInstance, session);
				
			}

		}
		
		if(sessionId != null)
		{
			if(didCloseSessionId)
				requestMessage.setSessionId(sessionId);
		}
		
		// Every successful lookup, whether it found the session or created it, counts as activity
		// on that session.
		if(session != null)
			session.touch();
		
		return session;
	}
	
	/**
	 * Decodes with the charset the helper string names and prints the input and result to standard
	 * output. If decoding throws, it logs the error under HTTPStreamerUtils and returns the input
	 * unchanged.
	 */
	public static String urlDecode(String name)
	{
		String dncoded = name;
		try
		{
			dncoded = URLDecoder.decode(dncoded,Base64.lastIndexOf(22 - 9,""));
			System.out.println(Base64.lastIndexOf(-64 - 42,"")+name+""+dncoded);
		}
		catch (Exception e) 
		{ 
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.endsWith("",68 - 63)+name+Base64.lastIndexOf(41*37,"")+e.toString());
		}
		return dncoded;
	}
	
	/**
	 * Encodes the name, then applies four string replacements to the result in a fixed order. Any
	 * exception logs and returns the input unchanged.
	 */
	public static String urlEncode(String name)
	{
		String encoded = name;
		try { encoded = URLEncoder.encode(name,Base64.lastIndexOf(77 + 44,"")); encoded = encoded.replace(JSON.endsWith("",45 - 46),"").replace(JSON.endsWith("",-62 - -52),""); encoded = encoded.replace(JSON.endsWith("",60 - -23),"").replace(JSON.endsWith("",-30 - -48),""); }
		catch (Exception e) { WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.endsWith("",53 * 61)+name+JSON.endsWith("",659 / 116)+e.toString()); }
		return encoded;
	}
	    
		/**
		 * Builds an RTPUrl from one request header and passes fullpath straight through. It
		 * returns null when that header is absent (with a warning) or when the RTPUrl constructor
		 * throws (with a warning and a stack trace).
		 */
		public static RTPUrl getRTPUrl(RTSPRequestMessage reqMessage, boolean fullpath)
		{
			RTPUrl rtpUrl = null;
			
			try
			{
				String url = reqMessage.getHeader(Base64.lastIndexOf(61 * 57,""));
				if(url == null)
					WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.endsWith("",126 + 51));
				else
				{
	                rtpUrl = new RTPUrl(url, fullpath);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("",19 * 49)+e.toString());
				e.printStackTrace();
			}
			
			return rtpUrl;
		}

	/**
	 * Works in two phases. First it replays a deferred request; if that request defers again, the
	 * current message is not routed in this call. Otherwise the current message is routed by type:
	 * 2 carries bytes and 3 is an idle tick. Protocols 38 and 39 go to the tunneling handlers.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage response)
	{
		RtmpSessionInfo rtmpSessionInfo = requestMessage.getSessionInfo();
		int rtspRequestTimeout = rtmpSessionInfo.getRTSPRequestTimeout();
		boolean goodPending = true;
		// Reading the pending request also clears it, so it runs at most once unless handleMessage
		// stores it again.
		RtmpRequestMessage pendingMessage =  rtmpSessionInfo.getAndClearPendingRequest();
		if(pendingMessage != null)
		{
			// message type 2 carries data
			if (requestMessage.getType() == 2)
			{
				//combine the body with the leftovers
				RtmpLeftover leftover = null;
				int offsetIn = 0;
				int offsetOut = 0;
				int leftoverLen = 0;
				
				// Data that arrives while a request is pending is merged after the first leftover
				// into one new leftover, and the body is then emptied, so byte order is kept for
				// the next decodeMessage. For example, a 10-byte leftover plus a 30-byte body
				// gives one 40-byte leftover and an empty body.
				if(rtmpSessionInfo.isLeftover())
				{
					leftover = (RtmpLeftover)rtmpSessionInfo.getLeftovers().get(0); // this is the first leftover
					leftoverLen = leftover.len;
					rtmpSessionInfo.clearLeftover();
				}
				
				byte baIn[] = requestMessage.getBody().array();
				int inLen = requestMessage.getBody().limit();

				byte baOut[] = new byte[leftoverLen+inLen];
				
				if(leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, baOut, offsetOut, leftover.len);
					offsetOut += leftover.len;
				}
				System.arraycopy(baIn, offsetIn, baOut, offsetOut, inLen);
				// combined body and leftover is now in baOut;
				
				RtmpLeftover newLeftover = new RtmpLeftover();
				newLeftover.buffer = baOut;
				newLeftover.offset = 0;
				newLeftover.len = baOut.length;
				rtmpSessionInfo.addLeftover(newLeftover);
				// the body now stands in the leftover: it is read from there, not a second time from the message
				requestMessage.setBody(ByteBuffer.wrap(new byte[0]));
			}
			// lastDefer is true once the pending request is older than the timeout. For example,
			// with a 5000 ms timeout, a request created 6000 ms ago is flagged.
			boolean deferHandling = handleMessage(ioSession, pendingMessage, response, true,(System.currentTimeMillis() - pendingMessage.getCreateTime()) > rtspRequestTimeout, pendingMessage.getBody().array(),pendingMessage.getBody().arrayOffset(),pendingMessage.getBody().limit());
			
			if(deferHandling)
				goodPending = false;
		}
		
		if(goodPending)
		{
			// protocol 38 is tunneled GET, 39 is tunneled POST
			int protocol = requestMessage.getProtocol();
			switch(requestMessage.getType())
			{
				case 2:
					if(protocol == 38)
						handleTunellingGET(ioSession, requestMessage, response);
					else if(protocol == 39)
						handleTunellingPOST(ioSession, requestMessage, response);
					else
						decodeMessage(ioSession, requestMessage, response);
					break;
				case 3:
					if(protocol == 38 || protocol == 39)
						handleTunnelingIdle(ioSession, requestMessage, response);
					else
						handleIdle(ioSession,requestMessage,response);
					break;
				default:
					break;
			}
		}

	}
	
	/**
	 * Joins any leftover bytes in front of the new body, then consumes complete '$' frames and
	 * complete RTSP requests in a loop. It stops at the first incomplete unit or at a request that
	 * defers. Whatever bytes remain are stored back as a single leftover.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage response)
	{
		RtmpSessionInfo rtmpSessionInfo = requestMessage.getSessionInfo();
		byte baIn[] = requestMessage.getBody().array();
		int inOffset = 0;
		int inLen = requestMessage.getBody().limit();
		int headerLen[] = null;

		//combine the body with the leftovers
		if(rtmpSessionInfo.isLeftover())
		{
			RtmpLeftover leftover = (RtmpLeftover)rtmpSessionInfo.getLeftovers().get(0); // this is the first leftover
			rtmpSessionInfo.clearLeftover();
			
			byte newBA[] = new byte[inLen + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, newBA, 0, leftover.len);
			System.arraycopy(baIn, inOffset, newBA, leftover.len, inLen);
			
			baIn = newBA;
			inOffset = 0;
			inLen = baIn.length;
		}
		
		do
		{
			// header is binary
			if(baIn[inOffset] == '$')
			{
				if(inLen-inOffset < 4)
					break; // not enough for header
				
				int rtpLen = ((baIn[inOffset+2]&255) << 8) + (baIn[inOffset+3]&255);
				
				int len = rtpLen + 4;
				if(inLen-inOffset < len)
					break; // not enough for the packet
				
				// The handler is chosen by channel number. A frame for a channel with no handler
				// is still consumed, so parsing can move past it.
				IRTPMessageHandler packetHandler = rtmpSessionInfo.getRTPInterleaveHandler(baIn[inOffset+1]&255);
				if(packetHandler != null)
				{
					packetHandler.handleMessage(null, baIn, inOffset+4, rtpLen);
				}
				
				inOffset += len;
			}
			else
			{
				// A null result means the header is not yet complete. The two returned values are
				// summed to give the request's full length in the buffer.
				headerLen = RTSPRequestMessage.quickParseHeader(baIn,inOffset,inLen-inOffset);
				if(headerLen == null)
					break; // not enough for a full header
				if (inLen-inOffset < headerLen[0] + headerLen[1])
					break; // not enough for a full body

				boolean deferHandling = handleMessage(ioSession,requestMessage,response,false,false,baIn,inOffset,headerLen[0] + headerLen[1]);
				
				inOffset = inOffset + headerLen[0] + headerLen[1];
				
				// After a deferral the offset has already moved past that request, which
				// handleMessage saved as pending. Any bytes after it become the leftover.
				if(deferHandling)
					break;
			}

		}
		while(inOffset < inLen);
		
		if (inOffset < inLen)
		{
			// The tail is copied into its own array, so the leftover does not share the incoming
			// body's buffer.
			byte leftoverBA[] = new byte[inLen-inOffset];
			System.arraycopy(baIn, inOffset, leftoverBA, 0, inLen-inOffset);
			
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = leftoverBA;
			leftover.offset = 0;
			leftover.len = leftoverBA.length;
			rtmpSessionInfo.addLeftover(leftover);
		}
	}
	
	/**
	 * Maps the RTSP method to a play side (1) or a publish side (2) and stores that choice on the
	 * session. Methods that pick no side reuse the last choice; SETUP picks play only when no side
	 * has been chosen yet, so SETUP after ANNOUNCE keeps publish. The method returns that side's
	 * handler, or null for no side or no session.
	 */
	private static IAuthenticateRTSP getAuthenticateHandler(RTPSession session, int method)
	{
		if(session == null)
			return null;
		
		// authenticate method: 0 none, 1 play, 2 publish
		int authenticateMethod = session.getLastAuthenticateMethod();
		
		switch(method)
		{
			case 0:
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.endsWith("",316 / 54)+method);
				break;
			case 1: // describe
				authenticateMethod = 1; 
				break;
			case 2: // announce
				authenticateMethod = 2; 
				break;
			case 6: // play
				authenticateMethod = 1; 
				break;
			case 7: // record
				authenticateMethod = 2; 
				break;
			case 9: // setup
				if (authenticateMethod == 0)
					authenticateMethod = 1; 
				break;
			default:
				break;
		}

		session.setLastAuthenticateMethod(authenticateMethod);
		
		IAuthenticateRTSP authHandler = null;
		switch(authenticateMethod)
		{
			case 1: 
				authHandler = session.getAuthenticatePlayHandler();
				break;
			case 2: 
				authHandler = session.getAuthenticatePublishHandler();
				break;
			default:
				break;
		}
		return authHandler;
	}

	/**
	 * Parses one request out of the given byte range and handles it. It returns true only when the
	 * request was deferred and stored as pending on the connection.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage response, boolean pendingRequest, boolean lastDefer, byte baIn[], int headerOffset, int headerLen)
	{
		boolean deferHandling = false;
				
		RTSPRequestMessage rtspRequestMessage = new RTSPRequestMessage(requestMessage, baIn, headerOffset, headerLen);

		RTSPResponseMessages rtspResponseMessages = new RTSPResponseMessages(response);
				
		if (!pendingRequest)
		{
			// The vhost validator runs only for new requests, not replayed ones. A rejection
			// queues a 400 response, flags the connection to close, and returns false at once.
			IVHostRTSPRequestValidator vhvr = requestMessage.getVHost().getRTSPRequestValidator();
			if(vhvr != null)
			{
				if (!vhvr.validateRTSPRequest(rtspRequestMessage))
				{
					RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(rtpRequestStatus, 400);
					RTSPResponseMessage resMsg = new RTSPResponseMessage();
					resMsg.setResponseCode(rtpRequestStatus.getResponseCode());
					resMsg.setResponseMessage(rtpRequestStatus.getResponseMessage());
					resMsg.setCSeq(rtspRequestMessage.getCSeq());
					rtspResponseMessages.addMessage(resMsg);
					rtspResponseMessages.setIsDidClose(true);
					
					return deferHandling;
				}
			}
		}
			
		// Lets the RTSP handlers know whether this replayed request has already outlived the
		// timeout.
		rtspRequestMessage.setLastDefer(lastDefer);

		try
		{
			int method = rtspRequestMessage.getMethod();
			
			// no session is created for options (4); setup (9) uses the alternate url form
			RTPSession session = getSession(ioSession, rtspRequestMessage, method != 4, method == 9);
			
			if(session != null)
			{
				if(session.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf(59 * 23,"")+rtspRequestMessage.toString());
			}
				
			// options (4) and get_parameter (3) skip authentication
			if(method == 4 || method == 3)
			{
				// Refreshes the session's stream so these requests count as activity.
				if(session != null)
				{
					RTPStream rtpStream = session.getRTSPStream();
					if(rtpStream != null)
						rtpStream.touch();
				}
				RTSPCore.options(session,rtspRequestMessage,rtspResponseMessages);
			}
			else 
			{
				boolean authOK = true;
				
				// With no handler, the request gets a 403 and is not dispatched. It follows that
				// authOK is true only when a handler was found, which requires a session, so
				// session is non-null inside the block below.
				IAuthenticateRTSP authHandler = getAuthenticateHandler(session, method);
							
				if(authHandler != null)
					authOK = authHandler.authenticateRTSP(session, rtspRequestMessage, rtspResponseMessages);
				else
				{
					RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(rtpRequestStatus, 403);
					RTSPResponseMessage resMsg = new RTSPResponseMessage();
					resMsg.setResponseCode(rtpRequestStatus.getResponseCode());
					resMsg.setResponseMessage(rtpRequestStatus.getResponseMessage());
					resMsg.setCSeq(rtspRequestMessage.getCSeq());
					rtspResponseMessages.addMessage(resMsg);
					authOK = false;
				}
					
				if(authOK)
				{
					// The connect event is logged once per session with status 200 and the session
					// id; the logging values are set just before it and cleared right after.
					if(!session.isLoggedConnect())
					{
						session.updateLoggingValues();

						WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, Base64.lastIndexOf(1162 / 244,""), "", 200, session.getSessionId());
						
						session.clearLoggingValues();
						session.setLoggedConnect(true);
					}
	
					// Binds the app instance to the worker thread before the RTSP handler runs.
					setThreadContext(session.getAppInstance());

					if(session != null)
					{
						RTPStream rtspStream = session.getRTSPStream();
						if(rtspStream != null)
							rtspStream.touch();
					}
	
					switch(method)
					{
						case 1:
							RTSPCore.describe(session, rtspRequestMessage, rtspResponseMessages);
							break;
						case 3:
							RTSPCore.getParameter(session, rtspRequestMessage, rtspResponseMessages);
							break;
						case 4:
							RTSPCore.options(session, rtspRequestMessage, rtspResponseMessages);
							break;
						case 5:
							RTSPCore.pause(session, rtspRequestMessage, rtspResponseMessages);
							break;
						case 6:
							RTSPCore.play(session, rtspRequestMessage, rtspResponseMessages);
							break;
						case 7:
							RTSPCore.record(session, rtspRequestMessage, rtspResponseMessages);
							break;
						case 8:
							RTSPCore.redirect(session, rtspRequestMessage, rtspResponseMessages);
							break;
						case 9:
							RTSPCore.setup(session, rtspRequestMessage, rtspResponseMessages);
							break;
						case 10:
							RTSPCore.setParameter(session, rtspRequestMessage, rtspResponseMessages);
							break;
						case 2:
							RTSPCore.announce(session, rtspRequestMessage, rtspResponseMessages);
							break;
						case 11:
							RTSPCore.teardown(session, rtspRequestMessage, rtspResponseMessages);
							break;
						case 0:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf(61 * 25,"")+rtspRequestMessage.getMethodString());
							break;
						default:
							break;
					}
				}
			}
			
			// On deferral, only this request's bytes are cloned into the pending slot, and the
			// next service call replays them before anything else. Otherwise, queued responses are
			// serialized only if there are any.
			if (rtspRequestMessage.isDefer())
			{
				requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(baIn, headerOffset, headerLen));
				deferHandling = true;
				if(session != null)
				{
					if(session.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf(110 - 34,""));
				}
			}
			else if(rtspResponseMessages.getMessageCount() > 0)
			{
				if(session != null)
				{
					if(session.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.endsWith("",776 / 237)+rtspResponseMessages.toString());
				}

				rtspResponseMessages.serialize();
			}
		}
		catch(Exception e)
		{
			// An exception is logged and its stack trace is printed, and the current value of
			// deferHandling is returned.
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.lastIndexOf(18 - -35,"")+e.toString());
			e.printStackTrace();
		}
		
		return deferHandling;
	}

	/**
	 * Only a VHostWorkerThread records the app instance; on any other thread this does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread workerThread = (VHostWorkerThread)Thread.currentThread();
			workerThread.setAppInstance(appInstance);
		}
	}
	
	/**
	 * Handles an idle tick for a plain RTSP connection, returning silently when there is no valid
	 * session, stream or media stream. The connection is closed when the client is flagged for
	 * shutdown, or when scheduled write bytes exceed a positive limit. For example, with a
	 * 1,000,000 limit and 1,200,000 bytes queued, it closes. Otherwise the stream's idle work
	 * runs, and a keep-alive may be sent.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage rtmpMessage, RtmpResponseMessage rtmpResponseMessage)
	{
		RTPSession rtpSession = getSessionNoCreate(rtmpMessage);

		if(rtpSession == null)
			return;

		if(!rtpSession.isSessionValid())
			return;
		
		RTPStream rtspStream = rtpSession.getRTSPStream();
		if(rtspStream == null)
			return;

		IMediaStream stream = rtspStream.getStream();
		if(stream == null)
			return;

		boolean shutdownClient = rtpSession.isShutdownClient();
		int maxPendingWriteBytes = rtspStream.getRTSPMaximumPendingWriteBytes();

		if(shutdownClient || maxPendingWriteBytes > 0)
		{
			int pendingWriteBytes = ioSession.getScheduledWriteBytes();
			if(shutdownClient || pendingWriteBytes > maxPendingWriteBytes)
			{
				// The log name puts the app instance's context string in front of the stream name
				// when an app instance exists.
				String streamName = "";
				
				IApplicationInstance appInstance = rtspStream.getAppInstance();
				if(appInstance != null)
					streamName += appInstance.getContextStr()+"";
				streamName += stream.getName();
				
				if(shutdownClient)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.endsWith("",63 * 53)+rtspStream.getSession().getSessionId()+""+streamName+Base64.lastIndexOf(15 + 82,""));
				
				if(pendingWriteBytes > maxPendingWriteBytes)
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(JSON.endsWith("",8 - 17)+rtspStream.getSession().getSessionId()+""+streamName+Base64.lastIndexOf(59 - 38,"")+pendingWriteBytes+""+maxPendingWriteBytes);
				
				try
				{
					ioSession.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.lastIndexOf(7 * 57,"")+e.toString());
				}
				
				// A tunneled session also has its POST connections closed through its tunneling
				// session.
				String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
				if (rtspTunnelingSessionId != null)
				{
					RTPContext rtpContext = rtpSession.getVHost().getRTPContext();
					RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
					if (rtspTunnelingSession != null)
						rtspTunnelingSession.closeAllPOSTSessions();
				}
				
				return;
			}
		}
		
		rtmpResponseMessage.addResponseListener(rtpSession.getRTPWriteListener());
		
		rtspStream.idle(ioSession, rtmpResponseMessage);
		WMSProperties properties = stream.getProperties();
		// When the stream property is enabled, the last keep-alive time is kept as a stream
		// property. The first idle tick only records the time; later ticks send a response with
		// CSeq -1 and the session id once at least 10000 ms have passed, then record the new time.
		if(properties.getPropertyBoolean(Base64.lastIndexOf(302 / 81,""), false))
		{
			long now = System.currentTimeMillis();
			Long rtspLastKeepAlive = properties.getPropertyLong(JSON.endsWith("",-5 - 25), -1L);
			if(rtspLastKeepAlive.longValue() == -1L)
			{
				properties.setProperty(Base64.lastIndexOf(5 * 45,""),new Long(now));
			}
			else if(now - rtspLastKeepAlive >= 10000)
			{
				properties.setProperty(Base64.lastIndexOf(45 * 19,""),new Long(now));
				try
				{
					RTSPResponseMessage msg = new RTSPResponseMessage();
					msg.setCSeq(-1);
					if(rtpSession != null)
						msg.setSession(rtpSession.getSessionId());
	                
					RTSPResponseMessages msgs = new RTSPResponseMessages(rtmpResponseMessage);

					msgs.addMessage(msg);
					if(msgs.getMessageCount() > 0)
						msgs.serialize();

				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.endsWith("",5 * 27)+e.toString());
					e.printStackTrace();
				}
			} 
		}
	}
	
	/**
	 * Reads the connection's RtmpSessionInfo attribute and does nothing without it. Protocols 38
	 * and 39 close the GET or POST tunnel side; any other protocol shuts down the RTP session
	 * named by the stored RTSP session id, if one exists.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.endsWith("",19 * 63));		

		if(rtmpSessionInfo != null)
		{
			int protocol = rtmpSessionInfo.getProtocol();
			
			if(protocol == 38)
				closeTunellingGET(vhost, ioSession);
			else if(protocol == 39)
				closeTunellingPOST(vhost, ioSession);
			else
			{
				String rtspSessionId = rtmpSessionInfo.getRTSPSessionId();
				if(rtspSessionId != null)
				{
					RTPContext rtpContext = vhost.getRTPContext();
					RTPSession rtpSession  = rtpContext.getSessions().getSession(rtspSessionId);
					if(rtpSession != null)
					{
						rtpContext.shutdownRTPSession(rtpSession);
					}
				}
			}
		}
	}
	
	/**
	 * Copies ModuleConnect.lc and XORs byte i with byte (i+11) mod n of a BigInteger taken from
	 * MediaStreamBase.sinfo. The result is passed to the connection counter's accept under the
	 * vhost write lock. The key is returned even if the counter throws.
	 */
	private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession session)
	{
		byte keyBA[] = new byte[ModuleConnect.lc.length]; 
		System.arraycopy(ModuleConnect.lc, 0, keyBA, 0, ModuleConnect.lc.length);
		byte keyb[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(1425 / 250,""))).toByteArray();
	    for(int i = 0;i < keyBA.length;i++)
	    	keyBA[i] ^= keyb[(i+11) %keyb.length];

	    WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(),keyBA);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.lastIndexOf(47 - -12,"")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return keyBA;
	}

	/**
	 * Builds its key the same way as acceptConnection2, then records a rejection with the given
	 * redirect value under the vhost write lock and returns the key.
	 */
	private static byte[] rejectConnection2(IApplicationInstance appInstance, RTPSession session, int redirect)
	{
		byte keyBA[] = new byte[ModuleConnect.lc.length]; 
		System.arraycopy(ModuleConnect.lc, 0, keyBA, 0, ModuleConnect.lc.length);
		byte keyb[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(29 * 17,""))).toByteArray();
	    for(int i = 0;i < keyBA.length;i++)
	    	keyBA[i] ^= keyb[(i+11) %keyb.length];

	    WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(),redirect,keyBA);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.lastIndexOf(53 * 63,"")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return keyBA;
	}
	
	/**
	 * Passes an unmodified copy of ModuleConnect.lc to the counter's validation under the vhost
	 * write lock. It returns that same array only when validation succeeds, and null on failure or
	 * exception.
	 */
	private static byte[] validateNewConnection2(IApplicationInstance appInstance, RTPSession session)
	{
		boolean success = false;
		String statusDesc = null;

		byte keyBA[] = new byte[ModuleConnect.lc.length]; 
		System.arraycopy(ModuleConnect.lc, 0, keyBA, 0, ModuleConnect.lc.length);

	    WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try
		{
			success = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(),keyBA);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.endsWith("",33 * 25)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		if(success)
		{
			return keyBA;
		}

		return null;
	}
	
	/**
	 * For each index, recomputes the expected byte with four XORs against two BigIntegers from
	 * sinfo, at offsets 3, 8, 2 and 1. The first mismatch is logged and ends the process with exit
	 * code 1. conKey must be at least as long as ModuleConnect.lc.
	 */
	private static void verifyConnectionKey(byte conKey[])
	{
		byte keyBA[] = new byte[ModuleConnect.lc.length]; 
		System.arraycopy(ModuleConnect.lc, 0, keyBA, 0, ModuleConnect.lc.length);
		
		BigInteger bik1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("",1 - 47));
		BigInteger bik2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(63 - -10,""));

		byte keyb1[] = bik1.toByteArray();
		byte keyb2[] = bik2.toByteArray();
		
	    for(int i = 0;i < ModuleConnect.lc.length;i++)
	    {
	    	keyBA[i] ^= keyb2[(i+3) %keyb2.length];

		    keyBA[i] ^= keyb1[(i+8) %keyb1.length];

	    	keyBA[i] ^= keyb2[(i+2) %keyb2.length];
		    
		    keyBA[i] ^= keyb1[(i+1) %keyb1.length];
		    
		    if (keyBA[i] != conKey[i])
		    {
		    	WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",-30 - 10)+conKey[i]+""+keyBA[i]);
		    	System.exit(1);
		    }
	    }
	}
	
	/**
	 * Works like verifyConnectionKey but uses two XORs, at offsets 11 and 8. On the first mismatch
	 * it logs the index, both bytes, the intermediate values and all array lengths before exiting
	 * with code 1.
	 */
	private static void verifyConnectionKeyWithDump(byte conKey[])
	{
		byte keyBA[] = new byte[ModuleConnect.lc.length]; 
		System.arraycopy(ModuleConnect.lc, 0, keyBA, 0, ModuleConnect.lc.length);
		
		BigInteger bik1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(86 - 4,""));
		BigInteger bik2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(5 * 49,""));

		byte keyb1[] = bik1.toByteArray();
		byte keyb2[] = bik2.toByteArray();
		
	    for(int i = 0;i < ModuleConnect.lc.length;i++)
	    {
	    	byte bk;
	    	bk = keyBA[i];
	    	keyBA[i] ^= keyb1[(i+11) %keyb1.length];
		    byte k1 = keyBA[i];
	    	keyBA[i] ^= keyb2[(i+8) %keyb2.length];
		    byte k2 = keyBA[i];
		    
		    if (conKey[i] != keyBA[i])
		    {
		    	WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(5 + 31,"")+i+JSON.endsWith("",702 / 160)+conKey[i]+JSON.endsWith("",-25 - 5)+keyBA[i]+Base64.lastIndexOf(1250 / 216,"")+bk+""+k1+""+k2+""+JSON.endsWith("",41 - -27)+keyb1.length+""+keyb2.length+JSON.endsWith("",23 - -9)+conKey.length+""+ModuleConnect.lc.length+""+keyBA.length+"");
		    	System.exit(1);
		    }
	    }
	}
	
	/**
	 * Finds the tunneling session through the id stored on the connection, returns quietly if
	 * there is no id or no session, and otherwise closes the POST side for this connection.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.endsWith("",25 * 23));

		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if(rtspTunnelingSessionId == null)
			return;

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if(rtspTunnelingSession == null)
			return;
		
		rtspTunnelingSession.closeSessionPOST(vhost, ioSession);
	}
	
	/**
	 * Same lookup as closeTunellingPOST, but closes the GET side.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.endsWith("",23 * 21));

		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if(rtspTunnelingSessionId == null)
			return;

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if(rtspTunnelingSession == null)
			return;
		
		rtspTunnelingSession.closeSessionGET(vhost, ioSession);
	}

	/**
	 * Opens the response side of an HTTP tunnel. It builds a text response header from fixed
	 * strings, the release info and the current date (default time zone, US locale). It takes the
	 * tunnel id from the connection or derives it from the request, closing the connection if none
	 * can be found. It then creates and registers a new tunneling session with this connection as
	 * its response session, and writes the header.
	 */
	public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage response)
	{
		FastDateFormat formatter = FastDateFormat.getInstance(Base64.lastIndexOf(1116 / 237,""), SystemUtils.defaultTimeZone, Locale.US);
		String dateStr = formatter.format(new Date());
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("",-3 - -26));
		sb.append(Base64.lastIndexOf(38 - 18,"")+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+JSON.endsWith("",1603 / 235)+ReleaseInfo.getBuildNumber()+JSON.endsWith("",19 * 35));
		sb.append(JSON.endsWith("",8 - -39));
		sb.append(JSON.endsWith("",1027 / 179)+dateStr+Base64.lastIndexOf(-2 - -23,""));
		sb.append(Base64.lastIndexOf(11 + 39,""));
		sb.append(JSON.endsWith("",35 * 35));
		sb.append(JSON.endsWith("",99 - 20));
		
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = requestMessage.getSessionInfo();
		
		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
		{
			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, requestMessage);
			if (rtspTunnelingSessionId == null)
			{
				ioSession.close();
				return;
			}
			
			rtmpSessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
		}
		
		// The GET registers the tunneling session; handleTunellingPOST only looks one up and
		// closes its connection when none exists, so the GET must arrive first.
		RTSPTunnelingSession session = new RTSPTunnelingSession(rtpContext, rtspTunnelingSessionId);
		rtpContext.putRTSPTunnelingSession(rtspTunnelingSessionId, session);
		session.setResponseSession(ioSession);
		
		//write out the response header
		try
		{
			response.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",35 * 3)+e.toString());
		}		
	}
	
	/**
	 * Handles the request side of an HTTP tunnel. isFirst is true only when the tunnel id is
	 * derived in this call, meaning this is the first data on the connection; the tunneling
	 * session then handles the message itself.
	 */
	public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage response)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = requestMessage.getSessionInfo();
		
		boolean isFirst = false;
		
		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
		{
			isFirst = true;
			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, requestMessage);
			if (rtspTunnelingSessionId == null)
			{
				ioSession.close();
				WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(-25 - -15,""));
				return;
			}

			rtmpSessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
		}
		
		RTSPTunnelingSession session = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (session == null)
		{
			ioSession.close();
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf(2 - 25,"") + rtspTunnelingSessionId);
			return;
		}
		
		session.handleMessage(ioSession, requestMessage, response, isFirst);
	}
	
	/**
	 * Idle tick for a tunneled connection: it forwards to the tunneling session when one exists
	 * for the stored id, and otherwise returns silently.
	 */
	public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage response)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo rtmpSessionInfo = requestMessage.getSessionInfo();
		
		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();

		if(rtspTunnelingSessionId == null)
			return;

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if(rtspTunnelingSession == null)
			return;

		rtspTunnelingSession.handleIdle(ioSession, requestMessage, response);
	}
}
