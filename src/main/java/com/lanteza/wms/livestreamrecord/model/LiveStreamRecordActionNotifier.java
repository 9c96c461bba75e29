package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamActionNotify3Base;

/**
 * Listens to the recorded stream: when it is published again the recorder opens its file, when it is unpublished the
 * recorder closes it.
 */
public class LiveStreamRecordActionNotifier extends MediaStreamActionNotify3Base
{
	private LiveStreamRecorderBase liveStreamRecorder = null;

	public LiveStreamRecordActionNotifier(LiveStreamRecorderBase liveStreamRecorder)
	{
		this.liveStreamRecorder = liveStreamRecorder;
	}

	/**
	 * Stream name and flags are ignored: every publish and unpublish of the watched stream reaches
	 * the recorder.
	 */
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		this.liveStreamRecorder.onPublish();
	}

	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		this.liveStreamRecorder.onUnPublish();
	}
}
