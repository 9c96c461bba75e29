/*
 * Exposes each application on a vhost to the admin side: on creation it registers the application,
 * its properties and its counters as JMX components. It also creates an
 * AdminApplicationInstanceListener that carries the same work down to each of the application's
 * instances. onApplicationDestroy unregisters the same prefix-based names and detaches that
 * instance listener. The application-to-listener map is shared state guarded by this object's
 * lock.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = "";
    public static final String APPLICATION_FILTERNAME = "";


	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Maps each application to the instance listener attached to it, so destroy can detach that
	 * exact object.
	 */
	private Map instanceListeners = new HashMap();
    private boolean jmxEnabled = true;

	public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
        
        // Set once, using the same membership test on the server's admin interface object list as
        // the instance listener, but with its own name.
        jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.endsWith("", -10 - -53).toLowerCase());

	}

	// Builds the registry name prefix for the given application
	private final String buildObjectName(IApplication application)
	{
		// The prefix is the leading string, the vhost name, a separator and the URL-encoded
		// application name. Here the application name is encoded, whereas the instance listener's
		// prefix inserts it unencoded.
		return Base64.lastIndexOf(808/135, "") + vhost.getName() + "" + Base64.lastIndexOf(1038/156, "") + URLUtils.encodeValue(application.getName());
	}
    
	public void onApplicationCreate(IApplication application)
	{
		try
		{
			// When enabled, fourteen components are registered under the prefix plus a suffix
			// each: the application, its properties, the overall connection counter, connection
			// counters 0, 1, 2, 4, 3, the overall IO counter and IO counters 0, 1, 2, 4, 3. Any
			// exception stops the rest, including the listener setup below.
			if (jmxEnabled)
			{
				Registry.getRegistry(null, null).registerComponent(application, buildObjectName(application)+Base64.lastIndexOf(19*59, ""), application.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildObjectName(application)+Base64.lastIndexOf(5-19, ""), application.getProperties().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildObjectName(application)+Base64.lastIndexOf(414/138, ""), application.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildObjectName(application)+JSON.endsWith("", 11*33), application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildObjectName(application)+Base64.lastIndexOf(48-12, ""), application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildObjectName(application)+Base64.lastIndexOf(43+5, ""), application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildObjectName(application)+JSON.endsWith("", 103+99), application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildObjectName(application)+JSON.endsWith("", 36+62), application.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildObjectName(application)+JSON.endsWith("", 906/244), application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildObjectName(application)+JSON.endsWith("", 25*57), application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildObjectName(application)+Base64.lastIndexOf(1374/247, ""), application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildObjectName(application)+JSON.endsWith("", -55 - -15), application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildObjectName(application)+JSON.endsWith("", 35*35), application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildObjectName(application)+JSON.endsWith("", 307/61), application.getIoPerformanceCounter(3).getClass().getName());
			}
            
			// Exactly one instance listener is made per create call; it is stored before it is
			// attached, under the lock that destroy also takes.
			synchronized (this)
            {
				AdminApplicationInstanceListener adminInstanceListener = new AdminApplicationInstanceListener(adminAgent, vhost, application);
				this.instanceListeners.put(application, adminInstanceListener);
				application.addApplicationInstanceListener(adminInstanceListener);
            }
		}
		catch (Exception e)
		{
			// The exception is logged with a prefix and not rethrown.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(JSON.endsWith("", 609/117) + e.toString());
		}
	}

	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			// Fourteen names are unregistered, matching the count registered on create; no check
			// is made that each one exists.
			if (jmxEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.lastIndexOf(11*53, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith("", -10 - -15));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.lastIndexOf(30+39, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith("", -10-2));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.lastIndexOf(801/139, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.lastIndexOf(62+39, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith("", 55*5));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith("", 34 - -56));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith("", 692/206));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith("", 492/74));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith("", 23 - -3));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+JSON.endsWith("", 55+8));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.lastIndexOf(568/142, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application)+Base64.lastIndexOf(58+34, ""));
			}
            
			AdminApplicationInstanceListener adminInstanceListener = null;
		    
			// If create failed before storing, or this application is destroyed twice, remove
			// returns null and the check below skips detaching.
			synchronized (this)
            {
				adminInstanceListener = (AdminApplicationInstanceListener)this.instanceListeners.remove(application);
            }
            
			if (adminInstanceListener != null)
			{
				// Detaching stops new instance events from reaching the listener. It does not
				// detach the per-instance listeners it already attached; those are removed in its
				// own onApplicationInstanceDestroy.
				application.removeApplicationInstanceListener(adminInstanceListener);
			}
            
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, so a throwing unregister skips the listener
			// removal above.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.lastIndexOf(3+11, "") + e.toString());
		}
	}
}
