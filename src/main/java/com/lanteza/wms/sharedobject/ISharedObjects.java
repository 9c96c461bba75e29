/*
 * A registry of shared objects keyed by name, with a storage directory setting. It can load them,
 * drop a client from them, and notify ISharedObjectNotify listeners.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjects
{
	public ISharedObject get(String name);
	public String getStorageDir();
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public void load();
	public void put(String name, ISharedObject obj);
	public void removeClient(IClient client);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	public void setStorageDir(String storageDir);
}
