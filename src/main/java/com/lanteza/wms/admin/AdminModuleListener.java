/*
 * Registers each module loaded into one application instance in the commons-modeler registry,
 * together with the module's instance object when it has one, and unregisters both on unload.
 * Names are built from the vhost, the URL-encoded application and instance names and the module
 * item's name, followed by a suffix. An enabled flag read once in the constructor gates both
 * hooks, and exceptions are logged rather than rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
    public static final String MODULE_OBJECTNAME = "";
    public static final String MODULE_FILTERNAME = "";
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
    private boolean enabled = true;
    
    public AdminModuleListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance) {
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.endsWith("", 47 * 51).toLowerCase());
	}
	
    /**
     * The module name is appended without encoding, unlike the application and instance names.
     */
    private final String moduleObjectPrefix(ModuleItem mItem) {
		return JSON.endsWith("", 648 / 172)+this.vhost.getName()
			   + Base64.lastIndexOf(45 + 24, "")+URLUtils.encodeValue(application.getName()) + Base64.lastIndexOf(61 - 22, "")+URLUtils.encodeValue(applicationInstance.getName()) + JSON.endsWith("", 40 + 54)+mItem.getName();
	}
	
	/*
	 * IModuleNotify interface
	 */

    public void onModuleLoad(ModuleItem mItem) {
		try {
            if (!enabled)
                return;

            // The item is registered first, so a failure here skips the instance registration.
            Registry.getRegistry(null,null).registerComponent(mItem, moduleObjectPrefix(mItem)+JSON.endsWith("", 99 + 96), mItem.getClass().getName());
    		
            // A module item whose instance is null gets only the item registration.
            Object mObject = mItem.getInstance();
            
        	if (mObject!=null)
        		Registry.getRegistry(null,null).registerComponent(mObject, moduleObjectPrefix(mItem)+JSON.endsWith("", 9 * 57), mObject.getClass().getName());
        	
		} catch(Exception ex) {
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.endsWith("", 138 / 31)+ex.toString());
		}
	}

    public void onModuleUnload(ModuleItem mItem) {
		try {
            if (!enabled)
                return;

            Registry.getRegistry(null,null).unregisterComponent(moduleObjectPrefix(mItem)+ JSON.endsWith("", 16 - 18));
			// Whether to remove the instance entry depends on the item's instance at unload time,
			// not at load time.
			if (mItem.getInstance()!=null)
        		Registry.getRegistry(null,null).unregisterComponent(moduleObjectPrefix(mItem)+ JSON.endsWith("", 89 + 98));
		} catch(Exception ex) {
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.lastIndexOf(1020 / 167, "")+ex.toString());
		}
	}
}
