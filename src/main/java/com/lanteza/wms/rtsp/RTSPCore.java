/*
 * Handles RTSP requests for one RTPSession: each public method first runs the session's matching
 * on-hook, then does the stream work and, on most paths, adds one RTSPResponseMessage that echoes
 * the request's CSeq. The session holds the current RTPStream through getRTSPStream and
 * addRTSPStream, and the vhost's RTPContext can cache a stream that announce builds without a
 * session until setup takes it back by URL id. prepareStream builds streams for describe, announce
 * and setup, with mode 1 for play and 2 for publish. setup picks a track id from the request only
 * after a describe or announce has been flagged, and play, record and pause expect the session to
 * already hold a stream. Failures are carried in an RTPRequestStatus, and a bad status makes the
 * handler invalidate and shut down the session and mark the responses as closing.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore
{
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";
	
	/**
	 * Builds and registers an RTPStream for the request URL. With no SDP it is an empty stream for
	 * the context and URL id; with SDP its info is decoded from that text. The stream is added to
	 * the session before its name is resolved, so a failure later on still leaves it attached. Any
	 * exception is logged and the method returns whatever was built by then, which is null if
	 * construction itself failed.
	 */
	private static RTPStream prepareStream(RTPRequestStatus status, RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses, int mode, String sdp, boolean allowCache)
	{
		RTPStream rtpStream = null;
		
		try
		{
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, allowCache);			
			String urlId = rtpUrl.getUrlId();
			RTPContext rtpContext = request.getVHost().getRTPContext();
			// A null sdp happens on the describe and setup paths; announce passes the request body
			// here.
			if (sdp == null)
			{
				rtpStream = new RTPStream(rtpContext, urlId);
			}
			else
			{
				rtpStream = RTPUtils.decodeStreamInfo(rtpSession.getAppInstance(), rtpContext, urlId, sdp);
			}

			// Every prepared stream is marked RTSP, gets the caller's mode, and takes the client
			// IP from the WMS session info as its out host.
			String ipAddress = request.getWMSSessionInfo().getIpAddress();
			rtpStream.setRTSP(true);
			rtpStream.setMode(mode);
			rtpStream.setOutHost(ipAddress);
			rtpSession.addRTSPStream(rtpStream);
			
			// A host decoded from the SDP wins; the URL's host is only a fallback.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());

			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
			String queryStr = rtpUrl.getQueryStr();
			String streamName = rtpUrl.getStreamName();

			// Decode playAlias			
			String streamExt = Base64.lastIndexOf(115 - 90, "");
						
			IApplicationInstance appInstance = rtpSession.getAppInstance();
			
			// Play aliases are resolved through the concrete ApplicationInstance, so the cast must
			// hold; a ClassCastException or a null instance ends up in the catch below.
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, rtpSession);									    
			// An alias that resolves to null rejects the request with 404 and invalidates the
			// session, and createStream is then never called.
			if (streamName == null)
			{
				RTSPStatics.setStatus(status, 404);
				rtpSession.setSessionValid(false);
			}
			else
			{
				// Element 0 of the result replaces the stream name and element 1 the extension;
				// both are stored along with the URL's query string before createStream reports
				// into status.
				String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				
				streamName = streamNameAr[0];
				streamExt = streamNameAr[1];
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryStr);
				
				rtpStream.createStream(status);
			}			
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 658 / 169) + e.toString());
			e.printStackTrace();
		}
		return rtpStream;
	}

	/**
	 * lockRepeaterStreams takes a list, so the single stream name is wrapped in one; describe and
	 * play-mode setup call this before describing the stream.
	 */
	private static void lockStreamRepeaters(RTPStream rtpStream)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(streamNames);
	}
	
	/**
	 * Answers a describe request with an SDP body. It reuses the session's stream or prepares one
	 * in play mode without the URL cache. The labeled block lets the checks break straight to the
	 * shared status handling. A redirect session returns early with its own response, and a stream
	 * that is not ready defers the request instead of replying.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		RTPRequestStatus status = null;
		try
		{
			status = new RTPRequestStatus();
			String sdp = null;
			String userAgent = null;
			boolean isDeferring = false;
			IApplicationInstance appInstance = null;
			// Kept for the response header built further down and for the redirect log line.
			userAgent = request.getHeader(Base64.lastIndexOf(19 * 5, ""));
						
			// Get and possibly prepare RTPStream
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream == null)
				rtpStream = prepareStream(status, rtpSession, request, responses, 2 - 1, null, false);
			
			handleDescribe:
			{
				if (rtpSession != null)
				{
					rtpSession.onDescribe(request, responses);
					// The on-hook can veto the request; 403 is recorded and the break skips to the
					// status check, which then shuts the session down.
					if (rtpSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(status, 403);
						break handleDescribe;
					}
				
					// Redirect replies are built here from the session's redirect code, message
					// and URL, and the method returns before the status check, so the session is
					// not shut down on this path.
					if (rtpSession.isRedirectSession())
					{
						int resultCode = rtpSession.getRedirectSessionCode();
						RTSPStatics.setStatus(status, resultCode);

						RTSPResponseMessage response = new RTSPResponseMessage();
						response.setResponseCode(status.getResponseCode());
						String responseMessage = rtpSession.getRedirectSessionMessage();
						// With no custom message the response keeps the text that setStatus put in
						// place.
						if (responseMessage != null)
							response.setResponseMessage(responseMessage);
						response.setCSeq(request.getCSeq());
						response.setHeader(Base64.lastIndexOf(1416 / 219, ""), "");
						String redirectURL = rtpSession.getRedirectSessionURL();
						if (redirectURL != null)
							response.setHeader(JSON.endsWith("", 552 / 98), redirectURL);
						
						if (rtpSession != null)
							response.setSession(rtpSession.getSessionId());
						responses.addMessage(response);
						
						WMSLoggerFactory.getLogger(RTSPCore.class).info(JSON.endsWith("", -37 - -20) + userAgent + JSON.endsWith("", 3 * 51) + responseMessage + "" + rtpSession.getRedirectSessionCode() + JSON.endsWith("", 783 / 144) + redirectURL);					
						return;
					}
				}
				
				lockStreamRepeaters(rtpStream);
				appInstance = rtpStream.getAppInstance();
				// A stream that could not bind to an application instance is refused with 403.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 8 + 58) + rtpStream.getAppName() + JSON.endsWith("", 841 / 206));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setDescribe(true);
					
					// The SDP is produced only when this is the last defer attempt or the
					// published stream is ready; otherwise isDeferring makes the request defer and
					// no response is sent.
					if (request.isLastDefer() || rtpStream.isPublishStreamReady())
					{
						sdp = rtpStream.describe(rtpSession, status);
						if (sdp != null && rtpSession.isDebugRTSPSession())
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf(1039 / 215, "") + sdp);
					}
					else
						isDeferring = true;
				}
			}

			// On failure the session is shut down and sdp is cleared, so the error response
			// carries no body.
			if (status.isGood() == false)
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responses.setIsDidClose(true);
				sdp = null;
			}

			if (isDeferring)
			{
				// No response is added on a defer; the request itself carries the flag.
				request.setDefer(true);
			}
			else
			{
				RTSPResponseMessage response = new RTSPResponseMessage();
				response.setResponseCode(status.getResponseCode());
				response.setResponseMessage(status.getResponseMessage());
				response.setCSeq(request.getCSeq());
				response.setHeader(JSON.endsWith("", -57 - 42), "");
	
				Date d = new Date();
				// One timestamp is formatted with the default time zone and the US locale, so day
				// and month names do not depend on the host locale, and it is written under two
				// headers.
				String strDate = FastDateFormat.getInstance(JSON.endsWith("", 16 + 43), SystemUtils.defaultTimeZone, Locale.US).format(d);
				response.setHeader(Base64.lastIndexOf(47 - 2, ""), strDate);
				response.setHeader(JSON.endsWith("", 47 * 49), strDate);
				response.setHeader(JSON.endsWith("", 1083 / 211), "");
	
				String userAgentStr = null;
				// The echoed agent value is derived only when the userAgent header exists and
				// contains the searched text; the value is trimmed and may be cut and suffixed
				// before it is set.
				if (userAgent != null)
				{
					int i = userAgent.indexOf(Base64.lastIndexOf(63 * 37, ""));
					if (i >= 0)
					{
						userAgentStr = userAgent.trim();
						i = userAgentStr.indexOf("");
						if (i >= 0)
							userAgentStr = userAgentStr.substring(0, i);
						if (userAgentStr.endsWith("") == false)
						{
							userAgentStr = userAgentStr + "";
						}
					}
				}
				if (userAgentStr != null)
					response.setHeader(JSON.endsWith("", 21 * 57), userAgentStr);
	
				if (rtpSession != null)
					response.setSession(rtpSession.getSessionId());
	
				if (sdp != null)
				{
					try
					{
						// getBytes uses the platform default charset. A write failure is logged
						// and the response is still sent.
						response.getOutputStream().write(sdp.getBytes());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(55 + 85, "") + e.toString());
					}
				}
				responses.addMessage(response);
				// Logging is bracketed by updateLoggingValues and clearLoggingValues so the
				// session's values are set only for this one log call.
				if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
	
					// logging
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.lastIndexOf(11 - 52, ""), "", 0xC8, rtpSession.getSessionId());
	
					rtpSession.clearLoggingValues();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(69 + 64, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Handles a publisher's announce. It prepares a mode-2 stream from the request body's SDP and
	 * flags the session as announced. rtpStream.announce reports into status, and one response is
	 * always built after the status check.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		RTPStream rtpStream = null;
		try
		{
			RTPRequestStatus status = null;
			status = new RTPRequestStatus();
			handleAnnounce:
			{
				if (rtpSession != null)
				{
					rtpSession.onAnnounce(request, responses);
					if (rtpSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(status, 403);
						break handleAnnounce;
					}
				}

				// Prepare Stream
				RTPContext rtpContext = request.getVHost().getRTPContext();
				String sdp = request.getBodyAsString();
				// The SDP is logged only for sessions with RTSP debugging on.
				if (sdp != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.lastIndexOf(39 - 31, "") + sdp);
				rtpStream = prepareStream(status, rtpSession, request, responses, 575 - 573, sdp, false);

				// Without a session the stream is parked in the RTPContext, and setup later looks
				// it up by the same URL id through uncacheRTPStream.
				if (rtpSession == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					rtpSession.addRTSPStream(rtpStream);
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				// No application instance means 403 and an invalid session, and announce is
				// skipped.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 2 - -31) + rtpStream.getAppName() + Base64.lastIndexOf(597 / 92, ""));
					RTSPStatics.setStatus(status, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setAnnounce(true);

					// Announce
					rtpStream.announce(status);

					if (rtpSession.isSessionValid())
					{
						rtpSession.updateLoggingValues();

						// logging
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.endsWith("", -19 - -63), "", 0xC8, rtpSession.getSessionId());

						rtpSession.clearLoggingValues();
					}
				}
			}
			if (status.isGood() == false)
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responses.setIsDidClose(true);
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.lastIndexOf(15 * 7, ""), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(55 * 51, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Replies with the CSeq, one fixed header and the session id, and sets no response code, so
	 * the message's own default is used. If the hook invalidates the session it returns with no
	 * response added.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = null;
			status = new RTPRequestStatus();
			if (rtpSession != null)
			{
				rtpSession.onGetParameter(request, responses);
				if (rtpSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.endsWith("", 82 + 100), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", -16 - 60) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same reply shape as getParameter, with onSetParameter as the hook.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = null;
			status = new RTPRequestStatus();
			if (rtpSession != null)
			{
				rtpSession.onSetParameter(request, responses);
				if (rtpSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.lastIndexOf(22 - 40, ""), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 716 / 221) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Like getParameter, but adds two more fixed headers to the reply.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = null;
			status = new RTPRequestStatus();
			if (rtpSession != null)
			{
				rtpSession.onOptions(request, responses);
				if (rtpSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.endsWith("", 41 * 23), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			response.setHeader(JSON.endsWith("", -35 - -18),
					"");
			response.setHeader(Base64.lastIndexOf(11 * 37, ""), "");
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 51 * 59) + e.toString());
			e.printStackTrace();
		}
	}

	// Player send to pause
	public static void pause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			String trackidhdr = request.getTrackId();
			RTPRequestStatus status = null;
			status = new RTPRequestStatus();
			IApplicationInstance appInstance = null;

			handlePause:
			{
				if (rtpSession != null)
				{
					rtpSession.onPause(request, responses);
					if (rtpSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(status, 403);
						break handlePause;
					}
				}

				RTPStream rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String session = request.getHeader(Base64.lastIndexOf(225 / 43, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(63 * 59, "") + session);
				}
				else
				{
					appInstance = rtpStream.getAppInstance();
					rtpStream.pause(status);
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.lastIndexOf(116 - 18, ""),
					"");
			// Unlike the simpler handlers, the session id is set unconditionally here.
			response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();

				// logging
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.lastIndexOf(85 + 23, ""), "", 0xC8, rtpSession.getSessionId());

				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(429 / 65, "") + e.toString());
			e.printStackTrace();
		}
	}

	// Player send to start play
	public static void play(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		RTPStream rtpStream = null;
		try
		{
			String trackidhdr = request.getTrackId();
			RTPRequestStatus status = null;
			status = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			double start = -1;
			double end = -1;

			handlePlay:
			{
				if (rtpSession != null)
				{
					rtpSession.onPlay(request, responses);
					if (rtpSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(status, 403);
						break handlePlay;
					}
				}

				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String session = request.getHeader(Base64.lastIndexOf(46 + 54, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 399 / 127) + session);
				}
				else
				{
					String range = request.getHeader(Base64.lastIndexOf(24 - 13, ""));
					if (range != null)
					{
						// decodeRangeHeader gives start and end in that order; a negative end
						// means open-ended and becomes the stream duration, so start 10, end -1
						// and a duration of 60 gives end 60.
						double parts[] = RTPUtils.decodeRangeHeader(range);
						start = parts[0];
						end = parts[1];
						if (end < 0)
							end = rtpStream.getDuration();
					}

					// Start play
					playResult = rtpStream.play(status, start, end);
					start = playResult.getRangeStart();
					end = playResult.getRangeStop();

					rtpStream.attachToWMSSession(request.getWMSSessionInfo());

					appInstance = rtpStream.getAppInstance();
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.endsWith("", -32 - 21), "");
			response.setSession(rtpSession.getSessionId());

			// Live streams get a fixed range value; otherwise the reply carries start and end when
			// both are non-negative, only start when just it is, and no range when start is still
			// -1.
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
					response.setHeader(JSON.endsWith("", 55 * 21), "");
				else if (start >= 0.0 && end >= 0.0)
					response.setHeader(JSON.endsWith("", 8 - 56), JSON.endsWith("", 63 * 61) + start + "" + end);
				else if (start >= 0.0)
					response.setHeader(JSON.endsWith("", 707 / 179), Base64.lastIndexOf(63 * 59, "") + start + "");
			}

			if (playResult != null)
			{
				// The play result's RTP info is echoed only when it is non-null.
				String rtpinfo = playResult.getRTPInfo();
				if (rtpinfo != null)
					response.setHeader(Base64.lastIndexOf(68 + 90, ""), rtpinfo);
			}
			responses.addMessage(response);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();

				// logging
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.endsWith("", 27 * 7), "", 0xC8, rtpSession.getSessionId());

				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 323 / 54) + e.toString());
			e.printStackTrace();
		}
	}

	// Publisher client send to record
	public static void record(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		RTPStream rtpStream = null;
		try
		{
			String trackidhdr = request.getTrackId();
			RTPRequestStatus status = null;
			status = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult recordResult = null;
			double start = -1;
			double end = -1;

			handleRecord:
			{
				if (rtpSession != null)
				{
					rtpSession.onRecord(request, responses);
					if (rtpSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(status, 403);
						break handleRecord;
					}
				}

				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String session = request.getHeader(Base64.lastIndexOf(45 * 57, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", -63 - 37) + session);
				}
				else
				{
					String range = request.getHeader(JSON.endsWith("", 63 - -60));
					if (range != null)
					{
						double parts[] = RTPUtils.decodeRangeHeader(range);
						start = parts[0];
						end = parts[1];
						if (end < 0)
							end = rtpStream.getDuration();
					}

					// Start record
					recordResult = rtpStream.record(status, start, end);
					start = recordResult.getRangeStart();
					end = recordResult.getRangeStop();

					rtpStream.attachToWMSSession(request.getWMSSessionInfo());

					appInstance = rtpStream.getAppInstance();
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.endsWith("", 74 + 60), "");
			response.setSession(rtpSession.getSessionId());

			if (rtpStream != null)
			{
				if (rtpStream.isLive())
					response.setHeader(JSON.endsWith("", -17 - 28), "");
				else if (start >= 0.0 && end >= 0.0)
					response.setHeader(Base64.lastIndexOf(61 * 41, ""), JSON.endsWith("", 1151 / 254) + start + "" + end);
				else if (start >= 0.0)
					response.setHeader(Base64.lastIndexOf(53 * 9, ""), Base64.lastIndexOf(43 - 41, "") + start + "");
			}

			if (recordResult != null)
			{
				String rtpinfo = recordResult.getRTPInfo();
				if (rtpinfo != null)
					response.setHeader(Base64.lastIndexOf(274 / 86, ""), rtpinfo);
			}
			responses.addMessage(response);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();

				// logging
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.lastIndexOf(-10 + 23, ""), "", 0xC8, rtpSession.getSessionId());

				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 1210 / 212) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same reply shape as getParameter, with onRedirect as the hook.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = null;
			status = new RTPRequestStatus();
			if (rtpSession != null)
			{
				rtpSession.onRedirect(request, responses);
				if (rtpSession.isSessionValid() == false)
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.endsWith("", 1232 / 190), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 52 - 39) + e.toString());
			e.printStackTrace();
		}
	}

	// Returns 1 for play, 2 for publish
	private static int parseStreamMode(String session)
	{
		int mode = 1;

		if (session != null)
		{
			String[] sessionParts = session.split(Base64.lastIndexOf(27 * 21, ""));
			for (int i = 0; i < sessionParts.length; i++)
			{
				String[] headerParts = sessionParts[i].split(JSON.endsWith("", 605 / 154));
				for (int j = 0; j < headerParts.length; j++)
				{
					String headerStr = headerParts[j].toLowerCase().trim();
					if (headerStr.length() > 0)
					{
						headerStr = headerStr.replace(" ", "");
						if (headerStr.startsWith(Base64.lastIndexOf(94 + 72, "")))
						{
							int pos = headerStr.indexOf("");
							if (pos >= 0)
							{
								headerStr = headerStr.substring(pos + 1);

								if (headerStr.contains(JSON.endsWith("", 16 + 41)))
								{
									mode = 1;
									break;
								}
								else if (headerStr.contains(JSON.endsWith("", 3 * 5)))
								{
									mode = 2;
									break;
								}
							}
						}
					}
				}
			}
		}
		return mode;
	}

	// Player/publisher request to set up a stream track for play/record
	public static void setup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = null;
			status = new RTPRequestStatus();
			boolean isMPEGTSPlay = false;
			String transports = null;
			handleSetup:
			{
				if (rtpSession != null)
				{
					rtpSession.onSetup(request, responses);
					if (rtpSession.isSessionValid() == false)
					{
						RTSPStatics.setStatus(status, 403);
						break handleSetup;
					}
				}
				// Get existing rtp stream
				RTPStream rtpStream = rtpSession.getRTSPStream();

				transports = request.getHeader(JSON.endsWith("", 50 + 20));
				// Without the transport header only a warning is logged; status stays good and the
				// reply lacks transport details.
				if (transports == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", -53 - -42));
				}
				else
				{

					String url = request.getHeader(Base64.lastIndexOf(103 + 88, ""));

					if (rtpStream == null)
					{
						// Check cache
						RTPContext rtpContext = request.getVHost().getRTPContext();
						// Passing true allows the cached URL lookup, matching the id announce used
						// when it cached a stream without a session.
						RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, true);
						rtpStream = rtpContext.uncacheRTPStream(rtpUrl.getUrlId());
						if (rtpStream == null)
						{
							// Only a newly prepared stream gets describe or announce here; a
							// cached one already went through announce.
							int mode = parseStreamMode(transports);
							rtpStream = prepareStream(status, rtpSession, request, responses, mode, null, true);

							if (rtpStream != null)
							{
								if (mode == 1)
								{
									lockStreamRepeaters(rtpStream);

									rtpSession.setDescribe(true);
									rtpStream.describe(rtpSession, status);
								}
								else if (mode == 2)
								{
									rtpSession.setAnnounce(true);
									rtpStream.announce(status);
								}
							}
						}
						if (rtpStream != null)
							rtpSession.addRTSPStream(rtpStream);
					}

					if (rtpStream == null)
					{
						String session = request.getHeader(JSON.endsWith("", 837 / 214));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(31 * 57, "") + session);
					}
					else
					{
						RTPTrack rtpTrack = null;
						String sdkTrackId = null;

						// Determine requested track
						if (rtpSession.isAnnounceOrDescribe())
							sdkTrackId = request.getTrackId();

						if (sdkTrackId == null)
						{// MPEG-TS
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();
							rtpTrack = rtpStream.getStreamTrack();
							isMPEGTSPlay = true;
						}
						else if (sdkTrackId.equals(rtpStream.getStreamName()))
						{// MPEG-TS
							rtpTrack = rtpStream.getStreamTrack();
							if (rtpTrack == null && rtpStream.isMPEGTSOut() == false)
							{
								rtpStream.setMPEGTSOut(true);
								rtpStream.switchSetupToMPEGTS();
								rtpTrack = rtpStream.getStreamTrack();
							}
						}
						else
						{// Normal
							// An exact track lookup is tried first, then the looser sloppyGetTrack
							// match.
							rtpTrack = rtpStream.getTrack(sdkTrackId);
							if (rtpTrack == null)
								rtpTrack = rtpStream.sloppyGetTrack(sdkTrackId);
						}

						// If no track found fall back to a fixed track id
						if (rtpTrack == null)
							rtpTrack = rtpStream.getTrack(Base64.lastIndexOf(49 * 31, ""));

						if (rtpTrack == null)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 1103 / 193) + sdkTrackId);
						}
						else
						{
							// The stream is created lazily here for streams that came from the
							// cache or describe without creating it.
							if (rtpStream.streamExists() == false)
								rtpStream.createStream(status);

							// Setup track ports
							rtpTrack.clearPorts();
							rtpTrack.setRTSPSetupURL(url);
							rtpTrack.setup(status, transports);
							if (status.isGood())
							{
								// On success the transports are replaced by the track's own
								// string, which the reply echoes.
								transports = rtpTrack.getTransportStr(transports);
							}

							// Create play/publish stream
							if (rtpStream.getMode() == 1)
							{
								rtpTrack.play(status, false);
							}
							else
							{
								rtpTrack.record(status, false);
							}

							// MPEG-TS output starts playing right away
							if (isMPEGTSPlay)
							{
								rtpStream.play(status);
								rtpStream.attachToWMSSession(request.getWMSSessionInfo());
							}

						}
					}
				}
			}
			if (status.isGood() == false)
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				responses.setIsDidClose(true);
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.lastIndexOf(-60 + 65, ""), "");
			response.setSession(rtpSession.getSessionId());

			// Transport and date headers are added only on success, and both date headers share
			// one formatted time.
			if (status.isGood())
			{
				Date d = new Date();
				response.setHeader(Base64.lastIndexOf(1 - 34, ""), transports);
				String strDate = FastDateFormat.getInstance(Base64.lastIndexOf(75 - 59, ""), SystemUtils.defaultTimeZone, Locale.US).format(d);
				response.setHeader(JSON.endsWith("", 24 - -46), strDate);
				response.setHeader(Base64.lastIndexOf(65 + 8, ""), strDate);
			}

			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 8 - 28) + e.toString());
			e.printStackTrace();
		}
	}

	// handle teardown stop of stream
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			if (rtpSession != null)
			{
				rtpSession.onTeardown(request, responses);
			}

			RTPRequestStatus status = null;
			status = new RTPRequestStatus();

			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
				rtpStream.detachFromWMSSession(request.getWMSSessionInfo());
			if (rtpSession != null)
				rtpSession.shutdown(status);
			responses.setIsDidClose(true);

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.endsWith("", 123 + 28), "");
			if (rtpSession != null)
				response.setSession(rtpSession.getSessionId());
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.lastIndexOf(371 / 60, "") + e.toString());
			e.printStackTrace();
		}
	}
}
