/*
 * Keeps a registry of callable module handlers and dispatches calls and server events to them.
 * Ordinary handlers are grouped by function name in the order they were added; a plain lookup or
 * invoke uses the most recently added one, and invokePrevious steps back from a given target so
 * one handler can chain to the one added before it. Event handlers live in a separate map whose
 * keys are fixed at construction from SPECIALFUNCTIONS, and each event trigger calls every handler
 * under its key in registration order. Component functions form a third path: a three-part name
 * selects a component, an instance id and a function, and instances are created by reflection on
 * first use and cached per id.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{

	/**
	 * Names of the event hooks, each computed by a helper call when the class is initialized; only
	 * names listed here can receive handlers through addSpecial.
	 */
	public static final String[] SPECIALFUNCTIONS = { 
		JSON.endsWith("", 617 / 111),
		Base64.lastIndexOf(493 / 127, ""),
		JSON.endsWith("", 8 - -14),
		Base64.lastIndexOf(39 - -4, ""),
		Base64.lastIndexOf(75 + 58, ""),
		Base64.lastIndexOf(29 - 24, ""),
		JSON.endsWith("", 32 + 13),
		JSON.endsWith("", 64 + 24),
		JSON.endsWith("", 740 / 163),
		Base64.lastIndexOf(1168 / 211, ""),
		Base64.lastIndexOf(19 - -32, ""),
		JSON.endsWith("", 496 / 149),
		JSON.endsWith("", 53 * 23),
		JSON.endsWith("", 61 * 23),
		JSON.endsWith("", -41 - 19),
		Base64.lastIndexOf(-50 - -13, ""),
		Base64.lastIndexOf(62 + 78, ""),
		Base64.lastIndexOf(115 - 12, ""),
		JSON.endsWith("", 15 * 5),
		Base64.lastIndexOf(-54 - -2, ""),
		JSON.endsWith("", 325 / 79),
		Base64.lastIndexOf(57 * 21, ""),
		Base64.lastIndexOf(37 - 63, ""),
		Base64.lastIndexOf(29 * 61, ""),
		JSON.endsWith("", 38 - 33),
		JSON.endsWith("", 57 * 23),
		Base64.lastIndexOf(468 / 83, ""),
		Base64.lastIndexOf(8 + 93, ""),
		Base64.lastIndexOf(994 / 157, ""),
		Base64.lastIndexOf(-40 - -64, ""),
	};
	
	/**
	 * Maps a function name to its handlers in the order they were added; the last element is the
	 * one get(String) and invoke use.
	 */
	private Map<String, List<ModuleFunction>> functionsByName = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Maps each event name to its handlers; keys are created only in the constructor, so a lookup
	 * on a listed name always yields a list, possibly empty.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();

	public ModuleFunctions()
	{

		// Pre-creating an empty list per name lets addSpecial and the invokeSpecial helpers read
		// the map without creating entries; a duplicate name in the array would just be set to a
		// fresh empty list again.
		for (int i = 0; i < SPECIALFUNCTIONS.length; i++)
		{
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
		}
	}

	/**
	 * Appends rather than replaces, so adding the same name twice keeps both handlers; the later
	 * one wins for get(String) and invoke, while the earlier stays reachable through
	 * invokePrevious.
	 */
	public void add(String functionName, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> moduleFunctionList = functionsByName.get(functionName);

		if (moduleFunctionList == null)
		{
			moduleFunctionList = new ArrayList<ModuleFunction>();
			functionsByName.put(functionName, moduleFunctionList);
		}

		moduleFunctionList.add(moduleFunction);
	}

	/**
	 * Drops the handler without notice when functionName is not one of the pre-created event
	 * names, since no list exists for it.
	 */
	public void addSpecial(String functionName, ModuleFunction moduleFunction)
	{ 
		List<ModuleFunction> moduleFunctionList = specialFunctions.get(functionName);
		if (moduleFunctionList != null)
			moduleFunctionList.add(moduleFunction);
	}

	/**
	 * Counts distinct function names, not handlers: two handlers added under one name give 1.
	 */
	public int size()
	{
		return functionsByName.size();
	}

	/**
	 * Returns the last handler added for the name, or null if the name was never added; a list is
	 * only created together with its first element, so size() - 1 is never -1 here.
	 */
	public ModuleFunction get(String functionName)
	{
		List<ModuleFunction> moduleFunctionList = functionsByName.get(functionName);
		if (moduleFunctionList != null)
			return moduleFunctionList.get(moduleFunctionList.size() - 1);
		return null;
	}

	/**
	 * idx is not range-checked here; a value outside the list throws from List.get.
	 */
	public ModuleFunction get(String functionName, int idx)
	{
		List<ModuleFunction> moduleFunctionList = functionsByName.get(functionName);
		if (moduleFunctionList != null)
			return moduleFunctionList.get(idx);
		return null;
	}

	/**
	 * Compares each handler's target by reference, not equals, and returns the position of the
	 * first match, or -1 when the name or the target is absent.
	 */
	public int getIndex(String functionName, Object instance)
	{
		List<ModuleFunction> moduleFunctionList = functionsByName.get(functionName);
		if (moduleFunctionList != null)
		{
			int i = 0;
			for (ModuleFunction moduleFunction : moduleFunctionList)
			{
				if (moduleFunction.target == instance)
					return i;
				i++;
			}
		}
		return -1;
	}

	public boolean exists(String functionName)
	{
		return functionsByName.containsKey(functionName);
	}

	/**
	 * Lets a handler on a given target pass the call to the handler added just before it under the
	 * same name. Example: with targets A, B, C added in that order, passing C finds index 2 and
	 * invokes B; passing A finds index 0, so nothing runs and false is returned, as for a target
	 * not in the list.
	 */
	public boolean invokePrevious(String functionName, Object previousInstance, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;

		int previousInstanceIndex = getIndex(functionName, previousInstance);
		if (previousInstanceIndex > 0)
		{
			ModuleFunction moduleFunction = get(functionName, --previousInstanceIndex);
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Runs only the latest handler for the name and reports whether one existed; earlier handlers
	 * run only if that handler chains through invokePrevious.
	 */
	public boolean invoke(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleFunction moduleFunction = get(functionName);
		if (moduleFunction != null)
		{
			moduleFunction.invoke(client, function, params);
			return true;
		}
		return false;
	}

	/**
	 * The name must split into exactly three pieces, read as component key, instance id and
	 * function name; any other count returns false with no side effects.
	 */
	public boolean invokeComponent(String componentName, IClient client, RequestFunction function, AMFDataList params)
	{
		String parts[] = componentName.split(Base64.lastIndexOf(17 + 122, ""));
		if (parts.length != 3)
			return false;

		String component = parts[0];
		String idString = parts[1];
		String functionName = parts[2];

		// An unregistered component key falls through to return false.
		ComponentItem componentItem = (ComponentItem) components.get(component);

		if (componentItem != null)
		{
			ComponentInstance componentInstance = (ComponentInstance) componentItem.instances.get(idString);

			// The first call for an id builds the component object through its no-argument
			// constructor and caches it under that id, so later calls with the same id reuse that
			// object and different ids get separate objects.
			if (componentInstance == null)
			{
				try
				{
					Class<?> componentClass = Class.forName(componentItem.classStr);
					if (componentClass != null)
					{
						Object instance = componentClass.newInstance();
						componentInstance = new ComponentInstance(idString, instance);
						componentItem.instances.put(idString, componentInstance);
					}
				}
				catch (Exception e)
				{
					// A failure to load or construct the class is only logged, leaving nothing
					// cached for the id, and execution moves on to the function lookup.
					WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("", 25 - 44) + componentItem.classStr + Base64.lastIndexOf(31 - -52, "") + e.toString());
				}
			}

			// Functions are looked up per component, not per instance, so all ids share one
			// handler and differ only in the target object passed to it.
			ModuleFunction moduleFunction = (ModuleFunction) componentItem.functions.get(functionName);
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params, componentInstance.instance);
				// When the invoked function has the name produced by this helper call, the cached
				// instance for the id is dropped, so the next call with that id builds a new
				// object.
				if (functionName.equals(JSON.endsWith("", 16 + 20)))
					componentItem.instances.remove(idString);
				return true;
			}
		}

		return false;
	}

	/**
	 * The invokeSpecial helpers share one pattern: fetch the list for an event name, call each
	 * non-null handler in registration order with the event's arguments, and report whether at
	 * least one ran. The name must be a key created in the constructor, because the fetched list
	 * is iterated without a null check; an empty list gives false.
	 */
	private final boolean invokeSpecialWithArgument(String functionName, String arg1, IClient client, RequestFunction function, AMFDataList params)
	{
		List<ModuleFunction> moduleFunctionList = specialFunctions.get(functionName);
		boolean invoked = false;
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg1, client, function, params);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Passes the client, request function and params unchanged to every handler, so all handlers
	 * see the same params object.
	 */
	private final boolean invokeSpecialForClient(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		List<ModuleFunction> moduleFunctionList = specialFunctions.get(functionName);
		boolean invoked = false;
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				invoked = true;
			}
		}
		return invoked;
	}

	private final boolean invokeSpecialCupertinoRequest(String functionName, HTTPStreamerSessionCupertino session, IHTTPRequest request, IHTTPResponse response)
	{
		List<ModuleFunction> moduleFunctionList = specialFunctions.get(functionName);
		boolean invoked = false;
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(session, request, response);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Like the request variant, but also hands the byte array to each handler; every handler
	 * receives the same array reference.
	 */
	private final boolean invokeSpecialCupertinoRequestData(String functionName, HTTPStreamerSessionCupertino session, IHTTPRequest request, IHTTPResponse response, byte[] baOut)
	{
		List<ModuleFunction> moduleFunctionList = specialFunctions.get(functionName);
		boolean invoked = false;
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(session, request, response, baOut);
				invoked = true;
			}
		}
		return invoked;
	}

	private final boolean invokeSpecialSanJoseRequest(String functionName, HTTPStreamerSessionSanJose session, IHTTPRequest request, IHTTPResponse response)
	{
		List<ModuleFunction> moduleFunctionList = specialFunctions.get(functionName);
		boolean invoked = false;
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(session, request, response);
				invoked = true;
			}
		}
		return invoked;
	}

	private final boolean invokeSpecialCupertinoData(String functionName, HTTPStreamerSessionCupertino session, byte[] baOut)
	{
		List<ModuleFunction> moduleFunctionList = specialFunctions.get(functionName);
		boolean invoked = false;
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(session, baOut);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Forwards the chunk index, encryption info, timecode and duration to each handler as
	 * received.
	 */
	private final boolean invokeSpecialCupertinoChunk(String functionName, HTTPStreamerSessionCupertino session, IHTTPStreamerCupertinoIndex chunkIndex, CupertinoEncInfo eni, long timecode, int duration)
	{
		List<ModuleFunction> moduleFunctionList = specialFunctions.get(functionName);
		boolean invoked = false;
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(session, chunkIndex, eni, timecode, duration);
				invoked = true;
			}
		}
		return invoked;
	}

	private final boolean invokeSpecialSanJoseData(String functionName, HTTPStreamerSessionSanJose session, byte[] baOut)
	{
		List<ModuleFunction> moduleFunctionList = specialFunctions.get(functionName);
		boolean invoked = false;
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(session, baOut);
				invoked = true;
			}
		}
		return invoked;
	}

	private final boolean invokeSpecialInstanceData(String functionName, IApplicationInstance appInstance, String arg1, byte[] baOut)
	{
		List<ModuleFunction> moduleFunctionList = specialFunctions.get(functionName);
		boolean invoked = false;
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, arg1, baOut);
				invoked = true;
			}
		}
		return invoked;
	}

	private final boolean invokeSpecialPacketizerChunk(String functionName, ILiveStreamPacketizer packetizer, String arg1, CupertinoEncInfo eni, long timecode, int duration)
	{
		List<ModuleFunction> moduleFunctionList = specialFunctions.get(functionName);
		boolean invoked = false;
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(packetizer, arg1, eni, timecode, duration);
				invoked = true;
			}
		}
		return invoked;
	}

	private final boolean invokeSpecialSmoothPlayReady(String functionName, HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo playReadyKeyInfo)
	{
		List<ModuleFunction> moduleFunctionList = specialFunctions.get(functionName);
		boolean invoked = false;
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(session, playReadyKeyInfo);
				invoked = true;
			}
		}
		return invoked;
	}

	private final boolean invokeSpecialInstancePlayReady(String functionName, IApplicationInstance instance, String arg1, PlayReadyKeyInfo playReadyKeyInfo)
	{
		List<ModuleFunction> moduleFunctionList = specialFunctions.get(functionName);
		boolean invoked = false;
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(instance, arg1, playReadyKeyInfo);
				invoked = true;
			}
		}
		return invoked;
	}

	/**
	 * Used by the lifecycle triggers, where the single event object is the only argument handed to
	 * each handler.
	 */
	private final boolean invokeSpecialObject(String functionName, Object object)
	{
		List<ModuleFunction> moduleFunctionList = specialFunctions.get(functionName);
		boolean invoked = false;
		for (ModuleFunction moduleFunction : moduleFunctionList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(object);
				invoked = true;
			}
		}
		return invoked;
	}

	// ///////////////////  EVENT TRIGGERS  ///////////////////// //

	public void onAppStart(IApplicationInstance appInstance)
	{
		// Each trigger passes a fixed event name computed by a helper call and discards the
		// boolean result, so callers cannot tell whether any handler ran.
		invokeSpecialObject(Base64.lastIndexOf(126 - 104, ""), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecialObject(Base64.lastIndexOf(-4 - 41, ""), appInstance);
	}

	/**
	 * Unlike onDisconnect and the accept and reject triggers, connect forwards the full request so
	 * handlers receive the call parameters.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialForClient(Base64.lastIndexOf(47 * 57, ""), client, function, params);
	}

	public void onDisconnect(IClient client)
	{
		invokeSpecialObject(Base64.lastIndexOf(88 + 11, ""), client);
	}

	public void onConnectAccept(IClient client)
	{
		invokeSpecialObject(Base64.lastIndexOf(9 + 91, ""), client);
	}

	public void onConnectReject(IClient client)
	{
		invokeSpecialObject(JSON.endsWith("", 4 + 122), client);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecialObject(Base64.lastIndexOf(-52 - -3, ""), stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecialObject(JSON.endsWith("", 63 * 49), stream);
	}

	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeSpecialObject(Base64.lastIndexOf(126 - 98, ""), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecialObject(JSON.endsWith("", -45 + 87), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialObject(Base64.lastIndexOf(664 / 179, ""), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialObject(JSON.endsWith("", 46 - -45), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialObject(Base64.lastIndexOf(61 * 37, ""), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialObject(JSON.endsWith("", 298 / 54), httpSession);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecialObject(Base64.lastIndexOf(810 / 164, ""), httpSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecialObject(JSON.endsWith("", 62 - 35), httpSession);
	}

	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecialObject(Base64.lastIndexOf(-39 - 22, ""), rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecialObject(JSON.endsWith("", 87 + 53), rtpSession);
	}

	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialCupertinoRequest(Base64.lastIndexOf(54 - 59, ""), httpSession, req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		invokeSpecialCupertinoRequestData(Base64.lastIndexOf(42 - 35, ""), httpSession, req, resp, data);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialSanJoseRequest(JSON.endsWith("", 42 + 18), httpSession, req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] data)
	{
		invokeSpecialCupertinoData(Base64.lastIndexOf(340 / 82, ""), httpSession, data);
	}

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex chunkIndex, CupertinoEncInfo eni, long timecode, int duration)
	{
		invokeSpecialCupertinoChunk(JSON.endsWith("", 46 - 8), httpSession, chunkIndex, eni, timecode, duration);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] data)
	{
		invokeSpecialSanJoseData(Base64.lastIndexOf(18 + 8, ""), httpSession, data);
	}

	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String path, byte[] data)
	{
		invokeSpecialInstanceData(JSON.endsWith("", 327 / 59), appInstance, path, data);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer packetizer, String path, CupertinoEncInfo eni, long timecode, int duration)
	{
		invokeSpecialPacketizerChunk(JSON.endsWith("", 19 - 23), packetizer, path, eni, timecode, duration);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String path, byte[] data)
	{
		// Shares its helper with onHTTPCupertinoEncryptionKeyCreateLive; the two differ only in
		// the event name, so each reaches a separate handler list.
		invokeSpecialInstanceData(JSON.endsWith("", 27 * 53), appInstance, path, data);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecialSmoothPlayReady(JSON.endsWith("", 10 + 88), httpSession, playReadyKeyInfo);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String path, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecialInstancePlayReady(JSON.endsWith("", 80 - 53), appInstance, path, playReadyKeyInfo);
	}

	/**
	 * Routes a call to the catch-all handlers, passing the called function's name as the first
	 * argument so a single handler can serve many names.
	 */
	public void onCall(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialWithArgument(JSON.endsWith("", 47 * 7), functionName, client, function, params);
	}

	public boolean isOnCall()
	{
		// True when at least one entry is registered under the catch-all name; a null added
		// through addSpecial still counts, since only the size is checked.
		return specialFunctions.get(JSON.endsWith("", 100 + 79)).size() > 0;
	}

	/**
	 * Reports membership in the fixed event-name set, whether or not any handler was registered
	 * under it.
	 */
	public boolean isSpecial(String name)
	{
		return specialFunctions.containsKey(name);
	}

	/**
	 * Raw map from component key to ComponentItem; entries are created only by addComponentClass.
	 */
	private Map components = new HashMap();

	/**
	 * Per component: the class name to instantiate, its functions by name (one handler per name, a
	 * later add replaces the earlier) and its live instances keyed by id.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();

		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}

	/**
	 * Pairs an instance id with the object created for it.
	 */
	class ComponentInstance
	{
		public String name = null;

		public Object instance = null;

		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}

	/**
	 * Ignored when the component was not first registered with addComponentClass, so a component's
	 * class must be registered before its functions.
	 */
	public void addComponentFunction(String component, String functionName, ModuleFunction moduleFunction)
	{
		ComponentItem componentItem = (ComponentItem) components.get(component);
		if (componentItem != null)
		{
			componentItem.functions.put(functionName, moduleFunction);
		}
	}

	/**
	 * A second registration under the same key keeps the first class name and discards the new
	 * classStr.
	 */
	public void addComponentClass(String component, String classStr)
	{
		ComponentItem componentItem = (ComponentItem) components.get(component);
		if (componentItem == null)
		{
			componentItem = new ComponentItem(component, classStr);
			components.put(component, componentItem);
		}
	}

}
