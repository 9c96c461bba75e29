package com.lanteza.wms.vhost;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The trust managers of the server's SSL contexts: those of the JVM's default trust store.
 */
public class WowzaTrustManagerFactory
{
	/**
	 * Built once when the class loads. A failure becomes a RuntimeException, so the class fails to
	 * initialize.
	 */
	public static final TrustManager[] trustManagers = createTrustManagers();

	private static TrustManager[] createTrustManagers()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the JVM's default trust store.
			factory.init((KeyStore)null);
			return factory.getTrustManagers();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
