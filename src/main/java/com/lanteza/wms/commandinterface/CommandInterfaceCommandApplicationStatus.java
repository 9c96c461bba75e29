/*
 * Answers 400 without a vhost parameter and 404 for an unknown vhost. Otherwise it answers 200
 * with a text body built from either the single named app or every application folder name of the
 * vhost.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

// Tells whether the applications of a vhost are loaded: vhost and (optional) app query parameters,
// one "name loaded|unloaded" line per application.
public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		String vhostName = request.getQueryParam("vhost");
		if (vhostName == null)
		{
			response.setResponseCode(400);
			return;
		}
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost == null)
		{
			response.setResponseCode(404);
			return;
		}
		String appName = request.getQueryParam("app");
		// A given app name is not checked against the application folders. List.of rejects null,
		// which the ternary already rules out.
		List<String> appNames = appName != null ? List.of(appName) : (List<String>)vhost.getApplicationFolderNames();
		StringBuffer responseSb = new StringBuffer();
		// For example, app=live yields the body "live loaded\n" or "live unloaded\n".
		for (String name : appNames)
			responseSb.append(name + " " + (vhost.isApplicationLoaded(name) ? "loaded" : "unloaded") + "\n");
		// getBytes uses the JVM's default charset, so the bytes sent for non-ASCII names depend on
		// that setting.
		response.setBody(responseSb.toString().getBytes());
		response.setResponseCode(200);
	}
}
