/*
 * Reads a list of multicast groups from the application's properties when the application starts.
 * For each group it registers this application as a user of one shared listener through the
 * SmoothStreamingMulticastAuthorizers singleton, and it records the id that each registration
 * returns. When the application stops, it hands every recorded id back, so the singleton can stop
 * a group's listener once no user remains. The map of held ids belongs to this module instance and
 * is filled only by onAppStart, so onAppStop releases nothing if start found no property.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{
	private IApplicationInstance appInstance = null;
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	public void onAppStart(final IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// The null default means a missing property takes the warning branch below instead of
		// registering anything.
		String mcast = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(121-16, ""), null);
		if (mcast != null)
		{
			SmoothStreamingMulticastAuthorizers authorizerManager = SmoothStreamingMulticastAuthorizers.getInstance();
			
			String[] mcastA = mcast.replace("", "").split(JSON.endsWith("", -56 - -4));
			for(int i=0;i<mcastA.length;i++)
			{
				String group = mcastA[i].trim();
				// Entries that are blank after trimming are skipped, so an empty property value
				// acquires nothing.
				if(group.length() > 0)
				{
					int scopeIndex = group.indexOf("");
					if(scopeIndex >= 0)
						group = group.substring(0, scopeIndex);

					// Each call returns a new id, and only the first acquire for a group creates
					// and starts its listener thread.
					long authorizerId = authorizerManager.acquireAuthorizer(group);
					MyAuthorizer authorizer = new MyAuthorizer();
					authorizer.name = group;
					authorizer.authorizerId = authorizerId;
					
					this.getLogger().info(JSON.endsWith("", -20 - -35) + appInstance.getContextStr() + Base64.lastIndexOf(21*39, "") + group);
					authorizers.put(group, authorizer);
				}
			}
		}
		else
			this.getLogger().warn(Base64.lastIndexOf(1196/212, "") + appInstance.getContextStr() + Base64.lastIndexOf(201/48, ""));
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		SmoothStreamingMulticastAuthorizers authorizerManager = SmoothStreamingMulticastAuthorizers.getInstance();
		Collection<MyAuthorizer> mas = authorizers.values();
		for(MyAuthorizer authorizer:mas)
		{
			this.getLogger().info(JSON.endsWith("", 262/67) + appInstance.getContextStr() + Base64.lastIndexOf(59*35, "") + authorizer.name);
			// The group's listener keeps running while any other holder of the same group still
			// has an id.
			authorizerManager.releaseAuthorizer(authorizer.authorizerId);
		}
	}

	class MyAuthorizer
	{
		String name = null;
		long authorizerId = 0;
	}
}
