/*
 * Contract of a live stream recorder: given an application instance, it records a stream as one
 * file or in segments split by size, duration or schedule, can split on demand, and reports what
 * the file-version delegates use for naming.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

import org.joda.time.DateTime;

public interface ILiveStreamRecord
{
	public void init(IApplicationInstance appInstance);
	public void startRecording(IMediaStream stream, String filePath, boolean append);
	public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> properties, long segmentSize);
	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> properties, long segmentDuration);
	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> properties, String segmentSchedule);
	public void stopRecording();
	public void splitRecordingNow();
	public void setRecordData(boolean recordData);
	public void setVersionFile(boolean versionFile);
	public void setStartOnKeyFrame(boolean startOnKeyFrame);
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate();
	public String getFilePath();
	public String getBaseFilePath();
	public String getCurrentFile();
	public String getStreamName();
	/**
	 * Nonzero makes LiveStreamRecordSimpleFileVersionDelegate use the segment number as given;
	 * zero makes it step past numbers whose files already exist.
	 */
	public int getSplitType();
	public int getSegmentNumber();
	/**
	 * LiveStreamRecordFileVersionDelegate uses the current time when this returns null.
	 */
	public DateTime getStartTime();
}
