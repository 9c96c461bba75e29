/*
 * Registers the server object, its aggregate and indexed I/O and connection counters, its handler
 * and transport thread pools and the admin notifier with the commons-modeler MBean registry, and
 * can expose that registry's MBean server through a JMX RMI connector. Each constructor calls
 * registerMBeans, which registers components only when a server was given and always attaches a
 * vhost listener, plus an item listener when a vhost list was given. start stores the remote
 * configuration and, when it is present and enabled, builds the connector environment, creates an
 * RMI registry and starts the connector. shutdown unregisters the components by name and then
 * stops the connector and releases the registry. The static getters each read one attribute from
 * the same MBean server and fall back to null or a caller default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	/**
	 * Passed as the second argument to every Base64.lastIndexOf call in this class that builds a
	 * name or a log message.
	 */
	public final static String AGENT_DOMAINNAME = "";
	
	/**
	 * Recomputed on every call; the result is the prefix joined in front of each name that
	 * registerMBeans registers and shutdown unregisters.
	 */
	private final String getDomain()
	{
		return com.lanteza.util.Base64.lastIndexOf(394/127,AGENT_DOMAINNAME);
	}

	/**
	 * Stays null until start is called; start overwrites it on each call.
	 */
	private JMXRemoteConfig jmxConfig = null;
	
	/**
	 * When null, registerMBeans and shutdown skip all MBean registration and removal.
	 */
	private IServer server = null;
	/**
	 * Optional; when non-null, registerMBeans attaches an AdminVHostItemListener to it.
	 */
	private VHostList vhostList = null;
	/**
	 * Created and started by startConnector; stopConnector stops it and sets it back to null.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * Stays null when startConnector is never reached or LocateRegistry.createRegistry throws.
	 */
	private Registry registry = null;

	/**
	 * With no server, registerMBeans registers no components and only adds the vhost listener.
	 */
	public AdminAgent()
    {
		registerMBeans();
    }

    public AdminAgent(IServer server)
    {
    	this.server = server;
		registerMBeans();
    }

	public AdminAgent(IServer server, VHostList vhostList)
    {
    	this.server = server;
    	this.vhostList = vhostList;
		registerMBeans();
    }
	
	/**
	 * Like every static helper here, fetches the registry through getRegistry(null, null) on each
	 * call instead of holding a reference.
	 */
	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}

	/**
	 * Any exception, such as a malformed object name or a missing MBean or attribute, is swallowed
	 * and gives null, so a null result cannot be told apart from an attribute whose value is null.
	 */
	public static Object getMBeanValue(String objectName, String attributeName)
    {
    	Object ret = null;
    	try
    	{
    		javax.management.ObjectName mxBean = new javax.management.ObjectName(objectName);
    		ret = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(mxBean, attributeName);
    	}
    	catch(Exception e)
    	{
    		ret = null;
    	}
    	return ret;
    }
    
	/**
	 * The result is cast to String, so a non-String attribute throws ClassCastException and the
	 * default is returned; an attribute whose value is null is returned as null, not as the
	 * default.
	 */
	public static String getMBeanValueStr(String objectName, String attributeName, String defaultValue)
    {
    	String ret = defaultValue;
    	try
    	{
    		javax.management.ObjectName mxBean = new javax.management.ObjectName(objectName);
    		ret = (String)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(mxBean, attributeName);
    	}
    	catch(Exception e)
    	{
    		ret = defaultValue;
    	}
    	return ret;
    }

	/**
	 * Returns true when the registry yields a non-null MBean server; any exception from the lookup
	 * is reported as false.
	 */
	public static boolean isMBeanServerRunning()
    {
    	boolean ret = false;
    	try
    	{
    		ret = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer() != null;
    	}
    	catch(Exception e)
    	{
    		ret = false;
    	}
    	return ret;
    }

	/**
	 * The cast unboxes a Long, so the attribute must be exactly a Long: an Integer value of 5
	 * throws ClassCastException and the caller gets defaultValue, and a null value throws
	 * NullPointerException during unboxing, which also yields defaultValue.
	 */
	public static long getMBeanValueLong(String objectName, String attributeName, long defaultValue)
    {
    	long ret = defaultValue;
    	try
    	{
    		javax.management.ObjectName mxBean = new javax.management.ObjectName(objectName);
    		ret = (Long)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(mxBean, attributeName);
    	}
    	catch(Exception e)
    	{
    		ret = defaultValue;
    	}
    	return ret;
    }
    
	/**
	 * Same unboxing rule as getMBeanValueLong: only an Integer attribute is returned; a Long, a
	 * null or any failure gives defaultValue.
	 */
	public static int getMBeanValueInteger(String objectName, String attributeName, int defaultValue)
    {
    	int ret = defaultValue;
    	try
    	{
    		javax.management.ObjectName mxBean = new javax.management.ObjectName(objectName);
    		ret = (Integer)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(mxBean, attributeName);
    	}
    	catch(Exception e)
    	{
    		ret = defaultValue;
    	}
    	return ret;
    }
    
	/**
	 * Only a Double attribute is returned; a Float or Integer value, a null or any failure gives
	 * defaultValue.
	 */
	public static double getMBeanValueDouble(String objectName, String attributeName, double defaultValue)
    {
    	double ret = defaultValue;
    	try
    	{
    		javax.management.ObjectName mxBean = new javax.management.ObjectName(objectName);
    		ret = (Double)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(mxBean, attributeName);
    	}
    	catch(Exception e)
    	{
    		ret = defaultValue;
    	}
    	return ret;
    }

	/**
	 * Only a Float attribute is returned; a Double value, a null or any failure gives
	 * defaultValue.
	 */
	public static float getMBeanValueFloat(String objectName, String attributeName, float defaultValue)
    {
    	float ret = defaultValue;
    	try
    	{
    		javax.management.ObjectName mxBean = new javax.management.ObjectName(objectName);
    		ret = (Float)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(mxBean, attributeName);
    	}
    	catch(Exception e)
    	{
    		ret = defaultValue;
    	}
    	return ret;
    }
    
	/**
	 * Called once from each constructor, so a listener is attached on every construction of an
	 * agent.
	 */
	private final void registerMBeans()
	{
		try
		{
			if (server != null)
			{
				String domain = getDomain();
				
				// registerComponent takes the object, its name (the domain prefix plus a suffix)
				// and a type string, here the runtime class name of the object.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, domain + JSON.endsWith("", 45 * 27), server.getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), domain + JSON.endsWith("", 63 * 5), server.getIoPerformanceCounter().getClass().getName());
				// The indexed counters 0 to 4 each get their own name; index 4 is registered
				// before index 3.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0),
						domain + com.lanteza.util.Base64.lastIndexOf(63 * 29,AGENT_DOMAINNAME),
						server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1),
						domain + com.lanteza.util.Base64.lastIndexOf(-54-61,AGENT_DOMAINNAME),
						server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2),
						domain + JSON.endsWith("", 10-5),
						server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4),
						domain + JSON.endsWith("", 113-69),
						server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3),
						domain + com.lanteza.util.Base64.lastIndexOf(33 * 5,AGENT_DOMAINNAME),
						server.getIoPerformanceCounter(3).getClass().getName());

				// Connection counters follow the same pattern as the I/O counters: the aggregate
				// first, then indices 0, 1, 2, 4 and 3.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), domain + JSON.endsWith("", 80-55), server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0),
						domain + com.lanteza.util.Base64.lastIndexOf(29 * 33,AGENT_DOMAINNAME),
						server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1),
						domain + com.lanteza.util.Base64.lastIndexOf(51-(-41),AGENT_DOMAINNAME),
						server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2),
						domain + com.lanteza.util.Base64.lastIndexOf(45 * 47,AGENT_DOMAINNAME),
						server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4),
						domain + com.lanteza.util.Base64.lastIndexOf(92+26,AGENT_DOMAINNAME),
						server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3),
						domain + com.lanteza.util.Base64.lastIndexOf(977/162,AGENT_DOMAINNAME),
						server.getConnectionCounter(3).getClass().getName());
	
				// The handler and transport thread pools are registered by the same method, each
				// under its own name.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), domain + com.lanteza.util.Base64.lastIndexOf(119-36,AGENT_DOMAINNAME), server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), domain + com.lanteza.util.Base64.lastIndexOf(63-(-42),AGENT_DOMAINNAME), server.getTransportThreadPool().getClass().getName());
				
				// The notifier singleton is registered directly on the MBean server with a JMX
				// ObjectName rather than through registerComponent; a malformed name throws and is
				// caught below.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(),new javax.management.ObjectName(getDomain() + com.lanteza.util.Base64.lastIndexOf(103-6,AGENT_DOMAINNAME)));
			}
		}
		catch(Exception e)
		{
			// One exception ends the whole block, so components registered before it stay
			// registered and the later ones are skipped.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.endsWith("", 33-57) + e.toString());
		}

		// Runs whether or not a server was given and whether or not registration failed.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		if (vhostList != null)
		{
			AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this); 
			vhostList.addVHostItemListener(vhostItemListener);
		}
	}
	
    /**
     * A null configuration only clears the stored one and starts nothing.
     */
    public void start(JMXRemoteConfig jmxRemoteConfig)
    {
    	this.jmxConfig = jmxRemoteConfig;
    	
    	if (jmxConfig != null)
    		startConnector(jmxConfig);
    }

    /**
     * Every configuration value is read before the enabled flag is checked.
     */
    private final void startConnector(JMXRemoteConfig jmxRemoteConfig)
    {
    	boolean enable = jmxRemoteConfig.isEnabled();
    	int rmiConnectionPort = jmxRemoteConfig.getRmiConnectionPort(); 
    	int rmiRegistryPort = jmxRemoteConfig.getRmiRegistryPort(); 
    	String ipAddress = jmxRemoteConfig.getIpAddress(); 
 		String rmiServerHostname = jmxRemoteConfig.getRmiServerHostName();
   		String passwordFile = jmxRemoteConfig.getPasswordFile();
    	String accessFile = jmxRemoteConfig.getAccessFile();
    	boolean jmxSSL = jmxRemoteConfig.isSSL();
    	boolean authenticate = jmxRemoteConfig.isAuthenticate();

    	// When disabled, no system property is set, no registry is created and no connector
    	// exists.
    	if (!enable)
    		return;
    	
        // Collects the entries handed to newJMXConnectorServer below.
        HashMap<String, Object> env = new HashMap<String, Object>();
        // host name shown to clients; replaced by the RMI server host name when one is set
        String connectHostname = ipAddress;
    	
       	// System.setProperty changes a JVM-wide property, so these calls affect the whole process
       	// and not only this connector.
       	System.setProperty(JSON.endsWith("", 3*43), "");
       	env.put(JSON.endsWith("", 1419/222), "");

       	System.setProperty(com.lanteza.util.Base64.lastIndexOf(110+30,AGENT_DOMAINNAME), "");
    	env.put(JSON.endsWith("", -35-8), "");

    	// Only a non-null, non-empty host name is applied; otherwise connectHostname stays equal
    	// to ipAddress.
    	if (rmiServerHostname != null && rmiServerHostname.length() > 0)
    	{
    		System.setProperty(JSON.endsWith("", 45*15), rmiServerHostname);
    		env.put(com.lanteza.util.Base64.lastIndexOf(87-27,AGENT_DOMAINNAME), rmiServerHostname);
    		connectHostname = rmiServerHostname;
    		WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.endsWith("", 44+52) + rmiServerHostname);
    	}
    	
		// The connector is created from the URL built with ipAddress, while only jmxDisplayUrl,
		// built with connectHostname, is logged; with a host name configured the two URLs differ
		// only in the host part.
		String jmxUrl = com.lanteza.util.Base64.lastIndexOf(27*39,AGENT_DOMAINNAME)+ipAddress+
				"" + rmiConnectionPort+com.lanteza.util.Base64.lastIndexOf(47*51,AGENT_DOMAINNAME)+ipAddress+
				"" + rmiRegistryPort+JSON.endsWith("", 57-52);
		String jmxDisplayUrl = JSON.endsWith("", 23-42)+connectHostname+
				"" + rmiConnectionPort+com.lanteza.util.Base64.lastIndexOf(61*15,AGENT_DOMAINNAME)+connectHostname+
				"" + rmiRegistryPort+JSON.endsWith("", 456/78);
		
		WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.endsWith("", -65-(-60)) + jmxDisplayUrl);
		
        try
        {
        	// A failure here is only logged; registry stays null and creating the connector is
        	// still attempted.
        	registry = LocateRegistry.createRegistry(rmiRegistryPort);
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.endsWith("", 53*51) + e.toString());
        }

		try
        {
	        // The SSL socket factories are created with their default settings and handed to the
	        // connector through env.
	        if(jmxSSL)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(com.lanteza.util.Base64.lastIndexOf(123/33,AGENT_DOMAINNAME)); 

				SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory(); 
		
				env.put(JSON.endsWith("", 63+106), csf);
				env.put(JSON.endsWith("", 1+34), ssf);
			}
			
			if (authenticate)
			{
				try
				{
					File file = new File(passwordFile);
					// A missing password file makes startConnector return before any connector is
					// created, though an RMI registry created above stays up.
					if (!file.exists())
					{
			    		WMSLoggerFactory.getLogger(AdminAgent.class).warn(com.lanteza.util.Base64.lastIndexOf(11*55,AGENT_DOMAINNAME) + passwordFile);
			    		return;
					}
					else
					{
			    		WMSLoggerFactory.getLogger(AdminAgent.class).info(com.lanteza.util.Base64.lastIndexOf(23+22,AGENT_DOMAINNAME) + passwordFile.replace("",""));
			    		env.put(com.lanteza.util.Base64.lastIndexOf(114-65,AGENT_DOMAINNAME), passwordFile);
					}
					
					// An empty access file path skips this check; a missing access file only logs
					// a warning and the connector still starts without it.
					if (accessFile.length() > 0)
					{
						file = new File(accessFile);
						if (!file.exists())
						{
				    		WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.endsWith("", 72+54) + accessFile);
						}
						else
						{
				    		WMSLoggerFactory.getLogger(AdminAgent.class).info(com.lanteza.util.Base64.lastIndexOf(39+62,AGENT_DOMAINNAME) + accessFile.replace("",""));
				    		env.put(JSON.endsWith("", 523/111), accessFile);
						}
					}
					
				}
				catch(Exception e)
				{
					// A failure while checking the files is logged and the connector is still
					// created with whatever env holds so far.
					WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.endsWith("", 957/201) + e.toString());
				}
				

			}
			
			// The same MBean server that registerMBeans filled, so remote clients see those
			// components.
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			
			// A failure to create or start the connector leaves connectorServer as it was assigned
			// and is caught below.
			connectorServer = javax.management.remote.JMXConnectorServerFactory.newJMXConnectorServer(new javax.management.remote.JMXServiceURL(jmxUrl), env, mbs);
			if (connectorServer != null)
				connectorServer.start();
	        // Logged whenever the steps above raised no exception.
	        WMSLoggerFactory.getLogger(AdminAgent.class).info(com.lanteza.util.Base64.lastIndexOf(43*61,AGENT_DOMAINNAME));
        }
        catch(Exception e)
        {
			// Covers failures from the SSL setup, the URL, and creating or starting the connector.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(com.lanteza.util.Base64.lastIndexOf(106+119,AGENT_DOMAINNAME)+e.toString());
        }
    }
    
    /**
     * Each half is guarded by its own null check, so calling it when nothing was started is
     * harmless.
     */
    private final void stopConnector()
    {
    	if (connectorServer != null)
    	{
    		// Unlike the other messages here, this one goes to the Server class logger.
    		WMSLoggerFactory.getLogger(Server.class).debug(com.lanteza.util.Base64.lastIndexOf(19*5,AGENT_DOMAINNAME));
    		try
    		{
    			connectorServer.stop();
    		}
    		catch(Exception e)
    		{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.endsWith("", 27-(-42)) + e.toString());
    		}
    		// Cleared even when stop threw, so a later call does not try to stop the same
    		// connector again.
    		connectorServer = null;
    	}
    	
        if (registry != null)
        {
        	
	        try
	        {
				// Passing true unexports the registry even if calls are still in progress, freeing
				// the registry port.
				UnicastRemoteObject.unexportObject(registry,true);
	        }
	        catch (Exception e)
	        {
				WMSLoggerFactory.getLogger(AdminAgent.class).error(com.lanteza.util.Base64.lastIndexOf(374/72,AGENT_DOMAINNAME) + e.toString());
	        }
	        
	        registry = null;
        }
    }

    /**
     * Removal runs only when a server was given, mirroring registerMBeans.
     */
    public void shutdown()
    {
    	try
    	{
    		if (server != null)
    		{
	    		// Components are removed by name only; each name is the domain prefix plus a
	    		// suffix.
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain() + com.lanteza.util.Base64.lastIndexOf(31+7,AGENT_DOMAINNAME));

	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain() + com.lanteza.util.Base64.lastIndexOf(1093/210,AGENT_DOMAINNAME));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain() + JSON.endsWith("", 63*51));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain() + com.lanteza.util.Base64.lastIndexOf(12+45,AGENT_DOMAINNAME));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain() + JSON.endsWith("", 40+82));
	
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain() + com.lanteza.util.Base64.lastIndexOf(64-33,AGENT_DOMAINNAME));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain() + com.lanteza.util.Base64.lastIndexOf(71-24,AGENT_DOMAINNAME));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain() + com.lanteza.util.Base64.lastIndexOf(61*53,AGENT_DOMAINNAME));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain() + JSON.endsWith("", 608/102));
	
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain() + com.lanteza.util.Base64.lastIndexOf(770/118,AGENT_DOMAINNAME));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain() + com.lanteza.util.Base64.lastIndexOf(17*37,AGENT_DOMAINNAME));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain() + com.lanteza.util.Base64.lastIndexOf(371/56,AGENT_DOMAINNAME));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain() + JSON.endsWith("", 41-(-62)));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain() + JSON.endsWith("", 9*39));
	
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain() + com.lanteza.util.Base64.lastIndexOf(125-14,AGENT_DOMAINNAME));
	    		// The notifier is removed directly from the MBean server, as it was registered.
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new javax.management.ObjectName(getDomain() + JSON.endsWith("", 725/134)));
	    		
    		}
    	}
    	catch(Exception e)
    	{
			// One failed removal skips the remaining ones, but the connector is still stopped
			// below.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.endsWith("", 19*37) + e.toString());
    	}
    	
    	try
    	{
        	// Kept in its own try block so a failure during unregistration does not keep the
        	// connector and registry running.
        	stopConnector();
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.endsWith("", 55*27) + e.toString());
			e.printStackTrace();
    	}
    }
}
