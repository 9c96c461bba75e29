/*
 * Shuts down a loaded application and answers 200, even when the application was not loaded, so
 * repeated stop calls all succeed. A missing vhost or app gives 400, and an unknown vhost gives
 * 404.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

// Shuts an application down: vhost and app query parameters.
public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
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
		WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStop.class).info("Application stop: " + vhostName + "/" + appName);
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		if (vhost == null)
		{
			response.setResponseCode(404);
			return;
		}
		// The loaded check skips shutdownApplication for applications that are not loaded, and the
		// response does not tell the caller whether anything was actually stopped.
		if (vhost.isApplicationLoaded(appName))
			vhost.shutdownApplication(appName);
		response.setResponseCode(200);
	}
}
