/*
 * Exposes the process-wide server to the rest of the program: its settings, server listener
 * registration, the shared thread pools and datagram port manager, and the counters, validators
 * and trackers that total what the vhosts do. Server implements this interface.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public WMSProperties getProperties();
	public void addServerListener(IServerNotify listener);
	public void removeServerListener(IServerNotify listener);
	public List<String> getAdminInterfaceObjectList();
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int coreTransportPoolSize);
	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort);
	public String[] getUserAgents();
	public void setUserAgents(String[] userAgents);
	public UDPPortManager getUDPPortManager();
	public ThreadPool getHandlerThreadPool();
	public ThreadPool getTransportThreadPool();
	public IOPerformanceCounter getIoPerformanceCounter();
	/**
	 * In Server, type indexes an array of 8 per-type counters, so any type outside 0 to 7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int type);
	public ConnectionCounter getConnectionCounter();
	/**
	 * Indexed by connection type the same way, with 8 entries in Server.
	 */
	public ConnectionCounterSimple getConnectionCounter(int type);
	public IConnectionValidator getConnectionValidator();
	public ILicenseValidator getLicenseValidator();
	public Properties getDynamicLogProperties();
	public void setDynamicLogProperties(Properties dynamicLogProperties);
	/**
	 * In Server, the first call for a name records it and returns false, and each later call for
	 * that name returns true.
	 */
	public boolean isDynamicLogContextLoaded(String contextName);
	public boolean isAcceptWOWZConnections();
	public boolean isInitiateWOWZConnections();
	public String getAdminGUID();
	/**
	 * In Server, index selects one of 20 trackers, one per license type.
	 */
	public Server.LicenseSessionTracker getLicenseTracker(int index);
	public Server.ProtocolUsageSessionTracker getProtocolUsageTracker();
}
