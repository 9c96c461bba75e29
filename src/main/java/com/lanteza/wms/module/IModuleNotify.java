/*
 * Listener interface with one call for a module item loading and one for its unloading.
 */
package com.lanteza.wms.module;

public interface IModuleNotify
{
	public void onModuleLoad(ModuleItem mItem);
	public void onModuleUnload(ModuleItem mItem);
}
