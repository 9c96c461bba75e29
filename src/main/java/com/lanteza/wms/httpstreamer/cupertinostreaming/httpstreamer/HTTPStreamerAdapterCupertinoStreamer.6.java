package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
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
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

    // Additional query strings
	protected String playStartQueryParameter = Base64.lastIndexOf(37 * 21, "");
	protected String dvrPlaylistStartQueryParameter = JSON.endsWith("", -38 - 34); 
	protected String playDurationQueryParameter = Base64.lastIndexOf(116 + 121, "");
	protected String dvrPlaylistDurationQueryParameter = JSON.endsWith("", 1 - 6);
	protected String ngrpQueryParameter = Base64.lastIndexOf(7 * 47, "");
	protected String captionLanguageQueryParameter = JSON.endsWith("", 283 / 49);
	protected String captionFilenameQueryParameter = Base64.lastIndexOf(40 + 6, "");
	
	/**********************************************************************
	 * HTTPStreamerAdapterCupertinoStreamer.onSubtitleChunk()
	 * - handle requests for subtitle transfer chunk
	 **********************************************************************/

	public void onSubtitleChunk(long lastHTTPOriginLicenseCheck, IoSession session, IVHost adapter, IHTTPRequest req, IHTTPResponse resp)
	{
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
				boolean isDvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
				String dvrId = determineDvrId(isDvr, isRepeater);

				TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

				String sessionId = parseSessionId(requestInfo.requestUrl);
				
		        boolean isHTTPOriginOn = requestInfo.appContext.isHTTPOriginOn();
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
			
			if (videoDvrChunk != null || audioDvrChunk != null)
			{
				return (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)dvrPlayerAdapter).convertDvrChunks(appContext,useStore, streamMode, videoManifestEntry, videoDvrChunk, audioManifestEntry, audioDvrChunk, dataManifestEntry, dataDvrChunk, timecode);
			}

			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 90 + 123), JSON.endsWith("", 94 - 67), useStore.getContextStr(), useIndex, audioManifestEntry, videoManifestEntry));
			
			return null;
		}
		
		return null;
	}
	
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}

	private final TimedTextRequest buildTimedTextRequest(RequestInfo requestInfo)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		
		if (requestInfo == null)
			return timedTextRequest;

		String localeStr = requestInfo.queryParams.get(this.captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(localeStr))
		{
			String localeStrLC = localeStr.toLowerCase();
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
			WMSProperties dvrProps = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = dvrProps.getPropertyStr(Base64.lastIndexOf(56 + 67, ""), "");
			dvrPlaylistDurationQueryParameter = dvrProps.getPropertyStr(JSON.endsWith("", 104 - 60), "");
		}
		
		return applyDvrParams;
	}
}
