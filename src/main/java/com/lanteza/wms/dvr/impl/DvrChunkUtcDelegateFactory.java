/*
 * Builds the delegate named by a class name through reflection, using its no-argument constructor,
 * and passes it the store through init. A class that cannot be loaded or built, or that is not an
 * IDvrChunkUtcDelegate, is logged as an error and gives null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the {@link IDvrChunkUtcDelegate} named by a class name for a store.
 */
public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> loggerClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkUtcDelegate delegate = null;
		try
		{
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof IDvrChunkUtcDelegate))
			{
				WMSLoggerFactory.getLogger(loggerClass).error("createInstance: " + className + " is not a IDvrChunkUtcDelegate");
				obj = null;
			}
			delegate = (IDvrChunkUtcDelegate)obj;
			// The delegate is assigned before init runs, so an exception thrown by init is logged
			// and the delegate is still returned.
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
