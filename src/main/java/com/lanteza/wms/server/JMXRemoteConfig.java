/*
 * Holds the settings the JMX admin agent starts with: whether it is enabled, SSL and
 * authentication, the RMI connection and registry ports, the bind address, the RMI server host
 * name, and the password and access file paths. Server keeps one instance and passes it to
 * AdminAgent.start during startServer, so the setters affect the agent only when they are called
 * before that. Every field keeps its default below until a setter changes it.
 */
package com.lanteza.wms.server;

public class JMXRemoteConfig
{
	private boolean enabled = false;
	private boolean ssl = false;
	private boolean authenticate = false;
	private int rmiConnectionPort = 8084;
	private int rmiRegistryPort = 8085;
	private String ipAddress = "localhost";
	/**
	 * Unlike the other strings this one starts as null, so readers must check it before use.
	 */
	private String rmiServerHostName = null;
	private String passwordFile = "";
	private String accessFile = "";

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isAuthenticate()
	{
		return authenticate;
	}

	public void setAuthenticate(boolean authenticate)
	{
		this.authenticate = authenticate;
	}

	public int getRmiConnectionPort()
	{
		return rmiConnectionPort;
	}

	public void setRmiConnectionPort(int rmiConnectionPort)
	{
		this.rmiConnectionPort = rmiConnectionPort;
	}

	public int getRmiRegistryPort()
	{
		return rmiRegistryPort;
	}

	public void setRmiRegistryPort(int rmiRegistryPort)
	{
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getRmiServerHostName()
	{
		return rmiServerHostName;
	}

	public void setRmiServerHostName(String rmiServerHostName)
	{
		this.rmiServerHostName = rmiServerHostName;
	}

	public String getPasswordFile()
	{
		return passwordFile;
	}

	public void setPasswordFile(String passwordFile)
	{
		this.passwordFile = passwordFile;
	}

	public String getAccessFile()
	{
		return accessFile;
	}

	public void setAccessFile(String accessFile)
	{
		this.accessFile = accessFile;
	}
}
