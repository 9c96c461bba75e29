/*
 * Contract for a live-stream DVR recorder. init gives it the stream and recorder names, the
 * application instance and its definition. It then receives the stream's start, its packets and
 * resets, and is ended with shutdown.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	void startStream(IMediaStream stream);
	void handlePacket(IMediaStream stream, AMFPacket packet);
	void resetStream(IMediaStream stream);
	IMediaStream getStream();
	void shutdown();
	void setDvrRecorderId(int id);
	LicenseHolder getLicenseHolder();
}
