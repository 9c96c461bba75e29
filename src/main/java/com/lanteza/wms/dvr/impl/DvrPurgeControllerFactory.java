/*
 * Creates an IDvrPurgeController by reflection from a class name and binds it to the given stream
 * through init. The class needs an accessible no-argument constructor. An object of the wrong type
 * is logged and gives null, and any exception from loading, construction or init is logged and
 * also gives null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Provides purge controller instances created from a class name.
 */
public class DvrPurgeControllerFactory {

	private static final Class<DvrPurgeControllerFactory> loggerClass = DvrPurgeControllerFactory.class;
	
	public static IDvrPurgeController createInstance(IDvrStreamStore stream, String className) {
		IDvrPurgeController ctrl = null;
		try {
			Object obj = Class.forName(className).newInstance();
			if (!(obj instanceof IDvrPurgeController)) {
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("",563/94)+className+JSON.endsWith("",45*17));
	    		obj = null;
			}
			ctrl = (IDvrPurgeController)obj;
			// init runs only on an instance that passed the type check.
			if (ctrl != null) {
				ctrl.init(stream);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("",59*37)+e.toString());
			e.printStackTrace();
		}
		return ctrl;
	}
}
