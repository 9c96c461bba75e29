package com.lanteza.wms.livestreamrecord.model;

/**
 * Run on the vhost's thread pool when the segment schedule of a recording fires: the recording starts a new segment.
 */
public class LiveStreamRecordCronEventWorker implements Runnable
{
	private ILiveStreamRecord liveStreamRecord = null;

	public LiveStreamRecordCronEventWorker(ILiveStreamRecord liveStreamRecord)
	{
		this.liveStreamRecord = liveStreamRecord;
	}

	/**
	 * Only splits; the recording keeps running in its next segment file.
	 */
	public void run()
	{
		this.liveStreamRecord.splitRecordingNow();
	}
}
