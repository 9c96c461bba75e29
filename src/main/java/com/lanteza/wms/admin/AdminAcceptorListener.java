/*
 * Registers an acceptor's IO performance counter with the commons-modeler registry when a virtual
 * host creates an acceptor, and unregisters a named component when the acceptor is destroyed. Both
 * callbacks do nothing unless the constructor found this listener's entry in the server's admin
 * interface list. Both build the bean name from the vhost name and the host/port. The handler in
 * the parameter map may be a plain or a threaded server handler, and either kind resolves to the
 * ServerHandler that owns the counter. Exceptions are logged, not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	/**
	 * The constructor always overwrites this, so the initial true never takes effect.
	 */
	private boolean adminRegistered = true;
	
	public AdminAcceptorListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		
		// The key is lower-cased before contains, which uses equals, so only a lower-case list
		// entry matches.
		adminRegistered = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf(31 - 6, "").toLowerCase());
	}

	private final String buildObjectName(HostPort hostPort)
	{
		// Both callbacks start their registry names from this, so a given vhost and host/port
		// always produce the same base name.
		return JSON.endsWith("", 58 - 17) + vhost.getName() + "" + JSON.endsWith("", 29 - 49) + hostPort.toString(true);
	}
	
	private final ServerHandler findServerHandler(IoHandlerAdapter serviceHandler)
	{
		ServerHandler serverHandler = null;
		if(serviceHandler instanceof ServerHandler)
			serverHandler = (ServerHandler)serviceHandler;
		else if(serviceHandler instanceof ServerHandlerThreaded)
			serverHandler = ((ServerHandlerThreaded)serviceHandler).getServerHandler();		
		return serverHandler;
	}

	public void onAcceptorCreate(HostPort hostPort, Map params)
	{
		try
		{
			if(adminRegistered)
			{			
				IoAcceptor acceptor = (IoAcceptor) params.get(JSON.endsWith("", 18 - -10)); 
				IoHandlerAdapter serviceHandler = (IoHandlerAdapter)params.get(Base64.lastIndexOf(-62 - 29, ""));
				String beanName = buildObjectName(hostPort);
				
				ServerHandler serverHandler = findServerHandler(serviceHandler);
				if(serverHandler != null)
				{
					// Passing null for both arguments returns the shared default registry.
					Registry broker = Registry.getRegistry(null, null);
					broker.registerComponent(serverHandler.getIoPerformanceCounter(), beanName+JSON.endsWith("", 39 * 9), serverHandler.getIoPerformanceCounter().getClass().getName());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.lastIndexOf(806 / 179, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public void onAcceptorDestroy(HostPort hostPort, Map params)
	{
		try
		{
			if(adminRegistered)
			{
				IoAcceptor acceptor = (IoAcceptor)params.get(JSON.endsWith("", -2 - -44));
				IoHandlerAdapter serverHandler = (IoHandlerAdapter)params.get(Base64.lastIndexOf(1166 / 203, ""));
				String beanName = buildObjectName(hostPort);
				// Unregistering goes by name alone, so only the handler type is checked here and
				// the counter itself is not read.
				if(findServerHandler(serverHandler)!=null)
				{
					Registry broker = Registry.getRegistry(null, null);
					broker.unregisterComponent(beanName+JSON.endsWith("", 3 * 17));
				}
			}
				
		}
		catch(Exception e)
		{
			// Unlike onAcceptorCreate, this does not print the stack trace.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.lastIndexOf(987 / 236, "")+e.toString());
		}
	}

}
