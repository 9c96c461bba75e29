/*
 * Declares the calls a live play stream makes on its player. MediaStreamLivePlayAbstract forwards
 * its play, name, seek, pause and lifecycle methods to these, and NullLivePlayer implements all of
 * them without sending anything.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	void init(IMediaStream stream, MediaStreamMap streamMap);
	/**
	 * This overload takes the stream explicitly; the next one omits it.
	 */
	int play(IMediaStream stream, OutputStream ros, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] status);
	int play(OutputStream ros, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] status);
	boolean play(IMediaStream stream);
	boolean play();
	void setName(String streamName, String altStreamName, String streamType, String queryStr, double playStart, double playLen, int playTransition);
	void switchName(String streamName, String altStreamName, String streamType, String queryStr, double playStart, double playLen, int playTransition);
	void stopName(String streamName, String altStreamName, String streamType, String queryStr, double playStart, double playLen, int playTransition);
	void setBufferTime(int bufferTime);
	void reset(boolean restart);
	void resetNoLookup();
	void startPlay();
	void switchPlay();
	void interruptPlay();
	void seek(int time);
	/**
	 * MediaStreamLivePlayAbstract passes its isPause and location arguments into tc and absTC, in
	 * that order.
	 */
	void pause(int tc, long absTC);
	void pauseRaw(int tc, long absTC);
	void shutdown();
	void close();
	double length();
	long size();
	void updateLoggingValues();
	long getLastTimecodeOffset();
	long getLastSentVideoTC();
	long getLastSentAudioTC();
	long getLastSentDataTC();
	int getLastVideoFilter();
}
