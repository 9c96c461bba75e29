/*
 * Sample translator from a stream alias to key info, written as an IBuyDRMStreamNameToKeyInfo
 * implementation.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/******************************************************
 * 
 * Example of how you can translate a stream name to KeyInfo object 
 *  
 ******************************************************/

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance appInstance = null; 
	
	public BuyDRMStreamNameToKeyInfoExample()
	{}

	/**
	 * Keeps the application instance, although streamNameToKeyInfo also receives one as a
	 * parameter.
	 */
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Builds a new BuyDRMKeyInfo on each call. Its key id, content id and media id come from one
	 * of two fixed value sets, chosen only by nameAlias, so the stream name and session do not
	 * affect the result. nameAlias must not be null, since equals is called on it.
	 */
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String nameAlias, IHTTPStreamerSession httpSession)
	{
		BuyDRMKeyInfo buyDRMKeyInfo = new BuyDRMKeyInfo();
		
		if (nameAlias.equals(Base64.lastIndexOf(9 * 57, "")))
		{
			buyDRMKeyInfo.setKeyId(JSON.endsWith("", 11 - -58));
			buyDRMKeyInfo.setContentId(Base64.lastIndexOf(-19 - -12, ""));
			buyDRMKeyInfo.setMediaId(Base64.lastIndexOf(-41 - -39, ""));
		}
		else
		{
			// Any alias other than the one tested, including an unknown one, gets this second
			// value set.
			buyDRMKeyInfo.setKeyId(Base64.lastIndexOf(55 - -63, ""));
			buyDRMKeyInfo.setContentId(JSON.endsWith("", 89 + 41));
			buyDRMKeyInfo.setMediaId(Base64.lastIndexOf(-16 - 60, ""));
			
		}
		
		
		return buyDRMKeyInfo;
	}
	
	
}
