/*
 * A Runnable that gives one grabbed frame to the callback of its grab request. An exception thrown
 * by the callback is logged and swallowed, so the thread running this carries on.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

// hands a grabbed frame to its callback off the transcoder threads
public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder frameGrab = null;
	private TranscoderNativeVideoFrame videoFrame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder frameGrab, TranscoderNativeVideoFrame videoFrame)
	{
		this.frameGrab = frameGrab;
		this.videoFrame = videoFrame;
	}

	public void run()
	{
		try
		{
			frameGrab.callback.onGrabFrame(videoFrame);
		}
		catch (Exception e)
		{
			// Only Exception is caught; an Error still propagates out of run.
			WMSLoggerFactory.getLogger(TranscoderFrameGrabRunner.class).error("TranscoderFrameGrabRunner.run: " + e.toString());
		}
	}
}
