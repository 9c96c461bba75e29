/*
 * Follows the vhost lifecycle for the admin interface. On create it attaches an idle worker
 * listener; on init it registers the vhost and its subsystems (watchdog thread, IO scheduler,
 * thread pools, IO performance counters, properties, connection counters, and each stream type
 * with its properties) with the commons-modeler Registry, then attaches application and acceptor
 * listeners. On shutdown complete it unregisters the same names and detaches the three listeners.
 * Three maps keyed by vhost remember the per-vhost listeners so shutdown can find them, and
 * registry work is gated by enabled while listener attachment is not.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";
	
	private AdminAgent agent = null;
	
	/**
	 * These maps go from IVHost to the listener attached to it; they are plain HashMaps, so every
	 * put and remove below happens inside synchronized(this).
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	private boolean enabled = true;
	
	public AdminVHostListener(final AdminAgent agent)
	{
		this.agent = agent;
		// Read once at construction; it gates only the registry calls, not the attaching and
		// detaching of child listeners.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.lastIndexOf(13 * 13, "").toLowerCase());
	}
	
	private final String buildVHostName(final IVHost vhost)
	{
		// Every registry name this class uses starts with this prefix plus the vhost name,
		// followed by a per-subsystem suffix.
		return       Base64.lastIndexOf(102 + 97, "")
				+    vhost.getName();
	}

	@Override
	public void onVHostCreate(IVHost vhost)
	{
		try 	
		{
			// The idle worker listener is attached on create, before init, and whether or not
			// enabled is set; that listener reads its own enabled flag.
			synchronized(this)
			{
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(this.agent, vhost);
				this.idleWorkerListeners.put(vhost, idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.endsWith("", 976 / 230) + e.toString());
		}
	}
	
	@Override
	public void onVHostInit(IVHost vhost)
	{
		try 	
		{
			if (this.enabled)
			{
				String vhostName = this.buildVHostName(vhost);
                // Each call below names a resource as vhostName plus its own suffix, and
                // onVHostShutdownComplete must unregister exactly these names, so a registration
                // added here needs a matching unregister there.
                Registry.getRegistry(null, null).registerComponent(vhost, vhostName + Base64.lastIndexOf(-7 - -41, ""), vhost.getClass().getName());        
                // The cast assumes the concrete VHost class; any other IVHost implementation
                // throws ClassCastException here, which the catch below logs, skipping all later
                // registrations and the listener setup.
                Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), vhostName + JSON.endsWith("", -19 - 7), ((VHost)vhost).getWatchDogThread().getClass().getName());        
                Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), vhostName + Base64.lastIndexOf(-46 - 44, ""), vhost.getIOScheduler().getClass().getName());        
                Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), vhostName + JSON.endsWith("", 13 + 26), vhost.getHandlerThreadPool().getClass().getName());        
                Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), vhostName + JSON.endsWith("", 59 + 88), vhost.getTransportThreadPool().getClass().getName());        
                Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), vhostName + Base64.lastIndexOf(15 + 40, ""), vhost.getIoPerformanceCounter().getClass().getName());        
                // Indexed IO counters 0 through 4 are each registered under their own suffix,
                // alongside the no-argument counter registered just above.
                Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), vhostName + Base64.lastIndexOf(671 / 109, ""), vhost.getIoPerformanceCounter(0).getClass().getName());        
                Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), vhostName + JSON.endsWith("", 709 / 198), vhost.getIoPerformanceCounter(1).getClass().getName());        
                Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), vhostName + JSON.endsWith("", 13 * 19), vhost.getIoPerformanceCounter(2).getClass().getName());        
                Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), vhostName + Base64.lastIndexOf(48 - -13, ""), vhost.getIoPerformanceCounter(4).getClass().getName());        
                Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), vhostName + JSON.endsWith("", 83 - 67), vhost.getIoPerformanceCounter(3).getClass().getName());        
                Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), vhostName + Base64.lastIndexOf(6 + 123, ""), vhost.getProperties().getClass().getName());        
                // Connection counters follow the same pattern: the no-argument counter plus
                // indexes 0 through 4, each under its own suffix.
                Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), vhostName + Base64.lastIndexOf(477 / 85, ""), vhost.getConnectionCounter().getClass().getName());        
                Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), vhostName + Base64.lastIndexOf(5 * 17, ""), vhost.getConnectionCounter(0).getClass().getName());        
                Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), vhostName + JSON.endsWith("", 779 / 159), vhost.getConnectionCounter(1).getClass().getName());        
                Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), vhostName + Base64.lastIndexOf(1501 / 243, ""), vhost.getConnectionCounter(2).getClass().getName());        
                Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), vhostName + Base64.lastIndexOf(483 / 102, ""), vhost.getConnectionCounter(4).getClass().getName());        
                Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), vhostName + Base64.lastIndexOf(3 + 77, ""), vhost.getConnectionCounter(3).getClass().getName());        
                
                StreamList streamList = vhost.getStreamTypes();
                // A vhost without a stream type list skips the loop; otherwise each type is
                // registered twice, once as the StreamItem and once for its properties, with the
                // type name placed between a prefix and a suffix.
                if(streamList != null)
                {
                    List keys = streamList.getStreamTypeNames();
                    for(Iterator i = keys.iterator(); i.hasNext(); )
                    {
                        String key = (String)i.next();
                        StreamItem streamType = streamList.getStreamDef(key);
                        // An exception for one stream type ends the loop and also skips the
                        // application and acceptor listener setup that follows.
                        Registry.getRegistry(null, null).registerComponent(streamType, vhostName + JSON.endsWith("", 35 * 43) + key + Base64.lastIndexOf(-11 - 19, ""), streamType.getClass().getName());        
                        Registry.getRegistry(null, null).registerComponent(streamType.getProperties(), vhostName + JSON.endsWith("", 945 / 155) + key + JSON.endsWith("", 9 * 15), ((StreamItem)streamType).getProperties().getClass().getName());        
                    }
                }
			}
			
			// Application and acceptor listeners are attached after registration and even when
			// enabled is false.
			synchronized(this)
			{
				AdminApplicationListener applicationListener = new AdminApplicationListener(this.agent, vhost);
				// If init ran twice for one vhost, the map would keep only the newer listener, so
				// shutdown could detach only that one.
				this.applicationListeners.put(vhost, applicationListener);
				vhost.addApplicationListener(applicationListener);
				
				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(this.agent, vhost);
				this.acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
			}
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, so a failed init does not propagate to the caller.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.endsWith("", -5 - -17) + e.toString());
		}
	}

	@Override
	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	@Override
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try 	
		{
			if (this.enabled)
			{
				String vhostName = this.buildVHostName(vhost);
				
	            // Unregisters the eighteen names registered in onVHostInit: the vhost, watchdog,
	            // scheduler, both pools, six IO counters, properties and six connection counters;
	            // each suffix here is looked up separately and must match its counterpart at init.
	            Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.lastIndexOf(1310 / 247, ""));        
	            Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.lastIndexOf(-2 - 56, ""));        
	            Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.lastIndexOf(57 * 61, ""));        
	            Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.lastIndexOf(-3 - -26, ""));        
	            Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", 26 + 51));        
	            Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", 941 / 180));        
	            Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", -46 - 15));        
	            Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.lastIndexOf(-3 - -6, ""));        
	            Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.lastIndexOf(53 + 87, ""));        
	            Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", 51 * 59));        
	            Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", 1 - -41));        
	            Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.lastIndexOf(293 / 59, ""));        
	            Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", 61 * 43));        
	            Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", 37 + 107));        
	            Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", -29 - 3));        
	            Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.lastIndexOf(748 / 169, ""));        
	            Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.lastIndexOf(941 / 181, ""));        
	            Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", 101 + 58));        
	                	
	            // Stream types are read from the vhost again at shutdown, so a type added after
	            // init is unregistered without having been registered, and one removed after init
	            // stays registered.
	            StreamList streamList = vhost.getStreamTypes();
	            if(streamList != null)
	            {
	                List keys = streamList.getStreamTypeNames();
	                for(Iterator i = keys.iterator(); i.hasNext(); )
	                {
	                    String key = (String)i.next();
	                    Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.lastIndexOf(-41 - -38, "") + key + Base64.lastIndexOf(123 - 101, ""));        
	                    Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.lastIndexOf(16 - 11, "") + key + Base64.lastIndexOf(63 - 29, ""));        
	            	}
	            }
			}

			
			// Listeners are removed from the maps under the lock but detached from the vhost
			// outside it, so the lock is not held while calling into the vhost.
			AdminApplicationListener applicationListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;
			
			synchronized(this)
            {
            	applicationListener = (AdminApplicationListener)this.applicationListeners.remove(vhost);
            	acceptorListener = (AdminAcceptorListener)this.acceptorListeners.remove(vhost);
            	idleWorkerListener = (AdminVHostIdleWorkerListener)this.idleWorkerListeners.remove(vhost);
            }
				
			// The null checks cover a vhost whose create or init never attached a listener, for
			// example when init failed before reaching the listener setup.
			if (applicationListener != null)
				vhost.removeApplicationListener(applicationListener);
			if (acceptorListener != null)
				vhost.removeAcceptorListener(acceptorListener);
			if (idleWorkerListener != null)
				vhost.removeIdleWorkerListener(idleWorkerListener);
		}
		catch (Exception e)
		{
			// Failures during unregistration are logged, and any listener not yet detached when
			// the exception occurs stays attached.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.lastIndexOf(45 + 116, "") + e.toString());
		}		
	}

	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
	}

}
