/*
 * Declares a writer bound to a parent stream that writes out that stream's audio, video and data
 * buffers with their timecodes and mux packets. It also accepts metadata entries and reports the
 * duration written.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

public interface IMediaWriter
{
	void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	void setParent(IMediaStream stream);
	void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List muxPackets, boolean isNewWrite, boolean notify);
	void setVersionFile(boolean versionFile);
	void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	void putMetaData(String name, AMFData data);
	long getDuration();
}
