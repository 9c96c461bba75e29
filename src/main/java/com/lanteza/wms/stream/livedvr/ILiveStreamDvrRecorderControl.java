/*
 * Lets a listener decide, per recorder name, whether a stream is recorded.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorderControl
{
	boolean shouldDvrRecord(String recorderName, IMediaStream stream);
}
