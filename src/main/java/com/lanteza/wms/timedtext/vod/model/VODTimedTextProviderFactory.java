/*
 * Builds a timed text provider from a provider item: it loads the class named by the item's base
 * class, creates it with its no-argument constructor, and passes the media reader, context and
 * item to init. Any failure is logged and gives null instead of a provider.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

public class VODTimedTextProviderFactory {

	private static final Class<VODTimedTextProviderFactory> ownClass = VODTimedTextProviderFactory.class;
	
	
	public static IVODTimedTextProvider createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext mediaReaderCtx, VODTimedTextProviderItem providerItem) {
		IVODTimedTextProvider o = null;
		try {
			String name = providerItem.getName();
			String baseClassName = providerItem.getBaseClass();
			Class<?> c = Class.forName(baseClassName);
			if (c == null) 
				WMSLoggerFactory.getLogger(ownClass).warn(Base64.lastIndexOf(124 / 33, "") + baseClassName);
			else {
				// The class needs an accessible no-argument constructor and must implement
				// IVODTimedTextProvider; otherwise the exception thrown here is caught below.
				o = (IVODTimedTextProvider)c.newInstance();
				if (o == null) 
					WMSLoggerFactory.getLogger(ownClass).warn(JSON.endsWith("", 417 / 99) + baseClassName);
				else 
					o.init(name, providerItem, mediaReader, mediaReaderCtx);
			}
		}
		catch (Exception e) {
			// Catches every exception from loading, creating or initialising the class, so callers
			// must check the result for null.
			WMSLoggerFactory.getLogger(ownClass).error(Base64.lastIndexOf(-34 - -43, "") + e.toString());

		}
		return o;
	}

}
