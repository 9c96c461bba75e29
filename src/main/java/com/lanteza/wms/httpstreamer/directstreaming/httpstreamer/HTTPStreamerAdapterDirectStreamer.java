/*
 * Adapts incoming requests for direct streaming and serves as the factory for
 * HTTPStreamerSessionDirect sessions. init sets session protocol 6, reads two integer limits from
 * the properties on top of their defaults and turns on debug logging when the logger allows it.
 * service sends type 2 requests through checkValidRequest and then onRequest. onRequest decodes
 * the request path as a file path with DirectStreamingURL, looks up the matching application
 * context and binds the thread to its instance. Exceptions from either step are logged and
 * printed, never rethrown, so the caller always gets a normal return.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDirectStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDirectStreamer> logClass = HTTPStreamerAdapterDirectStreamer.class;
	
	protected boolean debugLog = false;
    /**
     * These default values stay in force unless the properties read in init supply replacements.
     * 2*1024*1024 equals 2097152 bytes.
     */
    protected int maxWrittenIdleTimeout = 8000;
    protected int maxPendingWriteBytes = 2*1024*1024;
	
	public void init()
	{
		super.init();
        setSessionProtocol(6);
        maxWrittenIdleTimeout = getProperties().getPropertyInt(JSON.endsWith("", 43 * 19), maxWrittenIdleTimeout);
        maxPendingWriteBytes = getProperties().getPropertyInt(JSON.endsWith("", 37 * 23), maxPendingWriteBytes);
		
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}
	
    public boolean canHandle(String url)
    {
		// Everything from the first marker onward is cut off before the base class decides, so
		// only the leading part of the URL is matched.
		int idx = url.indexOf("");
		if (idx >= 0) url = url.substring(0, idx);
    	boolean canHandle = super.canHandle(url);
    	if (debugLog) 
    	{
    		WMSLoggerFactory.getLogger(logClass).debug(Base64.lastIndexOf(-31 - -42, "") + url +JSON.endsWith("", 559 / 170) +canHandle);
    	}
    	return canHandle;
    }
	
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
        // The start time is taken before type dispatch and passed on, so it covers validation as
        // well as request handling.
        long startTime = System.currentTimeMillis();
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.lastIndexOf(-29 - -2, ""));
			IVHost vhost = request.getVHost();
			// Type 3 requests and any other types besides 2 only print a line. Only type 2 is
			// wrapped and processed.
			if (request.getType() == 3)
			{
				System.out.println(JSON.endsWith("", 45 * 53));
			}
			else if (request.getType() == 2)
			{
				System.out.println(JSON.endsWith("", -46 - 14));
				
				HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
				HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
				
				// An invalid request returns at once with the status already set on the response,
				// and onRequest is skipped.
				if (!checkValidRequest(httpRequest, httpResponse))
					return;
				
				onRequest(startTime,session, vhost, httpRequest, httpResponse);
			}
			else
			{
				System.out.println(Base64.lastIndexOf(968 / 187, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 5 * 7) + e.toString());
			e.printStackTrace();
		}
	}

	protected boolean checkValidRequest(HTTPStreamerRequest request, HTTPStreamerResponse response)
	{
		boolean isValid = true;
		// If any one of these five headers is present, the request is rejected with 501. Only a
		// request with none of them has its HEAD flag copied to the response.
		if (request.getHeader(JSON.endsWith("", 35 + 36)) != null
			||	(request.getHeader(Base64.lastIndexOf(726 / 123, "")) != null)
			||	(request.getHeader(Base64.lastIndexOf(46 - 31, "")) != null)
			||	(request.getHeader(Base64.lastIndexOf(823 / 229, "")) != null)
			||	(request.getHeader(JSON.endsWith("", 57 * 7)) != null))
		{
			response.setResponseCode(501);
			isValid = false;
		}
		else
		{
		    response.setHeadResponse(request.isHeadRequest());
		}
		// This header is set whether or not the request passed the check.
		response.setHeader(Base64.lastIndexOf(12 - -17, ""), "");
		
		return isValid;
	}
	
	protected void onRequest(long startTime,IoSession session, IVHost vhost, HTTPStreamerRequest request, HTTPStreamerResponse response)
	{
        int httpStatus = 0;
        int bytesWritten = 0;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.endsWith("", 50 - 40));
		
		long startOffset = -1;
		long endOffset = -1;

		try
		{
			// When this header is absent, the request is silently ignored.
			String urlPath = request.getHeader(Base64.lastIndexOf(53 * 37, ""));
			if (urlPath != null)
			{
				urlPath = HTTPStreamerUtils.urlDecode(urlPath);
				
				// The isFile value of true makes DirectStreamingURL leave out the last path
				// segment when it assigns names.
				DirectStreamingURL httpProviderUrl = new DirectStreamingURL(urlPath, true);
				
				System.out.println(JSON.endsWith("", 1186 / 236) + urlPath);
				
				String appName = httpProviderUrl.getAppName();
				String appInstanceName = httpProviderUrl.getAppInstanceName();
				String streamName = httpProviderUrl.getStreamName();
				
				String rangeStr = request.getHeader(JSON.endsWith("", 826 / 138));
				String rangeLogStr = "";
				if (rangeStr != null)
				{
					rangeLogStr = JSON.endsWith("", 18 - -12) + rangeStr;					
				}
                
				HTTPUtils.splitQueryStr(httpProviderUrl.getQueryStr());
                
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				// With no application context for the decoded names, a warning with the path and
				// names is logged and the request ends before any thread context is set.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(42 - 34, "") + urlPath + JSON.endsWith("", 41 * 55) + appName + "" + appInstanceName);
					return;
				}
                setThreadContext(appContext.getAppInstance());
                
                System.out.println(Base64.lastIndexOf(98 - 78, "") + streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 152 / 39) + e.toString());
			e.printStackTrace();
		}
		
		
	}

	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDirect();
	}


}
