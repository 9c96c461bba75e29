/*
 * Receives the bytes of a live stream. MediaStreamLiveAbstract passes each call the stream's
 * current packet size as bufferSize and, when adding data, that packet's timecode.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveReceiver
{
	void init(IMediaStream stream);
	int getAudioMissing(int bufferSize);
	int getVideoMissing(int bufferSize);
	int getDataMissing(int bufferSize);
	void addAudioData(byte[] data, int offset, int size, int bufferSize, long timecode);
	void addVideoData(byte[] data, int offset, int size, int bufferSize, long timecode);
	void addDataData(byte[] data, int offset, int size, int bufferSize, long timecode);
	void resetTimecodes();
	void trim();
	void close();
}
