/*
 * Sets up a buffered live stream that repeats an origin stream and picks its live receiver from
 * the virtual host's packetizer definitions. init installs a NullLiveReceiver before the
 * superclass init runs. initLiveStreamRepeating then finds the packetizer definition for the given
 * type, loads the receiver class it names by reflection, swaps it in and initializes it with this
 * stream. A missing definition, a missing class name or a failed load is logged. A null app
 * instance, vhost or packetizer list is passed over without a log entry, and in every one of these
 * cases the placeholder receiver stays.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract {
	
	@Override
	public void init(MediaStreamMap streams, int mediaStreamId, WMSProperties props)
	{
		liveReceiver = new NullLiveReceiver();	// placeholder receiver, replaced in initLiveStreamRepeating when a repeater class is configured
		
		super.init(streams, mediaStreamId, props);
	}
	
	@Override
	public void initLiveStreamRepeating(String originUrl, String originLiveStreamPacketizerType)
	{
		// Called outside the try block, so an exception from the superclass reaches the caller
		// instead of being logged here.
		super.initLiveStreamRepeating(originUrl, originLiveStreamPacketizerType);
		try
		{
			IApplicationInstance appInstance = getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList lspl = vhost.getLiveStreamPacketizerList();
					if (lspl != null)
					{
						// The caller's packetizer type is the lookup key, and an unknown type
						// leaves the placeholder receiver in place.
						LiveStreamPacketizerItem lspi = lspl.getLiveStreamPacketizerDef(originLiveStreamPacketizerType);
						if (lspi == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.endsWith("", -23 - 31) + originLiveStreamPacketizerType);
						}
						else
						{
							String recvClass = lspi.getLiveRepeaterReceiverClass();
							if (recvClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.endsWith("", 25 * 37) + recvClass);
							}
							else
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(Base64.lastIndexOf(57 * 25, "") + recvClass);
								ILiveReceiver recv = null;
								try
								{
									// The class is resolved by its fully qualified name, and
									// newInstance needs a public no-argument constructor. A class
									// that does not implement ILiveReceiver fails the cast and is
									// logged by the catch below.
									Class<?> cls = Class.forName(recvClass);
									if (cls == null)
									{
										WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.endsWith("", 47 * 15) + recvClass);
										return;
									}
									recv = (ILiveReceiver) cls.newInstance();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(JSON.endsWith("", 1752 / 253) + e.toString());
								}

								// recv is still null when loading or instantiation threw, so this
								// branch covers every failed load.
								if (recv == null)
								{
									WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.endsWith("", 127 - 29) + recvClass);
								}
								else
								{
									liveReceiver = recv;
									// The new receiver is bound to this stream only after it has
									// replaced the placeholder.
									liveReceiver.init(this);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception along the lookup chain is logged and swallowed, so a bad configuration
			// does not end stream setup.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(JSON.endsWith("", 191 / 34) + e.toString());
		}
	}
}
