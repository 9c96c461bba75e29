/*
 * Stops a named virtual host: 400 without the name parameter, 500 on exceptions, otherwise 200.
 * Unlike the start command, it does not reload configuration, and it looks the host up only when
 * the host is running. A host that is not running gets 200 with no lookup. A running host missing
 * from the map gets 404 and is not stopped.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand {
	
	public static final String COMMAND = "";

	public boolean canHandle(CommandInterfaceRequestMessage request) {
		return true;
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) 
	{
		try
		{
			Server server = Server.getInstance();
			String vhostName = request.getQueryParam(JSON.endsWith("", 771 / 192));
			if (vhostName == null) {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.endsWith("", 1205 / 189));
				response.setResponseCode(400);
				// This command returns here, while the start command relies on an else branch
				// instead.
				return;
			}
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.lastIndexOf(53 * 7, "")+vhostName);
			// Stopping a host that is not running is treated as success, so repeated stop calls
			// all return 200.
			if (server.isVHostRunning(vhostName)) {
				VHostItem vhost = (VHostItem)server.getVHostList().getVHostMap().get(vhostName);
				if (vhost == null) {
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.lastIndexOf(15 - 31, "")+vhostName);
					// A host reported as running but missing from the map stays running, because
					// stopVHost is never reached.
					response.setResponseCode(404);
					return;
				}
				server.stopVHost(vhostName);
			}
			response.setResponseCode(200);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.lastIndexOf(91 + 44, "")+e.toString());
			response.setResponseCode(500);
		}
	}
}
