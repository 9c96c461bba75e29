package com.lanteza.wms.performance;

import java.util.HashMap;

// The performance tests by name, as PerformanceUtils loads them.
public class PerformanceTestList extends HashMap<String, PerformanceTest>
{
	/**
	 * HashMap is Serializable, so subclasses carry a serial version.
	 */
	private static final long serialVersionUID = 1L;
}
