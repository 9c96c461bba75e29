/*
 * Serves DVR chunk requests over HTTP: it picks out matching paths, resolves the application and
 * stream named by a request header, checks the HTTP session and its stream domain, then fetches
 * the requested chunk range from a DVR stream store and writes it serialized as the response body.
 * The path goes service, then serviceMsg, then onDvrChunk, with canRepeat, findStreamManager,
 * fetchChunks and addChunkBlock as helpers. The RtmpSessionInfo attached to the socket is the
 * shared state: serviceMsg sets its close-on-idle flag and onDvrChunk registers HTTP sessions on
 * it. The idle branch of service then reads both to time out pending requests, close quiet sockets
 * and keep registered sessions alive. Responses that find no result end as 403 or 404 codes, not
 * exceptions.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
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
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key used by every log call in this class.
	 */
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> logClass = HTTPStreamerAdapterDvrChunkStreamer.class;
	
	/**
	 * Set only in init, from the logger's debug level; it gates the verbose info logging
	 * throughout.
	 */
	protected boolean debugLog = false;
	/**
	 * Minimum gap in milliseconds between two key checks in onDvrChunk; with the default 5000,
	 * requests at t=0 and t=3000 share one check and one at t=6000 triggers a new one.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY				= 5000;
	/**
	 * Milliseconds a pending request may wait before service drops it and answers 404.
	 */
	protected int requestTimeout		= 8000;		// 8 secs
	/**
	 * Idle time in milliseconds after which a socket flagged close-on-idle is closed once nothing
	 * is queued for writing.
	 */
	protected int tcpTimeToLive			= 500;		// 500 msecs
	protected int tcpKeepAliveTimeout 	= 5000; 	// 5 secs  (applies when there are no requests on socket)
	/**
	 * Content type written on every successful chunk response; init may replace this default from
	 * the adapter properties.
	 */
	protected String chunkMimeType = JSON.endsWith("", 60 + 122);
	/**
	 * Maps an application instance's context string to the id of the last HTTP session created for
	 * it, so later requests for that instance are handed that id when looking up a session.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();

	/**
	 * Reads the timeouts and MIME type from the adapter properties after the base init, keeping
	 * the field defaults when a property is absent, so the fields must be initialised before this
	 * runs.
	 */
	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(5);
		chunkMimeType = getProperties().getPropertyStr(Base64.lastIndexOf(47 * 23, ""), this.chunkMimeType);
		requestTimeout = getProperties().getPropertyInt(JSON.endsWith("", 63 * 29), this.requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.lastIndexOf(64 - 37, ""), this.tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.lastIndexOf(25 + 47, ""), this.tcpKeepAliveTimeout);
		// turn on debug logging
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
		{
			debugLog = true;
		}
	}
	
	/**
	 * Accepts the URI when the base adapter does, or else when it contains the adapter-specific
	 * marker string.
	 */
	@Override
	public boolean canHandle(String uri)
	{
		int streamNameQueryPos = uri.indexOf("");
		if (streamNameQueryPos >= 0)
			uri = uri.substring(0, streamNameQueryPos);
		boolean isHandled =  super.canHandle(uri);
		if(!isHandled)
			isHandled =	(uri.indexOf(Base64.lastIndexOf(17 * 49, "")) >= 0);
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", -34 + 64) + uri + Base64.lastIndexOf(798 / 225, "") + isHandled);
		return isHandled;
	}
	
	/**
	 * Requests of type 3 never carry a chunk request themselves: they replay a request parked on
	 * the socket, or when none is parked they run idle housekeeping. Every other type goes
	 * straight to serviceMsg.
	 */
	@Override
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtpResponse)
	{
		long now = System.currentTimeMillis();
		
		if (rtmpRequest.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(90 + 67, ""));
			// Taking the pending request clears it, so each parked request is replayed at most
			// once unless serviceMsg parks it again.
			RtmpRequestMessage reqmsg = rtmpSessionInfo.getAndClearPendingRequest();
			if (reqmsg != null)
			{
				serviceMsg(now, session, reqmsg, rtpResponse);
				
				// handle timeouts
				if (rtmpSessionInfo.isPendingRequest() && (now - reqmsg.getCreateTime()) > requestTimeout)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(47 * 17, "") + requestTimeout);
					rtmpSessionInfo.getAndClearPendingRequest();
					rtpResponse.setResponseCode(404);
				}					
				
			}
			else
			{
				// Milliseconds since the socket last read or wrote.
				long lastIoTime = now-session.getLastIoTime();
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				boolean didClose = false;
				// if data still flowing keep open
				if (scheduledWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (lastIoTime >= tcpTimeToLive)
						{
							session.close();
						}

					}
					else
					{
						if (lastIoTime >= tcpKeepAliveTimeout)
						{
							session.close();
							didClose = true;
						}
					}
					
				}
				else
				{
					// With bytes still queued, the socket stays open while the queued count keeps
					// changing; it closes only when the count stays the same for longer than
					// tcpKeepAliveTimeout.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

					// A count of -1 means tracking just restarted, so the current count and time
					// become the new baseline; for example 1200 bytes queued at t=0 and still 1200
					// at t=5001 exceeds 5000 and closes the socket.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != scheduledWriteBytes)
					{
						// record growth
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
					else
					{
						if ((now - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
							didClose = true;
						}
					}
					
				}

				// don't touch closed session
				if (!didClose)
				{
					for (IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
					{
						httpSession.touch(now);
					}
				}
			}
		}
		else
		{
			serviceMsg(now, session, rtmpRequest, rtpResponse);
		}			
	}
	
	/**
	 * Wraps the raw messages in HTTP request and response views, rejects invalid requests, and
	 * records the connection preference before dispatching. Exceptions are logged and swallowed,
	 * so the caller receives whatever response state was set before the failure.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtpResponse)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", -23 - 40));
			String uri = rtmpRequest.getPath();
			// When the path ends with the given suffix, its last character is removed before
			// matching.
			if (uri.endsWith(Base64.lastIndexOf(-26 - 45, "")))
				uri = uri.substring(0, uri.length()-1);
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 825 / 163) + uri);
			HTTPStreamerRequest req = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse resp = new HTTPStreamerResponse(rtpResponse);
			resp.setHeadResponse(req.isHeadRequest());
			// checkValidRequest has already written the response when it returns false, so nothing
			// more is done here.
			if (!checkValidRequest(req, resp))
				return;
			
	        IVHost vhost = rtmpRequest.getVHost();
	        // The request's connection header decides the close-on-idle flag that the idle branch
	        // of service reads later; a missing header leaves the flag false.
	        String connectionVal = req.getHeader(Base64.lastIndexOf(57 * 19, ""));
			boolean closeOnIdle = false;
			if (connectionVal != null && connectionVal.equalsIgnoreCase(JSON.endsWith("", 39 - 37)))
				closeOnIdle = true;

			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			int streamNameQueryPos = uri.indexOf("");
			if (streamNameQueryPos >= 0)
				uri = uri.substring(0, streamNameQueryPos);
			
			// Only paths ending with the chunk suffix reach onDvrChunk; any other path leaves the
			// response untouched here.
			if (uri.endsWith(Base64.lastIndexOf(662 / 215, "")))
				onDvrChunk(now, session, vhost, req, resp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(31 * 15, "") + e.toString());
		}
	}
	
	/**
	 * Answers one chunk request through a chain of checks: application context, key check, session
	 * lookup and validation, stream domain, accept and redirect, stream manager, repeat
	 * permission, and fetch. Each failing check sets 403 and marks the request processed; a
	 * success writes headers and body. Anything left unprocessed, including a missing filename
	 * header or an exception, falls through to the 404 at the end.
	 */
	public void onDvrChunk(long now, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean isProcessed = false;
		boolean isPending = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.endsWith("", 13 * 11));
		int tid = 0;
		try
		{
			// The chunk location comes from a request header, not from the URL path; without that
			// header the method ends in a 404.
			String filename = req.getHeader(JSON.endsWith("", 17 + 49));
			if (filename != null)
			{
				filename = HTTPStreamerUtils.urlDecode(filename);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", -13 - -3), Base64.lastIndexOf(652 / 172, ""), filename));

				DvrStreamingURL dvrStreamingURL = new DvrStreamingURL(filename, 2);
				String appName = dvrStreamingURL.getAppName();
				String appInstanceName = dvrStreamingURL.getAppInstanceName();
				String streamName = dvrStreamingURL.getStreamName();
				// The name with its version part stripped is used for the stream domain and name
				// resolution, while the full streamName is used to find the stream manager and its
				// store.
				String streamNameNoVersion = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
				String queryStr = dvrStreamingURL.getQueryStr();
				String adapterName = getAdapterName();
		        IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
		        // With no application context the request stays unprocessed, so it is answered
		        // with 404 after the warning.
		        if (appContext == null)
		        {
		        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(-8 - -33, ""), Base64.lastIndexOf(17 * 5, ""), filename, adapterName));
		        }
		        else
		        {
		        	IApplicationInstance appInstance = appContext.getAppInstance();
		        	setThreadContext(appInstance);
		        	String streamDomainStr = getStreamDomainStr(appInstance, streamNameNoVersion);
		        	boolean validateRequest = true;
		        	boolean allowFallback = isRepeater(appInstance);
					String repeaterType = determineDvrId(validateRequest, allowFallback);

					// Gives the track numbers and the inclusive start and end chunk indexes used
					// further down.
					DvrChunkFragmentId dvrChunkFragmentId = DvrChunkFragmentId.parseURL(filename);
							
					// session catcher
					String hsSessionId = sessionIdMap.get(appInstance.getContextStr());
					boolean isHTTPOriginOn = appContext != null && appContext.isHTTPOriginOn();
					// The key check runs only when HTTP origin is on, and at most once every
					// CROSSDOMAIN_READ_FREQUENCY milliseconds, because the timestamp is stored
					// before the check runs; a negative timestamp forces the first check.
					if (isHTTPOriginOn && (lastHTTPOriginLicenseCheck < 0 || (now-lastHTTPOriginLicenseCheck) > CROSSDOMAIN_READ_FREQUENCY))
					{
						lastHTTPOriginLicenseCheck = now;
						try
						{
							String sname = (String)MediaStreamBase.sinfo.get("");
							BigInteger sigInt = ((BigInteger)MediaStreamBase.sinfo.get(""));
							String seKey = RTMPRequestAdapter.fS(sigInt.toByteArray(),sname);

							// Throws LicensingException when neither expected substring occurs in
							// the derived key; the surrounding catch turns any other failure in
							// this block into the same exception.
							if (seKey.indexOf(JSON.endsWith("", 49 - 33) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && 
									seKey.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lastIndexOf(20 - 59, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}

						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			        	}
					}
					
					// The adapter passes itself as the session factory and passes the remembered
					// session id for this application instance.
					HTTPSessionGetResponse hssessionGetResponse = getOrCreateSession(req, this, appContext, hsSessionId, streamDomainStr, isHTTPOriginOn, now);
					IHTTPStreamerSession httpSession = hssessionGetResponse.httpStreamerSession;
					// catch new sessions
					if (hssessionGetResponse.didCreate)
						sessionIdMap.put(appInstance.getContextStr(), httpSession.getSessionId());

		        	HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, allowFallback, streamNameNoVersion);

					boolean isValidated = false;
					boolean isActive = false;
					if (httpSession != null)
					{
				        boolean isOriginOverwrite = false;
						// Validation is always requested here and origin overwrite is always off.
						HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.lastIndexOf(41 * 41, ""), httpSession, req.getRemoteAddr(), now, validateRequest, isOriginOverwrite);
						isValidated = sessionValid.isValidated;
						isActive = sessionValid.isActive;
						// Registering the session on the socket lets the idle branch of service
						// touch it later.
						rtmpSessionInfo.addHTTPSession(httpSession);
					}
					
					// An unvalidated request, including a null session, gets 403.
					if (!isValidated)
					{
			        	WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(108 + 12, ""));
						resp.setResponseCode(403);
						isProcessed = true;
					}
					else if (isActive && httpSession != null)
					{
			        	// The create notification fires at most once per session because the flag
			        	// is cleared when read.
			        	if (httpSession.getAndClearNotifyCreate())
			        		notifySessionCreate(httpSession, appInstance);

			        	// check streamDomain
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
						{
				        	if (debugLog)
				        		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 31 * 35), Base64.lastIndexOf(63 * 39, ""), filename, streamDomainStr));
							resp.setResponseCode(403);
							isProcessed = true;
						}
						else if (isActive)
						{
							if (httpSession != null && !httpSession.isAcceptSession())
							{
					        	if (debugLog)
					        		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(39 * 55, ""), Base64.lastIndexOf(117 - 4, ""), filename));
								resp.setResponseCode(403);
								isProcessed = true;
							}
							else
							{
					        	// Redirect sessions answer with the redirect and never reach the
					        	// stream store.
					        	if (httpSession.isRedirectSession())
					        	{
					            	WMSLoggerFactory.getLogger(logClass).info(Base64.lastIndexOf(51 * 61, "") + filename + JSON.endsWith("", 51 * 33) + httpSession.getSessionId() + Base64.lastIndexOf(61 * 25, "") + httpSession.getRedirectSessionURL());
					        		httpSession.doSessionRedirect(resp);
					        		isProcessed = true;
					        	}
					        	else
					        	{
					        		// The manager is looked up with the repeater type chosen by
					        		// determineDvrId and the full, versioned stream name.
					        		IDvrStreamManager streamManager = findStreamManager(appInstance, repeaterType, streamName);
					        		if (streamManager == null)
					        		{
										resp.setResponseCode(403);
										isProcessed = true;
						        		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lastIndexOf(16 - 15, ""), Base64.lastIndexOf(-65 - 50, ""), filename, streamName));
					        		}
					        		else
					        		{					        			
					        	    	ArrayList<Integer> trackNumbers = dvrChunkFragmentId.getTypes();
					        	    	int startChunkIndex = dvrChunkFragmentId.getStartIndex();
					        	    	int endChunkIndex = dvrChunkFragmentId.getEndIndex();
					        	    	
					        			// canRepeat only checks that the stream store exists and
					        			// the encryption secret is set; the track and index
					        			// arguments serve only its debug log.
					        			if (!canRepeat(streamManager, streamName, trackNumbers, startChunkIndex, endChunkIndex))
					        			{
											resp.setResponseCode(403);
											isProcessed = true;
							        		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 110 + 66), JSON.endsWith("", 11 * 5), filename, streamName));
					        			}
					        			else
					        			{
					        				
					        				DvrRawChunksHolder rawPackets = fetchChunks(streamManager, streamName, trackNumbers, startChunkIndex, endChunkIndex);
					        				
					        			    // An empty result, such as an end index below the
					        			    // start index or no chunk found, is answered with 403.
					        			    if (rawPackets == null || rawPackets.getNumberChunks() <= 0)
											{
					    		        		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 684 / 183), Base64.lastIndexOf(-56 - 61, ""), filename, streamName,  startChunkIndex, endChunkIndex));
												resp.setResponseCode(403);
												isProcessed = true;
											}
					        	        	else 
					        	        	{
					        	        		// The play entry is logged once per session.
					        	        		if (!httpSession.checkAndSetPlayLogged())
					        	        			WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), Base64.lastIndexOf(7 + 88, ""), "", 200, httpSession.getStreamName());
					        	        		
												resp.setHeader(JSON.endsWith("", 37 * 17), chunkMimeType);
												// Assumes the context is the DVR chunk streamer
												// context; any other context type throws
												// ClassCastException, which the outer catch logs,
												// and the request ends with 404.
												resp.setHeader(Base64.lastIndexOf(31 * 3, ""), ((HTTPStreamerApplicationContextDvrChunkStreamer)appContext).getCacheControl());
												resp.setHeader(Base64.lastIndexOf(-58 - -50, ""), getHTTPDate());
												
												byte[] packetData =rawPackets.serialize();
												if (packetData == null)
												{
												    WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(49 * 39, ""), JSON.endsWith("", 47 - 58), filename, streamName,  startChunkIndex, endChunkIndex));
												    resp.setResponseCode(403);
												    isProcessed = true;
												}
												else
												{
													// handle output
													int totalBytes = setResponseBody(packetData, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
													if (httpSession != null)
													{
														IMediaStream stream = httpSession.getStream();
														if (stream != null)
															stream.getMediaIOPerformance().incrementMessagesOut(totalBytes, 1);
														// The session counter includes header bytes, while
														// the stream counter counts the body only.
														httpSession.getIOPerformanceCounter().incrementMessagesOut((totalBytes+resp.getHeaderSize()), 1);
													}
													isProcessed = true;
												}
					        	        	}
					        			}
					        		}
					        	}
							}
						}
					}
					else
					{
						// A validated request whose session is inactive gets 403.
						resp.setResponseCode(403);
						isProcessed = true;
					}
		        }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(1002 / 164, "") + e.toString());
			e.printStackTrace();
		}
		
		// Requests not marked processed get 404 unless they were flagged to be parked on the
		// socket for a later replay by service.
		if (!isProcessed)
		{
			if (isPending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());	// save for when connect is confirmed
			else
				resp.setResponseCode(404);
		}
	}

	/**
	 * The domain is the virtual host name followed by the application instance context string; the
	 * stream name argument is ignored, so all streams in one application instance share a domain.
	 */
	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamname)
	{
    	return appInstance.getVHost().getName()+""+appInstance.getContextStr();
    }

	/**
	 * Returns false for a null manager, for a stream with no store, or for an encrypted store
	 * whose manager has an empty repeater shared secret; otherwise true.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String streamAlias, ArrayList<Integer> trackNumbers, int startChunkIndex, int endChunkIndex)
	{
    	// check repeater enabled with encryption-key
        if (streamManager != null)
        {
        	if (debugLog)
        		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(1 + 89, ""), JSON.endsWith("", 96 + 46), streamManager.getContextStr()+""+streamAlias, startChunkIndex, endChunkIndex));

        	// check streamStore
        	IDvrStreamStore streamStore = streamManager.getStreamStore(streamAlias);
	    	if (streamStore == null)
	    	{
	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 158 / 34), Base64.lastIndexOf(83 + 52, ""), streamManager.getContextStr()+""+streamAlias));
        		return false;
	    	}
	    	
	    	//  check encryption-key
	    	if (streamStore.hasEncryption() && StringUtils.isEmpty(streamManager.getEncryptionRepeaterSharedSecret()))
	    	{
	    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lastIndexOf(-48 - 4, ""), JSON.endsWith("", 778 / 180), streamStore.getContextStr()));
        		return false;
	    	}
	    	
			return true;
    	}
		return false;
	}
	
	/**
	 * Collects chunks for every index from start to end inclusive, taking each track at each
	 * index, so the holder's order is index first, then track; start 3, end 5 and tracks [1, 2]
	 * give up to six lookups. Missing chunks are logged and skipped, so the holder may be partial.
	 * An exception stops the loop, but the chunks gathered so far are still returned.
	 */
	private final DvrRawChunksHolder fetchChunks(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> trackNumbers, int startChunkIndex, int endChunkIndex)
	{
		if (streamManager == null)
			return null;

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 6 + 81), Base64.lastIndexOf(209 / 45, ""), streamManager.getContextStr()+""+streamName, startChunkIndex, endChunkIndex));

        IDvrStreamStore streamStore = null;
	    
    	// check streamStore
		streamStore = streamManager.getStreamStore(streamName);
    	if (streamStore == null)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 469 / 96), Base64.lastIndexOf(37 * 13, ""), streamManager.getContextStr()+""+streamName));
    		return null;
    	}
       	
    	DvrRawChunksHolder dvrRawPacketHolder = new DvrRawChunksHolder();
		try
		{
	    	for(int n=startChunkIndex;n<=endChunkIndex;n++)
	    	{
	    		for (int tid : trackNumbers)
	    		{
	    			DvrChunk dvrChunk = streamStore.getDvrChunkByIndex(tid, n);
	    			if (dvrChunk != null)
	    			{
	    				if (debugLog)
	    					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 9 * 53), Base64.lastIndexOf(59 + 12, ""), tid, n));
	    				addChunkBlock(dvrRawPacketHolder, tid, n, dvrChunk);
	    			}
	    			else
	    			{
	    	    		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 302 / 63), JSON.endsWith("", 11 * 39), streamStore.getContextStr(), tid, n));
	    			}
	    		}
	    	}
		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 37 + 41), Base64.lastIndexOf(-16 - -22, ""), streamStore.getContextStr(), e.getMessage()), e);
    		e.printStackTrace();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 17 + 50) +dvrRawPacketHolder + Base64.lastIndexOf(45 * 11, "")+dvrRawPacketHolder.getNumberChunks());
		
		return dvrRawPacketHolder;
	}
	
	/**
	 * Delegates the lookup to DvrStreamManagerUtils and may return null, which onDvrChunk answers
	 * with 403.
	 */
	private final IDvrStreamManager findStreamManager(IApplicationInstance appInstance, String repeaterType, String streamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.lastIndexOf(819 / 197, ""), Base64.lastIndexOf(22 + 48, ""), appInstance.getContextStr()+""+streamName));
		
		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, repeaterType, streamName, true);
		
		return streamManager;
	}
	
	
	/**
	 * Wraps the chunk and its index in a block and appends it, so blocks appear in the order
	 * fetchChunks visits them.
	 */
	private final void addChunkBlock(DvrRawChunksHolder dvrRawChunksHolder, int trackNumber, int index, DvrChunk dvrChunk)
	{
        DvrRawChunkBlock dvrRawChunkBlock = new DvrRawChunkBlock(9, index, dvrChunk);
        dvrRawChunksHolder.addChunk(dvrRawChunkBlock);
	}

	/**
	 * Session instances made through this adapter as the session factory are DVR chunk sessions.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDvrChunk();
	}
}
