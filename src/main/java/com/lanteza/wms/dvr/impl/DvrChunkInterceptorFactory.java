/*
 * Builds the delegate named by a class name through reflection, using its no-argument constructor,
 * and passes it the store through init. A class that cannot be loaded or built, or that does not
 * implement IDvrChunkInterceptorDelegate, is logged as an error and gives null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the {@link IDvrChunkInterceptorDelegate} named by a class name for a store.
 */
public class DvrChunkInterceptorFactory
{
	private static final Class<DvrChunkInterceptorFactory> loggerClass = DvrChunkInterceptorFactory.class;

	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkInterceptorDelegate delegate = null;
		try
		{
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof IDvrChunkInterceptorDelegate))
			{
				WMSLoggerFactory.getLogger(loggerClass).error("createInstance: " + className + " is not a IDvrChunkInterceptorDelegate");
				obj = null;
			}
			delegate = (IDvrChunkInterceptorDelegate)obj;
			// The delegate is assigned before init runs, so if init throws, the exception is
			// logged and the delegate is still returned.
			if (delegate != null)
				delegate.init(store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("createInstance: " + e.toString());
		}
		return delegate;
	}
}
