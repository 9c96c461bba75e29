/*
 * Dispatches one request to the HTTP providers of its host port. It wraps the request and response
 * once, then tries providers in list order. The request goes to the first provider that accepts
 * the path.
 */
package com.lanteza.wms.http;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{
    public static void service(RtmpRequestMessage req, RtmpResponseMessage resp)
    {
    	HostPort hostPort = req.getHostPort();
    	// With no host port or no provider list, the method returns without writing any response.
    	List<IHTTPProvider> httpProviders = (hostPort == null ? null : hostPort.getHttpProviders());
    	if (httpProviders == null)
    		return;
    	
        HTTPRequest httpreq = new HTTPRequest(req);
        // Constructing HTTPResponse calls initHeadersHTTP on the message; both wrappers are shared
        // by every provider tried.
        HTTPResponse httpresp = new HTTPResponse(resp);
        
       	String path = req.getPath();
        Iterator<IHTTPProvider> httpProviderItr = httpProviders.iterator();
        while (httpProviderItr.hasNext())
        {
            try
        	{
            	IHTTPProvider httpProvider = httpProviderItr.next();
            	if (httpProvider == null)
            		continue;

            	// A provider that is not an IHTTPProvider2 accepts every path, so one placed early
            	// hides all those after it.
            	boolean doDispatch = true;
            	if (httpProvider instanceof IHTTPProvider2)
            		doDispatch = ((IHTTPProvider2)httpProvider).canHandle(path);

            	if (!doDispatch)
            		continue;

            	httpProvider.onHTTPRequest(req.getVHost(), httpreq, httpresp);

            	// Stops after the first provider that handles the request without throwing.
            	break;
			} 
        	catch (Exception e)
        	{
        		// If canHandle or onHTTPRequest throws, the loop moves on, so a later provider may
        		// still answer using the same response.
        		WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(JSON.endsWith("", 22-31) + e.toString());
        		e.printStackTrace();
			}
        }
    }
}
