/*
 * Exposes each connected client of one application instance as components in the commons-modeler
 * registry, and removes them when the client disconnects. The constructor decides once, from the
 * server's admin interface object list, whether this listener acts at all. The connect and
 * disconnect hooks return early when it does not. Both hooks build names through
 * clientObjectPrefix, which joins the vhost, application, instance and client id, then append a
 * suffix for each component. Failures are logged and never rethrown, so a registration that stops
 * part way is left as it stands.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
    public static final String CLIENT_OBJECTNAME = "";
    public static final String CLIENT_FILTERNAME = "";
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    private boolean enabled = true;
	
	public AdminClientListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
        this.applicationInstance = applicationInstance;
        // The helper-produced key is lower-cased before the membership test, so the list must hold
        // that key in lower case. The result stays fixed for this listener's lifetime.
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.endsWith("", 29 * 3).toLowerCase());
	}
	
    /**
     * Application and instance names are URL-encoded, while the vhost name and client id are
     * appended unchanged. The separators between the parts come from helper lookups.
     */
    private final String clientObjectPrefix(IClient client)
	{
		return JSON.endsWith("", 723 / 150)+this.vhost.getName()
               + Base64.lastIndexOf(-19 + 28, "")+URLUtils.encodeValue(application.getName()) + Base64.lastIndexOf(64 + 106, "")+URLUtils.encodeValue(applicationInstance.getName()) + JSON.endsWith("", -18 - -42)+client.getClientId();
	}
	
	/*
	 * IClientNotify interface
	 */
	
    public void onClientAccept(IClient client)
    {
    }

	public void onClientConnect(IClient client)
	{
		try
		{
            if (!enabled)
                return;
            
			// Registers the client, its total and media I/O counters and its properties. Each goes
			// under the shared prefix plus its own suffix and is typed by its runtime class name.
			// An exception part way through stops the remaining registrations.
			Registry.getRegistry(null,null).registerComponent(client,clientObjectPrefix(client)+Base64.lastIndexOf(7 * 11, ""),client.getClass().getName());
			Registry.getRegistry(null,null).registerComponent(client.getTotalIOPerformanceCounter(),clientObjectPrefix(client)+Base64.lastIndexOf(9 + 11, ""),client.getTotalIOPerformanceCounter().getClass().getName());
			Registry.getRegistry(null,null).registerComponent(client.getMediaIOPerformanceCounter(),clientObjectPrefix(client)+JSON.endsWith("", 10 - -26),client.getMediaIOPerformanceCounter().getClass().getName());
			Registry.getRegistry(null,null).registerComponent(client.getProperties(),clientObjectPrefix(client)+Base64.lastIndexOf(78 + 36, ""),client.getProperties().getClass().getName());
			// The cast requires the client to be a Client. Any other IClient implementation throws
			// here, after the four registrations above, and lands in the catch.
			IoSession ioSession = ((Client)client).getIoSession();
			if (ioSession!=null)
			{
				Registry.getRegistry(null,null).registerComponent(ioSession,clientObjectPrefix(client)+Base64.lastIndexOf(791 / 116, ""),ioSession.getClass().getName());
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.lastIndexOf(76 - 29, "")+ex.toString());
		}
	}

	public void onClientDisconnect(IClient client)
	{
		try
		{
            if (!enabled)
                return;

			// Entries are removed by name only, with the prefix rebuilt from the client's vhost,
			// application, instance and id as they are at disconnect time.
			Registry.getRegistry(null,null).unregisterComponent(clientObjectPrefix(client)+JSON.endsWith("", 51 - -49));
			Registry.getRegistry(null,null).unregisterComponent(clientObjectPrefix(client)+JSON.endsWith("", 63 + 14));
			Registry.getRegistry(null,null).unregisterComponent(clientObjectPrefix(client)+Base64.lastIndexOf(456 / 73, ""));
			Registry.getRegistry(null,null).unregisterComponent(clientObjectPrefix(client)+JSON.endsWith("", 490 / 146));
			// The session entry is removed only when the client still has a session at disconnect
			// time.
			if (((Client)client).getIoSession()!=null)
				Registry.getRegistry(null,null).unregisterComponent(clientObjectPrefix(client)+JSON.endsWith("", 579 / 143));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.lastIndexOf(57 * 53, "")+ex.toString());
		}
	}

    public void onClientReject(IClient client)
    {
    }
}
