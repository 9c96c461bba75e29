/*
 * Builds a transcoder by reflection from a definition's class name. It sets the transcoder's type,
 * then fires the create notification, runs init and fires the init notification, in that order.
 * Any throwable inside the try, such as a missing class or a failed cast, is logged and yields
 * null.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transcoderItem, int transcoderType)
	{
		ILiveStreamTranscoder transcoder = null;
		// transcoderItem must not be null; it is read before the try, so a null throws out of this
		// method.
		String className = transcoderItem.getBaseClass();
		try
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			// The class needs a public no-argument constructor; otherwise newInstance fails and
			// the catch returns null.
			transcoder = (ILiveStreamTranscoder)Class.forName(className).newInstance();
			transcoder.setTranscoderType(transcoderType);
			appInstance.notifyLiveStreamTranscoderCreate(transcoder, stream);
			transcoder.init(stream.getName(), stream, null, appInstance, transcoderItem);
			appInstance.notifyLiveStreamTranscoderInit(transcoder, stream);
		}
		catch (Throwable e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("LiveStreamTranscoderFactory.createInstance[" + className + "]: " + e.toString());
			// A failure after the create notification still returns null, even though listeners
			// have already seen the transcoder.
			transcoder = null;
		}
		return transcoder;
	}
}
