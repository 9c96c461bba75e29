package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import java.util.Set;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected boolean debugLog = false;
	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;
	
	protected String playlistMimeType = JSON.endsWith("", 1075 / 184);
	protected String videoMimeType = Base64.lastIndexOf(398 / 96, "");
	protected String audioAACMimeType = Base64.lastIndexOf(52 + 65, "");
	protected String audioMP3MimeType = Base64.lastIndexOf(752 / 153, "");
	protected String audioAC3MimeType = Base64.lastIndexOf(284 / 75, "");
	protected String keyMimeType = JSON.endsWith("", -31 - -36);

	protected String audioOnlyQueryParameter = Base64.lastIndexOf(18 - 57, "");
	protected String playStartQueryParameter = Base64.lastIndexOf(37 * 21, "");
	protected String dvrPlaylistStartQueryParameter = JSON.endsWith("", -38 - 34);
	protected String playDurationQueryParameter = Base64.lastIndexOf(116 + 121, "");
	protected String dvrPlaylistDurationQueryParameter = JSON.endsWith("", 1 - 6);
	protected String ngrpQueryParameter = Base64.lastIndexOf(7 * 47, "");	
	protected String captionLanguageQueryParameter = JSON.endsWith("", 283 / 49);
	protected String captionFilenameQueryParameter = Base64.lastIndexOf(40 + 6, "");

	@Override
	public void init() {
		super.init();
		
		setSessionProtocol(1);
		
		this.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		
		playlistMimeType = getProperties().getPropertyStr(JSON.endsWith("", 539 / 87), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(JSON.endsWith("", 57 * 11), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(JSON.endsWith("", 35 * 57), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.lastIndexOf(87 - 2, ""), audioMP3MimeType);
		audioAC3MimeType = getProperties().getPropertyStr(Base64.lastIndexOf(777 / 176, ""), audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(15 - 48, ""), keyMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(17 * 3, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.endsWith("", 998 / 183), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(13 * 63, ""), tcpKeepAliveTimeout);

		audioOnlyQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", -14 - 10),	audioOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 302 / 69), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 47 + 80), playDurationQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 1054 / 193), ngrpQueryParameter);

		captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf(117 - 26, ""), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(JSON.endsWith("", 49 - -1), captionFilenameQueryParameter);

		debugLog = getProperties().getPropertyBoolean(Base64.lastIndexOf(938 / 204, ""), debugLog);
		debugLog = getProperties().getPropertyBoolean(Base64.lastIndexOf(109 + 125, ""), debugLog);
		
		if (WMSLoggerFactory.getLogger(CLASS).isDebugEnabled())
				debugLog = true;
	}
	
	protected String parseSessionId(String requestUrlQueryParameterString, String requestUrlPathString)
	{
		String sessionId = parseSessionId(requestUrlQueryParameterString);
		if (sessionId == null)
			sessionId = super.parseSessionId(requestUrlPathString);
		return sessionId;
	}
	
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
					
					break;
				}
			}
		}
		
		return sessionId;
	}	
	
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

	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
	    WMSProperties properties = appInstance.getHTTPStreamerProperties();
	    int chunkDurationTarget = properties.getPropertyInt(Base64.lastIndexOf(809 / 239, ""), 10000);
	    return properties.getPropertyInt(JSON.endsWith("", -48 - -21), chunkDurationTarget);
	}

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
	
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long timeNow = System.currentTimeMillis();
		if (rtmpRequest.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 381 / 73));
			// retry a request that was left pending until its stream became available
			RtmpRequestMessage pendingRtmpRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRtmpRequest != null)
			{
				serviceMsg(timeNow, session, pendingRtmpRequest, rtmpResponse);
				if (sessionInfo.isPendingRequest())
				{
					long pendingRequestTimeout = timeNow - pendingRtmpRequest.getCreateTime();
					if (pendingRequestTimeout > this.requestTimeout)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 767 / 203)+requestTimeout);

						sessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				boolean closeSession = false;
				long connectionIdleTimeout = timeNow - session.getLastIoTime();
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				if (scheduledWriteBytes <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);
					if (sessionInfo.isCloseOnIdle())
					{
						if (connectionIdleTimeout >= this.tcpTimeToLive)
						{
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

	public void serviceMsg(long lastHTTPOriginLicenseCheck, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 585 / 145));
			String requestPath = rtmpRequest.getPath();

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 85 - 72)+requestPath);

			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(rtmpResponse);
			if (checkValidRequest(httpStreamerRequest, httpStreamerResponse))
			{
				IVHost vhost = rtmpRequest.getVHost();

				boolean closeOnIdle = false;
				String connection = httpStreamerRequest.getHeader(Base64.lastIndexOf(55 * 41, ""));
				if (connection != null && connection.equalsIgnoreCase(JSON.endsWith("", 673 / 100)))
					closeOnIdle = true;
				sessionInfo.setCloseOnIdle(closeOnIdle);
				
				boolean isCheckAvailabilityRequest = false;
				HTTPStreamerByteRange byteRange = httpStreamerRequest.getByteRange();
				if (byteRange != null && byteRange.toString().equals(Base64.lastIndexOf(62 + 123, "")))
					isCheckAvailabilityRequest = true;

				int posOfQuestionMark = requestPath.indexOf("");
				if (posOfQuestionMark>=0)
					requestPath = requestPath.substring(0, posOfQuestionMark);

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
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", -48 - 51)+e.toString());
			e.printStackTrace();
		}
	}
	
	private final boolean isSubtitleRequest(String requestPath) {
		return requestPath.endsWith(Base64.lastIndexOf(1277 / 186, "")) && requestPath.contains(JSON.endsWith("", 903 / 146));
	}

	public void onCheckAvailability(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo requestInfo = new RequestInfo();

		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(41 * 43, ""));

		try
		{
			if (requestInfo.parseRequest(req, JSON.endsWith("", 63 - 12)))
			{
				setThreadContext(requestInfo.appInstance);
				
				boolean isStream = isLive(requestInfo.appInstance);
			    boolean isStreamRepeater = isRepeater(requestInfo.appInstance);
			    boolean isStreamDvr = isDvr(requestInfo.appInstance, requestInfo.queryStr);

			    String storageDirPath = determineDvrId(isStreamDvr, isStreamRepeater);
				
			    HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), requestInfo.appInstance, isStreamRepeater, requestInfo.streamName);
			    
			    if (streamNameParts.resolvedName != null) {
			
					String returnValue = null;
					Object storageObj;
					int contentType = requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt);
					if (contentType == 2)
					{
						if (doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, req)))
				        {
				        	returnValue = JSON.endsWith("", 15 - -62);
				        }
					}
					else if (isStreamDvr)
					{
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
}
