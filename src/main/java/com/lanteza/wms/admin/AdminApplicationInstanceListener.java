/*
 * Exposes each application instance to the admin side as it is created and destroyed: it registers
 * the instance and its counters and stream manager as JMX components, and attaches five admin
 * listeners that report the instance's events. onApplicationInstanceCreate and
 * onApplicationInstanceDestroy form a pair. Destroy unregisters names built from the same prefix
 * and looks up the listeners that create stored in the five maps. Those maps are the only shared
 * mutable state, and every access to them is synchronized on this object.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
    public static final String APPLICATIONINSTANCE_FILTERNAME = "";


	/**
	 * These three values are handed unchanged to every per-instance listener; the vhost and
	 * application names also form part of the registry name prefix.
	 */
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * This map and the four below are keyed by application instance and hold the listener attached
	 * to it, so destroy can detach the very same object; they are plain HashMaps and are only
	 * touched inside synchronized (this).
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
    private Map mediaCasterListeners = new HashMap();
    private boolean jmxEnabled = true;

	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;

		// The flag is set once here, from whether the server's admin interface object list
		// contains a lowercased name, so a change to that list later does not affect a listener
		// already built.
		jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.endsWith("", 5*55).toLowerCase());
	}

	// Builds the registry name prefix for the given application instance
	private final String buildObjectName(IApplicationInstance appInstance)
	{
		// The prefix is assembled as: leading string, vhost name, separator, application name,
		// separator, instance name; only the instance name is URL-encoded, and the vhost and
		// application names go in as they are.
		return Base64.lastIndexOf(57*39, "") + vhost.getName() + "" + JSON.endsWith("", 5*21) + application.getName() + "" + JSON.endsWith("", 916/216) + URLUtils.encodeValue(appInstance.getName());
	}
    
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		try
		{
			// When enabled, fifteen components are registered, each under the prefix plus its own
			// suffix and typed by its runtime class name: the instance, its properties, the
			// overall connection counter, connection counters 0, 1, 2, 4, 3, the overall IO
			// counter, IO counters 0, 1, 2, 4, 3, and the media caster stream manager.
			if (jmxEnabled)
			{
				// Registrations and listener setup share one try block, so an exception from any
				// registration skips the remaining registrations and all listener attachment for
				// this instance, and the catch below only logs it.
				Registry.getRegistry(null, null).registerComponent(appInstance, buildObjectName(appInstance)+Base64.lastIndexOf(26-43, ""), appInstance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildObjectName(appInstance)+Base64.lastIndexOf(7*47, ""), appInstance.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildObjectName(appInstance)+Base64.lastIndexOf(21-51, ""), appInstance.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildObjectName(appInstance)+Base64.lastIndexOf(-55 - -19, ""), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildObjectName(appInstance)+Base64.lastIndexOf(1 - -62, ""), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildObjectName(appInstance)+Base64.lastIndexOf(70+104, ""), appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildObjectName(appInstance)+JSON.endsWith("", 43*7), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildObjectName(appInstance)+JSON.endsWith("", 217/45), appInstance.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), buildObjectName(appInstance)+Base64.lastIndexOf(1269/184, ""), appInstance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), buildObjectName(appInstance)+JSON.endsWith("", 11 - -23), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), buildObjectName(appInstance)+JSON.endsWith("", 12+97), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), buildObjectName(appInstance)+JSON.endsWith("", 18+109), appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), buildObjectName(appInstance)+JSON.endsWith("", 310/55), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), buildObjectName(appInstance)+Base64.lastIndexOf(-5-46, ""), appInstance.getIOPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), buildObjectName(appInstance)+Base64.lastIndexOf(594/192, ""), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}
            
			// The lock is held while all five listeners are stored and attached, so a concurrent
			// destroy for the same instance, which takes the same lock, sees either none or all of
			// them.
			synchronized (this)
			{
				AdminClientListener adminClientListener = new AdminClientListener(adminAgent, vhost, application, appInstance);
				this.clientListeners.put(appInstance, adminClientListener);
	            appInstance.addClientListener(adminClientListener);

			    AdminMediaStreamListener adminStreamListener = new AdminMediaStreamListener(adminAgent, vhost, application, appInstance);
				this.mediaStreamListeners.put(appInstance, adminStreamListener);
	            appInstance.addMediaStreamListener(adminStreamListener);

			    AdminSharedObjectListener adminSharedObjectListener = new AdminSharedObjectListener(adminAgent, vhost, application, appInstance);
				this.sharedObjectListeners.put(appInstance, adminSharedObjectListener);
				// The same listener object is added twice, once for each flag value, and destroy
				// removes it under both values.
				appInstance.addSharedObjectListener(adminSharedObjectListener, false);
				appInstance.addSharedObjectListener(adminSharedObjectListener, true);

				AdminModuleListener adminModuleListener = new AdminModuleListener(adminAgent, vhost, application, appInstance);
				this.moduleListeners.put(appInstance, adminModuleListener);
	    		appInstance.addModuleListener(adminModuleListener);

				AdminMediaCasterListener adminMediaCasterListener = new AdminMediaCasterListener(adminAgent, vhost, application, appInstance);
				this.mediaCasterListeners.put(appInstance, adminMediaCasterListener);
			    appInstance.addMediaCasterListener(adminMediaCasterListener);
			}
		}
		catch (Exception e)
		{
			// The failure is logged as a prefix plus e.toString() and not rethrown, so the caller
			// carries on as if the instance had been set up.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(JSON.endsWith("", 647/132) + e.toString());
		}
	}

	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			// The fifteen unregister calls rebuild the prefix each time and do not check whether
			// the matching registration ever succeeded.
			if (jmxEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.lastIndexOf(72-65, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.endsWith("", 82+23));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.lastIndexOf(53*55, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.endsWith("", 8-50));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.endsWith("", 35*51));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.endsWith("", 324/63));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+Base64.lastIndexOf(213/52, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.endsWith("", 27*53));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.endsWith("", 34 - -4));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.endsWith("", 51*29));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.endsWith("", 35*29));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.endsWith("", 7*29));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.endsWith("", 33*39));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.endsWith("", 55+27));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+JSON.endsWith("", 14-12));
			}
			AdminClientListener adminClientListener = null;
            AdminMediaStreamListener adminStreamListener = null;
            AdminSharedObjectListener adminSharedObjectListener = null;
            AdminModuleListener adminModuleListener = null;
            AdminMediaCasterListener adminMediaCasterIntf = null;

			// Entries are removed under the lock, but the listeners are detached outside it. If
			// create failed before storing, or destroy runs twice for one instance, remove returns
			// null and the checks below skip detaching.
			synchronized (this)
            {
				adminClientListener = (AdminClientListener)this.clientListeners.remove(appInstance);
				adminStreamListener = (AdminMediaStreamListener)this.mediaStreamListeners.remove(appInstance);
				adminSharedObjectListener = (AdminSharedObjectListener)this.sharedObjectListeners.remove(appInstance);
				adminModuleListener = (AdminModuleListener)this.moduleListeners.remove(appInstance);
				adminMediaCasterIntf = (AdminMediaCasterListener)this.mediaCasterListeners.remove(appInstance);
            }

			if (adminClientListener != null)
				appInstance.removeClientListener(adminClientListener);

            if (adminStreamListener != null)
				appInstance.removeMediaStreamListener(adminStreamListener);
            
            if (adminModuleListener != null)
            	appInstance.removeModuleListener(adminModuleListener);
	        
            if (adminMediaCasterIntf != null)
            	appInstance.removeMediaCasterListener(adminMediaCasterIntf);
            
            // Removal covers both flag values that create used when adding this listener.
            if (adminSharedObjectListener != null)
            {
            	appInstance.removeSharedObjectListener(adminSharedObjectListener, false);
            	appInstance.removeSharedObjectListener(adminSharedObjectListener, true);
            }
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, so a failed unregister also skips the listener
			// removal that follows it.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(JSON.endsWith("", 27*55) + e.toString());
		}
	}
}
