package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Provides {@code DvrBasePlaylistRequestDelegate} instances created from a class name.
 */
public class DvrPlaylistRequestDelegateFactory {

	private static final Class<DvrPlaylistRequestDelegateFactory> loggerClass = DvrPlaylistRequestDelegateFactory.class;
	
	/**
	 * @param className fully qualified name of the delegate class
	 * @return an instance of {@code DvrBasePlaylistRequestDelegate} for the given class name, or null if it cannot be created or has the wrong type.
	 */
	public static DvrBasePlaylistRequestDelegate createInstance(String className) {
		DvrBasePlaylistRequestDelegate deleg = null;
		try {
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof DvrBasePlaylistRequestDelegate)) {
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(37*19,"")+className+Base64.lastIndexOf(29*3,""));
	    		obj = null;
			}
			deleg = (DvrBasePlaylistRequestDelegate)obj;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(35-1,"")+e.toString());
		}
		return deleg;
	}
}
