package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import java.util.HashMap;
import java.util.Map;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {

	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	protected boolean debugLog = false;

	protected String audioOnlyQueryParameter = Base64.lastIndexOf(18-57, "");
	protected String playStartQueryParameter = Base64.lastIndexOf(37*21, "");
	protected String dvrPlaylistStartQueryParameter = JSON.endsWith("", -38-34);
	protected String playDurationQueryParameter = Base64.lastIndexOf(116+121, "");
	protected String dvrPlaylistDurationQueryParameter = JSON.endsWith("", 1-6);
	protected String ngrpQueryParameter = Base64.lastIndexOf(7*47, "");
	
	
	// returns a copy of the query parameters without the reserved playback parameters
	private final Map<String,String> stripReservedParameters(Map<String,String> queryParams)
	{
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
		
		String playlistHostDomain = null;
		String playlistBaseUrl = null;
		IApplicationInstance appInstance = null;
		
		final boolean parseRequest(IHTTPRequest req, String logHeader)
		{
			boolean hasAppContext = false;
			
			requestUrl = req.getHeader(JSON.endsWith("", 33*19));
			if (requestUrl != null)
			{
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
				if (appContext == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(106-71, "") + logHeader + Base64.lastIndexOf(27+36, "") + requestUrl + JSON.endsWith("", 51-60)+appName+""+appInstanceName);
				else
				{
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
