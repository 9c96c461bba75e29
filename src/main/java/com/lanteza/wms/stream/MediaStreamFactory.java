/*
 * Builds an IMediaStream for a stream type name. It looks up the type's definition in the virtual
 * host's stream types and creates the configured class through its no-argument constructor. The
 * new stream gets the application instance's packetizer, transcoder and DVR recorder lists. Then
 * init runs with the definition's properties. If the definition names a play class, a player is
 * created, initialized with the stream and attached. Failures are logged rather than thrown, and
 * the caller receives null or whatever stream was built so far.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
    public static IMediaStream createStream(String streamName, MediaStreamMap streamsContainer, int streamId)
    {
		IMediaStream stream = null;

		// get a reference to the application instance
		IApplicationInstance appInstance = streamsContainer.getAppInstance();
		
		// The lookup key is the stream type name passed in. An unknown name gives null and leads
		// to the error log at the end.
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamName);

		if (streamItem != null)
		{
			try
			{
				// Class.forName throws for an unknown class name, and the exception is handled by
				// the catch below.
				Class<?> mediaClass = Class.forName(streamItem.getBaseClass());
				if (mediaClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(39 - 33, "") + streamItem.getBaseClass());
					return stream;
				}
				
				// A ClassCastException is thrown if the class does not implement IMediaStream, and
				// it is logged by the catch below.
				stream = (IMediaStream) mediaClass.newInstance();
				if (stream == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 31 * 33) + streamItem.getBaseClass());
					return stream;
				}
				
				// Setup order here is: type and shared lists, then init with the definition's
				// properties, then the optional player.
				stream.setStreamType(streamName);
				stream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
                stream.setDvrRecorderList(appInstance.getDvrRecorderList());
                
				stream.init(streamsContainer, streamId, streamItem.getProperties());

				String playClass = streamItem.getPlayClass();
				// Both a null and an empty play class name skip player creation, and the stream is
				// returned without a player.
				if (playClass != null && playClass.length() != 0)
				{
					Class<?> playMediaStreamClass = Class.forName(playClass);
					if (playMediaStreamClass == null)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 330 / 54) + playClass);
						return stream;
					}

					IMediaStreamPlay mediaStreamPlay = (IMediaStreamPlay) playMediaStreamClass.newInstance();
					if (mediaStreamPlay == null)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(25 * 43, "") + playClass);
						return stream;
					}
					// The player is initialized with the stream and the stream map before
					// setPlayer attaches it.
					mediaStreamPlay.init(stream, streamsContainer);
					stream.setPlayer(mediaStreamPlay);					
				}
			}
			catch (Exception e)
			{
				// Handles any exception from loading, instantiating, casting or init. The stream
				// variable keeps its value, so a stream whose player setup failed is still
				// returned.
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(832 / 207, "") + streamName + Base64.lastIndexOf(31 - 22, "") + e.toString());
				e.printStackTrace();
			}
		}
		else
			WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 43 + 78) + streamName);  

		// This is null when no definition exists or the stream class could not be instantiated.
		return stream;
    }
}
