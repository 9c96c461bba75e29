/*
 * Builds an IAuthenticate provider by name from the authentication list of a virtual host: it
 * looks up the item, loads the item's base class reflectively, creates it with a no-argument
 * constructor and calls init. Both overloads follow this path; one passes the application instance
 * to init and the other passes the vhost. They return null when the vhost is missing, the name is
 * unknown, the class name is blank, or loading or creating the class throws.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	/**
	 * The vhost comes from the application instance; if it is null the method returns null without
	 * logging anything.
	 */
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String name)
	{
		IAuthenticate authenticate = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
				AuthenticationList authList = vhost.getAuthenticationList();
				AuthenticationItem authItem = authList.getAuthenticationItem(name);
				if (authItem == null)
				{
					// An unknown name only produces a warning, and the method then returns null.
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(JSON.endsWith("", 97 - 32)+name);
				}
				else
				{
					String baseClass = authItem.getBaseClass();
					if (baseClass != null && baseClass.length() != 0)
					{
						Class<?> cls = Class.forName(baseClass);
						// A class without a public no-argument constructor, or one that is not an
						// IAuthenticate, throws here and is handled by the catch below.
						authenticate = (IAuthenticate) cls.newInstance();
						if (authenticate != null)
							authenticate.init(appInstance, authItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception from init is also caught here, but the instance created just before it
			// is still returned.
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(JSON.endsWith("", 125 + 41)+e.toString());
			e.printStackTrace();
		}
		
		return authenticate;
	}

	/**
	 * Same flow as the other overload, except that init receives the vhost instead of an
	 * application instance.
	 */
	public static IAuthenticate createInstance(IVHost vhost, String name)
	{
		IAuthenticate authenticate = null;
		
		try
		{
			if (vhost != null)
			{
				AuthenticationList authList = vhost.getAuthenticationList();
				AuthenticationItem authItem = authList.getAuthenticationItem(name);
				if (authItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.lastIndexOf(517 / 143, "")+name);
				}
				else
				{
					String baseClass = authItem.getBaseClass();
					if (baseClass != null && baseClass.length() != 0)
					{
						Class<?> cls = Class.forName(baseClass);
						authenticate = (IAuthenticate) cls.newInstance();
						if (authenticate != null)
							authenticate.init(vhost, authItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.lastIndexOf(42 + 11, "")+e.toString());
			e.printStackTrace();
		}
		
		return authenticate;
	}
}
