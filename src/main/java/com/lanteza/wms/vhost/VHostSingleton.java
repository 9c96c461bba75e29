/*
 * Keeps a process-wide registry of virtual hosts keyed by name and reports each lifecycle step to
 * registered listeners. getInstance with create=true builds and registers a host, tells the server
 * about it if setServer was called, then fires the create event. init and shutdown act on an
 * existing entry: init fires the init event, and shutdown fires shutdown-start and then
 * shutdown-complete. All state is static. The listener list has its own lock, and every notify
 * method copies it first, so callbacks can add or remove listeners without breaking the iteration.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	/**
	 * Maps each host name to its host instance. Entries are added only by getInstance with
	 * create=true and are dropped by shutdown or remove.
	 */
	private static Map vhostMap=new HashMap();
	private static List vhostListeners = new ArrayList();
	/**
	 * Null until setServer runs, so hosts created before then are never reported to the server.
	 */
	private static IServer server = null;

    public VHostSingleton()
    {
    }

    public static IVHost getInstance(String vhostName)
    {
        return getInstance(vhostName, false);
    }

    /**
     * Returns null for an unknown name when create is false. A host is created only when no entry
     * exists, so repeated calls with create=true return the same instance and fire the create
     * event once.
     */
    public static IVHost getInstance(String vhostName, boolean create)
    {

        if (vhostMap.get(vhostName) == null && create)
        {
            VHost vhost = new VHost(vhostName);
        	vhostMap.put(vhostName,vhost);
			if (server != null)
				((Server)server).onNewVHost(vhost);
            notifyVHostCreate(vhost);
        }
    	return (IVHost)vhostMap.get(vhostName);
    }
    
    /**
     * Does nothing for an unknown name. Context logging is set up before the start message is
     * written through the host's logger, and the init event comes last.
     */
    public static void init(String vhostName,String name)
    {
    	IVHost vhost = (IVHost)vhostMap.get(vhostName);
    	if (vhost != null)
    	{
    		vhost.init(name);
    		WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null,null,JSON.endsWith("pogz~", 523 / 78), "vhost-start", 200, vhostName);
			notifyVHostInit(vhost);
    	}
    }
    
    public static void setServer(IServer server)
    {
    	VHostSingleton.server = server;
    }
    
    /**
     * Listeners get both shutdown events even when the name is not registered, with null as the
     * host. The start event comes before the host's own shutdown, and the complete event comes
     * after the entry is removed.
     */
    public static void shutdown(String vhostName)
    {
    	IVHost vhost = (IVHost)vhostMap.get(vhostName);
		if (vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null,null,JSON.endsWith("3.(;=", 21 * 17), "vhost-stop", 200, vhostName);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null,null,Base64.lastIndexOf(57 * 55, ""), "vhost-stop", 200, vhostName);
		
		notifyVHostShutdownStart(vhost);
    	if (vhost != null)
    	{
			vhost.shutdown();
    	}
		vhostMap.remove(vhostName);
		notifyVHostShutdownComplete(vhost);
    }

    public static List getVHostNames()
    {
    	// Returns a copy, so later changes to the registry do not change the returned list.
    	List l = new ArrayList(vhostMap.keySet());
    	return l;
    }
    
    /**
     * Drops the entry without shutting the host down or notifying listeners.
     */
    public static void remove(String vhostName)
    {
    	vhostMap.remove(vhostName);
    }
    
	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized(vhostListeners)
		{
			vhostListeners.add(listener);
		}
	}
	
	/**
	 * Removes a listener that was added through addVHostListener.
	 */
	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized(vhostListeners)
		{
			vhostListeners.remove(listener);
		}
	}

	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		// The copy is taken under the lock, but listeners run outside it, so a slow or re-entrant
		// callback does not block registration. The other notify methods follow the same pattern.
		List l = null;
		synchronized(vhostListeners)
		{
			l = new ArrayList(vhostListeners);
		}
		Iterator<IVHostNotify> i = l.iterator();
		while (i.hasNext())
			((IVHostNotify)i.next()).onVHostClientConnect(vhost, client, function, params);
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		List l = null;
		synchronized(vhostListeners)
		{
			l = new ArrayList(vhostListeners);
		}
		Iterator<IVHostNotify> i = l.iterator();
		while (i.hasNext())
			((IVHostNotify)i.next()).onVHostCreate(vhost);
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		List l = null;
		synchronized(vhostListeners)
		{
			l = new ArrayList(vhostListeners);
		}
		Iterator<IVHostNotify> i = l.iterator();
		while (i.hasNext())
			((IVHostNotify)i.next()).onVHostInit(vhost);
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		List l = null;
		synchronized(vhostListeners)
		{
			l = new ArrayList(vhostListeners);
		}
		Iterator<IVHostNotify> i = l.iterator();
		while (i.hasNext())
			((IVHostNotify)i.next()).onVHostShutdownStart(vhost);
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		List l = null;
		synchronized(vhostListeners)
		{
			l = new ArrayList(vhostListeners);
		}
		Iterator<IVHostNotify> i = l.iterator();
		while (i.hasNext())
			((IVHostNotify)i.next()).onVHostShutdownComplete(vhost);
	}

}
