/*
 * Pairs the options of one start-record request with the ILiveStreamRecord that carries them out.
 * The options are public fields of StartRecordParameters with defaults: versioned files, start on
 * key frame, no data recording, unknown format, and zero segment size and duration.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;

/**
 * A recording asked for through HTTPLiveStreamRecord: the parameters of the request and the recorder that runs it
 * while its stream is published.
 */
public class HTTPRecorder
{
	public static class StartRecordParameters
	{
		public String action = null;
		public IApplicationInstance appInstance = null;
		public String fullStreamName = null;
		public String outputPath = null;
		public String outputFile = null;
		public String fileTemplate = null;
		public boolean append = false;
		public boolean versionFile = true;
		public boolean startOnKeyFrame = true;
		public boolean recordData = false;
		public int format = HTTPLiveStreamRecord.FORMAT_UNKNOWN;
		public long segmentSize = 0;
		public long segmentDuration = 0;
		public String segmentSchedule = null;
	}

	public StartRecordParameters recordParams = new StartRecordParameters();
	private ILiveStreamRecord streamRecorder = null;

	/**
	 * Both accessors lock this HTTPRecorder, so a recorder set on one thread is seen by a later
	 * get on another.
	 */
	public synchronized ILiveStreamRecord getStreamRecorder()
	{
		return this.streamRecorder;
	}

	public synchronized void setStreamRecorder(ILiveStreamRecord streamRecorder)
	{
		this.streamRecorder = streamRecorder;
	}
}
