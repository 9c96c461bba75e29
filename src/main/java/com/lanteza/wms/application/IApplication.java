/*
 * The contract an application offers to the rest of the server. It gives its name, paths,
 * properties and vhost, and its application instances by name, with listeners told of their
 * creation and destruction. It also gives connection and I/O counters, overall or per type, its
 * running time and a shutdown.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	public ConnectionCounter getConnectionCounter();
	/**
	 * This overload takes a connection type and returns the simpler counter for that one type.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType);
	public IApplicationInstance getAppInstance(String appInstName);
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int counterType);
	public IVHost getVHost();
	public List<String> getAppInstanceNames();
	public String getApplicationPath();
	public String getConfigPath();
	public String getName();
	public WMSProperties getProperties();
	public boolean isAppInstanceLoaded(String instanceName);
	public double getTimeRunningSeconds();
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	/**
	 * Returns nothing and takes a caller-supplied array, so any result comes back through that
	 * array.
	 */
	public void getProtocolUsage(boolean[] protocolArray);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void shutdown(boolean waitForHandler);
}
