/*
 * Declares the playback side of a stream. init binds it to its parent stream and a stream map, and
 * setName, switchName or stopName choose what to play with a start, length and transition.
 * startPlay, switchPlay, seek, pause and shutdown drive playback. play writes audio, video and
 * data output to a stream and reports status through a long array.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	void init(IMediaStream stream, MediaStreamMap streams);
	IMediaStream getParent();
	int play(OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] status);
	boolean play();
	void setName(String name, String streamExt, String ext, String queryStr, double playStart, double playLen, int playTransition);
	void switchName(String name, String streamExt, String ext, String queryStr, double playStart, double playLen, int playTransition);
	void stopName(String name, String streamExt, String ext, String queryStr, double playStart, double playLen, int playTransition);
	void setBufferTime(int bufferTime);
	void reset(boolean restart);
	void resetNoLookup();
	void startPlay();
	void switchPlay();
	void interruptPlay();
	void seek(int time);
	void pause(int isPause, long location);
	void pauseRaw(int isPause, long location);
	void shutdown();
	void close();
	double length();
	long size();
	void updateLoggingValues();
	void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
}
