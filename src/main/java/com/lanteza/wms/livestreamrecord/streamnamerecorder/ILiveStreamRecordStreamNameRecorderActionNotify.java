/*
 * Declares the callback that receives start, switch and stop events for registered stream names,
 * each with its application instance, stream(s), name and the opaque value given at registration.
 */
package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamRecordStreamNameRecorderActionNotify {
	
	public void onStartRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object streamOpaque);
	/**
	 * oldStream is the stream that was bound before and newStream the one that replaced it under
	 * the same name.
	 */
	public void onSwitchRecord(IApplicationInstance appInstance, IMediaStream oldStream, IMediaStream newStream, String streamName, Object streamOpaque);
	public void onStopRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object streamOpaque);
	
}
