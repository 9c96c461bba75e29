/*
 * Callbacks for the start and end of a recorded segment.
 */
package com.lanteza.wms.livestreamrecord.model;

public interface ILiveStreamRecordNotify
{
	public void onSegmentStart(ILiveStreamRecord liveStreamRecord);
	public void onSegmentEnd(ILiveStreamRecord liveStreamRecord);
}
