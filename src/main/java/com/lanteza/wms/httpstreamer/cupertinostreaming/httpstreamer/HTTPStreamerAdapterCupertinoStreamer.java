/*
 * Serves Cupertino-style HTTP streaming requests that arrive as RTMP request messages:
 * availability probes, playlists and chunklists, media chunks, encryption keys, subtitle lists and
 * subtitle chunks, for live, DVR and file-based streams. service is the entry point. A type 3
 * message runs housekeeping on the connection; any other message goes to serviceMsg, which picks a
 * handler from the path. Every handler parses the URL into a RequestInfo, and the five content
 * handlers then get or create an IHTTPStreamerSession, validate it and look up the source (DVR
 * stream store, live packetizer or file index). A handler that finds a repeater's source not ready
 * sets isFlagged, which parks the request on the RtmpSessionInfo so the next housekeeping pass
 * retries it until requestTimeout; other failures get 404. Query-parameter names and MIME types
 * are adapter fields, mostly set in init, that every request reads.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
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
 * Passes itself to getOrCreateSession in every session-based handler and implements
 * createHTTPSessionInstance, which returns HTTPStreamerSessionCupertino; the handlers cast
 * sessions to that type whenever they need a file index or chunk logging.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	/**
	 * Logger key used by init, canHandle, service, serviceMsg, onCheckAvailability and onPlaylist;
	 * loggerClass below holds the same class for the other handlers and RequestInfo.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;
	
	/**
	 * Turns on extra per-request logging in canHandle, serviceMsg, RequestInfo.parseRequest and
	 * the byte-count line of onMediaFile; init also forces it on whenever the class logger has
	 * debug enabled.
	 */
	protected boolean debugLog = false;
	/**
	 * Milliseconds a parked request may keep being retried by service; once a retry leaves it
	 * parked again and it is older than this, it is dropped with 404. With the default 8000, a
	 * request created at 1,000 and retried at 9,500 (age 8,500) is dropped.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which service closes a connection whose latest request set
	 * close-on-idle through the header test in serviceMsg; applies only while nothing is waiting
	 * to be written.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds for connections not marked close-on-idle; service also uses it as the
	 * longest time the scheduled-write byte count may stay unchanged before the connection is
	 * treated as stalled and closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * MIME type defaults, each replaced by init when its property is set. playlistMimeType labels
	 * playlist, subtitle-list and availability responses, keyMimeType the key response, and
	 * onMediaFile picks among the video and audio types by the chunk's stream mode.
	 */
	protected String playlistMimeType = JSON.endsWith("", 1075 / 184);
	protected String videoMimeType = Base64.lastIndexOf(398 / 96, "");
	protected String audioAACMimeType = Base64.lastIndexOf(52 + 65, "");
	protected String audioMP3MimeType = Base64.lastIndexOf(752 / 153, "");
	protected String audioAC3MimeType = Base64.lastIndexOf(284 / 75, "");
	protected String keyMimeType = JSON.endsWith("", -31 - -36);

	/**
	 * Query-parameter names read by RequestInfo.parseRequest and the handlers and dropped by
	 * stripReservedParameters, so playback controls are not echoed back into the child URLs of
	 * generated playlists.
	 */
	protected String audioOnlyQueryParameter = Base64.lastIndexOf(18 - 57, "");
	protected String playStartQueryParameter = Base64.lastIndexOf(37 * 21, "");
	/**
	 * Not read in init; applyDvrPlaylistParams overwrites both DVR names from the application's
	 * DVR properties whenever it recognises a DVR request, and the new value stays in place for
	 * later requests on this adapter.
	 */
	protected String dvrPlaylistStartQueryParameter = JSON.endsWith("", -38 - 34);
	protected String playDurationQueryParameter = Base64.lastIndexOf(116 + 121, "");
	protected String dvrPlaylistDurationQueryParameter = JSON.endsWith("", 1 - 6);
	protected String ngrpQueryParameter = Base64.lastIndexOf(7 * 47, "");	
	/**
	 * Caption parameter names used by buildTimedTextRequest to fill the language and filename of
	 * the TimedTextRequest that is passed to every index lookup.
	 */
	protected String captionLanguageQueryParameter = JSON.endsWith("", 283 / 49);
	protected String captionFilenameQueryParameter = Base64.lastIndexOf(40 + 6, "");
    private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * Runs base initialisation first, then installs the Cupertino DVR player adapter and overrides
	 * field defaults from the adapter properties; it must run before any request because the
	 * handlers cast dvrPlayerAdapter to DvrPlayerAdapterCupertino.
	 */
	@Override
	public void init() {
		super.init();
		
		setSessionProtocol(1);
		
		this.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		
		// Each property read uses the field's current value as its default, so an absent key
		// leaves the initializer value in place.
		playlistMimeType = getProperties().getPropertyStr(JSON.endsWith("", 539 / 87), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(JSON.endsWith("", 57 * 11), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(JSON.endsWith("", 35 * 57), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.lastIndexOf(87 - 2, ""), audioMP3MimeType);
		audioAC3MimeType = getProperties().getPropertyStr(Base64.lastIndexOf(777 / 176, ""), audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(15 - 48, ""), keyMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(17 * 3, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.endsWith("", 998 / 183), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(13 * 63, ""), tcpKeepAliveTimeout);

		// Four playback parameter names and the two caption names are configurable here; the DVR
		// start and duration names are filled later by applyDvrPlaylistParams instead.
		audioOnlyQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", -14 - 10),	audioOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 302 / 69), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 47 + 80), playDurationQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 1054 / 193), ngrpQueryParameter);

		captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(117 - 26, ""), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 49 - -1), captionFilenameQueryParameter);

		// The second key is read with the first key's result as its default, so it wins when both
		// are set; a debug-enabled class logger then forces debugLog on regardless of either.
		debugLog = getProperties().getPropertyBoolean(Base64.lastIndexOf(938 / 204, ""), debugLog);
		debugLog = getProperties().getPropertyBoolean(Base64.lastIndexOf(109 + 125, ""), debugLog);
		
		if (WMSLoggerFactory.getLogger(CLASS).isDebugEnabled())
				debugLog = true;
	}
	
	/**
	 * Looks for a session id in the first argument with the one-argument parser and falls back to
	 * the base-class parser on the second. onPlaylist and onSubtitlelist call it with the request
	 * URL first and the query string second.
	 */
	protected String parseSessionId(String requestUrlQueryParameterString, String requestUrlPathString)
	{
		String sessionId = parseSessionId(requestUrlQueryParameterString);
		if (sessionId == null)
			sessionId = super.parseSessionId(requestUrlPathString);
		return sessionId;
	}
	
	/**
	 * Keeps only the text after the last separator when that separator is past position 0, splits
	 * the rest into parameters, and for the first trimmed parameter starting with the marker
	 * returns the text from its second character up to its first separator, or to the end when
	 * there is none past position 0. Returns null for null or empty input or when no parameter
	 * matches.
	 */
	@Override
	protected String parseSessionId(String queryParameterString)
	{
		String sessionId = null;
		if (queryParameterString != null && queryParameterString.length()>0)
		{
			int posOfQuestionMark = queryParameterString.lastIndexOf("");
			if (posOfQuestionMark > 0)
				queryParameterString = queryParameterString.substring(posOfQuestionMark+1);
			
			String[] queryParams = queryParameterString.split("");
			for (int i = 0; i < queryParams.length; i++)
			{
				String paramName = queryParams[i].trim();
				if (paramName.length() > 0 && paramName.startsWith(""))
				{
					int posOfEqual = paramName.indexOf("");
					if (posOfEqual > 0)
							sessionId = paramName.substring(1,posOfEqual);
					else
							sessionId = paramName.substring(1);
					
					// Only the first matching parameter counts; later ones are ignored even if
					// they also match.
					break;
				}
			}
		}
		
		return sessionId;
	}	
	
	/**
	 * Works like the one-argument parseSessionId but without trimming and without cutting at a
	 * separator: it returns everything after the first character of the first matching piece, or
	 * null. Its result feeds the subtitle-list lookups in onSubtitlelist and the subtitle-chunk
	 * lookups in onSubtitleChunk.
	 */
	private final String extractSessionId(String query)
	{
		String sessionId = null;
		if (query != null && query.length() > 0)
		{
			int posOfQuestionMark = query.lastIndexOf("");
			if (posOfQuestionMark > 0)
				query = query.substring(posOfQuestionMark + 1);
			
			String[] pieces = query.split("");
			if (pieces != null && pieces.length > 0)
			{
				for (String item : pieces)
				{
					if (item.startsWith("")) {
						return item.substring(1);
					}
				}
			}
		}
		return sessionId;
	}

	/**
	 * Reads the chunk duration target from the application's HTTP streamer properties. The first
	 * key defaults to 10000 and its result is the default for the second key, so the second key
	 * wins: with neither set the result is 10000, with only the first set to 6000 it is 6000, and
	 * with the second set to 4000 it is 4000 either way.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
	    WMSProperties properties = appInstance.getHTTPStreamerProperties();
	    int chunkDurationTarget = properties.getPropertyInt(Base64.lastIndexOf(809 / 239, ""), 10000);
	    return properties.getPropertyInt(JSON.endsWith("", -48 - -21), chunkDurationTarget);
	}

	/**
	 * Removes the query string before the base check, so query parameters cannot change whether
	 * this adapter claims the request.
	 */
	@Override
	public boolean canHandle(String requestUrl)
	{
		int posOfQuestionMark = requestUrl.indexOf("");
		if (posOfQuestionMark>=0)
			requestUrl = requestUrl.substring(0, posOfQuestionMark);

		boolean retVal = super.canHandle(requestUrl);
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 57 - 54)+requestUrl+Base64.lastIndexOf(36 + 124, "")+retVal);
		
		return retVal;
	}
	
	/**
	 * A type 3 message is housekeeping: it retries a request a handler parked on this connection,
	 * or, when none is parked, closes idle or stalled connections and refreshes the HTTP sessions
	 * tied to the connection. Any other message is served at once through serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		// Taken once and passed down as the handlers' current time, which they use for
		// license-check spacing, session lookup and session validation.
		long timeNow = System.currentTimeMillis();
		if (rtmpRequest.getType() == 3)
		{
			// RtmpSessionInfo lives on the IoSession under a fixed attribute key; it holds the
			// parked request, the close-on-idle flag, the write-progress marks and the HTTP
			// sessions the handlers register.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 381 / 73));
			// retry a request that was left pending until its stream became available
			RtmpRequestMessage pendingRtmpRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRtmpRequest != null)
			{
				// The parked request is cleared before the retry, so isPendingRequest afterwards
				// is true only if the handler parked it again because its source is still
				// unavailable.
				serviceMsg(timeNow, session, pendingRtmpRequest, rtmpResponse);
				if (sessionInfo.isPendingRequest())
				{
					// Age is measured from the original request's creation time, not from the last
					// retry, so the total wait stays bounded by requestTimeout however many
					// retries happen.
					long pendingRequestTimeout = timeNow - pendingRtmpRequest.getCreateTime();
					if (pendingRequestTimeout > this.requestTimeout)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 767 / 203)+requestTimeout);

						// Clearing stops further retries; the 404 is set on the response object
						// passed with this housekeeping message.
						sessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				boolean closeSession = false;
				// Idle time is measured since the connection's last I/O; scheduledWriteBytes is
				// the amount queued but not yet written.
				long connectionIdleTimeout = timeNow - session.getLastIoTime();
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				// With nothing queued, the stall marker is reset to -1 and the connection is
				// closed once idle for tcpTimeToLive (close-on-idle) or tcpKeepAliveTimeout
				// (otherwise). With the defaults, a close-on-idle connection idle for 600 ms is
				// closed, while a keep-alive one stays open until 5000 ms.
				if (scheduledWriteBytes <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					if (sessionInfo.isCloseOnIdle())
					{
						if (connectionIdleTimeout >= this.tcpTimeToLive)
						{
							// This close path leaves closeSession false, so the HTTP sessions
							// below are still touched.
							session.close();
						}
					}
					else
					{
						if (connectionIdleTimeout >= this.tcpKeepAliveTimeout)
						{
							closeSession = true;
							session.close();
						}
					}
				}
				else
				{
					// With data queued, a new or changed byte count is recorded together with the
					// current time; if the same count stays queued longer than tcpKeepAliveTimeout
					// the writer is stuck and the connection is closed. Example with 5000: 4096
					// bytes queued at t=0 and still 4096 at t=6000 gives 6000, so the connection
					// closes.
					long lastWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					if (lastWriteBytes == -1 || lastWriteBytes != scheduledWriteBytes)
					{
						sessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(timeNow);
					}
					else
					{
						long lastWriteTimeDiff = timeNow - lastWriteTimecode;
						if (lastWriteTimeDiff > this.tcpKeepAliveTimeout)
						{
							closeSession = true;
							session.close();
						}
					}
				}

				// Marks each HTTP session that the handlers registered on this connection with the
				// current time, as long as the keep-alive paths above did not close it.
				if (!closeSession)
				{
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession();
					for (IHTTPStreamerSession session2 : httpSessions)
					{
						session2.touch(timeNow);
					}
				}
			}
		}
		else
		{
			serviceMsg(timeNow, session, rtmpRequest, rtmpResponse);
		}
	}

	/**
	 * The first parameter is the current time from service, not a previous check time. Wraps the
	 * RTMP request and response in HTTP streamer types, records close-on-idle from a request
	 * header, and routes by path; a path that matches no route gets no response code here.
	 */
	public void serviceMsg(long lastHTTPOriginLicenseCheck, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 585 / 145));
			String requestPath = rtmpRequest.getPath();

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 85 - 72)+requestPath);

			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(rtmpResponse);
			// The base class's checkValidRequest decides whether the request is processed at all;
			// when it fails, nothing here touches the response.
			if (checkValidRequest(httpStreamerRequest, httpStreamerResponse))
			{
				IVHost vhost = rtmpRequest.getVHost();

				boolean closeOnIdle = false;
				// closeOnIdle is recomputed for every request, with a case-insensitive comparison,
				// so the connection's idle policy follows its most recent request.
				String connection = httpStreamerRequest.getHeader(Base64.lastIndexOf(55 * 41, ""));
				if (connection != null && connection.equalsIgnoreCase(JSON.endsWith("", 673 / 100)))
					closeOnIdle = true;
				sessionInfo.setCloseOnIdle(closeOnIdle);
				
				boolean isCheckAvailabilityRequest = false;
				// A request whose byte range prints as one fixed value is an availability probe
				// and never reaches the content handlers.
				HTTPStreamerByteRange byteRange = httpStreamerRequest.getByteRange();
				if (byteRange != null && byteRange.toString().equals(Base64.lastIndexOf(62 + 123, "")))
					isCheckAvailabilityRequest = true;

				// The suffix tests must run on the path without its query string, otherwise a
				// query would hide the path ending.
				int posOfQuestionMark = requestPath.indexOf("");
				if (posOfQuestionMark>=0)
					requestPath = requestPath.substring(0, posOfQuestionMark);

				// Order matters: the availability probe is tested first, and isSubtitleRequest
				// before the playlist suffixes, so a path satisfying both goes to onSubtitlelist.
				if (isCheckAvailabilityRequest) {
					onCheckAvailability(lastHTTPOriginLicenseCheck, session, vhost, httpStreamerRequest, httpStreamerResponse);
				}
				else if (isSubtitleRequest(requestPath)) {
					this.onSubtitlelist(lastHTTPOriginLicenseCheck, session, vhost, httpStreamerRequest, httpStreamerResponse);
				}
				else if (requestPath.endsWith(Base64.lastIndexOf(-7 - -46, "")) || requestPath.endsWith(Base64.lastIndexOf(19 * 53, ""))) {
					onPlaylist(lastHTTPOriginLicenseCheck, session, vhost, httpStreamerRequest, httpStreamerResponse);
				}
				else if (requestPath.endsWith(Base64.lastIndexOf(-39 - -35, ""))) {
					this.onEncKey(lastHTTPOriginLicenseCheck, session, vhost, httpStreamerRequest, httpStreamerResponse);
				}
				else if (requestPath.endsWith(JSON.endsWith("", 55 + 20)) || requestPath.endsWith(JSON.endsWith("", 28 - 46)) || requestPath.endsWith(Base64.lastIndexOf(11 * 5, ""))) {
					this.onMediaFile(lastHTTPOriginLicenseCheck, session, vhost, httpStreamerRequest, httpStreamerResponse);
				}
				else if (requestPath.endsWith(JSON.endsWith("", 53 - 34))) {
					this.onSubtitleChunk(lastHTTPOriginLicenseCheck, session, vhost, httpStreamerRequest, httpStreamerResponse);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions from dispatch are only logged; no response code is set here.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", -48 - 51)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * True only when the path has one fixed suffix and also contains a fixed marker anywhere in
	 * it.
	 */
	private final boolean isSubtitleRequest(String requestPath) {
		return requestPath.endsWith(Base64.lastIndexOf(1277 / 186, "")) && requestPath.contains(JSON.endsWith("", 903 / 146));
	}

	/**
	 * Answers an availability probe without creating or looking up a session: a short fixed body
	 * comes back when the source exists, checked as a file index (content type 2), DVR stream
	 * store, live packetizer or plain file, in that order. A repeater whose source is not there
	 * yet parks the request for service to retry; any other failure gets 404.
	 */
	public void onCheckAvailability(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo requestInfo = new RequestInfo();

		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(41 * 43, ""));

		try
		{
			// parseRequest returns false when no application context matches, which ends in 404.
			if (requestInfo.parseRequest(req, JSON.endsWith("", 63 - 12)))
			{
				setThreadContext(requestInfo.appInstance);
				
				boolean isStream = isLive(requestInfo.appInstance);
			    boolean isStreamRepeater = isRepeater(requestInfo.appInstance);
			    boolean isStreamDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);

			    // determineDvrId turns the DVR and repeater flags into the storage id passed to
			    // DvrStreamManagerUtils.getStreamManager.
			    String storageDirPath = determineDvrId(isStreamDvr, isStreamRepeater);
				
			    // A phantom session stands in for name resolution and file checks because this
			    // probe has no real session.
			    HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), requestInfo.appInstance, isStreamRepeater, requestInfo.streamName);
			    
			    if (streamNameParts.resolvedName != null) {
			
					String returnValue = null;
					Object storageObj;
					int contentType = requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
					// Content type 2 streams are served from a file index, so availability is only
					// a file-existence check even for live or DVR applications.
					if (contentType == 2)
					{
						if (doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, req)))
				        {
				        	returnValue = JSON.endsWith("", 15 - -62);
				        }
					}
					else if (isStreamDvr)
					{
						// The repeater is started before the lookup, so a manager that is missing
						// now may exist when service retries the parked request.
						if (isStreamRepeater) {
							startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
						}
						storageObj = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, storageDirPath, streamNameParts.resolvedName, !isStreamRepeater);
						if (storageObj == null)
						{
							if (isStreamRepeater)
								requestInfo.isFlagged = true;
							else
								WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(1558 / 237, ""), JSON.endsWith("", 32 - 31), requestInfo.requestUrl, streamNameParts.resolvedName));
						}
						else
						{
							// The store is checked for the version chosen by
							// getOrDetermineDvrStreamVersion; a manager without that version
							// counts as unavailable.
							String version = getOrDetermineDvrStreamVersion((IDvrStreamManager)storageObj, createPhantomSessionIfNeeded(null, req), streamNameParts.resolvedName);
							if (((IDvrStreamManager)storageObj).getStreamStore(version) == null)
							{
								if (isStreamRepeater)
									requestInfo.isFlagged = true;
								else
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(1002 / 235, ""), JSON.endsWith("", -48 - 40), requestInfo.requestUrl, version));
							}
							else
							{
								returnValue = Base64.lastIndexOf(-3 - -52, "");
							}
						}
					}
					else if (isStream)
			        {
			            MediaStreamMap streams = requestInfo.appInstance.getStreams();
			            if (isStreamRepeater) {
			                startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
			            }
			            storageObj = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
			            if (storageObj == null)
			            {
			                if (isStreamRepeater) {
			                    requestInfo.isFlagged = true;
			                } else {
			                    WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 94 - 88)+requestInfo.requestUrl+JSON.endsWith("", 22 - 41)+streamNameParts.resolvedName);
			                }
			            }
			            else
			            {
			                returnValue = JSON.endsWith("", 62 + 75);
			            }
			        } else {
			            if (doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, req))) {
			                returnValue = JSON.endsWith("", 118 + 104);
			            }
			        }
					// Only a found source produces a body, sent with the playlist MIME type, the
					// playlist cache-control value and the current HTTP date.
					if (returnValue != null)
					{
						resp.setHeader(JSON.endsWith("", 17 * 57), this.playlistMimeType);
						resp.setHeader(Base64.lastIndexOf(106 - 102, ""), requestInfo.appContext.getCacheControlPlaylist());
						resp.setHeader(Base64.lastIndexOf(50 - -60, ""), getHTTPDate());
						resp.getOutputStream().write(returnValue.getBytes());
						requestInfo.isValid = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 41 * 29)+e.toString());
			e.printStackTrace();
		}

		// Flagged requests are stored on the connection for service to retry; every other
		// unsuccessful request is answered with 404.
		if (!requestInfo.isValid)
		{
			if (requestInfo.isFlagged)
			{
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
	}
	
	/**
	 * Returns the given session or, when it is null, a new HTTPStreamerSessionCupertino filled
	 * from the request. This method does not register the new session, and its callers use it only
	 * for stream-name resolution and file-existence checks.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest req)
	{
		IHTTPStreamerSession phantomHTTPSession = httpStreamerSession;
		if (phantomHTTPSession == null)
		{
			phantomHTTPSession = new HTTPStreamerSessionCupertino();
			if (req != null) {
				phantomHTTPSession.extractHTTPRequestInfo(req);
			}
		}
		return phantomHTTPSession;
	}


	/**
	 * Serves master playlists and chunklists. After parsing, an occasional license check in origin
	 * mode and the session lookup, it finds the source, validates the session, and builds a master
	 * playlist (from an index, a transcoder session or computed bitrates and codecs) or a
	 * chunklist. Placeholder tokens are replaced with the session id, URL parts and query, and the
	 * result may be gzipped.
	 */
	public void onPlaylist(long jStart, IoSession ioSession,
			IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.endsWith("", 1443 / 221));

		// Leaving this labelled block with break skips straight to the isValid and isFlagged
		// handling at the end of the method.
		playlistRequest:
		{
			try
			{
				if (info.parseRequest(req, Base64.lastIndexOf(49 * 53, "")))
				{
					setThreadContext(info.appInstance);

					String streamDomain = getStreamDomainStr(info.appInstance, info.streamName);
					String queryString = info.queryString;

					// Called with the request URL in the first position and the query string in
					// the second, so the URL's own text is searched first.
					String locallySourcedSessionId = parseSessionId(info.requestUrl, queryString);

					boolean isHTTPOriginOn = info.appContext.isHTTPOriginOn();

					// periodic license check while acting as HTTP origin
					if(isHTTPOriginOn && (lastHTTPOriginLicenseCheck < 0 || (jStart - lastHTTPOriginLicenseCheck) > 5000))
					{
						// The lastHTTPOriginLicenseCheck field is updated before the check, so it
						// runs at most once per 5000 ms across requests: with the field at 10,000,
						// a request at 14,000 skips it and one at 15,001 runs it. A negative field
						// forces the first check.
						lastHTTPOriginLicenseCheck = jStart;

						try
						{
							String h = (String)MediaStreamBase.sinfo.get("");
							BigInteger b = (BigInteger)MediaStreamBase.sinfo.get("");
							byte[] key = b.toByteArray();
							String s = RTMPRequestAdapter.fS(key, h);

							boolean vok = false;

							if (s.indexOf(JSON.endsWith("", 39 + 7)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0)
								vok = true;
							else if (s.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.endsWith("", 7 - 57)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0)
								vok = true;

							// Any failure, including an exception while reading the license data,
							// surfaces as LicensingException, which stops playlist processing.
							if (!vok)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}

					// didCreate tells whether this request made the session; storing the stream
					// name, the DVR session info and starting DVR repeaters below happen only for
					// a new session.
					HTTPSessionGetResponse respHTTPSessionGet = getOrCreateSession(req, this, info.appContext, locallySourcedSessionId, streamDomain, isHTTPOriginOn, jStart);
					IHTTPStreamerSession session = respHTTPSessionGet.httpStreamerSession;
					boolean doInit = respHTTPSessionGet.didCreate;

					// isPlaylist is true for a master-playlist URL and false for a chunklist, as
					// decided by the parsed CupertinoStreamingURL.
					boolean isPlaylist = !info.streamingUrl.isChunkList();

					boolean isLive = isLive(info.appInstance);
					boolean isLiveStreamRepeater = isRepeater(info.appInstance);
					// applyDvrPlaylistParams also refreshes the shared DVR start and duration
					// parameter names as a side effect.
					boolean isDvrStream = applyDvrPlaylistParams(info.appInstance, info.queryParams, info);
					String storageDir = determineDvrId(isDvrStream, isLiveStreamRepeater);

					DvrPlaylistRequest dvrRequest = null;
					IDvrMbrPlaylistAlignment mbrAlignment = null;

					byte[] playlistData = null;
					// Built once and passed to every index lookup, so the caption language and
					// filename choices shape each index.
					TimedTextRequest timedTextReq = buildTimedTextRequest(info);

					HTTPStreamerStreamNameParts p = resolveStreamName(createPhantomSessionIfNeeded(session, req), info.appInstance, isLiveStreamRepeater, info.streamName);
					if (p.resolvedName != null)
					{
						// Without a session only a warning is logged; isValid stays false, so the
						// request ends in 404.
						if (session == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 880 / 242) + info.requestUrl + JSON.endsWith("", 27 * 5) + info.appName + "" + info.appInstanceName);
						}
						else
						{
							// Only for a new session on a DVR repeater: start repeating each
							// rendition listed by a file index, or the single stream otherwise, so
							// DVR stores can begin filling before the lookups below.
							if (doInit && isDvrStream && isLiveStreamRepeater)
							{
								// content type 2: media list holding several renditions
								int streamContentType = info.appInstance.getMediaReaderContentType(p.streamExt);
								if (streamContentType == 2)
								{
									IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino) session).getIndex(info.appContext, session, info.streamName, p.streamExt, p.resolvedName, 0, 0, timedTextReq, null);
									if (index != null)
									{
										List<String> streams = index.getStreamNames();

										int streamCount = streams.size();
										for (int count = 0; count < streamCount; count++)
										{
											String name = streams.get(count);

											// Renditions are resolved through a fresh phantom
											// session; the loop stops at the first name that
											// cannot be resolved, leaving later renditions
											// unstarted.
											HTTPStreamerStreamNameParts p2 = resolveStreamName(createPhantomSessionIfNeeded(null, req), info.appInstance, isLiveStreamRepeater, name);
											if (p2.resolvedName == null) {
												break;
											}
											else
											{
												if (isLiveStreamRepeater)
													startDvrRepeat(info.appContext, p2.repeaterName);
											}
										}
									}
								}
								else
								{
									if (p.resolvedName == null)
										break playlistRequest;
									if (isLiveStreamRepeater)
										startDvrRepeat(info.appContext, p.repeaterName);
								}
							}

							if (isDvrStream)
							{
								// An existing session reuses the DVR playlist request saved in its
								// DvrSessionInfo and the alignment the player adapter keeps for
								// it, instead of building new ones.
								if (!doInit)
								{
									if (session != null)
									{
										DvrSessionInfo dvrSessionInfo = session.getDvrSessionInfo();
										if (dvrSessionInfo != null)
										{
											dvrRequest = dvrSessionInfo.getPlaylistRequest();
											mbrAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(session);
										}
									}
								}
								else
								{
									// A new session builds the DVR playlist request: for a file
									// index, one store per rendition is collected with its
									// bitrate, skipping renditions whose manager or store is
									// missing (and flagging repeaters); otherwise the single
									// stream's store is required.
									int streamContentType = info.appInstance.getMediaReaderContentType(p.streamExt);
									if (streamContentType == 2)
									{
										if (doesFileExist(info.appContext, info.streamName, p.streamExt, p.resolvedName, session))
										{
											HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino) session;
											IHTTPStreamerCupertinoIndex index = httpStreamerSessionCupertino.getIndex(info.appContext, session, info.streamName, p.streamExt, p.resolvedName, 0, 0, timedTextReq, null);
											// The two lists stay index-aligned because each
											// rendition is added to both or to neither before they
											// are handed to the alignment manager.
											List<IDvrStreamStore> listStores = new ArrayList<IDvrStreamStore>();
											List<Long> listStoreBitrates = new ArrayList<Long>();
											if (index != null)
											{
												List<Long> listStreamBitrates = index.getStreamBitrates();

												List<String> streams = index.getStreamNames();

												int streamCount = streams.size();
												for (int count = 0; count < streamCount; count++)
												{
													String streamName = streams.get(count);
													// The bitrate is read at the same position as the
													// stream name, so the index is expected to list
													// bitrates in stream order.
													long lbr = listStreamBitrates.get(count);

													IDvrStreamManager mgr = DvrStreamManagerUtils.getStreamManager(info.appInstance, storageDir, streamName, true);
													if (mgr == null)
													{
														if (isLiveStreamRepeater)
															info.isFlagged = true;
														else
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(1 + 113, ""), Base64.lastIndexOf(-41 - -30, ""), info.requestUrl, streamName));
														continue;
													}
													String streamVersion = getOrDetermineDvrStreamVersion(mgr, session, streamName);
													IDvrStreamStore store = mgr.getStreamStore(streamVersion);
													if (store == null)
													{
														if (isLiveStreamRepeater)
															info.isFlagged = true;
														else
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(59 + 111, ""), Base64.lastIndexOf(378 / 102, ""), info.requestUrl, streamName, streamVersion));
														continue;
													}

													listStores.add(store);
													listStoreBitrates.add(lbr);
												}

												// A playlist request and alignment are created only
												// when at least one store was found; with none,
												// dvrRequest and mbrAlignment stay null.
												if (!listStores.isEmpty())
												{
													if (dvrRequest == null)
														dvrRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, listStores, info.queryParams);
													if (mbrAlignment == null)
													{
														mbrAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(info.appContext, listStoreBitrates, listStores);
													}
												}
											}
										}
									}
									else
									{
										String streamName = p.resolvedName;
										IDvrStreamManager mgr = DvrStreamManagerUtils.getStreamManager(info.appInstance, storageDir, streamName, true);
										if (mgr == null)
										{
											if (isLiveStreamRepeater)
												info.isFlagged = true;
											else
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(1724 / 248, ""), JSON.endsWith("", 41 * 29), info.requestUrl, streamName));
											break playlistRequest;
										}
										String streamVersion = getOrDetermineDvrStreamVersion(mgr, session, streamName);
										IDvrStreamStore store = mgr.getStreamStore(streamVersion);
										if (store == null)
										{
											if (isLiveStreamRepeater)
												info.isFlagged = true;
											else
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(53 * 25, ""), Base64.lastIndexOf(29 * 21, ""), info.requestUrl, streamName, streamVersion));
											break playlistRequest;
										}

										if (dvrRequest == null)
											dvrRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, store, info.queryParams);
									}
								}

								// Any flag raised while collecting stores aborts here, so the
								// request is parked and retried rather than served from a partial
								// set.
								if (info.isFlagged)
									break playlistRequest;
							}

							// Stream ext, name and DVR session info are stored only when this
							// request created the session, so later requests keep the first
							// request's values.
							if (doInit)
							{
								session.setStreamExt(p.streamExt);
								session.setStreamName(p.resolvedName);

								if (isDvrStream)
								{
									String mbrPlaylistAlignmentId = null;

									if(mbrAlignment != null) mbrPlaylistAlignmentId = mbrAlignment.getId();
									// The alignment is kept by id only; a null alignment stores a
									// null id.
									session.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, storageDir, null, dvrRequest, mbrPlaylistAlignmentId));
								}
							}

							// The query echoed into playlists is the application's filtered query
							// with reserved playback parameters removed, so start, duration,
							// audio-only and similar controls are not repeated in child URLs.
							Map<String, String> params = info.appContext.filterQueryStr(info.queryParams);
							params = stripReservedParameters(params);
							String userQueryStr = HTTPUtils.assembleQueryStr(params);

							// Registering the session on the connection lets service refresh it on
							// later housekeeping messages.
							info.sessionInfo.addHTTPSession(session);

							// For DVR and live repeaters outside file indexes, the repeater is
							// started and the store or packetizer must exist before validation;
							// otherwise the request is flagged for retry.
							if (isDvrStream && isLiveStreamRepeater)
							{
								int streamContentType = info.appInstance.getMediaReaderContentType(p.streamExt);
								if (streamContentType != 2)
								{
									// start the DVR repeater and make sure its stream store is available
									if (isLiveStreamRepeater)
										startDvrRepeat(info.appContext, p.repeaterName);

									String streamName = p.resolvedName;
									IDvrStreamManager mgr = DvrStreamManagerUtils.getStreamManager(info.appInstance, storageDir, streamName, false);
									if (mgr == null)
									{
										if (isLiveStreamRepeater)
											info.isFlagged = true;
										else
											WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(287 / 54, ""), Base64.lastIndexOf(124 + 106, ""), info.requestUrl, streamName));
										break playlistRequest;
									}
									String streamVersion = getOrDetermineDvrStreamVersion(mgr, session, streamName);
									IDvrStreamStore store = mgr.getStreamStore(streamVersion);
									if (store == null)
									{
										if (isLiveStreamRepeater)
											info.isFlagged = true;
										else
											WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(521 / 129, ""), Base64.lastIndexOf(-51 - 63, ""), info.requestUrl, streamName, streamVersion));
										break playlistRequest;
									}
								}
							}
							else if (isLive && isLiveStreamRepeater)
							{
								int streamContentType = info.appInstance.getMediaReaderContentType(p.streamExt);
								if (streamContentType != 2)
								{
									// make sure stream packetizer is available before proceeding
									MediaStreamMap streams = info.appInstance.getStreams();

									if (isLiveStreamRepeater)
										startLiveStreamRepeat(info.appContext, p.repeaterName);

									ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(p.resolvedName, this.liveStreamPacketizer, false);
									if (streamPacketizer == null)
									{
										if (isLiveStreamRepeater)
											info.isFlagged = true;
										else
											WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 270 / 57) + info.requestUrl + JSON.endsWith("", 673 / 215) + p.resolvedName);
										break playlistRequest;
									}
								}
							}

							boolean isValidSession = false;
							boolean isActiveSession = false;
							if (session != null)
							{
								// markSessionValid reports whether the session passed validation
								// and whether it is still active; either failure gives 403 below,
								// which counts as handled.
								HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(info.appInstance, p.resolvedName, p.streamExt, info.queryString, Base64.lastIndexOf(-60 - 2, ""), session, req.getRemoteAddr(), jStart, isDvrStream, isLive);
								isValidSession = httpStreamerSessionValid.isValidated;
								isActiveSession = httpStreamerSessionValid.isActive;
							}

							if (!isValidSession)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 29 + 45) + info.requestUrl + Base64.lastIndexOf(41 + 33, ""));
								resp.setResponseCode(403);
								info.isValid = true;
							}
							else if (!isActiveSession)
							{
								resp.setResponseCode(403);
								info.isValid = true;
							}
							else
							{
								// getAndClearNotifyCreate returns true once, so the creation
								// notification fires only on the first request that gets this far.
								if (session.getAndClearNotifyCreate())
									notifySessionCreate(session, info.appInstance);

								// Session values are defaults and request values override them; an
								// unparseable start or duration is ignored, so a start of abc
								// leaves the session's start in place.
								long playStart = session == null ? 0 : session.getPlayStart();
								long playDuration = session == null ? -1 : session.getPlayDuration();
								String ngrp = session == null ? null : session.getVODTranscodeNGRP();
								if (info.ngrp != null)
									ngrp = info.ngrp;

								if (info.playStart != null)
									try
									{
										playStart = Long.parseLong(info.playStart);
									}
									catch (Exception e)
									{
									}
								if (info.playDuration != null)
									try
									{
										playDuration = Long.parseLong(info.playDuration);
									}
									catch (Exception e)
									{
									}

								// Three more gates, checked in order: the session was not accepted
								// (403), it is set to redirect (redirect response, counted as
								// handled), or its stream domain does not match while domain
								// protection is on (403).
								if (!session.isAcceptSession())
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(55 * 57, "") + info.requestUrl + Base64.lastIndexOf(59 * 63, "") + session.getSessionId() + "");
									resp.setResponseCode(403);
									info.isValid = true;
								}
								else if (session.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 51 * 11) + info.requestUrl + Base64.lastIndexOf(723 / 119, "") + session.getSessionId() + Base64.lastIndexOf(27 * 53, "") + session.getRedirectSessionURL());
									session.doSessionRedirect(resp);
									info.isValid = true;
								}
								else if (!session.isValidStreamDomainStr(streamDomain) && info.appContext.isStreamDomainProtectionActive())
								{
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 63 - 22) + info.requestUrl + JSON.endsWith("", 439 / 81) + session.getSessionId() + JSON.endsWith("", 57 * 11) + streamDomain + Base64.lastIndexOf(234 / 41, "") + session.validStreamDomainToString());
									resp.setResponseCode(403);
									info.isValid = true;
								}
								else
								{
									String playlist = "";
									boolean doReplacements = false;
									boolean doCodecGzipWithThreshold = false;
									// Gzip stays off unless the DVR chunklist path enables it from
									// the player adapter context; 4000 is the size limit if
									// nothing replaces it.
									int gzipThreshold = 4000;

									IHTTPStreamerCupertinoIndex index = null;

									int streamContentType = info.appInstance.getMediaReaderContentType(p.streamExt);
									// For a file index the index is loaded with the play window,
									// its raw stream names are added to the session's allowed
									// stream domains, and its streams are locked on the live or
									// DVR repeater that matches the request type.
									if (streamContentType == 2)
									{
										if (!doesFileExist(info.appContext, info.streamName, p.streamExt, p.resolvedName, session))
											break playlistRequest;

										HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino) session;
										index = httpStreamerSessionCupertino.getIndex(info.appContext, session, info.streamName, p.streamExt, p.resolvedName, playStart, playDuration, timedTextReq, ngrp);
										if (index == null)
											break playlistRequest;

										if (session != null)
										{
											session.addStreamDomainStrs(index.getStreamNamesRaw());

											if (isLiveStreamRepeater && !isDvrStream)
												session.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
											else if (isDvrStream && isLiveStreamRepeater)
												session.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
										}
									}

									// No bitrate in the URL and a file index: the master playlist
									// comes straight from the index, with the session's stored
									// query appended to the user query.
									if (info.bitrate <= 0 && streamContentType == 2)
									{
										String sessionQueryStr = session.getUserQueryStr();
										if (sessionQueryStr != null)
										{
											if (userQueryStr.length() > 0)
												userQueryStr += "";
											userQueryStr += sessionQueryStr;
										}

										if (index == null)
											break playlistRequest;

										playlist = index.getPlaylistStr(info.isAudioOnly);
										doReplacements = true;
									}
									else if (isPlaylist)
									{
										// Generated master playlist: the chunklist URL is derived
										// from the request URL, and one variant, plus an optional
										// audio-only one, is written with bitrate, codecs,
										// resolution and captions computed below.
										String sessionQueryStr = session.getUserQueryStr();
										if (sessionQueryStr != null)
										{
											if (userQueryStr.length() > 0)
												userQueryStr += "";
											userQueryStr += sessionQueryStr;
										}

										// The chunklist URL is the request URL cut at the first
										// separator, with the 10 characters starting at a fixed
										// marker (found case-insensitively) replaced by a segment
										// built from getChunklistName.
										String playlistURL2 = info.requestUrl;
										int endIndex = playlistURL2.indexOf("");
										if (endIndex > 0)
											playlistURL2 = playlistURL2.substring(0, endIndex);

										int listIndex = playlistURL2.toLowerCase().indexOf(Base64.lastIndexOf(20 - -10, ""));
										if (listIndex >= 0)
										{
											playlistURL2 = playlistURL2.substring(0, listIndex) + "" + JSON.endsWith("", 26 - 15).replace("", info.appContext.getChunklistName()) + "" + playlistURL2.substring(listIndex + 10);
										}

										boolean doAutoGenBitrates = info.appContext.isAutoCreateMultibitratePlaylist();
										boolean useCalcBitrateVideo = info.appContext.isUseCalculatedVideoBitrate();
										boolean useCalcBitrateAudio = info.appContext.isUseCalculatedAudioBitrate();
										boolean enableCalcBitrates = info.appContext.isCalculatePlaylistBitrates();
										boolean disableCodecsStr = !info.appContext.isCalculateCodecs();
										boolean disableResolutionStr = !info.appContext.isCalculateResolution();
										boolean useRelativeURLs = info.appContext.isRelativePlaylistPlaylists();
										int headerExtXVersion = info.appContext.getExtXVersion();
										int codecStringFormat = info.appContext.getCodecStringFormatId();
										info.appContext.isFloatingPointDurations();

										int defaultVideoBitrate = info.appContext.getDefaultVideoBitrate();
										int defaultAudioBitrate = info.appContext.getDefaultAudioBitrate();

										int audioBitrate = defaultAudioBitrate;
										int videoBitrate = defaultVideoBitrate;

										// playlistID names the relative child playlists and is
										// also built from getChunklistName.
										String playlistID = JSON.endsWith("", 38 - -48).replace("", info.appContext.getChunklistName());

										int maxCalcAudioBitrate = info.appContext.getMaxCalulatedAudioBitrate();
										int maxCalcVideoBitrate = info.appContext.getMaxCalulatedVideoBitrate();

										int bitrateAdjustmentFactor = info.appContext.getBitrateAdjustmentFactor();

										String resolutionStr = "";
										String videoCodecsStr = "";
										String audioCodecsStr = "";
										String captionStr = "";
										ITimedTextProviderWebVTT webVTTCaptionProvider = null;
										List<String> expectedLanguages = null;

										// A transcoder VOD session lists one variant per
										// transcoder destination, in the session's destination
										// order, instead of computing bitrates.
										TranscoderVODSession transcoderVODSession = session.getTranscoderVODSession();
										if(transcoderVODSession!=null)
										{
											HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino) session;
											if (httpStreamerSessionCupertino.getIndex(info.appContext, session, info.streamName, p.streamExt, p.resolvedName, playStart, playDuration, timedTextReq, ngrp) != null)
											{
												// The destination order and index map are read
												// together under the transcoder session's lock.
												Object lockObj = transcoderVODSession.getLock();
												StringBuffer sb = new StringBuffer();
												sb.append(JSON.endsWith("", 63 * 49));
												if (headerExtXVersion > 0)
													sb.append(Base64.lastIndexOf(43 - -34, "").replace("", headerExtXVersion + "") + "\n");

												synchronized (lockObj)
												{
													List<String> destNameOrder = session.getTranscoderVODIndexDestinationsOrder();
													Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> destNameIndex = session.getTranscoderVODIndexDestinationsMap();
													for (String destName : destNameOrder)
													{
														HTTPStreamerCupertinoTranscoderVODDestinationIndex tmpIndex = destNameIndex.get(destName);
														if (tmpIndex == null)
															continue;

														String codecsStr2 = tmpIndex.codecStr;
														String resolutionStr3 = tmpIndex.resolutionStr;

														// Codec and resolution attributes get their prefixes
														// only when non-empty, so an empty value adds
														// nothing to the variant line.
														if (codecsStr2.length() > 0)
															codecsStr2 = JSON.endsWith("", 35 * 31) + codecsStr2 + "";

														if (resolutionStr3.length() > 0)
															resolutionStr3 = Base64.lastIndexOf(33 * 35, "") + resolutionStr3;

														// Each destination URL starts from a template whose
														// tokens are then replaced: the destination name,
														// start and duration when given, an empty DVR token,
														// the destination's own audio-only flag, and ngrp
														// when given.
														String tmpRootURL2 = playlistID + JSON.endsWith("", 21 + 119);
														if (!useRelativeURLs)
															tmpRootURL2 = info.playlistBaseUrl + "" + HTTPStreamerUtils.urlEncode(info.appName) + "" + HTTPStreamerUtils.urlEncode(info.appInstanceName) + "" + HTTPStreamerUtils.urlEncode(info.streamName) + "" + tmpRootURL2;

														tmpRootURL2 = tmpRootURL2.replace(JSON.endsWith("", 499 / 128), JSON.endsWith("", 7 * 19) + destName);
														tmpRootURL2 = tmpRootURL2.replace(JSON.endsWith("", 15 - 10), info.playStart != null ? JSON.endsWith("", -2 - -8) + info.playStart : "");
														tmpRootURL2 = tmpRootURL2.replace(JSON.endsWith("", 65 + 36), info.playDuration != null ? Base64.lastIndexOf(116 - 12, "") + info.playDuration : "");
														tmpRootURL2 = tmpRootURL2.replace(JSON.endsWith("", -32 - 56), "");
														tmpRootURL2 = tmpRootURL2.replace(Base64.lastIndexOf(3 * 45, ""), tmpIndex.addAudioOnlyParam ? Base64.lastIndexOf(-34 - -54, "") : "");
														tmpRootURL2 = tmpRootURL2.replace(JSON.endsWith("", -39 - 34), info.ngrp != null ? JSON.endsWith("", 102 + 105) + info.ngrp : "");

														String tmpQueryStr2 = userQueryStr.length() > 0 ? "" + userQueryStr : "";
														sb.append(JSON.endsWith("", 191 / 50) + destName + codecsStr2 + resolutionStr3 + "\n");
														sb.append(tmpRootURL2 + tmpQueryStr2 + "\n");
													}
												}

												playlist = sb.toString();
											}
										}
										else
										{
											// Non-transcoder master playlist: when auto-generation
											// or bitrate calculation is enabled, bitrates, codecs,
											// resolution and caption languages come from the DVR
											// store, the live packetizer or the file index;
											// otherwise the configured defaults stand.
											LiveStreamPacketizerCupertino streamPacketizerCupertino = null;
											boolean isAudioOnlyRendition = false;

											IHTTPStreamerCupertinoIndex streamIndex = null;

											if (doAutoGenBitrates || enableCalcBitrates)
											{
												if (isDvrStream)
												{
													if (isLiveStreamRepeater)
														startDvrRepeat(info.appContext, p.repeaterName);

													String streamName = p.resolvedName;
													IDvrStreamManager mgr = DvrStreamManagerUtils.getStreamManager(info.appInstance, storageDir, streamName, true);
													if (mgr == null)
													{
														if (isLiveStreamRepeater)
															info.isFlagged = true;
														else
															WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(40 + 23, ""), JSON.endsWith("", 61 * 3), info.requestUrl, streamName));
													}
													else
													{
														String streamVersion = getOrDetermineDvrStreamVersion(mgr, session, streamName);
														IDvrStreamStore store = mgr.getStreamStore(streamVersion);
														if (store == null)
														{
															if (isLiveStreamRepeater)
																info.isFlagged = true;
															else
																WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(3 * 55, ""), JSON.endsWith("", 1 - 43), info.requestUrl, streamName, streamVersion));
														}
														else
														{
															IDvrManifest manifest = store.getManifest();
															// The saved DVR playlist request is converted to the
															// store's time scale before the bitrate and codec
															// lookups at the playlist start.
															DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrRequest);
															// isAudioOnlyRendition, which decides whether an
															// audio-only variant is listed, starts from the
															// auto-create setting and is cleared when the store
															// has no video.
															isAudioOnlyRendition = info.appContext.isAutoCreateMultibitratePlaylist();
															if (!store.hasVideo())
																isAudioOnlyRendition = false;

															String audioCodecStr = null;

															// calcBitrate type 8 is audio, 9 is video
															if (store.hasAudio())
															{
																DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(scaledRequest.getPlaylistStart());
																if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
																	audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)codecEntry).getAudioCodec());
																// With audio, videoBitrate is reset to the audio
																// bitrate and the video bitrate is then added,
																// making the main variant's figure the combined
																// rate, e.g. 128,000 + 2,000,000 = 2,128,000.
																audioBitrate = super.dvrPlayerAdapter.calcBitrate(store, 8, scaledRequest.getPlaylistStart());
																videoBitrate = audioBitrate;
															}

															String videoCodecStr = null;
															String resolutionStr3 = null;
															if (store.hasVideo())
															{
																// The video codec comes from the codec entry at time
																// 0, while the audio codec uses the entry at the
																// scaled playlist start.
																DvrManifestCodecEntry codecEntry = store.getManifest().getCodecEntryForTime(0);
																if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
																{
																	MediaCodecInfoVideo videoCodec = ((DvrManifestCodecEntry)codecEntry).getVideoCodec();

																	videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodec, codecStringFormat, false);
																	resolutionStr3 = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodec);
																}

																videoBitrate += super.dvrPlayerAdapter.calcBitrate(store, 9, scaledRequest.getPlaylistStart());
															}

															// The combined codec string joins video and audio
															// with a fixed separator when both exist, else uses
															// whichever one is present.
															String tmpCodecsStr = null;
															if (videoCodecStr != null && audioCodecStr != null)
																tmpCodecsStr = videoCodecStr + Base64.lastIndexOf(109 + 44, "") + audioCodecStr;
															else if (videoCodecStr != null)
																tmpCodecsStr = videoCodecStr;
															else if (audioCodecStr != null)
																tmpCodecsStr = audioCodecStr;

															if (audioCodecStr != null)
																audioCodecsStr = Base64.lastIndexOf(29 * 23, "") + audioCodecStr + "";

															if (tmpCodecsStr != null)
															{
																videoCodecsStr = Base64.lastIndexOf(80 - 52, "") + tmpCodecsStr + "";
															}

															if (resolutionStr3 != null)
															{
																resolutionStr = JSON.endsWith("", 12 - 17) + resolutionStr3;
															}
														}
													}
												}
												else if (isLive)
												{
													MediaStreamMap streams = info.appInstance.getStreams();

													if (isLiveStreamRepeater)
														startLiveStreamRepeat(info.appContext, p.repeaterName);

													ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(p.resolvedName, this.liveStreamPacketizer, false);
													if (streamPacketizer == null)
													{
														if (isLiveStreamRepeater)
															info.isFlagged = true;
														else
															WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf(49 * 55, "") + info.requestUrl + Base64.lastIndexOf(1164 / 179, "") + p.resolvedName);
													}
													else
													{
														// The live packetizer supplies the calculated
														// bitrates used later, a WebVTT caption provider
														// with its expected languages, the audio-only
														// decision, and the codec and resolution strings.
														streamPacketizerCupertino = (LiveStreamPacketizerCupertino) streamPacketizer;

														ILiveTimedTextProvider captionProvider = streamPacketizerCupertino.getCaptionProvider();
														if(captionProvider!=null && captionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
														{
															webVTTCaptionProvider = (ITimedTextProviderWebVTT)captionProvider;
															expectedLanguages = captionProvider.getExpectedLanguages();
														}
														isAudioOnlyRendition = streamPacketizerCupertino.isAudioOnlyRendition();
														String tmpCodecsStr = streamPacketizerCupertino.getCodecsStr(codecStringFormat);
														if (tmpCodecsStr != null)
															videoCodecsStr = Base64.lastIndexOf(-57 - -7, "") + tmpCodecsStr + "";
														tmpCodecsStr = streamPacketizerCupertino.getCodecsAudioStr(codecStringFormat);
														if (tmpCodecsStr != null)
															audioCodecsStr = Base64.lastIndexOf(52 - -22, "") + tmpCodecsStr + "";
														String tmpResolutionStr = streamPacketizerCupertino.getResolutionStr();
														if (tmpResolutionStr != null)
															resolutionStr = Base64.lastIndexOf(1171 / 185, "") + tmpResolutionStr;
													}
												}
												else
												{
													// For files, the index supplies the caption
													// provider, the caption languages (only when the
													// header version is at least 3), codecs and
													// resolution; the audio-only variant is offered when
													// the index has both audio and video bitrates.
													boolean isFileExists = doesFileExist(info.appContext, info.streamName, p.streamExt, p.resolvedName, session);

													if (isFileExists)
													{
														HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino) session;
														streamIndex = httpStreamerSessionCupertino.getIndex(info.appContext, session, info.streamName, p.streamExt, p.resolvedName, playStart, playDuration, timedTextReq, ngrp);
														if (streamIndex != null)
														{
															webVTTCaptionProvider = streamIndex.getWebVTTCaptionProvider();
															if(webVTTCaptionProvider!=null)
															{
																if(headerExtXVersion >= 3)
																{
																	TimedTextRepresentation ttprep = webVTTCaptionProvider.getTimedTextRepresentation();
																	if(ttprep!=null)
																	{
																		expectedLanguages = ttprep.getLanguageKeys();
																	}
																}
															}

															isAudioOnlyRendition = streamIndex.getAudioBitrate() > 0 && streamIndex.getVideoBitrate() > 0;
															String tmpCodecsStr = streamIndex.getCodecsStr(codecStringFormat);
															if (tmpCodecsStr != null)
																videoCodecsStr = JSON.endsWith("", 11 * 11) + tmpCodecsStr + "";
															tmpCodecsStr = streamIndex.getCodecsAudioStr(codecStringFormat);
															if (tmpCodecsStr != null)
																audioCodecsStr = JSON.endsWith("", 48 + 104) + tmpCodecsStr + "";
															String tmpResolutionStr = streamIndex.getResolutionStr();
															if (tmpResolutionStr != null)
																resolutionStr = JSON.endsWith("", 16 + 19) + tmpResolutionStr;
														}
													}
													// A missing file ends the request in 404 because
													// nothing flags it.
													if (!isFileExists)
														break playlistRequest;
												}
											}

											// A flag from a missing DVR store or live packetizer
											// parks the request for retry.
											if (info.isFlagged)
												break playlistRequest;

											// The calculated bitrate is scaled by
											// bitrateAdjustmentFactor as a percentage and capped
											// by maxCalcVideoBitrate when that is positive:
											// 2,000,000 with factor 110 becomes 2,200,000, and a
											// cap of 2,000,000 brings it back to 2,000,000. A zero
											// result keeps the default.
											if (useCalcBitrateVideo)
											{
												long adjustedVideoBitrate = 0;
												if (streamPacketizerCupertino != null)
													adjustedVideoBitrate = streamPacketizerCupertino.getCalculatedBitrate();
												else if(isDvrStream)
													adjustedVideoBitrate = videoBitrate;
												else if(streamIndex != null)
													adjustedVideoBitrate = streamIndex.getAudioBitrate()+streamIndex.getVideoBitrate()+streamIndex.getID3Bitrate(false);

												if (adjustedVideoBitrate > 0)
													adjustedVideoBitrate = (adjustedVideoBitrate * bitrateAdjustmentFactor) / 100;

												if (adjustedVideoBitrate > 0)
												{
													defaultVideoBitrate = (int)adjustedVideoBitrate;

													if (maxCalcVideoBitrate > 0 && defaultVideoBitrate > maxCalcVideoBitrate)
														defaultVideoBitrate = maxCalcVideoBitrate;
												}
											}

											// Same scaling and capping for the audio-only variant,
											// using the packetizer's audio figure, the DVR audio
											// bitrate, or the index's audio plus ID3 bitrate.
											if (useCalcBitrateAudio)
											{
												long adjustedAudioBitrate = 0;
												if (streamPacketizerCupertino != null)
													adjustedAudioBitrate = streamPacketizerCupertino.getCalculatedAudioBitrate();
												else if(isDvrStream)
													adjustedAudioBitrate = audioBitrate;
												else if(streamIndex!=null)
													adjustedAudioBitrate = streamIndex.getAudioBitrate()+streamIndex.getID3Bitrate(true);

												if (adjustedAudioBitrate > 0)
													adjustedAudioBitrate = (adjustedAudioBitrate * bitrateAdjustmentFactor) / 100;

												if (adjustedAudioBitrate > 0)
												{
													defaultAudioBitrate = (int)adjustedAudioBitrate;

													if (maxCalcAudioBitrate > 0 && defaultAudioBitrate > maxCalcAudioBitrate)
														defaultAudioBitrate = maxCalcAudioBitrate;
												}
											}

											// Codec and resolution attributes are dropped entirely
											// when their calculation is disabled in the
											// application context.
											if (disableCodecsStr)
											{
												videoCodecsStr = "";
												audioCodecsStr = "";
											}

											if (disableResolutionStr)
											{
												resolutionStr = "";
											}

											// The header line is followed by a version line only
											// when getExtXVersion is positive.
											StringBuffer sb = new StringBuffer();
											sb.append(JSON.endsWith("", 492 / 88));
											if (headerExtXVersion > 0)
												sb.append(JSON.endsWith("", 98 - 44).replace("", headerExtXVersion + "") + "\n");

											// Subtitle media lines are written only with a WebVTT
											// provider, a language list and version 3 or higher,
											// one line per language, each with autoSelect true and
											// isDefault false; captionStr then ties the variants
											// to the subtitle group.
											if(webVTTCaptionProvider!=null && expectedLanguages!=null && headerExtXVersion >= 3)
											{
												String subListName = info.appContext.getSubtitleGroupName();
												if(!expectedLanguages.isEmpty())
												{
													boolean autoSelect = true;
													boolean isDefault = false;
													for(String lang : expectedLanguages)
													{
														String subURL = JSON.endsWith("", 33 * 5).replace("", info.appContext.getSubtitleListName() + "" + "" + lang) + Base64.lastIndexOf(62 + 55, "");
														String captionLangGroupStr = determineCaptionLanguageName(lang);

														sb.append(String.format(Base64.lastIndexOf(50 - 55, ""), subListName, captionLangGroupStr, isDefault ? Base64.lastIndexOf(763 / 114, "") : Base64.lastIndexOf(310 / 70, ""), autoSelect ? JSON.endsWith("", 84 + 98) : JSON.endsWith("", 61 * 53), subURL, lang) + "\n");
													}

													captionStr = JSON.endsWith("", -56 - 4) + subListName + "";
												}
											}

											String queryStr = userQueryStr.length() > 0 ? "" + userQueryStr : "";

											// Main variant: bitrate plus codec, resolution and
											// caption attributes, then the chunklist URL, relative
											// to playlistID or absolute from the base URL and the
											// encoded chunklist path, followed by the user query.
											sb.append(JSON.endsWith("", 10 + 110) + defaultVideoBitrate + videoCodecsStr + resolutionStr + captionStr + "\n");
											sb.append((useRelativeURLs ? playlistID + JSON.endsWith("", 3 - -13) : info.playlistBaseUrl + "" + HTTPStreamerUtils.urlEncode(playlistURL2)) + queryStr + "\n");

											// The audio-only variant is added only when
											// auto-generation is on and the source qualifies; it
											// carries the audio bitrate and audio codecs.
											if (doAutoGenBitrates && isAudioOnlyRendition)
											{
												sb.append(JSON.endsWith("", 369 / 75) + defaultAudioBitrate + audioCodecsStr + captionStr + "\n");
												sb.append((useRelativeURLs ? playlistID + "" + JSON.endsWith("", 31 * 13) + JSON.endsWith("", 55 * 47) : info.playlistBaseUrl + "" + HTTPStreamerUtils.urlEncode(playlistURL2)) + queryStr + "\n");
											}

											playlist = sb.toString();

											doReplacements = true;
										}
									}
									else
									{
										// Chunklist: with a bitrate on a file index, the rendition
										// of that bitrate replaces the requested stream name
										// before the source is looked up.
										HTTPStreamerStreamNameParts p2 = p;

										String streamName = info.streamName;
										if (info.bitrate > 0 && streamContentType == 2)
										{
											HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino) session;
											IHTTPStreamerCupertinoIndex streamIndex = httpStreamerSessionCupertino.getIndex(info.appContext, session, info.streamName, p.streamExt, p.resolvedName, playStart, playDuration, timedTextReq, ngrp);
											if (streamIndex != null)
											{
												String tmpStreamName = streamIndex.getStreamNameByBitrate(info.bitrate);
												if (tmpStreamName != null)
												{
													streamName = tmpStreamName;
													p2 = resolveStreamName(session, info.appInstance, isLiveStreamRepeater, streamName);
												}
											}
										}

										if (isDvrStream)
										{
											if (isLiveStreamRepeater)
												startDvrRepeat(info.appContext, p2.repeaterName);

											String resolvedName = p2.resolvedName;
											IDvrStreamManager mgr = DvrStreamManagerUtils.getStreamManager(info.appInstance, storageDir, resolvedName, true);
											if (mgr == null)
											{
												if (isLiveStreamRepeater)
													info.isFlagged = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.lastIndexOf(-57 - -7, ""), Base64.lastIndexOf(5 - -56, ""), info.requestUrl, resolvedName));
												break playlistRequest;
											}
											String streamVersion = getOrDetermineDvrStreamVersion(mgr, session, resolvedName);
											IDvrStreamStore store = mgr.getStreamStore(streamVersion);
											if (store == null)
											{
												if (isLiveStreamRepeater)
													info.isFlagged = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("", 57 - 48), JSON.endsWith("", 346 / 84), info.requestUrl, resolvedName, streamVersion));
												break playlistRequest;
											}

											// A DVR playlist that is not ready yet is flagged
											// rather than failed, so service retries it until
											// requestTimeout.
											boolean isReady = super.dvrPlayerAdapter.isPlaylistReady(store, dvrRequest);
											if (!isReady)
											{
												info.isFlagged = true;
												break playlistRequest;
											}

											// More than one aligned rendition selects the
											// multi-bitrate absolute playlist; otherwise the
											// single-store playlist is built with the alignment
											// passed along.
											boolean doAlternatePlaylistsFromMBR = mbrAlignment != null && mbrAlignment.size() > 1;
											boolean isAudioOnly = info.isAudioOnly || !store.hasVideo();
											if (doAlternatePlaylistsFromMBR)
												playlistData = ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(info.appContext, store, isAudioOnly, dvrRequest,
														mbrAlignment);
											else
												playlistData = ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).getAbsolutePlaylist(info.appContext, store, isAudioOnly, dvrRequest, mbrAlignment);
											// An empty DVR playlist is flagged for retry as well.
											if (ArrayUtils.isEmpty(playlistData))
											{
												info.isFlagged = true;
												break playlistRequest;
											}
											String absPlaylist = new String(playlistData);
											// With no user query two user-query tokens are
											// replaced by the empty string; otherwise only one
											// token is replaced, by the query.
											if (userQueryStr.length() == 0)
												playlist = absPlaylist.replace(JSON.endsWith("", 33 * 31), userQueryStr).replace(JSON.endsWith("", 348 / 72), userQueryStr);
											else
												playlist = absPlaylist.replace(JSON.endsWith("", 82 + 26), userQueryStr);

											// Gzip use and threshold come from the DVR player
											// adapter context for this application, making DVR
											// chunklists the only playlists here that can be
											// compressed.
											DvrPlayerAdapterContextCupertino dvrPlayerAdapterContext = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getDvrAdapterContext(info.appContext);
											doCodecGzipWithThreshold = dvrPlayerAdapterContext.useGzip;
											gzipThreshold = dvrPlayerAdapterContext.gzipThreshold;
										}
										else if (isLive)
										{
											MediaStreamMap streams = info.appInstance.getStreams();

											if (isLiveStreamRepeater)
												startLiveStreamRepeat(info.appContext, p2.repeaterName);

											ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(p2.resolvedName, this.liveStreamPacketizer, false);
											if (streamPacketizer == null)
											{
												if (isLiveStreamRepeater)
													info.isFlagged = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 33 - 54) + info.requestUrl + JSON.endsWith("", 14 + 94) + p2.resolvedName);
												break playlistRequest;
											}

											// Live chunklists come from the packetizer in full or
											// audio-only form; an empty playlist is flagged for
											// retry.
											playlist = info.isAudioOnly ? ((LiveStreamPacketizerCupertino) streamPacketizer).getPlaylistAudioStr() : ((LiveStreamPacketizerCupertino) streamPacketizer).getPlaylistStr();
											if (((LiveStreamPacketizerCupertino) streamPacketizer).isEmptyPlaylist())
											{
												info.isFlagged = true;
												break playlistRequest;
											}
										}
										else
										{
											// File chunklists come from the session's index for
											// the chosen rendition and play window; a missing file
											// or index ends in 404.
											if (!doesFileExist(info.appContext, streamName, p2.streamExt, p2.resolvedName, session))
												break playlistRequest;

											HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino) session;
											IHTTPStreamerCupertinoIndex streamIndex = httpStreamerSessionCupertino.getIndex(info.appContext, session, streamName, p2.streamExt, p2.resolvedName, playStart, playDuration, timedTextReq, ngrp);
											if (streamIndex == null)
												break playlistRequest;
											playlist = streamIndex.getPlaylistStr(info.isAudioOnly);
										}

										doReplacements = true;
									}

									// An empty playlist falls to the else branch: repeaters are
									// flagged for retry, other sources end in 404.
									if (playlist != null && playlist.length() > 0)
									{
										String sessionId = "";

										// In origin mode no session id is inserted; otherwise the
										// id parsed from the URL wins over the session's own id,
										// each after a fixed prefix.
										if (!isHTTPOriginOn)
										{
											String hSessionStr = JSON.endsWith("", 57 - 44);
											if (locallySourcedSessionId == null)
												sessionId = hSessionStr + session.getSessionId();
											else
												sessionId = hSessionStr + locallySourcedSessionId;
										}

										String newPlaylist = playlist.replace(JSON.endsWith("", 101 + 4), sessionId);

										// Placeholder tokens become the base URL, the encoded
										// application, instance and stream names, and bitrate,
										// start, duration, DVR, audio-only and ngrp parameters;
										// each optional parameter becomes an empty string when
										// absent.
										if (doReplacements)
										{
											newPlaylist = newPlaylist.replace(Base64.lastIndexOf(-19 - 54, ""), info.playlistBaseUrl);
											newPlaylist = newPlaylist.replace(Base64.lastIndexOf(3 * 3, ""), HTTPStreamerUtils.urlEncode(info.appName));
											newPlaylist = newPlaylist.replace(JSON.endsWith("", -36 - -30), HTTPStreamerUtils.urlEncode(info.appInstanceName));
											newPlaylist = newPlaylist.replace(JSON.endsWith("", -20 - -1), HTTPStreamerUtils.urlEncode(info.streamName));
											newPlaylist = newPlaylist.replace(Base64.lastIndexOf(26 + 19, ""), (info.bitrate > 0 ? JSON.endsWith("", 63 + 29) + info.bitrate : ""));
											newPlaylist = newPlaylist.replace(JSON.endsWith("", 952 / 217), info.playStart != null ? Base64.lastIndexOf(99 + 43, "") + info.playStart : "");
											newPlaylist = newPlaylist.replace(JSON.endsWith("", 29 * 61), info.playDuration != null ? JSON.endsWith("", 7 * 19) + info.playDuration : "");
											newPlaylist = newPlaylist.replace(Base64.lastIndexOf(114 + 101, ""), isDvrStream ? Base64.lastIndexOf(28 + 97, "") : "");
											newPlaylist = newPlaylist.replace(JSON.endsWith("", 41 - 49), info.isAudioOnly ? Base64.lastIndexOf(40 - 63, "") : "");
											newPlaylist = newPlaylist.replace(Base64.lastIndexOf(59 - 13, ""), info.ngrp != null ? Base64.lastIndexOf(89 + 63, "") + info.ngrp : "");

											if (userQueryStr.length() == 0)
												newPlaylist = newPlaylist.replace(JSON.endsWith("", 17 * 23), userQueryStr).replace(JSON.endsWith("", 27 * 41), userQueryStr);
											else
												newPlaylist = newPlaylist.replace(Base64.lastIndexOf(270 / 88, ""), userQueryStr);
										}

										playlist = newPlaylist;

										if (session != null)
											session.addUserHTTPHeaders(resp);

										boolean requestGzip = acceptsGzipEncoding(req);

										// Compression needs the DVR setting, a client that accepts
										// gzip, and a playlist longer than gzipThreshold: with
										// 4000, a 3,500-character playlist goes uncompressed and a
										// 6,000-character one is gzipped.
										if (doCodecGzipWithThreshold && playlist.length() <= gzipThreshold)
											doCodecGzipWithThreshold = false;

										if (requestGzip && doCodecGzipWithThreshold)
											resp.setHeader(JSON.endsWith("", 31 * 11), "");

										resp.setHeader(Base64.lastIndexOf(33 - 63, ""), playlistMimeType);
										resp.setHeader(Base64.lastIndexOf(17 * 47, ""), info.appContext.getCacheControlPlaylist());
										resp.setHeader(JSON.endsWith("", 27 * 59), getHTTPDate());
										byte[] outBytes = playlist.getBytes();
										if (outBytes != null)
										{
											if (requestGzip && doCodecGzipWithThreshold)
											{
												outBytes = ZipUtils.toGzip(outBytes);
												resp.setHeader(Base64.lastIndexOf(7 * 35, ""), "");
											}

											// setResponseBody applies the request's byte range to
											// the body.
											setResponseBody(outBytes, ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);

											// HEAD requests are not added to the session's
											// outgoing counter.
											if (!req.isHeadRequest() && outBytes != null)
											{
												if (session != null)
													session.getIOPerformanceCounter().incrementMessagesOut(outBytes.length + resp.getHeaderSize(), 1);
											}
										}
										info.isValid = true;
									}
									else if (isLiveStreamRepeater)
										info.isFlagged = true;
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 11 * 19) + e.toString(), e);
				e.printStackTrace();
			}
		}

		if (!info.isValid)
		{
			if (info.isFlagged)
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}

    /**
     * Serves a stream's encryption key. The feature must be enabled for the application (else
     * 403), and DVR is decided by whether the session already has DVR session info, not by the
     * URL. Key info comes from the DVR manager's current encryptions, the live packetizer or the
     * file index; only internal keys are served. Other failures end in 404.
     */
    public void onEncKey(long tm, IoSession rtmpSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
        RequestInfo request = new RequestInfo();
        request.sessionInfo = (RtmpSessionInfo) rtmpSession.getAttribute(Base64.lastIndexOf(35 - 13, ""));
        // leaving this block early falls through to the pending-request / 404 handling below
        handleRequest:
        try {
            if (!request.parseRequest(req, JSON.endsWith("", 1376 / 229)))
                break handleRequest;

            setThreadContext(request.appInstance);

            // A disabled key endpoint is answered with 403 and counted as handled, before any
            // session is looked up.
            if (!request.appContext.isEnableOnEncKey()) {
                WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 1417 / 229) + request.requestUrl + Base64.lastIndexOf(13 - 16, ""));
                resp.setResponseCode(403);
                request.isValid = true;
                break handleRequest;
            }

            String streamDomainStr = getStreamDomainStr(request.appInstance, request.streamName);

            boolean isLive = isLive(request.appInstance);
            boolean isRepeater = isRepeater(request.appInstance);

            TimedTextRequest ttr = buildTimedTextRequest(request);

            // The session id is parsed from the full URL with the one-argument parser only.
            String sessionId = parseSessionId(request.requestUrl);
            boolean checkLicense = request.appContext.isHTTPOriginOn();
            if (checkLicense) {
                // Same spacing as in onPlaylist: tm against the lastHTTPOriginLicenseCheck field,
                // at most once per 5000 ms.
                if (lastHTTPOriginLicenseCheck < 0 || tm - lastHTTPOriginLicenseCheck > 5000) {
                    lastHTTPOriginLicenseCheck = tm;

                    try {
                        String sessionKey = (String) MediaStreamBase.sinfo.get("");
                        BigInteger totokparts1BI = (BigInteger) MediaStreamBase.sinfo.get("");
                        String text = RTMPRequestAdapter.fS(totokparts1BI.toByteArray(), sessionKey);
                        if (text.indexOf(Base64.lastIndexOf(5 * 17, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
                            if (text.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(19 * 59, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                        }
                    } catch (Exception eu) {
                        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                    }
                }
            }
            HTTPSessionGetResponse gresp = getOrCreateSession(req, this, request.appContext, sessionId, streamDomainStr, checkLicense, tm);
            IHTTPStreamerSession httpSession = gresp.httpStreamerSession;
            boolean sessionCreated = gresp.didCreate;

            // If there is no httpSession, resolve the name through a phantom session
            HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), request.appInstance, isRepeater, request.streamName);
            if (streamNameParts.resolvedName == null)
                break handleRequest;

            // A new session records the stream but, unlike onMediaFile and onSubtitleChunk, gets
            // no DVR session info here.
            if (sessionCreated) {
                httpSession.setStreamExt(streamNameParts.streamExt);
                httpSession.setStreamName(streamNameParts.resolvedName);
            }

            boolean isDVR = false;
            String dvrPacketizer = null;
            boolean sessionIsActive = false;
            boolean sessionIsValid = false;
            if (httpSession != null) {
                // Only sessions that already carry DVR session info take the DVR path.
                if (httpSession.getDvrSessionInfo() != null) {
                    isDVR = true;
                    // This local dvrPacketizer holds the DVR storage id and shadows the adapter
                    // field of the same name; the repeater lock below uses this.dvrPacketizer, the
                    // field.
                    dvrPacketizer = determineDvrId(isDVR, isRepeater);
                }

                HTTPStreamerSessionValid valid = markSessionValid(request.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, request.queryString, Base64.lastIndexOf(-44 - 37, ""), httpSession, req.getRemoteAddr(), tm, isDVR, isLive);
                sessionIsValid = valid.isValidated;
                sessionIsActive = valid.isActive;

                request.sessionInfo.addHTTPSession(httpSession);
            }

            if (httpSession != null) {

                // With a session, failed validation or an inactive session gives 403; without a
                // session none of the key logic runs and the request ends in 404.
                if (!sessionIsValid) {
                    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(31 * 5, "") + request.requestUrl + JSON.endsWith("", 458 / 72));
                    resp.setResponseCode(403);
                    request.isValid = true;
                    break handleRequest;
                }

                if (!sessionIsActive) {
                    resp.setResponseCode(403);
                    request.isValid = true;
                    break handleRequest;
                }

                // check for runtime seek parameters
                long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
                long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
                String ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();

                String ngrpParam = request.queryParams.get(ngrpQueryParameter);
                if (ngrpParam != null)
                    ngrp = ngrpParam;

                String playStartParam = request.queryParams.get(playStartQueryParameter);
                // For DVR sessions the DVR start and duration parameter names act as fallbacks
                // when the general names are absent.
                if (playStartParam == null && isDVR) {
                    playStartParam = request.queryParams.get(dvrPlaylistStartQueryParameter);
                }
                if (playStartParam != null) {
                    try {
                        playStart = Long.parseLong(playStartParam);
                    } catch (Exception e) {
                    }
                }

                String playDurationParam = request.queryParams.get(playDurationQueryParameter);
                if (playDurationParam == null && isDVR) {
                    playDurationParam = request.queryParams.get(dvrPlaylistDurationQueryParameter);
                }
                if (playDurationParam != null) {
                    try {
                        playDuration = Long.parseLong(playDurationParam);
                    } catch (Exception e) {
                    }
                }

                String streamName = request.streamName;

                // With a bitrate on a file index, the rendition of that bitrate is chosen and
                // resolved, and the index's names are registered and locked as in onPlaylist.
                if (request.bitrate > 0 && request.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) {
                    IHTTPStreamerCupertinoIndex streamIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(request.appContext, httpSession, request.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, ttr, ngrp);
                    if (streamIndex != null) {
                        // register stream names and lock repeater streams
                        if (httpSession != null) {
                            httpSession.addStreamDomainStrs(streamIndex.getStreamNamesRaw());
                            if (isRepeater && !isDVR)
                                httpSession.lockRepeaterStreams(streamIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, request.appContext.getStreamTypeStr());
                            else if (isDVR && isRepeater)
                                httpSession.lockRepeaterStreams(streamIndex.getStreamNames(), this.dvrPacketizer, this.dvrRepeater, request.appContext.getStreamTypeStr());
                        }
                        String streamNameForBitrate = streamIndex.getStreamNameByBitrate(request.bitrate);
                        if (streamNameForBitrate != null) {
                            streamName = streamNameForBitrate;
                            streamNameParts = resolveStreamName(httpSession, request.appInstance, isRepeater, streamName);
                        }
                    }
                }

                CupertinoEncInfo encInfo = null;

                if (isDVR) {
                    String streamNameDVR = streamNameParts.resolvedName;
                    IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(request.appInstance, dvrPacketizer, streamNameDVR, true);
                    if (dvrStreamManager == null) {
                        WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 70 + 111) + request.requestUrl + Base64.lastIndexOf(780 / 195, "") + streamNameDVR);
                        break handleRequest;
                    }
                    String dvrVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamNameDVR);
                    if (dvrStreamManager.getStreamStore(dvrVersion) == null) {
                        WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(23 - 32, "") + request.requestUrl + Base64.lastIndexOf(263 / 62, "") + streamNameDVR + "" + dvrVersion);
                        break handleRequest;
                    }
                    // The first CupertinoEncInfo among the manager's current encryptions is used;
                    // an empty list, or a manager that is not a DvrStreamManagerBase, leaves no
                    // key and ends in 404.
                    if (dvrStreamManager instanceof DvrStreamManagerBase) {
                        List<IDvrEncryptionInfo> currentEncList = ((DvrStreamManagerBase) dvrStreamManager).getCurrentEncryptions();
                        if (currentEncList.isEmpty())
                            break handleRequest;
                        for (IDvrEncryptionInfo encInfoD : currentEncList) {
                            if (encInfoD instanceof CupertinoEncInfo) {
                                encInfo = (CupertinoEncInfo) encInfoD;
                                break;
                            }
                        }
                    }
                    if (encInfo == null)
                        break handleRequest;
                } else {
                    if (isLive) {
                        ILiveStreamPacketizer liveStreamPacketizer = request.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
                        if (liveStreamPacketizer == null) {
                            WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 968 / 176) + request.requestUrl + JSON.endsWith("", 51 * 41) + this.liveStreamPacketizer);
                            break handleRequest;
                        }
                        // Live key info comes from the Cupertino packetizer; a missing packetizer
                        // ends in 404 without flagging, even for repeaters.
                        encInfo = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getEncryptionInfo();
                    } else {
                        IHTTPStreamerCupertinoIndex streamIndex = httpSession == null ? null : ((HTTPStreamerSessionCupertino) httpSession).getIndex(request.appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, ttr, ngrp);
                        if (streamIndex == null)
                            break handleRequest;
                        encInfo = streamIndex.getEncInfo();
                    }
                }

                // Only internal key info is served; a null or non-internal one falls through to
                // 404.
                if (encInfo != null && encInfo.isInternal()) {
                    // The key-request hook runs before the accept and redirect checks, so those
                    // checks see any change the hook makes to the session.
                    request.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino) httpSession, req, resp);
                    if (!httpSession.isAcceptSession()) {
                        WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 20 - 3) + request.requestUrl + Base64.lastIndexOf(14 - -63, ""));
                        resp.setResponseCode(403);
                        request.isValid = true;
                        break handleRequest;
                    }
                    if (httpSession.isRedirectSession()) {
                        WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(43 * 3, "") + request.requestUrl + JSON.endsWith("", 48 - -34) + httpSession.getSessionId() + JSON.endsWith("", 19 * 37) + httpSession.getRedirectSessionURL());
                        httpSession.doSessionRedirect(resp);
                        request.isValid = true;
                        break handleRequest;
                    }

                    // A null key array writes nothing and ends in 404; otherwise the data hook
                    // sees the bytes before they are written with the key MIME type and key
                    // cache-control value.
                    byte[] encKeyBytes = encInfo.getEncKeyBytes();
                    if (encKeyBytes != null) {
                        request.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino) httpSession, req, resp, encKeyBytes);
                        if (httpSession != null) {
                            httpSession.addUserHTTPHeaders(resp);
                        }
                        resp.setHeader(Base64.lastIndexOf(29 * 9, ""), keyMimeType);
                        resp.setHeader(Base64.lastIndexOf(24 - 49, ""), request.appContext.getCacheControlEncKey());
                        resp.setHeader(JSON.endsWith("", -9 - -63), getHTTPDate());

                        resp.getOutputStream().write(encKeyBytes);

                        if (encKeyBytes != null && httpSession != null) {
                            httpSession.getIOPerformanceCounter().incrementMessagesOut(encKeyBytes.length + resp.getHeaderSize(), 1L);
                        }

                        request.isValid = true;
                    }

                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 585 / 96) + e.toString());
            e.printStackTrace();
        }
        if (!request.isValid) {
            if (request.isFlagged) {
                request.sessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
            } else {
                resp.setResponseCode(404);
            }
        }
    }

	/**
	 * Serves one media chunk. After the license check and session lookup, the session type, taken
	 * from the session or else from the live and DVR flags, selects the source: 3 reads DVR
	 * fragments, 2 takes the chunk from the file index, and any other value uses the live
	 * packetizer. The chunk's stream mode selects the MIME type and its block list is written with
	 * byte-range support.
	 */
	public void onMediaFile(long lastHTTPOriginLicenseCheck, IoSession client, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo) client.getAttribute(JSON.endsWith("", 472 / 93));

		// leaving this block without a response falls through to the 404 / pending request handling below
		mediaRequest: try {
			if (!requestInfo.parseRequest(req, JSON.endsWith("", 669 / 173)))
				break mediaRequest;

			setThreadContext(requestInfo.appInstance);

			String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
			boolean isLive = isLive(requestInfo.appInstance);
			boolean isRepeater = isRepeater(requestInfo.appInstance);

			// Here dvrRequest is only a flag, not a DVR playlist request.
			boolean dvrRequest = applyDvrPlaylistParams(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
			String dvrId = determineDvrId(dvrRequest, isRepeater);

			TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);
			String sessionId = parseSessionId(requestInfo.requestUrl);

			boolean checkLicense = requestInfo.appContext.isHTTPOriginOn();

			if (checkLicense) {
				// Here the parameter is the current time and super.lastHTTPOriginLicenseCheck is
				// the field; the check runs at most once per 5000 ms.
				if (super.lastHTTPOriginLicenseCheck < 0L || lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck > 5000L) {
					super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;

					try {
						String S = (String) MediaStreamBase.sinfo.get("");
						BigInteger Y = (BigInteger) MediaStreamBase.sinfo.get("");
						String sinfo = RTMPRequestAdapter.fS(Y.toByteArray(), S);

						if ((sinfo.indexOf(Base64.lastIndexOf(-9 - -57, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) && (sinfo.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(-35 - 32, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					} catch (Exception e) {
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}

				}
			}

			HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, requestInfo.appContext, sessionId, streamDomainStr, checkLicense, lastHTTPOriginLicenseCheck);
			IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;
			boolean sessionCreated = sessionResponse.didCreate;

			IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpSession, req);
			HTTPStreamerStreamNameParts parts = resolveStreamName(phantomSession, requestInfo.appInstance, isRepeater, requestInfo.streamName);
			if (parts.resolvedName == null)
				break mediaRequest;

			// A new session gets its stream and, for DVR requests, a DvrSessionInfo built from the
			// instance and DVR id only.
			if (sessionCreated) {
				httpSession.setStreamExt(parts.streamExt);
				httpSession.setStreamName(parts.resolvedName);
				if (dvrRequest) {
					httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId));
				}
			}

			// validateSession is never changed, so the tests below reduce to sessionValid and
			// sessionActive; without a session sessionValid stays false and the request gets 403.
			boolean validateSession = true;
			boolean sessionValid = false;
			boolean sessionActive = true;
			// 0 means the type is not known yet; it is filled from the session or later from
			// determineSessionType.
			int sessionPlayType = 0;

			if (httpSession != null) {
				HTTPStreamerSessionValid sv = markSessionValid(requestInfo.appInstance, parts.resolvedName, parts.streamExt, requestInfo.queryString, Base64.lastIndexOf(80 + 123, ""), httpSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, dvrRequest,
						isLive);
				sessionValid = sv.isValidated;
				sessionActive = sv.isActive;

				sessionPlayType = httpSession.getSessionType();
				requestInfo.sessionInfo.addHTTPSession(httpSession);
			}

			if (!validateSession || sessionValid) {
				if (validateSession && !sessionActive) {
					resp.setResponseCode(403);
					requestInfo.isValid = true;
				} else {
					if (httpSession.getAndClearNotifyCreate())
						notifySessionCreate(httpSession, requestInfo.appInstance);

					if (!httpSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive()) {
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(82 - 23, "") + requestInfo.requestUrl + JSON.endsWith("", 62 - 5) + streamDomainStr + Base64.lastIndexOf(-64 - -56, "") + httpSession.validStreamDomainToString());
						resp.setResponseCode(403);
						requestInfo.isValid = true;
					} else if (!validateSession || sessionActive) {

						if (httpSession != null && !httpSession.isAcceptSession()) {
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(12 + 115, "") + requestInfo.requestUrl + Base64.lastIndexOf(371 / 68, ""));
							resp.setResponseCode(403);
							requestInfo.isValid = true;
						} else if (httpSession.isRedirectSession()) {
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(46 - 42, "") + requestInfo.requestUrl + JSON.endsWith("", 372 / 54) + httpSession.getSessionId() + Base64.lastIndexOf(26 - 4, "") + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(resp);
							requestInfo.isValid = true;
						} else {
							// The chunk file name is the URL text after the last separator, cut at
							// the first separator after that.
							int pos = requestInfo.requestUrl.lastIndexOf("");

							if (pos >= 0)
							{
								String filename = requestInfo.requestUrl.substring(pos + 1);

								int pos2 = filename.indexOf("");
								if (pos2 >= 0)
									filename = filename.substring(0, pos2);

								long playStart = httpSession == null ? 0L : httpSession.getPlayStart();
								long playDuration = httpSession == null ? -1L : httpSession.getPlayDuration();
								String ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
								if (requestInfo.ngrp != null)
									ngrp = requestInfo.ngrp;

								if (requestInfo.playStart != null) {
									try {
										playStart = Long.parseLong(requestInfo.playStart);
									} catch (Exception e) {
									}
								}
								if (requestInfo.playDuration != null) {
									try {
										playDuration = Long.parseLong(requestInfo.playDuration);
									} catch (Exception e) {
									}
								}

								IHTTPStreamerCupertinoIndex httpStreamerIndex = null;

								HTTPStreamerStreamNameParts streamNameParts = parts;
								String fileStreamName = requestInfo.streamName;

								if (sessionPlayType == 0)
									sessionPlayType = determineSessionType(isLive, dvrRequest);

								// with a requested bitrate, switch to the stream of that bitrate from the index
								if (requestInfo.bitrate > 0L && requestInfo.appInstance.getMediaReaderContentType(parts.streamExt) == 2) {
									httpStreamerIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, parts.streamExt, parts.resolvedName, playStart,
											playDuration, timedTextRequest, ngrp);
									if (httpStreamerIndex != null) {
										if (httpSession != null) {
											httpSession.addStreamDomainStrs(httpStreamerIndex.getStreamNamesRaw());
											if (isRepeater && !dvrRequest) {
												httpSession.lockRepeaterStreams(httpStreamerIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
											} else if (dvrRequest && isRepeater) {
												httpSession.lockRepeaterStreams(httpStreamerIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, requestInfo.appContext.getStreamTypeStr());
											}
										}

										String dvrFileStreamName = httpStreamerIndex.getStreamNameByBitrate(requestInfo.bitrate);
										if (dvrFileStreamName != null) {
											fileStreamName = dvrFileStreamName;
											streamNameParts = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, fileStreamName);
										}
									}
								}

								LiveStreamPacketizerCupertinoChunk chunkMap = null;

								// Type 3: the DVR store must exist for the resolved name, and the
								// session's multi-bitrate alignment, if any, lets
								// getDvrCupertinoFragments map the chunk onto the aligned
								// rendition.
								if (sessionPlayType == 3) {
									if (isRepeater)
										startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);

									String streamName = streamNameParts.resolvedName;

									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, streamName, true);
									if (dvrStreamManager == null) {
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(17 * 13, ""), Base64.lastIndexOf(614 / 123, ""), requestInfo.requestUrl, streamName));
										break mediaRequest;
									}

									String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
									IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(version);
									if (dvrStore == null) {
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.lastIndexOf(61 * 53, ""), JSON.endsWith("", 9 * 19), requestInfo.requestUrl, streamName, version));
										break mediaRequest;
									}

									IDvrMbrPlaylistAlignment playlistAlignment = null;
									if (httpSession != null)
										playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);

									chunkMap = getDvrCupertinoFragments(requestInfo.appContext, dvrStore, filename, playlistAlignment);
								} else if (sessionPlayType == 2) {
									// Type 2: the index for the chosen rendition and play window
									// supplies the chunk by filename, audio-only flag, bitrate and
									// whether a byte range was requested, and the chunk is logged
									// on the session.
									if (httpSession != null)
										httpStreamerIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, httpSession, fileStreamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration,
												timedTextRequest, ngrp);

									if (httpStreamerIndex == null)
										break mediaRequest;

									boolean isByteRangeRequest = ((HTTPStreamerRequest) req).isByteRangeRequest();

									chunkMap = httpStreamerIndex.getChunk(filename, requestInfo.isAudioOnly, requestInfo.bitrate, isByteRangeRequest);
									((HTTPStreamerSessionCupertino) httpSession).logVODChunk(chunkMap);
								} else {
									// Any other type is live: the repeater is started, then the
									// chunk is fetched by name in audio-only or full form and
									// logged on the session.
									MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();

									if (isRepeater)
										startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);

									ILiveStreamPacketizer liveChunkPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveChunkPacketizer == null) {
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(19 * 49, "") + requestInfo.requestUrl + JSON.endsWith("", 5 * 35) + streamNameParts.resolvedName);
										break mediaRequest;
									}

									if (requestInfo.isAudioOnly)
										chunkMap = ((LiveStreamPacketizerCupertino) liveChunkPacketizer).getChunkAudioByFilename(filename);
									else
										chunkMap = ((LiveStreamPacketizerCupertino) liveChunkPacketizer).getChunkByFilename(filename);

									((HTTPStreamerSessionCupertino) httpSession).logLiveChunk(chunkMap);
								}

								if (chunkMap != null) {
									// checkAndSetPlayLogged lets the play entry be logged once per
									// session, on the first chunk served.
									boolean logged = httpSession.checkAndSetPlayLogged();
									if (!logged)
										WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.lastIndexOf(61 - -38, ""), "", 200, httpSession.getStreamName());

									// Stream modes 2, 3 and 4 select the MP3, AAC and AC3 types;
									// any other mode keeps the video type.
									String mimeType = videoMimeType;
									switch (chunkMap.getStreamMode()) {
										case 2:
											mimeType = audioMP3MimeType;
											break;
										case 3:
											mimeType = audioAACMimeType;
											break;
										case 4:
											mimeType = audioAC3MimeType;
											break;
									}

									if (httpSession != null)
										httpSession.addUserHTTPHeaders(resp);

									resp.setHeader(JSON.endsWith("", 1 - -40), mimeType);
									// A cacheable chunk gets a fixed cache-control value; others
									// use the application's media-chunk setting.
									resp.setHeader(JSON.endsWith("", 25 - 40), chunkMap.isCacheable() ? Base64.lastIndexOf(-72 + 121, "") : requestInfo.appContext.getCacheControlMediaChunk());
									resp.setHeader(Base64.lastIndexOf(26 + 86, ""), getHTTPDate());

									// setResponseBody returns the bytes written after the byte
									// range is applied; that count feeds the stream's media
									// counter and, with the header size, the session counter.
									int bc = setResponseBody(chunkMap.getBlockList(), ((HTTPStreamerRequest) req).getByteRange(), (HTTPStreamerResponse) resp);
									if (debugLog)
										WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 106 - 21) + bc);

									if (httpSession != null) {
										IMediaStream httpStream = httpSession.getStream();
										if (httpStream != null)
											httpStream.getMediaIOPerformance().incrementMessagesOut(bc, 1L);
										httpSession.getIOPerformanceCounter().incrementMessagesOut(bc + resp.getHeaderSize(), 1L);
									}

									requestInfo.isValid = true;
								}
							}
						}
					}
				}
			} else {
				// A session that failed validation, or no session at all, is rejected with 403 and
				// counted as handled.
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(-14 - 52, "") + requestInfo.requestUrl + JSON.endsWith("", -39 - 10));
				resp.setResponseCode(403);
				requestInfo.isValid = true;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(-50 - 39, "") + e.toString());
			e.printStackTrace();
		}

		if (!requestInfo.isValid) {
			if (requestInfo.isFlagged)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}

    /**
     * Serves a subtitle list. It follows onPlaylist's path for license, session, validation and
     * accept, redirect and domain checks, then takes the list from the live packetizer or the file
     * index. DVR requests leave the list empty, so they end in 404, or in a retry for repeaters.
     * Tokens are replaced as in playlists, and useGzip is never set, so the list is never
     * compressed.
     */
    public void onSubtitlelist(long serverTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
        RequestInfo requestInfo = new RequestInfo();

        requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(33 * 21, ""));

        handleRequest:
        {
            try {

                if (requestInfo.parseRequest(req, JSON.endsWith("", 28 - 10))) {

                    setThreadContext(requestInfo.appInstance);

                    String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
                    String paramHttpSessionId = parseSessionId(requestInfo.requestUrl, requestInfo.queryString);
                    boolean isHttpOriginOn = requestInfo.appContext.isHTTPOriginOn();
                    if (isHttpOriginOn) {
                        if ((lastHTTPOriginLicenseCheck < 0 || serverTime - lastHTTPOriginLicenseCheck > 5000)) {
                            lastHTTPOriginLicenseCheck = serverTime;
                            // check license for http origin
                            try {
                                String sinfoStr = (String) MediaStreamBase.sinfo.get("");
                                String decoded = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(),
                                        sinfoStr);
                                if (decoded.indexOf(JSON.endsWith("", 108 + 89) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
                                        && decoded.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.endsWith("", 15 + 12)) + ""
                                                + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
                                    throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                                }
                            } catch (Exception e) {
                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                            }
                        }
                    }

                    HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(req, this, requestInfo.appContext, paramHttpSessionId, streamDomainStr,
                            isHttpOriginOn, serverTime);
                    IHTTPStreamerSession httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
                    boolean createdSession = httpSessionGetResponse.didCreate;

                    boolean useLiveStreamPacketizerBase = isLive(requestInfo.appInstance);
                    boolean useRepeater = isRepeater(requestInfo.appInstance);
                    boolean isDVRType = applyDvrPlaylistParams(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
                    determineDvrId(isDVRType, useRepeater);
                    String paramWowzaSessionId = null;
                    String paramWowzaDVRId = null;
                    String paramWowzaSubtitle = null;
                    TimedTextRequest paramTimedText = buildTimedTextRequest(requestInfo);
                    IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpStreamerSession, req);
                    HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, requestInfo.appInstance, useRepeater, requestInfo.streamName);

                    // An unresolved stream name falls through with isValid false and ends in 404.
                    if (streamNameParts.resolvedName == null) {
                    }
                    else if (httpStreamerSession == null) {
                        WMSLoggerFactory.getLogger(loggerClass)
                                .warn(JSON.endsWith("", 35 * 25) + requestInfo.requestUrl + Base64.lastIndexOf(430 / 84, "") + requestInfo.appName + ""
                                        + requestInfo.appInstanceName);
                    }
                    else {

                        if (createdSession) {
                            // if we created the session, set the stream name and format from the request
                            httpStreamerSession.setStreamExt(streamNameParts.streamExt);
                            httpStreamerSession.setStreamName(streamNameParts.resolvedName);
                        }

                        // Unlike onPlaylist, the echoed query is built from all request parameters
                        // without the application's filterQueryStr step.
                        String cloakedQueryStr = HTTPUtils.assembleQueryStr(stripReservedParameters(requestInfo.queryParams));
                        requestInfo.sessionInfo.addHTTPSession(httpStreamerSession);

                        boolean isActiveSession = false;
                        boolean isValidated = false;
                        if (httpStreamerSession != null) {
                            HTTPStreamerSessionValid resp1 = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt,
                                    requestInfo.queryString, Base64.lastIndexOf(37 * 17, ""), httpStreamerSession, req.getRemoteAddr(), serverTime, isDVRType,
                                    useLiveStreamPacketizerBase);
                            isValidated = resp1.isValidated;
                            isActiveSession = resp1.isActive;
                        }
                        if (!isValidated) {
                            WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(40 + 58, "") + requestInfo.requestUrl + Base64.lastIndexOf(185 / 35, ""));
                            resp.setResponseCode(403);
                            requestInfo.isValid = true;
                        }
                        else if (!isActiveSession) {
                            resp.setResponseCode(403);
                            requestInfo.isValid = true;
                        }
                        else {
                            if (httpStreamerSession.getAndClearNotifyCreate())
                                notifySessionCreate(httpStreamerSession, requestInfo.appInstance);

                            long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
                            long playDuration = httpStreamerSession == null ? -1L : httpStreamerSession.getPlayDuration();

                            String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

                            if (requestInfo.ngrp != null)
                                ngrp = requestInfo.ngrp;

                            if (requestInfo.playStart != null) {
                                try {
                                    playStart = Long.parseLong(requestInfo.playStart);
                                } catch (Exception e) {
                                }
                            }

                            if (requestInfo.playDuration != null) {
                                try {
                                    playDuration = Long.parseLong(requestInfo.playDuration);
                                } catch (Exception e) {
                                }
                            }

                            if (!httpStreamerSession.isAcceptSession()) {
                                WMSLoggerFactory.getLogger(loggerClass)
                                        .warn(JSON.endsWith("", 61 * 47) + requestInfo.requestUrl + Base64.lastIndexOf(120 - 66, "")
                                                + httpStreamerSession.getSessionId() + "");
                                resp.setResponseCode(403);
                                requestInfo.isValid = true;
                            }
                            else if (httpStreamerSession.isRedirectSession()) {
                                WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(51 + 58, "") + requestInfo.requestUrl
                                        + JSON.endsWith("", 23 * 5) + httpStreamerSession.getSessionId() + JSON.endsWith("", 118 + 14)
                                        + httpStreamerSession.getRedirectSessionURL());
                                httpStreamerSession.doSessionRedirect(resp);
                                requestInfo.isValid = true;
                            }
                            else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive()) {
                                WMSLoggerFactory.getLogger(loggerClass)
                                        .warn(Base64.lastIndexOf(13 - -50, "") + requestInfo.requestUrl + JSON.endsWith("", 303 / 72)
                                                + httpStreamerSession.getSessionId() + Base64.lastIndexOf(39 + 72, "") + streamDomainStr
                                                + Base64.lastIndexOf(61 * 21, "") + httpStreamerSession.validStreamDomainToString());
                                resp.setResponseCode(403);
                                requestInfo.isValid = true;
                            }
                            else {

                                byte[] data = null;
                                String playlist = "";
                                boolean isModified = false;
                                long lastModifiedTime = 0;
                                boolean useGzip = false;
                                int gzipThreshold = 4000;
                                // The value from extractSessionId is passed to both
                                // getSubtitlelistStr lookups below.
                                String fname = extractSessionId(requestInfo.requestUrl);
                                IHTTPStreamerCupertinoIndex idx = null;
                                HTTPStreamerStreamNameParts sp = streamNameParts;
                                String httpStreamerAdapterName = requestInfo.streamName;
                                String streamExt = null;
                                if (isDVRType) {

                                }
                                else {
                                    // Live sources take the list from the Cupertino packetizer,
                                    // flagging repeaters when it is missing; file sources take it
                                    // from the session's index, which must exist.
                                    if (useLiveStreamPacketizerBase) {
                                        MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();
                                        if (useRepeater)
                                            startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
                                        ILiveStreamPacketizer liveStreamPacketizer = null;
                                        liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer,
                                                false);
                                        if (liveStreamPacketizer == null) {
                                            if (useRepeater)
                                                requestInfo.isFlagged = true;
                                            else
                                                WMSLoggerFactory.getLogger(loggerClass)
                                                        .warn(JSON.endsWith("", 45 - 34) + requestInfo.requestUrl + Base64.lastIndexOf(7 - -41, "")
                                                                + streamNameParts.resolvedName);
                                        }
                                        else {
                                            playlist = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getSubtitlelistStr(fname);
                                        }
                                    }
                                    else {
                                        if (!doesFileExist(requestInfo.appContext, httpStreamerAdapterName, sp.streamExt, sp.resolvedName, httpStreamerSession))
                                            break handleRequest;

                                        idx = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(requestInfo.appContext, httpStreamerSession,
                                                httpStreamerAdapterName, sp.streamExt, sp.resolvedName, playStart, playDuration, paramTimedText, ngrp);
                                        if (idx == null)
                                            break handleRequest;

                                        playlist = idx.getSubtitlelistStr(fname);
                                    }
                                }

                                // echoQuery is always true, so the token replacements always run.
                                boolean echoQuery = true;
                                if (playlist != null && playlist.length() > 0) {

                                    String q = "";
                                    if (!isHttpOriginOn) {
                                        String s = JSON.endsWith("", 15 * 31);
                                        if (paramHttpSessionId == null)
                                            q = s + httpStreamerSession.getSessionId();
                                        else
                                            q = s + paramHttpSessionId;
                                    }

                                    // Session id handling matches onPlaylist: none in origin mode,
                                    // else the URL's id before the session's own.
                                    playlist = playlist.replace(Base64.lastIndexOf(-48 + 77, ""), q);

                                    if (echoQuery) {
                                        playlist = playlist.replace(Base64.lastIndexOf(-46 - -22, ""), requestInfo.playlistBaseUrl)
                                                .replace(JSON.endsWith("", -19 - 34), HTTPStreamerUtils.urlEncode(requestInfo.appName))
                                                .replace(Base64.lastIndexOf(63 * 25, ""), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName))
                                                .replace(JSON.endsWith("", -64 - -28), HTTPStreamerUtils.urlEncode(requestInfo.streamName))
                                                .replace(Base64.lastIndexOf(36 - -62, ""),
                                                        requestInfo.bitrate > 0 ? Base64.lastIndexOf(1093 / 178, "") + requestInfo.bitrate : "")
                                                .replace(JSON.endsWith("", -6 - -1), requestInfo.playStart != null ? JSON.endsWith("", -50 - 36) + requestInfo.playStart : "")
                                                .replace(Base64.lastIndexOf(-27 - 48, ""),
                                                        requestInfo.playDuration != null ? JSON.endsWith("", 822 / 139) + requestInfo.playDuration : "")
                                                .replace(JSON.endsWith("", 23 - -44), isDVRType ? Base64.lastIndexOf(674 / 182, "") : "")
                                                .replace(JSON.endsWith("", 5 + 28), requestInfo.isAudioOnly ? JSON.endsWith("", 1221 / 234) : "")
                                                .replace(Base64.lastIndexOf(21 + 42, ""), requestInfo.ngrp != null ? JSON.endsWith("", 99 - 62) + requestInfo.ngrp : "");
                                        if (cloakedQueryStr.length() == 0)
                                            playlist = playlist.replace(Base64.lastIndexOf(189 / 35, ""), cloakedQueryStr)
                                                    .replace(Base64.lastIndexOf(51 * 19, ""), cloakedQueryStr);
                                        else
                                            playlist = playlist.replace(JSON.endsWith("", 47 * 21), cloakedQueryStr);
                                    }
                                    if (httpStreamerSession != null)
                                        httpStreamerSession.addUserHTTPHeaders(resp);

                                    boolean useGzipForResponse = acceptsGzipEncoding(req);
                                    // useGzip stays false, so ugz is false and the list is never
                                    // compressed.
                                    boolean ugz = (useGzip && playlist.length() > gzipThreshold);
                                    if (useGzipForResponse && ugz) {
                                        resp.setHeader(Base64.lastIndexOf(14 - 28, ""), "");
                                    }
                                    resp.setHeader(JSON.endsWith("", 88 + 34), playlistMimeType);
                                    resp.setHeader(JSON.endsWith("", 1084 / 196), requestInfo.appContext.getCacheControlPlaylist());
                                    resp.setHeader(JSON.endsWith("", 84 - 2), getHTTPDate());
                                    data = playlist.getBytes();

                                    if (data != null) {
                                        if (useGzipForResponse && ugz) {
                                            data = ZipUtils.toGzip(data);
                                            resp.setHeader(Base64.lastIndexOf(-18 - 30, ""), "");
                                        }
                                        setResponseBody(data, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
                                        if (!req.isHeadRequest() && data != null && httpStreamerSession != null)
                                            httpStreamerSession.getIOPerformanceCounter()
                                                    .incrementMessagesOut(data.length + resp.getHeaderSize(), 1);
                                    }
                                    requestInfo.isValid = true;
                                }
                                else if (useRepeater) {
                                    requestInfo.isFlagged = true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(31 * 57, "") + e.toString(), e);
                e.printStackTrace();
            }
        }

        if (!requestInfo.isValid) {
            if (requestInfo.isFlagged) {
                requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
            }
            else
                resp.setResponseCode(404);
        }

    }
	
	/**********************************************************************
	 * HTTPStreamerAdapterCupertinoStreamer.onSubtitleChunk()
	 * - handle requests for subtitle transfer chunk
	 **********************************************************************/

	public void onSubtitleChunk(long lastHTTPOriginLicenseCheck, IoSession session, IVHost adapter, IHTTPRequest req, IHTTPResponse resp)
	{
		// Resolves the session and play window like the other handlers, then fetches the chunk
		// named in the URL from the file index (session type 2) or the live packetizer (other
		// non-DVR types). DVR sessions (type 3) get an empty body, and the response is written and
		// counted as handled even when the chunk text is empty.
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(13 * 7, ""));
		
		requestHandling:
		try
		{
			if (requestInfo.parseRequest(req, Base64.lastIndexOf(-22 - 5, "")))
			{
				setThreadContext(requestInfo.appInstance);

				String sDomain = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);

				boolean isLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				// isDvr is used here instead of applyDvrPlaylistParams, so the shared DVR
				// parameter names are not refreshed, and this handler's start and duration come
				// only from the general names.
				boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
				String dvrId = determineDvrId(isDvr, isRepeater);

				TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

				String sessionId = parseSessionId(requestInfo.requestUrl);
				
		        boolean isHTTPOriginOn = requestInfo.appContext.isHTTPOriginOn();
		        // The parameter is the current time and super.lastHTTPOriginLicenseCheck the
		        // field; the license check runs at most once per 5000 ms.
		        if (isHTTPOriginOn &&
	        		(super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000)
	        	)
		        {
		        	super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
		        	try
		        	{
		        		String streamsProtect = (String) MediaStreamBase.sinfo.get("");
			            String streamsProtect2 = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), streamsProtect);
			            
			            if ((streamsProtect2.indexOf(Base64.lastIndexOf(-11 - 50, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) && (streamsProtect2.indexOf("" + ((String) MediaStreamBase.sinfo.get(Base64.lastIndexOf(37 - 31, "")))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
			            {
				        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			            }
		        	}
		        	catch(Exception streamProtectException) 
		        	{
			        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		        	}
		        }

				HTTPSessionGetResponse getOrCreateSessionResp = getOrCreateSession(req, this, requestInfo.appContext, sessionId, sDomain, isHTTPOriginOn, lastHTTPOriginLicenseCheck);
				
				IHTTPStreamerSession httpSession = getOrCreateSessionResp.httpStreamerSession;
				boolean newSessionCreated = getOrCreateSessionResp.didCreate;
				
				IHTTPStreamerSession phantomHTTPSession = createPhantomSessionIfNeeded(httpSession, req);
				
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomHTTPSession, requestInfo.appInstance, isRepeater, requestInfo.streamName);

				// isValidated starts false, so without a session a resolved request gets 403; an
				// unresolved name gets 404.
				boolean isValidated = false;
				boolean isActive = true;
				int sessionType = 0;
				
				if (streamNameParts.resolvedName != null )
				{
					if (newSessionCreated)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
						if (isDvr)
							httpSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId));
					}
					
					if (httpSession != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryString, JSON.endsWith("", 41 * 3), httpSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLive);
						isValidated = sessionValid.isValidated;
						isActive = sessionValid.isActive;

						sessionType = httpSession.getSessionType();
						requestInfo.sessionInfo.addHTTPSession(httpSession);
					}
					
	        		if (!isValidated)
	        		{
	    				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 57 * 7)+requestInfo.requestUrl+JSON.endsWith("", -55 - 5));
	    				resp.setResponseCode(403);
	    				requestInfo.isValid = true;
	        		}
	        		else if (!isActive)
	        		{
	    				resp.setResponseCode(403);
	    				requestInfo.isValid = true;
	        		}
					
					else
					{
						if (httpSession.getAndClearNotifyCreate())
							this.notifySessionCreate(httpSession, requestInfo.appInstance);
						
						if (!httpSession.isValidStreamDomainStr(sDomain) && requestInfo.appContext.isStreamDomainProtectionActive())
						{
		    				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(-77 + 112, "")+requestInfo.requestUrl+JSON.endsWith("", 125 - 109)+sDomain+Base64.lastIndexOf(298 / 80, "")+httpSession.validStreamDomainToString());
		    				resp.setResponseCode(403);
		    				requestInfo.isValid = true;
						}
						else if (isActive)
						{
		    				if (httpSession != null && !httpSession.isAcceptSession())
		    				{
		        				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", -24 - -29)+requestInfo.requestUrl+Base64.lastIndexOf(24 - 18, ""));
		        				resp.setResponseCode(403);
		        				requestInfo.isValid = true;
		        			}
		        			else if (httpSession.isRedirectSession())
		        			{
		        				WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 29 * 3)+requestInfo.requestUrl+Base64.lastIndexOf(908 / 232, "")+httpSession.getSessionId()+Base64.lastIndexOf(-54 - -27, "")+httpSession.getRedirectSessionURL());
		        				httpSession.doSessionRedirect(resp);
		        				requestInfo.isValid = true;
		        			}
		        			else
		        			{
		        				// The chunk name is the URL text after the last separator, cut at
		        				// the first separator inside it.
		        				int lastIndexOfSlash = requestInfo.requestUrl.lastIndexOf("");
		        				if (lastIndexOfSlash >= 0)
		        				{
		        					String chunkName = requestInfo.requestUrl.substring(lastIndexOfSlash+1);
		        					
		        					int indexOfUnderscore = chunkName.indexOf("");
		        					if (indexOfUnderscore >= 0)
			        					chunkName = chunkName.substring(0, indexOfUnderscore);

		        					if (sessionType == 0)
		        						sessionType = determineSessionType(isLive, isDvr);

		        					long startTime = (httpSession == null ? 0 : httpSession.getPlayStart());
		        					long duration = (httpSession == null ? -1 : httpSession.getPlayDuration());
		        					String ngrp = (httpSession == null ? null : httpSession.getVODTranscodeNGRP());
		        					
		        					// Only the general ngrp, start and duration names are read
		        					// from the query; unparseable values keep the session's.
		        					String ngrpStr = requestInfo.queryParams.get(ngrpQueryParameter);
		        					if (ngrpStr != null)
		        						ngrp = ngrpStr;

		        					String startStr = requestInfo.queryParams.get(this.playStartQueryParameter);
		        					if (startStr != null)
		        					{
		        						try { startTime = Long.parseLong(startStr); }
		        						catch(Exception e) {}
		         					}
		        					
		        					String durationStr = requestInfo.queryParams.get(this.playDurationQueryParameter);
		        					if (durationStr != null)
		        					{
		        						try { duration = Long.parseLong(durationStr); }
		        						catch(Exception e) {}
		        					}

		        					HTTPStreamerStreamNameParts resolvedStreamNameParts = streamNameParts;
		        					String streamName = requestInfo.streamName;
		        					
		        					
		        					String chunkSessionId = extractSessionId(requestInfo.requestUrl);

		        					String outputStr = "";
									// Type 3 (DVR) skips both lookups, leaving outputStr empty.
									if (sessionType != 3)
									{
										if (sessionType == 2)
										{
		        							IHTTPStreamerCupertinoIndex streamIndex = httpSession == null ? null : ((HTTPStreamerSessionCupertino) httpSession).getIndex(requestInfo.appContext, httpSession, streamName, resolvedStreamNameParts.streamExt, resolvedStreamNameParts.resolvedName, startTime, duration, timedTextRequest, ngrp);
		        							if (streamIndex == null)
								    			break requestHandling;
									    	 outputStr = streamIndex.getSubtitleChunk(chunkName, chunkSessionId, ((HTTPStreamerRequest)req).isByteRangeRequest());
										}
		        						else
		        						{
											MediaStreamMap mediaStreams = requestInfo.appInstance.getStreams();
									    
									    	if (isRepeater)
									    		startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
									    		
									    	ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									    	if (liveStreamPacketizer == null)
									    	{
									    		if (isRepeater)
									    		{
									    			requestInfo.isFlagged = true;
									    		}
									    		else
									    		{
									    			WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("", 29*11)+requestInfo.requestUrl+Base64.lastIndexOf(29*9, "")+streamNameParts.resolvedName);
								    			}
									    	}
											else
											{
								    			LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
								    			outputStr = cupertinoPacketizer.getSubtitleChunk(chunkName, chunkSessionId, ((HTTPStreamerRequest)req).isByteRangeRequest());
											}
										}
		        					}
									
									// The body is the chunk text, or empty; it is sent with the
									// playlist cache-control value and encoded with a fixed
									// character set.
									String responseStr = "";
					    			if (!StringUtils.isEmpty(outputStr))
					    				responseStr = responseStr + outputStr;
		        					
		        					if (httpSession != null)
		        						httpSession.addUserHTTPHeaders(resp);
		        					
		        					resp.setHeader(Base64.lastIndexOf(33 * 9, ""), "");
		        					resp.setHeader(JSON.endsWith("", 31 * 41), requestInfo.appContext.getCacheControlPlaylist());
		        					resp.setHeader(JSON.endsWith("", 25 * 41), getHTTPDate());
        							
	        						byte[] outputBytes = responseStr.getBytes(JSON.endsWith("", 1036 / 178));
		        					
			        				if (outputBytes != null)
			        				{
			        					setResponseBody(outputBytes, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
			        					
				        				if (!req.isHeadRequest() && (outputBytes != null))
				        				{
					        				if (httpSession != null)
					        					httpSession.getIOPerformanceCounter().incrementMessagesOut(outputBytes.length+resp.getHeaderSize(), 1L);	
			        	    			}
		        					}
			        				
			        				// Reached even with an empty body, so the request counts as
			        				// handled and gets no 404.
			        				requestInfo.isValid = true;		
		        				}
	        				}
		        		}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(24 - -64, "")+e.toString(), e);
			e.printStackTrace();
		}
        	
		if (!requestInfo.isValid)
		{
			if (requestInfo.isFlagged)
	    		requestInfo.sessionInfo.setPendingRequest( ((HTTPStreamerRequest)req).getRTMPRequest() );
			else
				resp.setResponseCode(404);
		}
	}

	/**
	 * Builds a Cupertino chunk from DVR store data. The chunk file name gives the chunk index and
	 * stream mode. With a multi-bitrate alignment, the index is remapped onto the aligned store
	 * and index, and the alignment's delta becomes the timecode offset. The video (type 9) and
	 * audio (type 8) entries and chunks at that index are converted by the DVR player adapter;
	 * when neither chunk exists a warning is logged and null returned.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, String chunkName, IDvrMbrPlaylistAlignment alignment)
	{
		int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName);
		
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(chunkName);
		
		// these stream modes carry no video track
		boolean isLocal = streamMode == 3 || streamMode == 2 || streamMode == 4;
		
		IDvrStreamStore useStore = dvrStreamStore;
		int useIndex = index;
		
		long timecode = 0;

		DvrMbrAlignedEntry alignedEntry = null;
		// Without an aligned entry the request's own store and index are used with a timecode of
		// 0.
		if (alignment != null)
			alignedEntry = alignment.getAlignedEntryByIndex(dvrStreamStore, index);

		if (alignedEntry != null)
		{
			useStore = alignedEntry.actualStore;
			useIndex = (int)alignedEntry.actualStoreIndex;
			timecode = alignedEntry.delta;
		}

		DvrManifestEntry videoManifestEntry = null;
		DvrChunk videoDvrChunk = null;
		DvrManifestEntry audioManifestEntry = null;
		DvrChunk audioDvrChunk = null;
		// Data entries are never filled here and reach convertDvrChunks as null.
		DvrManifestEntry dataManifestEntry = null;
		DvrChunk dataDvrChunk = null;
		
		if (useStore != null)
		{
			if (!isLocal && useStore.hasVideo())
			{
				videoManifestEntry = useStore.getRecordedEntryByIndex(9, useIndex);
				videoDvrChunk = useStore.getDvrChunkByIndex(9, useIndex);
			}
			
			if (useStore.hasAudio())
			{
				audioManifestEntry = useStore.getRecordedEntryByIndex(8, useIndex);
				audioDvrChunk = useStore.getDvrChunkByIndex(8, useIndex);
			}
			
			// One track is enough: an audio-only store or an audio-only mode still yields a chunk.
			if (videoDvrChunk != null || audioDvrChunk != null)
			{
				return (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)dvrPlayerAdapter).convertDvrChunks(appContext,useStore, streamMode, videoManifestEntry, videoDvrChunk, audioManifestEntry, audioDvrChunk, dataManifestEntry, dataDvrChunk, timecode);
			}

			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 90 + 123), JSON.endsWith("", 94 - 67), useStore.getContextStr(), useIndex, audioManifestEntry, videoManifestEntry));
			
			return null;
		}
		
		return null;
	}
	
	/**
	 * Factory method for new sessions; the handlers rely on sessions being
	 * HTTPStreamerSessionCupertino when they cast them.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}

	/**
	 * Builds the caption selection for index lookups: a non-empty language parameter is lowercased
	 * and parsed into language IDs, and a non-empty filename parameter is copied. A null
	 * RequestInfo yields an empty request.
	 */
	private final TimedTextRequest buildTimedTextRequest(RequestInfo requestInfo)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		
		if (requestInfo == null)
			return timedTextRequest;

		String localeStr = requestInfo.queryParams.get(this.captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(localeStr))
		{
			String localeStrLC = localeStr.toLowerCase();
			// If parsing throws, none of the three language setters run, so the request carries no
			// language selection rather than a partial one.
			try
			{
				List langs = TimedTextRequest.parseTimedTextLanguageIDs(localeStrLC);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(localeStrLC);
				timedTextRequest.setLanguageIDs(langs);
			}
			catch(Exception e)
			{
			}
		}

		String filenameStr = requestInfo.queryParams.get(this.captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filenameStr))
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(filenameStr);
		}
		return timedTextRequest;
	}

	/**
	 * A request counts as DVR when a query key matches a fixed name in upper case, or the URL is
	 * DVR-marked, and the application has a DVR packetizer or DVR repeater. Example: a DVR-marked
	 * URL on an application with neither returns false.
	 */
	private final boolean applyDvrPlaylistParams(IApplicationInstance appInstance, Map<String, String> queryMap, RequestInfo requestInfo)
	{
		if (appInstance == null)
			return false;
		
		boolean hasDvrPacketizer = appInstance.containsLiveStreamPacketizer(super.dvrPacketizer);
		boolean hasDvrRepeater = appInstance.containsLiveStreamPacketizer(super.dvrRepeater);
		
		boolean isDvrPlaylist = false;
		
		Iterator<String> it = queryMap.keySet().iterator();
		while(it.hasNext())
		{
			String key = (String)it.next();
			if (key.toUpperCase().equals(JSON.endsWith("", 4 - 51)))
			{
				isDvrPlaylist = true;
				break;
			}
		}
		
		if (requestInfo.isDvr)
			isDvrPlaylist = true;
		
		boolean applyDvrParams = isDvrPlaylist && (hasDvrPacketizer || hasDvrRepeater);
		
		if (applyDvrParams)
		{
			// Overwrites adapter-wide fields shared by all requests, with missing DVR properties
			// falling back to an empty default; RequestInfo.parseRequest of later requests reads
			// the new names.
			WMSProperties dvrProps = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = dvrProps.getPropertyStr(Base64.lastIndexOf(56 + 67, ""), "");
			dvrPlaylistDurationQueryParameter = dvrProps.getPropertyStr(JSON.endsWith("", 104 - 60), "");
		}
		
		return applyDvrParams;
	}
	
	
	// returns a copy of the query parameters without the reserved playback parameters
	private final Map<String,String> stripReservedParameters(Map<String,String> queryParams)
	{
		// Builds a new map and leaves the argument unchanged. One reserved key is matched in upper
		// case; the other keys are lowercased before being compared with the configured parameter
		// names.
		Map<String,String> filteredParams = new HashMap<String,String>();
		for(String key: queryParams.keySet())
		{
			if(key.toUpperCase().equals(Base64.lastIndexOf(8 - -18, "")))
				continue;
			if(key.toLowerCase().equals(playStartQueryParameter))
				continue;
			if(key.toLowerCase().equals(dvrPlaylistStartQueryParameter))
				continue;
			if(key.toLowerCase().equals(playDurationQueryParameter))
				continue;
			if(key.toLowerCase().equals(dvrPlaylistDurationQueryParameter))
				continue;
			if(key.toLowerCase().equals(Base64.lastIndexOf(1552/242, "")))
				continue;
			if(key.toLowerCase().equals(audioOnlyQueryParameter))
				continue;
			if(key.toLowerCase().equals(ngrpQueryParameter))
				continue;
			
			filteredParams.put(key, queryParams.get(key));
		}
		
		return filteredParams;
	}
	
	// state parsed from an incoming request
	class RequestInfo
	{
		/**
		 * isValid means a response was produced (content, 403 or redirect); isFlagged means the
		 * source is not ready and the request should be parked for retry. The handlers check
		 * isValid first, then isFlagged, and otherwise answer 404.
		 */
		boolean isValid = false;
		boolean isFlagged = false;
		RtmpSessionInfo sessionInfo = null;
		String requestUrl = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String appInstancePath = null;
		String queryString = null;
		long bitrate = 0;
		String playStart = null;
		String playDuration = null;
		boolean isDvr = false;
		String wowzaSessionId = null;
		String ngrp = null;
		Map<String,String> queryParams = null;
		boolean isAudioOnly = false;
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		
		/**
		 * playlistBaseUrl prefixes absolute URLs in generated playlists; it is empty when neither
		 * a configured host nor the request header supplies one.
		 */
		String playlistHostDomain = null;
		String playlistBaseUrl = null;
		IApplicationInstance appInstance = null;
		
		/**
		 * Fills the fields from the request URL, which arrives in a request header.
		 * CupertinoStreamingURL supplies the base values and query parameters then override them.
		 * Returns true only when an application context is found for the application and instance
		 * names; the handlers treat false as 404.
		 */
		final boolean parseRequest(IHTTPRequest req, String logHeader)
		{
			boolean hasAppContext = false;
			
			requestUrl = req.getHeader(JSON.endsWith("", 33*19));
			if (requestUrl != null)
			{
				// Decoded before parsing, so encoded characters in the application and stream
				// names are resolved.
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);

				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 58+11) + logHeader + Base64.lastIndexOf(450/92, "") + requestUrl);

				// parse the request URL: app name, app instance name, stream name, etc.
				streamingUrl = new CupertinoStreamingURL(requestUrl, true);
				appName = streamingUrl.getAppName();
				appInstanceName = streamingUrl.getAppInstanceName();
				streamName = streamingUrl.getStreamName();
				queryString = streamingUrl.getQueryStr();
				bitrate = streamingUrl.getBitrate();
				playStart = streamingUrl.getPlayStartStr();
				playDuration = streamingUrl.getPlayDurationStr();
				wowzaSessionId = streamingUrl.getWowzaSessionId();
				isDvr = streamingUrl.isDVR();
				isAudioOnly = streamingUrl.isAudioOnly();
				ngrp = streamingUrl.getNGRPStr();
				
				// The checks run in order, so later ones win: with both the general and the DVR
				// start parameter present, the DVR value becomes playStart. Mere presence of the
				// audio-only parameter turns audio-only on, whatever its value.
				queryParams = HTTPUtils.splitQueryStr(queryString);
				
				if(queryParams.containsKey(Base64.lastIndexOf(45+25, "")))
					isDvr = true;
				
				if(queryParams.containsKey(playStartQueryParameter))
					playStart = queryParams.get(playStartQueryParameter);
				
				if(queryParams.containsKey(dvrPlaylistStartQueryParameter))
					playStart = queryParams.get(dvrPlaylistStartQueryParameter);
				
				if(queryParams.containsKey(playDurationQueryParameter))
					playDuration = queryParams.get(playDurationQueryParameter);
				
				if(queryParams.containsKey(dvrPlaylistDurationQueryParameter))
					playDuration = queryParams.get(dvrPlaylistDurationQueryParameter);
				
				if(queryParams.containsKey(JSON.endsWith("", 535/79)))
					wowzaSessionId = queryParams.get(JSON.endsWith("", 51*33));
				
				if(queryParams.containsKey(audioOnlyQueryParameter))
					isAudioOnly = true;
				
				if(queryParams.containsKey(ngrpQueryParameter))
					ngrp = queryParams.get(ngrpQueryParameter);

				
				// get the application context for this request
				appContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				// vhost here is the adapter's field, since RequestInfo has none; a miss is logged
				// and leaves appInstance null.
				if (appContext == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(106-71, "") + logHeader + Base64.lastIndexOf(27+36, "") + requestUrl + JSON.endsWith("", 51-60)+appName+""+appInstanceName);
				else
				{
					// A configured playlist host domain wins over the request header value; either
					// one is prefixed with the configured protocol.
					playlistHostDomain = appContext.getPlaylistHostDomain();
					playlistBaseUrl = req.getHeader(Base64.lastIndexOf(-52 - -31, ""));
					if(playlistHostDomain != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistHostDomain;
					else if(playlistBaseUrl != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistBaseUrl;
					else
						playlistBaseUrl = "";
					
					appInstance = appContext.getAppInstance();
					hasAppContext = true;
				}
			}
			return hasAppContext;
		}		
	}
}
