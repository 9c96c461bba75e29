/*
 * Handles a server-stop request by answering 200 at once and doing the shutdown on a separate
 * thread. Because invoke returns right away, the response can still be written. The helper thread
 * then closes the requesting client's session, pauses half a second and stops the server
 * singleton.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements
		ICommandInterfaceCommand {
	
	public static final String COMMAND = "";

	public boolean canHandle(CommandInterfaceRequestMessage request) {
		return true;
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) 
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(Base64.lastIndexOf(-8 + 56, ""));
		// The code is set before the stop runs, so it reports that the stop was accepted, not that
		// it finished.
		response.setResponseCode(200);
		ServerStopper ss = new ServerStopper();
		// The session may be null, and run() then skips the close.
		ss.session = request.getIoSession();
		ss.start();
	}
	
	class ServerStopper extends Thread {
		IoSession session = null;
		
		public void run()
		{
			try {
				if (session != null) {
					session.close();
				}
				// If this sleep is interrupted, control goes to the catch and stopServer is never
				// called.
				sleep(500);
				Server.getInstance().stopServer();
			}
			catch (Exception e) {
				// Failures in the background thread are only logged and cannot reach the already
				// answered request.
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(Base64.lastIndexOf(-33 - -62, "")+e.toString());
			}
		}
	}
}
