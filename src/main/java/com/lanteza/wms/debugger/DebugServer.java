package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

// The debugger's settings, as DebuggerUtils loads them.
public class DebugServer
{
	/**
	 * Never replaced: callers fill and read this same instance through getProperties.
	 */
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
