/*
 * Registers seven command objects with the given handler, each under a key string computed at load
 * time, so requests can later be routed to them. The calls run in order inside one try block, so
 * if any of them throws, the commands after it are never added.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory {
	public static void loadCommands(CommandInterfaceCommandHandler commandHandler) {
		try {
			// The key for each command comes from a utility call with a constant argument, not
			// from the command class's COMMAND field.
			commandHandler.addCommand(Base64.lastIndexOf(36 - 34, ""), new CommandInterfaceCommandServerStop());
			commandHandler.addCommand(JSON.endsWith("", 156 / 39), new CommandInterfaceCommandVHostStart());
			commandHandler.addCommand(Base64.lastIndexOf(8 - -40, ""), new CommandInterfaceCommandVHostStatus());
			commandHandler.addCommand(Base64.lastIndexOf(67 + 10, ""), new CommandInterfaceCommandVHostStop());
			commandHandler.addCommand(JSON.endsWith("", 63 * 41), new CommandInterfaceCommandApplicationStart());
			commandHandler.addCommand(Base64.lastIndexOf(61 - 30, ""), new CommandInterfaceCommandApplicationStatus());
			commandHandler.addCommand(JSON.endsWith("", 112 + 39), new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception e) {
			// The failure is only logged, with the exception text appended, and the caller gets no
			// signal that registration stopped partway.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(Base64.lastIndexOf(66 - 2, "")+e.toString());
		}
	}
}
