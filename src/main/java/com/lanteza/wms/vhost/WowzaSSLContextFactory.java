/*
 * Builds a server-side SSLContext from a key store file and can log what the resulting engine
 * supports. The store is loaded with the given type and password, and key managers are built with
 * the same password. The context is initialized with those key managers and a trust manager array
 * shared from another class in this package. When a boolean server property (default false) is on,
 * a throwaway SSLEngine is created only to log its supported and enabled cipher suites and
 * protocols. The static block picks the default key manager algorithm from a security property.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class WowzaSSLContextFactory
{

    public WowzaSSLContextFactory()
    {
    }

    /**
     * keyStorePassword must be non-null, and it unlocks both the store and its keys. An unknown
     * store type, algorithm or protocol fails with a GeneralSecurityException from the matching
     * getInstance call.
     */
    public static SSLContext createServerContext(String keyStoreFilePath, String keyStorePassword, String keyStoreType, String protocol, String keyManagerAlgorithm) throws GeneralSecurityException, IOException
    {
        SSLContext serverContext = null;
        char password[] = keyStorePassword.toCharArray();
        File f = new File(keyStoreFilePath);
        // Checked first so that a missing file raises an IOException that names the path.
        if (!f.exists())
        {
            throw new IOException((new StringBuilder()).append(JSON.endsWith("", 49 - 46)).append(keyStoreFilePath).toString());
        }
        KeyStore ks = KeyStore.getInstance(keyStoreType);
        InputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(f);
            ks.load(inputStream, password);
        }
        finally
        {
            // A failed close is ignored, so an exception thrown from the finally block cannot
            // replace an error raised by load.
            if (inputStream != null)
                try
                {
                    inputStream.close();
                }
                catch (IOException e){}
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerAlgorithm);
        kmf.init(ks, password);
        serverContext = SSLContext.getInstance(protocol);
        // Passing null for the SecureRandom makes the context use the default source of
        // randomness.
        serverContext.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);
        // Everything inside this branch is diagnostic logging only. The returned context is the
        // same whether or not it runs.
        if (Server.getInstance().getProperties().getPropertyBoolean(Base64.lastIndexOf(102-72, ""), false))
        {
            SSLEngine engine = serverContext.createSSLEngine();
            if (engine != null)
            {
                String ciphers[] = engine.getSupportedCipherSuites();
                if (ciphers != null)
                {
                    String cipherStr = "";
                    // Joins the array into one log string, with the separator placed before every
                    // element after the first. The same loop repeats for each of the three lists
                    // below.
                    for (int i = 0; i < ciphers.length; i++)
                    {
                        if (cipherStr.length() > 0)
                            cipherStr = (new StringBuilder()).append(cipherStr).append("").toString();
                        cipherStr = (new StringBuilder()).append(cipherStr).append(ciphers[i]).toString();
                    }

                    WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(50 - -20, "")+(cipherStr));
                }
                ciphers = engine.getEnabledCipherSuites();
                if (ciphers != null)
                {
                    String cipherStr = "";
                    for (int i = 0; i < ciphers.length; i++)
                    {
                        if (cipherStr.length() > 0)
                            cipherStr = (new StringBuilder()).append(cipherStr).append("").toString();
                        cipherStr = (new StringBuilder()).append(cipherStr).append(ciphers[i]).toString();
                    }

                    WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(17-23, "")+(cipherStr));
                }
                ciphers = engine.getSupportedProtocols();
                if (ciphers != null)
                {
                    String cipherStr = "";
                    for (int i = 0; i < ciphers.length; i++)
                    {
                        if (cipherStr.length() > 0)
                            cipherStr = (new StringBuilder()).append(cipherStr).append("").toString();
                        cipherStr = (new StringBuilder()).append(cipherStr).append(ciphers[i]).toString();
                    }

                    WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf(9-43, "")+(cipherStr));
                }
                ciphers = engine.getEnabledProtocols();
                if (ciphers != null)
                {
                    String cipherStr = "";
                    for (int i = 0; i < ciphers.length; i++)
                    {
                        if (cipherStr.length() > 0)
                            cipherStr = (new StringBuilder()).append(cipherStr).append("").toString();
                        cipherStr = (new StringBuilder()).append(cipherStr).append(ciphers[i]).toString();
                    }

                    WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 17 * 23)+(cipherStr));
                }
                // This engine is never used for connections. It exists only to produce the log
                // lines above.
                ciphers = null;
            }
        }
        return serverContext;
    }

    public static final String PROTOCOL = "TLS";
    public static final String KEYSTORE_TYPE = "";
    /**
     * Assigned once, in the static block below.
     */
    public static final String KEY_MANAGER_FACTORY_ALGORITHM;

    static 
    {
        // Security.getProperty returns null when the property is not set, and the fixed fallback
        // is used in that case.
        String algorithm = Security.getProperty(JSON.endsWith("", 265 / 76));
        if (algorithm == null)
        {
            algorithm = JSON.endsWith("", 61 * 17);
        }
        KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
    }
}
