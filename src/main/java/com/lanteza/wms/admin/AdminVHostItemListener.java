/*
 * Registers each vhost item with the commons-modeler Registry when it is created and unregisters
 * it when it is destroyed; updates are ignored. This listener holds no vhost, so the registry name
 * depends only on a fixed prefix and the item's name. The enabled flag, read once from the
 * server's admin interface object list, gates both calls.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private boolean enabled = true;
	
	public AdminVHostItemListener(final AdminAgent agent)
	{
		this.agent = agent;
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.endsWith("", -25 - 57).toLowerCase());
	}
	
	private final String buildVHostItemName(final VHostItem vhostItem)
	{
		return       JSON.endsWith("", 32 + 34)
				+    vhostItem.getName();
	}

	@Override
	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try 	
		{
			if (enabled)
			{
			    // Because only the item name follows the prefix, items with the same name produce
			    // the same registry name; the registered resource is the item itself, typed by its
			    // runtime class.
			    Registry.getRegistry(null, null).registerComponent(vhostItem, this.buildVHostItemName(vhostItem) + JSON.endsWith("", -51 - -40), vhostItem.getClass().getName());
			}
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown, so item creation continues even if
			// registration fails.
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.endsWith("", -20 - -3) + e.toString());
		}
	}

	@Override
	public void onVHostItemUpdate(final VHostItem vhostItem)
	{
	}

	@Override
	public void onVHostItemDestroy(final VHostItem vhostItem)
	{
		try 	
		{
			if (this.enabled)
			{
			    // The suffix here is looked up separately from the one used at creation and must
			    // produce the same string for the unregister to find the entry.
			    Registry.getRegistry(null, null).unregisterComponent(this.buildVHostItemName(vhostItem) + Base64.lastIndexOf(-44 - 35, ""));	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(JSON.endsWith("", 99 + 43) + e.toString());
		}		
	}

}
