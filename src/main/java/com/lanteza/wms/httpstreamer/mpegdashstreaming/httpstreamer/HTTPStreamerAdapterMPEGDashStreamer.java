/*
 * Serves MPEG-DASH manifests and media chunks over the server's HTTP connections, and closes
 * connections that sit idle or whose writes stall. service is the entry point: for messages of
 * type 3 it retries a parked request or applies the idle and keep-alive timeouts, and for all
 * other messages it calls serviceMsg, which picks onManifest or onMediaFile by the request's
 * filename suffix. Both handlers split the URL into application, instance, stream and chunk id,
 * then find or create an HTTP streamer session and validate it. They then write a response, answer
 * 403 or redirect, or park the request in the connection's RtmpSessionInfo so a later type-3
 * message retries it; anything else ends as 404. Settings read once in init are shared by every
 * request, and the base class field lastHTTPOriginLicenseCheck throttles one check across all
 * requests.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * HTTP streamer adapter for MPEG-DASH that also acts as its own session factory. onManifest and
 * onMediaFile pass this object to getOrCreateSession, and createHTTPSessionInstance hands back
 * HTTPStreamerSessionMPEGDash objects, which the handlers then cast to when building indexes and
 * logging chunks.
 */
public class HTTPStreamerAdapterMPEGDashStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Class used to obtain the logger for every log call in this adapter.
	 */
	private final static Class<HTTPStreamerAdapterMPEGDashStreamer> logClass = HTTPStreamerAdapterMPEGDashStreamer.class;

	/**
	 * Gates the verbose debug and info lines in every handler. init sets it from two properties
	 * and forces it on when the logger's debug level is enabled.
	 */
	protected boolean debugLog = false;

	/**
	 * Adapter-wide redirect defaults. They are only a starting point: onManifest layers the HTTP
	 * streamer context properties and then the application instance properties over them, and only
	 * when HTTP origin mode is off.
	 */
	protected boolean mpegdashHttpRedirectEnabled = false;
	/**
	 * Status code used for manifest redirects unless the 302 override in onManifest applies.
	 */
	protected int mpegdashHttpRedirectDefaultStatusCode = 307;
	protected boolean mpegdashHttpRedirectDisableStatusCode302Override = false;

	/**
	 * Age limit in milliseconds for a parked request. service drops a retried request that is
	 * still pending after this long and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle limit in milliseconds for connections flagged close-on-idle by their request headers.
	 * It applies only while nothing is queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit in milliseconds for the other connections. It also bounds how long a non-empty
	 * write queue may keep the same size before service closes the connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Names of the query parameters that carry play start, play duration and ngrp. The handlers
	 * look up these keys in the parsed query map, and init may replace them from properties.
	 */
	protected String playStartQueryParameter = JSON.endsWith("", 13*57);
	protected String playDurationQueryParameter = JSON.endsWith("", -3-(-64));
	protected String ngrpQueryParameter = Base64.lastIndexOf(13*49, "");
	/**
	 * Content-Type sent with every manifest response. init may override it from a property.
	 */
	protected String playlistMimeType = Base64.lastIndexOf(82+103, "");

	/**
	 * Query parameter naming the caption languages. init does not override it; only
	 * getTimedTextRequest reads it.
	 */
	protected String captionLanguageQueryParameter = Base64.lastIndexOf(1420/219, "");

	/**
	 * Calls the base init first so getProperties holds this adapter's properties, then reads each
	 * setting. Every lookup passes the field's current value as its default, so a missing property
	 * keeps the value from the field initializer.
	 */
	@Override
	public void init()
	{
		super.init();
		
		// Sets session protocol 4 on the base adapter before any session is created.
		setSessionProtocol(4);

		playlistMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(1525/224, ""), playlistMimeType);

		// Timeouts are in milliseconds and are compared directly against System.currentTimeMillis
		// differences in service.
		requestTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(37*9, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.lastIndexOf(15-3, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(1659/251, ""), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 57*53), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(60-(-3), ""), playDurationQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(-62-(-3), ""), ngrpQueryParameter);

		// Adapter-level redirect settings. These are only defaults for the per-application lookups
		// in onManifest.
		mpegdashHttpRedirectEnabled = getProperties().getPropertyBoolean(JSON.endsWith("", 45-59), mpegdashHttpRedirectEnabled);
		mpegdashHttpRedirectDefaultStatusCode = getProperties().getPropertyInt(JSON.endsWith("", 595/171), mpegdashHttpRedirectDefaultStatusCode);
		mpegdashHttpRedirectDisableStatusCode302Override = getProperties().getPropertyBoolean(Base64.lastIndexOf(59*19, ""), mpegdashHttpRedirectDisableStatusCode302Override);

		// property for detailed logging printouts for debugging.
		debugLog = getProperties().getPropertyBoolean(JSON.endsWith("", -38-(-17)), debugLog);
		// The second property gets the first lookup's result as its default, so when both
		// properties are set the second one wins. An enabled debug level on the logger then turns
		// logging on no matter what either property says.
		debugLog = getProperties().getPropertyBoolean(JSON.endsWith("", 125-95), debugLog);
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Delegates the URI decision to the base adapter and, when debugLog is on, logs the URI
	 * together with the verdict.
	 */
	@Override
	public boolean canHandle(String uri)
	{
		int q = uri.indexOf("");
		if (q >= 0)
			uri = uri.substring(0, q);
		
		boolean isValid = super.canHandle(uri);
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf(421/100, "")+uri+Base64.lastIndexOf(665/188, "")+isValid);
		return isValid;
	}

	/**
	 * Entry point for every message on an HTTP connection. The current time is read once and
	 * passed down as lastHTTPOriginLicenseCheck, so all checks in one call see the same timestamp.
	 * Type-3 messages carry no request of their own: they either retry the request parked in
	 * RtmpSessionInfo or run the idle-connection checks.
	 */
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		long lastHTTPOriginLicenseCheck = System.currentTimeMillis();
		if (requestMessage.getType() == 3)
		{
			// Per-connection state kept as an IoSession attribute: the parked request, the
			// close-on-idle flag, the write-queue tracker and the set of HTTP streamer sessions
			// served on this connection.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(86+4, ""));

			// Taking the request and clearing it in one call means each parked request is retried
			// once per type-3 message. If the handler parks it again, isPendingRequest becomes
			// true below.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(lastHTTPOriginLicenseCheck, session, pendingRequest, responseMessage);
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Age is measured from the request's creation time, not from the last retry.
					// With createTime 1000, now 9500 and requestTimeout 8000, the age is 8500 >
					// 8000, so the request is dropped and a 404 is set.
					if (lastHTTPOriginLicenseCheck - pendingRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(922/215, "")+requestTimeout);
						pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
						responseMessage.setResponseCode(404);
					}
				}
			}
			else
			{
				// Milliseconds since the connection last read or wrote anything.
				long lastIoTime = lastHTTPOriginLicenseCheck - session.getLastIoTime();
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				boolean connectionClosed = false;
				// Nothing is queued for writing, so the stall tracker is reset to its -1 sentinel
				// and only the idle time matters.
				if (scheduledWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						// Close-on-idle connections get the short tcpTimeToLive limit (500 ms by
						// default). connectionClosed stays false on this path, so the attached
						// HTTP sessions below are still touched.
						if (lastIoTime >= tcpTimeToLive)
						{
							//cancel this one so client can reconnect
							session.close();
						}
					}
					else
					{
						// Connections without the close-on-idle flag may stay idle up to
						// tcpKeepAliveTimeout (5000 ms by default).
						if(lastIoTime >= tcpKeepAliveTimeout)
						{
							session.close();
							connectionClosed = true;
						}
					}
				}
				else
				{
					// Bytes are queued, so the code watches whether the queue size changes. A
					// queue that keeps the same size counts as a stalled write.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// A fresh tracker (-1) or any change in the queued count restarts the stall
					// clock at the current time.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != scheduledWriteBytes)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(lastHTTPOriginLicenseCheck);
					}
					else
					{
						// Example: 4000 bytes queued at t=0 and still exactly 4000 at t=5001 with
						// the default tcpKeepAliveTimeout of 5000 exceeds the limit, so the
						// connection is closed.
						if (lastHTTPOriginLicenseCheck - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							connectionClosed = true;
						}
					}
				}
				
				// On a connection still open, every HTTP streamer session served here is touched
				// with the current time on each type-3 message, even when no request arrives.
				if (!connectionClosed)
				{
					Set<IHTTPStreamerSession> httpSessionList = rtmpSessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : httpSessionList)
						httpSession.touch(lastHTTPOriginLicenseCheck);
				}
			}
		}
		else
		{
			// Messages of any type other than 3 are real requests and go straight to the
			// dispatcher.
			serviceMsg(lastHTTPOriginLicenseCheck, session, requestMessage, responseMessage);
		}
	}

	/**
	 * Wraps the RTMP-level messages in HTTP request and response adapters, records the
	 * connection's close-on-idle preference and dispatches by filename suffix. Any exception is
	 * logged and swallowed, so the caller never sees it; the response keeps whatever state it had
	 * when the exception was thrown.
	 */
	public void serviceMsg(long lastHTTPOriginLicenseCheck, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 53-63));
			String reqUri = requestMessage.getPath();

			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf(75-54, "")+reqUri);

			// onManifest and onMediaFile later cast the request and response back to these
			// concrete classes for byte ranges and the underlying RTMP request, so these wrapper
			// types must be used.
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(requestMessage);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(responseMessage);

			// When the base check rejects the request it has already set the response, so this
			// method only stops.
			if (!checkValidRequest(httpRequest, httpResponse))
				return;
		
			IVHost vhost = requestMessage.getVHost();

			// The Connection header is re-read on every request, so the flag service uses for its
			// idle timeout always reflects the latest request on the connection.
			String connectionHeader = httpRequest.getHeader(Base64.lastIndexOf(31*39, ""));
			boolean closeOnIdle = false;
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(Base64.lastIndexOf(89+62, "")))
			{
				closeOnIdle = true;
			}
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			int q = reqUri.indexOf("");
			if (q>=0)
			{
				reqUri = reqUri.substring(0, q);
			}

			// Three filename suffixes are treated as media chunks and one as a manifest. A path
			// matching none of them gets no handling here, and the response is left as it was.
			if (reqUri.endsWith(JSON.endsWith("", -62-(-5))) || reqUri.endsWith(JSON.endsWith("", 51-(-57))) || reqUri.endsWith(JSON.endsWith("", 14-13)) )
			{
				onMediaFile(lastHTTPOriginLicenseCheck, session, vhost, httpRequest, httpResponse);
			}
			else if (reqUri.endsWith(Base64.lastIndexOf(46-34, "")))
			{
				onManifest(lastHTTPOriginLicenseCheck, session, vhost, httpRequest, httpResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(1232/210, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the given session unchanged when it is non-null. Otherwise it builds a new
	 * HTTPStreamerSessionMPEGDash, filled from the request when one is given, which this class
	 * never adds to the connection's session set. onManifest uses these sessions only so
	 * resolveStreamName has a session to read before the real session is known to exist.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest httpRequest)
	{
		if (httpStreamerSession == null)
		{
			httpStreamerSession = new HTTPStreamerSessionMPEGDash();
			if (httpRequest != null)
			{
				httpStreamerSession.extractHTTPRequestInfo(httpRequest);
			}
		}
		return httpStreamerSession;
	}

	/**
	 * Answers a manifest request. It first resolves the stream and, depending on whether the
	 * application is DVR, live repeater or live, checks that the source is ready, parking the
	 * request (pendingRequest) when it is not. It then validates the session, may redirect, and
	 * fills a manifest template from the session's index. Every break out of requestHandling
	 * leaves didHandleRequest false, so the block after the try sets a 404 or parks the request.
	 */
	public void onManifest(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean didHandleRequest = false;
		boolean pendingRequest = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(355/116, ""));

		IHTTPStreamerSession httpStreamerSession = null;		
		boolean didCreate = false;
		// Cache shared by every determineDvrStreamVersion call in this request, so the stream
		// names of one multi-bitrate index resolve their versions through one lookup table.
		HashMap<String, String> dvrStreamManagerLookup = new HashMap<String, String>();
		DvrPlaylistRequest dvrPlaylistRequest = null;
		IDvrMbrPlaylistAlignment dvrMbrAlignment = null;

		requestHandling:
		try
		{
			// The request path is read from a request header and URL-decoded before parsing.
			String reqUri = httpRequest.getHeader(Base64.lastIndexOf(893/186, ""));
			if (reqUri != null)
			{
				reqUri = HTTPStreamerUtils.urlDecode(reqUri);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 45*45)+reqUri);

				String httpProtocol = httpRequest.getProtocol();
				// Splits the decoded path into application, instance, stream name and query
				// string; the lowercased filename is parsed separately into a chunk id.
				MPEGDashStreamingURL streamingURL = new MPEGDashStreamingURL(reqUri, true);
				String appName = streamingURL.getAppName();
				String appInstanceName = streamingURL.getAppInstanceName();
				String streamName = streamingURL.getStreamName();
				String queryStr = streamingURL.getQueryStr();
				String httpExtension = getRequestFilename(reqUri);
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

				// The manifest profile and id from the filename later pick which manifest the
				// index returns through getManifest.
				MPEGDashChunkId chunkId = MPEGDashChunkId.parseFilename(httpExtension);
				int manifestProfile = chunkId.getManifestProfile();
				int manifestId = chunkId.getManifestId();
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(53*19, "")+chunkId.toManifestString());
				
				String requestContextStr = "" + reqUri + Base64.lastIndexOf(-63-17, "") + appName + "" + appInstanceName;
				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				// With no HTTP streamer context for the application and instance, only a warning
				// is logged, and the request ends as a 404.
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(715/207, "")+requestContextStr+JSON.endsWith("", 36-33)+appName + "" + appInstanceName+Base64.lastIndexOf(806/124, ""));
				}
				else
				{
					// The context for this adapter is assumed to be the MPEG-DASH streamer type; a
					// different type would throw ClassCastException, which the outer catch logs
					// before the request ends as a 404.
					HTTPStreamerApplicationContextMPEGDashStreamer httpStreamerApplicationContextMPEGDash = (HTTPStreamerApplicationContextMPEGDashStreamer)httpStreamerAppContext;

					// Base for absolute URLs in manifests and redirects. The context's playlist
					// host domain wins over the Host header, both are prefixed with the context's
					// playlist protocol, and the value stays empty when neither is set.
					String requestHost = "";
					String hostContext = httpStreamerApplicationContextMPEGDash.getPlaylistHostDomain();
					String hostHeader = httpRequest.getHeader(Base64.lastIndexOf(625/199, ""));
					if (hostContext != null)
						requestHost = httpStreamerApplicationContextMPEGDash.getPlaylistHostProtocol()+hostContext;
					else if (hostHeader != null)
						requestHost = httpStreamerApplicationContextMPEGDash.getPlaylistHostProtocol()+hostHeader;
					
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					MediaStreamMap mediaStreamMap = null;
					HTTPStreamerStreamNameParts resolvedClientStreamName = null;
					String resolvedStreamName = null;
					
					// Application mode flags. isDvr also depends on the query string, and
					// dvrStoreName is derived from the DVR and repeater flags.
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryStrMap);
					String dvrStoreName = determineDvrId(isDvr, isRepeater);

					TimedTextRequest ttr = getTimedTextRequest(appInstance, queryStrMap);

					// The session id embedded in the filename wins. The query string is parsed
					// only when the filename carries none, and a null result leaves the empty id
					// in place.
					String sessionId = chunkId.getSessionId();
					if (sessionId.length() <= 0)
					{
						String sessionId2 = parseSessionId(queryStr);
						if (sessionId2 != null)
							sessionId = sessionId2;
					}
					// This parameter is removed before the map is filtered and re-encoded into
					// manifest URLs, so it is not passed on to those URLs.
					queryStrMap.remove(Base64.lastIndexOf(53+2, ""));
					
					boolean isHTTPOriginOn = httpStreamerAppContext.isHTTPOriginOn();

					// With HTTP origin mode on, a check runs at most once every 5000 ms across all
					// requests; a negative timestamp means it has not run yet. The timestamp is
					// stored before the check, so after a failure the next 5 seconds of requests
					// skip it. Any exception inside becomes a LicensingException, which the outer
					// catch logs, and the request then ends as a 404.
					if (isHTTPOriginOn)
					{
						// skip access check if we were called too soon
						if (super.lastHTTPOriginLicenseCheck < 0 || lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck > 5000)
						{
							super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
							try 
							{
								String mode1 = (String)MediaStreamBase.sinfo.get("");
								BigInteger s = (BigInteger)MediaStreamBase.sinfo.get("");
								String p = RTMPRequestAdapter.fS(s.toByteArray(), mode1);
								if (p.indexOf(Base64.lastIndexOf(467/110, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && p.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", 76+114))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception e2)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}
					
					// Looks up the session by id or creates one through this adapter's factory.
					// The session may come back null, which is checked further down; didCreate
					// tells whether it is new.
					HTTPSessionGetResponse httpSessionGet = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionId, streamDomainStr, isHTTPOriginOn, lastHTTPOriginLicenseCheck);
					httpStreamerSession = httpSessionGet.httpStreamerSession;
					didCreate = httpSessionGet.didCreate;
					
					// Redirect settings default to off and 307 and are resolved only when HTTP
					// origin mode is off. The adapter field feeds the context properties, and
					// their result feeds the application instance properties, so the innermost
					// setting that exists wins.
					boolean hlsHttpRedirectEnabled = false;
					boolean hlsHttpRedirectDisabledStatusCode302Override = false;
					int hlsHttpRedirectStatusCode = 307; 

					if (!isHTTPOriginOn)
					{
						Boolean mpegdashHttpRedirectEnabled_appSetting = mpegdashHttpRedirectEnabled;
						Boolean mpegdashHttpRedirectDisableStatusCode302Override_appSetting = mpegdashHttpRedirectDisableStatusCode302Override;
						int mpegdashHttpRedirectDefaultStatusCode_appSetting = mpegdashHttpRedirectDefaultStatusCode;

						mpegdashHttpRedirectEnabled_appSetting = httpStreamerApplicationContextMPEGDash.getProperties().getPropertyBoolean(JSON.endsWith("", 11*37), mpegdashHttpRedirectEnabled_appSetting);
						mpegdashHttpRedirectDisableStatusCode302Override_appSetting = httpStreamerApplicationContextMPEGDash.getProperties().getPropertyBoolean(JSON.endsWith("", 90-51), mpegdashHttpRedirectDisableStatusCode302Override_appSetting);					
						mpegdashHttpRedirectDefaultStatusCode_appSetting = httpStreamerApplicationContextMPEGDash.getProperties().getPropertyInt(JSON.endsWith("", 115+48), mpegdashHttpRedirectDefaultStatusCode_appSetting);					

						hlsHttpRedirectEnabled = appInstance.getProperties().getPropertyBoolean(Base64.lastIndexOf(105+84, ""), mpegdashHttpRedirectEnabled_appSetting);
						hlsHttpRedirectDisabledStatusCode302Override = appInstance.getProperties().getPropertyBoolean(JSON.endsWith("", 42+61), mpegdashHttpRedirectDisableStatusCode302Override_appSetting);
						hlsHttpRedirectStatusCode = appInstance.getProperties().getPropertyInt(Base64.lastIndexOf(-4+92, ""), mpegdashHttpRedirectDefaultStatusCode_appSetting);
					}

					// DVR readiness gate. The name is resolved with a throwaway session. For
					// content type 2 every stream in the index needs a stream manager, a stream
					// store and a ready playlist; otherwise only the single resolved stream is
					// checked.
					if (isDvr)
					{
						IHTTPStreamerSession tmpHTTPStreamerSession = createPhantomSessionIfNeeded(null, httpRequest);

						resolvedClientStreamName = resolveStreamName(tmpHTTPStreamerSession, appInstance, isRepeater, streamName);
						resolvedStreamName = resolvedClientStreamName.resolvedName;
						if (resolvedStreamName == null)
							break requestHandling;
						
						if (appInstance.getMediaReaderContentType(resolvedClientStreamName.streamExt) == 2)
						{
							IHTTPStreamerMPEGDashIndex httpStreamerMPEGDashIndex = null;
							if (httpStreamerSession != null)
							{
								httpStreamerMPEGDashIndex = ((HTTPStreamerSessionMPEGDash)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, resolvedClientStreamName.streamExt, resolvedClientStreamName.resolvedName);
							}
							else
							{
								httpStreamerMPEGDashIndex = HTTPStreamerSessionMPEGDash.createIndexLive(httpStreamerAppContext, null, streamName, resolvedClientStreamName.streamExt, resolvedClientStreamName.resolvedName);
							}
							// An index that is missing or lists no bitrates ends the request as a
							// 404, not as a parked request.
							if (httpStreamerMPEGDashIndex == null || httpStreamerMPEGDashIndex.getBitratesStrings().isEmpty())
								break requestHandling;
							
							Iterator<String> MediaStreamsItr = httpStreamerMPEGDashIndex.getStreamNames().iterator();
							List<IDvrStreamStore> dvrStreamStoreList = new ArrayList<IDvrStreamStore>();
							// Every stream name is visited even after a miss (continue instead of
							// break), so a repeater starts every source before the request is
							// parked.
							while (MediaStreamsItr.hasNext())
							{
								String streamNameItem = MediaStreamsItr.next();	
								if (isRepeater)
									startDvrRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameItem));

								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStoreName, streamNameItem, true);
								if (dvrStreamManager == null)
								{
									pendingRequest = true;
									continue;
								}
								
								String dvrStreamVersion = null;
								// An existing session reuses the stream version and playlist
								// request stored in its DvrSessionInfo, which keeps later
								// manifests on the same recording as the first one.
								if (!didCreate && httpStreamerSession != null)
								{
									DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
									if (dvrSessionInfo != null)
									{
										dvrStreamVersion = dvrSessionInfo.getStreamVersionName(streamNameItem, false);
										dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
									}
								}
								
								if (dvrStreamVersion == null)
									dvrStreamVersion = determineDvrStreamVersion(dvrStreamManagerLookup, dvrStreamManager, streamNameItem);
								
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null)
								{
									pendingRequest = true;
									continue;
								}
								
								dvrStreamStoreList.add(dvrStreamStore);
							}
							
							if (pendingRequest)
								break requestHandling;
							
							// The playlist request is built from the stream stores and query only
							// when the session did not already supply one; a null result parks the
							// request.
							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStoreList, queryStrMap);
							if (dvrPlaylistRequest == null)
							{
								pendingRequest = true;
								break requestHandling;
							}
							
							// The multi-bitrate alignment for these bitrates and stores is stored
							// later as an id in the new session's DvrSessionInfo.
							if (dvrMbrAlignment == null)
								dvrMbrAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpStreamerAppContext, httpStreamerMPEGDashIndex.getBitratesLongs(), dvrStreamStoreList);
							
							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStoreList, dvrPlaylistRequest))
							{
								pendingRequest = true;
								break requestHandling;
							}
						}
						else
						{
							if (isRepeater)
								startDvrRepeat(httpStreamerAppContext, resolvedClientStreamName.repeaterName);

							String dvrStreamName = resolvedClientStreamName.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStoreName, dvrStreamName, true);
							if (dvrStreamManager == null)
							{
								pendingRequest = true;
								break requestHandling;
							}
	
							String dvrStreamVersion = null;
							if (!didCreate)
							{
								DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
								if (dvrSessionInfo != null)
								{
									dvrStreamVersion = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
									dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
								}
							}
							
							if (dvrStreamVersion == null)
								dvrStreamVersion = determineDvrStreamVersion(dvrStreamManagerLookup, dvrStreamManager, dvrStreamName);
	
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
							if (dvrStreamStore == null)
							{
								pendingRequest = true;
								break requestHandling;
							}
							
							if (dvrPlaylistRequest == null)
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryStrMap);
			
							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
							{
								pendingRequest = true;
								break requestHandling;
							}
						}
				
					}
					else if (isRepeater && isLive)
					{
						mediaStreamMap = appInstance.getStreams();

						IHTTPStreamerSession tmpHTTPStreamerSession = createPhantomSessionIfNeeded(null, httpRequest);
						resolvedClientStreamName = resolveStreamName(tmpHTTPStreamerSession, appInstance, isRepeater, streamName);
						resolvedStreamName = resolvedClientStreamName.resolvedName;
						if (resolvedStreamName == null)
							break requestHandling;

						if (appInstance.getMediaReaderContentType(resolvedClientStreamName.streamExt) == 2)
						{
							if (!doesFileExist(httpStreamerApplicationContextMPEGDash, streamName, resolvedClientStreamName.streamExt, resolvedClientStreamName.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
								break requestHandling;

							IHTTPStreamerMPEGDashIndex httpStreamerMPEGDashIndex = null;
							if (httpStreamerSession != null)
							{
								httpStreamerMPEGDashIndex = ((HTTPStreamerSessionMPEGDash)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, resolvedClientStreamName.streamExt, resolvedClientStreamName.resolvedName);
							}
							else
							{
								httpStreamerMPEGDashIndex = HTTPStreamerSessionMPEGDash.createIndexLive(httpStreamerAppContext, null, streamName, resolvedClientStreamName.streamExt, resolvedClientStreamName.resolvedName);
							}
							if (httpStreamerMPEGDashIndex == null)
								break requestHandling;

							Iterator<String> MediaStreamsItr = httpStreamerMPEGDashIndex.getStreamNames().iterator();
							while (MediaStreamsItr.hasNext())
							{
								String streamNameItem = MediaStreamsItr.next();	
								if (isRepeater)
									startLiveStreamRepeat(httpStreamerAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameItem));

								// The packetizer is only looked up, never created (last argument
								// false). A missing or not-yet-ready packetizer marks the request
								// pending so a later type-3 message retries it.
								LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)mediaStreamMap.getLiveStreamPacketizer(streamNameItem, super.liveStreamPacketizer, false);
								if (liveStreamPacketizerMPEGDash == null)
								{
									pendingRequest = true;
									continue;
								}
								if (!liveStreamPacketizerMPEGDash.isPlaylistReady())
								{
									pendingRequest = true;
									continue;
								}
							}

							if (pendingRequest)
								break requestHandling;
						}
						else 
						{
							if (isRepeater)
								startLiveStreamRepeat(httpStreamerAppContext, resolvedClientStreamName.repeaterName);
	
							LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)mediaStreamMap.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizerMPEGDash == null)
							{
								pendingRequest = true;
								break requestHandling;
							}
	
							if (!liveStreamPacketizerMPEGDash.isPlaylistReady())
							{
								pendingRequest = true;
								break requestHandling;
							}
						}
					}
					else if (isLive)
					{
						mediaStreamMap = appInstance.getStreams();

						IHTTPStreamerSession tmpHTTPStreamerSession = createPhantomSessionIfNeeded(null, httpRequest);
						resolvedClientStreamName = resolveStreamName(tmpHTTPStreamerSession, appInstance, isRepeater, streamName);
						resolvedStreamName = resolvedClientStreamName.resolvedName;
						if (resolvedStreamName == null)
							break requestHandling;
				
						if (appInstance.getMediaReaderContentType(resolvedClientStreamName.streamExt) != 2)
						{
							LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)mediaStreamMap.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizerMPEGDash == null)
							{
								if (isRepeater)
									pendingRequest = true;
								break requestHandling;
							}
							
							if (!liveStreamPacketizerMPEGDash.isPlaylistReady())
							{
								pendingRequest = true;
								break requestHandling;
							}
						}
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(23*45, "")+sessionId);

					// The name is resolved again, now with the real session when there is one, and
					// the manifest is built from this result.
					IHTTPStreamerSession tmpHTTPStreamerSession = createPhantomSessionIfNeeded(httpStreamerSession, httpRequest);
					resolvedClientStreamName = resolveStreamName(tmpHTTPStreamerSession, appInstance, isRepeater, streamName);
					resolvedStreamName = resolvedClientStreamName.resolvedName;
					if (resolvedStreamName == null)
						break requestHandling;

					// Without a session only a warning is logged and nothing is written, so the
					// request ends as a 404.
					if (httpStreamerSession == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 1622/252)+reqUri+JSON.endsWith("", 57*5)+appName + "" + appInstanceName);
					}
					else
					{
						// A new session records the resolved extension and name. DVR sessions also
						// get a DvrSessionInfo holding the store name, the playlist request and
						// the alignment id, which the reuse code above reads on later requests.
						if (didCreate)
						{
							httpStreamerSession.setStreamExt(resolvedClientStreamName.streamExt);
							httpStreamerSession.setStreamName(resolvedClientStreamName.resolvedName);

							if (isDvr)
							{
								String mbrAlignmentId = null;
								if (dvrMbrAlignment != null)
									mbrAlignmentId = dvrMbrAlignment.getId();
								
								DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrStoreName, null, dvrPlaylistRequest, mbrAlignmentId);
								httpStreamerSession.setDvrSessionInfo(dvrSessionInfo);
							}
						}
						
						// The query string is filtered by the context and re-assembled once, then
						// later embedded in the manifest.
						Map<String, String> httpStreamerAdapterQueryStr = httpStreamerAppContext.filterQueryStr(queryStrMap);
						String filteredQueryStr = HTTPUtils.assembleQueryStr(httpStreamerAdapterQueryStr);
						
						// Attaching the session to the connection lets service touch it on each
						// type-3 message.
						rtmpSessionInfo.addHTTPSession(httpStreamerSession);

						// The first two branches do nothing. The DVR and live branches after them
						// re-check the stream manager and store, or the packetizer, for the
						// remaining combinations, parking the request for repeaters and logging a
						// warning otherwise.
						if (isDvr && (!isRepeater || appInstance.getMediaReaderContentType(resolvedClientStreamName.streamExt) == 2))
						{
							// already handled above...
						}
						else if (isLive && (!isRepeater || appInstance.getMediaReaderContentType(resolvedClientStreamName.streamExt) == 2))
						{
							// already handled above...
						}
						else if (isDvr)
						{
							if (isRepeater)
								startDvrRepeat(httpStreamerAppContext, resolvedClientStreamName.repeaterName);
							
							String dvrStreamName = resolvedStreamName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStoreName, dvrStreamName, true);
							if (dvrStreamManager == null)
							{
								if (isRepeater)
									pendingRequest = true;
								else
									WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 3-(-31)), JSON.endsWith("", 63*9), reqUri, dvrStreamName));
								break requestHandling;
							}

							String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion); 
							if (dvrStreamStore == null)
							{
								if (isRepeater)
									pendingRequest = true;
								else
									WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(580/169, ""), Base64.lastIndexOf(29-1, ""), reqUri, dvrStreamName, dvrStreamVersion));
								break requestHandling;
							}
						}
						else if (isLive) 
						{
							if (isRepeater)
								startLiveStreamRepeat(httpStreamerAppContext, resolvedClientStreamName.repeaterName);
							
							MediaStreamMap mediaStreamMap2 = appInstance.getStreams();
							ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap2.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (isRepeater)
									pendingRequest = true;
								else
									WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(29*51, "")+reqUri+Base64.lastIndexOf(7-1, "")+resolvedStreamName);
								break requestHandling;
							}
						}
						else
						{
							// handle all remaining VOD request...
						}

						// markSessionValid reports two results. An invalid session gets a logged
						// 403, and a valid but inactive one gets a silent 403.
						boolean isValid = false;
						boolean isActive = false;

						if (httpStreamerSession != null)
						{
							HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, resolvedStreamName, resolvedClientStreamName.streamExt, queryStr, JSON.endsWith("", 58-17), httpStreamerSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLive);
							isValid = sessionValid.isValidated;
							isActive = sessionValid.isActive;
						}

						if (!isValid)
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 60-48)+reqUri+JSON.endsWith("", 105/34));
							httpResponse.setResponseCode(403);
							didHandleRequest = true;
							return;
						}
						else if (!isActive)
						{
							httpResponse.setResponseCode(403);
							didHandleRequest = true;
							return;
						}
						
						// The create notification fires once per session, because the flag is
						// cleared when it is read.
						if (httpStreamerSession.getAndClearNotifyCreate())
							notifySessionCreate(httpStreamerSession, appInstance);
						
						// A per-request ngrp query parameter overrides the session's value.
						String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP(); 
						String ngrp_param = (String)queryStrMap.get(ngrpQueryParameter);
						if (ngrp_param != null)
							ngrp = ngrp_param;
						
						// Defaults are start 0 and duration -1; session values replace them, and
						// query parameters replace those. A value that does not parse is ignored:
						// playStart "abc" with a session value of 0 stays 0.
						long playStart = 0;
						long playDuration = -1;
						if (httpStreamerSession != null)
						{
							playStart = httpStreamerSession.getPlayStart();
							playDuration = httpStreamerSession.getPlayDuration();
						}
						
						String playStartString = queryStrMap.get(playStartQueryParameter);
						if (playStartString != null)
						{
							try
							{
								playStart = Long.parseLong(playStartString);
							}
							catch(Exception e)
							{
							}
						}
	
						String playDurationString = queryStrMap.get(playDurationQueryParameter);
						if (playDurationString != null)
						{
							try
							{
								playDuration = Long.parseLong(playDurationString);
							}
							catch(Exception e)
							{
							}
						}
						
						// The accept, redirect and stream-domain checks run in this order, and the
						// first that fails ends the request with a 403 or a redirect.
						if (!httpStreamerSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", -66-(-2))+reqUri+JSON.endsWith("", 74+103) + httpStreamerSession.getSessionId() + "");
							httpResponse.setResponseCode(403);
							didHandleRequest = true;
							return;
						}

						if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(21*17, "")+reqUri+JSON.endsWith("", 16-40) + httpStreamerSession.getSessionId() + Base64.lastIndexOf(17*61, "") + httpStreamerSession.getRedirectSessionURL());
							httpStreamerSession.doSessionRedirect(httpResponse);
							didHandleRequest = true;
							return;
						}
						
						if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(723/107, "")+reqUri+Base64.lastIndexOf(118-32, "")+httpStreamerSession.getSessionId()+Base64.lastIndexOf(57*27, "")+streamDomainStr+JSON.endsWith("", 30-18)+httpStreamerSession.validStreamDomainToString());
							httpResponse.setResponseCode(403);
							didHandleRequest = true;
							return;
						}
						
						// rewrite playlist urls and send redirect to client
						if (hlsHttpRedirectEnabled && !httpExtension.contains(JSON.endsWith("", 118+18)))
						{
							int pos = httpExtension.lastIndexOf("");
							String extTmp1 = httpExtension.substring(0, pos);
							String extTmp2 = JSON.endsWith("", 31*25) + httpStreamerSession.getSessionId();
							String extTmp3 = httpExtension.substring(pos, httpExtension.length());
							httpExtension = extTmp1+extTmp2+extTmp3;

							String locationURL = requestHost + "" + HTTPStreamerUtils.urlEncode(appName) + "" + HTTPStreamerUtils.urlEncode(appInstanceName) + "" + HTTPStreamerUtils.urlEncode(streamName) + "" + httpExtension;

							int redirectStatusCode = hlsHttpRedirectStatusCode;

							if (!hlsHttpRedirectDisabledStatusCode302Override && httpProtocol.contains(Base64.lastIndexOf(-48-(-30), "")))
								redirectStatusCode = 302;

							if (debugLog)
								WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(252/52, "")+reqUri+Base64.lastIndexOf(824/142, "")+httpStreamerSession.getSessionId()+Base64.lastIndexOf(566/103, "")+locationURL+JSON.endsWith("", 23*61)+redirectStatusCode);
							
							httpStreamerSession.doSessionRedirect(httpResponse, locationURL, null, redirectStatusCode);
							didHandleRequest = true;
							return;
						}
						
						String playlist = "";
						boolean isValidPlaylist = true;

						// Only non-DVR requests build the manifest here. Live uses the live index,
						// and VOD first checks that the file exists, then builds the index with
						// play start, duration, caption request and ngrp. In both cases
						// getManifest selects the manifest by the profile and id parsed from the
						// filename.
						if (!isDvr)
						{
							if (isLive)
							{
								IHTTPStreamerMPEGDashIndex httpStreamerMPEGDashIndex = ((HTTPStreamerSessionMPEGDash)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, resolvedClientStreamName.streamExt, resolvedClientStreamName.resolvedName);
								if (httpStreamerMPEGDashIndex == null)
									break requestHandling;

								MPEGDashProfileManifest manifestObj = httpStreamerMPEGDashIndex.getManifest(manifestProfile, manifestId);
								if (manifestObj != null)
									playlist = manifestObj.getManifest();
							}
							else
							{
								if (!doesFileExist(httpStreamerApplicationContextMPEGDash, streamName, resolvedClientStreamName.streamExt, resolvedClientStreamName.resolvedName, httpStreamerSession))
									break requestHandling;
								
								IHTTPStreamerMPEGDashIndex httpStreamerMPEGDashIndex = ((HTTPStreamerSessionMPEGDash)httpStreamerSession).getIndex(httpStreamerAppContext, httpStreamerSession, streamName, resolvedClientStreamName.streamExt, resolvedClientStreamName.resolvedName, playStart, playDuration, ttr, ngrp);
								if (httpStreamerMPEGDashIndex == null)
									break requestHandling;
								
								MPEGDashProfileManifest manifestObj = httpStreamerMPEGDashIndex.getManifest(manifestProfile, manifestId);
								if (manifestObj != null)
									playlist = manifestObj.getManifest();
							}
						}
						
						// A missing or empty manifest is never sent. For repeaters the request is
						// parked so a later type-3 message can retry it, and for other
						// applications it ends as a 404.
						if (playlist == null || playlist.length() <= 0)
						{
							if (isRepeater)
								pendingRequest = true;
							isValidPlaylist = false;
						}

						if (isValidPlaylist)
						{
							String playlistEncoded = playlist;

							if (isValidPlaylist)
							{
								// The template's placeholders are replaced with plain string
								// replacement: host, URL-encoded application, instance and stream
								// names, then the filename, session id, query string and play
								// parameters below.
								playlistEncoded = playlistEncoded.replace(Base64.lastIndexOf(362/120, ""), "");
								playlistEncoded = playlistEncoded.replace(JSON.endsWith("", 63-52), "");
								playlistEncoded = playlistEncoded.replace(Base64.lastIndexOf(41*29, ""), requestHost);
								playlistEncoded = playlistEncoded.replace(Base64.lastIndexOf(459/105, ""), HTTPStreamerUtils.urlEncode(appName));
								playlistEncoded = playlistEncoded.replace(JSON.endsWith("", 110+90), HTTPStreamerUtils.urlEncode(appInstanceName));
								playlistEncoded = playlistEncoded.replace(Base64.lastIndexOf(-47-(-17), ""), HTTPStreamerUtils.urlEncode(streamName));

								// With origin mode off, the filename used in the manifest gains
								// the session id, so chunk requests built from it can find the
								// same session.
								if (!isHTTPOriginOn && !httpExtension.contains(JSON.endsWith("", 79-27)))
								{
									int q2 = httpExtension.lastIndexOf("");
									httpExtension = httpExtension.substring(0, q2) + Base64.lastIndexOf(43-(-7), "") + httpStreamerSession.getSessionId() + httpExtension.substring(q2, httpExtension.length());
								}
								playlistEncoded = playlistEncoded.replace(Base64.lastIndexOf(109+49, ""), httpExtension);
														
								// In origin mode the session placeholders are removed, so the
								// manifest carries no session id; otherwise a session parameter is
								// filled in.
								if (isHTTPOriginOn)
								{
									playlistEncoded = playlistEncoded.replace(JSON.endsWith("", 852/191), "");
									playlistEncoded = playlistEncoded.replace(JSON.endsWith("", -58-(-12)), "");
								}
								else
								{
									playlistEncoded = playlistEncoded.replace(Base64.lastIndexOf(552/123, ""), Base64.lastIndexOf(-39-(-27), "")+httpStreamerSession.getSessionId());
								}

								playlistEncoded = playlistEncoded.replace(Base64.lastIndexOf(86-18, ""), "");
								playlistEncoded = playlistEncoded.replace(JSON.endsWith("", 43*15), "");

								String httpStreamerAdapterQueryStr2 = filteredQueryStr;
								if (httpStreamerAdapterQueryStr2 == null)
									httpStreamerAdapterQueryStr2 = "";
								if (httpStreamerAdapterQueryStr2.length() > 0)
								{
									// The filtered query string is Base64-encoded with option 8,
									// has some characters replaced, and is placed behind a prefix.
									// An empty query simply removes the placeholder.
									String queryStrEncoded = Base64.encodeBytes(httpStreamerAdapterQueryStr2.getBytes(JSON.endsWith("", -41-(-57))), 8);
									queryStrEncoded = queryStrEncoded.replace("", "");
									queryStrEncoded = queryStrEncoded.replace("", "");
									playlistEncoded = playlistEncoded.replace(JSON.endsWith("", 298/51), JSON.endsWith("", 49*55)+queryStrEncoded);
								}
								else
									playlistEncoded = playlistEncoded.replace(JSON.endsWith("", 125+108), "");

								// Play start is inserted only when positive: playStart 30000
								// becomes the prefix followed by 30000, while 0 removes the
								// placeholder.
								if (playStart > 0)
									playlistEncoded = playlistEncoded.replace(Base64.lastIndexOf(51+72, ""), Base64.lastIndexOf(-53-(-17), "")+playStart);
								else
									playlistEncoded = playlistEncoded.replace(Base64.lastIndexOf(-57-(-51), ""), "");

								// The default duration of -1, like any value up to 0, removes the
								// duration placeholder.
								if (playDuration > 0)
									playlistEncoded = playlistEncoded.replace(Base64.lastIndexOf(1503/252, ""), JSON.endsWith("", -32-(-50))+playDuration);
								else
									playlistEncoded = playlistEncoded.replace(Base64.lastIndexOf(9+25, ""), "");

								// ngrp is URL-encoded as a parameter value when present.
								if (ngrp != null)
									playlistEncoded = playlistEncoded.replace(Base64.lastIndexOf(37*9, ""), Base64.lastIndexOf(57*29, "")+HTTPStreamerUtils.urlEncodeParam(ngrp));
								else
									playlistEncoded = playlistEncoded.replace(Base64.lastIndexOf(54-(-61), ""), "");

							}

							if (isValidPlaylist)
							{
								if (httpStreamerSession != null)
									httpStreamerSession.addUserHTTPHeaders(httpResponse);
								// Manifest headers: the session's user headers, playlistMimeType,
								// the context's playlist cache control, the current HTTP date and
								// several fixed headers.
								httpResponse.setHeader(Base64.lastIndexOf(1029/247, ""), playlistMimeType);
								httpResponse.setHeader(Base64.lastIndexOf(643/138, ""), httpStreamerApplicationContextMPEGDash.getCacheControlPlaylist());
								httpResponse.setHeader(JSON.endsWith("", -15-(-27)), getHTTPDate());
								httpResponse.setHeader(Base64.lastIndexOf(5-46, ""), "");
								httpResponse.setHeader(JSON.endsWith("", 166/41), "");
								httpResponse.setHeader(Base64.lastIndexOf(-19-(-33), ""), "");
								httpResponse.setHeader(JSON.endsWith("", -58-14), "");
								// getBytes without a charset uses the platform default encoding.
								// setResponseBody honours the request's byte range.
								byte[] playlistBin = playlistEncoded.getBytes();	
								setResponseBody(playlistBin, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
								didHandleRequest = true;

								// The session's I/O counter records the manifest bytes plus the
								// header size as one message.
								if (playlistBin != null && httpStreamerSession != null)
									httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(playlistBin.length + httpResponse.getHeaderSize(), 1);
							}
									
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(51-37, "")+e.toString());
			e.printStackTrace();
		}
		
		// Runs only when the try block finishes or breaks without a response. Parking stores the
		// raw RTMP request for service to retry; otherwise the client gets a 404. The early
		// returns above skip this block.
		if (!didHandleRequest)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
			}
		}
	}

	// file name part of the request path, without query, lower case
	private final String getRequestFilename(String reqUri)
	{
		int q = reqUri.lastIndexOf("");
		if (q >= 0)
			reqUri = reqUri.substring(q+1);

		q = reqUri.indexOf("");
		if (q >= 0)
			reqUri = reqUri.substring(0, q);

		// Lowercasing means MPEGDashChunkId.parseFilename and every later check on the filename
		// see only lowercase text.
		return reqUri.toLowerCase();
	}
	
	/**
	 * Answers a media chunk request. It resolves the stream, finds or creates the session,
	 * validates it, and then, depending on the session type, fetches the chunk from the VOD or the
	 * live index and writes its fragments. Nothing in this method marks the request pending, so
	 * every unhandled path ends as a 404.
	 */
	public void onMediaFile(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean didHandleRequest = false;
		boolean pendingRequest = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(114+35, ""));

		requestHandling:
		try
		{
			String reqUri = httpRequest.getHeader(Base64.lastIndexOf(670/127, ""));		
			if (reqUri != null)
			{
				reqUri = HTTPStreamerUtils.urlDecode(reqUri);

				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(86+16, "")+reqUri);

				MPEGDashStreamingURL streamingURL = new MPEGDashStreamingURL(reqUri, true);
				String appName = streamingURL.getAppName();
				String appInstanceName = streamingURL.getAppInstanceName();
				String streamName = streamingURL.getStreamName();
				String queryStr = streamingURL.getQueryStr();
				String httpExtension = getRequestFilename(reqUri);
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

				// The chunk id parsed from the lowercased filename is later passed whole to the
				// index's getChunk, and it also supplies the response's MIME type.
				MPEGDashChunkId chunkId = MPEGDashChunkId.parseFilename(httpExtension);
				chunkId.getChunkType();
				chunkId.getChunkFormat();
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(-9-53, "")+chunkId.toChunkString());

				String requestContextStr = JSON.endsWith("", 25*55) + reqUri + JSON.endsWith("", 1071/192) + appName + "" + appInstanceName+ Base64.lastIndexOf(8+98, "");
				IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(requestContextStr);
				}
				else
				{
					HTTPStreamerApplicationContextMPEGDashStreamer httpStreamerApplicationContextMPEGDash = (HTTPStreamerApplicationContextMPEGDashStreamer)httpStreamerAppContext;
				
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					HTTPStreamerStreamNameParts resolvedClientStreamName = null;
					String resolvedStreamName = null;

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryStrMap);
					String dvrStoreName = determineDvrId(isDvr, isRepeater);

					TimedTextRequest ttr = getTimedTextRequest(appInstance, queryStrMap);

					// The filename's session id wins. Here a null result from the query string
					// replaces the empty id, unlike in onManifest.
					String sessionId = chunkId.getSessionId();
					if (sessionId.length() <= 0)
						sessionId = parseSessionId(queryStr);
					queryStrMap.remove(Base64.lastIndexOf(629/176, ""));
					
					boolean isHTTPOriginOn = httpStreamerAppContext.isHTTPOriginOn();

					// Same throttled check as in onManifest, sharing the same base class
					// timestamp, so manifest and chunk requests together trigger it at most once
					// every 5000 ms.
					if (isHTTPOriginOn)
					{
						// skip access check if we were called too soon
						if (super.lastHTTPOriginLicenseCheck < 0 || lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck > 5000)
						{
							super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
							try 
							{
								String mode1 = (String)MediaStreamBase.sinfo.get("");
								BigInteger s = (BigInteger)MediaStreamBase.sinfo.get("");
								String p = RTMPRequestAdapter.fS(s.toByteArray(), mode1);
								if (p.indexOf(Base64.lastIndexOf(-40-59, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && p.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", 29*27))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
							catch (Exception e2)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					HTTPSessionGetResponse httpSessionGet = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionId, streamDomainStr, isHTTPOriginOn, lastHTTPOriginLicenseCheck);
					IHTTPStreamerSession httpStreamerSession = httpSessionGet.httpStreamerSession;
					boolean didCreate = httpSessionGet.didCreate;
					
					// A throwaway session stands in only when getOrCreateSession returned none.
					IHTTPStreamerSession tmpHTTPStreamerSession = createPhantomSessionIfNeeded(httpStreamerSession, httpRequest);
					resolvedClientStreamName = resolveStreamName(tmpHTTPStreamerSession, appInstance, isRepeater, streamName);
					resolvedStreamName = resolvedClientStreamName.resolvedName;
					if (resolvedStreamName == null)
						break requestHandling;

					// New sessions record the resolved extension and name. DVR sessions get a
					// DvrSessionInfo holding only the application instance and store name.
					if (didCreate)
					{
						httpStreamerSession.setStreamExt(resolvedClientStreamName.streamExt);
						httpStreamerSession.setStreamName(resolvedClientStreamName.resolvedName);
						if (isDvr)
							httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrStoreName));
					}
					
					boolean isValid = false;
					boolean isActive = false;
					// A session type of 0 means unknown, and determineSessionType then derives it
					// from the live and DVR flags.
					int chunkSessionType = 0;

					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, resolvedStreamName, resolvedClientStreamName.streamExt, queryStr, Base64.lastIndexOf(366/65, ""), httpStreamerSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLive);
						isValid = sessionValid.isValidated;
						isActive = sessionValid.isActive;

						chunkSessionType = httpStreamerSession.getSessionType();
						
						// Attaching the session to the connection lets service touch it on each
						// type-3 message.
						rtmpSessionInfo.addHTTPSession(httpStreamerSession);
					}

					if (!isValid)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", -45-13)+reqUri+Base64.lastIndexOf(23*61, ""));
						httpResponse.setResponseCode(403);
						didHandleRequest = true;
						return;
					}
					else if (!isActive)
					{
						httpResponse.setResponseCode(403);
						didHandleRequest = true;
						return;
					}
					
					// The create notification fires once per session, because the flag is cleared
					// when it is read.
					if (httpStreamerSession.getAndClearNotifyCreate())
						notifySessionCreate(httpStreamerSession, appInstance);
					
					if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(750/153, "")+reqUri+Base64.lastIndexOf(10-(-40), "")+streamDomainStr+JSON.endsWith("", 3-58)+httpStreamerSession.validStreamDomainToString());
						httpResponse.setResponseCode(403);
						didHandleRequest = true;
						return;
					}
					
					// Accept and redirect checks come before any chunk work. A redirect sets
					// didHandleRequest, so no 404 follows.
					if (isActive)
					{
						if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(23-7, "")+reqUri+JSON.endsWith("", 369/61));
							httpResponse.setResponseCode(403);
							didHandleRequest = true;
							return;
						}

						if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 42-(-16))+reqUri+JSON.endsWith("", 71+80) + httpStreamerSession.getSessionId() + Base64.lastIndexOf(1+1, "") + httpStreamerSession.getRedirectSessionURL());
							httpStreamerSession.doSessionRedirect(httpResponse);
							didHandleRequest = true;
						}
						else
						{

							if (chunkSessionType == 0)
								chunkSessionType = determineSessionType(isLive, isDvr);

							// ngrp, play start and play duration are resolved exactly as in
							// onManifest, so a chunk's index is built with the same parameters as
							// the manifest that referenced it.
							String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP(); 
							String ngrp_param = (String)queryStrMap.get(ngrpQueryParameter);
							if (ngrp_param != null)
								ngrp = ngrp_param;
							
							long playStart = 0;
							long playDuration = -1;
							if (httpStreamerSession != null)
							{
								playStart = httpStreamerSession.getPlayStart();
								playDuration = httpStreamerSession.getPlayDuration();
							}
							
							String playStartString = queryStrMap.get(playStartQueryParameter);
							if (playStartString != null)
							{
								try
								{
									playStart = Long.parseLong(playStartString);
								}
								catch(Exception e)
								{
								}
							}

							String playDurationString = queryStrMap.get(playDurationQueryParameter);
							if (playDurationString != null)
							{
								try
								{
									playDuration = Long.parseLong(playDurationString);
								}
								catch(Exception e)
								{
								}
							}
							
							String contentType = null;
	
							MPEGDashDashChunk chunk = null;
							
							// Session type 3 fetches no chunk, so the request ends as a 404. Type
							// 2 builds the index with the play window, caption request and ngrp
							// and logs through logVODChunk; type 1 uses the live index and
							// logLiveChunk; any other type logs a warning and ends as a 404.
							if (chunkSessionType != 3)
							{
								if (chunkSessionType == 2)
								{
									IHTTPStreamerMPEGDashIndex httpStreamerMPEGDashIndex = httpStreamerSession == null ? null : ((HTTPStreamerSessionMPEGDash)httpStreamerSession).getIndex(httpStreamerAppContext, httpStreamerSession, streamName, resolvedClientStreamName.streamExt, resolvedClientStreamName.resolvedName, playStart, playDuration, ttr, ngrp);
									if (httpStreamerMPEGDashIndex == null)
										break requestHandling;
									
									// A getChunk failure is only logged. The chunk stays null, and
									// the request ends as a 404.
									try
									{
										chunk = httpStreamerMPEGDashIndex.getChunk(chunkId);
										contentType = chunkId.getMimeType();
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 55+119) + e.toString());
									}
									
									// Initialization chunks are served but not logged as chunks.
									if (!chunkId.isInit() && chunk != null)
										((HTTPStreamerSessionMPEGDash)httpStreamerSession).logVODChunk(chunk);
								}
								else if (chunkSessionType == 1)
								{
									IHTTPStreamerMPEGDashIndex httpStreamerMPEGDashIndex = httpStreamerSession == null ? null : ((HTTPStreamerSessionMPEGDash)httpStreamerSession).getIndexLive(httpStreamerAppContext, httpStreamerSession, streamName, resolvedClientStreamName.streamExt, resolvedClientStreamName.resolvedName);
									if (httpStreamerMPEGDashIndex == null)
										break requestHandling;
									
									try
									{
										chunk = httpStreamerMPEGDashIndex.getChunk(chunkId);
										contentType = chunkId.getMimeType();
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 37*61) + e.toString());
									}
									
									if (!chunkId.isInit() && chunk != null)
										((HTTPStreamerSessionMPEGDash)httpStreamerSession).logLiveChunk(chunk);
								}
								else
								{						
									WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 70-30) + chunkSessionType+Base64.lastIndexOf(3+113, ""));
									break requestHandling;
								}
							}

							if (chunk != null)
							{
								// The play event is logged once per session, with status 200, on
								// the first chunk actually served.
								if (!httpStreamerSession.checkAndSetPlayLogged())
								{
									WMSLoggerFactory.getLogger(logClass).info(null, httpStreamerSession.getStream(), JSON.endsWith("", -66-(-19)), "", 200, httpStreamerSession.getStreamName());
								}
	
								if (httpStreamerSession != null)
									httpStreamerSession.addUserHTTPHeaders(httpResponse);
								httpResponse.setHeader(Base64.lastIndexOf(55*23, ""), contentType);
								httpResponse.setHeader(JSON.endsWith("", 1024/152), httpStreamerApplicationContextMPEGDash.getCacheControlMediaChunk());
								httpResponse.setHeader(JSON.endsWith("", 1620/235), getHTTPDate());		
								httpResponse.setHeader(Base64.lastIndexOf(-45-10, ""), "");
								httpResponse.setHeader(Base64.lastIndexOf(-54-(-63), ""), "");
								httpResponse.setHeader(Base64.lastIndexOf(531/146, ""), "");
								httpResponse.setHeader(JSON.endsWith("", 9*51), "");
								// setResponseBody writes the chunk's fragment list, honours the
								// request byte range and returns the byte count actually written.
								int bytesWritten = setResponseBody(chunk.getFragments().getFragments(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
								if (debugLog)
									WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 35*51)+bytesWritten);
								
								// The written bytes count once on the stream's media I/O counter
								// and once, plus the header size, on the session's own counter.
								if (httpStreamerSession != null)
								{
									IMediaStream stream = httpStreamerSession.getStream();
									if (stream != null)
										stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
									httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + httpResponse.getHeaderSize(), 1);
								}
								
								didHandleRequest = true;
							}
						}
					}

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 14+28)+e.toString());
			e.printStackTrace();
		}
		
		if (!didHandleRequest)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
			}
		}
	}

	/**
	 * Factory hook used by getOrCreateSession. Returning HTTPStreamerSessionMPEGDash is what makes
	 * the handlers' casts to that class hold.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionMPEGDash();
	}

	/**
	 * Always returns a TimedTextRequest, which stays in its default state unless the caption
	 * parameter is non-empty. The value is lowercased and split into language ids; when parsing
	 * throws, the exception is swallowed and the request keeps whatever setters had already run,
	 * here none.
	 */
	private final TimedTextRequest getTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryStrMap)
	{
		TimedTextRequest ttr = new TimedTextRequest();

		// look for timed text requests
		String ttrLanguageRequest = (String)queryStrMap.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(ttrLanguageRequest))
		{
			ttrLanguageRequest = ttrLanguageRequest.toLowerCase();
			try
			{
				List<String> languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(ttrLanguageRequest);
				// The URL parameter name is stored along with the lowercased value and the parsed
				// ids.
				String ttrLanguageRequestName = captionLanguageQueryParameter;
				
				ttr.setLanguageURLRequestName(ttrLanguageRequestName);
				ttr.setLanguageRequestStr(ttrLanguageRequest);
				ttr.setLanguageIDs(languageIDs);
			}
			catch (Exception e)
			{
			}
		}
		
		return ttr;
	}
}
