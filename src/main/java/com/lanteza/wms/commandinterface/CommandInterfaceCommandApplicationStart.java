/*
 * Handles every request, since canHandle always returns true, and answers with a status code
 * alone. It returns 400 when vhost or app is missing, 404 when the vhost is unknown or the start
 * returns false, and 200 otherwise.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

// Starts an application instance: vhost, app and (optional) appInstance query parameters.
public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		String vhostName = request.getQueryParam("vhost");
		String appName = request.getQueryParam("app");
		if (vhostName == null || appName == null)
		{
			response.setResponseCode(400);
			return;
		}
		// Logged before the vhost lookup, so requests that then fail with 404 are logged too.
		WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).info("Application start: " + vhostName + "/" + appName);
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		// A missing appInstance parameter is passed on as null, and startApplicationInstance
		// decides what that means.
		if (vhost == null || !vhost.startApplicationInstance(appName, request.getQueryParam("appInstance")))
		{
			response.setResponseCode(404);
			return;
		}
		response.setResponseCode(200);
	}
}
