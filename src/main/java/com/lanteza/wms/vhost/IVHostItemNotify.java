/*
 * Callbacks when a VHostItem of the vhost list is created, destroyed or updated.
 */
package com.lanteza.wms.vhost;

public interface IVHostItemNotify
{
	public void onVHostItemCreate(VHostItem vhostItem);
	public void onVHostItemDestroy(VHostItem vhostItem);
	public void onVHostItemUpdate(VHostItem vhostItem);
}
