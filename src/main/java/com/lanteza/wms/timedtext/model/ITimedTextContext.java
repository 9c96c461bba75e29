/*
 * Gives timed text code the application instance it works for.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;

public interface ITimedTextContext
{
	public IApplicationInstance getAppInstance();
}
