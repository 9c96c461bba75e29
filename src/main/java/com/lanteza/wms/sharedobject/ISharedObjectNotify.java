/*
 * Callbacks for a shared object's lifecycle: its creation and destruction, and each client
 * connecting to it or disconnecting from it.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjectNotify
{
	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client);
	public void onSharedObjectCreate(ISharedObject sharedObject);
	public void onSharedObjectDestroy(ISharedObject sharedObject);
	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client);
}
