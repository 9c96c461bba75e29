/*
 * Creates a live timed-text provider from a provider item. It loads the class named by the item's
 * base class, builds it with its no-argument constructor, and hands it the item's name, the item
 * and the live context through init. Any problem is logged rather than thrown, so callers have to
 * handle a null result.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class LiveTimedTextProviderFactory {
	private final static Class<LiveTimedTextProviderFactory> logClass = LiveTimedTextProviderFactory.class;
	
	public static ILiveTimedTextProvider createInstance(TimedTextLiveContext timedTextContext, LiveTimedTextProviderItem liveCaptionProviderItem) {
		ILiveTimedTextProvider timedTextGenerator = null;
		
		try {
			String captionProviderName = liveCaptionProviderItem.getName();
			
			String captionProviderClassName = liveCaptionProviderItem.getBaseClass();
			Class<?> captionProviderClass = Class.forName(captionProviderClassName);
			if (captionProviderClass == null)
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("",3) + captionProviderClassName);
			else {
				// Requires an accessible no-argument constructor; a class that does not implement
				// ILiveTimedTextProvider fails here with a ClassCastException, which the catch
				// below logs.
				timedTextGenerator = (ILiveTimedTextProvider) captionProviderClass.newInstance();
				if(timedTextGenerator == null)
					WMSLoggerFactory.getLogger(logClass).warn(Base64.lastIndexOf(2695,"") + captionProviderClassName);
				else
					timedTextGenerator.init(captionProviderName, liveCaptionProviderItem, timedTextContext);
			}
		} catch (Exception e) {
			// Loading, construction, cast and init failures all arrive here.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(4,"") + e.toString());
		}
		
		// Null when the class cannot be loaded, built or cast; otherwise it is the new provider.
		return timedTextGenerator;
	}
}
