/*
 * Answers Smooth Streaming HTTP traffic carried over the server's RTMP-style I/O sessions:
 * manifests, media and data fragments, a client access policy file, and publish uploads. service
 * is the entry point: messages of type 3 act as periodic housekeeping passes that retry a parked
 * request or close idle and stalled connections, and all other messages go to serviceMsg, which
 * routes by path suffix to one handler. The manifest and fragment handlers follow the same
 * sequence: decode a URL header, find the application context, get or create an HTTP streamer
 * session, authenticate it, then take data from a DVR store, a live packetizer or a VOD index.
 * When data is not ready yet, a handler sets pending and parks the original request on the shared
 * RtmpSessionInfo so the next housekeeping pass calls it again; other failures end in 404.
 * Timeouts, query parameter names and the policy file path are read from properties in init.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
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

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Serves as the Smooth Streaming HTTP adapter and also as the session factory that this class
 * hands to getOrCreateSession as this, so sessions made for its requests come from
 * createHTTPSessionInstance.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
    /**
     * Minimum age in milliseconds of the cached policy text before onClientAccessPolicy reads the
     * file again; inside that window every request gets the cached copy.
     */
    public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
    
	/**
	 * Class key passed to WMSLoggerFactory for every log line written by this adapter.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> selfClass = HTTPStreamerAdapterSmoothStreamer.class;
    /**
     * Static switch for console tracing in canHandle and the request handlers, so turning it on
     * affects every instance of this adapter at once.
     */
    public static boolean doDebug = false;
	
    /**
     * Starts as a built-in default, may be replaced from properties in init, and has its variables
     * expanded only once, in getClientAccessPolicyFile.
     */
    protected String clientAccessPolicyPath = Base64.lastIndexOf( 141, "");
    /**
     * Set to true after the variables in clientAccessPolicyPath have been expanded, so the
     * expansion is not applied again to its own result.
     */
    protected boolean clientAccessPolicyResolved = false;
    /**
     * Time of the last policy file read; -1 means no read has been done yet.
     */
    protected long lastClientAccessPolicyRead = -1;
    /**
     * Cached policy file text; while it is null or empty onClientAccessPolicy answers 404.
     */
    protected String clientAccessPolicyStr = null;
    /**
     * Set in init from two properties and forced to true when the class logger has debug enabled.
     */
    protected boolean debugLog = true;
    /**
     * Longest time in milliseconds a parked request may wait, counted from its creation time,
     * before service drops it with 404.
     */
    protected int requestTimeout = 12000;
    /**
     * Idle limit in milliseconds for connections whose last request set close-on-idle.
     */
    protected int tcpTimeToLive = 500;
    /**
     * Idle limit in milliseconds for other connections, and also the longest time the count of
     * queued outgoing bytes may stay unchanged before service closes the connection.
     */
    protected int tcpKeepAliveTimeout = 5000;
    
    /**
     * Debug record for one streaming session: the fragment requests still open, keyed by a string
     * identifier.
     */
    class DebugSession 
    {
    	Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
    	String sessionId = null;
    	
    }
    
    /**
     * One open fragment request, kept only for the debug dump.
     */
    class DebugRequest 
    {
    	int fragmentType = 0;
    	String timecodeKey = null;
    }
    
    /**
     * Debug tracking map keyed by session id; while it is null every debug branch is skipped, and
     * every access that is made locks the map itself.
     */
    private Map<String, DebugSession> debugSessions = null;
    
    
    /**
     * Prints the open debug requests once a second, forever; an exception is printed and the loop
     * goes on, so the thread never ends by itself.
     */
    class DebugThread extends Thread
	{
		@Override
		public void run()
		{
			System.out.println(JSON.endsWith( "", 1107 ));
			while(true)
			{
				try
				{
					adapter.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch(Exception x)
				{
					System.out.println(JSON.endsWith( "", 18 ) + x.toString());
				}
			
			}
		}
		
		/**
		 * Must be assigned before start, because run calls dumpDebugRequests on it every second.
		 */
		HTTPStreamerAdapterSmoothStreamer adapter;
	}
    
    /**
     * Thread that runs DebugThread.run.
     */
    private DebugThread debugThread = null;
    
	/**
	 * Query parameter names for play start, play duration and ngrp; init may replace them.
	 * onManifest reads them from the manifest query and also writes them into manifest
	 * placeholders, and onISMVData reads them from fragment queries.
	 */
	protected String playStartQueryParameter = JSON.endsWith( "", 4 );
	protected String playDurationQueryParameter = JSON.endsWith( "", 88 );
	protected String ngrpQueryParameter = JSON.endsWith( "", -13 );
	
	/**
	 * Starts the debug thread only when the debug tracking map exists.
	 */
	public HTTPStreamerAdapterSmoothStreamer()
	{
		
		if(debugSessions != null)
		{
			debugThread.start();
		}
	}
	
	/**
	 * Calls super.init first, so that properties and shared state set up by the base class exist
	 * before this class reads them.
	 */
	@Override
	public void init()
	{
		super.init();
		
		// Marks sessions made by this adapter with protocol value 0.
		setSessionProtocol(0);
		
		// onManifest and onISMVData cast this player adapter to DvrPlayerAdapterSmoothStreaming,
		// so it must stay of that type.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		
		// Each property read passes the current field value as its default, so a missing property
		// keeps the value set in the field declaration.
		clientAccessPolicyPath = super.properties.getPropertyStr(JSON.endsWith( "", 6 ), clientAccessPolicyPath);
		requestTimeout = getProperties().getPropertyInt(Base64.lastIndexOf( 9, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.endsWith( "", 4 ), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.endsWith( "", 5 ), tcpKeepAliveTimeout);
		playStartQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf( 3, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.endsWith( "", 4 ), playDurationQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(Base64.lastIndexOf( 2223, ""), ngrpQueryParameter);
        
        // Two property keys both feed debugLog; the second one wins when both are set, and a
        // logger with debug enabled forces the flag on.
        debugLog = getProperties().getPropertyBoolean(JSON.endsWith( "", 72 ), debugLog);
        debugLog = getProperties().getPropertyBoolean(JSON.endsWith( "", 6 ), debugLog);
        if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled())
            debugLog=true;

	}
	
	/**
	 * Cuts the path before a marker, when present, so that the base class matching sees only the
	 * part in front of it.
	 */
	@Override
	public boolean canHandle(String path) {
		
		int idx = path.indexOf( "");
		if (idx >= 0)
			path = path.substring(0, idx);
		
		boolean status = super.canHandle(path);
		if (doDebug) WMSLoggerFactory.getLogger(selfClass).info( Base64.lastIndexOf( 73, "") + path + JSON.endsWith( "", 4 ) + status);
		return status;
	}
	
	/**
	 * Builds one text line for each open debug request across all tracked sessions and prints the
	 * buffer to the console.
	 */
	public void dumpDebugRequests()
	{
		 StringBuffer sb=new StringBuffer();
		 sb.append(Base64.lastIndexOf( 56, ""));

		// Locks the same map that onISMVData and onISMDData lock when they add or remove requests,
		// so the dump never iterates while those handlers change it.
		synchronized(debugSessions)
		{
			Set<String> keys = debugSessions.keySet();
			for(String key : keys)
			{
				DebugSession session = debugSessions.get(key);
				// Skips a key whose session has been removed between reading the key set and the
				// lookup.
				if(session==null) continue;
				Set<String> keyz = session.requests.keySet();
						
				for(String keyz1 : keyz)
				{
					DebugRequest val = session.requests.get(keyz1);
					sb.append(JSON.endsWith( "", 198 ) + key + "" + keyz1 + "" + val.fragmentType + "\n");
				}
			}
		}
		 
		if(sb.length() > 0)
		{
			System.out.println(sb.toString());
		}
		 
	}

	
	/**
	 * Housekeeping passes and client messages both enter here; curTimeMillis is read once, so all
	 * timeout checks in one pass use the same instant.
	 */
	public void service(IoSession session, RtmpRequestMessage  rtmpRequest, RtmpResponseMessage  rtmpResponse) {
	
		long curTimeMillis = System.currentTimeMillis();
		
		// A type 3 message is handled as a housekeeping pass for this connection rather than as a
		// client request.
		if (rtmpRequest.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf( -2, ""));
			// getAndClear takes the parked request off the session, so it is retried exactly once
			// in this pass; a handler that still cannot answer parks it again.
			RtmpRequestMessage pendingMsg = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingMsg != null)
			{
				serviceMsg(curTimeMillis,session, pendingMsg, rtmpResponse);
				// If the retry parked the request again, its age is compared with requestTimeout.
				// Example: created at 1000, requestTimeout 12000, pass at 13001 gives 12001 >
				// 12000, so the request is dropped and answered with 404.
				if (rtmpSessionInfo.isPendingRequest())
				{
					if ((curTimeMillis - pendingMsg.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(selfClass).warn( JSON.endsWith( "", 69 ) + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}	
				}	
			}
			else
			{
				// No request was parked, so this pass checks the connection for idleness or a
				// stalled write.
				long ttl;
				// Idle time counted from the last I/O on the connection, whether read or write.
				long idleMS = curTimeMillis - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				boolean isClosed = false;
				
				// Nothing waits to be written, so stall tracking is reset with -1 and only idle
				// time counts.
				if (bytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					
					// Connections flagged close-on-idle by their last request use the short
					// tcpTimeToLive (500 ms by default); others use tcpKeepAliveTimeout (5000 ms
					// by default).
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						ttl = tcpTimeToLive;
						if (idleMS >= ttl)
						{
							session.close();
						}	
					}
					else
					{
						ttl = tcpKeepAliveTimeout;
						if (idleMS >= ttl)
						{
							session.close();
							isClosed = true;
						}	
					}	
				}
				else
				{
					// Data is still queued, so the connection counts as stalled only if the queued
					// byte count stays the same for longer than tcpKeepAliveTimeout.
					ttl = tcpKeepAliveTimeout;
					
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					
					// A new or changed byte count restarts the stall timer. Example: 4096 bytes
					// seen at t=0 and still 4096 at t=5001 gives 5001 > 5000, so the connection is
					// closed; 3000 bytes at t=2000 would reset the timer instead.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(curTimeMillis);
					}
					else
					{
						if ((curTimeMillis - lastBytesToWriteTimecode) > ttl)
						{
							session.close();
							isClosed = true;
						}
					}
				}
				
				// Touching every HTTP session bound to a live connection keeps those sessions from
				// timing out while the connection stays open.
				if (!isClosed)
				{
					// The double cast through the raw Set changes the element type of the set
					// returned by getHTTPSession.
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession : httpSessions)
					{
						httpSession.touch(curTimeMillis);
					}
				}
			}
		}
		else
		{
			// Any other message type is a client request and is handled at once.
			serviceMsg(curTimeMillis,session, rtmpRequest, rtmpResponse);
		}
	}

	/**
	 * Sends chunked uploads to onPublishChunked and every other request to a handler chosen by
	 * path suffix; exceptions are logged here and no response code is set.
	 */
	public void serviceMsg(long curTimeMillis,IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {

		try
		{
			// The same session info is later updated with the close-on-idle flag and read by the
			// handlers to park requests.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith( "", 1665 ));

			// Chunked messages bypass the request wrappers and validation, since onPublishChunked
			// works on the raw messages.
			if (rtmpRequest.isChunkedMsg())
			{
				onPublishChunked(curTimeMillis,session,rtmpRequest.getVHost(),rtmpRequest,rtmpResponse);
			}
			else
			{
				// Only the part of the path in front of the marker is matched against the suffixes
				// below.
				String requestFilePath = rtmpRequest.getPath();
				int idx = requestFilePath.indexOf( "");
				if (idx >= 0)
					requestFilePath = requestFilePath.substring(0, idx);
	
				
				/* wrap the request and response	*/
				HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
				HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);
				
				// When the base class check fails nothing is routed, and the response stays as
				// checkValidRequest left it.
				if (checkValidRequest(httpRequest, httpResponse))
				{
					IVHost vhost = rtmpRequest.getVHost();
					
					// The close-on-idle flag is reset on every request, so the most recent request
					// decides which idle limit service applies to the connection.
					String headerValue = httpRequest.getHeader(Base64.lastIndexOf( 585, ""));
					boolean closeOnIdle = false;
					if(headerValue != null) 
					{
						if(headerValue.equalsIgnoreCase(JSON.endsWith( "", 4 )))
						{
							closeOnIdle = true;
						}
					}
					rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
					
					// Routing goes by the first suffix that matches; a path that matches none gets
					// no handler, and its response is left unchanged.
					if (requestFilePath.endsWith(Base64.lastIndexOf( 71, "")))
					{
						onManifest(curTimeMillis, session, vhost, httpRequest, httpResponse);
					}
					else if (requestFilePath.endsWith(Base64.lastIndexOf( 4, "")) || requestFilePath.endsWith(JSON.endsWith( "", 3 )))
					{
						onISMVData(curTimeMillis, session, vhost, httpRequest, httpResponse);
					}
					else if (requestFilePath.endsWith(JSON.endsWith( "", 10 )))
					{
						onISMDData(curTimeMillis, session, vhost, httpRequest, httpResponse);
					}
					else if (requestFilePath.endsWith(JSON.endsWith( "", 1197 )))
					{
						onClientAccessPolicy(curTimeMillis, session, vhost, httpRequest, httpResponse);
					}
					else if (requestFilePath.endsWith(Base64.lastIndexOf( 1479, "")) || requestFilePath.indexOf(JSON.endsWith( "", 2091 )) >= 0)
					{
						onPublish(curTimeMillis, session, vhost, httpRequest, httpResponse);
					}	
				}
			}		
		}
		catch(Exception x)
		{
            WMSLoggerFactory.getLogger(selfClass).error( Base64.lastIndexOf( 25, "") + x.toString());
			x.printStackTrace();
		}
	}
	

    /**
     * Returns the policy file, expanding the vhost name and home path variables in the path the
     * first time a vhost is available; until then the path is used as it stands and expansion is
     * tried again on the next call.
     */
    public File getClientAccessPolicyFile()
    {
        if(!clientAccessPolicyResolved && super.vhost != null)
        {
            Map<String, String> varMap = new HashMap<String, String>();
            varMap.put(JSON.endsWith( "", -24 ), super.vhost.getName());
            varMap.put(JSON.endsWith( "", -65 ), super.vhost.getHomePath());
            clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, varMap);
            clientAccessPolicyResolved = true;
        }
        return new File(clientAccessPolicyPath);
    }
    
	/**
	 * Serves the policy text from a cache that is refreshed from disk at most once every
	 * CLIENTACCESSPOLICY_READ_FREQUENCY milliseconds.
	 */
	public void onClientAccessPolicy(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{

		try
		{
            // Example: a read at t=10000 means a request at 14000 gets the cached text and a
            // request at 15001 reads the file again, since 5001 > 5000.
            if ((clientAccessPolicyStr == null) || (curTimeMillis - lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
            {
                File clientPolicyFile = this.getClientAccessPolicyFile();
                // A missing file leaves both the cache and the timestamp unchanged, so earlier
                // text is still served and the file check runs again on every request.
                if (clientPolicyFile.exists()) 
                {
                    BufferedReader inReader = null;
                    try {
                        StringBuffer strbuf = new StringBuffer();
                        inReader = new BufferedReader(new FileReader(clientPolicyFile));
                        String inline = null;
                        while((inline = inReader.readLine()) != null) 
                        {
                            // Each line gets a newline appended, so line endings in the served
                            // text do not depend on those in the file.
                            strbuf.append(inline + "\n");
                            
                        }
                        clientAccessPolicyStr = strbuf.toString();
                    } catch(Exception e) {
                        
                    } finally {
                        if (inReader != null) {
                            try{inReader.close();} catch(Exception e2) {}
                        }
                    }
                    
                    lastClientAccessPolicyRead = curTimeMillis;
                }
            }
			
            boolean writeAccessFile = true;
            // Null or empty text means there is nothing to serve, and the request gets 404.
            if (clientAccessPolicyStr == null || clientAccessPolicyStr.length() == 0)
                writeAccessFile = false;
			
			try
			{
                if (writeAccessFile)
                {
                    httpResponse.setHeader(JSON.endsWith( "", 1225 ), "");
                    httpResponse.setHeader(JSON.endsWith( "", 4 ), "");
                    httpResponse.setHeader(Base64.lastIndexOf( 173, ""), "");
				
                    // setResponseBody applies any byte range from the request to the policy bytes.
                    setResponseBody(clientAccessPolicyStr.getBytes(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);	
                }
                else
                {
                    httpResponse.setResponseCode(404);
                }
            }
            catch(Exception x)
            {
                WMSLoggerFactory.getLogger(selfClass).error( Base64.lastIndexOf( 6, "") + x.toString());
            }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error( JSON.endsWith( "", -61 ) + e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns the given session unchanged, or else a new HTTPStreamerSessionSmoothStreamer filled
	 * from the request; resolveStreamName then always has a session to work with, and the new one
	 * is only returned, not stored by this method.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest request)
	{
		IHTTPStreamerSession newSession = httpStreamerSession;
		if (newSession == null)
		{
			newSession = new HTTPStreamerSessionSmoothStreamer();
			if (request != null)
				newSession.extractHTTPRequestInfo(request);
		}
		return newSession;	
	}
	
	
	/**
	 * Builds and sends a manifest. The source is chosen by the application type: a DVR store, a
	 * live packetizer, or a VOD index; a multi-bitrate source builds one manifest from all of its
	 * entries.
	 */
	public void onManifest(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// okay means a response has been decided; pending means the request should be parked and
		// retried; the block at the end turns okay=false into parking or 404.
		boolean okay = false;
		boolean pending = false;
        IHTTPStreamerSession httpStreamerSession = null;
        boolean acceptSession = false;
        
        // The session info is fetched before the try, so the final block can park the request even
        // when an exception was thrown.
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf( 57, ""));

		// Every break manifest jumps past the rest of the try to the final okay and pending
		// handling.
		manifest:
		try
		{
			// The URL to serve comes from a request header, not the request line; it is
			// URL-decoded and split by SmoothStreamingURL into application, instance, stream and
			// query.
			String encodedUrl = httpRequest.getHeader(Base64.lastIndexOf( 2, ""));
			if (encodedUrl != null)
			{
				String urlStr = HTTPStreamerUtils.urlDecode(encodedUrl);
				if (doDebug) System.out.println(Base64.lastIndexOf( 525, "")+urlStr);

				SmoothStreamingURL ssurl = new SmoothStreamingURL(urlStr,true);
				String appName = ssurl.getAppName();
				String appInstanceName = ssurl.getAppInstanceName();
				String streamName = ssurl.getStreamName();
				String queryStr = ssurl.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				// The last argument asks for the context to be created when absent; a null result
				// is only logged, which leads to 404.
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if(appContext == null)
				{
	                WMSLoggerFactory.getLogger(selfClass).warn( JSON.endsWith( "", -36 ) + urlStr + JSON.endsWith( "", 6 ) + appName + "" + appInstanceName);
				}
				else
				{
					// appContextSS stays null when the context is not the Smooth Streaming type;
					// the live branch then keeps the 20000 ms duration default.
					HTTPStreamerApplicationContextSmoothStreamer appContextSS = null;
					if(appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					{
						appContextSS = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
					}
					
					IApplicationInstance appInstance = appContext.getAppInstance();
	                // Sets the thread context before any lookup made on behalf of the application
	                // instance.
	                setThreadContext(appInstance);
	                String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					boolean live = isLive(appInstance);
					boolean repeater = isRepeater(appInstance);
					// DVR mode depends on both the application instance and the query map.
					boolean isDvr = isDvr(appInstance, queryStrMap);
	                Map<String, String> requestQueryStrMap = new HashMap<String, String>();
					
					DvrPlaylistRequest playlistRequest = null;
					IDvrMbrPlaylistAlignment mbrAlignment = null;

                    String applicationName = determineDvrId(isDvr, repeater);
                    // id stays null here, so this session lookup has no session id taken from the
                    // URL, unlike the fragment handlers.
                    String id = null;
                    
                    // In HTTP origin mode a licensing check runs at most once every 5000 ms per
                    // adapter; the timestamp is set before the check, so a failure is not checked
                    // again in that window.
                    boolean appContextOriginOn = appContext.isHTTPOriginOn();
                    if (appContextOriginOn)
                    {
                        if (lastHTTPOriginLicenseCheck < 0 || (curTimeMillis - lastHTTPOriginLicenseCheck) > 5000L)
                        {
                            lastHTTPOriginLicenseCheck = curTimeMillis;
                            try
                            {
                                String infoKey = (String) MediaStreamBase.sinfo.get("");
                                String infoStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), infoKey);
                                if ((infoStr.indexOf(Base64.lastIndexOf( 3, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) && (infoStr.indexOf(""+ (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf( -70, ""))+""+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
                                    throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                            }
                            catch (Exception e)
                            {
                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                            }
                        }
                    }
                    
                    // Returns the session and whether it was created by this call; the created
                    // flag decides below whether stream name and DVR info are stored on it.
                    HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, appContext, id, streamDomainStr, appContextOriginOn, curTimeMillis);
					httpStreamerSession = httpSessionResponse.httpStreamerSession;
					boolean httpStreamerSessionWasCreated = httpSessionResponse.didCreate;
					
				    // A throwaway session is used for name resolution, so resolving names does not
				    // change the real session.
				    IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(null, httpRequest);
				
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(phantomSession, appInstance, repeater, streamName);
				
					// An unresolved stream name skips everything below, so the request ends in
					// 404.
					if (streamNameParts.resolvedName != null)
					{
						List<Long> entryBitrates = null;
						ILiveStreamPacketizer livestreamPacketizer = null;
						SmoothStreamingLivePlaylist livePlaylist = null;
						boolean hasBitrates = false;
						
						if (isDvr)
						{
							// hasBitrates is true only when the reader content type for the stream
							// extension equals 2; that selects the path that reads a playlist of
							// bitrate entries.
							hasBitrates = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);
							if (hasBitrates)
							{
								if (!doesFileExist(appContextSS, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
					                break manifest;
								
								// A missing or unparsable playlist is logged and ends in 404.
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
								if (livePlaylist == null)
								{
					                WMSLoggerFactory.getLogger(selfClass).warn( JSON.endsWith( "", 1147 ) + urlStr);
					                break manifest;
								}
								// Checks every bitrate entry before giving up: each needs a
								// resolved name, a DVR stream manager and a stream store. For
								// repeaters a missing piece sets pending; otherwise it is logged.
								// Any missing piece fails the whole manifest.
								boolean entryFailed = false;
								List<String> entryKeys = livePlaylist.getBitrates();
								entryBitrates = bitratesToLongs(entryKeys);
								Iterator<String> iter = entryKeys.iterator();
								List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
								while(iter.hasNext())
								{
									String entryKey = iter.next();
									SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(entryKey);
									HTTPStreamerStreamNameParts streamNamePartsEntry = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, repeater, entry.getStreamName());
									// An entry whose name does not resolve ends the loop without
									// marking failure, so the entries after it are not checked.
									if (streamNamePartsEntry.resolvedName == null)
						                break;
									
									if (repeater)
									{
                                        // On a repeater, DVR repeating starts for each entry
                                        // before its stream manager is looked up.
                                        startDvrRepeat(appContext, streamNamePartsEntry.repeaterName);
									}
									
									String streamName2 = streamNamePartsEntry.resolvedName;
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, applicationName, streamName2, true);
									if (dvrStreamManager == null)
									{
										if (repeater)
										{
											pending = true;
										}
										else
										{
							                WMSLoggerFactory.getLogger(selfClass).warn( String.format( JSON.endsWith( "", -18 ), JSON.endsWith( "", 585 ), urlStr, streamName2));
										}
										entryFailed = true;
										continue;			
									}
									// The chosen version is recorded in requestQueryStrMap, which
									// becomes part of the DvrSessionInfo stored on a new session.
									String version = determineDvrStreamVersion(requestQueryStrMap, dvrStreamManager, streamName2);
	
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(version);
									if (dvrStreamStore == null)
									{
										if (repeater)
										{
											pending = true;
										}
										else
										{
							                WMSLoggerFactory.getLogger(selfClass).warn( String.format( JSON.endsWith( "", 4 ), JSON.endsWith( "", 3 ), urlStr, streamName2, version));
										}
										entryFailed = true;
										continue;
									}
									dvrStreamStores.add(dvrStreamStore);
								}
								if (entryFailed)
					                break manifest;
								
								// One playlist request covers all entry stores; if the stores
								// cannot yet serve it, the request is parked instead of answered.
								if (playlistRequest == null)
								{
									playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStores, queryStrMap);
								}
								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, playlistRequest))
								{
									pending = true;
					                entryFailed = true;
								}
								if (entryFailed)
					                break manifest;
								
								// The multi-bitrate alignment is built from the entry bitrates and
								// stores; its id is stored in the session's DvrSessionInfo, and
								// onISMVData reads the alignment back through
								// getPlaylistAlignment.
								if (mbrAlignment == null)
								{
									mbrAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, entryBitrates, dvrStreamStores);
								}
							}
							else
							{
								if (streamNameParts.resolvedName == null)
					                break manifest;
								
								// Single-stream DVR: the same checks as for one entry, but any
								// missing piece ends the request at once; only repeaters park it.
								if (repeater)
								{
									startDvrRepeat(appContext, streamNameParts.repeaterName);
								}
								
								String streamName2 = streamNameParts.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, applicationName, streamName2, true);
								if (dvrStreamManager == null)
								{
									if (repeater)
									{
										pending = true;
										break manifest;
									}
									WMSLoggerFactory.getLogger(selfClass).warn( String.format( Base64.lastIndexOf( 305, ""), Base64.lastIndexOf( 25, ""), urlStr, streamName2));
									break manifest;
								}
								String version = determineDvrStreamVersion(requestQueryStrMap, dvrStreamManager, streamName2);
	
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(version);
								if (dvrStreamStore == null)
								{
									if (repeater)
									{
										pending = true;
										break manifest;
									}
									else
									{
						                WMSLoggerFactory.getLogger(selfClass).warn( String.format( JSON.endsWith( "", 4 ), Base64.lastIndexOf( 231, ""), urlStr, version));
						                break manifest;
									}
								}
								
								if (playlistRequest == null)
								{
									playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryStrMap);
								}
								// A playlist that is not ready yet parks the request so a later
								// pass retries it.
								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
								{
									pending = true;
									break manifest;
								}
							}
						}
						else if (live)
						{
							MediaStreamMap streamMap = appInstance.getStreams();
							hasBitrates = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);
							int duration = 20000;
							if (appContextSS != null)
								duration = appContextSS.getMinPlaylistStartDuration();
							
							
							if (hasBitrates)
							{
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
								if (livePlaylist == null)
								{
				                    WMSLoggerFactory.getLogger(selfClass).warn( JSON.endsWith( "", 20 ) + urlStr);
				                    break manifest;
								}
								boolean entryFailed = false;
								// Every entry must have a packetizer with enough playlist; a
								// missing packetizer on a repeater, or too short a playlist, sets
								// pending, and failure is marked before the request is aborted.
								for (String entryKey : livePlaylist.getBitrates())
								{
									SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(entryKey);
									HTTPStreamerStreamNameParts streamNamePartsEntry = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, repeater, entry.getStreamName());
									if (streamNamePartsEntry.resolvedName == null)
						                break;

									if (repeater)
									{
										// On a repeater, live repeating starts for each entry
										// before its packetizer is looked up, so an edge can begin
										// pulling the stream.
										startLiveStreamRepeat(appContext, streamNamePartsEntry.repeaterName);
									}
									
									ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(streamNamePartsEntry.resolvedName, super.liveStreamPacketizer, false);
									if (streamPacketizer == null)
									{
										if (repeater)
											pending = true;
										else
						                    WMSLoggerFactory.getLogger(selfClass).warn( Base64.lastIndexOf( 144, "")+ streamNamePartsEntry.resolvedName + JSON.endsWith( "", 3 ) + super.liveStreamPacketizer);
										
										entryFailed = true;
										continue;
									}
									
									if (!((LiveStreamPacketizerSmoothStreaming)streamPacketizer).testPlaylistDuration(duration))
									{
										pending = true;
										entryFailed = true;
									}	
								}
								if (entryFailed)
					                break manifest;
							}
							else
							{
								if (streamNameParts.resolvedName == null)
					                break manifest;
								
								if (repeater)
								{
									startLiveStreamRepeat(appContext, streamNameParts.repeaterName);
								}
								
								livestreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (livestreamPacketizer == null)
								{
                                    if (repeater)
                                    {
										pending = true;
										break manifest;
                                    }
                                    WMSLoggerFactory.getLogger(selfClass).warn( Base64.lastIndexOf( 28, "")+urlStr+Base64.lastIndexOf( 2501, "")+super.liveStreamPacketizer);
									
									break manifest;
								}
								
								// A single live stream whose packetizer has too little playlist
								// yet is parked rather than refused.
								if (!((LiveStreamPacketizerSmoothStreaming)livestreamPacketizer).testPlaylistDuration(duration))
								{
									pending = true;
									break manifest;
								}
							}
						}
						
						// Only a session created by this request gets the stream extension, name
						// and DVR info; a reused session keeps the values from its first request.
						if (httpStreamerSessionWasCreated)
						{
							httpStreamerSession.setStreamExt(streamNameParts.streamExt);
                            httpStreamerSession.setStreamName(streamNameParts.resolvedName);

                            if (isDvr)
                            {
                                String mbrAlignmentId = null;
                                if (mbrAlignment != null)
                                    mbrAlignmentId =  mbrAlignment.getId();
                                // Records the DVR application, the chosen versions, the playlist
                                // request and the alignment id, for use by later fragment requests
                                // and by the DVR multi-bitrate branch below.
                                DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, applicationName, requestQueryStrMap, playlistRequest, mbrAlignmentId);
                                httpStreamerSession.setDvrSessionInfo(dvrSessionInfo);
                            }
						}
						
						// No session could be got or created; the request ends in 404.
						if (httpStreamerSession == null)
						{
                            WMSLoggerFactory.getLogger(selfClass).warn( JSON.endsWith( "", 5 ) + urlStr + JSON.endsWith( "", 65 ) + appName + "" + appInstanceName);
						}
						else
						{
							// authenticate the session
							boolean isValid = false;
							boolean isActive = false;
							if (httpStreamerSession != null)
							{
								// markSessionValid authenticates the session and reports two
								// flags; registering the session on the connection lets service
								// touch it on each housekeeping pass.
								HTTPStreamerSessionValid invalidReason = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.lastIndexOf( -25, ""), httpStreamerSession, httpRequest.getRemoteAddr(), curTimeMillis, isDvr, live);
                                isValid = invalidReason.isValidated;
                                isActive = invalidReason.isActive;
								rtmpSessionInfo.addHTTPSession(httpStreamerSession);
							}
							
							// Rejections are checked in this order: not valid, not active, not
							// accepted, redirected, outside the stream domain. Each sets okay, so
							// none of them falls through to 404.
							if (!isValid)
							{
					            WMSLoggerFactory.getLogger(selfClass).warn( JSON.endsWith( "", 86 ) + urlStr + Base64.lastIndexOf( 94, ""));
				            	httpResponse.setResponseCode(403);	
				            	okay = true;
							}
							else if (!isActive)
							{
				            	httpResponse.setResponseCode(403);	
				            	okay = true;
							}
							else
							{
                                // The create notification is sent once per session, because the
                                // flag is cleared when it is read.
                                if (httpStreamerSession.getAndClearNotifyCreate())
                                    notifySessionCreate(httpStreamerSession, appInstance);
                                acceptSession = httpStreamerSession.isAcceptSession();
							
								if (!acceptSession)
	                            {
	            	            	httpResponse.setResponseCode(403);	
        	    	            	okay = true;
	                            }
	                            else if (httpStreamerSession.isRedirectSession())
	                            {
	                                WMSLoggerFactory.getLogger(selfClass).info( JSON.endsWith( "", 6 ) + urlStr + Base64.lastIndexOf( 122, "") + httpStreamerSession.getSessionId() + Base64.lastIndexOf( 3, "") + httpStreamerSession.getRedirectSessionURL());
	                                httpStreamerSession.doSessionRedirect(httpResponse);
	                                okay = true;
	                            }
	                            else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
	                            {
	                            	httpResponse.setResponseCode(403);	
	                            	okay = true;
	                            }
								else
								{
			    	                httpStreamerSession.touch(curTimeMillis);

	                                // The parsed playlist is kept on the session, so fragment
	                                // requests can map a bitrate from the URL back to a playlist
	                                // entry.
	                                if (hasBitrates)
	                                    ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).setLivePlaylist(livePlaylist);
	                                
									if (isActive)
									{
										// Play start, duration and ngrp default to the session's
										// values and are overridden by the query; a value that
										// fails to parse keeps the previous one.
										long playStart = 0L, playDuration = -1L;
										String ngrpStr = null;
										if (httpStreamerSession != null)
										{
											playStart = httpStreamerSession.getPlayStart();
											playDuration = httpStreamerSession.getPlayDuration();
											ngrpStr = httpStreamerSession.getVODTranscodeNGRP();
										}
										
										String val = (String)queryStrMap.get(ngrpQueryParameter);
										if (val != null)
										{
											ngrpStr = val;
										}
										
										// Start and duration are removed from the query map, so
										// they are left out of the filtered query copied into
										// fragment URLs; ngrp is only read, so it stays.
										val = (String)queryStrMap.remove(playStartQueryParameter);
										if (val != null)
										{
											try{playStart = Long.parseLong(val);}catch(Exception e){}
										}
										
										val = (String)queryStrMap.remove(playDurationQueryParameter);
										if (val != null)
										{
											try{playDuration = Long.parseLong(val);}catch(Exception e){}
										}
										
										// The query kept by the context's filter is joined with
										// the session's own user query to form the string appended
										// to fragment URLs in the manifest.
										String filteredQueryStr = HTTPUtils.assembleQueryStr(appContext.filterQueryStr(queryStrMap));
										String sessionQueryStr = httpStreamerSession.getUserQueryStr();
										if (sessionQueryStr != null)
										{
											if (filteredQueryStr.length() > 0)
												filteredQueryStr += "";
											filteredQueryStr += sessionQueryStr;
										}
	
										String baseUrlStr = "";
										// Fixed at 1, so the placeholder substitution below always
										// runs.
										int fixUpToServerVersion = 1;
										
										// VOD: the file must exist and the session must produce an
										// index; its stream names are added to the session's
										// allowed domain strings before the playlist text is used.
										if (!live && !isDvr)	
										{
											if (!doesFileExist(appContext, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpStreamerSession))
								                break manifest;
											
											IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, ngrpStr);
											if (index == null)
											{
								                break manifest;
											}
											httpStreamerSession.addStreamDomainStrs(index.getStreamNames());
											baseUrlStr = index.getPlaylistStr();	
										}
										else if (isDvr)
										{
											// Single-stream DVR: the version is looked up again
											// for the session, and an empty absolute playlist ends
											// in 404.
											if (!hasBitrates)
											{
												String streamName2 = streamNameParts.resolvedName;
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, applicationName, streamName2, true);
												if(dvrStreamManager == null)
								                    break manifest;

												String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2);
                                                IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(version);
												if(dvrStreamStore == null)
									                break manifest;
												
												if (playlistRequest == null)
												{
													playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, queryStrMap);
												}

												byte[] playlistData = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, playlistRequest);
												if (ArrayUtils.isEmpty(playlistData))
								                    break manifest;
												
												baseUrlStr = new String(playlistData);
											}
											else if (livePlaylist != null)
											{
			                                    DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
			                                    DvrPlaylistRequest curPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
												long minTimeMS = 0;
			                                    Map<String, String> bitrateRemap = new HashMap<String, String>();
			                                    boolean updateBitrates = true;
			                                    boolean useSmilBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
			                                    for(String key : livePlaylist.getBitrates())
			                                    {
			                                        SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(key);
			                                        HTTPStreamerStreamNameParts streamNamePartsEntry = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, repeater, playlistEntry.getStreamName());
			                                        // An unresolved entry ends the loop; entries whose
			                                        // manager or store is missing are skipped and keep
			                                        // their original labels.
			                                        if (streamNamePartsEntry.resolvedName == null)
			                                            break;
			                                        
			                                        String streamName2 = streamNamePartsEntry.resolvedName;
			                                        IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, applicationName, streamName2, true);
			                                        if (dvrStreamManager == null)
			                                        	continue;
			
			                                        IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2));
			                                        if (dvrStreamStore == null)
			                                        	continue;

			                                        // The label is the entry's configured video bitrate
			                                        // when that is above zero, else the playlist key
			                                        // itself.
			                                        String remapKey = key;
			                                        if (playlistEntry.getEntryBitrateVideo() > 0)
			                                        {
			                                            remapKey = playlistEntry.getEntryBitrateVideo()+"";    	
			                                        }
			                                        // The session's playlist request is scaled to the
			                                        // store's time scale, and its start becomes the
			                                        // lower time bound for the bitrate calculation.
			                                        if (curPlaylistRequest != null)
			                                        {
			                                            DvrPlaylistRequest scaledPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, curPlaylistRequest);
			                                            if (scaledPlaylistRequest != null)
			                                                minTimeMS = scaledPlaylistRequest.getPlaylistStart();
			                                        }

			                                        String create;
			                                        // With SMIL bitrates the configured label is used;
			                                        // otherwise the bitrate is computed from the stored
			                                        // media starting at minTimeMS.
			                                        if (useSmilBitrates)
			                                        {
			                                            create = remapKey;
			                                        }
			                                        else
			                                            create = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, minTimeMS) + "";
			                                        
			                                        // If the new label is already a key in the map, the
			                                        // remap is dropped and the playlist keeps its
			                                        // original keys.
			                                        if (!bitrateRemap.containsKey(create))
			                                        {
				                                        bitrateRemap.put(key, create);
			                                        }
			                                        else
			                                            updateBitrates = false;
			                                    }
			                                    
			                                    if (updateBitrates)
			                                    {
			                                        livePlaylist.remapBitrates(bitrateRemap);
			                                    }
								        		// The last boolean is true when computed bitrates
								        		// are in use, that is when SMIL bitrates are off.
								        		baseUrlStr = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getMultibitratePlaylist(appContext, queryStrMap, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !useSmilBitrates, livePlaylist, curPlaylistRequest, mbrAlignment);
						                        
	                                            if (httpStreamerSession != null) {
	                                                List<String> actualStreams = livePlaylist.getStreamNames();
	                                                httpStreamerSession.addStreamDomainStrs(actualStreams);
	                                                
	                                                // On a repeater the session locks the streams its
	                                                // manifest refers to, using the DVR packetizer and
	                                                // repeater names.
	                                                if (repeater)
	                                                    httpStreamerSession.lockRepeaterStreams(actualStreams, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
	                                            }
											}
										}
										else if (live)	// Live
										{
											// Multi-bitrate live: the manifest is stitched
											// together from XML pieces held by each packetizer. A
											// first pass remaps bitrates and picks the primary
											// stream; a second pass collects quality levels.
											if (hasBitrates)
											{
												if (livePlaylist != null)
												{
													String xmlSmoothStreamingMedia = "";
													boolean isVideo = false;
													String xmlStreamIndexVideo = "";
													String xmlQualityLevelVideo = "";
													String xmlSamplesVideo = "";
													boolean isAudio = false;
													boolean isData = false;
													boolean isProtection = false;
													String xmlStreamIndexAudio = "";
													String xmlQualityLevelAudio = "";
													String xmlSamplesAudio = "";
													String xmLData = "";
													String xmLProtection = "";
													
													MediaStreamMap streamMap = appInstance.getStreams();
	                                                Map<String, String> bitrateRemap = new HashMap<String, String>();
	                                                boolean updateBitrates = true;
	                                                boolean useSmilBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

													// The primary stream supplies every shared XML
													// piece; it is the entry matching the playlist's
													// audio stream, or else the first entry that has a
													// packetizer.
													String primaryStreamName = null;
                                                    String audioStreamName = livePlaylist.getAudioStreamName();
	                                                String fallbackStreamName = null;
													
                                                    // Generate remapped bitrates
	                                                for(String key : livePlaylist.getBitrates())
	                                                {
	                                                    SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(key);
	                                                    HTTPStreamerStreamNameParts streamNamePartsEntry = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, repeater, playlistEntry.getStreamName());
	                                                    if (streamNamePartsEntry.resolvedName == null)
	                                                        break;

	                                                    // Entries without a packetizer are skipped in both
	                                                    // passes, so they get neither a remapped label nor a
	                                                    // quality level.
	                                                    ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(streamNamePartsEntry.resolvedName, super.liveStreamPacketizer, false);
	                                                    if (streamPacketizer == null)
	                                                        continue;
								                    	
	                                                    LiveStreamPacketizerSmoothStreaming liveStreamPacketizer = (LiveStreamPacketizerSmoothStreaming)streamPacketizer;  
	                                                    if (fallbackStreamName == null)
	                                                        fallbackStreamName = streamNamePartsEntry.resolvedName;
	                                                    if (streamNamePartsEntry.resolvedName.equals(audioStreamName))
	                                                        primaryStreamName = streamNamePartsEntry.resolvedName;
	                                                    
	                                                    String remapKey = key;
	                                                    // Same label rule as for DVR, but the computed case
	                                                    // uses the packetizer's current video bitrate.
	                                                    if (playlistEntry.getEntryBitrateVideo() > 0)
	                                                    {
	                                                        remapKey = playlistEntry.getEntryBitrateVideo()+"";    	
	                                                    }
	                                                    
	                                                    String videoBitrate = null;
	                                                    if (useSmilBitrates) 
	                                                    {
	                                                        videoBitrate = remapKey;
	                                                    }
	                                                    else
	                                                        videoBitrate = Integer.toString(liveStreamPacketizer.getVideoBitrate());

	                                                    // If the new label is already a key in the map,
	                                                    // remapping is dropped for every entry.
	                                                    if (!bitrateRemap.containsKey(videoBitrate))
	                                                    {
	                                                        bitrateRemap.put(key, videoBitrate);
	                                                    }
	                                                    else
	                                                        updateBitrates = false;
	                                                }
	                                                
	                                                if (updateBitrates)
	                                                {
	                                                    livePlaylist.remapBitrates(bitrateRemap);
	                                                }
                                                    
                                                    // Find audio
	                                                if (primaryStreamName == null)
	                                                    primaryStreamName = fallbackStreamName;
	                                                
	                                                // streamIdx numbers the quality levels in order:
	                                                // each level's placeholder gets its index, and the
	                                                // final count goes into the video stream index.
	                                                int streamIdx = 0;
													for(String key : livePlaylist.getBitrates())
													{
														SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(key);
														HTTPStreamerStreamNameParts streamNamePartsEntry = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, repeater, playlistEntry.getStreamName());
														if (streamNamePartsEntry.resolvedName == null)
											                break;

														ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(streamNamePartsEntry.resolvedName, super.liveStreamPacketizer, false);
														if (streamPacketizer == null)
															continue;
									                    
														LiveStreamPacketizerSmoothStreaming liveStreamPacketizer = (LiveStreamPacketizerSmoothStreaming)streamPacketizer;
														String qualityLevel = liveStreamPacketizer.getXMLQualityLevelVideo();
														
														// Two placeholders in the packetizer's quality level
														// are replaced: one with the playlist key, which may
														// have been remapped above, and one with the next
														// index.
														qualityLevel = qualityLevel.replace(Base64.lastIndexOf( 621, ""), key);
														qualityLevel = qualityLevel.replace(Base64.lastIndexOf( 2107, ""), Base64.lastIndexOf( 133, "")+(streamIdx++)+"");
														
														// The primary stream supplies the media type flags
														// and all shared blocks; other streams only add
														// their quality levels to the video list.
														if (streamNamePartsEntry.resolvedName.equals(primaryStreamName))
														{
															isVideo = liveStreamPacketizer.isXMLIsVideo();
															isAudio = liveStreamPacketizer.isXMLIsAudio();
															isData = liveStreamPacketizer.isXMLIsData();
															isProtection = liveStreamPacketizer.isXMLIsProtection();
															xmlQualityLevelAudio = liveStreamPacketizer.getXMLQualityLevelAudio();
															String bitrate = null;
															int aBitrate = liveStreamPacketizer.getAudioBitrate();
															String remapKey = null;
															// The audio label comes from the playlist's numeric
															// audio bitrate when above zero, otherwise from its
															// string audio bitrate; it is used only when SMIL
															// bitrates are on, and the packetizer's audio
															// bitrate is used otherwise.
															if (livePlaylist.getEntryBitrateAudio() > 0)
															{
			                                                    remapKey = livePlaylist.getEntryBitrateAudio()+"";    	
															}
															else if (livePlaylist.getAudioBitrate() != null)
															{
			                                                    remapKey = livePlaylist.getAudioBitrate();
															}
															
															if (useSmilBitrates && remapKey != null)
															{
			                                                    bitrate =  remapKey;
															} 
															else
																bitrate = Integer.toString(aBitrate);
															
															xmlQualityLevelAudio = xmlQualityLevelAudio.replace(JSON.endsWith( "", 1485 ), bitrate);
															
															xmlSmoothStreamingMedia = liveStreamPacketizer.getXMLSmoothStreamingMedia();
															xmlStreamIndexVideo = liveStreamPacketizer.getXMLStreamIndexVideo();
															xmlQualityLevelVideo = qualityLevel;
															xmlSamplesVideo = liveStreamPacketizer.getXMLSamplesVideo();
															xmlStreamIndexAudio = liveStreamPacketizer.getXMLStreamIndexAudio();
															xmlSamplesAudio = liveStreamPacketizer.getXMLSamplesAudio();
															xmLData = liveStreamPacketizer.getXMLData();
															xmLProtection = liveStreamPacketizer.getXMLProtection();
														}
														else
														{
															xmlQualityLevelVideo += qualityLevel;
														}
													}

													// The manifest is assembled as a fixed prefix, the
													// media header, then the audio block, video block,
													// data block and protection block when the primary
													// stream has them, then a closing piece.
													StringBuffer xmlMedia = new StringBuffer();
													xmlMedia.append(JSON.endsWith( "", 363 ));
													
													xmlMedia.append(xmlSmoothStreamingMedia);
													if (isAudio)
													{
														xmlMedia.append(xmlStreamIndexAudio);
														xmlMedia.append(xmlQualityLevelAudio);
														xmlMedia.append(xmlSamplesAudio);
														xmlMedia.append(Base64.lastIndexOf( 945, ""));
													}
													if (isVideo)
													{
														// The video stream index gets the total number of
														// quality levels. Example: three entries with
														// packetizers take indexes 0, 1 and 2, so streamIdx
														// is 3 here.
														xmlStreamIndexVideo = xmlStreamIndexVideo.replace(Base64.lastIndexOf( 66, ""), streamIdx+"");
														xmlMedia.append(xmlStreamIndexVideo);
														xmlMedia.append(xmlQualityLevelVideo);
														xmlMedia.append(xmlSamplesVideo);
														xmlMedia.append(Base64.lastIndexOf( 4, ""));
													}
													if (isData)
													{
														xmlMedia.append(xmLData);
													}
													if (isProtection)
													{
														xmlMedia.append(xmLProtection);
													}
													xmlMedia.append(Base64.lastIndexOf( 1421, ""));
													
													baseUrlStr = xmlMedia.toString();									
												}
	                                            
	                                            // The playlist's stream names are added to the
	                                            // session's allowed domain strings; on a repeater
	                                            // those streams are locked with the live packetizer
	                                            // and repeater.
	                                            if (httpStreamerSession != null) {
		                                            List<String> actualStreams = livePlaylist.getStreamNames();
		                                            httpStreamerSession.addStreamDomainStrs(actualStreams);
		                                            
		                                            if (repeater)
		                                                httpStreamerSession.lockRepeaterStreams(actualStreams, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
	                                            }
											}
											else
											{
												// Single live stream: the packetizer's manifest
												// template gets its current video and audio bitrates
												// written into two placeholders.
												if (livestreamPacketizer == null)
									                break manifest;
												
												String xmlismc = ((LiveStreamPacketizerSmoothStreaming)livestreamPacketizer).getXMLISMC();
												int vBitrate = ((LiveStreamPacketizerSmoothStreaming)livestreamPacketizer).getVideoBitrate();
												int aBitrate = ((LiveStreamPacketizerSmoothStreaming)livestreamPacketizer).getAudioBitrate();
												xmlismc = xmlismc.replace(JSON.endsWith( "", 102 ), vBitrate+"");
												xmlismc = xmlismc.replace(JSON.endsWith( "", 2915 ), aBitrate+"");
												
												baseUrlStr = xmlismc;									
											}
										}
	
	                                    httpStreamerSession.touch(curTimeMillis);
										if (fixUpToServerVersion == 1)
										{
											// Placeholders for the three play parameter names are
											// filled with the configured names, and the filtered
											// query is appended to fragment URLs in two forms.
											String queryAppend = filteredQueryStr.replace( "", Base64.lastIndexOf( 28, ""));
											
											baseUrlStr = baseUrlStr.replace(Base64.lastIndexOf( 158, ""), playStartQueryParameter);
											baseUrlStr = baseUrlStr.replace(JSON.endsWith( "", -26 ), playDurationQueryParameter);
											baseUrlStr = baseUrlStr.replace(Base64.lastIndexOf( 7, ""), ngrpQueryParameter);
											baseUrlStr = baseUrlStr.replace(JSON.endsWith( "", 122 ), queryAppend.length() > 0 ? ""+queryAppend:"");
											baseUrlStr = baseUrlStr.replace(Base64.lastIndexOf( 473, ""), queryAppend.length() > 0 ? ""+queryAppend+Base64.lastIndexOf( 4, "") : "");
			
											// In origin mode the session placeholder is removed,
											// so fragment URLs carry no session id; otherwise the
											// session id is embedded, and fragment handlers read
											// it back through SmoothStreamerFragmentId.
											if (appContextOriginOn)
				                            	baseUrlStr = baseUrlStr.replace(JSON.endsWith( "", 1197 ), "");
				                            else
				                            	baseUrlStr = baseUrlStr.replace(Base64.lastIndexOf( -25, ""), httpStreamerSession.getSessionId());
										}
										if(doDebug) System.out.println(JSON.endsWith( "", 195 ) + baseUrlStr);
										
										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(httpResponse);
										
										// Cache headers use the context's playlist cache setting,
										// and a date header is added.
										httpResponse.setHeader(Base64.lastIndexOf( 68, ""), "");
										httpResponse.setHeader(JSON.endsWith( "", 74 ), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist());
										httpResponse.setHeader(JSON.endsWith( "", 41 ), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist());
										httpResponse.setHeader(JSON.endsWith( "", 34 ), getHTTPDate());
										 
										// The returned length, plus the header size, is counted on
										// the session's I/O counter when above zero.
										int mediaLen = setResponseBody(baseUrlStr.getBytes(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);	
										okay = true;
	                                    httpStreamerSession.touch(curTimeMillis);
	                                    
	                                    if (mediaLen > 0 && httpStreamerSession != null)
	                                    	httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(mediaLen+httpResponse.getHeaderSize(), 1);
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception x)
		{
            WMSLoggerFactory.getLogger(selfClass).error( JSON.endsWith( "", 4 ) + x.toString());
			x.printStackTrace();
		}
		
		// Runs whether or not an exception was thrown: a pending request is parked on the
		// connection for service to retry; otherwise the response becomes 404.
		if (!okay)
		{
			if (pending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
            	httpResponse.setResponseCode(404);	
		}
	}	
	
	/**
	 * Serves one audio or video fragment identified by the URL, from a DVR store, a VOD index or a
	 * live packetizer; when the fragment is not available yet the request is parked and retried on
	 * later housekeeping passes.
	 */
	public void onISMVData(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean okay = false;
		boolean pending = false;
        IHTTPStreamerSession httpStreamerSession = null;
        
        // Fetched before the try, so the final block can park the request even after an exception.
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf( 427, ""));

		// Every break fragment skips to the final okay and pending handling.
		fragment:
		try
		{
			String encodedUrl = httpRequest.getHeader(Base64.lastIndexOf( 149, ""));
			if (encodedUrl != null)
			{
				String urlStr = HTTPStreamerUtils.urlDecode(encodedUrl);
				
				SmoothStreamingURL ssurl = new SmoothStreamingURL(urlStr,true);
				String appName = ssurl.getAppName();
				String appInstanceName = ssurl.getAppInstanceName();
				String streamName = ssurl.getStreamName();
				String queryStr = ssurl.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
	            
				if (appContext == null)
				{
	                WMSLoggerFactory.getLogger(selfClass).warn( JSON.endsWith( "", 549 ) + urlStr + JSON.endsWith( "", 6 ) + appName + "" + appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appContextSmoothStreamer = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					{
						appContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
					}
					
					IApplicationInstance appInstance = appContext.getAppInstance();					
	                setThreadContext(appInstance);
	                String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					boolean hasBitrates = false;
					boolean live = isLive(appInstance);
					boolean repeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryStrMap);
	                
					String applicationName = determineDvrId(isDvr, repeater);
					
					ILiveStreamPacketizer livestreamPacketizer = null;
					
				    // The URL is parsed into session id, chunk id, fragment type, bitrate, start
				    // timecode and info flag; a URL that does not parse is logged and ends in 404.
				    SmoothStreamerFragmentId smooFragmentId = SmoothStreamerFragmentId.parseURL(urlStr);
				    
				    if(smooFragmentId == null)
				    {
						WMSLoggerFactory.getLogger(selfClass).warn( JSON.endsWith( "", 85 ) + urlStr + "");
				    }
				    else
				    {
					    DebugSession asession = null;
					    DebugRequest adebugRequest = null;
					    // Debug only: records the open request under its session, so the debug
					    // thread can list fragments that were asked for but not yet served.
					    if(debugSessions != null)
					    {
							synchronized(debugSessions)
							{
								asession = debugSessions.get(smooFragmentId.getSessionId());
								if(asession == null)
								{
									asession = new DebugSession();
									asession.sessionId = smooFragmentId.getSessionId();
									debugSessions.put(asession.sessionId, asession);
									
								}
								
								adebugRequest = asession.requests.get(smooFragmentId.getChunkId()+"");
								if(adebugRequest == null)
								{
									adebugRequest = new DebugRequest();
									adebugRequest.fragmentType = smooFragmentId.getFragmentType();
									adebugRequest.timecodeKey = smooFragmentId.getStartTimecode()+"";
									asession.requests.put(adebugRequest.timecodeKey ,  adebugRequest);
								}
							}
					    }
						
						// The session id carried in the fragment URL lets getOrCreateSession find
						// the session the manifest request set up.
						String sessionId = smooFragmentId.getSessionId();
						
	                    boolean isOriginOn = appContext.isHTTPOriginOn();
	                    if (isOriginOn)
	                    {
	                        if (lastHTTPOriginLicenseCheck < 0 || (curTimeMillis - lastHTTPOriginLicenseCheck) > 5000L)
	                        {
	                            lastHTTPOriginLicenseCheck = curTimeMillis;
	                            try
	                            {
	                                String infoKey = (String) MediaStreamBase.sinfo.get("");
	                                String infoStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), infoKey);
	                                if ((infoStr.indexOf(Base64.lastIndexOf( 38, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) && (infoStr.indexOf(""+ (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf( 805, ""))+""+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
	                                    throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	                            }
	                            catch (Exception e)
	                            {
	                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	                            }
	                        }
	                    }
	                    
	                    HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, isOriginOn, curTimeMillis);
						httpStreamerSession = httpSessionResponse.httpStreamerSession;
						boolean httpStreamerSessionWasCreated = httpSessionResponse.didCreate;
		                
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, repeater, streamName);							
						if (streamNameParts.resolvedName != null)
						{
							// A session created here gets DVR info without a playlist request or
							// alignment, unlike one created by onManifest.
							if (httpStreamerSessionWasCreated)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
                                httpStreamerSession.setStreamName(streamNameParts.resolvedName);
	                            if (isDvr)
	                            {
	                                DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, applicationName);
	                                httpStreamerSession.setDvrSessionInfo(dvrSessionInfo);
	                            }
							}
							
							// Same rejection order as onManifest: not valid, not active, not
							// accepted, redirected, outside the stream domain, each answered
							// without falling through to 404.
							if (httpStreamerSession != null)
							{
								boolean isActive = false;
								boolean isValid = false;
								if (httpStreamerSession != null)
								{
									HTTPStreamerSessionValid invalidReason = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.endsWith( "", 161 ), httpStreamerSession, httpRequest.getRemoteAddr(), curTimeMillis, isDvr, live);
									isValid = invalidReason.isValidated;
									isActive = invalidReason.isActive;
									httpStreamerSession.getSessionType();
									rtmpSessionInfo.addHTTPSession(httpStreamerSession);
								}
								
								if (!isValid)
								{
						            WMSLoggerFactory.getLogger(selfClass).warn( JSON.endsWith( "", 80 ) + urlStr + Base64.lastIndexOf( 6, ""));
					            	httpResponse.setResponseCode(403);	
					            	okay = true;
								}
								else if (!isActive)
								{
					            	httpResponse.setResponseCode(403);	
					            	okay = true;
								}
								else
								{
	                                if (httpStreamerSession.getAndClearNotifyCreate())
	                                    notifySessionCreate(httpStreamerSession, appInstance);
								
									if (!httpStreamerSession.isAcceptSession())
		                            {
		            	            	httpResponse.setResponseCode(403);	
	        	    	            	okay = true;
		                            }
		                            else if (httpStreamerSession.isRedirectSession())
		                            {
		                                WMSLoggerFactory.getLogger(selfClass).info( JSON.endsWith( "", 5 ) + urlStr + JSON.endsWith( "", 7 ) + httpStreamerSession.getSessionId() + JSON.endsWith( "", 5 ) + httpStreamerSession.getRedirectSessionURL());
		                                httpStreamerSession.doSessionRedirect(httpResponse);
		                                okay = true;
		                            }
		                            else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
		                            {
		                            	httpResponse.setResponseCode(403);	
		                            	okay = true;
		                            }
									else
									{
										// Play start, duration and ngrp come from the session and
										// are overridden by the query; here the values are only
										// read from the map, not removed.
										long playStart = 0L, playDuration = -1L;
										String ngrpStr = null;
										if (httpStreamerSession != null)
										{
											playStart = httpStreamerSession.getPlayStart();
											playDuration = httpStreamerSession.getPlayDuration();
											ngrpStr = httpStreamerSession.getVODTranscodeNGRP();
										}
										
										String val = (String)queryStrMap.get(ngrpQueryParameter);
										if (val != null)
										{
											ngrpStr = val;
										}
										
										val = (String)queryStrMap.get(playStartQueryParameter);
										if (val != null)
										{
											try{playStart = Long.parseLong(val);}catch(Exception e){}
										}
										
										val = (String)queryStrMap.get(playDurationQueryParameter);
										if (val != null)
										{
											try{playDuration = Long.parseLong(val);}catch(Exception e){}
										}
										
										PacketFragmentList videoList = null;
										
										if (isDvr)
										{
											// DVR serves only fragment types 9 and 8, which the
											// live branch below treats as video and audio; any
											// other type ends in 404.
											hasBitrates = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);
											int fragType = smooFragmentId.getFragmentType();
											if (fragType != 9 && fragType != 8)
												break fragment;
											
											// The start timecode is divided by 10000 to get
											// milliseconds. Example: 200000000 becomes 20000 ms.
											long mediaTimeMS = smooFragmentId.getStartTimecode() / 10000;
											
											// Single-stream DVR fragments are looked up by time in
											// the session's stream store.
											if (!hasBitrates)
											{
												if (repeater)
													startDvrRepeat(appContextSmoothStreamer, streamNameParts.repeaterName);
												
												String streamName2 = streamNameParts.resolvedName;
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, applicationName, streamName2, true);
												if (dvrStreamManager == null)
												{
													WMSLoggerFactory.getLogger(selfClass).warn( String.format( Base64.lastIndexOf( -20, ""), JSON.endsWith( "", 56 ), urlStr, streamName2));
													break fragment;
												}
												
												String version = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2);
												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(version);
												if (dvrStreamStore == null)
												{
													WMSLoggerFactory.getLogger(selfClass).warn( String.format( Base64.lastIndexOf( 121, ""), JSON.endsWith( "", 143 ), urlStr, streamName2, version));
													break fragment;
												}
												
												videoList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragType, mediaTimeMS);
											}
											else
											{
												SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
												if (livePlaylist == null)
													break fragment;
												
												// Type 8 is always taken from the first playlist
												// entry; when the session has a multi-bitrate
												// alignment, the time is turned into a playlist
												// index and the fragment is fetched by index,
												// otherwise by time.
												if (fragType == 8)
												{
													// Use first entry
													SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);
													HTTPStreamerStreamNameParts streamNamePartsEntry = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, repeater, entry.getStreamName());
													if (streamNamePartsEntry.resolvedName == null)
														break fragment;
													
													if (repeater)
														startDvrRepeat(appContextSmoothStreamer, streamNamePartsEntry.repeaterName);
													
													String streamName2 = streamNamePartsEntry.resolvedName;
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, applicationName, streamName2, true);
													if (dvrStreamManager == null)
														break fragment;
													
													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2));
													if (dvrStreamStore == null)
														break fragment;
													
													IDvrMbrPlaylistAlignment mbrAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
													if (mbrAlignment != null)
													{
														long playlistFragCount = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragType, mediaTimeMS, mbrAlignment);
														videoList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragType, playlistFragCount, mbrAlignment);
													}
													else
													{
														videoList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragType, mediaTimeMS);
													}
												}
												else if (fragType == 9)
												{
													// Type 9 uses the entry whose key matches the
													// bitrate in the URL, or the first entry when no key
													// matches.
													SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(smooFragmentId.getBitrate()+"");
													if (entry == null)
														entry = livePlaylist.get(0);
													HTTPStreamerStreamNameParts streamNamePartsEntry = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, repeater, entry.getStreamName());
													if (streamNamePartsEntry.resolvedName == null)
														break fragment;
													
													if (repeater)
														startDvrRepeat(appContextSmoothStreamer, streamNamePartsEntry.repeaterName);
													
													String streamName2 = streamNamePartsEntry.resolvedName;
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, applicationName, streamName2, true);
													if (dvrStreamManager == null)
														break fragment;
													
													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName2));
													if (dvrStreamStore == null)
														break fragment;
													
													IDvrMbrPlaylistAlignment mbrAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
													if (mbrAlignment != null)
													{
														long playlistFragCount = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragType, mediaTimeMS, mbrAlignment);
														videoList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragType, playlistFragCount, mbrAlignment);
													}
													else
													{
														videoList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragType, mediaTimeMS);
													}
													
													// Fall back to the first entry
													if (videoList == null && entry.getIndex() > 0)
													{
														SmoothStreamingLivePlaylistEntry firstEntry = livePlaylist.get(0);
														HTTPStreamerStreamNameParts firstNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, repeater, firstEntry.getStreamName());
														if (firstNameParts.resolvedName == null)
															break fragment;
														
														String firstStreamName = firstNameParts.resolvedName;
														IDvrStreamManager firstStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, applicationName, firstStreamName, true);
														if (firstStreamManager == null)
															break fragment;
														
														IDvrStreamStore firstStreamStore = firstStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(firstStreamManager, httpStreamerSession, firstStreamName));
														if (firstStreamStore == null)
															break fragment;
														
														IDvrMbrPlaylistAlignment firstAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
														if (firstAlignment != null)
														{
															long playlistFragCount = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, firstStreamStore, fragType, mediaTimeMS, firstAlignment);
															videoList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, firstStreamStore, fragType, playlistFragCount, firstAlignment);
														}
														else
														{
															videoList = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, firstStreamStore, fragType, mediaTimeMS);
														}
													}
												}
											}
										}
										else if (!live)
										{
											// VOD fragments come from the session's index, matched
											// by type, bitrate, start timecode and info flag; the
											// lookup result is logged on the session whether or
											// not a fragment was found.
											IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, appContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, ngrpStr);
											if (index == null)
											{
								                break fragment;
											}
		
								            videoList = index.getFragment(smooFragmentId.getFragmentType(), smooFragmentId.getBitrate(), smooFragmentId.getStartTimecode(), smooFragmentId.isInfo());
								            
								            ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logVODFragment(smooFragmentId, videoList);
										}
										else
										{
											hasBitrates = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);
											MediaStreamMap streamMap = appInstance.getStreams();
											// Tolerance passed to every live video lookup.
											int kfdif = appContextSmoothStreamer.getKeyFrameAlignmentTolerance();
											if (hasBitrates)
											{
												SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
												if (livePlaylist == null)
									                break fragment;
												
												// Live multi-bitrate: audio comes from the first
												// entry, and video from the entry for the URL's
												// bitrate, falling back to the first entry.
												if (smooFragmentId.getFragmentType() == 8)
						                		{
						                			// Use first entry
						                			SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(0);
													HTTPStreamerStreamNameParts streamNamePartsEntry = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, repeater, entry.getStreamName());
						    						if (streamNamePartsEntry.resolvedName == null)
											            break fragment;

		                                            livestreamPacketizer = streamMap.getLiveStreamPacketizer(streamNamePartsEntry.resolvedName, super.liveStreamPacketizer, false);
		                                            if (livestreamPacketizer == null)
										                break fragment;
										            
										            videoList = ((LiveStreamPacketizerSmoothStreaming)livestreamPacketizer).getAudioPacket(smooFragmentId.getStartTimecode(), smooFragmentId.isInfo());
						                		}
						                		else if (smooFragmentId.getFragmentType() == 9)
						                		{
						                			SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(smooFragmentId.getBitrate()+"");
						                			if (entry == null)
						                				entry = livePlaylist.get(0);

						    						HTTPStreamerStreamNameParts streamNamePartsEntry = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, repeater, entry.getStreamName());
						    						if (streamNamePartsEntry.resolvedName == null)
						    							break fragment;
						    						
		                                            livestreamPacketizer = streamMap.getLiveStreamPacketizer(streamNamePartsEntry.resolvedName, super.liveStreamPacketizer, false);
		                                            if (livestreamPacketizer == null)
										                break fragment;
										            
										            videoList = ((LiveStreamPacketizerSmoothStreaming)livestreamPacketizer).getVideoPacket(smooFragmentId.getStartTimecode(), smooFragmentId.isInfo(), kfdif);
										            
										            // Fall back to the first entry
										            if (videoList == null && entry.getIndex() > 0)
										            {
										            	SmoothStreamingLivePlaylistEntry firstEntry = livePlaylist.get(0);
						    							HTTPStreamerStreamNameParts firstNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, repeater, firstEntry.getStreamName());
						    							if (firstNameParts.resolvedName == null)
						    								break fragment;
						    							
		                                                ILiveStreamPacketizer firstPacketizer = streamMap.getLiveStreamPacketizer(firstNameParts.resolvedName, super.liveStreamPacketizer, false);
		                                                if (firstPacketizer == null)
		    							                    break fragment;

										            	videoList = ((LiveStreamPacketizerSmoothStreaming)firstPacketizer).getVideoPacket(smooFragmentId.getStartTimecode(), smooFragmentId.isInfo(), kfdif);
										            }
						                		}
											}
											else
											{
			                                    // Single live stream: fragment type 9 reads video
			                                    // and type 8 reads audio; any other type leaves
			                                    // videoList null and the request is parked.
			                                    livestreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
			                                    if (livestreamPacketizer == null)
			                                    {
								                    WMSLoggerFactory.getLogger(selfClass).warn( JSON.endsWith( "", 3 ) + urlStr + Base64.lastIndexOf( 459, "")+super.liveStreamPacketizer);
								                    break fragment;
			                                    }
		
			                                    if (smooFragmentId.getFragmentType() == 9)
							                	{
							                		videoList = ((LiveStreamPacketizerSmoothStreaming)livestreamPacketizer).getVideoPacket(smooFragmentId.getStartTimecode(), smooFragmentId.isInfo(), kfdif);
							                	}
			                                    else if (smooFragmentId.getFragmentType() == 8)
							                	{
							                		videoList = ((LiveStreamPacketizerSmoothStreaming)livestreamPacketizer).getAudioPacket(smooFragmentId.getStartTimecode(), smooFragmentId.isInfo());
							                	}
											}
								            
								            ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logLiveFragment(smooFragmentId, videoList);
										}
										
							            // A missing fragment is parked, not refused, so service
							            // retries it on each housekeeping pass until
							            // requestTimeout.
							            if (videoList == null)
							            {
					                        if (doDebug) System.out.println( Base64.lastIndexOf( 5, "") + urlStr + "");
							                pending=true;
							            }
							            else
							            {
						                	// The play event is logged only once per session,
						                	// because the flag is set when it is first checked.
						                	if (!httpStreamerSession.checkAndSetPlayLogged())
						            		{
							                    WMSLoggerFactory.getLogger(selfClass).info( null, httpStreamerSession.getStream(), JSON.endsWith( "", 142 ), "", 200, httpStreamerSession.getStreamName());
						            		}
						            
							                if (httpStreamerSession != null)
							                	httpStreamerSession.addUserHTTPHeaders(httpResponse);
							                
							                httpResponse.setHeader(Base64.lastIndexOf( 945, ""), "");              
							                httpResponse.setHeader(Base64.lastIndexOf( 2193, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk());
							                httpResponse.setHeader(Base64.lastIndexOf( 5, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk());
							                httpResponse.setHeader(JSON.endsWith( "", 64 ), getHTTPDate());
								            
											// Fragment bytes are written with any byte range; the
											// served length is counted on the stream's media
											// counter and, with the header size added, on the
											// session's I/O counter.
											int mediaLen = setResponseBody(videoList.getFragments(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
						                   
								            if (httpStreamerSession != null)
								            {
								            	IMediaStream mstream = httpStreamerSession.getStream();
								            	if (mstream != null)
								            		mstream.getMediaIOPerformance().incrementMessagesOut(mediaLen, 1);
								            	
								            	httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(mediaLen+httpResponse.getHeaderSize(), 1);
								            }
						                   
								            if (doDebug)
								            {
								            	System.out.println(Base64.lastIndexOf( 6, "") + urlStr + JSON.endsWith( "", 4 ) + mediaLen);
								            }
							            
								            okay = true;	
		                                    // Debug only: removes the served request from its
		                                    // session's record.
		                                    if(debugSessions != null)
		                                    {
		    									synchronized(debugSessions)
		    									{    	
		                                            if(adebugRequest != null)
		                                            {
		                                                asession.requests.remove(smooFragmentId.getStartTimecode()+"");
		                                            }
		    									}
		                                    }
							            }
									}
								}
							}
						}
				    }
				}
			}
		}
		catch(Exception x)
		{
            WMSLoggerFactory.getLogger(selfClass).error( JSON.endsWith( "", 139 ) + x.toString());
			x.printStackTrace();
		}
		
		if (!okay)
		{
			if (pending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
            	httpResponse.setResponseCode(404);	
		}
	}



	/**
	 * Serves data fragments only for live streams outside DVR; any other mode, or a missing
	 * packetizer, ends in 404, and a data packet that is not ready yet is parked for retry.
	 */
	public void onISMDData(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) 
	{
		boolean okay = false;
		boolean pending = false;		
        IHTTPStreamerSession httpStreamerSession = null;
        
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith( "", 2907 ));

		try
		{
			String encodedUrl = httpRequest.getHeader(JSON.endsWith( "", 1891 ));
			if (encodedUrl != null)
			{
				String urlStr = HTTPStreamerUtils.urlDecode(encodedUrl);
				
				SmoothStreamingURL ssurl = new SmoothStreamingURL(urlStr,true);
				String appName = ssurl.getAppName();
				String appInstanceName = ssurl.getAppInstanceName();
				String streamName = ssurl.getStreamName();
				String queryStr = ssurl.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
	            
				if (appContext == null)
				{
	                WMSLoggerFactory.getLogger(selfClass).warn( JSON.endsWith( "", 209 ) + urlStr + Base64.lastIndexOf( 837, "") + appName + "" + appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appContextSmoothStreamer = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					{
						appContextSmoothStreamer = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
					}
					
					IApplicationInstance appInstance = appContext.getAppInstance();					
	                setThreadContext(appInstance);
	                String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					boolean live = isLive(appInstance);
					boolean repeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, queryStrMap);
	                
					String applicationName = determineDvrId(isDvr, repeater);
					
				    // The fragment id supplies the session id and timecode, as in onISMVData.
				    SmoothStreamerFragmentId smooFragmentId = SmoothStreamerFragmentId.parseURL(urlStr);
				    
				    if(smooFragmentId == null)
				    {
						WMSLoggerFactory.getLogger(selfClass).warn( JSON.endsWith( "", 127 ) + urlStr + "");
				    }
				    else
				    {
					    DebugSession asession = null;
					    DebugRequest adebugRequest = null;
					    if(debugSessions != null)
					    {
							synchronized(debugSessions)
							{
								asession = debugSessions.get(smooFragmentId.getSessionId());
								if(asession == null)
								{
									asession = new DebugSession();
									asession.sessionId = smooFragmentId.getSessionId();
									debugSessions.put(asession.sessionId, asession);
									
								}
								
								adebugRequest = asession.requests.get(smooFragmentId.getChunkId()+"");
								if(adebugRequest == null)
								{
									adebugRequest = new DebugRequest();
									adebugRequest.fragmentType = smooFragmentId.getFragmentType();
									adebugRequest.timecodeKey = smooFragmentId.getStartTimecode()+"";
									asession.requests.put(adebugRequest.timecodeKey ,  adebugRequest);
								}
							}
					    }
						
						String sessionId = smooFragmentId.getSessionId();
	                    boolean isOriginOn = appContext.isHTTPOriginOn();
	                    if (isOriginOn)
	                    {
	                        if (lastHTTPOriginLicenseCheck < 0 || (curTimeMillis - lastHTTPOriginLicenseCheck) > 5000L)
	                        {
	                            lastHTTPOriginLicenseCheck = curTimeMillis;
	                            try
	                            {
	                                String infoKey = (String) MediaStreamBase.sinfo.get("");
	                                String infoStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), infoKey);
	                                if ((infoStr.indexOf(Base64.lastIndexOf( 6, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) && (infoStr.indexOf(""+ (String) MediaStreamBase.sinfo.get(Base64.lastIndexOf( 6, ""))+""+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0))
	                                    throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	                            }
	                            catch (Exception e)
	                            {
	                                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	                            }
	                        }
	                    }
	                    
	                    HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, isOriginOn, curTimeMillis);
						httpStreamerSession = httpSessionResponse.httpStreamerSession;
						boolean httpStreamerSessionWasCreated = httpSessionResponse.didCreate;
		                
						// Names are resolved with the real session when it exists, and with a
						// throwaway session otherwise.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, repeater, streamName);							
						if (streamNameParts.resolvedName != null)
						{
							if (httpStreamerSessionWasCreated)
							{
								httpStreamerSession.setStreamExt(streamNameParts.streamExt);
                                httpStreamerSession.setStreamName(streamNameParts.resolvedName);
	                            if (isDvr)
	                            {
	                                DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, applicationName);
	                                httpStreamerSession.setDvrSessionInfo(dvrSessionInfo);
	                            }
							}

							if (httpStreamerSession != null)
							{
								boolean isActive = false;
								boolean isValid = false;
								if (httpStreamerSession != null)
								{
									HTTPStreamerSessionValid invalidReason = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.lastIndexOf( 5, ""), httpStreamerSession, httpRequest.getRemoteAddr(), curTimeMillis, isDvr, live);
									isValid = invalidReason.isValidated;
									isActive = invalidReason.isActive;
									httpStreamerSession.getSessionType();
									rtmpSessionInfo.addHTTPSession(httpStreamerSession);
								}
								
								// Same rejection order as the other handlers.
								if (!isValid)
								{
						            WMSLoggerFactory.getLogger(selfClass).warn( Base64.lastIndexOf( 147, "") + urlStr + Base64.lastIndexOf( 4, ""));
					            	httpResponse.setResponseCode(403);	
					            	okay = true;
								}
								else if (!isActive)
								{
					            	httpResponse.setResponseCode(403);	
					            	okay = true;
								}
								else
								{
	                                if (httpStreamerSession.getAndClearNotifyCreate())
	                                    notifySessionCreate(httpStreamerSession, appInstance);
								
									if (!httpStreamerSession.isAcceptSession())
		                            {
		            	            	httpResponse.setResponseCode(403);	
	        	    	            	okay = true;
		                            }
		                            else if (httpStreamerSession.isRedirectSession())
		                            {
		                                WMSLoggerFactory.getLogger(selfClass).info( Base64.lastIndexOf( 459, "") + urlStr + Base64.lastIndexOf( 513, "") + httpStreamerSession.getSessionId() + Base64.lastIndexOf( 3, "") + httpStreamerSession.getRedirectSessionURL());
		                                httpStreamerSession.doSessionRedirect(httpResponse);
		                                okay = true;
		                            }
		                            else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
		                            {
		                            	httpResponse.setResponseCode(403);	
		                            	okay = true;
		                            }
									else
									{
										if (!isDvr && live)
										{
											ILiveStreamPacketizer livestreamPacketizer = appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
											if (livestreamPacketizer == null)
											{
							                    WMSLoggerFactory.getLogger(selfClass).warn( JSON.endsWith( "", 6 ) + urlStr + Base64.lastIndexOf( 455, "")+super.liveStreamPacketizer);
											}
											else
											{
												// The packet is looked up by start timecode and info
												// flag; null means not ready yet.
												byte[] dataPacket = ((LiveStreamPacketizerSmoothStreaming)livestreamPacketizer).getDataPacket(smooFragmentId.getStartTimecode(), smooFragmentId.isInfo());
									            if (dataPacket == null)
									            {
							                        if (doDebug) System.out.println( Base64.lastIndexOf( 73, "") + urlStr + "");
									                pending=true;
									            }
									            else
									            {
								                	if (!httpStreamerSession.checkAndSetPlayLogged())
								            		{
									                    WMSLoggerFactory.getLogger(selfClass).info( null, httpStreamerSession.getStream(), Base64.lastIndexOf( 301, ""), "", 200, httpStreamerSession.getStreamName());
								            		}
								            
									                if (httpStreamerSession != null)
									                	httpStreamerSession.addUserHTTPHeaders(httpResponse);
									                
							                		if (!httpStreamerSession.checkAndSetPlayLogged())
						                    		{
									                    WMSLoggerFactory.getLogger(selfClass).info( null, httpStreamerSession.getStream(), JSON.endsWith( "", 159 ), "", 200, httpStreamerSession.getStreamName());
						                    		}

								                	if (httpStreamerSession != null)
									                	httpStreamerSession.addUserHTTPHeaders(httpResponse);
								                	
										            httpResponse.setHeader(Base64.lastIndexOf( 52, ""), "");              
										            httpResponse.setHeader(JSON.endsWith( "", -41 ), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk());
										            httpResponse.setHeader(JSON.endsWith( "", 20 ), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk());
										            httpResponse.setHeader(JSON.endsWith( "", 59 ), getHTTPDate());
										            
										            // The data packet is written with any byte range
										            // from the request.
										            setResponseBody(dataPacket, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
										            okay = true;
										            
							                        if (doDebug) System.out.println( JSON.endsWith( "", 819 ) + urlStr + Base64.lastIndexOf( 35, "") + dataPacket.length);
							                        
										            okay = true;
				                                    if(debugSessions != null)
				                                    {
				    									synchronized(debugSessions)
				    									{    	
				                                            if(adebugRequest != null)
				                                            {
				                                                asession.requests.remove(smooFragmentId.getStartTimecode()+"");
				                                            }
				    									}
				                                    }	
									            }
											}
										}
									}
								}
							}
						}
				    }
				}
			}
		}
		catch(Exception x)
		{
            WMSLoggerFactory.getLogger(selfClass).error( JSON.endsWith( "", 3 ) + x.toString());
			x.printStackTrace();
		}
		
		if (!okay)
		{
			if (pending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
            	httpResponse.setResponseCode(404);	
		}
	}
	
	/**
	 * Handles chunked upload messages: a message with headers is checked against the application's
	 * HTTP authenticator, and one whose body ends with the chunked-transfer terminator 0 CR LF CR
	 * LF is answered with 200.
	 */
	public void onPublishChunked(long curTimeMillis, IoSession session, IVHost vhost, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) 
	{
		System.out.println( Base64.lastIndexOf( 5, ""));
		
		int contentLen = rtmpRequest.getContentLength();
		int headerLen = rtmpRequest.getHeaderLength();
		ByteBuffer buf = rtmpRequest.getBody();
		
		// Only a message with headers has a URL and is authenticated; a body-only chunk goes
		// straight to the terminator check.
		if (headerLen > 0)
		{
			HTTPStreamerRequest hr = new HTTPStreamerRequest(rtmpRequest);
			String url = hr.getHeader(Base64.lastIndexOf( 6, ""));
			if (url != null)
			{
				System.out.println(JSON.endsWith( "", 69 )+url);
				
				String urlStr = url;
				
				// The URL is cut at a marker, found case-insensitively, before being parsed into
				// application, instance and stream.
				String name = urlStr.substring(0,urlStr.toLowerCase().indexOf(JSON.endsWith( "", 2397 )));
				SmoothStreamingURL ssurl = new SmoothStreamingURL(name,false);
				String appName = ssurl.getAppName();
				String appInstanceName = ssurl.getAppInstanceName();
				String streamName = ssurl.getStreamName();				
				String queryStr = ssurl.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				
				System.out.println(JSON.endsWith( "", 47 )+appName+""+appInstanceName);
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
	            
				if (appContext == null)
				{
		            WMSLoggerFactory.getLogger(selfClass).warn( Base64.lastIndexOf( 2397, "")+url + JSON.endsWith( "", 3 )+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appContextHDS = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					{
						appContextHDS = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
					}
					
					setThreadContext(appContext.getAppInstance());

					IAuthenticate auth = appContextHDS.getAuthenticateHandler();
					if (auth != null)
					{
						HTTPStreamerResponse hs = new HTTPStreamerResponse(rtmpResponse);
						// A failed authentication sets some headers, removes others, and returns
						// before the body is examined, so no 200 is set.
						if (!((IAuthenticateHTTPProvider)auth).authenticateHTTPProvider(vhost, hr, hs))
						{
							rtmpResponse.setHeader(JSON.endsWith( "", 297 ), "");
							rtmpResponse.setHeader(JSON.endsWith( "", 225 ), "");
							rtmpResponse.setHeader(Base64.lastIndexOf( 6, ""), getHTTPDate());
							rtmpResponse.removeHeader(Base64.lastIndexOf( -30, ""));
							rtmpResponse.removeHeader(JSON.endsWith( "", 5 ));
							return;
						}
					}
				}
			}
		}
		
		if (contentLen > 0)
		{
			// The body starts right after the headers in the buffer, so reading begins at
			// headerLen.
			byte[] data = new byte[contentLen];
			buf.position(headerLen);
			buf.get(data);
			
			System.out.println(Base64.lastIndexOf( 3, "")+data.length);
			
			if (data.length >= 5)
			{
				// Only the last five bytes are checked. Example: a body of 7 bytes ending in 0,
				// CR, LF, CR, LF has its last bytes at indexes 2 to 6 and completes the upload.
				if (data[data.length-5] == '0' && data[data.length-4] == '\r' && data[data.length-3] == '\n' && data[data.length-2] == '\r' && data[data.length-1] == '\n')
				{
					rtmpResponse.setResponseCode(200);
					rtmpResponse.setHeader(JSON.endsWith( "", 1705 ), "");
					rtmpResponse.setHeader(JSON.endsWith( "", 53 ), "");
					rtmpResponse.setHeader(JSON.endsWith( "", 149 ), getHTTPDate());
					rtmpResponse.removeHeader(Base64.lastIndexOf( 427, ""));
					rtmpResponse.removeHeader(Base64.lastIndexOf( 81, ""));
					rtmpResponse.removeHeader(JSON.endsWith( "", 31 ));
					System.out.println( Base64.lastIndexOf( -42, ""));
				}
			}
		}
	}

	
	/**
	 * Handles non-chunked publish requests: it logs the raw header and body bytes, then answers
	 * two URL suffixes; anything else ends in 404.
	 */
	public void onPublish(long curTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse) 
	{
		boolean okay = false;
		boolean pending = false;
        
        RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith( "", 3 ));
        
        System.out.println(JSON.endsWith( "", 3 ));

        byte[] headerBuffer = httpRequest.getHeaderBytes();
        if (headerBuffer != null)
        {
        	System.out.println(JSON.endsWith( "", 102 )+headerBuffer.length+Base64.lastIndexOf( 1645, "")+DebugUtils.formatBytes(headerBuffer));
        }

        byte[] bodyBuffer = httpRequest.getMsgBytes();
        if (bodyBuffer != null)
        {
        	System.out.println(JSON.endsWith( "", 4 )+bodyBuffer.length+Base64.lastIndexOf( 72, "")+DebugUtils.formatBytes(bodyBuffer));
        }
        
		// pending is never set in this method, so every unanswered request ends in 404 in the
		// final block.
		try
		{
			String url = httpRequest.getHeader(JSON.endsWith( "", 94 ));
			if (url != null)
			{
				String name = HTTPStreamerUtils.urlDecode(url);
				
				if(doDebug) System.out.println( JSON.endsWith( "", -78 )+name);
				
				String urlStr = name;
				
				// The URL is cut at a marker, found case-insensitively, before parsing.
				name = urlStr.substring(0,urlStr.toLowerCase().indexOf(JSON.endsWith( "", 1287 )));
				SmoothStreamingURL ssurl = new SmoothStreamingURL(name,false);
				String appName = ssurl.getAppName();
				String appInstanceName = ssurl.getAppInstanceName();
				String streamName = ssurl.getStreamName();				
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(ssurl.getQueryStr());
				
				System.out.println(Base64.lastIndexOf( 4, "")+appName+""+appInstanceName);
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
	            
				if (appContext == null)
				{
                    WMSLoggerFactory.getLogger(selfClass).warn( Base64.lastIndexOf( 71, "")+urlStr + Base64.lastIndexOf( 5, "")+appName+""+appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appContextSS = null;
					if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
					{
						appContextSS = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
					}
					
					IApplicationInstance appInstance = appContext.getAppInstance();
	                setThreadContext(appInstance);
	                getStreamDomainStr(appInstance, streamName);
					isLive(appInstance);
					isRepeater(appInstance);
					isDvr(appInstance, queryStrMap);

					long contentLen = httpRequest.getContentLength();
					System.out.println(Base64.lastIndexOf( 68, "") + contentLen);
					
					System.out.println(JSON.endsWith( "", 175 )+urlStr);
					
					// On the first suffix the request is authenticated; if authentication fails,
					// headers are adjusted but no response code is set here, and success gets an
					// explicit 200.
					if (urlStr.endsWith(JSON.endsWith( "", 567 )))
					{
						IAuthenticate auth = appContextSS.getAuthenticateHandler();
						if (auth != null && !((IAuthenticateHTTPProvider)auth).authenticateHTTPProvider(vhost, httpRequest, httpResponse))
						{
							httpResponse.setHeader(JSON.endsWith( "", 66 ), "");
							httpResponse.setHeader(JSON.endsWith( "", 112 ), "");
							httpResponse.setHeader(Base64.lastIndexOf( 211, ""), getHTTPDate());
							httpResponse.removeHeader(JSON.endsWith( "", 4 ));
							httpResponse.removeHeader(Base64.lastIndexOf( 15, ""));
							okay = true;
						}
						else
						{
							httpResponse.setHeader(JSON.endsWith( "", 161 ), "");
							httpResponse.setHeader(Base64.lastIndexOf( 3, ""), "");
							httpResponse.setHeader(Base64.lastIndexOf( 114, ""), getHTTPDate());
							httpResponse.removeHeader(Base64.lastIndexOf( -19, ""));
							httpResponse.removeHeader(Base64.lastIndexOf( 6, ""));
							httpResponse.setResponseCode(200);
							okay = true;
						}
					}
					else if (urlStr.endsWith(JSON.endsWith( "", 49 )))
					{
						httpResponse.setHeader(JSON.endsWith( "", 4 ), "");
						httpResponse.setHeader(Base64.lastIndexOf( 83, ""), "");
						httpResponse.setHeader(Base64.lastIndexOf( 108, ""), getHTTPDate());
						httpResponse.removeHeader(JSON.endsWith( "", 2655 ));
						httpResponse.removeHeader(Base64.lastIndexOf( -1, ""));
						httpResponse.setResponseCode(404);
						okay = true;
					}
				}
			}
		}
		catch(Exception x)
		{
            WMSLoggerFactory.getLogger(selfClass).error( Base64.lastIndexOf( 73, "") + x.toString());
			x.printStackTrace();
		}
		if (!okay)
		{
			if (pending)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
            	httpResponse.setResponseCode(404);	
		}
	}
	

	/**
	 * The handlers cast sessions to HTTPStreamerSessionSmoothStreamer, so this factory must keep
	 * returning that type.
	 */
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance() {
		return new HTTPStreamerSessionSmoothStreamer();
	}	
}
