/*
 * Dispatches the complete messages of a client by type: shared object messages (19, 16) become
 * SharedObjectActions calls, and call messages (20, 17, 18, 15) are matched by their first AMF
 * value to results of the server's own calls, the connect command or module functions. Connect
 * resolves the application instance, runs the module hooks and the connection counter under the
 * vhost's application write lock, and queues a _result or _error on the client's response list.
 */
package com.lanteza.wms.request;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Iterator;
import java.util.List;

/**
 * Carries out the messages a client sent: the connect command, results of the server's calls,
 * calls of module functions (createStream, play, publish, ...) and shared object messages.
 */
public class RequestProcessFunctions
{
	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		for (Iterator iter = functions.iterator(); iter.hasNext();)
		{
			RequestFunction function = (RequestFunction)iter.next();
			// Partial messages are skipped, not removed from the list; messages of other types are
			// ignored.
			if (function.isPartial())
				continue;
			try
			{
				int type = function.getType();
				if (type == 19 || type == 16)
					processSharedObjectMessage(client, function);
				else if (type == 20 || type == 17 || type == 18 || type == 15)
					processCall(vhost, client, function);
			}
			catch (Exception e)
			{
				// An exception in one message is logged with the client id and the loop goes on
				// with the next.
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions.processFunctions: " + client.getClientId() + ": " + e.toString());
			}
		}
	}

	private static void processCall(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// A body whose first value is not a string name is dropped without a reply.
		if (params.size() == 0 || params.get(0).getType() != AMFData.DATA_TYPE_STRING)
			return;
		String functionName = params.getString(0);
		// Only commands (20, 17) can be results or connect and only they get a method-not-found
		// error; data messages (18, 15) go to the modules alone.
		boolean isCommand = function.getType() == 20 || function.getType() == 17;

		if (isCommand && (functionName.equals("_result") || functionName.equals("_error")))
			client.getCallResults().handleResult(client, function, params);
		else if (isCommand && functionName.equals("connect"))
			connect(vhost, client, function, params);
		else
		{
			IApplicationInstance appInstance = client.getAppInstance();
			ModuleFunctions modFunctions = appInstance == null ? null : appInstance.getModFunctions();
			if (modFunctions == null)
				return;
			// The plain name is tried first; a name with a dot after its first character, such as
			// "comp.method", is then tried as a component call, but ".method" is not.
			boolean invoked = modFunctions.invoke(functionName, client, function, params);
			if (!invoked && functionName.indexOf('.') > 0)
				invoked = modFunctions.invokeComponent(functionName, client, function, params);
			if (!invoked && isCommand)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).warn("RequestProcessFunctions.processCall: method not found: " + functionName);
				// Replies only when the second value is a positive number transaction id; an id of
				// 0 or a missing id gets no answer.
				if (params.size() > 1 && params.get(1).getType() == AMFData.DATA_TYPE_NUMBER && ((AMFDataItem)params.get(1)).doubleValue() > 0)
					sendStatus(client, "_error", ((AMFDataItem)params.get(1)).doubleValue(), "error", "NetConnection.Call.Failed", "Method not found (" + functionName + ").");
			}
		}
	}

	private static void sendStatus(Client client, String name, double id, String level, String code, String description)
	{
		ResponseFunction resp = new ResponseFunction(client);
		resp.createDefaultMessage(name, id);
		AMFDataObj info = new AMFDataObj();
		info.put("level", level);
		info.put("code", code);
		info.put("description", description);
		info.put("clientid", (double)client.getClientId());
		resp.addBody(info);
		client.getRespFunctions().add(resp);
	}

	/**
	 * The connect command: [connect, transaction id, {app, flashVer, swfUrl, tcUrl, pageUrl,
	 * objectEncoding}, arguments]. Joins the client to the application instance the app names
	 * ("application[/instance][?query]"), lets the modules decide (onConnect) and counts the
	 * connection, then answers with _result or _error.
	 */
	private static void connect(IVHost vhost, Client client, RequestFunction function, AMFDataList params)
	{
		double transactionId = params.getDouble(1);
		// A missing or non-object command value becomes an empty object, so app is "" and the
		// connect fails as InvalidApp.
		AMFDataObj command = params.get(2) instanceof AMFDataObj ? params.getObject(2) : new AMFDataObj();
		String app = command.getString("app");
		if (app == null)
			app = "";
		if (command.getString("flashVer") != null)
			client.setFlashVer(command.getString("flashVer"));
		if (command.getString("pageUrl") != null)
			client.setPageUrl(command.getString("pageUrl"));
		if (command.getString("swfUrl") != null)
			client.setReferrer(command.getString("swfUrl"));
		if (command.getString("tcUrl") != null)
			client.setUri(command.getString("tcUrl"));
		client.setObjectEncoding(command.getInt("objectEncoding"));

		// The query is cut off before the instance is split: "live/room1?token=a" gives query
		// "token=a", appName "live" and instance "room1"; "live" alone gives instance "", and
		// "a/b/c" gives instance "b/c".
		int idx = app.indexOf('?');
		if (idx >= 0)
		{
			client.setQueryStr(app.substring(idx + 1));
			app = app.substring(0, idx);
		}
		String appName = app;
		String appInstanceName = "";
		idx = app.indexOf('/');
		if (idx >= 0)
		{
			appName = app.substring(0, idx);
			appInstanceName = app.substring(idx + 1);
		}

		IApplication application = appName.length() == 0 ? null : vhost.getApplication(appName);
		IApplicationInstance appInstance = application == null ? null : application.getAppInstance(ApplicationInstance.fixName(appInstanceName));
		// An unknown application gets an InvalidApp _error and the shutdown flag, with no module
		// hooks and no counting.
		if (appInstance == null)
		{
			sendStatus(client, "_error", transactionId, "error", "NetConnection.Connect.InvalidApp", "Application (" + appName + ") is not defined.");
			client.setShutdownClient(true);
			return;
		}

		// The client is bound to the instance before the vhost notice and onConnect, so both see
		// it.
		client.init(appInstance);
		VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);
		appInstance.getModFunctions().onConnect(client, function, params);

		// The counter is asked only if the client still accepts the connection after onConnect;
		// otherwise the reject path runs without it.
		boolean accept = client.isAcceptConnection() && validateNewConnection(appInstance, client);
		if (accept)
		{
			// The accepted connection is counted before the _result is queued; capabilities and
			// mode are fixed values.
			countConnection(appInstance, client, true);
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage("_result", transactionId);
			AMFDataObj properties = new AMFDataObj();
			properties.put("capabilities", 31.0);
			properties.put("mode", 1.0);
			resp.addBody(properties);
			AMFDataObj info = new AMFDataObj();
			info.put("level", "status");
			info.put("code", "NetConnection.Connect.Success");
			info.put("description", "Connection succeeded.");
			info.put("objectEncoding", (double)client.getObjectEncoding());
			info.put("clientid", (double)client.getClientId());
			if (client.getAcceptConnectionObj() != null)
				info.put("application", client.getAcceptConnectionObj());
			resp.addBody(info);
			client.getRespFunctions().add(resp);
			// The module and instance accept hooks run after the reply is queued.
			appInstance.getModFunctions().onConnectAccept(client);
			((ApplicationInstance)appInstance).notifyClientAccept(client);
		}
		else
		{
			countConnection(appInstance, client, false);
			String description = client.getAcceptConnectionDescription();
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage("_error", transactionId);
			// When the client holds an extended object it becomes the error body, so its other
			// keys are sent too while level, code, description and clientid are overwritten on it.
			AMFDataObj info = client.getAcceptConnectionExObj() != null ? client.getAcceptConnectionExObj() : new AMFDataObj();
			info.put("level", "error");
			info.put("code", "NetConnection.Connect.Rejected");
			info.put("description", description == null ? "Connection failed." : description);
			info.put("clientid", (double)client.getClientId());
			if (client.getAcceptConnectionObj() != null)
				info.put("application", client.getAcceptConnectionObj());
			resp.addBody(info);
			client.getRespFunctions().add(resp);
			appInstance.getModFunctions().onConnectReject(client);
			((ApplicationInstance)appInstance).notifyClientReject(client);
			// Shutdown is flagged after the _error is queued and after the reject hooks.
			client.setShutdownClient(true);
		}
	}

	/**
	 * Asks the application instance's connection counter and so the licence validators, which check
	 * the key.
	 */
	private static boolean validateNewConnection(IApplicationInstance appInstance, Client client)
	{
		// Each call copies lc into a fresh array, so the counter never receives the shared static
		// array itself.
		byte[] key = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
		// The vhost's application write lock is held for the check; an exception counts as a
		// rejection.
		appInstance.getVHost().getApplicationLock().writeLock().lock();
		try
		{
			return appInstance.getConnectionCounter().validateNewConnection(client.getConnectionHolder(), key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions.validateNewConnection: " + e.toString());
			return false;
		}
		finally
		{
			appInstance.getVHost().getApplicationLock().writeLock().unlock();
		}
	}

	private static void countConnection(IApplicationInstance appInstance, Client client, boolean accept)
	{
		appInstance.getVHost().getApplicationLock().writeLock().lock();
		try
		{
			// Counting takes the write lock again in its own section; a failure is only logged and
			// the connect goes on.
			byte[] key = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			if (accept)
				appInstance.getConnectionCounter().acceptConnection(client.getConnectionHolder(), key);
			else
				appInstance.getConnectionCounter().rejectConnection(client.getConnectionHolder(), 0, key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions.countConnection: " + e.toString());
		}
		finally
		{
			appInstance.getVHost().getApplicationLock().writeLock().unlock();
		}
	}

	/**
	 * A shared object message: [name][version][persistent flag 2][reserved] then events, each
	 * [type][length][data]: 1 use, 2 release, 3 request change ([slot name][value]), 6 send
	 * ([handler name][arguments]), 10 request remove ([slot name]). AMF3 messages (16) start with a 0.
	 */
	private static void processSharedObjectMessage(Client client, RequestFunction function)
	{
		if (client.getAppInstance() == null)
			return;
		byte[] data = function.getData();
		// The AMF3 form (16) has one leading byte before the name.
		int pos = function.getType() == 16 ? 1 : 0;
		// One deserialize context serves every event of this message.
		AMFDataContextDeserialize context = AMFData.createContextDeserialize();
		int nameLen = BufferUtils.byteArrayToInt(data, pos, 2);
		String soName = new String(data, pos + 2, nameLen, java.nio.charset.StandardCharsets.UTF_8);
		// Skips the 2-byte length, the name and the 4-byte version, then after the flag word skips
		// it and the reserved word: for the name "so" in AMF0 the flag is at 8 and the first event
		// at 16.
		pos += 2 + nameLen + 4;
		boolean persistent = BufferUtils.byteArrayToInt(data, pos, 4) == 2;
		pos += 8;
		// Each event needs 5 bytes for its type and length; shorter trailing bytes are ignored, as
		// are events after a negative length.
		while (pos + 5 <= data.length)
		{
			int eventType = data[pos] & 0xff;
			int eventLen = BufferUtils.byteArrayToInt(data, pos + 1, 4);
			if (eventLen < 0)
				break;
			int eventPos = pos + 5;
			// pos moves to the event's end before the switch, so each case reads up to pos and an
			// unknown type is passed over by its length.
			pos = eventPos + eventLen;
			switch (eventType)
			{
				case 1:
					SharedObjectActions.connect(client, soName, persistent, context);
					break;
				case 2:
					SharedObjectActions.disconnect(client, soName, persistent, context);
					break;
				case 3:
				{
					// The value is whatever follows the slot name up to the event's end, passed
					// undecoded: eventLen 10 with slot "ab" leaves 6 value bytes.
					int slotLen = BufferUtils.byteArrayToInt(data, eventPos, 2);
					String slotName = new String(data, eventPos + 2, slotLen, java.nio.charset.StandardCharsets.UTF_8);
					int valuePos = eventPos + 2 + slotLen;
					byte[] value = new byte[pos - valuePos];
					System.arraycopy(data, valuePos, value, 0, value.length);
					SharedObjectActions.setValue(client, soName, persistent, slotName, value, context);
					break;
				}
				case 6:
				{
					// the handler name is an AMF0 string: marker 2, length, bytes
					int handlerLen = BufferUtils.byteArrayToInt(data, eventPos + 1, 2);
					// The arguments are the raw bytes after the handler name up to the event's
					// end.
					String handlerName = new String(data, eventPos + 3, handlerLen, java.nio.charset.StandardCharsets.UTF_8);
					int argsPos = eventPos + 3 + handlerLen;
					byte[] args = new byte[pos - argsPos];
					System.arraycopy(data, argsPos, args, 0, args.length);
					SharedObjectActions.send(client, soName, persistent, handlerName, args, context);
					break;
				}
				case 10:
				{
					int slotLen = BufferUtils.byteArrayToInt(data, eventPos, 2);
					SharedObjectActions.delete(client, soName, persistent, new String(data, eventPos + 2, slotLen, java.nio.charset.StandardCharsets.UTF_8), context);
					break;
				}
				default:
					WMSLoggerFactory.getLogger(RequestProcessFunctions.class).warn("RequestProcessFunctions.processSharedObjectMessage: unknown event: " + eventType);
					break;
			}
		}
	}
}
