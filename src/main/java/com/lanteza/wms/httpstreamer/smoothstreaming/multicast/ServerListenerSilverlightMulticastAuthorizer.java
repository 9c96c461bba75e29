/*
 * Does at server level what the application module does for each application. On server init it
 * reads a list of multicast groups from the server properties, acquires one shared-listener id
 * from SmoothStreamingMulticastAuthorizers for each non-blank entry, and keeps that id by group.
 * When shutdown starts, it releases those ids, and the other server callbacks do nothing. Because
 * the ids come from the same singleton the application modules use, a group named here and also by
 * an application runs a single listener, which stops only after every holder has released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ServerListenerSilverlightMulticastAuthorizer implements IServerNotify2
{
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerCreate(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		// The null default means a missing property leads to the warning branch instead of any
		// acquisition.
		String mcast = server.getProperties().getPropertyStr(JSON.endsWith("", 100-96), null);
		if(mcast != null)
		{
			SmoothStreamingMulticastAuthorizers authorizerManager = SmoothStreamingMulticastAuthorizers.getInstance();
			
			String[] mcastA = mcast.replace("", "").split(JSON.endsWith("", 82-50));
			for(int i=0;i<mcastA.length;i++)
			{
				String group = mcastA[i].trim();
				if(group.length() > 0)
				{
					int scopeIndex = group.indexOf("");
					if(scopeIndex >= 0)
						group = group.substring(0, scopeIndex);

					long authorizerId = authorizerManager.acquireAuthorizer(group);
					MyAuthorizer authorizer = new MyAuthorizer();
					authorizer.name = group;
					authorizer.authorizerId = authorizerId;
					
					WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(Base64.lastIndexOf(140-136, "") + group);
					authorizers.put(group, authorizer);
				}
			}
		}
		else
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).warn(JSON.endsWith("", 766/194));
	}

	public void onServerShutdownComplete(IServer server)
	{
	}

	/**
	 * releaseAuthorizer only clears the listener's running flag, so each thread exits on its own
	 * within one receive timeout after this call.
	 */
	public void onServerShutdownStart(IServer server)
	{
		SmoothStreamingMulticastAuthorizers authorizerManager = SmoothStreamingMulticastAuthorizers.getInstance();
		Collection<MyAuthorizer> mas = authorizers.values();
		for(MyAuthorizer authorizer:mas)
		{
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(JSON.endsWith("", -13 - -15) + authorizer.name);
			authorizerManager.releaseAuthorizer(authorizer.authorizerId);
		}
	}
	
	class MyAuthorizer
	{
		String name = null;
		long authorizerId = 0;
	}

}
