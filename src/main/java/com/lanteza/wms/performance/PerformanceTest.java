package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

// A performance test of the performance test list: its name, the class that runs it and its properties.
public class PerformanceTest
{
	private String name = null;
	private String className = null;
	/**
	 * Created with the test, so getProperties never returns null.
	 */
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
