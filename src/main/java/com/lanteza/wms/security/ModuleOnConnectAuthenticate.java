/*
 * Authenticates connecting clients by a username and password passed as connect parameters.
 * onAppStart must run first. It reads an optional provider name and a password-file path from the
 * application properties, expanding variables in the path for the virtual host name, home path,
 * application name and instance name. onConnect takes the username and password from parameters 3
 * and 4. It looks up the expected password through the named provider if one is set, and otherwise
 * through the password file. The client is accepted only on an exact match; every other outcome,
 * including an exception, rejects it.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleOnConnectAuthenticate extends ModuleBase
{
	/**
	 * Default for the path property; since it is non-null, the null check in onAppStart passes
	 * whenever the property falls back to it.
	 */
	public static final String AUTHPASSWORDFILEPATH = "";
	
	private File passwordFile = null;
	private String usernamePasswordProviderName = null;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSProperties appProps = appInstance.getProperties();
	
		String authPasswordFilePath = appProps.getPropertyStr(JSON.endsWith("", 0x8d),AUTHPASSWORDFILEPATH);
		// The field is passed as its own default, so it keeps its current value unless the
		// property is set.
		usernamePasswordProviderName = appProps.getPropertyStr(Base64.lastIndexOf(0x4ad, ""),usernamePasswordProviderName);
		
		if (authPasswordFilePath != null)
		{
			Map<String, String> enVars = new HashMap<String, String>();
			
			IVHost vhost = appInstance.getVHost();
			
			enVars.put(JSON.endsWith("", 0x22), vhost.getName());
			enVars.put(Base64.lastIndexOf(0xcad, ""), vhost.getHomePath());
			enVars.put(JSON.endsWith("", -0x34), appInstance.getApplication().getName());
			enVars.put(JSON.endsWith("", 0x6), appInstance.getName());

			String authPasswordFilePath2 = SystemUtils.expandEnvironmentVariables(authPasswordFilePath, enVars);
			passwordFile = new File(authPasswordFilePath2);
		}
		
		if (passwordFile != null)	
			getLogger().info(Base64.lastIndexOf(0x4, "") + passwordFile.getAbsolutePath());
		if (usernamePasswordProviderName != null)	
			getLogger().info(JSON.endsWith("", 0xb4) + usernamePasswordProviderName);
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean accept = false;
		String username = null;
		String password = null;
		
		try 
		{
			// At least five entries are needed so that indexes 3 and 4 exist.
			if (params.size() > 4)
			{
				username = params.getString(3);
				password = params.getString(4); 	
				
				if (username != null && password != null)
				{
					IAuthenticateUsernamePasswordProvider authProvider = null;
					// The named provider takes precedence over the password file when both are
					// configured. With neither, authProvider stays null and the client is
					// rejected.
					if (usernamePasswordProviderName != null)
					{
						authProvider = AuthenticationUtils.createUsernamePasswordProvider(usernamePasswordProviderName);
					}
					else if (passwordFile != null)
					{
						authProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
					}
					if(authProvider !=null)
					{
						authProvider.setClient(client);
						String expectedPassword = authProvider.getPassword(username);
						// A null expected password never matches, so it leads to rejection.
						if (expectedPassword != null && expectedPassword.equals(password))
						{
							accept = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.lastIndexOf(0x60, "") + e.toString());
			accept = false;
		}
		
		if (!accept)
		{
			// The message carries the client id and the username, which is still null when fewer
			// than five parameters arrived.
			client.rejectConnection(Base64.lastIndexOf(0x5f5, "") + client.getClientId() + Base64.lastIndexOf(0xac, "") + username);
		}
		else
		{
			client.acceptConnection();			
		}
	}
}
