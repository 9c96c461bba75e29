/*
 * Registers each shared object with the commons-modeler Registry when it is created and
 * unregisters it when it is destroyed, so the admin interface can reach it. Both calls name the
 * object through buildSharedObjectName, which joins the vhost name, the URL-encoded application
 * and instance names, a segment that depends on persistence, and the object's own name. Register
 * and unregister must therefore build identical strings for the same object. The enabled flag is
 * fixed at construction and gates both calls; connect and disconnect events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	
	public AdminSharedObjectListener(final AdminAgent agent, final IVHost vhost, final IApplication application, final IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Registration is on only if the server's admin interface object list contains this
		// lower-cased key; the flag is read once, so later changes to that list do not reach this
		// listener.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf(51 * 7, "").toLowerCase());
	}

	
	private final String buildSharedObjectName(final ISharedObject sharedObject)
	{
		// Persistent and temporary objects get different segments before the name, so two shared
		// objects with the same name but different persistence map to different registry names.
		return       Base64.lastIndexOf(912 / 179, "")
				+    vhost.getName() + ""
				+    Base64.lastIndexOf(68 - 38, "")
				+    URLUtils.encodeValue(application.getName()) + ""
				+    JSON.endsWith("", 1 + 36)
				+    URLUtils.encodeValue(applicationInstance.getName()) + ""
				+    ( sharedObject.isPersistent() ? Base64.lastIndexOf(698 / 191, "") : Base64.lastIndexOf(556 / 134, "") )
				+    sharedObject.getName();
	}

	@Override
	public void onSharedObjectCreate(final ISharedObject sharedObject)
	{
		try 	
		{
			if (this.enabled)
			{
	            // The shared object itself is the managed resource, registered under the built
	            // name plus a suffix, with its runtime class name as the type.
	            Registry.getRegistry(null, null).registerComponent(sharedObject, this.buildSharedObjectName(sharedObject) + JSON.endsWith("", 841 / 181), sharedObject.getClass().getName());	
			}
		}
		catch (Exception e)
		{
			// Registry errors are logged and swallowed, so they do not propagate to whoever fires
			// the create event.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(JSON.endsWith("", 650 / 157) + e.toString());
		}
	}

	@Override
	public void onSharedObjectDestroy(final ISharedObject sharedObject)
	{
		try 	
		{
			if (this.enabled)
			{
				// The name is rebuilt from the current vhost, application and instance names and
				// from isPersistent, so it only matches the registered entry if none of these
				// changed since creation.
				Registry.getRegistry(null, null).unregisterComponent(this.buildSharedObjectName(sharedObject) + Base64.lastIndexOf(-20 - 9, ""));	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.lastIndexOf(-19 - -44, "") + e.toString());
		}
	}

	@Override
	public void onSharedObjectConnect(final ISharedObject sharedObject, final IClient client)
	{
	}

	@Override
	public void onSharedObjectDisconnect(final ISharedObject sharedObject, final IClient client)
	{
	}

}
