package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

/**
 * Answers the /fcs/ident and /fcs/ident2 requests of RTMPT clients with the identity the host port
 * is configured with, or "404 not found" if it has none (the client then goes on with /open).
 */
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		HostPort hostPort = request.getHostPort();
		String command = request.getFcsCommand();
		String ident = null;
		// With no host port, ident stays null and the answer is 404.
		if (hostPort != null)
			ident = "ident2".equals(command) ? hostPort.getHTTPIdent2Response() : hostPort.getHTTPIdentResponse();
		if (ident == null)
		{
			response.setResponseCode(404);
			return;
		}
		try
		{
			response.getOutputStream().write(ident.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			// A write failure is only logged; the response code is left as it is.
			WMSLoggerFactory.getLogger(FCSRequestAdapter.class).error("FCSRequestAdapter.service: " + e.toString());
		}
	}
}
