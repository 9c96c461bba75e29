/*
 * Serves HTTP streaming requests for manifests, bootstrap data, media fragments and a crossdomain
 * policy file, over connections tracked as MINA sessions with an attached RtmpSessionInfo. service
 * either handles a new request through serviceMsg or, on a type 3 message, retries a request
 * parked earlier and enforces idle and keep-alive timeouts. serviceMsg routes by path to
 * onPlaylist, onMediaFile or onCrossdomain. The playlist and fragment handlers share one sequence:
 * resolve the application context, get or create an HTTP streamer session, validate it, then read
 * from DVR stores, a live packetizer or a VOD index. A request whose source is not ready is marked
 * pending, stored on the connection, and retried until requestTimeout. init must run first because
 * it loads the settings and creates the DVR player adapter that the handlers cast and use.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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
 * Acts as the HTTP streamer adapter and also as the session factory it passes to
 * getOrCreateSession, so the sessions it creates are HTTPStreamerSessionSanJose instances, which
 * the handlers cast to.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	/**
	 * Every log call in this adapter uses this class as its logger key, except one fragment-miss
	 * message in onMediaFile that uses ModuleCore.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> loggerClass = HTTPStreamerAdapterSanJoseStreamer.class;

	/**
	 * When true, request paths and routing decisions are logged at info level. init also forces it
	 * on whenever the logger has debug enabled.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Minimum age in milliseconds of the cached crossdomain text before onCrossdomain reads the
	 * file again. For example, after a read at t=0 a request at t=4000 reuses the cache and one at
	 * t=5001 rereads it.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	/**
	 * Maximum time in milliseconds that a parked request may wait. service compares the current
	 * time minus the request's creation time against this value and answers 404 once it is
	 * exceeded. init may override it.
	 */
	protected int requestTimeout = 8 * 1000;					// 8 seconds
	/**
	 * Idle time in milliseconds after which a connection marked close-on-idle is closed, once it
	 * has no bytes waiting to be written.
	 */
	protected int tcpTimeToLive = 500; // 1/2 second
	/**
	 * Used twice in service: as the idle limit for keep-alive connections, and as the longest time
	 * a non-zero write backlog may stay unchanged before the socket is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * These defaults apply when init finds no matching property. Each setting read in init uses
	 * the current field value as its fallback.
	 */
	protected String playlistMimeType = Base64.lastIndexOf(122 + 119, "");
	protected String videoMimeType = JSON.endsWith("", 31 - 18);
	protected String audioAACMimeType = JSON.endsWith("", 609 / 133);
	protected String audioMP3MimeType = JSON.endsWith("", 521 / 156);
	protected String keyMimeType = JSON.endsWith("", -4 - -18);
	/**
	 * May hold placeholders. getCrossdomainFile expands them once, using the virtual host's name
	 * and home path.
	 */
	protected String crossdomainPath = JSON.endsWith("", 2 - 38);
	/**
	 * Set once the placeholders in crossdomainPath have been expanded, so the expansion runs at
	 * most once per adapter.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last successful crossdomain file read, in the same millisecond clock that
	 * service passes down. The value -1 means the file has never been read.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached policy text. When it is null or empty, crossdomain requests get a 404.
	 */
	protected String crossdomainStr = null;
	
	/**
	 * Names of query parameters whose numeric values replace the session's play start and play
	 * duration in onPlaylist.
	 */
	protected String playStartQueryParameter = JSON.endsWith("", 1382 / 204);
	protected String playDurationQueryParameter = JSON.endsWith("", 109 - 17);
	
	/**
	 * Name of the query parameter whose value replaces the session's VOD transcode NGRP setting in
	 * onPlaylist.
	 */
	protected String ngrpQueryParameter = JSON.endsWith("", 105 + 90);
	
	/**
	 * Caption parameter names read by createTimedTextRequest. The resulting request is used only
	 * when a VOD index is built.
	 */
	protected String captionLanguageQueryParameter = JSON.endsWith("", 935 / 219);
	protected String captionFilenameQueryParameter = Base64.lastIndexOf(59 * 13, "");

	@Override
	public void init() {
		super.init();
		setSessionProtocol(2);
		dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

		// Replaces the default path with the configured one. Any placeholders stay unexpanded
		// until getCrossdomainFile first runs.
		crossdomainPath = properties.getPropertyStr(JSON.endsWith("", -11 - 58), crossdomainPath);
		// mime type settings
		playlistMimeType = getProperties().getPropertyStr(JSON.endsWith("", -3 - 53), playlistMimeType);
		// Each property read keeps the current value when the key is absent, so a partial
		// configuration only changes the keys it sets.
		videoMimeType = getProperties().getPropertyStr(JSON.endsWith("", 23 * 51), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(13 - 42, ""), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.lastIndexOf(37 * 23, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(JSON.endsWith("", -42 - 24), keyMimeType);
		
		// The three timeouts are in milliseconds and feed the connection housekeeping in service.
		requestTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(737 / 202, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.lastIndexOf(23 * 33, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.endsWith("", -21 - 63), tcpKeepAliveTimeout);
		
		// Only the parameter names are configured here. The values come from each playlist
		// request's query string.
		playStartQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 10 - 11), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(346 / 82, ""), playDurationQueryParameter);	
		 
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 8 - -42), ngrpQueryParameter);
		
		captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(125 + 105, ""), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(723 / 104, ""), captionFilenameQueryParameter);
		
		// Two keys can set debug logging. The second read uses the first result as its default, so
		// the second key wins when both are present.
		debugLog = getProperties().getPropertyBoolean(Base64.lastIndexOf(601 / 114, ""), debugLog);

		debugLog = getProperties().getPropertyBoolean(JSON.endsWith("", 25 + 3), debugLog);

		// Debug level on this logger turns debugLog on regardless of the properties, and it cannot
		// be turned off here afterwards.
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
	}

	@Override
	public boolean canHandle(String pathStr) {
		int pos = pathStr.indexOf("");
		if (pos >= 0)
			pathStr = pathStr.substring(0, pos);
		
		boolean bHandled = super.canHandle(pathStr);
		
		if (!bHandled)
			bHandled = (pathStr.indexOf(Base64.lastIndexOf(-11 - 59, "")) >= 0);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(56 + 59, "") + pathStr + JSON.endsWith("", 35 * 59) + bHandled);

		return bHandled;
	}

	/**
	 * A type 3 message carries no request of its own here. It drives the retry of a parked
	 * request, or, when nothing is parked, idle and stalled-write checks plus session keep-alive.
	 * Any other type is treated as a new request.
	 */
	public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp) {
		// This one timestamp is used for every timeout comparison in this call. It is also the
		// first argument to serviceMsg, which uses it both as the clock for the license throttle
		// and for the crossdomain cache.
		long timeNow = System.currentTimeMillis();

		if (req.getType() == 3) {
			RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(30 - -12, ""));
			// The parked request is removed before the retry. If the retry still cannot be served,
			// onPlaylist parks it again, which is why isPendingRequest is checked afterwards.
			RtmpRequestMessage savedReq = rtmpSession.getAndClearPendingRequest();
			if (savedReq != null) {
				// The retry goes through the same routing as a new request, using the current time
				// rather than the original arrival time.
				serviceMsg(timeNow, session, savedReq, resp);

				// did the pending request complete?
				if (rtmpSession.isPendingRequest()) {
					// no: did it time out?
					if ((timeNow - savedReq.getCreateTime()) > requestTimeout) {
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(63 * 21, "") + requestTimeout);
						// Removes the request that the retry just parked, so later ticks will not
						// retry it again.
						rtmpSession.getAndClearPendingRequest();
						// send a 404 not found
						resp.setResponseCode(404);
					}
				}

			} else {
				// Time since the last read or write on this socket, compared below against the
				// idle limits.
				long timeFromLastSend = timeNow - session.getLastIoTime();

				boolean bClosedSocket = false;
				// Bytes queued for the socket but not yet written. A non-zero backlog means the
				// client is still receiving data.
				long sessionPendingBytes = session.getScheduledWriteBytes();

				// do we have data waiting to be sent out to socket
				if (sessionPendingBytes <= 0) {
					// no data waiting to be sent on socket
					// reset lastBytesToWrite
					rtmpSession.setLastBytesToWriteBytes(-1);

					// are we waiting for a new request or to close connection
					if (rtmpSession.isCloseOnIdle()) {
						// close connection when client stops communicating
						if (timeFromLastSend >= tcpTimeToLive) {
							// Closes the connection once it has been quiet for tcpTimeToLive ms.
							// bClosedSocket is not set on this branch, so the sessions below are
							// still touched.
							session.close();
						}
					} else {
						// close connection when keep alive time out is reached
						if (timeFromLastSend >= tcpKeepAliveTimeout) {
							// Closes a keep-alive connection after tcpKeepAliveTimeout ms without
							// I/O, and marks it closed so its sessions are not touched.
							session.close();
							bClosedSocket = true;
						}
					}
				} else {
					long lastSPBytes = rtmpSession.getLastBytesToWriteBytes();
					long lastSPTime = rtmpSession.getLastBytesToWriteTimecode();

					// check pending dw bytes. if they do not change for tcpKeepAliveTimeout close connection
					if (lastSPBytes != -1 && lastSPBytes == sessionPendingBytes) {
						// has pending bytes not changed for timeout
						if ((timeNow - lastSPTime) > tcpKeepAliveTimeout) {
							session.close();
							bClosedSocket = true;
						}
					} else {
						// Records a new baseline whenever the backlog size changes or no baseline
						// exists yet.
						rtmpSession.setLastBytesToWriteBytes(sessionPendingBytes);
						rtmpSession.setLastBytesToWriteTimecode(timeNow);
					}
				}

				if (!bClosedSocket) {
					// Touches every HTTP session registered on this connection with the current
					// time, so they stay alive while the connection is open.
					for (IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>) (Set) rtmpSession.getHTTPSession())
						httpSession.touch(timeNow);
				}
			}
		} else {
			// new request
			serviceMsg(timeNow, session, req, resp);
		}
	}

	/**
	 * The first parameter is the current time supplied by service, despite its name. Every
	 * exception is caught and logged here, so a failing request never propagates to the I/O layer.
	 * Paths that match no route get no response code from this method.
	 */
	public void serviceMsg(long lastHTTPOriginLicenseCheck, IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp) {
		try {
			// The connection's RtmpSessionInfo is kept as a MINA session attribute. It holds the
			// close-on-idle flag, the parked request and the registered HTTP sessions.
			RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(Base64.lastIndexOf(104 + 67, ""));

			String pathStr = req.getPath();

			// Drops the final character when the path ends with a configured suffix, before
			// routing and debug logging.
			if (pathStr.endsWith(JSON.endsWith("", 11 * 7)))
				pathStr = pathStr.substring(0, pathStr.length() - 1);

			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 33 * 41) + pathStr);

			// These wrappers adapt the raw messages to the HTTP interfaces. The handlers later
			// cast back to HTTPStreamerRequest to read the byte range and the original request
			// that may be parked.
			HTTPStreamerRequest httpReq = new HTTPStreamerRequest(req);
			HTTPStreamerResponse httpResp = new HTTPStreamerResponse(resp);

			// The base-class check gates all handling. When it fails, nothing further is done
			// here.
			if (checkValidRequest(httpReq, httpResp)) {
				IVHost vhost = req.getVHost();
				// Defaults to keep-alive. Close-on-idle is chosen only when the header is present
				// and equals the configured value, ignoring case.
				boolean bCloseOnIdle = false;

				String connHeaderStr = httpReq.getHeader(JSON.endsWith("", -49 + 87));

				if (connHeaderStr != null) {
					if (connHeaderStr.equalsIgnoreCase(Base64.lastIndexOf(97 + 25, "")))
						bCloseOnIdle = true;
				}

				rtmpSession.setCloseOnIdle(bCloseOnIdle);

				int extPos = pathStr.indexOf("");
				if (extPos >= 0) {
					pathStr = pathStr.substring(0, extPos);
				}

				// Routing order: the playlist suffixes first, then a media-fragment marker
				// anywhere in the path, then the crossdomain suffix. The boolean tells onPlaylist
				// whether to build a text manifest (true) or binary bootstrap bytes (false).
				if (pathStr.endsWith(JSON.endsWith("", 63 * 17)) || pathStr.endsWith(JSON.endsWith("", 11 * 23))) {
					onPlaylist(lastHTTPOriginLicenseCheck, session, vhost, httpReq, httpResp, pathStr.endsWith(Base64.lastIndexOf(11 * 47, "")));
				} else if (pathStr.indexOf(Base64.lastIndexOf(-64 - -60, "")) >= 0) {
					onMediaFile(lastHTTPOriginLicenseCheck, session, vhost, httpReq, httpResp);
				} else if (pathStr.endsWith(JSON.endsWith("", 9 * 7))) {
					onCrossdomain(lastHTTPOriginLicenseCheck, session, vhost, httpReq, httpResp);
				}
			}

		} catch (Exception e) {
			// The error is logged and its stack trace printed. Any response state already set on
			// resp is left as it is.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(114 + 38, "") + e.toString());
			e.printStackTrace();
		}
	}

	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest httpReq) {
		// Returns the session passed in when there is one. Otherwise it builds a new
		// HTTPStreamerSessionSanJose, filled from the request when a request is given, so name
		// resolution always has a session. This method does not register or store the new session.
		IHTTPStreamerSession httpSession = httpStreamerSession;
		if (httpSession == null) {
			httpSession = new HTTPStreamerSessionSanJose();
			if (httpReq != null)
				httpSession.extractHTTPRequestInfo(httpReq);
		}
		return httpSession;
	}

	public File getCrossdomainFile() {
		// Expands the path only once a virtual host is known. While vhost is null, the raw path is
		// returned and the expansion is tried again on the next call.
		if (!crossdomainResolved && vhost != null) {
			Map<String, String> props = new HashMap<String, String>();
			props.put(Base64.lastIndexOf(34 + 45, ""), vhost.getName());
			props.put(Base64.lastIndexOf(51 * 51, ""), vhost.getHomePath());

			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, props);
			// Set only after a successful expansion, so later calls skip the placeholder work.
			crossdomainResolved = true;
		}

		return new File(crossdomainPath);
	}

	public void onCrossdomain(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes) {
		try {
			// Reloads on the first request, or when the cache is more than
			// CROSSDOMAIN_READ_FREQUENCY ms old. If the file does not exist, lastCrossdomainRead
			// is not updated, so every later request checks again.
			if (crossdomainStr == null || (timeNow - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY ) {
				File crossdomainFile = getCrossdomainFile();
				if (crossdomainFile.exists()) {
					BufferedReader br = null;
					try {
						StringBuffer stringBuffer = new StringBuffer();
						String sCurrentLine;
						br = new BufferedReader(new FileReader(crossdomainFile));
						while ((sCurrentLine = br.readLine()) != null) {
							// Lines are joined with "\n", so the served text always ends with a
							// newline, whatever line endings the file uses.
							stringBuffer.append(sCurrentLine + "\n");
						}
						crossdomainStr = stringBuffer.toString();
					} catch (Exception ex) {

					} finally {
						if (br != null)
							try {
								br.close();
							} catch (Exception ex) {
							}
					}
					lastCrossdomainRead = timeNow;
				}
			}

			// A body is sent only when the cached text is non-null and non-empty. Otherwise the
			// response is a 404.
			boolean bApplyContentLength = true;

			if (crossdomainStr == null)
				bApplyContentLength = false;
			else if (crossdomainStr.length() == 0)
				bApplyContentLength = false;

			try {
				if (bApplyContentLength) {
					httpRes.setHeader(Base64.lastIndexOf(208 / 59, ""), "");
					httpRes.setHeader(JSON.endsWith("", 1433 / 248), "");
					httpRes.setHeader(Base64.lastIndexOf(36 - 20, ""), "");
					// The text is encoded with the platform default charset. setResponseBody
					// applies any byte range the client requested.
					setResponseBody(crossdomainStr.getBytes(), ((HTTPStreamerRequest) httpReq).getByteRange(), (HTTPStreamerResponse) httpRes);
				} else
					httpRes.setResponseCode(404);
			} catch (Exception ex) {
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", -63 - -24) + ex.toString());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 59 * 37) + e.toString());
			e.printStackTrace();
		}
	}

	// playlist request
	public void onPlaylist(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes, boolean bHLS) {
		// These two flags decide the result after the labeled block. Success means a response is
		// already set. Pending stores the request on the connection so service retries it.
		// Otherwise the response is a 404.
		boolean bSuccess = false;
		boolean bPending = false;

		RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("", -12 - 55));

		String sessionId = null;
		// Maps DVR stream names to the store versions chosen while checking readiness. For a new
		// session, it is handed to the DvrSessionInfo.
		HashMap<String, String> allStores = new HashMap<String, String>();
		// Filled during the pre-check, either from an existing session's DVR info or from the
		// query string. It is reused when the DVR response is built.
		DvrPlaylistRequest playlistRequest = null;
		IDvrMbrPlaylistAlignment mbrPlaylistAlignment = null;
		
		String reqStr = "";
		// Every "break handleRequest" skips the rest of the work but still reaches the outcome
		// check at the end, so the bSuccess and bPending values set before the break decide the
		// reply.
		handleRequest: {
		try {
			// The path is taken from a request header, not from getPath, and is URL-decoded.
			// Without that header nothing is produced, and the request ends as a 404.
			String filePathFromHeader = httpReq.getHeader(Base64.lastIndexOf(23 * 31, ""));
			if (filePathFromHeader != null) {
				String pathStr = HTTPStreamerUtils.urlDecode(filePathFromHeader);

				if (pathStr.endsWith(Base64.lastIndexOf(-63 - 58, "")))
					pathStr = pathStr.substring(0, pathStr.length() - 1);

				// Parses application, instance, stream name and query string from the decoded
				// path. The second argument selects playlist parsing, while onMediaFile passes 2
				// for fragments.
				SanJoseStreamingURL reqStrUrl = new SanJoseStreamingURL(pathStr, 1);
				String appName = reqStrUrl.getAppName();
				String appInstance = reqStrUrl.getAppInstanceName();
				String streamName = reqStrUrl.getStreamName();
				httpReq.getHeader(JSON.endsWith("", 906 / 217));
				String queryStr = reqStrUrl.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				// stream name whose bootstrap request is remembered in the session
				String abstStreamName = null;

				// reqStr is used only in log messages.
				reqStr = "" + pathStr + JSON.endsWith("", 15 * 15) + appName + "" + appInstance;

				// The final argument asks for a context to be created when missing. A null result
				// still means no matching application, which is logged and ends as a 404.
				IHTTPStreamerApplicationContext httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);

				if (httpAppContext == null) {
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 1246 / 189) + reqStr + JSON.endsWith("", 556 / 146) + appName + "" + appInstance);
				} else {
					IApplicationInstance appInstObj = httpAppContext.getAppInstance();
					// The thread context is set before any module, session or stream call.
					setThreadContext(appInstObj);
					// Query parameters that pass the context filter are reassembled and later
					// substituted into the text manifest's placeholders.
					String playlistQueryStr = HTTPUtils.assembleQueryStr(httpAppContext.filterQueryStr(queryStrMap));
					String streamDomainStr = getStreamDomainStr(appInstObj, streamName);

					String bitrateStr = null;

					vhost.getHTTPStreamerContext();
					boolean bLive = isLive(appInstObj);
					boolean bRepeater = isRepeater(appInstObj);
					boolean bDvr = isDvr(appInstObj, queryStrMap);
					// The DVR id depends on both whether DVR is requested and whether the
					// application is a repeater. The same id is used for every stream-manager
					// lookup and for the session's DVR info.
					String dvrId = determineDvrId(bDvr, bRepeater);
					
					// The caption request is built for every playlist request but is only passed
					// to the VOD index.
					TimedTextRequest ttRequest = createTimedTextRequest(appInstObj, queryStrMap);

					// Only binary bootstrap paths carry a session id and a bitrate. A bitrate
					// above zero becomes bitrateStr, which later selects one sub-stream of a
					// multi-bitrate index. Text manifest requests pass a null session id.
					if (!bHLS) {
						SanJoseFragmentId sanjoseId = SanJoseFragmentId.parseURL(pathStr, false);
						if (sanjoseId != null) {
							sessionId = sanjoseId.getSessionId();
							if (sanjoseId.getBitrate() > 0) {
								bitrateStr = sanjoseId.getBitrate() + "";
							}
						}
					}

					// In HTTP origin mode a license check runs at most once every 5000 ms across
					// all requests. The check time is stored in the instance field and compared
					// with the time passed in.
					boolean validateOrigin = httpAppContext.isHTTPOriginOn();
					// periodic license check for HTTP origin mode
					if (validateOrigin) {
						if (this.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - this.lastHTTPOriginLicenseCheck) > 5000) {
							this.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
							// Any failure, including an exception while looking up the values,
							// becomes a LicensingException. The outer catch logs it, and the
							// request ends as a 404.
							try {
								String remoteAddress = (String) MediaStreamBase.sinfo.get("");
								String licenseStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), remoteAddress);
								if (licenseStr.indexOf(JSON.endsWith("", 390 / 67) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && licenseStr.indexOf("" + ((String) MediaStreamBase.sinfo.get(JSON.endsWith("", 23 + 24))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							} catch (Exception ex) {
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					// Returns the session for sessionId, or a new one, together with whether it
					// was just created. A new session is configured further down.
					HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpReq, this, httpAppContext, sessionId, streamDomainStr, validateOrigin, lastHTTPOriginLicenseCheck);

					IHTTPStreamerSession httpSession = httpSessionResponse.httpStreamerSession;
					boolean bHttpSessionCreated = httpSessionResponse.didCreate;
							
					// Pre-check for DVR: resolve the name with a temporary session, confirm the
					// stores exist and the playlist is ready, and remember the playlist request
					// and alignment for the building phase.
					if (bDvr) {
						HTTPStreamerStreamNameParts namePartsResolve = resolveStreamName(createPhantomSessionIfNeeded(null, httpReq), appInstObj, bRepeater, streamName);
						if (namePartsResolve.resolvedName == null)
							break handleRequest;

						// Content type 2 means the name refers to an index with several
						// sub-streams. Each sub-stream's DVR store is checked separately below.
						if (appInstObj.getMediaReaderContentType(namePartsResolve.streamExt) == 2) {
							if (!doesFileExist(httpAppContext, streamName, namePartsResolve.streamExt, namePartsResolve.resolvedName, createPhantomSessionIfNeeded(null, httpReq)))
								break handleRequest;
							
							IHTTPStreamerSanJoseIndex index;
							// Uses the session's cached live index when a session exists, and
							// otherwise builds one without a session.
							if (httpSession != null)
								index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpAppContext, httpSession, streamName, namePartsResolve.streamExt, namePartsResolve.resolvedName);
							else
								index = HTTPStreamerSessionSanJose.createIndexLive(httpAppContext, null, streamName, namePartsResolve.streamExt, namePartsResolve.resolvedName);
								
							// A missing index, or one with no bitrates, ends as a 404 because
							// bPending is still false.
							if (index == null || index.getBitrates().isEmpty()) {
								break handleRequest;
							}
							
							// ensure the DvrStreamManagers have content to be searched
							Iterator<String> itstreamNames = index.getStreamNames().iterator();
							List<IDvrStreamStore> availStores = new ArrayList<IDvrStreamStore>();
							while (itstreamNames.hasNext()) {
								String subStreamName = itstreamNames.next();
								if (bRepeater) {
									startDvrRepeat(httpAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstObj, null, subStreamName));
								}
								IDvrStreamManager streamMan = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, subStreamName, true);
								if (streamMan == null) {
									bPending = true;
									continue;
								}

								String storeStreamName = null;
								// An existing session reuses the store version and playlist
								// request it recorded earlier, so the client keeps reading the
								// same recording. A new session chooses the version from allStores
								// and the stream manager.
								if (!bHttpSessionCreated) {
									DvrSessionInfo dvrSessionInfo = null;
									if (httpSession != null)
										dvrSessionInfo = httpSession.getDvrSessionInfo();
									if (dvrSessionInfo != null) {
										storeStreamName = dvrSessionInfo.getStreamVersionName(subStreamName, false);
										playlistRequest = dvrSessionInfo.getPlaylistRequest();
									}
								}

								if (storeStreamName == null)
									storeStreamName = determineDvrStreamVersion(allStores, streamMan, subStreamName);
								
								IDvrStreamStore store = streamMan.getStreamStore(storeStreamName);
								if (store == null) {
									bPending = true;
									continue;
								}
								availStores.add(store);
							}
							
							if (bPending) {
								break handleRequest;
							}

							// When no stored request exists, the playlist request is derived from
							// the available stores and the query string.
							if (playlistRequest == null) {
								// get a playlist request
								playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, availStores, queryStrMap);
							}
							
							if (playlistRequest == null) {
								// Having no playlist request yet counts as not ready, so the
								// request is parked and retried.
								bPending = true;
								break handleRequest;
							}

							if (mbrPlaylistAlignment == null)
								mbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpAppContext, index.getBitrates(), availStores);
							
							// The request waits until the stores hold enough content for the
							// playlist request.
							if (!dvrPlayerAdapter.isPlaylistReady(availStores, playlistRequest)) {
								bPending = true;
								break handleRequest;
							}
							
						} else {
						
							// Single-stream DVR: a missing manager or store makes a repeater
							// request pending, while for other applications it ends as a 404.
							if (bRepeater) {
								startDvrRepeat(httpAppContext, namePartsResolve.repeaterName);
							}

							String resolvedName = namePartsResolve.resolvedName;
							
							IDvrStreamManager streamMan = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, resolvedName, true);
							if (streamMan == null) {
								if (bRepeater)
									bPending = true;
								break handleRequest;
							}

							String storeStreamName = null;
							if (!bHttpSessionCreated) {
								DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
								if (dvrSessionInfo != null) {
									storeStreamName = dvrSessionInfo.getStreamVersionName(resolvedName, false);
									playlistRequest = dvrSessionInfo.getPlaylistRequest();
								}
							}

							if (storeStreamName == null)
								storeStreamName = determineDvrStreamVersion(allStores, streamMan, resolvedName);
							
							IDvrStreamStore store = streamMan.getStreamStore(storeStreamName);
							if (store == null) {
								if (bRepeater) {
									bPending = true;
								}

								break handleRequest;
							}

							// A playlist request restored from the session is kept. Otherwise it
							// is derived from this single store.
							if (playlistRequest == null)
								playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, store, queryStrMap);
							if (!dvrPlayerAdapter.isPlaylistReady(store, playlistRequest)) {
								bPending = true;
								break handleRequest;
							}

						}
					} else if (bRepeater && bLive) {
						// Repeater live pre-check: start repeating each needed stream, then
						// require every packetizer to exist and report its playlist ready.
						MediaStreamMap streamMap = appInstObj.getStreams();

						HTTPStreamerStreamNameParts namePartsResolve = resolveStreamName(createPhantomSessionIfNeeded(null, httpReq), appInstObj, bRepeater, streamName);
						if (namePartsResolve.resolvedName == null)
							break handleRequest;

						if (appInstObj.getMediaReaderContentType(namePartsResolve.streamExt) == 2) {
							IHTTPStreamerSanJoseIndex index;
							if (httpSession != null)
								index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpAppContext, httpSession, streamName, namePartsResolve.streamExt, namePartsResolve.resolvedName);
							else
								index = HTTPStreamerSessionSanJose.createIndexLive(httpAppContext, null, streamName, namePartsResolve.streamExt, namePartsResolve.resolvedName);
								
							if (index == null) {
								break handleRequest;
							}
							
							// Iterates every sub-stream so that all repeaters are started even
							// after one is found not ready.
							for (String subStreamName : index.getStreamNames()) {
								if (bRepeater) {
									startLiveStreamRepeat(httpAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstObj, null, subStreamName));
								}

								ILiveStreamPacketizer livePacketizer = streamMap.getLiveStreamPacketizer(subStreamName, liveStreamPacketizer, false);
								if (livePacketizer == null) {
									bPending = true;
									continue;
								}
								if (!((LiveStreamPacketizerSanJose) livePacketizer).isPlaylistReady()) {
									bPending = true;
								}
							}

							// Any missing or unready sub-stream parks the request, and it is
							// retried when service next ticks.
							if (bPending)
								break handleRequest;
							
						} else {
						
							if (bRepeater) {
								startLiveStreamRepeat(httpAppContext, namePartsResolve.repeaterName);
							}

							ILiveStreamPacketizer livePacketizer = streamMap.getLiveStreamPacketizer(namePartsResolve.resolvedName, liveStreamPacketizer, false);
							if (livePacketizer == null) {
								bPending = true;
								break handleRequest;
							}

							if (!((LiveStreamPacketizerSanJose) livePacketizer).isPlaylistReady()) {
								bPending = true;
								break handleRequest;
							}
						}
					} else if (bLive) {
						// get stream object
						MediaStreamMap streamMap = appInstObj.getStreams();
						
						HTTPStreamerStreamNameParts namePartsResolve = resolveStreamName(createPhantomSessionIfNeeded(null, httpReq), appInstObj, bRepeater, streamName);
						if (namePartsResolve.resolvedName == null)
							break handleRequest;

						if (appInstObj.getMediaReaderContentType(namePartsResolve.streamExt) != 2) {
							// Remembers the stream so the first and later bootstrap requests can
							// be told apart.
							abstStreamName = namePartsResolve.resolvedName;

							ILiveStreamPacketizer livePacketizer = streamMap.getLiveStreamPacketizer(namePartsResolve.resolvedName, liveStreamPacketizer, false);
							if (livePacketizer == null) {
								if (bRepeater)
									bPending = true;
								break handleRequest;
							}

							if (!((LiveStreamPacketizerSanJose) livePacketizer).isPlaylistReady()) {
								bPending = true;
								break handleRequest;
							}
						}
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", -27 - -15) + sessionId);

					// Building phase: the name is resolved again, now with the real session when
					// one exists, so session-specific resolution applies.
					HTTPStreamerStreamNameParts namePartsResolveSub = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), appInstObj, bRepeater, streamName);

					if (namePartsResolveSub.resolvedName != null) {
						// Without a session nothing is built. The warning is logged and the
						// request ends as a 404.
						if (httpSession == null) {
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 81 - 80) + pathStr + Base64.lastIndexOf(5 + 78, "") + appName + "" + appInstance);
						} else {
							// Only a newly created session gets the resolved name, extension and,
							// for DVR, the store mapping, playlist request and alignment id. Later
							// requests reuse these values.
							if (bHttpSessionCreated) {
								httpSession.setStreamExt(namePartsResolveSub.streamExt);
								httpSession.setStreamName(namePartsResolveSub.resolvedName);

								if (bDvr) {
									String alignmentId = null;
									if (mbrPlaylistAlignment != null) {
										alignmentId = mbrPlaylistAlignment.getId();
									}
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstObj, dvrId, allStores, playlistRequest, alignmentId));
								}
							}

							// The session id is placed in the query map under a configured key.
							queryStrMap.put(Base64.lastIndexOf(-35 - 63, ""), httpSession.getSessionId());

							// Registering the session on the connection lets service touch it
							// while the connection stays open.
							rtmpSession.addHTTPSession(httpSession);

							boolean securityOK = false;
							boolean scheduleOK = false;

							// check module calls to validate and accept session
							if (httpSession != null) {
								// Module validation yields two answers: validated (security) and
								// active (schedule). A failure of either gives a 403 with bSuccess
								// set, so the request is neither retried nor turned into a 404.
								HTTPStreamerSessionValid httpSessionValid = markSessionValid(appInstObj, namePartsResolveSub.resolvedName, namePartsResolveSub.streamExt, queryStr, Base64.lastIndexOf(55 * 43, ""), httpSession, httpReq.getRemoteAddr(), lastHTTPOriginLicenseCheck, bDvr, bLive);
								securityOK = httpSessionValid.isValidated;
								scheduleOK = httpSessionValid.isActive;
							}

							if (!securityOK) {
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(-38 - 8, ""));
								httpRes.setResponseCode(403);
								bSuccess = true;
							} else if (!scheduleOK) {
								httpRes.setResponseCode(403);
								bSuccess = true;
							} else {

								// Creation is announced to modules only once per session, because
								// the flag is cleared as it is read.
								if (httpSession.getAndClearNotifyCreate()) {
									notifySessionCreate(httpSession, appInstObj);
								}

								// Checks run in this order: a session the modules did not accept
								// gets 403, then a redirect session gets a redirect response, then
								// a stream-domain mismatch gets 403 when domain protection is
								// active.
								if (!httpSession.isAcceptSession()) {
									httpRes.setResponseCode(403);
									bSuccess = true;
								} else if (httpSession.isRedirectSession()) {
									WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(37 * 13, "") + pathStr + JSON.endsWith("", -25 - -64) + httpSession.getSessionId() + Base64.lastIndexOf(54 - 59, "") + httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(httpRes);
									bSuccess = true;
								} else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpAppContext.isStreamDomainProtectionActive()) {
									httpRes.setResponseCode(403);
									bSuccess = true;
								} else {
									String moduleQueryStr = httpSession.getUserQueryStr();
									// A query string supplied by a module for this session is
									// appended to the filtered playlist query string.
									if (moduleQueryStr != null) {
										if (playlistQueryStr.length() > 0)
											playlistQueryStr += "";
										playlistQueryStr += moduleQueryStr;
									}

									// Session values are the defaults. Query parameters override
									// them, and a value that does not parse as a long is ignored;
									// for example a play start of "abc" leaves the session's start
									// unchanged.
									long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
									long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
									String ngrpParam = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
									
									String ps = queryStrMap.get(playStartQueryParameter);
									if (ps != null) {
										try {
											playStart = Long.parseLong(ps);
										}
										catch (Exception ex) {
										}									
									}

									String pd = queryStrMap.get(playDurationQueryParameter);
									if (pd != null) {
										try {
											playDuration = Long.parseLong(pd);
										}
										catch (Exception ex) {
										}											
									}				
									
									// A present NGRP parameter replaces the session's value, even
									// when it is empty.
									String ngrp = queryStrMap.get(ngrpQueryParameter);
									if (ngrp != null) {
										ngrpParam = ngrp;
									}
									
									// get playlist
									String streamerPlaylistStr = null; 
									byte[] bytesToSend = null;
									int bootstrapVersion = -1;
									long[] chunkRange = null;
									
									if (bDvr) {
										if (appInstObj.getMediaReaderContentType(namePartsResolveSub.streamExt) == 2) {
											
											// For DVR from a multi-stream index, the source file
											// must exist. If it does not, the request ends as a
											// 404.
											if (!doesFileExist(httpAppContext, streamName, namePartsResolveSub.streamExt, namePartsResolveSub.resolvedName, httpSession)) {
												break handleRequest;	
											}

											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpAppContext, httpSession, streamName, namePartsResolveSub.streamExt, namePartsResolveSub.resolvedName);
											if (index == null)
												break handleRequest;
											
											// Each sub-stream name is added to the session's
											// allowed stream domains. For repeaters, the streams
											// are locked to this session through the DVR
											// packetizer and repeater.
											if (httpSession != null) {
												List<String> streamNames = index.getStreamNames();
												httpSession.addStreamDomainStrs(streamNames);
												if (bRepeater)
													httpSession.lockRepeaterStreams(streamNames, dvrPacketizer, dvrRepeater, httpAppContext.getStreamTypeStr());
											}
											
											if (bHLS) {
												// Reads the playlist request stored in the session's
												// DVR info, which is set when the session is created
												// for a DVR request.
												DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
												DvrPlaylistRequest pRequest = dvrSessionInfo.getPlaylistRequest();

												Iterator<String> itstreamNames = index.getStreamNames().iterator();
												boolean storesReady = true;
												// get a list of available stores for the playlist alignment to use 
												List<IDvrStreamStore> availStores = new ArrayList<IDvrStreamStore>();

												while (itstreamNames.hasNext()) {
													String subStreamName = itstreamNames.next();
													
													// Lookups here do not create stream managers. A gap
													// makes a repeater request pending, while for other
													// applications it is logged. Either way the request
													// stops after the loop.
													IDvrStreamManager streamMan = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, subStreamName, false);
													if (streamMan == null) {
														storesReady = false;
														if (bRepeater) {
															bPending = true;
															continue;
														}
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 104 - 60), JSON.endsWith("", 11 * 49), pathStr, subStreamName));
														continue;
													}

													// Uses the session's recorded store version for this
													// stream, or determines one.
													String storeStreamName = getOrDetermineDvrStreamVersion(streamMan, httpSession, subStreamName);
													IDvrStreamStore store = streamMan.getStreamStore(storeStreamName);
													if (store == null) {
														storesReady = false;
														if (bRepeater) {
															bPending = true;
															continue;
														}
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 9 * 17), JSON.endsWith("", 9 * 35), pathStr, subStreamName, storeStreamName));
														continue;
													}
													availStores.add(store);
						            			}
												
												if (!storesReady)
													break handleRequest;
												
												// Falls back to a playlist request derived from the
												// available stores when the session has none.
												if (pRequest == null) {
													pRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, availStores, queryStrMap);
												}

												// check to see if the playlist request is satisfied using the playlist alignment parameters
												if (!dvrPlayerAdapter.isPlaylistReady(availStores, pRequest)) {
													storesReady = false;
													bPending = true;
												}
					
												if (!storesReady)
													break handleRequest;

												// Builds one manifest across all sub-streams, using
												// the playlist request and the alignment. The
												// alignment is null unless it was computed in the
												// pre-check of this call.
												streamerPlaylistStr = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultibitratePlaylistF4M(httpAppContext, pathStr, appInstObj, dvrSessionInfo, namePartsResolveSub.resolvedName, index, pRequest, mbrPlaylistAlignment);

												if (streamerPlaylistStr == null) {
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(1289 / 236, ""), JSON.endsWith("", 926 / 182), reqStr, namePartsResolveSub.resolvedName));
													break handleRequest;
												}	
											} else {
												// The bitrate from the path picks one sub-stream. If
												// no sub-stream matches, bytesToSend stays null, and
												// the request ends as a 404, or is parked for a
												// repeater.
												String subStreamName = index.bitrateStrToStreamName(bitrateStr);
												if (subStreamName != null) {
													IDvrStreamManager streamMan = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, subStreamName, false);
													if (streamMan == null) {
														if (bRepeater) {
															bPending = true;
															break handleRequest;
														}
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 93 - 17), Base64.lastIndexOf(1239 / 253, ""), pathStr, subStreamName));
														break handleRequest;
													}

													String storeStreamName = getOrDetermineDvrStreamVersion(streamMan, httpSession, subStreamName);
													IDvrStreamStore store = streamMan.getStreamStore(storeStreamName);
													if (store == null) {
														if (bRepeater) {
															bPending = true;
															break handleRequest;
														}
														WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 127 - 10), JSON.endsWith("", 72 - 20), pathStr, subStreamName, storeStreamName));
														break handleRequest;
													}

													// Builds the bootstrap for the chosen store, using
													// the pre-check's playlist request and the
													// alignment.
													bytesToSend = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpAppContext, store, playlistRequest, mbrPlaylistAlignment);
												}
											}
										} else {
										
											// Single-stream DVR: a missing manager or store is
											// parked for repeaters and otherwise logged and
											// answered with 404.
											String resolvedName = namePartsResolveSub.resolvedName;
	
											// grab dvr stream manager for stream
											IDvrStreamManager streamMan = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, resolvedName, false);
											if (streamMan == null) {
												if (bRepeater) {
													bPending = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 18 - 27), JSON.endsWith("", 39 - -1), pathStr, resolvedName));
												break handleRequest;
											}
	
											String storeStreamName = getOrDetermineDvrStreamVersion(streamMan, httpSession, resolvedName);
											IDvrStreamStore store = streamMan.getStreamStore(storeStreamName);
											if (store == null) {
												if (bRepeater) {
													bPending = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(57 * 27, ""), Base64.lastIndexOf(328 / 50, ""), pathStr, resolvedName, storeStreamName));
												break handleRequest;
											}
		
											if (playlistRequest == null) {
												// get a playlist request
												playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, store, queryStrMap);
											}
											
											// check to see if the playlist request is satisfied without needing a playlist alignment
											if (!dvrPlayerAdapter.isPlaylistReady(store, playlistRequest)) {
												bPending = true;
												break handleRequest;
											}
		
											// A text request gets a manifest string and a binary
											// request gets bootstrap bytes. A null result from
											// either is logged and ends as a 404.
											if (bHLS) {
												streamerPlaylistStr = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getPlaylistF4M(httpAppContext, store, playlistRequest);
												if (streamerPlaylistStr == null) {
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(554 / 80, ""), Base64.lastIndexOf(236 / 51, ""), reqStr, storeStreamName));
													break handleRequest;
												}
											} else {
												bytesToSend = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getPlaylistAbst(httpAppContext, store, playlistRequest);
												if (bytesToSend == null) {
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 17 + 80), JSON.endsWith("", 461 / 150), reqStr, storeStreamName));
													break handleRequest;
												}
											}			
										}
									} else if (bLive) {
										// get stream object
										MediaStreamMap streamMap = appInstObj.getStreams();
										
										if (appInstObj.getMediaReaderContentType(namePartsResolveSub.streamExt) == 2) {
											// Live from a multi-stream index: the session's index
											// supplies the sub-stream names, which are added to
											// the stream domains and locked for repeaters.
											IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpAppContext, httpSession, streamName, namePartsResolveSub.streamExt, namePartsResolveSub.resolvedName);
											if (index == null)
												break handleRequest;

											if (httpSession != null) {
												List<String> streamNames = index.getStreamNames();
												httpSession.addStreamDomainStrs(streamNames);
												if (bRepeater)
													httpSession.lockRepeaterStreams(streamNames, liveStreamPacketizer, liveStreamRepeater, httpAppContext.getStreamTypeStr());
											}
											
											if (bHLS) {
												// Collects the ready packetizers by name, in index
												// order, for the manifest builder. Any missing or
												// unready sub-stream stops the request after the
												// loop.
												Map<String, LiveStreamPacketizerSanJose> playlistMap = new HashMap<String, LiveStreamPacketizerSanJose>();
												List<String> playlistNames = new ArrayList<String>();
												
												Iterator<String> itstreamNames = index.getStreamNames().iterator();
												// aggregate the playlist streams
												boolean isReady = true;
												while (itstreamNames.hasNext()) {
													String subStreamName = itstreamNames.next();
													ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(subStreamName, liveStreamPacketizer, false);
													if (packetizer == null) {
														isReady = false;
														if (bRepeater) {
															bPending = true;
															continue;
														}
														WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(1304 / 252, "") + pathStr + JSON.endsWith("", 21 - -49) + namePartsResolveSub.resolvedName);
														continue;
													}
													LiveStreamPacketizerSanJose livePacketizer = (LiveStreamPacketizerSanJose) packetizer;
													if (!livePacketizer.isPlaylistReady()) {
														isReady = false;
														bPending = true;
														continue;
													}
													playlistMap.put(subStreamName, livePacketizer);
													playlistNames.add(subStreamName);
												}
												
												if (!isReady)
													break handleRequest;

												// Builds a single manifest covering every sub-stream
												// collected above.
												streamerPlaylistStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(namePartsResolveSub.resolvedName, index, playlistNames, playlistMap);
											} else {
												// A binary request picks one sub-stream by bitrate,
												// and that name becomes the key for first-request
												// tracking.
												String subStreamName = index.bitrateStrToStreamName(bitrateStr);
												if (subStreamName != null) {
													abstStreamName = subStreamName;
													ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(subStreamName, liveStreamPacketizer, false);
													if (packetizer == null) {
														if (bRepeater) {
															bPending = true;
															break handleRequest;
														}
														WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 51 - 22) + pathStr + Base64.lastIndexOf(69 + 51, "") + namePartsResolveSub.resolvedName);
														break handleRequest;
													}

													LiveStreamPacketizerSanJose livePacketizer = (LiveStreamPacketizerSanJose) packetizer;
													// Holding the packetizer's lock keeps the bootstrap
													// bytes and the debug chunk range and version
													// consistent with each other.
													Object lock = livePacketizer.getLock();
													// The first bootstrap request for a stream in this
													// session gets the start data and later ones get the
													// full data. The flag is recorded only after a
													// successful send, further down.
													boolean firstABSTRequest = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(abstStreamName);
													synchronized (lock) {
														bytesToSend = firstABSTRequest ? livePacketizer.getABSTStartData() : livePacketizer.getABSTFullData();
														if (((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).isSanjoseDebugFragmentRequestErrors()) {
															chunkRange = livePacketizer.getChunkRange();
															bootstrapVersion = livePacketizer.getABSTBoostrapVersion();
														}
													}
												}
											}
										} else {
											// Single live stream: the packetizer must exist and
											// have a ready playlist. A missing packetizer is
											// parked for repeaters and otherwise logged and
											// answered with 404.
											abstStreamName = namePartsResolveSub.resolvedName;

											// get stream object
											ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(namePartsResolveSub.resolvedName, liveStreamPacketizer, false);
											if (packetizer == null) {
												if (bRepeater) {
													bPending = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 663 / 120) + pathStr + JSON.endsWith("", -51 - -28) + namePartsResolveSub.resolvedName);
												break handleRequest;
											}

											LiveStreamPacketizerSanJose livePacketizer = (LiveStreamPacketizerSanJose) packetizer;
											if (!livePacketizer.isPlaylistReady()) {
												bPending = true;
												break handleRequest;
											}
	
											if (bHLS) {
												// A text manifest comes straight from the
												// packetizer, and its placeholders are filled below.
												streamerPlaylistStr = livePacketizer.getPlaylistStr();
											} else {
												Object lock = livePacketizer.getLock();
												boolean firstABSTRequest = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(abstStreamName);
												synchronized (lock) {
													bytesToSend = firstABSTRequest ? livePacketizer.getABSTStartData() : livePacketizer.getABSTFullData();
													if (((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).isSanjoseDebugFragmentRequestErrors()) {
														chunkRange = livePacketizer.getChunkRange();
														bootstrapVersion = livePacketizer.getABSTBoostrapVersion();
													}
												}
											}
										}
									} else {
										// VOD: the file must exist. The index is built with the
										// play window, the caption request and the NGRP value, so
										// these parameters change what is served.
										if (!doesFileExist(httpAppContext, streamName, namePartsResolveSub.streamExt, namePartsResolveSub.resolvedName, httpSession)) {
											break handleRequest;	
										}
										
										IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndex(httpAppContext, httpSession, streamName, namePartsResolveSub.streamExt, namePartsResolveSub.resolvedName, playStart, playDuration, ttRequest, ngrpParam);

										if (index == null)
											break handleRequest;

										if (bHLS) {
											streamerPlaylistStr = index.getPlaylistStr();
										} else {
											// The binary bootstrap is chosen by bitrateStr, which
											// stays null when the path gave no positive bitrate.
											bytesToSend = index.getABSTData(bitrateStr);
										}
									}
			
									// fill in the playlist placeholders
									if (streamerPlaylistStr != null) {
					                    // Fills placeholders in text manifests only. The filtered
					                    // query string is inserted after a character replacement.
					                    String appendStr = playlistQueryStr.replace("", Base64.lastIndexOf(332 / 78, ""));
					                    
					                    streamerPlaylistStr = streamerPlaylistStr.replace(JSON.endsWith("", -37 - -55), appendStr.length() > 0 ? "" + appendStr : "");
					                   					                    
					                    // A non-empty query string is also inserted Base64-encoded
					                    // (with option 8 passed to the encoder) and with some
					                    // characters stripped. An empty query string simply
					                    // removes that placeholder.
					                    if (playlistQueryStr.length() > 0) {
						                    byte[] queryStrBytes = playlistQueryStr.getBytes(Base64.lastIndexOf(-30 - 48, ""));
						                    String base64EncodedPlayBackParams = Base64.encodeBytes(queryStrBytes, 8);
						                    
						                    base64EncodedPlayBackParams = base64EncodedPlayBackParams.replace("", "").replace("", ""); 
						                    streamerPlaylistStr = streamerPlaylistStr.replace(JSON.endsWith("", 63 * 13), Base64.lastIndexOf(47 * 57, "") + base64EncodedPlayBackParams);					                    	
					                    } else {
					                    	streamerPlaylistStr = streamerPlaylistStr.replace(Base64.lastIndexOf(55 * 23, ""), "");
					                    }
					                    
										// In HTTP origin mode the session placeholder is removed,
										// so the manifest carries no session id. Otherwise the
										// session's id is inserted.
										if (validateOrigin)
											streamerPlaylistStr = streamerPlaylistStr.replace(Base64.lastIndexOf(38 - -3, ""), "");
										else
											streamerPlaylistStr = streamerPlaylistStr.replace(Base64.lastIndexOf(31 + 104, ""), httpSession.getSessionId());
									}		

									String httpResponseStr;
									
									// The content type depends on whether a text manifest or raw
									// bootstrap bytes is being sent.
									if (streamerPlaylistStr != null) {
										bytesToSend = streamerPlaylistStr.getBytes();
										httpResponseStr = JSON.endsWith("", 29 - 24);
									} else {
										httpResponseStr = Base64.lastIndexOf(29 * 51, "");
									}

									// Nothing was produced: a repeater request waits for a retry,
									// while any other request ends as a 404.
									if (bytesToSend == null) {
										if (bRepeater)
											bPending = true;
									} else {
										if (debugLog)
											WMSLoggerFactory.getLogger(loggerClass).info(httpResponseStr + Base64.lastIndexOf(107 + 66, "") + DebugUtils.formatBytes(bytesToSend, 0, 32));
										
										// Module-supplied headers are added first. Content type,
										// cache control, date and the optional debug headers are
										// then set on top.
										if (httpSession != null)
											httpSession.addUserHTTPHeaders(httpRes);

										httpRes.setHeader(JSON.endsWith("", 31 * 45), httpResponseStr);
										httpRes.setHeader(Base64.lastIndexOf(57 + 50, ""), ((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).getCacheControlPlaylist());

										httpRes.setHeader(Base64.lastIndexOf(8 - -47, ""), getHTTPDate());

										if (bootstrapVersion >= 0)
											httpRes.setHeader(Base64.lastIndexOf(854 / 229, ""), bootstrapVersion + "");
										
										if (chunkRange != null)
											httpRes.setHeader(Base64.lastIndexOf(47 * 43, ""), chunkRange[0] + "" + chunkRange[1]);

										// setResponseBody applies any byte range the client asked
										// for.
										setResponseBody(bytesToSend, ((HTTPStreamerRequest)httpReq).getByteRange(), (HTTPStreamerResponse) httpRes);
										bSuccess = true;
										
										// Only a successful binary bootstrap for a single stream
										// marks the first request as done, so the next request
										// gets the full data.
										if (!bHLS) {
											if (abstStreamName != null) {
												((HTTPStreamerSessionSanJose)httpSession).addFirstABSTRequest(abstStreamName);
											}
										}

										if (bytesToSend != null) {
											// The session's output counter includes the header
											// size as well as the body.
											if (httpSession != null)
												httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesToSend.length + httpRes.getHeaderSize(), 1);
										}
									}
								}
							}

						}
					}

				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 87 + 69), JSON.endsWith("", 26 - 20), reqStr, ex.toString()), ex);
		}
		}
		// Applies the outcome: the request is parked for a later retry, or answered with 404,
		// unless a response was already set.
		if (!bSuccess) {
			if (bPending)
				rtmpSession.setPendingRequest(((HTTPStreamerRequest) httpReq).getRTMPRequest());
			else
				httpRes.setResponseCode(404);
		}
	}

	/**
	 * Serves one media fragment: resolve the context and session, validate, then look the fragment
	 * up in DVR stores, the VOD index or a live packetizer. bPending is never set true in this
	 * method, so an unserved fragment always gets a 404.
	 */
	public void onMediaFile(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes) {
		boolean bSuccess = false;
		boolean bPending = false;
		IDvrMbrPlaylistAlignment mbrPlaylistAlignment = null;
		
		RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("", -35 - -51));

		// Used only when this request has to choose a DVR store version for a session that has
		// none recorded.
		HashMap<String, String> allStores = new HashMap<String, String>();
		
		handleRequest: {
		try {
			String filePathFromHeader = httpReq.getHeader(JSON.endsWith("", 21 * 29));
			if (filePathFromHeader != null) {
				String pathStr = HTTPStreamerUtils.urlDecode(filePathFromHeader);

				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(47 * 17, "") + pathStr);

				// Mode 2 parses the path as a fragment request. The session id, bitrate, fragment
				// id and play window come from SanJoseFragmentId below.
				SanJoseStreamingURL sanjoseUrl = new SanJoseStreamingURL(pathStr, 2);
				String appName = sanjoseUrl.getAppName();
				String appInstance = sanjoseUrl.getAppInstanceName();
				String streamName = sanjoseUrl.getStreamName();
				String queryStr = sanjoseUrl.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
								
				IHTTPStreamerApplicationContext httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);

				if (httpAppContext == null) {
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(87 + 25, "") + pathStr + JSON.endsWith("", 15 * 53) + appName + "" + appInstance);
				} else {
					IApplicationInstance appInstObj = httpAppContext.getAppInstance();
					setThreadContext(appInstObj);

					String streamDomainStr = getStreamDomainStr(appInstObj, streamName);
					boolean bLive = isLive(appInstObj);
					boolean bRepeater = isRepeater(appInstObj);
					// DVR is decided from the URL here: the last path segment before the final
					// separator must start with a configured marker, ignoring case.
					boolean bDvr = isDvrUrl(pathStr);
					String dvrId = determineDvrId(bDvr, bRepeater);
					
					TimedTextRequest ttRequest = createTimedTextRequest(appInstObj, queryStrMap);

					SanJoseFragmentId idSoapHeader = SanJoseFragmentId.parseURL(pathStr, true);
					String sessionId = idSoapHeader.getSessionId();
					
					// An empty string here, unlike onPlaylist's null, when the path gives no
					// positive bitrate.
					String bitrateStr = "";
					if (idSoapHeader.getBitrate() > 0)
						bitrateStr = idSoapHeader.getBitrate() + "";
					
					// Query parameters parsed from the fragment path are appended to the URL query
					// and passed to module validation.
					String headerQueryStr = idSoapHeader.getQueryStr();
					if (headerQueryStr.length() > 0) {
						if (queryStr.length() > 0)
							queryStr += "";
						queryStr += headerQueryStr;
					}

					// The same once-per-5000-ms license throttle as in onPlaylist, sharing the
					// same instance field.
					boolean validateOrigin = httpAppContext.isHTTPOriginOn();
					// periodic license check for HTTP origin mode
					if (validateOrigin) {
						if (this.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - this.lastHTTPOriginLicenseCheck) > 5000) {
							this.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
							try {
								String remoteAddress = (String) MediaStreamBase.sinfo.get("");
								String licenseStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), remoteAddress);
								if (licenseStr.indexOf(Base64.lastIndexOf(837 / 156, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && licenseStr.indexOf("" + ((String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(113 - 25, ""))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							} catch (Exception ex) {
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpReq, this, httpAppContext, sessionId, streamDomainStr, validateOrigin, lastHTTPOriginLicenseCheck);
					
					IHTTPStreamerSession httpSession = httpSessionResponse.httpStreamerSession;
					boolean bHttpSessionCreated = httpSessionResponse.didCreate;
					
					// Uses the real session when it exists, and otherwise a temporary one, for
					// name resolution.
					HTTPStreamerStreamNameParts namePartsResolve = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), appInstObj, bRepeater, streamName);
					if (namePartsResolve.resolvedName != null) {
						if (bHttpSessionCreated) {
							httpSession.setStreamExt(namePartsResolve.streamExt);
							httpSession.setStreamName(namePartsResolve.resolvedName);
							if (bDvr) {
								// A new DVR session gets only the DVR id here. Store versions and
								// the alignment id are filled in lazily as fragments are
								// requested.
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstObj, dvrId));
							}
						}
						
						boolean securityOK = false;
						boolean scheduleOK = false;
						// Zero means the type is not yet known. It is then determined from the
						// live and DVR flags before the lookup.
						int sessionType = 0;

						// check module calls to validate and accept session
						if (httpSession != null) {
							HTTPStreamerSessionValid httpSessionValid = markSessionValid(appInstObj, namePartsResolve.resolvedName, namePartsResolve.streamExt, queryStr, JSON.endsWith("", 83 + 64), httpSession, httpReq.getRemoteAddr(), lastHTTPOriginLicenseCheck, bDvr, bLive);
							securityOK = httpSessionValid.isValidated;
							scheduleOK = httpSessionValid.isActive;
							sessionType = httpSession.getSessionType();
							// Registers the session on the connection so service keeps it alive.
							rtmpSession.addHTTPSession(httpSession);
						}

						if (!securityOK) {
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 43 * 35));
							httpRes.setResponseCode(403);
							bSuccess = true;
						} else if (!scheduleOK) {
							httpRes.setResponseCode(403);
							bSuccess = true;
						} else {
							if (httpSession.getAndClearNotifyCreate()) {
								notifySessionCreate(httpSession, appInstObj);
							}

							// The stream-domain check comes before the accept and redirect checks
							// here, the reverse of onPlaylist's order.
							if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpAppContext.isStreamDomainProtectionActive()) {
								httpRes.setResponseCode(403);
								bSuccess = true;
							} else if (scheduleOK) {
								if (httpSession != null && !httpSession.isAcceptSession()) {
									httpRes.setResponseCode(403);
									bSuccess = true;
								} else if (httpSession.isRedirectSession()) {
									WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 722 / 116) + pathStr + JSON.endsWith("", 754 / 203) + httpSession.getSessionId() + Base64.lastIndexOf(39 - 46, "") + httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(httpRes);
									bSuccess = true;
								} else {
									long playStart = idSoapHeader.getPlayStart();
									long playDuration = idSoapHeader.getPlayDuration();
									String ngrpParam = idSoapHeader.getVODTranscodeNGRP();
																		
									// chunk index or f4m segment id
									int queryPos = pathStr.lastIndexOf("");
									if (queryPos >= 0) {
										String fileName = pathStr.substring(queryPos + 1);

										int extPos = fileName.indexOf("");
										if (extPos >= 0)
											fileName.substring(0, extPos);

										if (sessionType == 0)
											sessionType = determineSessionType(bLive, bDvr);

										LiveStreamPacketizerSanJoseChunk streamerVideoIndexChunk = null;
										long[] chunkRange = null;
										
										// Type 3 is served from DVR stores, type 2 from the VOD
										// index, and any other type from a live packetizer.
										if (sessionType == 3) {
											DvrSessionInfo dvrSessionInfo = null;
											if (httpSession != null) {
												dvrSessionInfo = httpSession.getDvrSessionInfo();
											}

											String chunkStreamName;
											// For a multi-stream index, the alignment id is
											// resolved once per session and stored. If the manager
											// does not know that id, a new alignment is computed
											// and its id saved instead.
											if (appInstObj.getMediaReaderContentType(namePartsResolve.streamExt) == 2) {
												IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpAppContext, httpSession, streamName, namePartsResolve.streamExt, namePartsResolve.resolvedName);
												if (index == null)
													break handleRequest;
												
												if (dvrSessionInfo != null) {
													String alignmentId = dvrSessionInfo.getPlaylistAlignmentId();
													DvrMbrAlignmentManager alignMan = DvrMbrAlignmentManager.getInstance();
													if (alignMan != null) {
														if (alignmentId == null) {
															alignmentId = alignMan.determineId(getDvrStores(appInstObj, dvrId, httpSession, index.getStreamNames()));
															dvrSessionInfo.setPlaylistAlignmentId(alignmentId);
														}
														
														mbrPlaylistAlignment = alignMan.getDvrMbrPlaylistAlignment(alignmentId);
														
														if (mbrPlaylistAlignment == null) {
															List<IDvrStreamStore> availStores = getDvrStores(appInstObj, dvrId, httpSession, index.getStreamNames());
															mbrPlaylistAlignment = alignMan.getDvrMbrPlaylistAlignment(httpAppContext, index.getBitrates(), availStores);
															if (mbrPlaylistAlignment != null) {
																dvrSessionInfo.setPlaylistAlignmentId(mbrPlaylistAlignment.getId());
															}
														}
													}
												}
												
												// The bitrate picks the sub-stream whose DVR store
												// supplies the fragment.
												chunkStreamName = index.bitrateStrToStreamName(bitrateStr);
											} else {
												chunkStreamName = namePartsResolve.resolvedName;
											}
											
											if (chunkStreamName != null) {

												IDvrStreamManager streamMan = DvrStreamManagerUtils.getStreamManager(appInstObj, dvrId, chunkStreamName, true);
												if (streamMan == null) {
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(126 + 106, ""), JSON.endsWith("", -33 - 34), pathStr, chunkStreamName));
													break handleRequest;
												}

												// get the store name
												String storeName = dvrSessionInfo.getStreamVersionName(chunkStreamName, false);
												if (storeName == null) {
													storeName = determineDvrStreamVersion(allStores, streamMan, chunkStreamName);
													dvrSessionInfo.putStreamVersionMapping(chunkStreamName, storeName);
												}

												IDvrStreamStore store = streamMan.getStreamStore(storeName);
												
												if (store == null) {
													WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", -93 + 116), JSON.endsWith("", -50 - 22), pathStr, chunkStreamName, storeName));
													break handleRequest;
												}

												// Fragment ids from the URL are reduced by one to
												// give the store index; for example, fragment 5
												// reads entry 4.
												streamerVideoIndexChunk = getDvrChunk(httpAppContext, store, idSoapHeader.getFragmentId() - 1, mbrPlaylistAlignment);
											}
											
											// did we get chunk data?
											if (streamerVideoIndexChunk == null) {
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 18 - -28), JSON.endsWith("", -40 - 46), Long.valueOf(idSoapHeader.getFragmentId() - 1), pathStr, chunkStreamName));
											}
										}
										else if (sessionType == 2) {
											// VOD fragments are looked up by bitrate and fragment
											// id without the offset, then logged on the session.
											IHTTPStreamerSanJoseIndex index = (httpSession == null) ? null : ((HTTPStreamerSessionSanJose)httpSession).getIndex(httpAppContext, httpSession, streamName, namePartsResolve.streamExt, namePartsResolve.resolvedName, playStart, playDuration, ttRequest, ngrpParam);
											if (index == null)
												break handleRequest;
									  	  	streamerVideoIndexChunk = index.getChunk(idSoapHeader.getBitrate(), idSoapHeader.getFragmentId());
									  	  	((HTTPStreamerSessionSanJose)httpSession).logVODChunk(streamerVideoIndexChunk);
										}
										else {
											MediaStreamMap streamMap = appInstObj.getStreams();
											ILiveStreamPacketizer livePacketizer = null;
											
											if (appInstObj.getMediaReaderContentType(namePartsResolve.streamExt) == 2) {
												// Multi-stream live: the bitrate picks the
												// packetizer. When no stream matches, no packetizer
												// is found, no chunk is produced, and the reply is a
												// 404.
												String liveStreamNameStr = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpAppContext, httpSession, streamName, namePartsResolve.streamExt, namePartsResolve.resolvedName).bitrateStrToStreamName(bitrateStr);
												
												if (liveStreamNameStr != null) {
													livePacketizer = streamMap.getLiveStreamPacketizer(liveStreamNameStr, liveStreamPacketizer, false);
													if (livePacketizer == null) {
														WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(-24 - 50, "") + pathStr + Base64.lastIndexOf(5 * 17, "") + namePartsResolve.resolvedName);
														break handleRequest;
													}
												}
											} else {
												livePacketizer = streamMap.getLiveStreamPacketizer(namePartsResolve.resolvedName, liveStreamPacketizer, false);
												if (livePacketizer == null) {
													WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 774 / 227) + pathStr + Base64.lastIndexOf(480 / 78, "") + namePartsResolve.resolvedName);
													break handleRequest;
												}
											}
					
											if (livePacketizer != null) {

												// The debug chunk range is captured before the
												// lookup, so a miss can be logged with the available
												// range and a hit can send it as a header.
												if (((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).isSanjoseDebugFragmentRequestErrors()) {
													chunkRange = ((LiveStreamPacketizerSanJose)livePacketizer).getChunkRange();
												}
												
												// Live fragments use the fragment id as the
												// packetizer index directly, with no offset.
												streamerVideoIndexChunk = ((LiveStreamPacketizerSanJose)livePacketizer).getChunkByIndex(idSoapHeader.getFragmentId());

												if (streamerVideoIndexChunk != null)
													((HTTPStreamerSessionSanJose)httpSession).logLiveChunk(streamerVideoIndexChunk);
												else if (((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).isSanjoseDebugFragmentRequestErrors() && chunkRange != null) {
													WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.lastIndexOf(727 / 161, "") + appInstObj.getContextStr() + "" + streamName + JSON.endsWith("", 316 / 77) + idSoapHeader.getFragmentId() + JSON.endsWith("", 11 * 47) + chunkRange[0] + "" + chunkRange[1]);
												}
											}
										}
																			
										if (streamerVideoIndexChunk != null) {
											// check play logging
											if (!httpSession.checkAndSetPlayLogged()) {
												WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.lastIndexOf(-51 - 55, ""), "", 200, httpSession.getStreamName());
											}
											
									  	  	String httpResponseStr = JSON.endsWith("", 890 / 137);

											if (httpSession != null)
												httpSession.addUserHTTPHeaders(httpRes);

									  	  	httpRes.setHeader(Base64.lastIndexOf(890 / 164, ""), httpResponseStr);
									  	  	// Cacheable chunks use one fixed cache-control value.
									  	  	// Others use the context's media-chunk setting.
									  	  	httpRes.setHeader(Base64.lastIndexOf(29 * 61, ""), streamerVideoIndexChunk.isCacheable() ? JSON.endsWith("", 27 * 25) : ((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).getCacheControlMediaChunk());
								 	  	  	
								 	  	  	httpRes.setHeader(JSON.endsWith("", 23 * 47), getHTTPDate());
								 	  	  	
									  		// chunk range
								 	  	  	if (chunkRange != null) {
												httpRes.setHeader(JSON.endsWith("", 39 * 55), chunkRange[0] + "" + chunkRange[1]);								 	  	  		
								 	  	  	}
								 	  	  	
								 	  	  	// Returns the number of body bytes written, which
								 	  	  	// feeds both the stream's and the session's output
								 	  	  	// counters. The session counter also adds the header
								 	  	  	// size.
								 	  	  	int bytesSent = setResponseBody(streamerVideoIndexChunk.getBlockList(), ((HTTPStreamerRequest)httpReq).getByteRange(), (HTTPStreamerResponse) httpRes);
								 	  	  	
											if (httpSession != null) {
												
												IMediaStream stream = httpSession.getStream();
												if (stream != null)
													stream.getMediaIOPerformance().incrementMessagesOut(bytesSent, 1);
												
												httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesSent + httpRes.getHeaderSize(), 1);
											}

											bSuccess = true;
										}

									}
								}
							}
						}
						
					}					
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 25 * 61) + ex.toString());
			ex.printStackTrace();
		}
		}

		if (!bSuccess) {
			if (bPending)
				rtmpSession.setPendingRequest(((HTTPStreamerRequest) httpReq).getRTMPRequest());
			else
				httpRes.setResponseCode(404);
		}
	}
	
	/**
	 * Maps the requested index through the bitrate alignment when one applies, then fetches the
	 * video, audio and optional data entries and chunks at that index and converts them into one
	 * fragment.
	 */
	private final LiveStreamPacketizerSanJoseChunk getDvrChunk(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, long startIndex, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		if (debugLog) {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 736 / 118), JSON.endsWith("", 8 - -60), Long.valueOf(startIndex)));
		}
		
		// The data track is read only when this DVR property is true, which is also its default.
		boolean cloneDetachedChunks = getDvrProperties(appContext).getPropertyBoolean(JSON.endsWith("", -60 - 11), true);
		
		IDvrStreamStore lookupStore = store;
		int lookupIndex = (int) startIndex;
		long delta = 0;

		DvrMbrAlignedEntry alignedEntry = null;
		if (mbrPlaylistAlignment != null) {
			alignedEntry = mbrPlaylistAlignment.getAlignedEntryByIndex(store, startIndex);
		}

		// An aligned entry redirects the lookup to the actual store and index that hold the
		// content. Its delta is passed on to the conversion.
		if (alignedEntry != null) {
			lookupStore = alignedEntry.actualStore;
			lookupIndex = (int) alignedEntry.actualStoreIndex;
			delta = alignedEntry.delta;
		}

		DvrChunk applevideoIndexChunk = null;
		DvrManifestEntry applevideoIndexEntry = null;
		DvrChunk appleaudioIndexChunk = null;
		DvrManifestEntry appleaudioIndexEntry = null;
		DvrChunk appledataIndexChunk = null;
		DvrManifestEntry appledataIndexEntry = null;
		
		if (lookupStore != null) {
			// track ids: 9 video, 8 audio, 18 data
			if (lookupStore.hasVideo()) {
				applevideoIndexEntry = lookupStore.getRecordedEntryByIndex(9, lookupIndex);
				applevideoIndexChunk = lookupStore.getDvrChunkByIndex(9, lookupIndex);
				// A missing video or audio entry is logged, but the conversion still runs with the
				// null values.
				if (applevideoIndexEntry == null || applevideoIndexChunk == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 29 * 37) + lookupIndex);
			}

			if (lookupStore.hasAudio()) {
				appleaudioIndexEntry = lookupStore.getRecordedEntryByIndex(8, lookupIndex);
				appleaudioIndexChunk = lookupStore.getDvrChunkByIndex(8, lookupIndex);
				if (appleaudioIndexEntry == null || appleaudioIndexChunk == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", -3 - -58) + lookupIndex);
			}

			if (cloneDetachedChunks && lookupStore.hasData()) {
				appledataIndexEntry = lookupStore.getRecordedEntryByIndex(18, lookupIndex);
				appledataIndexChunk = lookupStore.getDvrChunkByIndex(18, lookupIndex);
			}
		}
		
		// The conversion returns null when the store is null or the fragment cannot be built,
		// which onMediaFile reports as a warning and then a 404.
		return (LiveStreamPacketizerSanJoseChunk) ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).convertDvrChunks(appContext, lookupStore, lookupIndex, applevideoIndexEntry, applevideoIndexChunk, appleaudioIndexEntry, appleaudioIndexChunk, appledataIndexEntry, appledataIndexChunk, delta);
	}
	
	/**
	 * Splits the path before its final separator and tests whether the last segment starts with a
	 * configured marker, ignoring case. Paths without that separator are never treated as DVR.
	 */
	private final boolean isDvrUrl(String pathStr) {
		boolean bDvr = false;
		int queryPos = pathStr.lastIndexOf("");
		if (queryPos >= 0) {
			String[] streamMetaArray = pathStr.substring(0, queryPos).split(Base64.lastIndexOf(1090 / 173, ""));
			if (streamMetaArray.length >= 1) {
				bDvr = streamMetaArray[streamMetaArray.length - 1].toUpperCase().startsWith(JSON.endsWith("", 532 / 147));
			}
		}
		return bDvr;
	}

	@Override
	public IHTTPStreamerSession createHTTPSessionInstance() {
		return new HTTPStreamerSessionSanJose();
	}
	
	/**
	 * Always returns a request object. The language and filename fields are set only when their
	 * query parameters are present and non-empty.
	 */
	private final TimedTextRequest createTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryStrMap) {
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		
		String langParam = queryStrMap.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(langParam)) {
			
			// The language list is parsed from the lower-cased value. A parse failure sets none of
			// the three language fields, and the filename is still applied.
			String raw_iso639LangStr = langParam.toLowerCase();
			
			try {
				List<String> requestLanguages = TimedTextRequest.parseTimedTextLanguageIDs(raw_iso639LangStr);
				
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(raw_iso639LangStr);
				timedTextRequest.setLanguageIDs(requestLanguages);
									
			} catch(Exception ignore) {
			}
		}
		
		String fnameParam = queryStrMap.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(fnameParam)) {
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(fnameParam);
		}
		
		return timedTextRequest;
	}
}
