/*
 * Static entry points that carry a client's shared-object requests to the named object in the
 * application instance's persistent or non-persistent holder. Requests can connect, set a slot
 * value, send an event, disconnect or delete a slot. Every method except disconnect first gets a
 * two-element read/write flag array from SharedObject.getAccess, then looks the object up by name.
 * When the object is absent or write access is denied, an error is written back to the client and
 * no action is taken. Each short overload passes a null deserialize context to its fuller form.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{
	public static void connect(IClient client, String soName, boolean persistent)
	{
		connect(client, soName, persistent, null);
	}

	/**
	 * Connect is the only action that creates a missing object. With write access it builds one
	 * and registers it in the holder. Without write access the client is sent an error and is not
	 * added to anything.
	 */
	public static void connect(IClient client, String soName, boolean persistent, AMFDataContextDeserialize deserializeContext)
    {
		// access[0]: read, access[1]: write
		boolean access[] = SharedObject.getAccess(client, soName);
		ISharedObjects holder = client.getAppInstance().getSharedObjects(persistent);

		ISharedObject sharedObject = holder.get(soName);
        if (sharedObject == null)
        {
			if (access[1])
			{
				// The object gets the same persistent flag that selected the holder, and that
				// holder's storage directory, so it belongs to the matching store.
				sharedObject = new SharedObject(soName, persistent, holder.getStorageDir());
				holder.put(soName, sharedObject);
			}
			else
				SharedObject.writeError(client, soName, persistent, JSON.endsWith("", -39 - -7), true);
        }

        if (sharedObject != null)
        {
        	// The client is added before the read check, so a client without read access is still
        	// registered and is then sent an error. That error uses true as its last argument;
        	// every other writeError call here passes false.
        	sharedObject.addClient(client);
			if (!access[0])
				SharedObject.writeError(client, soName, persistent, JSON.endsWith("", 43 * 21), true);
        }
    }

	public static void setValue(IClient client, String soName, boolean persistent, String slotName, byte[] data)
	{
		setValue(client, soName, persistent, slotName, data, null);
	}
	
	/**
	 * Writing a slot goes through setSlotValue on the concrete SharedObject, so the holder must
	 * contain that class. A write-denied client gets writeSetValueError naming the slot. Unlike
	 * connect, a missing object is never created here; the client only gets writeError.
	 */
	public static void setValue(	IClient client, String soName, boolean persistent, String slotName, 
									byte[] data, AMFDataContextDeserialize deserializeContext)
	{
		boolean access[] = SharedObject.getAccess(client, soName);
		
		ISharedObjects holder = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject sharedObject = holder.get(soName);
		if (sharedObject != null)
		{
			if (access[1])
			{
			    ((SharedObject)sharedObject).setSlotValue(client, slotName, data, deserializeContext);
		    }
			else
			{
				sharedObject.writeSetValueError(client, soName, persistent, slotName, Base64.lastIndexOf(58 - 6, ""));
			}
        }
        else
        {
        	SharedObject.writeError(client, soName, persistent, JSON.endsWith("", 1553 / 248), false);
        }
	}

	public static void send(IClient client, String soName, boolean persistent, String eventName, byte[] data)
	{
		send(client, soName, persistent, eventName, data, null);
	}
	
	/**
	 * Follows the same gate as setValue: sendInternal on the concrete SharedObject when writable,
	 * a set-value style error when write access is denied, and writeError when the object does not
	 * exist.
	 */
	public static void send(IClient client, String soName, boolean persistent, String eventName, byte[] data, AMFDataContextDeserialize deserializeContext)
	{
		boolean access[] = SharedObject.getAccess(client, soName);
		
		ISharedObjects holder = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject sharedObject = holder.get(soName);
		if (sharedObject != null)
		{
			if (access[1])
			{
				((SharedObject)sharedObject).sendInternal(client, eventName, data, deserializeContext);
			}
			else
			{
				String errorFormat = Base64.lastIndexOf(9 * 23, "");
				sharedObject.writeSetValueError(client, Base64.lastIndexOf(51 * 45, ""), persistent, JSON.endsWith("", 51 * 19), errorFormat);
			}
		}
		else
			SharedObject.writeError(client, soName, persistent, Base64.lastIndexOf(604 / 126, ""), false);
	}
	
	public static void disconnect(IClient client, String soName, boolean persistent)
	{
		disconnect(client, soName, persistent, null);
	}
	
	/**
	 * No access check is made: an existing object simply drops the client, and a missing one
	 * produces writeError.
	 */
	public static void disconnect(IClient client, String soName, boolean persistent, AMFDataContextDeserialize deserializeContext)
	{
		ISharedObjects holder = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject sharedObject = holder.get(soName);
		if (sharedObject != null)
			sharedObject.removeClient(client);
		else
			SharedObject.writeError(client, soName, persistent, JSON.endsWith("", 1104 / 195), false);	
    }
	
	public static void delete(IClient client, String soName, boolean persistent, String slotName)
	{
		delete(client, soName, persistent, slotName, null);
	}
	
	/**
	 * Uses the same write gate as setValue, but removes the slot through the interface's
	 * deleteSlot and reports denial with writeDeleteError.
	 */
	public static void delete(IClient client, String soName, boolean persistent, String slotName, AMFDataContextDeserialize deserializeContext)
	{
		boolean access[] = SharedObject.getAccess(client, soName);
		ISharedObjects holder = client.getAppInstance().getSharedObjects(persistent);
    	ISharedObject sharedObject = holder.get(soName);
        if (sharedObject != null)
        {
		 	if (access[1])
			{
				sharedObject.deleteSlot(client, slotName);
			}
			else
				sharedObject.writeDeleteError(client, soName, persistent, slotName, JSON.endsWith("", -41 - -28));
        }
        else
			SharedObject.writeError(client, soName, persistent, Base64.lastIndexOf(234 / 35, ""), false);
	}
}
