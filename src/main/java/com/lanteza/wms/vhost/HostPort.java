package com.lanteza.wms.vhost;

import com.lanteza.wms.http.IHTTPProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * One address and port a vhost listens on, with its socket settings, its SSL settings, the HTTP
 * providers that answer HTTP requests on it and the HTTP streamers it serves.
 */
public class HostPort
{
	private String ipAddress = null;
	private String domainName = null;
	private int port = -1;
	private String sslFactoryClass = null;
	private HostPortSSLConfig sslConfig = null;
	private int processorCount = -1;
	private HostPortConfig configuration = new HostPortConfig();
	private String httpIdentResponse = null;
	private String httpIdent2Response = null;
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIDs = new ArrayList<String>();
	private boolean suspended = false;

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getDomainName()
	{
		return domainName;
	}

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}

	/**
	 * @return the address to bind: the ip address, else the domain name, else null for all addresses
	 */
	public String getAddressStr()
	{
		String address = ipAddress != null ? ipAddress : domainName;
		// "*" also means all addresses; an ip address of "*" gives null even when a domain name is
		// set.
		return (address == null || address.equals("*")) ? null : address;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	/**
	 * Never null: created with the host port, and there is no setter.
	 */
	public HostPortConfig getConfiguation()
	{
		return configuration;
	}

	public String getHTTPIdentResponse()
	{
		return httpIdentResponse;
	}

	public void setHTTPIdentResponse(String httpIdentResponse)
	{
		this.httpIdentResponse = httpIdentResponse;
	}

	public String getHTTPIdent2Response()
	{
		return httpIdent2Response;
	}

	public void setHTTPIdent2Response(String httpIdent2Response)
	{
		this.httpIdent2Response = httpIdent2Response;
	}

	public List<IHTTPProvider> getHttpProviders()
	{
		// The live list, not a copy; changes through it affect this host port.
		return httpProviders;
	}

	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}

	public void addHTTPStreamerAdapterID(String id)
	{
		httpStreamerAdapterIDs.add(id);
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	public String toString()
	{
		return toString(false);
	}

	/**
	 * @param objectName true: in a form a JMX object name can hold (no ':' or '*')
	 */
	public String toString(boolean objectName)
	{
		String address = getAddressStr();
		if (objectName)
			return (address == null ? "_defaultHost_" : address.replace(':', '_')) + "_" + port;
		return (address == null ? "*" : address) + ":" + port;
	}
}
