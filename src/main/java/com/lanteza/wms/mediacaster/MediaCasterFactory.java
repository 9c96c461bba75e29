/*
 * Creates a media caster by loading the class named in the caster definition through reflection,
 * building it with its no-argument constructor and calling init with the supplied stream item,
 * definition, application instance, id and extension. Failures are logged instead of thrown: if
 * loading or construction throws, the result is null; if init throws, the already created but
 * partly set up instance is still returned.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory {
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String mediaCasterId, String mediaCasterExt) {
		IMediaCaster mediaCaster = null;
		
		try {
			Class<?> responseClasses = Class.forName(mediaCasterItem.getBaseClass());
			if(null == responseClasses){
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.lastIndexOf(57 - 12, "") + mediaCasterItem.getBaseClass());
				return null;
			}
			
			// Requires the configured class to have a public no-argument constructor and to
			// implement IMediaCaster; otherwise the exception is caught below.
			mediaCaster = ((IMediaCaster)responseClasses.newInstance());
			if(mediaCaster == null){
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 46 - -64) + mediaCasterItem.getBaseClass());
				return null;
			}
			mediaCaster.init(mediaCasterStreamItem, mediaCasterItem, appInstance, mediaCasterId, mediaCasterExt);
		}
		catch (Exception e)
		{			
			// Logs the caster definition's name with the exception, then prints the stack trace.
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(-8 - -13, "") + mediaCasterItem.getName() + JSON.endsWith("", 22 + 111) + e.toString());
			e.printStackTrace();
		}
		return mediaCaster;
	}
}
