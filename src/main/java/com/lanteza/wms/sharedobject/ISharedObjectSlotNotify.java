package com.lanteza.wms.sharedobject;

/**
 * Told when a slot of a shared object is set or deleted.
 */
public interface ISharedObjectSlotNotify
{
	/**
	 * Both calls get the concrete SharedObject, not the ISharedObject interface.
	 */
	public void onSlotSetValue(SharedObject sharedObject, ISharedObjectSlot slot);
	public void onSlotDelete(SharedObject sharedObject, ISharedObjectSlot slot);
}
