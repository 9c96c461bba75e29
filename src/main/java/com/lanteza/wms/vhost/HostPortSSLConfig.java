/*
 * Collects the SSL settings of a host port and builds a server SSLContext from them. Keystore
 * type, protocol and key manager algorithm start at the SSL context factory's constants, and the
 * keystore path and password start at null.
 */
package com.lanteza.wms.vhost;

import javax.net.ssl.SSLContext;

/**
 * The SSL settings of a host port: key store, protocol, key manager algorithm, cipher suites.
 */
public class HostPortSSLConfig
{
	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreType = WowzaSSLContextFactory.KEYSTORE_TYPE;
	private String sslProtocol = WowzaSSLContextFactory.PROTOCOL;
	private String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	private String[] cipherSuites = null;
	private String[] protocols = null;

	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}

	public void setKeyStorePass(String keyStorePass)
	{
		this.keyStorePass = keyStorePass;
	}

	public void setKeyStoreType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}

	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}

	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public void setCipherSuites(String[] cipherSuites)
	{
		this.cipherSuites = cipherSuites;
	}

	public void setProtocols(String[] protocols)
	{
		this.protocols = protocols;
	}

	public SSLContext createSSLContext() throws Exception
	{
		// Builds a new context on every call from the key store path, password, type, protocol and
		// algorithm. Any failure from the factory propagates to the caller.
		return WowzaSSLContextFactory.createServerContext(keyStorePath, keyStorePass, keyStoreType, sslProtocol, algorithm);
	}
}
