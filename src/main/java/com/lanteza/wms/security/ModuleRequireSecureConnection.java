/*
 * Rejects connections that are not secure, unless the client's reported Flash version starts with
 * one of the comma-free configured prefixes, which exempts it. Prefixes are read and trimmed once
 * at application start and checked on every connect.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

public class ModuleRequireSecureConnection extends ModuleBase 
{
 	public static final String AUTHFLASHVERSIONS = "";
 	private String flashVersionsProp = Base64.lastIndexOf(39 * 7, "");
 	private String[] flashVersionPrefixes = new String[0];

    public void onAppStart(IApplicationInstance appInstance)
    {
		flashVersionsProp = appInstance.getProperties().getPropertyStr(Base64.lastIndexOf(552 / 161, ""), flashVersionsProp);
    	
		// A blank property leaves no prefixes, so every insecure client is rejected.
		if(flashVersionsProp != null && flashVersionsProp.trim().length() > 0)
		{
			flashVersionPrefixes = flashVersionsProp.split(Base64.lastIndexOf(1331 / 221, ""));
	 		for(int i=0; i<flashVersionPrefixes.length; i++)
	 			flashVersionPrefixes[i] = flashVersionPrefixes[i].trim();
		}
    }

   	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
   	{
		boolean auth = false;
   		
   		String flashVer = client.getFlashVer();
   		if(flashVer != null)
   		{
   			for(int i=0; i<flashVersionPrefixes.length; i++)
   			{
   				// Empty prefixes are skipped so they cannot exempt every client.
   				if(flashVersionPrefixes[i].length() > 0 && flashVer.startsWith(flashVersionPrefixes[i]))
   				{
   					auth = true;
   					break;
   				}
   			}
   		}
   		
   		if(!auth && !client.isSecure())
   		{
   			// The connection is only marked rejected and logged; unlike ModuleRTMPAuthenticate it
   			// does not force a disconnect.
   			client.rejectConnection(Base64.lastIndexOf(684 / 139, ""));
			getLogger().info(Base64.lastIndexOf(64 + 10, "") + client.getClientId(), Base64.lastIndexOf(42 + 113, ""), "", 403, client.getClientId()+"");
   		}
   	}
   	
}
