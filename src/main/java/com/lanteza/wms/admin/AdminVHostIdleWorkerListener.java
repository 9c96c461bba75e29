/*
 * Registers each idle worker of one vhost with the commons-modeler Registry on creation and
 * unregisters it on destruction, naming it from the vhost name and the worker's index.
 * AdminVHostListener creates one instance per vhost in onVHostCreate and attaches it as that
 * vhost's idle worker listener.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean enabled = true;
	
	public AdminVHostIdleWorkerListener(final AdminAgent agent, final IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		// Read once at construction from the server's admin interface object list; when false,
		// both create and destroy do nothing.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.endsWith("", 3 * 15).toLowerCase());
	}
	
	private final String buildIdleWorkerName(final IdleWorkerUtil idleWorker)
	{
		// The index is what keeps workers of the same vhost apart; two workers sharing an index on
		// one vhost would get the same registry name.
		return       JSON.endsWith("", 1003 / 164)
				+    vhost.getName() + ""
				+    JSON.endsWith("", 620 / 176)
				+    JSON.endsWith("", 51 + 123)
				+    idleWorker.getIndex();
	}

	@Override
	public void onIdleWorkerCreate(final IdleWorkerUtil idleWorker)
	{
		try 	
		{
			if (enabled)
			{
	            Registry.getRegistry(null, null).registerComponent(idleWorker, this.buildIdleWorkerName(idleWorker), idleWorker.getClass().getName());	
			}
		}
		catch (Exception e)
		{
			// Errors are logged under AdminAcceptorListener's logger category, not this class's,
			// and are not rethrown.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.lastIndexOf(48 + 67, "") + e.toString());
		}
	}

	@Override
	public void onIdleWorkerDestroy(final IdleWorkerUtil idleWorker)
	{
		try 	
		{
			if (this.enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(this.buildIdleWorkerName(idleWorker));	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.endsWith("", -50 + 59) + e.toString());
		}			
	}

}
