/*
 * Builds a DvrBaseEncryptionInfoDelegate from a class name through reflective no-argument
 * construction. Unlike the other delegate factories, it calls no init. Classes that fail to load
 * or build, or that have the wrong type, are logged as errors and give null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the encryption info delegate named by a class name.
 */
public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> loggerClass = DvrEncryptionInfoDelegateFactory.class;

	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		DvrBaseEncryptionInfoDelegate delegate = null;
		try
		{
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof DvrBaseEncryptionInfoDelegate))
			{
				WMSLoggerFactory.getLogger(loggerClass).error("createInstance: " + className + " is not a DvrBaseEncryptionInfoDelegate");
				obj = null;
			}
			delegate = (DvrBaseEncryptionInfoDelegate)obj;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("createInstance: " + e.toString());
		}
		return delegate;
	}
}
