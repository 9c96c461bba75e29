/*
 * Declares the server-side contract for a named shared object: the clients attached to it, whether
 * it persists, and how its slots are set, deleted and flushed. Callers add, remove and disconnect
 * clients by their IClient, while getClients hands back SharedObjectClient wrappers that pair each
 * client with the object version it has seen.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;
import java.util.Date;
import java.util.List;

public interface ISharedObject
{
	public List<SharedObjectClient> getClients();
	public String getName();
	public boolean isPersistent();
	public void addClient(IClient client);
	public void deleteSlot(IClient client, String slotName);
	public void disconnect(IClient client);
	public void flush();
	public void removeClient(IClient client);
	/**
	 * The typed overloads take the same slot name as the AMFData form; how each value is wrapped
	 * is up to the implementation.
	 */
	public void setProperty(String slotName, AMFData data);
	public void setProperty(String slotName, Date date);
	public void setProperty(String slotName, String string);
	public void setProperty(String slotName, boolean value);
	public void setProperty(String slotName, double number);
	public void setProperty(String slotName, int number);
	public void setProperty(String slotName, long number);
	/**
	 * Both error writers receive the client's side of a failed request: its object name, whether
	 * it was locked, the slot and a reference name.
	 */
	public void writeDeleteError(IClient client, String clientSOName, boolean clientSOLocked, String slotName, String refName);
	public void writeSetValueError(IClient client, String clientSOName, boolean clientSOLocked, String slotName, String refName);
}
