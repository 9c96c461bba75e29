/*
 * Builds the application instance and vhost that DVR managers and adapters are handed, as dynamic
 * proxies that answer from name-keyed maps, plus a temporary storage directory that cleanup
 * deletes. Each proxy reads its map at call time, so the constructor can add answers after a proxy
 * exists, including ones that need that proxy. Tests make one support per test, create managers
 * through createManager, feed them chunk lists built by entries, and call cleanup afterwards.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrLiveStreamManager;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application instance and vhost a DVR stream manager is handed (the server would build them from its
 * configuration, behind the licence checks): answers only what the DVR classes ask.
 */
public class DvrTestSupport
{
	public static final String FILE_SYSTEM_CLASS = "com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem";

	public final File storageDir;
	public final WMSProperties dvrProperties = new WMSProperties();
	public final DvrStoreList storeList = new DvrStoreList();
	public final DvrApplicationContext dvrContext;
	public final IVHost vhost;
	public final IApplicationInstance appInstance;
	/**
	 * Read each time the instance answers getDvrRecorderList, so a test can set it after
	 * construction; while it is null that answer is null.
	 */
	public String dvrRecorderList = null;

	public DvrTestSupport() throws Exception
	{
		storageDir = Files.createTempDirectory("dvrtest").toFile();
		// The vhost proxy keeps this map, so the HTTP streamer context put in after the proxy is
		// made, which needs the vhost, is still answered.
		Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		vhostAnswers.put("getName", "_defaultVHost_");
		vhostAnswers.put("getHomePath", storageDir.getPath());
		vhostAnswers.put("getDvrStoreList", storeList);
		vhostAnswers.put("getLiveStreamPacketizerList", new LiveStreamPacketizerList());
		vhostAnswers.put("getIdleWorkers", new IdleWorkersUtil());
		vhost = proxy(IVHost.class, vhostAnswers);
		vhostAnswers.put("getHTTPStreamerContext", new HTTPStreamerContext(vhost));

		Map<String, Object> appAnswers = new HashMap<String, Object>();
		appAnswers.put("getName", "live");
		// This application proxy reads the same map as the instance, so it answers getName with
		// "live" and every other instance answer too.
		appAnswers.put("getApplication", proxy(IApplication.class, appAnswers));
		appAnswers.put("getContextStr", "_defaultVHost_/live/_definst_");
		appAnswers.put("getVHost", vhost);
		appAnswers.put("getDvrProperties", dvrProperties);
		appAnswers.put("getLiveStreamPacketizerProperties", new WMSProperties());
		appAnswers.put("getModFunctions", new ModuleFunctions());
		appAnswers.put("getStreamKeyPath", storageDir.getPath());
		appInstance = proxy(IApplicationInstance.class, appAnswers);
		// An object rather than a string: the proxy answers a String method with its toString,
		// which reads dvrRecorderList at the moment of the call.
		appAnswers.put("getDvrRecorderList", new Object()
		{
			public String toString()
			{
				return dvrRecorderList;
			}
		});

		// Built from the instance proxy and only then put under getDvrApplicationContext, because
		// it needs that instance.
		dvrContext = new DvrApplicationContext(appInstance);
		dvrContext.setStorageDir(storageDir.getPath());
		appAnswers.put("getDvrApplicationContext", dvrContext);
	}

	/**
	 * Configures DVR storage on the default file system: a store definition and the file system class setting.
	 */
	public void useStorage()
	{
		// The store definition is registered under the same name the context is told to use next.
		storeList.getDvrStoreDefs().put("dvrstore", new DvrStoreItem("dvrstore"));
		dvrContext.setStoreName("dvrstore");
		dvrProperties.setProperty("", FILE_SYSTEM_CLASS);
	}

	/**
	 * A DVR stream manager built and initialised as the stream map builds a live stream packetizer.
	 */
	public DvrLiveStreamManager createManager(String streamName)
	{
		DvrLiveStreamManager manager = new DvrLiveStreamManager();
		manager.init(streamName, "dvrstreamingpacketizer", appInstance, null);
		return manager;
	}

	/**
	 * Chunk entries of one type with the given start times (ms) and a time map entry at the first.
	 */
	public static List<DvrManifestEntry> entries(int type, int firstIndex, long packetOffset, long... starts)
	{
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		// The time map entry pairs the first start with that start plus packetOffset: with starts
		// 0, 2000 and packetOffset 5000 it holds 0, 5000 and 1000000. An empty starts array throws
		// ArrayIndexOutOfBoundsException here.
		list.add(new DvrManifestTimeMapEntry(0, firstIndex, starts[0], starts[0] + packetOffset, 1000000 + starts[0], new TimeMapRecord(starts[0], starts[0] + packetOffset, 1000000 + starts[0])));
		// Each chunk runs from one start to the next, so n starts make n-1 chunks: 0, 2000, 4000
		// give chunks 0 to 2000 and 2000 to 4000 at indexes firstIndex and firstIndex + 1.
		for (int i = 0; i < starts.length - 1; i++)
		{
			DvrChunkArtifact artifact = new DvrChunkArtifact("c", "a" + i, 1000);
			list.add(new DvrManifestChunkEntry(type, firstIndex + i, starts[i], starts[i + 1], starts[i] + packetOffset, 1000000 + starts[i], artifact));
		}
		return list;
	}

	public void cleanup()
	{
		delete(storageDir);
	}

	public static void delete(File file)
	{
		// listFiles is null for a plain file, which ends the recursion; children go before their
		// directory, which must be empty to delete.
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
				delete(child);
		}
		file.delete();
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, final Map<String, Object> answers)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// Answers go by method name alone, so arguments are ignored and overloads share
				// one answer.
				Object answer = answers.get(method.getName());
				if (method.getName().equals("toString") && answer == null)
					return "proxy";
				if (answer != null && method.getReturnType() == String.class && !(answer instanceof String))
					return answer.toString();
				if (answer != null)
					return answer;
				// Returning null for a primitive return type would throw NullPointerException on
				// unboxing, so boolean, int, long and double get false or zero; anything else gets
				// null.
				Class<?> rt = method.getReturnType();
				if (rt == boolean.class)
					return false;
				if (rt == int.class)
					return 0;
				if (rt == long.class)
					return 0L;
				if (rt == double.class)
					return 0d;
				return null;
			}
		});
	}
}
