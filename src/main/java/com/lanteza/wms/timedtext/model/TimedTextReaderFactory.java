/*
 * Builds timed-text readers by reflection from a media reader item's base class. createReader
 * instantiates the class, copies the item's properties and the application instance's media reader
 * properties into a new property set, and passes the item and the properties to the reader.
 * getInstance then gives the reader a disconnected placeholder stream named after the media and
 * calls init. The four-argument getInstance first looks up the item on the application's virtual
 * host by mediaReadType. Missing inputs or a failed instantiation yield null.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory
{
	private static final Class<TimedTextReaderFactory> logClass = TimedTextReaderFactory.class;
	
	/**
	 * Returns null without creating anything when either appInstance or mediaReaderItem is null.
	 */
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem, String basePath, String mediaName, String mediaReadType)
	{
		ITimedTextReader timedTextReader = null;
		if ((appInstance == null) || (mediaReaderItem == null))
			return timedTextReader;
		timedTextReader = createReader(appInstance, mediaReaderItem);
		if (timedTextReader != null)
		{
			MediaStreamMap streamMap = appInstance.getStreams();
			// Because init uses a non-null stream as its lock, each reader built here synchronizes
			// on its own disconnected stream.
			IMediaStream nullStream = new MediaStreamDisconnected();
			nullStream.init(streamMap, 0, new WMSProperties());
			nullStream.setName(mediaName, null, mediaReadType, null, 0.0D, -1.0D, 1);
			// init runs only after createReader has set the media reader item, which init reads.
			timedTextReader.init(appInstance, nullStream, mediaReadType, basePath, mediaName);
		}

		return timedTextReader;
	}
	
	/**
	 * Returns null when appInstance or its virtual host is missing; a null lookup result is passed
	 * on, and the other overload then returns null.
	 */
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String basePath, String mediaName, String mediaReadType)
	{
		if (appInstance == null)
			return null;

		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return null;
		
		MediaReaderItem mediaReaderItem = vhost.getMediaReaders().getMediaReaderDef(mediaReadType);
		return getInstance(appInstance, mediaReaderItem, basePath, mediaName, mediaReadType);
	}

	private static ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem)
	{
		ITimedTextReader timedTextReader = null;
		try
		{
			if (mediaReaderItem == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(-47 - -9, "") + mediaReaderItem);
				return timedTextReader;
			}

			// getBaseClass must name a class with a public no-argument constructor that implements
			// ITimedTextReader; otherwise the reflection or the cast throws, and the exception is
			// caught below.
			Class<?> targetClass = Class.forName(mediaReaderItem.getBaseClass());
			timedTextReader = (ITimedTextReader) targetClass.newInstance();
			if (timedTextReader != null)
			{
				if (!(timedTextReader instanceof ITimedTextReader))
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(7 + 127, "") + targetClass + JSON.endsWith("", 425 / 68));
					return null;
				}
				// A new property set is filled first from the item's properties and then from the
				// application instance's media reader properties.
				WMSProperties props = new WMSProperties();
				WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
				timedTextReader.setMediaReaderItem(mediaReaderItem);
				timedTextReader.setProperties(props);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 21 - 20) + targetClass + JSON.endsWith("", 63 * 9));
				return null;
			}
		}
		catch (Exception e)
		{
			// The exception is logged, and the method returns timedTextReader, which is still null
			// when loading, instantiation or the cast failed.
			WMSLoggerFactory.getLogger(logClass).error(Base64.lastIndexOf(1263 / 210, "") + e.toString());
		}
		return timedTextReader;
	}
}
