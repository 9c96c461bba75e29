/*
 * Starts a vhost whose home is a temporary directory holding an empty "secure" application folder.
 * It feeds each of two security modules an RTMP connect from a fresh client of that application
 * and checks that the client ends up not accepted. The vhost is set up once for the class, then
 * shut down and its folders deleted.
 */
package com.lanteza.wms.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The security modules decide on a connecting client in their onConnect.
 */
public class SecurityModulesTest
{
	private static final String VHOST = "securitytest";
	private static File home = null;
	private static IVHost vhost = null;

	@BeforeClass
	public static void startVHost() throws Exception
	{
		home = Files.createTempDirectory("securitytest").toFile();
		new File(home, "secure").mkdirs();
		vhost = VHostSingleton.getInstance(VHOST, true);
		VHostSingleton.init(VHOST, home.getAbsolutePath() + File.separator);
	}

	@AfterClass
	public static void stopVHost()
	{
		VHostSingleton.shutdown(VHOST);
		new File(home, "secure").delete();
		home.delete();
	}

	/**
	 * The argument list of a connect call: the command name, transaction id 1.0, an empty command
	 * object, then the username and password as extra arguments.
	 */
	private static AMFDataList connect(String username, String password)
	{
		AMFDataList params = new AMFDataList();
		params.add("connect");
		params.add(1.0);
		params.add(new AMFDataObj());
		params.add(username);
		params.add(password);
		return params;
	}

	@Test
	public void insecureOrUnknownClientsAreRejected()
	{
		IApplicationInstance appInstance = vhost.getApplication("secure").getAppInstance("_definst_");

		Client client = (Client)vhost.getClient(-1, true);
		client.init(appInstance);
		// A freshly initialised client accepts the connection, so the false that follows comes
		// from the module's onConnect.
		assertTrue(client.isAcceptConnection());
		ModuleRequireSecureConnection requireSecure = new ModuleRequireSecureConnection();
		// Each module gets onAppStart before onConnect, as it would when the application starts.
		requireSecure.onAppStart(appInstance);
		requireSecure.onConnect(client, new RequestFunction(), connect("user", "secret"));
		assertFalse(client.isAcceptConnection());

		// A new client for the second module, so the first module's rejection does not carry over.
		client = (Client)vhost.getClient(-1, true);
		client.init(appInstance);
		ModuleOnConnectAuthenticate authenticate = new ModuleOnConnectAuthenticate();
		authenticate.onAppStart(appInstance);
		authenticate.onConnect(client, new RequestFunction(), connect("nobody", "wrong"));
		assertFalse(client.isAcceptConnection());
	}
}
