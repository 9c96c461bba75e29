/*
 * Creates a media reader of a given type. It looks up the definition under the lowercased type
 * name, instantiates the named class by reflection, merges the definition's and the application's
 * properties, and announces the new reader to the application.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	/**
	 * Returns null when no definition matches or instantiation fails, logging the type name. A
	 * null mediaReaderType throws at toLowerCase inside the try and is caught and logged the same
	 * way.
	 */
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaders, String mediaReaderType)
	{
		IMediaReader ret = null;
		try
		{
			MediaReaderItem mediaReaderItem = mediaReaders.getMediaReaderDef(mediaReaderType.toLowerCase());
			if (mediaReaderItem == null)
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(mediaReaderType);
				return ret;
			}

			// If a later step throws after this assignment, the catch logs it and the partly
			// configured reader is still returned.
			ret = (IMediaReader) Class.forName(mediaReaderItem.getBaseClass()).newInstance();

			WMSProperties props = new WMSProperties();
			// The item's properties are copied first and the application's second, so wherever
			// cloneProperties replaces existing keys, the application's value wins.
			WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
			if (appInstance != null)
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
			ret.setMediaReaderItem(mediaReaderItem);
			ret.setProperties(props);

			if (appInstance != null)
				appInstance.notifyMediaReaderCreate(ret);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(mediaReaderType + " " + e.toString());
		}
		return ret;
	}
}
