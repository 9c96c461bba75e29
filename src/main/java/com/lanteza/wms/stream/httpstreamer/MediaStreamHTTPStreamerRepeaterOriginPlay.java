/*
 * Sets up an origin-side player for a repeated HTTP-streamer stream and picks the concrete player
 * from the virtual host's packetizer definitions. init installs a NullLivePlayer before the
 * superclass init runs. initLiveStreamRepeating finds the packetizer definition for the given
 * type, loads the repeater player class it names by reflection, and replaces the placeholder. The
 * new player is initialized with the parent stream and the stream map. A missing definition, a
 * missing class name or a failed load is logged. A null app instance, vhost or packetizer list is
 * skipped without logging, and the placeholder stays in each case.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract {
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		player = new NullLivePlayer();	// placeholder player, replaced in initLiveStreamRepeating when a repeater class is configured
		super.init(stream, streams);
	}
	
	@Override
	public void initLiveStreamRepeating(String originUrl, String originLiveStreamPacketizerType)
	{
		// The superclass runs outside the try, so its exceptions reach the caller unlogged.
		super.initLiveStreamRepeating(originUrl, originLiveStreamPacketizerType);
		try
		{
			// The app instance is reached through the parent stream's map.
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList lspl = vhost.getLiveStreamPacketizerList();
					if (lspl != null)
					{
						LiveStreamPacketizerItem lspi = lspl.getLiveStreamPacketizerDef(originLiveStreamPacketizerType);
						if (lspi == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.lastIndexOf(40 + 89, "") + originLiveStreamPacketizerType);
						}
						else
						{
							// The player class is read from the definition here, not the receiver
							// class that the buffered stream uses.
							String recvClass = lspi.getLiveRepeaterPlayerClass();
							if (recvClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.endsWith("", 21 * 57) + recvClass);
							}
							else
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(JSON.endsWith("", 47 - 5) + recvClass);
								ILivePlayer recv = null;
								try
								{
									Class<?> cls = Class.forName(recvClass);
									if (cls == null)
									{
										WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.endsWith("", 43 * 11) + recvClass);
										return;
									}
									// This needs a public no-argument constructor, and a class
									// that is not an ILivePlayer fails the cast and is logged by
									// the catch below.
									recv = (ILivePlayer) cls.newInstance();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.lastIndexOf(104 - 23, "") + e.toString());
								}

								// recv stays null after any thrown load or instantiation, so the
								// placeholder player is kept.
								if (recv == null)
								{
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.lastIndexOf(9 * 57, "") + recvClass);
								}
								else
								{
									player = recv;
									// The new player is initialized with the parent stream and the
									// stream map, not with this wrapper.
									player.init(parent, streams);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Unexpected exceptions in the lookup chain are logged and swallowed, leaving
			// whichever player was last assigned.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.endsWith("", 30 - 63) + e.toString());
		}
	}
}
