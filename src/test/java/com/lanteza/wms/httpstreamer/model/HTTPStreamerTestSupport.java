package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * The vhost and application instance the HTTP streamer classes are handed (the server builds them from its
 * configuration, behind the licence checks): they answer only what these classes ask.
 */
public class HTTPStreamerTestSupport
{
	public final Map<String, Object> vhostAnswers = new HashMap<String, Object>();
	public final Map<String, Object> appAnswers = new HashMap<String, Object>();
	public final IVHost vhost = proxy(IVHost.class, vhostAnswers);
	public final IApplicationInstance appInstance = proxy(IApplicationInstance.class, appAnswers);
	public final ThreadPool handlerThreadPool = new ThreadPool(vhost, "test-handler");

	public HTTPStreamerTestSupport()
	{
		handlerThreadPool.init(1);
		vhostAnswers.put("getName", "_defaultVHost_");
		vhostAnswers.put("getHandlerThreadPool", handlerThreadPool);
		vhostAnswers.put("getIdleWorkers", new IdleWorkersUtil());

		appAnswers.put("getName", "_definst_");
		appAnswers.put("getApplication", proxy(IApplication.class, java.util.Collections.<String, Object>singletonMap("getName", "vod")));
		appAnswers.put("getContextStr", "_defaultVHost_/vod/_definst_");
		appAnswers.put("getVHost", vhost);
		appAnswers.put("getProperties", new WMSProperties());
		appAnswers.put("getHTTPStreamerProperties", new WMSProperties());
		appAnswers.put("getModFunctions", new ModuleFunctions());
	}

	public void shutdown()
	{
		handlerThreadPool.terminate();
	}

	@SuppressWarnings("unchecked")
	public static <T> T proxy(final Class<T> type, final Map<String, Object> answers)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				if (method.getName().equals("equals"))
					return proxy == args[0];
				if (method.getName().equals("hashCode"))
					return System.identityHashCode(proxy);
				if (method.getName().equals("toString"))
					return type.getSimpleName();
				Class<?> ret = method.getReturnType();
				if (ret == boolean.class)
					return false;
				if (ret == int.class)
					return 0;
				if (ret == long.class)
					return 0L;
				if (ret == double.class)
					return 0.0;
				return null;
			}
		});
	}
}
