/*
 * Reports the running state of one virtual host, or of every configured host, as a text body built
 * in a StringBuffer. Configuration is reloaded on every call, so the report follows the current
 * config. Without a name parameter it writes a header, then one entry per map key with the name
 * and one of two state strings, then a footer. With a name it writes a single entry, or answers
 * 404 when the host is unknown. Any exception gives 500.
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

import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand {
	
	public static final String COMMAND = "";

	public boolean canHandle(CommandInterfaceRequestMessage request) {
		return true;
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) 
	{
		try
		{
			Server server = Server.getInstance();
			server.reloadVHostConfig();
			// The map is raw, so keys and values are cast where they are used.
			Map vhostMap = server.getVHostList().getVHostMap();
			
			StringBuffer responseSb = new StringBuffer();
			
			String vhostName = request.getQueryParam(Base64.lastIndexOf(48 - 15, ""));
			if (vhostName == null) {
				responseSb.append(Base64.lastIndexOf(6 - -63, ""));
				responseSb.append(JSON.endsWith("", 60 - 22));
				responseSb.append(Base64.lastIndexOf(-36 - 20, ""));
				responseSb.append(JSON.endsWith("", 8 + 80));
				// This is an unchecked cast, so a non-String key would fail here with
				// ClassCastException and end in the 500 branch.
				for(String name:(Set<String>)vhostMap.keySet()) {
					VHostItem vhost = (VHostItem)server.getVHostList().getVHostMap().get(name);
					// A key whose value is null is skipped, so it adds no entry to the list.
					if (vhost == null) {
						continue;
					}
					boolean vhostRunning = server.isVHostRunning(name);
					responseSb.append(Base64.lastIndexOf(5 * 43, ""));
					responseSb.append(JSON.endsWith("", 49 * 11)+name+Base64.lastIndexOf(-37 - 17, ""));
					// The running flag picks one of two literal strings for the state field.
					responseSb.append(JSON.endsWith("", 23 - -6)+(vhostRunning?JSON.endsWith("", 4 + 33):Base64.lastIndexOf(62 + 115, ""))+Base64.lastIndexOf(39 + 40, ""));
					responseSb.append(Base64.lastIndexOf(59 - -27, ""));
				}
				responseSb.append(JSON.endsWith("", 15 * 55));
				responseSb.append(Base64.lastIndexOf(5 * 49, ""));
			}
			else
			{
				VHostItem vhost = (VHostItem)server.getVHostList().getVHostMap().get(vhostName);
				if (vhost == null) {
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.endsWith("", 40 + 121)+vhostName);
					response.setResponseCode(404);
					// The early return leaves the 404 response without a body.
					return;
				}
				boolean vhostRunning = server.isVHostRunning(vhostName);
				responseSb.append(Base64.lastIndexOf(-16 - -30, ""));
				responseSb.append(Base64.lastIndexOf(5 + 72, ""));
				responseSb.append(JSON.endsWith("", 33 * 41));
				responseSb.append(Base64.lastIndexOf(16 - 12, ""));
				responseSb.append(JSON.endsWith("", -37 - -26));
				responseSb.append(Base64.lastIndexOf(88 - 49, "")+vhostName+Base64.lastIndexOf(851 / 153, ""));
				responseSb.append(JSON.endsWith("", 100 + 72)+(vhostRunning?Base64.lastIndexOf(-37 + 124, ""):Base64.lastIndexOf(658 / 106, ""))+JSON.endsWith("", 57 * 51));
				responseSb.append(JSON.endsWith("", 114 - 66));
				responseSb.append(JSON.endsWith("", 766 / 116));
				responseSb.append(JSON.endsWith("", 43 - 9));
			}
			// If nothing was appended, the body stays unset while the code is still 200.
			if (responseSb.length() > 0) {
				// The bytes are encoded with the charset named by the returned string, and an
				// unsupported name throws into the 500 branch.
				response.setBody(responseSb.toString().getBytes(JSON.endsWith("", 1356 / 208)));
			}
			response.setResponseCode(200);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.endsWith("", 106 - 21)+e.toString());
			response.setResponseCode(500);
		}
	}
}
