/*
 * Builds a VOD transcode session for an HTTP streaming session. It walks the application's
 * comma-separated transcoder names in order and takes the first whose definition exists on the
 * vhost and whose template loads. Null comes back when the session has no stream, no names are
 * set, no name qualifies, or an exception is caught and logged.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

public class TranscoderVODUtils
{
	/**
	 * Type code passed to LiveStreamTranscoderFactory.createInstance to ask for a VOD transcoder.
	 */
	public static final int TRANSCODERTYPE_VOD = 2;

	// a VOD transcode session for an HTTP session's file: the first transcoder of the application whose template loads
	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		IMediaStream stream = httpSession.getStream();
		String transcoderNames = appInstance.getLiveStreamTranscoderList();
		if (stream == null || transcoderNames == null || transcoderNames.trim().length() == 0)
			return null;

		try
		{
			LiveStreamTranscoderList transcoderList = appInstance.getVHost().getLiveStreamTranscoderList();
			// Names are trimmed, so "a, b" looks up "a" then "b"; a name with no definition is
			// skipped and the next one is tried.
			for (String name : transcoderNames.split(","))
			{
				LiveStreamTranscoderItem transcoderItem = transcoderList.getLiveStreamTranscoderDef(name.trim());
				// isTranscoderAvailable(false) is checked for each name, so when it is false every
				// name is skipped and the method returns null.
				if (transcoderItem == null || !LiveStreamTranscoder.isTranscoderAvailable(false))
					continue;

				ILiveStreamTranscoder transcoder = LiveStreamTranscoderFactory.createInstance(stream, transcoderItem, TRANSCODERTYPE_VOD);
				if (transcoder == null)
					continue;
				// createInstance has already built this transcoder, so one whose template failed
				// to load is shut down and the application is told of its destruction before the
				// next name is tried.
				if (!transcoder.isTemplateLoaded())
				{
					transcoder.shutdown(stream);
					appInstance.notifyLiveStreamTranscoderDestroy(transcoder, stream);
					continue;
				}

				TranscoderVODSession vodSession = new TranscoderVODSession();
				vodSession.init(appInstance, httpSession, transcoder);
				return vodSession;
			}
		}
		catch (Exception e)
		{
			// stream is known to be non-null here because the early return above checks it before
			// the try.
			WMSLoggerFactory.getLogger(TranscoderVODUtils.class).error("TranscoderVODUtils.createTranscoderVODSession[" + appInstance.getContextStr() + "/" + stream.getName() + "]: " + e.toString());
		}
		return null;
	}
}
