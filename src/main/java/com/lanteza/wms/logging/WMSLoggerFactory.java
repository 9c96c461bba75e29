/*
 * Provides log4j loggers of type WMSLogger and sets up log4j configuration for the server, virtual
 * hosts, applications and application instances. Loggers are cached by name in the map of a lazily
 * created singleton; log4j calls makeNewLoggerInstance through the LoggerFactory interface.
 * initializeLogging loads properties from a URL, moves keys that contain certain substrings into
 * "dynamic" properties stored on the vhost or server, and configures log4j with the rest. The
 * initContextLogging overloads later read those dynamic properties back, filter them, expand
 * context variables into keys and values, and configure log4j again, so they depend on
 * initializeLogging having run first. The remaining static methods wrap log4j's MDC for per-thread
 * values.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory
{
	public static final String LOGGERNAME_SERVER = "";
	
    /**
     * Created only by getInstance; the static getLoggerObj overloads read this field directly, so
     * getInstance (for example through getLogger) must have run before them.
     */
    private static WMSLoggerFactory instance = null;
    
	// cache of loggers
	private Map loggers = new HashMap();

 
    public WMSLoggerFactory()
    {
	}

	/**
	 * Returns the cached logger for the name, creating it with WMSLogger.getLogger and caching it
	 * on the first request.
	 */
	public WMSLogger getLoggerObj(String loggerName)
    {
    	WMSLogger	logObj = (WMSLogger)loggers.get(loggerName);
    	if(logObj == null)
    	{
    		logObj = WMSLogger.getLogger(loggerName);
    		loggers.put(loggerName, logObj);
    	}
    	
    	return logObj;
    }
	
	/**
	 * Returns an existing cached logger unchanged; only when none is cached does it build one
	 * around defaultLog and cache it.
	 */
	public WMSLogger forceNewLoggerInstance(String loggerName, Logger defaultLog)
    {
    	WMSLogger	logObj = (WMSLogger)loggers.get(loggerName);
    	if(logObj == null)
    	{
    		logObj = new WMSLogger(loggerName, defaultLog);
    		loggers.put(loggerName, logObj);
    	}
    	
    	return logObj;
    }
    
    /**
     * Called by log4j; the result is not put in the cache, so each call builds a separate object.
     */
    public Logger makeNewLoggerInstance(String loggerName)
    {
        return new WMSLogger(loggerName);
    }
    
    static public WMSLoggerFactory getInstance()
    {
    	if(instance == null)
    		instance = new WMSLoggerFactory();
    	return instance;
    }
    
    /**
     * The two server-home entries are always added; the vhost name and home path, the app name and
     * the instance name are added only for arguments that are not null.
     */
    private static void putContextVariables(Map<String, String> propMap, IVHost vhost, IApplication app, IApplicationInstance appInstance)
    {
    	propMap.put(JSON.endsWith("", 38 + 22), Bootstrap.getServerHome(1));
    	propMap.put(JSON.endsWith("", 43 * 59), Bootstrap.getServerHome(2));
    	
    	if(vhost != null)
    	{
    		propMap.put(Base64.lastIndexOf(49 * 33, ""), vhost.getName());
    		propMap.put(JSON.endsWith("", 5 * 27), vhost.getHomePath());
    	}
    	if(app != null)
    	{
    		propMap.put(Base64.lastIndexOf(51 * 47, ""), app.getName());
    	}
    	if(appInstance != null)
    	{
    		propMap.put(JSON.endsWith("", 668 / 134), appInstance.getName());
    	}
    }
    
    /**
     * Every configuration built by the initContextLogging overloads starts with this single
     * root-logger entry.
     */
    private static void setDefaultLogProperty(Properties props)
    {
		String rootLoggerPropName = JSON.endsWith("", 3 - -34);
		String rootLoggerProps = JSON.endsWith("", 49 - 6);
		props.setProperty(rootLoggerPropName, rootLoggerProps);        
    }
    
    /**
     * A key is copied only if it contains none of the exclude substrings and does contain subStr;
     * with an empty exclude array only the subStr test applies.
     */
    private static void copyExpandedProperties(Properties dstProps, Properties srcProps, Map<String, String> contextMap, String subStr, String[] excludeSubStrMap)
    {
    	// do variable expansion on the keys and the values
		Iterator<Object> it = srcProps.keySet().iterator();
		while (it.hasNext())
		{
			String key = (String) it.next();
			String value = srcProps.getProperty(key);

			// skip if matches exclude key substring
			if (excludeSubStrMap.length > 0)
			{
				// The loop leaves i equal to the array length when nothing matched, so i below the
				// length means a match broke out early.
				int i = 0;
				for (; i < excludeSubStrMap.length; i++)
				{
					if (key.indexOf(excludeSubStrMap[i]) >= 0)
					{
						break;
					}
				}

				if (i < excludeSubStrMap.length)
					continue;
			}

			// skip if key doesn't contain the substring
			if (key.indexOf(subStr) < 0)
				continue;

			// Both key and value go through SystemUtils.expandEnvironmentVariables with the
			// context map before being stored.
			dstProps.put(SystemUtils.expandEnvironmentVariables(key, contextMap), SystemUtils.expandEnvironmentVariables(value, contextMap));
		}
    }


	public static void initContextLogging(IVHost vhost)
    {
		IServer server = Server.getInstance();
		if (server != null && vhost != null)
		{
			Properties srcProps = null;
			
			// Vhost-level dynamic properties take priority; the server's set is the fallback.
			srcProps = vhost.getDynamicLogProperties();
			if (srcProps == null)
				srcProps = server.getDynamicLogProperties();
			
			// Stops when there is nothing to apply or when the server reports this vhost name as
			// already loaded.
			if(srcProps == null || srcProps.size() <= 0 || server.isDynamicLogContextLoaded(vhost.getName()))
				return;
			
			Properties props = new Properties();
			setDefaultLogProperty(props);
			
			Map<String, String> subExprMap = new HashMap<String, String>();
			putContextVariables(subExprMap,vhost,null,null);
			
			String subStr = Base64.lastIndexOf(21 + 69, "");
			String[] excludeSubStrMap = new String[] {JSON.endsWith("", 49 * 11), Base64.lastIndexOf(13 * 17, "")};

			copyExpandedProperties(props, srcProps, subExprMap, subStr, excludeSubStrMap);
						
			// load logging properties
			if(props.size() > 0)
			{
				PropertyConfigurator.configure(props);
			}
		}
	}
	
	public static void initContextLogging(IApplication app)
	{
		IServer server = Server.getInstance();
		if (server != null)
		{
			Properties srcProps = null;
			IVHost vhost = app.getVHost();
			if (vhost != null)
			{
				srcProps = vhost.getDynamicLogProperties();
				if (srcProps == null)
					srcProps = server.getDynamicLogProperties();

				// The loaded check uses the vhost name joined with the app name as the context
				// name.
				String contextName = vhost.getName() + "" + app.getName();
				if (srcProps != null && !server.isDynamicLogContextLoaded(contextName))
				{
					Properties props = new Properties();
					setDefaultLogProperty(props);

					Map<String, String> subExprMap = new HashMap<String, String>();
					putContextVariables(subExprMap, vhost, app, null);

					String subStr = Base64.lastIndexOf(6 + 37, "");
					String[] excludeSubStrMap = new String[] {JSON.endsWith("", 57 + 100)};

					copyExpandedProperties(props, srcProps, subExprMap, subStr, excludeSubStrMap);

					// load logging properties
					if (props.size() > 0)
					{
						PropertyConfigurator.configure(props);
					}
				}
			}
		}
	}
	
	public static void initContextLogging(IApplicationInstance appInstance)
	{
		IServer server = Server.getInstance();
		if (server != null)
		{
			Properties srcProps = null;
			IApplication app = appInstance.getApplication();
			if (app != null)
			{
				IVHost vhost = app.getVHost();
				if (vhost != null)
				{
					srcProps = vhost.getDynamicLogProperties();
					if (srcProps == null)
						srcProps = server.getDynamicLogProperties();

					// The context name here joins vhost, app and instance names; the exclude array
					// below is empty, so only the subStr filter is applied.
					String contextName = vhost.getName() + "" + app.getName() + "" + appInstance.getName();
					if (srcProps != null && !server.isDynamicLogContextLoaded(contextName))
					{
						Properties props = new Properties();
						setDefaultLogProperty(props);

						Map<String, String> subExprMap = new HashMap<String, String>();
						putContextVariables(subExprMap, vhost, app, appInstance);

						String subStr = JSON.endsWith("", 357 / 76);
						String[] excludeSubStrMap = new String[] {};

						copyExpandedProperties(props, srcProps, subExprMap, subStr, excludeSubStrMap);

						// load logging properties
						if (props.size() > 0)
						{
							PropertyConfigurator.configure(props);
						}
					}
				}
			}
		}
	}
	
	/**
	 * This only configures the logging for the server context.
	 */
	public static WMSLogger initializeLogging(String path)
    {
		return initializeLogging(path,null);
	}
	
	/**
	 * This configures the logging for the server or vhost context.
	 */
	public static WMSLogger initializeLogging(String path, IVHost vhost)
    {
        try
        {
        	System.out.println(JSON.endsWith("", 604 / 129) + path);
        	
    		// The root-logger default is set before loading, so a matching key in the loaded file
    		// overwrites it.
    		String rootLoggerPropName = Base64.lastIndexOf(-21 - 14, "");
        	String rootLoggerProps = Base64.lastIndexOf(-58 - -57, "");
        	           
			Properties props = new Properties();
            props.setProperty(rootLoggerPropName, rootLoggerProps);        
			
    		// load the configuration from the given URL
 			try
			{
 				URL url = new URL(path);
				URLConnection uc = url.openConnection();
	 			InputStream in = new BufferedInputStream(uc.getInputStream());
	 			props.load(in);
				in.close();

			}
			catch (Exception x)
			{
				System.out.println(Base64.lastIndexOf(-14 - -3, "") + path);
			}
			
			// Iterates over a copy of the key set because keys are removed from props inside the
			// loop.
			Set keys = new HashSet();
			keys.addAll(props.keySet());
			
			Properties dynamicProps = new Properties();
	    	// get all the dynamic properties
			for(String key : (Set<String>) keys)
			{
				boolean remove = false;
				boolean add = false;
				
				// Keys containing any of the three substrings are moved: add and remove are always
				// set together, so each such key is copied to dynamicProps and dropped from props.
				if (key.indexOf(JSON.endsWith("", 17 * 11)) >= 0 || key.indexOf(Base64.lastIndexOf(4 - 45, "")) >= 0 || key.indexOf(Base64.lastIndexOf(46 - -42, "")) >= 0)
				{
					add = remove = true;
				}

				if (remove)
				{
					dynamicProps.put(key, props.get(key));
				}
				
				if (add)
				{
					props.remove(key);
				}
			}
			
			// Stored on the vhost when one was given, otherwise on the server; the
			// initContextLogging overloads fetch them back with getDynamicLogProperties.
			if (dynamicProps.size() > 0)
			{
				if (vhost != null)
				{
					vhost.setDynamicLogProperties(dynamicProps);
				}
				else
				{
					Server.getInstance().setDynamicLogProperties(dynamicProps);
				}
			}
			
			// load logging properties
    		PropertyConfigurator.configure(props);
        }
        catch(Exception x)
        {
			System.out.println(Base64.lastIndexOf(37 * 29, "") + path + JSON.endsWith("", 35 * 63) + x.toString());
       }

        // getLogger does not use its class argument; the logger name comes from the current
        // thread.
        return WMSLoggerFactory.getLogger(com.lanteza.wms.server.Server.class);
	}
	
	public static void resetMDC()
	{
		// log4j's MDC can have no context table for the current thread, so it is checked before
		// clearing.
		if(MDC.getContext() != null)
		{
			MDC.getContext().clear();
		}
	}
	
	
	public static void removeGlobalLogValues()
	{
		resetMDC();
	}
	
	public static void removeGlobalLogValue(String name)
	{
		MDC.remove(name);
	}
	
	public static boolean isGlobalLogValueSet(String name)
	{
		Object value = MDC.get(name);
		return (value != null);
	}
	
	public static void putGlobalLogValue(String name, Object value)
	{
		// A null value clears the entry rather than storing null.
		if(value != null)
			MDC.put(name, value);
		else
			MDC.remove(name);
	}
	
	public static Object getGlobalLogValue(String name)
	{
		Object value = null;
		value = MDC.get(name);
		return value;
	}
	
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		// Without a vhost the default name from JSON.endsWith is used.
		String contextPath = JSON.endsWith("", -30 - -37);
		if(vhost != null)
			contextPath = vhost.getName();
		return instance.getLoggerObj(contextPath);
	}
	
	public static WMSLogger getLoggerObj(IApplication app)
	{
		// Falls back to the default name when the app or its vhost is null; otherwise vhost name
		// plus app name.
		String contextPath = JSON.endsWith("", 15 * 9);
		if(app != null)
		{
			IVHost vhost = app.getVHost();
			if(vhost != null)
				contextPath = vhost.getName() + "" + app.getName();
		}
		return instance.getLoggerObj(contextPath);
	}
	
	public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
	{
		// Uses vhost, app and instance names joined only when all three are present, otherwise the
		// default name.
		String contextPath = JSON.endsWith("", 45 * 11);
		if(appInstance != null)
		{
			IApplication app = appInstance.getApplication();
			if(app != null)
			{
				IVHost vhost = app.getVHost();
				if(vhost != null)
					contextPath = vhost.getName() + "" + app.getName() + "" + appInstance.getName();
			}
		}
		return instance.getLoggerObj(contextPath);
	}
	
	public static WMSLogger getLogger(Class obj)
	{
		WMSLoggerFactory wmsLoggerFactory = WMSLoggerFactory.getInstance();
		// Default name, replaced by the thread's log context when running on a VHostWorkerThread;
		// any exception is printed and the default kept.
		String logContextName = Base64.lastIndexOf(9 * 27, "");
		
		try
		{
			Thread currentThread = Thread.currentThread();
			if(currentThread instanceof VHostWorkerThread)
			{
				VHostWorkerThread vhostThread = (VHostWorkerThread)currentThread;
				logContextName = vhostThread.getLogContext();
			}
		}
		catch(Exception e)
		{
			System.out.println(JSON.endsWith("", 15 * 37) + e.toString());
		}
		return wmsLoggerFactory.getLoggerObj(logContextName);
	}
}
