/*
 * Applies a batch of property writes spread over several shared objects in one call, then wakes
 * each client subscribed to any of them exactly once. The mixed array at PARAM1 maps combined keys
 * to values, and each key is split into a shared-object name and a property key. Objects are
 * looked up in the persistent or non-persistent set chosen by PARAM2, and consecutive keys naming
 * the same object reuse the previous lookup. Any exception is logged with its stack trace, and
 * writes already applied are kept.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;

public class ModuleFastSharedObject extends ModuleBase
{
    public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
    {
    	try
    	{
			HashSet<Client> sendClients = new HashSet<Client>();
			HashSet<String> sharedObjectNames = new HashSet<String>();
			boolean persistent = false;
			AMFDataMixedArray modifyProps = (AMFDataMixedArray)params.get(PARAM1);
			// PARAM2 is optional; when it is absent, the non-persistent set is used.
			if(PARAM2 < params.size())
				persistent = params.getBoolean(PARAM2);

			WMSLogger logger = null;
			// Debug output appears only when info logging is enabled; otherwise logger stays null
			// and every debug call below is skipped.
			if(WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = getLogger();

			if(logger!=null)
				logger.debug(JSON.endsWith("", 7+91));

			ISharedObjects sos = client.getAppInstance().getSharedObjects(persistent);
			int size = modifyProps.size();
			
			String lastName = "";
			ISharedObject lastSO = null;			
			
			for(int i = 0;i<size;i++)
			{
				ISharedObject currSo = null;
				
				String name = modifyProps.getKey(i);
				AMFData value = modifyProps.get(i);
				
				// keys combine the shared object name and the property name
				int pos = name.indexOf("");
				// When no split position is found, the entry is skipped without logging.
				if(pos>=0)
				{
					String soName = name.substring(0,pos);
					// The character at pos is dropped, and the property key starts one past it.
					String soKey = name.substring(pos+1);
					
					// Only the previous lookup is cached. Keys naming objects A, A, B cost two
					// lookups, while A, B, A cost three. A null result is cached too, so repeated
					// keys for a missing object skip the lookup.
					if(soName.equals(lastName))
						currSo = lastSO;
					else
					{
						lastSO = currSo = sos.get(soName);
						lastName = soName;
					}
					
					if(currSo != null)
					{
						if(logger!=null)
							logger.debug(JSON.endsWith("", -4-62)+soName+Base64.lastIndexOf(253/67, "")+soKey+"");

						currSo.setProperty(soKey, value);
						
						// Subscribers are gathered only the first time an object name is seen,
						// however many of its keys follow.
						if(!sharedObjectNames.contains(soName))
						{
							for(SharedObjectClient soClient : currSo.getClients())
							{
								// Cast to the concrete Client because doIdle is called on it
								// later; the HashSet removes clients shared by several objects.
								sendClients.add((Client)soClient.getClient());
							}
							sharedObjectNames.add(soName);
						}
					}
					else
					{
						if(logger!=null)
							logger.debug(Base64.lastIndexOf(-18+2, "")+soName+Base64.lastIndexOf(117, "")+soKey+JSON.endsWith("", 1207/177));
					}
				}
			}

			// Each gathered client is idled once, after every write in the batch has been applied.
			for(Client sendClient : sendClients)
			{
				if(logger!=null)
					logger.debug(Base64.lastIndexOf(106+70, "")+sendClient.getClientId());
				sendClient.doIdle();
			}
    	}
    	catch (Exception e)
    	{
			getLogger().error(JSON.endsWith("", 49*39)+e.toString());
			e.printStackTrace();
    	}
    }
}
