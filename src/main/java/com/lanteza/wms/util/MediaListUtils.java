/*
 * Resolves the media list of a stream name and extension for an application instance. An
 * application-level provider is used when present; otherwise the reader class configured for the
 * extension is instantiated, opened on a disconnected stream and asked for its list. Failures are
 * logged and turn into null.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;

public class MediaListUtils
{
	// the media list of streamName: from the application's media list provider if it has one, else read with
	// the media reader configured for streamExt; null when there is none
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		// A provider exists only on the ApplicationInstance implementation. When set, its answer
		// is returned as it is, null included.
		if (appInstance instanceof ApplicationInstance)
		{
			IMediaListProvider provider = ((ApplicationInstance)appInstance).getMediaListProvider();
			if (provider != null)
				return provider.resolveMediaList(appInstance, streamName, streamExt, httpSession);
		}

		MediaReaderItem item = appInstance.getVHost().getMediaReaders().getMediaReaderDef(streamExt);
		// An extension with no configured reader yields null.
		if (item == null)
			return null;

		MediaListReaderBase reader = null;
		try
		{
			// The configured class needs a no-argument constructor and must extend
			// MediaListReaderBase. Otherwise the exception is caught and null is returned.
			reader = (MediaListReaderBase)Class.forName(item.getBaseClass()).getDeclaredConstructor().newInstance();
			reader.setProperties(item.getProperties());
			// The instance's reader properties are applied after the definition's properties.
			reader.setProperties(appInstance.getMediaReaderProperties());
			// Gives the reader an unconnected stream carrying streamName and streamExt, which init
			// requires.
			IMediaStream stream = new MediaStreamDisconnected();
			stream.init(appInstance.getStreams(), 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, "", 0, -1.0, 1);
			reader.init(appInstance, stream, appInstance.getStreamStoragePath(), streamExt, streamName, httpSession);
			reader.open(appInstance.getStreamStoragePath(), streamName);
			// The list is taken before the finally block closes the reader; a reader that failed
			// to open yields null.
			return reader.isOpen() ? reader.getMediaList() : null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("MediaListUtils.parseMediaList: " + streamExt + ":" + streamName + ": " + e.toString());
			return null;
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}

	public static boolean doesMediaListExist(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		// Parses the whole list just to test that one exists.
		return parseMediaList(appInstance, streamName, streamExt, httpSession) != null;
	}
}
