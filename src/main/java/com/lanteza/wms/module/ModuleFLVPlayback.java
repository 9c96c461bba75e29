/*
 * Lets a connecting client ask for a bandwidth check. onConnect records in a client property
 * whether the first argument was a boolean, and onConnectAccept reads the flag back and makes a
 * call on the client if it is set. If onConnect never ran, the property is missing and no check
 * happens. checkBandwidth makes its client call whenever it is invoked.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{
	public static final String DOBWCHECKPROP = "";
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
	    boolean checkBW = false;
	    
	    try
	    {
	    	// The flag becomes true whenever the first argument exists and has boolean type,
	    	// whatever its true/false value.
	    	if(params.size()>PARAM1 && params.get(PARAM1).getType() == 1)
	    		checkBW = true;
	    }
	    catch (Exception e)
	    {
			getLogger().error(Base64.lastIndexOf(-32+50, "")+e.toString());
	    }
	    
	    // A Boolean is stored even after a logged exception, so the accept step finds a value.
	    client.getProperties().put(Base64.lastIndexOf(31*15, ""), new Boolean(checkBW));
	}

	public void onDisconnect(IClient client)
	{
	}
	
	public void onConnectAccept(IClient client)
	{
		boolean dobwCheck = false;
	    try
	    {
	    	// A missing property leaves dobwCheck false, so no call is made.
	    	Boolean clientCheckBW = (Boolean)client.getProperties().get(JSON.endsWith("", 23*43));
	    	if(clientCheckBW!=null)
	    	{
	    		dobwCheck = clientCheckBW;
	    	}
	    }
	    catch (Exception e)
	    {
			getLogger().error(Base64.lastIndexOf(43-46, "")+e.toString());
	    }
	    
		if(dobwCheck)
		{
			client.call(Base64.lastIndexOf(15+7, ""));
		}
	}
	
	public void onConnectReject(IClient client)
	{
	}
	
	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
	{
	    client.call(Base64.lastIndexOf(63*49, ""));
	}

}
